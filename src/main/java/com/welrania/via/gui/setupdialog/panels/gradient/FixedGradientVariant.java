/*
 * A panel for a fixed two-colour gradient. It offers two ColorButtons and three icon toggle
 * buttons for the direction: up, right or radial. The toggles behave as one exclusive group only
 * through setGradientType, which sets all three at once; each toggle's listener calls it with that
 * button's type. getGradientType reads the selection back in a fixed order and falls back to
 * LINEAR_RIGHT, and getColor1 and getColor2 return each button's colour as an int.
 */
package com.welrania.via.gui.setupdialog.panels.gradient;

import com.welrania.utils.swing.JIconToggleButton;
import com.welrania.utils.swing.colors.ColorButton;
import com.welrania.via.ViaResource;
import com.welrania.via.gui.SmallToolbarButtonUI;
import com.welrania.via.gui.setupdialog.SetupDialog;
import com.welrania.via.gui.setupdialog.VariantPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.border.EmptyBorder;

/**
 * A fixed gradient.
 */
public class FixedGradientVariant extends VariantPanel {
	/**
	 * The generated serial UID (see {@link Serializable})
	 */
	private static final long serialVersionUID = 1L;

	/**
     * Gradient types
     */
    public enum GradientType {
        /** Linear gradient from bottom to top */
        LINEAR_UP,
        /** Linear gradient from left to right  */
        LINEAR_RIGHT,
        /** Radial gradient */
        RADIAL
    }


    /**
     * The two colour choices; their int values are returned as is by getColor1 and getColor2.
     */
    private ColorButton btnColor1, btnColor2;
    /**
     * btnB2T stands for LINEAR_UP, btnL2R for LINEAR_RIGHT and btnRadial for RADIAL.
     */
    private JIconToggleButton btnB2T, btnL2R, btnRadial;

    public FixedGradientVariant(int color1, int color2, GradientType type) {
        btnColor1 = new ColorButton("Color1", color1, false);
        btnColor2 = new ColorButton("Color2", color2, false);
        // Each icon is loaded relative to SetupDialog, not this class, so the image paths resolve
        // against that class's package.
        btnRadial = new JIconToggleButton(ViaResource.getIcon(SetupDialog.class, "images/gradientRadial_24.png"));
        btnL2R = new JIconToggleButton(ViaResource.getIcon(SetupDialog.class, "images/gradientRight_24.png"));
        btnB2T = new JIconToggleButton(ViaResource.getIcon(SetupDialog.class, "images/gradientUp_24.png"));
        // The toolbar-style UI and the 2-pixel empty borders on all three toggles make them
        // compact, equal-sized icon buttons.
        btnB2T.setUI(new SmallToolbarButtonUI());
        btnL2R.setUI(new SmallToolbarButtonUI());
        btnRadial.setUI(new SmallToolbarButtonUI());
        btnB2T.setBorder(new EmptyBorder(2, 2, 2, 2));
        btnL2R.setBorder(new EmptyBorder(2, 2, 2, 2));
        btnRadial.setBorder(new EmptyBorder(2, 2, 2, 2));

        GroupLayout groupLayout = new GroupLayout(this);
        // Both colour buttons sit in one column fixed at 100 wide. A growable gap of at least 5
        // then pushes the three toggles to the right edge.
        groupLayout.setHorizontalGroup(
            groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(groupLayout.createParallelGroup(Alignment.TRAILING, false)
                        .addComponent(btnColor2, Alignment.LEADING, 100, 100, 100)
                        .addComponent(btnColor1, Alignment.LEADING, 100, 100, 100))
                    .addPreferredGap(ComponentPlacement.RELATED, 5, Short.MAX_VALUE)
                    .addComponent(btnB2T)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(btnL2R)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(btnRadial)
                    .addContainerGap())
        );
        // Colour 1 and the three toggles share a baseline row, and colour 2 sits on its own row
        // beneath. Both colour buttons are fixed at 25 high.
        groupLayout.setVerticalGroup(
            groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(btnColor1, 25, 25, 25)
                        .addComponent(btnRadial)
                        .addComponent(btnL2R)
                        .addComponent(btnB2T))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(btnColor2, 25, 25, 25)
                    .addContainerGap())
        );
        setLayout(groupLayout);

        // Called after the layout so the toggles already exist when their initial state is set and
        // listeners are attached.
        setupComponents(type);
    }

    private void setupComponents(GradientType type) {
        // The initial selection is applied before the listeners are added.
        setGradientType(type);

        // Every listener routes through setGradientType, which sets all three toggles. So after
        // any click, only the clicked button's type remains selected.
        btnL2R.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setGradientType(GradientType.LINEAR_RIGHT);
            }
        });

        btnB2T.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setGradientType(GradientType.LINEAR_UP);
            }
        });

        btnRadial.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setGradientType(GradientType.RADIAL);
            }
        });
    }


    /**
     * Each toggle is set to true or false from a comparison, so a non-null type selects exactly
     * one button. A null type clears all three.
     */
    private void setGradientType(GradientType type) {
        btnL2R.setSelected(type == GradientType.LINEAR_RIGHT);
        btnB2T.setSelected(type == GradientType.LINEAR_UP);
        btnRadial.setSelected(type == GradientType.RADIAL);
    }

    @Override
    public String getTitle() {
        return "Fixed Gradient";
    }

    /**
     * The toggles are checked in the order L2R, B2T, Radial. For example, after
     * setGradientType(RADIAL) the first two checks fail and RADIAL is returned.
     */
    public GradientType getGradientType() {
        if(btnL2R.isSelected()) {
            return GradientType.LINEAR_RIGHT;
        } else if (btnB2T.isSelected()) {
        	return GradientType.LINEAR_UP;
        } else if(btnRadial.isSelected()) {
            return GradientType.RADIAL;
        }
        // Reached only when no toggle is selected, for example after construction with a null
        // type. In that case the panel reports LINEAR_RIGHT.
        return GradientType.LINEAR_RIGHT;
    }


    public int getColor1() {
        // The colour is read from the button at call time, so it reflects the user's latest pick.
        return btnColor1.getColor();
    }

    public int getColor2() {
        return btnColor2.getColor();
    }
}
