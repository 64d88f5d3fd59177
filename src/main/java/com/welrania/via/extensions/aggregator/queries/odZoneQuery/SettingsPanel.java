/*
 * Swing panel that edits a shared Settings instance for the OD zone query. Every control listener
 * writes its value straight into a settings field, and most also ask the ViaModel for a redraw.
 * The two relation gear buttons open RelationSettingsDialog on the settings' own mapping objects
 * and give it a RelationValueEnumerator, so the dialog can read the OD values of the chosen
 * attribute. The zone button opens ColorSettingsDialog. The attribute chooser is filled from the
 * layer's OD attributes manager and kept current by a listener registered in the constructor,
 * which dispose must remove once the panel is discarded.
 */
package com.welrania.via.extensions.aggregator.queries.odZoneQuery;

import com.welrania.utils.swing.JIconButton;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.utils.swing.colors.ColorButton;
import com.welrania.utils.swing.lists.NameListCellRenderer;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaResource;
import com.welrania.via.data.attributes.AttributesChangeEvent;
import com.welrania.via.data.attributes.AttributesChangeListener;
import com.welrania.via.data.attributes.NumericValueEnumerator;
import com.welrania.via.data.attributes.NumericValueListener;
import com.welrania.via.extensions.aggregator.odLayer.ODAggregatorLayer;
import com.welrania.via.extensions.aggregator.odLayer.attributes.ODAggregatorAttribute;
import com.welrania.via.extensions.aggregator.queries.odZoneQuery.Settings.RelationStyle;
import com.welrania.via.extensions.aggregator.queries.odZoneQuery.Settings.ZoneColorStyle;
import com.welrania.via.gui.WindowPosition;
import com.welrania.via.gui.icons.DefaultViaIcons;
import com.welrania.via.utils.colors.ColorGradients;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.UUID;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * UI for the settings of the OD zone query.
 * 
 */
class SettingsPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Feeds the OD values of one attribute to a NumericValueListener, each with weight 1.0, for
     * the relation dialogs to use. The attribute is looked up once, at construction, from the UUID
     * the settings hold at that moment.
     */
    static class RelationValueEnumerator implements NumericValueEnumerator {

        private final ODAggregatorAttribute attribute;
        /**
         * Passed to getAllODValues to pick incoming values (true) or outgoing values (false).
         */
        private final boolean incomingRelations;

        RelationValueEnumerator(ODAggregatorLayer layer, UUID attributeId, boolean incomingRelations) {
            // A null id leaves attribute null, and listValues then reports nothing. The lookup
            // uses the UUID in its string form.
            attribute = attributeId == null ? null
                    : layer.getODAttributesManager().getAttributeByUUID(attributeId.toString());
            this.incomingRelations = incomingRelations;
        }

        @Override
        public void listValues(NumericValueListener listener) {
            if (attribute != null) {
                ODAggregatorAttribute.ODValueIterator iter = attribute.getAllODValues(incomingRelations);
                while (iter.hasNext()) {
                    // The listener returns false to ask for no more values, so the scan stops at
                    // the first refusal.
                    if (!listener.addValue(iter.next(), 1.0)) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Kept so that dispose can reach the same attributes manager the listener was added to.
     */
    private final ODAggregatorLayer layer;
    /**
     * The attributes listener created at the end of the constructor. It is held in a field so that
     * dispose can unregister this exact instance.
     */
    private final AttributesChangeListener listener;

    public SettingsPanel(final ODAggregatorLayer layer, final Settings settings, final ViaModel model) {
        this.layer = layer;
        final JCheckBox chckbxBorder = new JCheckBox("Border");
        SwingUtils.small(chckbxBorder);
        // Starts selected, matching the Settings default showBorder = true. This initial state is
        // set here rather than read from settings.
        chckbxBorder.setSelected(true);
        chckbxBorder.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                settings.showBorder = chckbxBorder.isSelected();
                model.requestRedraw();
            }

        });
        JLabel lblWidth = new JLabel("Width:");
        SwingUtils.small(lblWidth);

        // Range 0.1 to 10.0 in steps of 0.1, starting at 2.0, the Settings default border width. A
        // SpinnerNumberModel built from doubles yields Double values, which is why the listener
        // casts to Double.
        final JSpinner spinner = new JSpinner(new SpinnerNumberModel(2.0, 0.1, 10.0, 0.1));
        SwingUtils.small(spinner);
        spinner.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                settings.borderWidth = ((Double) spinner.getValue()).floatValue();
                model.requestRedraw();
            }
        });
        // Starts from the stored border colour. Its listener copies the chosen packed colour int
        // into settings.borderColor.
        final ColorButton btnColor = new ColorButton("", settings.borderColor, true);
        btnColor.addActionListener((e) -> settings.borderColor = btnColor.getColor());
        SwingUtils.small(btnColor);
        final JCheckBox chckbxOutgoingRelations = new JCheckBox("Outgoing");
        SwingUtils.small(chckbxOutgoingRelations);
        chckbxOutgoingRelations.setSelected(true);
        chckbxOutgoingRelations.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                settings.showOutgoing = chckbxOutgoingRelations.isSelected();
                model.requestRedraw();
            }

        });
        final JCheckBox chckbxIncomingRelations = new JCheckBox("Incoming");
        SwingUtils.small(chckbxIncomingRelations);
        chckbxIncomingRelations.setSelected(true);
        chckbxIncomingRelations.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                settings.showIncoming = chckbxIncomingRelations.isSelected();
                model.requestRedraw();
            }

        });
        // The item order must match the switch below: indices 0 to 3 map to STRAIGHT,
        // DIRECTED_CURVE, CURVED and AGGREGATED_DIRECTIONS. The listener is attached only after
        // the items are added, so filling the list does not write to settings.
        final JComboBox<String> relStyleChooser = new JComboBox<>();
        SwingUtils.small(relStyleChooser);
        relStyleChooser.addItem("Straight");
        relStyleChooser.addItem("Directed curve");
        relStyleChooser.addItem("Curved");
        relStyleChooser.addItem("Aggregated Directions");
        relStyleChooser.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // An index outside 0 to 3, such as -1 when nothing is selected, matches no case.
                // relationStyle then stays unchanged, but a redraw is still requested.
                switch (relStyleChooser.getSelectedIndex()) {
                    case 0:
                        settings.relationStyle = RelationStyle.STRAIGHT;
                        break;
                    case 1:
                        settings.relationStyle = RelationStyle.DIRECTED_CURVE;
                        break;
                    case 2:
                        settings.relationStyle = RelationStyle.CURVED;
                        break;
                    case 3:
                        settings.relationStyle = RelationStyle.AGGREGATED_DIRECTIONS;
                        break;
                }
                model.requestRedraw();
            }
        });
        final JLabel lblZonesStyle = new JLabel("Related Zones:");
        SwingUtils.small(lblZonesStyle);
        // The items must stay in ZoneColorStyle order, because the switch below maps index 0 to 3
        // onto DEFAULT, NONE, INCOMING and OUTGOING.
        final JComboBox<String> zoneColorChooser = new JComboBox<>();
        SwingUtils.small(zoneColorChooser);
        zoneColorChooser.addItem("Default");
        zoneColorChooser.addItem("None");
        zoneColorChooser.addItem("Incoming Value");
        zoneColorChooser.addItem("Outgoing Value");
        zoneColorChooser.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                switch (zoneColorChooser.getSelectedIndex()) {
                    case 0:
                        settings.zoneColorStyle = ZoneColorStyle.DEFAULT;
                        break;
                    case 1:
                        settings.zoneColorStyle = ZoneColorStyle.NONE;
                        break;
                    case 2:
                        settings.zoneColorStyle = ZoneColorStyle.INCOMING;
                        break;
                    case 3:
                        settings.zoneColorStyle = ZoneColorStyle.OUTGOING;
                        break;
                }
                model.requestRedraw();
            }
        });
        final JLabel lblAttribute = new JLabel("Attribute:");
        SwingUtils.small(lblAttribute);
        // The items are the OD attribute objects themselves, and the renderer shows each one's
        // name.
        final JComboBox<ODAggregatorAttribute> attributeChooser = new JComboBox<ODAggregatorAttribute>();
        attributeChooser.setRenderer(new NameListCellRenderer((attribute) -> ((ODAggregatorAttribute) attribute).getName()));
        // This listener is attached before the items are added below. With Swing's default combo
        // model, the first attribute added becomes the selection and fires this listener, which
        // sets settings.attributeId without any user action. A null selection is skipped, leaving
        // attributeId as it was.
        attributeChooser.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                Object item = attributeChooser.getSelectedItem();
                if (item != null && item instanceof ODAggregatorAttribute) {
                    // The attribute exposes its UUID as a string, and UUID.fromString throws
                    // IllegalArgumentException if that string is not in UUID form.
                    settings.attributeId = UUID.fromString(((ODAggregatorAttribute) item).getUUID());
                }
            }
        });
        // Fills the chooser with the attributes known now. Later additions and removals arrive
        // through the listener registered at the end of the constructor.
        layer.getODAttributesManager().getAttributes().stream().forEach((a) -> attributeChooser.addItem((a)));
        SwingUtils.small(attributeChooser);
        JLabel lblMainZone = new JLabel("Main Zone:");
        SwingUtils.small(lblMainZone);
        JLabel lblRelations = new JLabel("Relations:");
        SwingUtils.small(lblRelations);
        JLabel lblWidth_1 = new JLabel("Width:");
        SwingUtils.small(lblWidth_1);
        // The slider runs from 0 to 1000 and starts at 200. Its listener divides by 100, so 200
        // gives width 2.0 (the Settings default) and 350 gives 3.5, for a full range of 0.0 to
        // 10.0.
        final JSlider widthSlider = new JSlider(0, 1000, 200);
        SwingUtils.small(widthSlider);
        widthSlider.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                settings.relationWidth = widthSlider.getValue() / 100f;
                model.requestRedraw();
            }
        });
        JButton btnZonesColor = new JIconButton(ViaResource.getIcon("images/chooseColor_24.png"));
        SwingUtils.small(btnZonesColor);
        btnZonesColor.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The dialog receives the layer, the settings object and the model, with this
                // panel's owning frame as its parent.
                ColorSettingsDialog dlg = new ColorSettingsDialog(layer, SwingUtils.getOwningFrame(SettingsPanel.this), settings, model);
                dlg.setVisible(true);
            }
        });
        JButton btnIncolor = new JIconButton(DefaultViaIcons.GEAR_24);
        btnIncolor.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The dialog receives the settings.incomingColors and incomingWidths objects
                // themselves, not copies made here, along with the ColorGradients found in the
                // model registry.
                RelationSettingsDialog dlg = new RelationSettingsDialog(SwingUtils.getOwningFrame(SettingsPanel.this), "Incoming Relations",
                        settings.incomingColors, settings.incomingWidths,
                                layer.getModel().registry().find(ColorGradients.class));
                // Both relation dialogs share this window-state key, so each opens where either
                // one was last accepted. Without a saved state, the dialog is centred on the
                // owning frame.
                if (!WindowPosition.loadWindowState("ODAggregator/RelationStyle", dlg)) {
                    SwingUtils.centerFrameOnParent(dlg, SwingUtils.getOwningFrame(SettingsPanel.this));
                }
                // A new enumerator is built on each click from the attributeId current at that
                // moment, so choosing another attribute affects the next dialog opened. The
                // argument true selects incoming values.
                dlg.setValueEnumerator(new RelationValueEnumerator(layer, settings.attributeId, true));
                dlg.setVisible(true);
                // isOk is read as soon as setVisible returns. The redraw is skipped while incoming
                // relations are hidden, and the window position is saved only in the same case.
                if (dlg.isOk() && settings.showIncoming) {
                    model.requestRedraw();
                    WindowPosition.saveWindowState("ODAggregator/RelationStyle", dlg);
                }
            }
        });
        JButton btnOutcolor = new JIconButton(DefaultViaIcons.GEAR_24);
        btnOutcolor.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Same steps as the incoming button, but on the outgoing colour and width
                // mappings.
                RelationSettingsDialog dlg = new RelationSettingsDialog(SwingUtils.getOwningFrame(SettingsPanel.this), "Outgoing Relations",
                        settings.outgoingColors, settings.outgoingWidths,
                                layer.getModel().registry().find(ColorGradients.class));
                if (!WindowPosition.loadWindowState("ODAggregator/RelationStyle", dlg)) {
                    SwingUtils.centerFrameOnParent(dlg, SwingUtils.getOwningFrame(SettingsPanel.this));
                }
                // The argument false makes the enumerator list outgoing OD values.
                dlg.setValueEnumerator(new RelationValueEnumerator(layer, settings.attributeId, false));
                dlg.setVisible(true);
                // A redraw follows only when the dialog was accepted and outgoing relations are
                // shown.
                if (dlg.isOk() && settings.showOutgoing) {
                    model.requestRedraw();
                    WindowPosition.saveWindowState("ODAggregator/RelationStyle", dlg);
                }
            }
        });
        // Every component must appear in both the horizontal and the vertical group. From top to
        // bottom the rows are: the attribute row, the Main Zone label, the border checkbox with
        // its width spinner and colour button, the relation style row, the incoming and outgoing
        // toggles with their gear buttons, the relation width slider, and finally the
        // related-zones colour row.
        GroupLayout groupLayout = new GroupLayout(this);
        groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(Alignment.LEADING).addGroup(groupLayout.createSequentialGroup()
                .addContainerGap().addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(groupLayout.createSequentialGroup().addGroup(groupLayout.createSequentialGroup()
                                .addComponent(lblAttribute).addPreferredGap(ComponentPlacement.RELATED).addComponent(attributeChooser, 0, 100, Short.MAX_VALUE)))
                        .addGroup(groupLayout.createSequentialGroup().addComponent(lblZonesStyle).addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(zoneColorChooser, 0, 100, Short.MAX_VALUE).addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(btnZonesColor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addComponent(lblMainZone)
                        .addGroup(groupLayout.createParallelGroup(Alignment.LEADING, false)
                                .addGroup(groupLayout.createSequentialGroup().addComponent(lblRelations).addPreferredGap(ComponentPlacement.RELATED)
                                        .addComponent(relStyleChooser, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addGroup(groupLayout.createSequentialGroup().addComponent(chckbxBorder).addPreferredGap(ComponentPlacement.RELATED)
                                        .addComponent(lblWidth).addComponent(spinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(ComponentPlacement.RELATED).addComponent(btnColor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                        .addGroup(groupLayout.createSequentialGroup().addComponent(chckbxIncomingRelations)
                                .addComponent(btnIncolor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(ComponentPlacement.RELATED).addComponent(chckbxOutgoingRelations)
                                .addComponent(btnOutcolor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup().addComponent(lblWidth_1).addComponent(widthSlider, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)))
                .addContainerGap()));
        groupLayout.setVerticalGroup(groupLayout.createParallelGroup(Alignment.LEADING).addGroup(groupLayout.createSequentialGroup().addContainerGap()
                .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE).addComponent(lblAttribute).addComponent(attributeChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addComponent(lblMainZone)
                .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE).addComponent(chckbxBorder).addComponent(lblWidth)
                                .addComponent(spinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addComponent(btnColor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE).addComponent(lblRelations)
                        .addComponent(relStyleChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGroup(groupLayout.createParallelGroup(Alignment.LEADING).addComponent(chckbxIncomingRelations).addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
                        .addComponent(btnIncolor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                                .addComponent(btnOutcolor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(chckbxOutgoingRelations))))
                .addGroup(groupLayout.createParallelGroup(Alignment.CENTER).addComponent(lblWidth_1).addComponent(widthSlider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addGroup(groupLayout.createParallelGroup(Alignment.LEADING).addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(lblZonesStyle).addComponent(zoneColorChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(btnZonesColor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))).addContainerGap()));
        setLayout(groupLayout);
        // Keeps the attribute chooser in step with the attributes manager; change types other than
        // ADD and REMOVE are ignored. ADD accepts only ODAggregatorAttribute instances, and REMOVE
        // drops the item by equality. If the removed attribute was selected, the combo box moves
        // the selection and the chooser listener records the new attribute. If the list becomes
        // empty, the selection turns null and settings.attributeId keeps its last value.
        listener = new AttributesChangeListener() {

            @Override
            public void attributesChanged(AttributesChangeEvent event) {
                switch (event.changeType) {
                    case ADD:
                        if (event.attribute != null) {
                            if (event.attribute instanceof ODAggregatorAttribute) {
                                attributeChooser.addItem((ODAggregatorAttribute) event.attribute);
                            }
                        }
                        break;
                    case REMOVE:
                        attributeChooser.removeItem(event.attribute);
                        break;
                }

            }
        };
        // Registered last, after the chooser holds the current attributes. From here on the
        // manager holds a reference to this panel until dispose runs.
        this.layer.getODAttributesManager().addAttributesChangeListener(listener);
    }

    /**
     * Must be called when the panel is discarded. Otherwise the listener stays registered with the
     * manager and keeps updating a chooser that is no longer shown.
     */
    public void dispose() {
        layer.getODAttributesManager().removeAttributesChangeListener(listener);
    }
}
