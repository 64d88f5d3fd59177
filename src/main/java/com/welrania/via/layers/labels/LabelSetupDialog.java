/*
 * Builds the settings dialog for a label layer and writes the user's choices back into that
 * layer's display settings. The constructor reads every property group from the layer's
 * displaySettingsData and turns each into a VariantsPanel. The panels go into an attributes
 * section and two optional sections, one for labels and one for symbols. apply() reads the same
 * panel instances back into the same data object, then asks the layer to redraw and refresh its
 * legend. apply() runs when the Apply button is pressed, and again from showDialog when the dialog
 * reports OK. Symbol rotation is built and stored by private helpers that convert between stored
 * radians and degrees shown in the GUI.
 */
package com.welrania.via.layers.labels;

import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.gui.setupdialog.ApplyVariantPanelSettings;
import com.welrania.via.gui.setupdialog.PropertyPanel;
import com.welrania.via.gui.setupdialog.SetupDialog;
import com.welrania.via.gui.setupdialog.VariantPanel;
import com.welrania.via.gui.setupdialog.VariantsPanel;
import com.welrania.via.gui.setupdialog.VariantsPanelCreator;
import com.welrania.via.gui.setupdialog.group.FloatGroup;
import com.welrania.via.gui.setupdialog.group.SelectorGroup;
import com.welrania.via.gui.setupdialog.panels.AbsoluteLabelSizeOptionPanel;
import com.welrania.via.gui.setupdialog.panels.floatnumber.AttributeNumberVariant;
import com.welrania.via.gui.setupdialog.panels.floatnumber.FixedNumberVariant;
import com.welrania.via.gui.setupdialog.panels.floatnumber.MappingNumberVariant;
import com.welrania.via.gui.setupdialog.panels.floatnumber.SliderNumberVariant;
import com.welrania.via.gui.setupdialog.panels.transparency.AttributeTransparencyVariant;
import com.welrania.via.gui.setupdialog.panels.transparency.FixedTransparencyVariant;
import com.welrania.via.gui.setupdialog.panels.transparency.MappingTransparencyVariant;
import com.welrania.via.layers.labels.dataSettings.AttributesTablePanel;
import com.welrania.via.utils.colors.ColorGradients;

import java.awt.Dimension;

/**
 * Every panel built in the constructor is kept in a field so that apply can read the choices back
 * from the same instances; each panel is paired with exactly one group of displaySettingsData.
 */
public class LabelSetupDialog {

    private final LabelLayer layer;
    private final SetupDialog dlg;

    /**
     * The PropertyPanel returned by addOptionalProperty for the labels section; its useIt state
     * becomes showLabel on apply.
     */
    private PropertyPanel label = null;

    private AttributesTablePanel attributesTable = null;
    private VariantsPanel labelColor = null, labelBackgroundColor = null,
            labelTransparency = null, labelStyle = null, labelSize = null;
    /**
     * Created while being attached to labelSize, then seeded from the three label zoom-scaling
     * settings; apply copies them back.
     */
    private AbsoluteLabelSizeOptionPanel labelSizeOptions = null;
    private VariantsPanel labelPosition = null;
    private PropertyPanel symbolPanel = null;

    private VariantsPanel symbolStyle = null, symbolColor = null, symbolTransparency = null,
            symbolSize = null;
    private AbsoluteLabelSizeOptionPanel symbolSizeOptions = null;
    private VariantsPanel symbolRotation = null, symbolOptions = null;
    /**
     * Kept apart from symbolOptions because apply calls its own apply method directly instead of
     * going through ApplyVariantPanelSettings.
     */
    private DisplayOptions symbolOptionsVariant = null;


