/*
 * A variant panel with a single DecimalSliderField, built from an initial value and a minimum and
 * maximum. getValue and setValue pass straight through to the field, and the layout pins the field
 * to a fixed width at the top left.
 */
package com.welrania.via.gui.setupdialog.panels.floatnumber;

import com.welrania.utils.swing.textfields.DecimalSliderField;
import com.welrania.via.gui.setupdialog.VariantPanel;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;

/**
 * A single float/number slider-based variant panel.
 */
public class SliderNumberVariant extends VariantPanel {
    /**
	 * The generated serial UID (see {@link Serializable})
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * The constructor takes floats, but the accessors exchange doubles with this field.
	 */
	private final DecimalSliderField field;

    public SliderNumberVariant(float value, float min, float max) {
        field = new DecimalSliderField(value, min, max);
        GroupLayout groupLayout = new GroupLayout(this);
        // A min, preferred and max of 180 fix the field's width. The growable container gap
        // absorbs any extra panel width.
        groupLayout.setHorizontalGroup(
            groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addComponent(field, 180, 180, 180)
                    .addContainerGap(0, Short.MAX_VALUE))
        );
        // The field stays at its preferred height, and the zero-minimum trailing gap takes all
        // remaining height.
        groupLayout.setVerticalGroup(
            groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addComponent(field, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addContainerGap(0, Short.MAX_VALUE))
        );
        setLayout(groupLayout);
    }

    @Override
    public String getTitle() {
        return "Single Value";
    }


    public double getValue() {
        // Reads the field's current value each time, so it reflects the slider or typed input.
        return field.getValue();
    }


    public void setValue(double value) {
        // The value is forwarded as is; how the field treats values outside the constructor's
        // range is decided by the field.
        field.setValue(value);
    }
}
