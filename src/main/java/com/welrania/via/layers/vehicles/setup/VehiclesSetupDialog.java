/*
 * Builds and runs the vehicles layer's setup dialog, where each agent group gets an id-set
 * selection panel and a properties panel for its symbol, label and attribute settings. The
 * constructor wires three callbacks into a GroupSetupDialog. getGroupPanel and getPropertiesPanel
 * build the panels for each group, and apply writes the edited values back. showDialog registers
 * the layer's current groups before it opens the dialog. On apply, each group's settings object is
 * reused or created, filled from its panels, and the whole list goes to the layer in one
 * setDisplaySettings call.
 */
package com.welrania.via.layers.vehicles.setup;

import com.welrania.via.ViaModel;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.data.idSets.IdSet;
import com.welrania.via.gui.setupdialog.ApplyVariantPanelSettings;
import com.welrania.via.gui.setupdialog.GroupSetupDialog;
import com.welrania.via.gui.setupdialog.IdSetBasedGroupPanel;
import com.welrania.via.gui.setupdialog.PropertiesPanel;
import com.welrania.via.gui.setupdialog.PropertyPanel;
import com.welrania.via.gui.setupdialog.VariantPanel;
import com.welrania.via.gui.setupdialog.VariantsPanel;
import com.welrania.via.gui.setupdialog.VariantsPanelCreator;
import com.welrania.via.gui.setupdialog.panels.attributes.AddAttributesVariant;
import com.welrania.via.gui.setupdialog.panels.attributes.AttributesManagerVariant;
import com.welrania.via.layers.vehicles.GroupDisplaySettings;
import com.welrania.via.layers.vehicles.VehiclesLayerImpl;
import com.welrania.via.utils.colors.ColorGradients;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

public class VehiclesSetupDialog {

    private final VehiclesLayerImpl layer;
    private final ViaModel model;
    /**
     * Wrapped dialog that holds the group list and the panels for each group, and calls back into
     * this class to build and apply them.
     */
    private final GroupSetupDialog dlg;

    public VehiclesSetupDialog(VehiclesLayerImpl layer) {
        this.layer = layer;
        this.model = layer.getModel();
        // getGroupPanel is passed in as a factory, so the dialog decides when each group's id-set
        // panel is built.
        this.dlg = new GroupSetupDialog(this::getGroupPanel, "Vehicles", true, "vehicles:setup");


        this.dlg.setApplyHandler(this::apply);
        this.dlg.setPropertiesFactory(this::getPropertiesPanel);
    }

    /**
     * Offers every IdSet found in the model registry and preselects the one the group's display
     * settings use now.
     */
    private JPanel getGroupPanel(GroupSetupDialog.Group group) {
        IdSetBasedGroupPanel groupPanel = new IdSetBasedGroupPanel(this.model.registry().findAll(IdSet.class));
        GroupDisplaySettings displaySettings = this.layer.getDisplaySettings(group);
        groupPanel.setIdSet(displaySettings.getIdSet());
        return groupPanel;
    }

    /**
     * Groups are added before showDialog so the dialog lists each current agent group. The method
     * returns this, so creating and showing the dialog can be chained.
     */
    public VehiclesSetupDialog showDialog() {
        for (GroupDisplaySettings agentGroup : this.layer.getAgentGroups()) {
            this.dlg.addGroup(agentGroup.getGroup());
        }
        this.dlg.showDialog();
        return this;
    }

    public void dispose() {
        this.dlg.dispose();
    }

    /**
     * Receives each group paired with the properties panel that was edited for it.
     */
    private void apply(Map<GroupSetupDialog.Group, PropertiesPanel> propertiesPerGroup) {
        List<GroupDisplaySettings> agentGroups = new ArrayList<>();
        for (Map.Entry<GroupSetupDialog.Group, PropertiesPanel> e : propertiesPerGroup.entrySet()) {
            GroupSetupDialog.Group group = e.getKey();
            PropertiesPanel ppanel = e.getValue();
            GroupDisplaySettings settings = this.layer.getDisplaySettings(group);
            // A group that has no display settings yet gets a fresh settings object bound to this
            // layer.
            if (settings == null) {
                settings = new GroupDisplaySettings(this.layer, group);
            }
            // Collected in map iteration order, so the layer receives exactly these objects, one
            // per map entry.
            agentGroups.add(settings);

            JPanel groupPanel = this.dlg.getGroupDefinitionPanel(group);
            // Only id-set based definition panels carry an id set. For any other panel type the
            // settings keep their previous id set.
            if (groupPanel instanceof IdSetBasedGroupPanel) {
                IdSetBasedGroupPanel idSetPanel = (IdSetBasedGroupPanel) groupPanel;
                settings.setIdSet(idSetPanel.getIdSet());
            }

            // These property names must match the ones used in getPropertiesPanel, so that each
            // lookup finds the panel built for it.
            applySymbol(ppanel.getProperty("Symbol"), settings);
            applyLabels(ppanel.getProperty("Labels"), settings);
        }
        // Handed over once, after the loop, so the layer receives every group's changes together.
        this.layer.setDisplaySettings(agentGroups);
    }