    LabelSetupDialog(LabelLayer layer) {
        this.layer = layer;
        final LabelDisplaySettingsData data = this.layer.displaySettingsData;

        // The Apply button writes settings back while the dialog stays open; OK reaches the same
        // apply through showDialog.
        dlg = new SetupDialog("Label Settings", true, "label:setup");
        // Add listener to Apply button
        dlg.getApplyButton().addActionListener(e -> apply());

        ColorGradients colorGradients = layer.getModel().registry()
                .find(ColorGradients.class);
        AttributesManager<?> attributes = layer.getAttributesManager();

        // CREATE GUI

        attributesTable = new AttributesTablePanel(this.layer);
        // The table loads the current data settings before it is added; apply pushes its edits
        // back with applyDataSettings.
        attributesTable.reloadDataSettings();
        dlg.addProperty("Attributes", new VariantsPanel[] {attributesTable});

        labelColor = VariantsPanelCreator.createColorVariantsPanel("Color", data.labelColorGroup,
                attributes, colorGradients, false, true, false, true);
        labelBackgroundColor = VariantsPanelCreator.createColorVariantsPanel("Background",
                data.labelBackgroundColorGroup, attributes, colorGradients, true, true, false,
                false);

        labelTransparency = VariantsPanelCreator.createTransparencyVariantsPanel("Transparency",
                data.labelTransparencyGroup, attributes, true, false, true);

        labelStyle = VariantsPanelCreator.createFontVariantsPanel("Font", data.labelFontGroup,
                attributes, false);
        labelSize = VariantsPanelCreator.createFloatVariantsPanel("Size", data.labelSizeGroup,
                attributes, true, true, true);
        // The assignment inside the call keeps a handle on the options panel, which is needed to
        // seed and read the zoom-scaling values.
        labelSize.setOptionsPanel(labelSizeOptions = new AbsoluteLabelSizeOptionPanel());

        labelPosition = VariantsPanelCreator.createAlignmentVariantsPanel("Position",
                data.labelPositionGroup, attributes, true, true);

        // Options start from the stored values so that opening and applying without edits leaves
        // them unchanged.
        labelSizeOptions.setScaleWithZoom(data.labelScaleWithZoom);
        labelSizeOptions.setUseLowerLimit(data.labelScaleWithZoomUseLowerLimit);
        labelSizeOptions.setLowerLimit(data.labelScaleWithZoomLowerLimit);

        // The checkbox starts from showLabel; the panels listed here appear under the Labels
        // section in this order.
        label = dlg.addOptionalProperty("Labels", this.layer.displaySettingsData.showLabel,
                labelColor, labelBackgroundColor, labelTransparency, labelStyle, labelSize,
                labelPosition).setCheckboxTitle("Show Labels");

        // Symbols
        symbolStyle = VariantsPanelCreator.createSymbolVariantsPanel("Style",
                data.symbolOptionGroup, attributes, data.getAllSymbolStyles());
        symbolColor = VariantsPanelCreator.createColorVariantsPanel("Color",
                data.symbolColorGroup, attributes, colorGradients, false, true, true, true);
        symbolTransparency = VariantsPanelCreator.createTransparencyVariantsPanel("Transparency",
                data.symbolTransparencyGroup, attributes, true, true, true);

        symbolSize = VariantsPanelCreator.createFloatVariantsPanel("Size", data.symbolSizeGroup,
                attributes, true, true, true);

        symbolSize.setOptionsPanel(symbolSizeOptions = new AbsoluteLabelSizeOptionPanel("symbols"));

        // Rotation is not built by VariantsPanelCreator because the stored angle may be in radians
        // while the panel works in degrees.
        symbolRotation = createRotationPanel(attributes, data.symbolRotationGroup,
                data.symbolRotationSettings.angleType);

        symbolSizeOptions.setScaleWithZoom(data.symbolScaleWithZoom);
        symbolSizeOptions.setUseLowerLimit(data.symbolScaleWithZoomUseLowerLimit);
        symbolSizeOptions.setLowerLimit(data.symbolScaleWithZoomLowerLimit);

        // Wraps the same symbolRotationSettings object whose angleType the rotation helpers read.
        symbolOptionsVariant = new DisplayOptions(data.symbolRotationSettings);
        symbolOptions = new VariantsPanel("Options", new VariantPanel[] {symbolOptionsVariant});

        symbolPanel = dlg.addOptionalProperty("Symbols", this.layer.getDisplaySettingsData().showSymbol,
                symbolStyle, symbolColor, symbolTransparency, symbolSize, symbolRotation,
                symbolOptions).setCheckboxTitle("Show Symbols");

        // The minimum size is set before pack so that pack cannot shrink the dialog below 640 by
        // 460.
        dlg.setMinimumSize(new Dimension(640, 460));
        dlg.pack();
    }

    /**
     * Applies only when isOk is true after showDialog returns; a cancelled dialog leaves the data
     * as the last Apply press left it. Returns this so that a call such as dispose can follow.
     */
    public LabelSetupDialog showDialog() {
        dlg.showDialog();
        if(dlg.isOk()) {
            apply();
        }
        return this;
    }

    public void dispose() {
        dlg.dispose();
    }

