/*
 * Opens a dialog that edits an aggregator layer's color ramp in a NumericColorMappingEditor. The
 * editor is seeded with the layer's current ramp, the ColorGradients found in the model's
 * registry, and the layer's value enumerator. The layer changes only on OK, which hides the dialog
 * and then passes the editor's mapping to setColorRamp; Cancel only hides the dialog. The dialog
 * is sized to its content and centered on its owner when built.
 */
package com.welrania.via.extensions.aggregator.layer.colorSettings;

import com.welrania.utils.swing.EscapeDialog;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.extensions.aggregator.layer.AggregatorLayer;
import com.welrania.via.gui.setupdialog.editors.color.NumericColorMappingEditor;
import com.welrania.via.utils.colors.ColorGradients;

import java.awt.Frame;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.LayoutStyle.ComponentPlacement;

public class ColorSettingsDialog extends EscapeDialog {

    private static final long serialVersionUID = 1L;

    private final JButton btnCancel;
    private final JButton btnOk;

    private final NumericColorMappingEditor editor;
    private final AggregatorLayer layer;

    /**
     * Create the dialog.
     */
    public ColorSettingsDialog(Frame owner, AggregatorLayer layer) {
        super(owner);
        setTitle("Colors");
        this.layer = layer;

        btnOk = new JButton("OK");
        btnCancel = new JButton("Cancel");

        // The editor starts from the layer's current ramp, so it opens on the colors already in
        // use.
        editor = new NumericColorMappingEditor(layer.getColorRamp(), true,
                layer.getModel().registry().find(ColorGradients.class));
        editor.setValueEnumerator(this.layer.valueEnumerator());

        GroupLayout gl_contentPane = new GroupLayout(getContentPane());
        gl_contentPane.setHorizontalGroup(
                gl_contentPane.createParallelGroup(Alignment.LEADING)
                    .addGroup(Alignment.TRAILING, gl_contentPane.createSequentialGroup()
                            .addContainerGap()
                            .addGroup(gl_contentPane.createParallelGroup(Alignment.TRAILING)
                                .addComponent(editor, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 264, Short.MAX_VALUE)
                                .addGroup(gl_contentPane.createSequentialGroup()
                                        .addComponent(btnCancel)
                                        .addPreferredGap(ComponentPlacement.RELATED)
                                        .addComponent(btnOk))
                            )
                            .addContainerGap())
                );
        gl_contentPane.setVerticalGroup(
                gl_contentPane.createParallelGroup(Alignment.LEADING)
                    .addGroup(Alignment.TRAILING, gl_contentPane.createSequentialGroup()
                            .addContainerGap()
                            .addComponent(editor, GroupLayout.DEFAULT_SIZE, 247, Short.MAX_VALUE)
                            .addPreferredGap(ComponentPlacement.UNRELATED)
                            .addGroup(gl_contentPane.createParallelGroup(Alignment.BASELINE)
                                .addComponent(btnOk)
                                .addComponent(btnCancel))
                            .addContainerGap())
                );
        // Listeners are wired after the layout is set, then pack sizes the dialog around the
        // editor's preferred 264 by 247 plus the button row, and centering comes last because it
        // needs that final size.
        getContentPane().setLayout(gl_contentPane);
        setupComponents();
        pack();
        SwingUtils.centerFrameOnParent(this, owner);
    }

    /**
     * Enter triggers OK through the root pane's default button, and Cancel is registered with the
     * EscapeDialog base as its cancel button.
     */
    private void setupComponents() {
        btnCancel.addActionListener(e -> setVisible(false));
        // The dialog is hidden first, so the layer update runs after it has gone from view.
        btnOk.addActionListener(e -> {
            setVisible(false);
            layer.setColorRamp(editor.getColorMapping());
        });
        getRootPane().setDefaultButton(btnOk);
        setCancelButton(btnCancel);
    }
}
