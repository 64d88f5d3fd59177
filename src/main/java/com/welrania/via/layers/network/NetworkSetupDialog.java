/*
 * Builds the network layer's settings dialog, filling each panel from the layer's
 * displaySettingsData and writing the edited values back into that same object. The constructor
 * creates panels for links, link labels, nodes, node labels and link and node attributes,
 * attaching aggregation and label-size option panels to the VariantsPanel they belong to. apply
 * reads the panels section by section, copies their values into displaySettingsData and then asks
 * the layer to redraw and refresh its legend. apply is called both by the Apply button and by
 * showDialog when the dialog reports OK, so it can run more than once per dialog.
 */
package com.welrania.via.layers.network;

import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.gui.setupdialog.ApplyVariantPanelSettings;
import com.welrania.via.gui.setupdialog.PropertyPanel;
import com.welrania.via.gui.setupdialog.SetupDialog;
import com.welrania.via.gui.setupdialog.VariantPanel;
import com.welrania.via.gui.setupdialog.VariantsPanel;
import com.welrania.via.gui.setupdialog.VariantsPanelCreator;
import com.welrania.via.gui.setupdialog.panels.AbsoluteLabelSizeOptionPanel;
import com.welrania.via.gui.setupdialog.panels.attributes.AddAttributesVariant;
import com.welrania.via.gui.setupdialog.panels.attributes.AttributesManagerVariant;
import com.welrania.via.layers.network.linkattributes.LinkAttribute;
import com.welrania.via.layers.network.nodeattributes.NodeAttribute;
import com.welrania.via.utils.colors.ColorGradients;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

/**
 * Every panel is kept in a final field because apply has to read the same instances that the
 * constructor filled and placed into the dialog.
 */
public class NetworkSetupDialog {

    /**
     * Both the constructor and apply go through layer.displaySettingsData, so the dialog reads its
     * initial values from the object that apply later overwrites.
     */
    private final NetworkLayerImpl layer;
    private final SetupDialog dlg;
    private final VariantsPanel linksColor;
    /**
     * Each aggregation panel is paired with the VariantsPanel that owns it, and apply reads the
     * two separately into different fields.
     */
    private final AggregationOptionsPanel linksColorAggregation;
    private final VariantsPanel linksTransparency;
    private final AggregationOptionsPanel linksTransparencyAggregation;
    private final VariantsPanel linksWidth;
    private final AggregationOptionsPanel linksWidthAggregation;
    private final VariantsPanel linksOptions;
    /**
     * Null when NetworkLayerImpl.HAS_LINK_DETAILS is false, and apply must check for null before
     * reading it.
     */
    private final VariantsPanel linksDetails;
    /**
     * Returned by addOptionalProperty. useIt gives the state of its checkbox, which apply stores
     * as a show flag.
     */
    private final PropertyPanel linkLabels;
    private final VariantsPanel linkLabelsText;
    private final AggregationOptionsPanel linkLabelsTextAggregation;
    private final VariantsPanel linkLabelsColor;
    private final AggregationOptionsPanel linkLabelsColorAggregation;
    private final VariantsPanel linkLabelsBackground;
    private final VariantsPanel linkLabelsTransparency;
    private final AggregationOptionsPanel linkLabelsTransparencyAggregation;
    private final VariantsPanel linkLabelsFont;
    private final AbsoluteLabelSizeOptionPanel linkLabelsSizeOptions;
    private final PropertyPanel nodes;
    private final VariantsPanel nodesColor;
    private final VariantsPanel nodesTransparency;
    private final VariantsPanel nodesSize;
    private final VariantsPanel nodesOptions;
    private final PropertyPanel nodeLabels;
    private final VariantsPanel nodeLabelsText;
    private final VariantsPanel nodeLabelsBackground;
    private final VariantsPanel nodeLabelsColor;
    private final VariantsPanel nodeLabelsTransparency;
    private final VariantsPanel nodeLabelsFont;
    private final AbsoluteLabelSizeOptionPanel nodeLabelsSizeOptions;
    /**
     * Both attribute variants are committed at the start of apply, before any display group is
     * written.
     */
    private final AttributesManagerVariant linkAttributesVariant;
    private final AttributesManagerVariant nodeAttributesVariant;