    // registration of settings
    private void apply() {
        final LabelDisplaySettingsData data = layer.displaySettingsData;
        // The attributes table is applied first, before the label and symbol groups are written.
        attributesTable.applyDataSettings();

        // The section checkbox becomes the show flag; the groups below are still written even when
        // the section is unchecked.
        data.showLabel = label.useIt();
        ApplyVariantPanelSettings.applyColorVariantSettings(labelColor, data.labelColorGroup);
        ApplyVariantPanelSettings.applyColorVariantSettings(labelBackgroundColor,
                data.labelBackgroundColorGroup);
        ApplyVariantPanelSettings.applyFloatVariantSettings(labelTransparency,
                data.labelTransparencyGroup);
        ApplyVariantPanelSettings.applyFontVariantSettings(labelStyle, data.labelFontGroup);
        ApplyVariantPanelSettings.applyFloatVariantSettings(labelSize, data.labelSizeGroup);
        ApplyVariantPanelSettings.applyLabelPositionVariantSettings(labelPosition,
                data.labelPositionGroup);

        data.labelScaleWithZoom = labelSizeOptions.isScaleWithZoom();
        data.labelScaleWithZoomUseLowerLimit = labelSizeOptions.isUseLowerLimit();
        data.labelScaleWithZoomLowerLimit = labelSizeOptions.getLowerLimit();

        data.showSymbol = symbolPanel.useIt();

        // Runs before the rotation is written back, so the angleType read for the degree-radian
        // conversion is the value DisplayOptions left in the shared rotation settings.
        symbolOptionsVariant.apply();

        ApplyVariantPanelSettings.applySymbolVariantSettings(symbolStyle, data.symbolOptionGroup);
        ApplyVariantPanelSettings.applyColorVariantSettings(symbolColor, data.symbolColorGroup);
        ApplyVariantPanelSettings.applyFloatVariantSettings(symbolTransparency,
                data.symbolTransparencyGroup);
        ApplyVariantPanelSettings.applyFloatVariantSettings(symbolSize, data.symbolSizeGroup);
        // Uses the local helper instead of ApplyVariantPanelSettings so that the fixed or slider
        // angle is converted back to radians when needed.
        applyRotationVariantSettings(symbolRotation, data.symbolRotationGroup,
                data.symbolRotationSettings.angleType);

        data.symbolScaleWithZoom = symbolSizeOptions.isScaleWithZoom();
        data.symbolScaleWithZoomUseLowerLimit = symbolSizeOptions.isUseLowerLimit();
        data.symbolScaleWithZoomLowerLimit = symbolSizeOptions.getLowerLimit();

        // Redraw and legend update come last, after every field of the settings has been replaced.
        layer.requestRedraw();
        layer.updateLegend();
    }


    /**
     * Creates a VariantsPanel named 'Rotation' with the following VariantPanels: [0] - Fixed value
     * of the rotation [1] - String name of the attribute used as the 'Rotation' attribute [2] -
     * Mapping between comparable attribute values and the associated angle
     * 
     * @param symbolRoationsGroup A FloatGroup is used to initialize the VariantsPanel
     * 
     * @note The selected variant is determined by the symbolRotationGroup.type member.
     */
    private static VariantsPanel createRotationPanel(AttributesManager<?> attributes,
            FloatGroup symbolRoationsGroup, LabelDisplaySettingsData.AngleType angleType) {

        // Converts rotation from radians to degrees (the GUI is in degrees)
        float rotation = symbolRoationsGroup.floatFixed;
        // For example, a stored 1.5708 with angle type RADIANS shows as 90 on the slider; with any
        // other angle type the value passes through unchanged.
        if(angleType == LabelDisplaySettingsData.AngleType.RADIANS) {
            rotation = (float) Math.toDegrees(rotation);
        }
        // The slider spans -180 to 180, so the angle shown in the GUI stays within one signed
        // half-turn.
        SliderNumberVariant fixedSymbolRotation = new SliderNumberVariant(rotation, -180.0f, 180.0f);
        AttributeNumberVariant attributeSymbolRotation = new AttributeNumberVariant(attributes);
        MappingNumberVariant mappingSymbolRotation =
                new MappingNumberVariant(attributes, symbolRoationsGroup.getFloatMappingProvider());

        VariantsPanel symbolRotation = new VariantsPanel("Rotation", new VariantPanel[] {
                fixedSymbolRotation, attributeSymbolRotation, mappingSymbolRotation});

        // Both attribute names are restored whatever the current type is, so switching variants in
        // the dialog shows the earlier selections.
        attributeSymbolRotation.setAttributeName(symbolRoationsGroup.attributeAttributeName);
        mappingSymbolRotation.setAttributeName(symbolRoationsGroup.mappingAttributeName);

        // The chosen variant follows the stored type; any other type hits the default case and
        // leaves the panel's own default choice.
        switch (symbolRoationsGroup.type) {
            case FIXED:
                symbolRotation.setChosenVariant(fixedSymbolRotation);
                break;
            case ATTRIBUTE:
                symbolRotation.setChosenVariant(attributeSymbolRotation);
                break;
            case MAPPING:
                symbolRotation.setChosenVariant(mappingSymbolRotation);
                break;
            default:
                break;
        }
        return symbolRotation;
    }

