/*
 * Builds the settings form for one ScalebarOverlay. Each control is initialised from the overlay's
 * current fields and gets a listener that writes the new value straight into the matching field
 * and then asks the model to redraw. There is no apply step: every spinner change, combo selection
 * or keystroke in the editable unit and multiplier fields takes effect at once.
 * ChangeDocumentListener adapts text-field document events to the same lambda style used for the
 * other controls.
 */
package com.welrania.via.overlay.scalebar;

import com.welrania.utils.swing.colors.ColorButton;
import com.welrania.utils.swing.lists.NameListCellRenderer;
import com.welrania.via.gui.FontChooser;
import com.welrania.via.overlay.scalebar.ScalebarOverlay.ScalebarStyle;

import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class SettingsPanel extends JPanel {

    private static final long serialVersionUID = 1L;
    /**
     * Lists the styles by label; here Ticks Middle comes before Ticks Down, unlike the enum order.
     */
    private JComboBox<ScalebarStyle> styleChooser;

    public SettingsPanel(final ScalebarOverlay overlay) {

        final ColorButton btnColor = new ColorButton("Scalebar", overlay.color, true);

        // Writes the chosen colour into the field directly, so the redraw is requested here rather
        // than through setColor.
        btnColor.addActionListener(e -> {
            overlay.color = btnColor.getColor();
            overlay.getModel().requestRedraw();
        });

        styleChooser = new JComboBox<ScalebarStyle> ();
        // The renderer shows each style's label instead of its constant name.
        styleChooser.setRenderer(new NameListCellRenderer ((d) -> {
            return ((ScalebarStyle) d).label;
        }));
        styleChooser.addItem(ScalebarStyle.SINGLE_BOXES);
        styleChooser.addItem(ScalebarStyle.TICKS_UP);
        styleChooser.addItem(ScalebarStyle.TICKS_MIDDLE);
        styleChooser.addItem(ScalebarStyle.TICKS_DOWN);
        styleChooser.setSelectedItem(overlay.style);
        
        final JLabel lblUnit = new JLabel("Unit:");
        // Editable, so any unit text can be typed; the entries are only suggestions.
        final JComboBox<String> txtUnit = new JComboBox<String> (new String[] {
            "", "m", "metres", "meters", "km", "kilometres", "kilometers", "miles"
        });
        txtUnit.setEditable(true);
        txtUnit.setSelectedItem(overlay.unit);
        
        final JLabel lblUnitmultiplier = new JLabel("Unit-Multiplier:");
        final JComboBox<String> txtUnitmultiplier = new JComboBox<String> (new String[] {
            "1.0", "0.001", "0.000621371192237"
        });
        txtUnitmultiplier.setEditable(true);
        // String.valueOf turns the default 1.0 into "1.0", which matches the first entry; a value
        // not in the list is still shown because the box is editable.
        txtUnitmultiplier.setSelectedItem(String.valueOf(overlay.unitMultiplier));
        
        final JLabel lblShownUnits = new JLabel("Segments:");
        // Segments are limited to 1..20. An out-of-range stored value is clamped only in the
        // spinner: 25 shows as 20, and the overlay keeps 25 until the spinner is changed.
        final JSpinner txtShownUnits = new JSpinner (new SpinnerNumberModel(Math.max(1, Math.min(20, overlay.shownUnits)), 1, 20, 1));

        final FontChooser fontChooser = new FontChooser(true, overlay.fontName);

        // The font size spinner works in doubles from 1 to 300 in steps of 1; its starting value
        // drops any fractional part of fontSize.
        final SpinnerNumberModel sizeChooserModel = new SpinnerNumberModel(Math.max(1, Math.min(300, (int) overlay.fontSize)), 1.0,
                300.0, 1.0);
        final JSpinner sizeChooser = new JSpinner(sizeChooserModel);

        final JLabel lblBasesegment = new JLabel("Base-Segment:");
        // The base segment uses the same 1..20 clamping as the segment count, again without
        // writing back until the spinner changes.
        final JSpinner baseSegmentChooser = new JSpinner(new SpinnerNumberModel(Math.max(1, Math.min(20, overlay.baseSize)), 1, 20, 1));
        
        GroupLayout groupLayout = new GroupLayout(this);
        // Horizontal layout: the style list and colour button share the top row, and unit and
        // multiplier each get a row with their label. The font chooser and the two labels form one
        // column beside a column holding the segment, base-segment and font-size spinners.
        groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(Alignment.CENTER).addGroup(groupLayout.createSequentialGroup().addContainerGap().addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup()
                .addComponent(styleChooser, 0, 133, Short.MAX_VALUE)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addComponent(btnColor, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
            .addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup()
                .addComponent(lblUnit)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(txtUnit, 0, 159, Short.MAX_VALUE))
            .addGroup(groupLayout.createSequentialGroup()
                .addComponent(lblUnitmultiplier)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(txtUnitmultiplier, 0, 91, Short.MAX_VALUE))
            .addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup().addGroup(groupLayout.createParallelGroup(Alignment.LEADING).addGroup(groupLayout.createSequentialGroup()
                .addComponent(fontChooser, GroupLayout.PREFERRED_SIZE, 128, Short.MAX_VALUE)
                .addPreferredGap(ComponentPlacement.RELATED)).addGroup(groupLayout.createSequentialGroup()
                .addComponent(lblShownUnits, GroupLayout.DEFAULT_SIZE, 128, Short.MAX_VALUE)
                .addPreferredGap(ComponentPlacement.RELATED)).addGroup(groupLayout.createSequentialGroup()
                .addComponent(lblBasesegment)
                .addGap(40))).addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                    .addGroup(Alignment.TRAILING, groupLayout.createParallelGroup(Alignment.TRAILING, false).addComponent(txtShownUnits, GroupLayout.DEFAULT_SIZE, 61, Short.MAX_VALUE).addComponent(baseSegmentChooser))
                    .addComponent(sizeChooser, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 61, GroupLayout.PREFERRED_SIZE)))).addContainerGap()));
        // Vertical order from top to bottom: style and colour, unit, multiplier, segments, base
        // segment, then font chooser with font size. Label rows align on the text baseline.
        groupLayout.setVerticalGroup(groupLayout.createParallelGroup(Alignment.CENTER).addGroup(groupLayout.createSequentialGroup().addContainerGap().addGroup(groupLayout.createParallelGroup(Alignment.LEADING).addComponent(btnColor, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(styleChooser, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)).addPreferredGap(ComponentPlacement.RELATED).addGroup(groupLayout.createParallelGroup(Alignment.BASELINE).addComponent(lblUnit).addComponent(txtUnit, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)).addPreferredGap(ComponentPlacement.RELATED).addGroup(groupLayout.createParallelGroup(Alignment.BASELINE).addComponent(lblUnitmultiplier).addComponent(txtUnitmultiplier, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)).addPreferredGap(ComponentPlacement.RELATED).addGroup(groupLayout.createParallelGroup(Alignment.BASELINE).addComponent(lblShownUnits).addComponent(txtShownUnits, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(ComponentPlacement.RELATED).addGroup(groupLayout.createParallelGroup(Alignment.BASELINE).addComponent(lblBasesegment).addComponent(baseSegmentChooser, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)).addPreferredGap(ComponentPlacement.RELATED).addGroup(groupLayout.createParallelGroup(Alignment.LEADING).addComponent(fontChooser, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE).addComponent(sizeChooser, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
            .addContainerGap()));
        this.setLayout(groupLayout);
        
        ((JTextField) txtUnit.getEditor().getEditorComponent()).getDocument().addDocumentListener(new ChangeDocumentListener((e) -> {
                // Reads the editor text, so a typed unit is taken as it is typed.
                overlay.unit = (String) txtUnit.getEditor().getItem();
                overlay.getModel().requestRedraw();
            }));
        
        ((JTextField) txtUnitmultiplier.getEditor().getEditorComponent()).getDocument().addDocumentListener(new ChangeDocumentListener((e) -> {
                // A value that does not parse, such as an empty field while typing, leaves the old
                // multiplier unchanged.
                try {
                    overlay.unitMultiplier = Double.parseDouble((String) txtUnitmultiplier.getEditor().getItem());
                } catch (NumberFormatException ex) {
                    return;
                }
                overlay.getModel().requestRedraw();
            }));

        // Style changes go directly to the field, bypassing ScalebarOverlay.setStyle, so this
        // listener requests the redraw itself.
        styleChooser.addActionListener((e) -> {
            overlay.style = (ScalebarStyle) styleChooser.getSelectedItem();
            overlay.getModel().requestRedraw();
        });

        baseSegmentChooser.addChangeListener((ch) -> {
            // Spinner values arrive as Number; intValue stores the whole-number setting.
            overlay.baseSize = ((Number) baseSegmentChooser.getValue()).intValue();
            overlay.getModel().requestRedraw();
        });

        txtShownUnits.addChangeListener((ch) -> {
            overlay.shownUnits = ((Number) txtShownUnits.getValue()).intValue();
            overlay.getModel().requestRedraw();
        });
        
        // fontName takes whatever the chooser reports as selected. On its next pass, display
        // rebuilds the font because fontNeedsUpdating compares names.
        fontChooser.addActionListener((e) -> {
            overlay.fontName = fontChooser.getSelectedFont();
            overlay.getModel().requestRedraw();
        });

        sizeChooser.addChangeListener((ch) -> {
            // The double spinner value is stored as float; display reads fontSize on the next
            // draw, both for the font check and for textSize.
            overlay.fontSize = ((Number) sizeChooser.getValue()).floatValue();
            overlay.getModel().requestRedraw();
        });

    }

    // Forwards every document change to an action listener
    private static class ChangeDocumentListener implements DocumentListener {

        /**
         * The wrapped listener. Every call passes it a null event, so it must not read its
         * argument.
         */
        private final ActionListener listener;

        public ChangeDocumentListener(final ActionListener listener) {
            this.listener = listener;
        }

        /**
         * Insert, remove and attribute changes all trigger the same callback. A replacement that
         * removes and then inserts text can therefore fire twice, the first time with the
         * intermediate text.
         */
        @Override
        public void insertUpdate(final DocumentEvent e) {
            change();
        }

        @Override
        public void removeUpdate(final DocumentEvent e) {
            change();
        }

        @Override
        public void changedUpdate(final DocumentEvent e) {
            change();
        }

        /**
         * Passes null as the event; the lambdas registered in the constructor do not use their
         * event argument.
         */
        private void change() {
            listener.actionPerformed(null);
        }
    }
}