    /**
     * Only the layer is passed in. The settings object, the attribute managers and the gradient
     * registry are all reached through it.
     */
    NetworkSetupDialog(final NetworkLayerImpl layer) {
        this.layer = layer;
        NetworkDisplaySettingsData displaySettingsData = this.layer.displaySettingsData;

        // The second and third arguments are passed straight to SetupDialog, which handles them.
        dlg = new SetupDialog("Network Settings", true, "network:setup");
        // apply runs on every click of Apply. It overwrites fields rather than adding to them, so
        // repeated clicks just write the current panel values again.
        dlg.getApplyButton().addActionListener(e -> apply());

        // The link and node managers are shared by every panel that picks an attribute and by the
        // Manage and Add panels further down.
        NetworkLinksAttributesManager linkAttributes = this.layer.getLinkAttributesManager();
        NetworkNodesAttributesManager nodeAttributes = this.layer.getNodeAttributesManager();

        //
        // Link Settings
        //

        // Color
        linksColor = VariantsPanelCreator.createColorVariantsPanel("Color", displaySettingsData.linkColorGroup, linkAttributes, layer.getModel().registry().find(
                ColorGradients.class), false, true, false, true);

        // Transparency
        linksTransparency = VariantsPanelCreator.createTransparencyVariantsPanel("Transparency", displaySettingsData.linkTransparencyGroup, linkAttributes,
                true, false, true);

        // Width
        linksWidth = VariantsPanelCreator.createFloatVariantsPanel("Width", displaySettingsData.linkWidthGroup, linkAttributes, true, false, true);

        // Aggregation Options
        linksColorAggregation = new AggregationOptionsPanel(displaySettingsData.linkColorAggregation);
        // The options panel is attached here, but apply reads it through linksColorAggregation
        // directly, not through linksColor.
        linksColor.setOptionsPanel(linksColorAggregation);

        linksTransparencyAggregation = new AggregationOptionsPanel(displaySettingsData.linkTransparencyAggregation);
        linksTransparency.setOptionsPanel(linksTransparencyAggregation);

        linksWidthAggregation = new AggregationOptionsPanel(displaySettingsData.linkWidthAggregation);
        linksWidth.setOptionsPanel(linksWidthAggregation);

        // Geometry
        if (NetworkLayerImpl.HAS_LINK_DETAILS) {
            // The geometry flag is set from the saved value so that the panel opens showing the
            // current setting.
            SetupLinkDetails linkDetails = new SetupLinkDetails(this.layer, this.layer.getModel());
            linkDetails.setUseGeometry(displaySettingsData.useLinkDetails);
            linksDetails = new VariantsPanel("Geometry", linkDetails);
        } else {
            // The final field has to be assigned on every branch. The null then goes to
            // addProperty together with the other link panels.
            linksDetails = null;
        }

        // Options
        SetupLinkOptions linkOptions = new SetupLinkOptions();
        // The SetupLinkOptions instance is wrapped first and then filled with setters. apply gets
        // it back through getChosenVariant, not through a field.
        linksOptions = new VariantsPanel("Options", linkOptions);
        linkOptions.setShowDirection(displaySettingsData.showLinkDirection);
        linkOptions.setCombineParallelLinks(displaySettingsData.combineParallelLinks);
        linkOptions.setCollapseNodes(displaySettingsData.collapseNodes);
        linkOptions.setCollapseNodeThreshold(displaySettingsData.collapseNodesThreshold);
        linkOptions.setCombineOppositeDirection(displaySettingsData.combineOppositeLinks);

        // All Link Settings
        dlg.addProperty("Links", linksColor, linksTransparency, linksWidth, linksDetails, linksOptions);

        //
        // Link Labels
        //

        // Content
        linkLabelsText = VariantsPanelCreator.crateLabelVariantsPanel("Text", displaySettingsData.linkLabelTextGroup, linkAttributes);

        // Same flags as the link color panel, so label color and link color offer the same kinds
        // of variants.
        linkLabelsColor = VariantsPanelCreator.createColorVariantsPanel("Color", displaySettingsData.linkLabelColorGroup, linkAttributes, layer.getModel()
                .registry().find(ColorGradients.class), false, true, false, true);

        // Differs from the label color panel only in its first and last boolean flags.
        linkLabelsBackground = VariantsPanelCreator.createColorVariantsPanel("Background", displaySettingsData.linkLabelBackgroundColorGroup, linkAttributes,
                layer.getModel().registry().find(ColorGradients.class), true, true, false, false);

        linkLabelsTransparency = VariantsPanelCreator.createTransparencyVariantsPanel("Transparency", displaySettingsData.linkLabelTransparencyGroup,
                linkAttributes, true, false, true);

        // Font
        linkLabelsFont = VariantsPanelCreator.createFontVariantsPanel("Font", displaySettingsData.linkLabelFontGroup, linkAttributes, true);

        // Aggregation Options
        linkLabelsTextAggregation = new AggregationOptionsPanel(displaySettingsData.linkLabelTextAggregation);
        // Only text, color and transparency for link labels get aggregation panels. Background and
        // font have none.
        linkLabelsText.setOptionsPanel(linkLabelsTextAggregation);

        linkLabelsColorAggregation = new AggregationOptionsPanel(displaySettingsData.linkLabelColorAggregation);
        linkLabelsColor.setOptionsPanel(linkLabelsColorAggregation);

        linkLabelsTransparencyAggregation = new AggregationOptionsPanel(displaySettingsData.linkLabelTransparencyAggregation);
        linkLabelsTransparency.setOptionsPanel(linkLabelsTransparencyAggregation);

        // All Link Labels
        linkLabels = dlg.addOptionalProperty("Link Labels", displaySettingsData.showLinkLabels, linkLabelsText, linkLabelsColor, linkLabelsBackground,
                linkLabelsTransparency, linkLabelsFont).setCheckboxTitle("Show Link Labels");

        // Font Options

        linkLabelsSizeOptions = new AbsoluteLabelSizeOptionPanel();
        // The size options sit inside the font panel, and apply reads them directly from
        // linkLabelsSizeOptions.
        linkLabelsFont.setOptionsPanel(linkLabelsSizeOptions);
        linkLabelsSizeOptions.setScaleWithZoom(displaySettingsData.linkLabelScaleWithZoom);
        linkLabelsSizeOptions.setUseLowerLimit(displaySettingsData.linkLabelScaleWithZoomUseLowerLimit);
        linkLabelsSizeOptions.setLowerLimit(displaySettingsData.linkLabelScaleWithZoomLowerLimit);

        //
        // Node Settings
        //

        // Color
        nodesColor = VariantsPanelCreator.createColorVariantsPanel("Color", displaySettingsData.nodeColorGroup, nodeAttributes, layer.getModel().registry()
                .find(ColorGradients.class), false, true, false, true);

        // Transparency
        nodesTransparency = VariantsPanelCreator.createTransparencyVariantsPanel("Transparency", displaySettingsData.nodeTransparencyGroup, nodeAttributes,
                true, false, true);

        // Size
        nodesSize = VariantsPanelCreator.createFloatVariantsPanel("Size", displaySettingsData.nodeSizeGroup, nodeAttributes, true, false, true);

        // Options
        SetupNodeOptions nodeOptions = new SetupNodeOptions();
        // apply reads this back through nodesOptions.getChosenVariant and an instanceof check.
        nodesOptions = new VariantsPanel("Options", nodeOptions);
        // absolute size is the only node option copied in, and the only one written back in apply.
        nodeOptions.setAbsoluteSize(displaySettingsData.showNodeAbsoluteSize);

        // All Node Settings
        nodes = dlg.addOptionalProperty("Nodes", displaySettingsData.showNodes, nodesColor, nodesTransparency, nodesSize, nodesOptions).setCheckboxTitle("Show Nodes");

        //
        // Node Labels
        //

        // Content
        nodeLabelsText = VariantsPanelCreator.crateLabelVariantsPanel("Text", displaySettingsData.nodeLabelTextGroup, nodeAttributes);

        nodeLabelsColor = VariantsPanelCreator.createColorVariantsPanel("Color", displaySettingsData.nodeLabelColorGroup, nodeAttributes, layer.getModel()
                .registry().find(ColorGradients.class), false, true, false, true);

        nodeLabelsBackground = VariantsPanelCreator.createColorVariantsPanel("Background", displaySettingsData.nodeLabelBackgroundColorGroup, nodeAttributes,
                layer.getModel().registry().find(ColorGradients.class), true, true, false, false);

        nodeLabelsTransparency = VariantsPanelCreator.createTransparencyVariantsPanel("Transparency", displaySettingsData.nodeLabelTransparencyGroup,
                nodeAttributes, true, false, true);

        // Font
        nodeLabelsFont = VariantsPanelCreator.createFontVariantsPanel("Font", displaySettingsData.nodeLabelFontGroup, nodeAttributes, true);

        // All Node Labels
        nodeLabels = dlg.addOptionalProperty("Node Labels", displaySettingsData.showNodeLabels, nodeLabelsText, nodeLabelsColor, nodeLabelsBackground,
                nodeLabelsTransparency, nodeLabelsFont).setCheckboxTitle("Show Node Labels");

        // Font Options
        nodeLabelsSizeOptions = new AbsoluteLabelSizeOptionPanel();
        // Node labels have no aggregation panels. Only these size options are attached, as with
        // link labels.
        nodeLabelsFont.setOptionsPanel(nodeLabelsSizeOptions);
        nodeLabelsSizeOptions.setScaleWithZoom(displaySettingsData.nodeLabelScaleWithZoom);
        nodeLabelsSizeOptions.setUseLowerLimit(displaySettingsData.nodeLabelScaleWithZoomUseLowerLimit);
        nodeLabelsSizeOptions.setLowerLimit(displaySettingsData.nodeLabelScaleWithZoomLowerLimit);

        //
        // Link Attributes
        //
        linkAttributesVariant = new AttributesManagerVariant(linkAttributes);
        // linkAttributesVariant is kept as a field so that apply can commit its changes. The Add
        // panel below is not kept.
        VariantsPanel attributesPanel = new VariantsPanel("Manage", linkAttributesVariant);
        // The factories are copied into a new ArrayList before being handed to
        // AddAttributesVariant.
        List<AttributeFactory> attributeFactories = new ArrayList<>(this.layer.getLinkAttributeFactories());
        // Typed to LinkAttribute, and it adds through the same linkAttributes manager that the
        // link panels use.
        AddAttributesVariant<LinkAttribute> addPanel = new AddAttributesVariant<>(attributeFactories, linkAttributes);
        VariantsPanel addAttributesPanel = new VariantsPanel("Add…", addPanel);
        dlg.addProperty("Link Attributes", attributesPanel, addAttributesPanel);

        //
        // Node Attributes
        //
        nodeAttributesVariant = new AttributesManagerVariant(nodeAttributes);
        // The local is reused. The link Manage panel was already registered with dlg above, so
        // reassigning the variable leaves it in place.
        attributesPanel = new VariantsPanel("Manage", nodeAttributesVariant);
        List<AttributeFactory> nodeAttributeFactories = new ArrayList<>(this.layer.getNodeAttributeFactories());
        AddAttributesVariant<NodeAttribute> nodeAddPanel = new AddAttributesVariant<>(nodeAttributeFactories, nodeAttributes);
        addAttributesPanel = new VariantsPanel("Add…", nodeAddPanel);
        dlg.addProperty("Node Attributes", attributesPanel, addAttributesPanel);

        // Keeps the dialog at least 640 by 460 pixels so that the grouped panels stay usable.
        dlg.setMinimumSize(new Dimension(640, 460));
    }