    private static void applyRotationVariantSettings(VariantsPanel floatVariantsPanel,
            FloatGroup floatGroup, LabelDisplaySettingsData.AngleType angleType) {
        // A null chosen variant falls through every branch, so the group is left exactly as it
        // was.
        VariantPanel variant = floatVariantsPanel.getChosenVariant();
        // This helper handles number and transparency variants alike and sets type to match the
        // branch taken, so the renderer reads the field just written.
        if(variant instanceof FixedNumberVariant) {
            FixedNumberVariant chosen = (FixedNumberVariant) variant;

            // Converts rotation from degrees (the GUI is in degrees) to radians since it is what we
            // store
            float rotation = (float) chosen.getValue();
            if(angleType == LabelDisplaySettingsData.AngleType.RADIANS) {
                rotation = (float) Math.toRadians(rotation);
            }

            // For example, 90 from the GUI is stored as about 1.5708 when the angle type is
            // RADIANS.
            floatGroup.floatFixed = rotation;
            floatGroup.type = SelectorGroup.PropertyType.FIXED;
        } else if(variant instanceof AttributeNumberVariant) {
            AttributeNumberVariant chosen = (AttributeNumberVariant) variant;
            floatGroup.attributeAttributeName = chosen.getAttributeName();
            floatGroup.type = SelectorGroup.PropertyType.ATTRIBUTE;
        } else if(variant instanceof MappingNumberVariant) {
            MappingNumberVariant chosen = (MappingNumberVariant) variant;
            // Mappings are kept per attribute name, so picking another attribute adds an entry
            // while mappings for other attributes remain.
            floatGroup.floatMappings.put(chosen.getAttributeName(), chosen.getFloatMapping());
            floatGroup.mappingAttributeName = chosen.getAttributeName();
            floatGroup.type = SelectorGroup.PropertyType.MAPPING;
        } else if(variant instanceof FixedTransparencyVariant) {
            FixedTransparencyVariant chosen = (FixedTransparencyVariant) variant;
            floatGroup.floatFixed = (float) chosen.getTransparency();
            floatGroup.type = SelectorGroup.PropertyType.FIXED;
        } else if(variant instanceof AttributeTransparencyVariant) {
            AttributeTransparencyVariant chosen = (AttributeTransparencyVariant) variant;
            floatGroup.attributeAttributeName = chosen.getAttributeName();
            floatGroup.type = SelectorGroup.PropertyType.ATTRIBUTE;
        } else if(variant instanceof MappingTransparencyVariant) {
            MappingTransparencyVariant chosen = (MappingTransparencyVariant) variant;
            floatGroup.floatMappings.put(chosen.getAttributeName(), chosen.getFloatMapping());
            floatGroup.mappingAttributeName = chosen.getAttributeName();
            floatGroup.type = SelectorGroup.PropertyType.MAPPING;
        } else if(variant instanceof SliderNumberVariant) {
            SliderNumberVariant chosen = (SliderNumberVariant) variant;

            // Converts rotation from degrees (the GUI is in degrees) to radians since it is what we
            // store
            float rotation = (float) chosen.getValue();
            if(angleType == LabelDisplaySettingsData.AngleType.RADIANS) {
                rotation = (float) Math.toRadians(rotation);
            }

            floatGroup.floatFixed = rotation;
            floatGroup.type = SelectorGroup.PropertyType.FIXED;
        } else if(variant != null) {
            throw new RuntimeException(
                    "Unknown VariantPanel type was " + "found: " + variant.getClass().toString());
        }

    }

}