    /**
     * The variant panel names Style, Color and Size mirror the ones given when the Symbol property
     * was built. Each one writes into the matching option group of the settings.
     */
    private void applySymbol(PropertyPanel ppanel, GroupDisplaySettings settings) {
        ApplyVariantPanelSettings.applySymbolVariantSettings(ppanel.getVariantsPanel("Style"), settings.symbolOptionGroup);
        ApplyVariantPanelSettings.applyColorVariantSettings(ppanel.getVariantsPanel("Color"), settings.symbolColorGroup);
        ApplyVariantPanelSettings.applyFloatVariantSettings(ppanel.getVariantsPanel("Size"), settings.symbolSizeGroup);
    }

    private void applyLabels(PropertyPanel ppanel, GroupDisplaySettings settings) {
        // Label visibility comes from the property's checkbox, which getPropertiesPanel preset
        // from the current showLabels value.
        settings.showLabels = ppanel.useIt();

        ApplyVariantPanelSettings.applyLabelVariantSettings(ppanel.getVariantsPanel("Text"), settings.labelTextGroup);
        ApplyVariantPanelSettings.applyColorVariantSettings(ppanel.getVariantsPanel("Color"), settings.labelColorGroup);
        ApplyVariantPanelSettings.applyColorVariantSettings(ppanel.getVariantsPanel("Background"), settings.labelBackgroundColorGroup);
        ApplyVariantPanelSettings.applyFontVariantSettings(ppanel.getVariantsPanel("Font"), settings.labelFontGroup);
    }

    /**
     * Builds each property from the group's current settings, so the dialog opens showing the
     * values in use. The property and variant names chosen here are the keys that apply later
     * reads back.
     */
    private PropertiesPanel getPropertiesPanel(GroupSetupDialog.Group group) {
        GroupDisplaySettings settings = layer.getDisplaySettings(group);
        AttributesManager<Attribute> attributes = layer.attributes();
        ColorGradients colorGradients = layer.getModel().registry().find(ColorGradients.class);
        PropertiesPanel pp = new PropertiesPanel();

        VariantsPanel symbolStyle = VariantsPanelCreator.createSymbolVariantsPanel("Style", settings.symbolOptionGroup, attributes, settings.getAllVehicleStyles());
        VariantsPanel symbolColor = VariantsPanelCreator.createColorVariantsPanel("Color", settings.symbolColorGroup, attributes, colorGradients, false, true, true, true);
        VariantsPanel symbolSize = VariantsPanelCreator.createFloatVariantsPanel("Size", settings.symbolSizeGroup, attributes, true, true, true);
        // Symbol is added with false as its second argument. Labels uses true and then gets a
        // checkbox title, and Labels is the only property whose checkbox state apply reads.
        pp.addProperty("Symbol", false, new VariantsPanel[]{symbolStyle, symbolColor, symbolSize});

        VariantsPanel labelsText = VariantsPanelCreator.crateLabelVariantsPanel("Text", settings.labelTextGroup, attributes);
        VariantsPanel labelsColor = VariantsPanelCreator.createColorVariantsPanel("Color", settings.labelColorGroup, attributes, colorGradients, false, true, false, true);
        VariantsPanel labelsBackgroundColor = VariantsPanelCreator.createColorVariantsPanel("Background", settings.labelBackgroundColorGroup, attributes, colorGradients, true, true, false, false);
        VariantsPanel labelsFont = VariantsPanelCreator.createFontVariantsPanel("Font", settings.labelFontGroup, attributes, true);
        pp.addProperty("Labels", true, new VariantsPanel[]{labelsText, labelsColor, labelsBackgroundColor, labelsFont})
            .setCheckboxTitle("Show Vehicle Labels")
            .setIsUsed(settings.showLabels);

        AttributesManagerVariant manageVariant = new AttributesManagerVariant(attributes);
        VariantsPanel managePanel = new VariantsPanel("Manage", new VariantPanel[]{manageVariant});

        // Copied into a new ArrayList, so the add-attributes variant holds its own list rather
        // than the collection the layer returned.
        List<AttributeFactory> attributeFactories = new ArrayList<>(layer.getAttributeFactories());
        AddAttributesVariant addVariant = new AddAttributesVariant(attributeFactories,attributes);
        VariantsPanel addPanel = new VariantsPanel("Add", new VariantPanel[]{addVariant});
        // apply reads only Symbol and Labels. Whatever these two variants do, they do through the
        // AttributesManager they were given.
        pp.addProperty("Attributes", false, new VariantsPanel[]{managePanel, addPanel});

        return pp;
    }

}
