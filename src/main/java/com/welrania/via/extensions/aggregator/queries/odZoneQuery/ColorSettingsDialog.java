/*
 * Lets the user edit the zone color ramp in a shared Settings object and writes the edited ramp
 * back only when OK is pressed. The constructor chooses which values feed the editor from
 * settings.zoneColorStyle: the attribute's own enumerator for DEFAULT, or relation values for
 * INCOMING and OUTGOING. It then places the editor above a right-aligned Cancel/OK row, wires the
 * buttons, packs the dialog and centers it on the owner. Because the Settings instance belongs to
 * the caller, the OK handler's assignment is seen by anyone reading it later, and a redraw is
 * requested so the new ramp shows.
 */
package com.welrania.via.extensions.aggregator.queries.odZoneQuery;

import com.welrania.utils.swing.EscapeDialog;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.ViaModel;
import com.welrania.via.extensions.aggregator.common.attributes.AggregationZoneAttribute;
import com.welrania.via.extensions.aggregator.odLayer.ODAggregatorLayer;
import com.welrania.via.extensions.aggregator.odLayer.attributes.ODAggregatorAttribute;
import com.welrania.via.gui.setupdialog.editors.color.NumericColorMappingEditor;
import com.welrania.via.utils.colors.ColorGradients;

import java.awt.Frame;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.LayoutStyle.ComponentPlacement;

class ColorSettingsDialog extends EscapeDialog {
  private static final long serialVersionUID = 1L;

  private final JButton btnCancel;
  private final JButton btnOk;

  /**
   * Shared with the creator; the OK handler replaces its zonesColorRamp field rather than
   * returning a value.
   */
  private final Settings settings;

  private final NumericColorMappingEditor editor;

  ColorSettingsDialog(ODAggregatorLayer layer, Frame owner, Settings settings, ViaModel model) {
    super(owner);
    this.setTitle("Colors");

    this.settings = settings;

    btnOk = new JButton("OK");
    btnCancel = new JButton("Cancel");
    // Starts from the current settings.zonesColorRamp, and the gradients come from the model
    // registry entry for ColorGradients.
    editor = new NumericColorMappingEditor(
        settings.zonesColorRamp,
        true,
        layer.getModel().registry().find(ColorGradients.class));
    // The value enumerator decides which values the editor works over. If no branch sets one
    // (DEFAULT with no attributeId, an attribute that is not found, or any other style), the
    // editor keeps whatever enumerator it already has.
    if (settings.zoneColorStyle == Settings.ZoneColorStyle.DEFAULT) {
      if (settings.attributeId != null) {
        AggregationZoneAttribute attribute =
            (AggregationZoneAttribute) layer
                .getAttributesManager()
                .getAttributeByUUID(settings.attributeId.toString());
        // Only OD aggregator attributes supply a value enumerator here; other aggregation zone
        // attributes leave the editor unchanged.
        if (attribute != null && attribute instanceof ODAggregatorAttribute) {
          editor.setValueEnumerator(((ODAggregatorAttribute) attribute).valueEnumerator());
        }
      }
    } else if (settings.zoneColorStyle == Settings.ZoneColorStyle.INCOMING) {
      // The third argument is true for INCOMING and false for OUTGOING, so each style pairs with
      // its own relation direction.
      editor.setValueEnumerator(
          new SettingsPanel.RelationValueEnumerator(layer, settings.attributeId, true));
    } else if (settings.zoneColorStyle == Settings.ZoneColorStyle.OUTGOING) {
      editor.setValueEnumerator(
          new SettingsPanel.RelationValueEnumerator(layer, settings.attributeId, false));
    }

    GroupLayout groupLayout = new GroupLayout(getContentPane());
    groupLayout.setHorizontalGroup(
        groupLayout
            .createParallelGroup(Alignment.LEADING)
            .addGroup(
                groupLayout
                    .createSequentialGroup()
                    .addContainerGap()
                    .addGroup(
                        groupLayout
                            .createParallelGroup(Alignment.LEADING)
                            .addComponent(editor, -1, 264, Short.MAX_VALUE)
                            .addGroup(
                                Alignment.TRAILING,
                                groupLayout
                                    .createSequentialGroup()
                                    .addComponent(btnCancel)
                                    .addPreferredGap(ComponentPlacement.RELATED)
                                    .addComponent(btnOk)))
                    .addContainerGap()));
    groupLayout.setVerticalGroup(
        groupLayout
            .createParallelGroup(Alignment.TRAILING)
            .addGroup(
                groupLayout
                    .createSequentialGroup()
                    .addContainerGap()
                    .addComponent(editor, -1, 247, Short.MAX_VALUE)
                    .addPreferredGap(ComponentPlacement.UNRELATED)
                    .addGroup(
                        groupLayout
                            .createParallelGroup(Alignment.BASELINE)
                            .addComponent(btnOk)
                            .addComponent(btnCancel))
                    .addContainerGap()));
    getContentPane().setLayout(groupLayout);

    // Listeners are attached after the layout is set. pack runs before centering so the dialog
    // takes its preferred size first, with the editor preferring 264 by 247.
    setupComponents(model);
    this.pack();
    SwingUtils.centerFrameOnParent(this, owner);
  }

  private void setupComponents(ViaModel model) {
    // Cancel only hides the dialog, so settings.zonesColorRamp keeps its old value.
    btnCancel.addActionListener(e -> this.setVisible(false));
    // OK hides the dialog, then stores the editor's mapping into the shared settings and asks the
    // model to redraw so the new ramp is painted.
    btnOk.addActionListener(
        e -> {
          this.setVisible(false);
          settings.zonesColorRamp = editor.getColorMapping();
          model.requestRedraw();
        });
    // Enter in the dialog fires OK, and the cancel button is also registered with the EscapeDialog
    // base class.
    this.getRootPane().setDefaultButton(btnOk);
    this.setCancelButton(btnCancel);
  }
}