    /**
     * Changes are applied only when the dialog reports OK afterwards. Returning this lets the
     * caller chain dispose or further calls.
     */
    public NetworkSetupDialog showDialog() {
        dlg.showDialog();
        if (dlg.isOk()) {
            apply();
        }
        return this;
    }

    /**
     * Releases the underlying SetupDialog. The panels held in fields are not rebuilt, so the
     * dialog should not be reused afterwards.
     */
    @SuppressWarnings("UnusedDeclaration")
    public void dispose() {
        dlg.dispose();
    }

    /**
     * Copies every panel back into displaySettingsData in a fixed order: attributes, links, link
     * labels, nodes, node labels, then a redraw. A group is only written if its panel was built
     * and added in the constructor.
     */
    private void apply() {
        // The object is fetched again on each call, so apply writes into whatever
        // displaySettingsData the layer holds at that moment.
        NetworkDisplaySettingsData displaySettingsData = layer.displaySettingsData;

        //
        // Link and Node Attributes
        //

        linkAttributesVariant.apply();
        // Attribute changes are committed before any color, size or label group is written from
        // the panels.
        nodeAttributesVariant.apply();

        //
        // Link Settings
        //

        // Color
        ApplyVariantPanelSettings.applyColorVariantSettings(linksColor, displaySettingsData.linkColorGroup);

        // Transparency
        ApplyVariantPanelSettings.applyFloatVariantSettings(linksTransparency, displaySettingsData.linkTransparencyGroup);

        // Width

        ApplyVariantPanelSettings.applyFloatVariantSettings(linksWidth, displaySettingsData.linkWidthGroup);

        // Aggregation types are stored separately from their groups, so one change to a panel
        // updates two settings fields.
        displaySettingsData.linkColorAggregation = linksColorAggregation.getAggregationType();
        displaySettingsData.linkTransparencyAggregation = linksTransparencyAggregation.getAggregationType();
        displaySettingsData.linkWidthAggregation = linksWidthAggregation.getAggregationType();

        // Options
        VariantPanel variant = linksOptions.getChosenVariant();
        // instanceof is false for null, so if no SetupLinkOptions is chosen, the five link option
        // fields keep their previous values.
        if (variant instanceof SetupLinkOptions) {
            SetupLinkOptions chosen = (SetupLinkOptions) variant;
            displaySettingsData.showLinkDirection = chosen.isShowDirection();
            displaySettingsData.combineParallelLinks = chosen.isCombineParallelLinks();
            displaySettingsData.collapseNodes = chosen.isCollapseNodes();
            displaySettingsData.collapseNodesThreshold = chosen.getCollapseNodeThreshold();
            displaySettingsData.combineOppositeLinks = chosen.isCombineOppositeDirection();

        }

        // Use Details

        if (linksDetails != null) {
            // No instanceof check here because the only variant the constructor wraps in
            // linksDetails is a SetupLinkDetails.
            SetupLinkDetails chosen = (SetupLinkDetails) linksDetails.getChosenVariant();
            displaySettingsData.useLinkDetails = chosen.isUseGeometry();
        }

        //
        // Link Labels
        //

        // Use Labels
        displaySettingsData.showLinkLabels = linkLabels.useIt();

        // Content
        ApplyVariantPanelSettings.applyLabelVariantSettings(linkLabelsText, displaySettingsData.linkLabelTextGroup);
        ApplyVariantPanelSettings.applyColorVariantSettings(linkLabelsColor, displaySettingsData.linkLabelColorGroup);
        ApplyVariantPanelSettings.applyColorVariantSettings(linkLabelsBackground, displaySettingsData.linkLabelBackgroundColorGroup);
        ApplyVariantPanelSettings.applyFloatVariantSettings(linkLabelsTransparency, displaySettingsData.linkLabelTransparencyGroup);

        // Font
        ApplyVariantPanelSettings.applyFontVariantSettings(linkLabelsFont, displaySettingsData.linkLabelFontGroup);

        // Aggregation
        displaySettingsData.linkLabelTextAggregation = linkLabelsTextAggregation.getAggregationType();
        // Same pattern as the link aggregations. Each panel's selected type replaces the stored
        // value.
        displaySettingsData.linkLabelColorAggregation = linkLabelsColorAggregation.getAggregationType();
        displaySettingsData.linkLabelTransparencyAggregation = linkLabelsTransparencyAggregation.getAggregationType();

        // Font Options
        displaySettingsData.linkLabelScaleWithZoom = linkLabelsSizeOptions.isScaleWithZoom();
        // The lower limit is stored even when useLowerLimit is false, so the value is kept for the
        // next time it is enabled.
        displaySettingsData.linkLabelScaleWithZoomUseLowerLimit = linkLabelsSizeOptions.isUseLowerLimit();
        displaySettingsData.linkLabelScaleWithZoomLowerLimit = linkLabelsSizeOptions.getLowerLimit();

        //
        // Node Settings
        //

        // Use Node
        displaySettingsData.showNodes = nodes.useIt();
        // settingsPanel may not exist yet. When it does, its display-nodes checkbox is synced with
        // the checkbox state just read from the dialog.
        if (layer.settingsPanel != null) {
            layer.settingsPanel.chckbxDisplayNodes.setSelected(displaySettingsData.showNodes);
        }

        // Color
        ApplyVariantPanelSettings.applyColorVariantSettings(nodesColor, displaySettingsData.nodeColorGroup);

        // Transparency
        ApplyVariantPanelSettings.applyFloatVariantSettings(nodesTransparency, displaySettingsData.nodeTransparencyGroup);

        // Size
        ApplyVariantPanelSettings.applyFloatVariantSettings(nodesSize, displaySettingsData.nodeSizeGroup);

        // Options
        variant = nodesOptions.getChosenVariant();
        // As with link options, a missing or different variant leaves showNodeAbsoluteSize
        // unchanged.
        if (variant instanceof SetupNodeOptions) {
            SetupNodeOptions chosen = (SetupNodeOptions) variant;
            displaySettingsData.showNodeAbsoluteSize = chosen.isAbsoluteSize();
        }

        //
        // Node Labels
        //

        // Use Labels
        displaySettingsData.showNodeLabels = nodeLabels.useIt();

        // Content
        ApplyVariantPanelSettings.applyLabelVariantSettings(nodeLabelsText, displaySettingsData.nodeLabelTextGroup);
        // Label color and background are written as separate groups even though both come from
        // color panels.
        ApplyVariantPanelSettings.applyColorVariantSettings(nodeLabelsColor, displaySettingsData.nodeLabelColorGroup);
        ApplyVariantPanelSettings.applyColorVariantSettings(nodeLabelsBackground, displaySettingsData.nodeLabelBackgroundColorGroup);
        ApplyVariantPanelSettings.applyFloatVariantSettings(nodeLabelsTransparency, displaySettingsData.nodeLabelTransparencyGroup);

        // Font
        ApplyVariantPanelSettings.applyFontVariantSettings(nodeLabelsFont, displaySettingsData.nodeLabelFontGroup);

        // Font Options
        displaySettingsData.nodeLabelScaleWithZoom = nodeLabelsSizeOptions.isScaleWithZoom();
        // Mirrors the link label size options and writes to the node-specific fields.
        displaySettingsData.nodeLabelScaleWithZoomUseLowerLimit = nodeLabelsSizeOptions.isUseLowerLimit();
        displaySettingsData.nodeLabelScaleWithZoomLowerLimit = nodeLabelsSizeOptions.getLowerLimit();

        //
        // Finishing
        //
        layer.requestRedraw();
        // Redraw and legend refresh run last, after every field has been written, so they see the
        // complete new settings.
        layer.updateLegend();
    }
}
