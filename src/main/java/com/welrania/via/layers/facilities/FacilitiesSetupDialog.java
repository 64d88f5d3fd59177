/*
 * Builds the settings dialog for a facilities layer and writes the user's choices back into its
 * display settings. The constructor creates one variants panel per setting, each seeded from the
 * layer's FacilitiesDisplaySettingsData. It groups them into the Facilities, Facility Labels and
 * Facility Attributes properties. apply reads every panel back into that same settings object,
 * sets the filter type, then asks the layer to redraw and update its legend. apply runs from the
 * Apply button and again after the dialog ends with OK, so it re-reads all panels on every call.
 */
package com.welrania.via.layers.facilities;

import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.data.symbols.painters.SymbolPainterOptions;
import com.welrania.via.gui.setupdialog.ApplyVariantPanelSettings;
import com.welrania.via.gui.setupdialog.PropertyPanel;
import com.welrania.via.gui.setupdialog.SetupDialog;
import com.welrania.via.gui.setupdialog.VariantPanel;
import com.welrania.via.gui.setupdialog.VariantsPanel;
import com.welrania.via.gui.setupdialog.VariantsPanelCreator;
import com.welrania.via.gui.setupdialog.panels.AbsoluteLabelSizeOptionPanel;
import com.welrania.via.gui.setupdialog.panels.attributes.AddAttributesVariant;
import com.welrania.via.gui.setupdialog.panels.attributes.AttributesManagerVariant;
import com.welrania.via.layers.facilities.booleanmapping.BooleanMapping;
import com.welrania.via.utils.colors.ColorGradients;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

public class FacilitiesSetupDialog {
    /**
     * The layer's displaySettingsData seeds the panels and receives the applied values.
     */
    private final FacilitiesLayerImpl layer;

    private final SetupDialog dlg;

    private final PropertyPanel facilities;
    private final VariantsPanel facilitiesType;
    private final VariantsPanel facilitiesSymbols;
    private final VariantsPanel facilitiesColor;
    private final VariantsPanel facilitiesTransparency;
    private final VariantsPanel facilitiesSize;
    private final VariantsPanel facilitiesOptions;
    private final PropertyPanel facilityLabels;
    private final VariantsPanel facilityLabelsText;
    private final VariantsPanel facilityLabelsColor;
    private final VariantsPanel facilityLabelsBackgroundColor;
    private final VariantsPanel facilityLabelsTransparency;
    private final VariantsPanel facilityLabelsFont;
    private final AttributesManagerVariant attributes;
    private final VariantPanel allActivityTypes;
    private final ShowActivityOptionsPanel activityTypes;
    private final ShowActivityOptionsPanel combinedActivityTypes;
    private final CustomActivityOptionsPanel customActivityTypes;
    /**
     * Assigned in the constructor and read back in apply for the three label zoom-scaling
     * settings.
     */
    private AbsoluteLabelSizeOptionPanel labelSizeOptions = null;

    FacilitiesSetupDialog(final FacilitiesLayerImpl layer) {
        this.layer = layer;

        final FacilitiesDisplaySettingsData displaySettingsData = this.layer.displaySettingsData;
        dlg = new SetupDialog("Facilities Settings", true, "facilities:setup");
        // Each Apply click runs the same apply that showDialog runs after OK.
        dlg.getApplyButton().addActionListener(e -> apply());

        final ColorGradients colorGradients = layer.getModel().registry()
            .find(ColorGradients.class);

        final AttributesManager<?> attributes = layer.attributes();

        // set up Facility type config
        allActivityTypes = new VariantPanel() {
            @Override
            public String getTitle() {
                return "all activity types";
            }
        };
        customActivityTypes = new CustomActivityOptionsPanel();
        // These panels receive the layer's own mapping objects. apply later hands each panel's
        // mapping, with the matching layer mapping, to BooleanMapping.copy.
        activityTypes = new ShowActivityOptionsPanel("single activity types", attributes,
                displaySettingsData.showActTypes);
        combinedActivityTypes = new ShowActivityOptionsPanel("combined activity types", attributes,
                displaySettingsData.showCombinedActTypes);
        facilitiesType = new VariantsPanel("Type", new VariantPanel[] { allActivityTypes,
                activityTypes, combinedActivityTypes });

        // Preselects the type variant from the current filter type. NONE, or any value not listed,
        // falls back to the all-types variant.
        if (displaySettingsData.filterType == FacilitiesDisplaySettingsData.FilterType.USERDEFINED)
            facilitiesType.setChosenVariant(customActivityTypes);
        else if (displaySettingsData.filterType == FacilitiesDisplaySettingsData.FilterType.SINGLE)
            facilitiesType.setChosenVariant(activityTypes);
        else if (displaySettingsData.filterType == FacilitiesDisplaySettingsData.FilterType.COMBINED)
            facilitiesType.setChosenVariant(combinedActivityTypes);
        else
            facilitiesType.setChosenVariant(allActivityTypes);

        // set up Facility style, color, transparency and size config
        // @formatter:off
        facilitiesSymbols = VariantsPanelCreator.createSymbolVariantsPanel("Style",
            displaySettingsData.facilityOptionGroup, 
            attributes, 
            SymbolPainterOptions.getAllAsOptions());
        // The facility color panel and the label color panel use the same four flags. The
        // background color panel below uses a different combination.
        facilitiesColor = VariantsPanelCreator.createColorVariantsPanel("Color",
            displaySettingsData.facilityColorGroup, 
            attributes, 
            colorGradients, 
            false, 
            true, 
            false,
            true);
        facilitiesTransparency = VariantsPanelCreator.createTransparencyVariantsPanel("Transparency",
            displaySettingsData.facilityTransparencyGroup, 
            attributes, 
            true, 
            false, 
            true);
        facilitiesSize = VariantsPanelCreator.createFloatVariantsPanel("Size",
            displaySettingsData.facilitySizeGroup,
            attributes, 
            true, 
            false, 
            true);

        // set up facility options
        SetupFacilityOptions facilityOptions = new SetupFacilityOptions();
        facilitiesOptions = new VariantsPanel("Options", new VariantPanel[] { facilityOptions });
        // Seeded with showWhenOpen; apply reads the value back only when this variant is the
        // chosen one.
        facilityOptions.setShowWhenOpen(layer.displaySettingsData.showWhenOpen);

        // bundle them together into the main Facility panel
        facilities = dlg.addProperty("Facilities", new VariantsPanel[] { facilitiesType, facilitiesSymbols,
                facilitiesColor, facilitiesTransparency, facilitiesSize, facilitiesOptions });

        // set up labels
        facilityLabelsText = VariantsPanelCreator.crateLabelVariantsPanel("Text", 
            displaySettingsData.facilityLabelTextGroup, attributes);
        facilityLabelsColor = VariantsPanelCreator.createColorVariantsPanel("Color", 
            displaySettingsData.facilityLabelColorGroup, 
            attributes, 
            colorGradients, 
            false, 
            true, 
            false,
            true);
        facilityLabelsBackgroundColor = VariantsPanelCreator.createColorVariantsPanel("Background",
            displaySettingsData.facilityLabelBackgroundColorGroup, 
            attributes,
            colorGradients, 
            true, 
            true, 
            false, 
            false);
        facilityLabelsTransparency = VariantsPanelCreator.createTransparencyVariantsPanel("Transparency",
            displaySettingsData.facilityLabelTransparencyGroup, 
            attributes, 
            true, 
            false, 
            true);
        facilityLabelsFont = VariantsPanelCreator.createFontVariantsPanel("Font", 
            displaySettingsData.facilityLabelFontGroup, 
            attributes, 
            true);
        // Installed as the font panel's options and seeded with the label zoom settings that apply
        // writes back.
        labelSizeOptions = new AbsoluteLabelSizeOptionPanel();
        facilityLabelsFont.setOptionsPanel(labelSizeOptions);
        labelSizeOptions.setScaleWithZoom(displaySettingsData.labelScaleWithZoom);
        labelSizeOptions.setUseLowerLimit(displaySettingsData.labelScaleWithZoomUseLowerLimit);
        labelSizeOptions.setLowerLimit(displaySettingsData.labelScaleWithZoomLowerLimit);
        
        // put together labels
        facilityLabels = dlg.addOptionalProperty("Facility Labels", layer.displaySettingsData.showFacilityLabels,
                new VariantsPanel[] { facilityLabelsText, facilityLabelsColor, facilityLabelsBackgroundColor,
                        facilityLabelsTransparency, facilityLabelsFont }).setCheckboxTitle("Show Facility Labels");

        //set up attributes manager panel
        this.attributes = new AttributesManagerVariant((AttributesManager) attributes);
        // The manage and add panels are both built over the layer's attributes manager. The
        // factory list is copied into a new list before being passed on.
        VariantsPanel attributesPanel = new VariantsPanel("Manage", new VariantPanel[] { this.attributes });
        // add attributes panel;
        List<AttributeFactory> attributeFactories = new ArrayList<>(layer.getFacilityAttributeFactories());
        AddAttributesVariant addPanel = new AddAttributesVariant(attributeFactories, (AttributesManager) attributes);
        VariantsPanel addAttributesPanel = new VariantsPanel("Add…", new VariantPanel[] { addPanel });
        dlg.addProperty("Facility Attributes", new VariantsPanel[]{attributesPanel, addAttributesPanel});

        // Sets a 640x460 floor on the dialog size before pack sizes it.
        dlg.setMinimumSize(new Dimension(640, 460));

        dlg.pack();
    }

    /**
     * If isOk reports OK once showDialog returns, apply runs. The dialog stays undisposed until
     * dispose is called, and this is returned for chaining.
     */
    public FacilitiesSetupDialog showDialog() {
        dlg.showDialog();
        if (dlg.isOk()) apply();
        return this;
    }

    public void dispose() {
        dlg.dispose();
    }

    private void apply() {
        final FacilitiesDisplaySettingsData displaySettingsData = layer.displaySettingsData;

        // Attribute changes are applied first, before the panels that refer to attributes are
        // read.
        attributes.apply();
        
        // apply facility type config
        VariantPanel variant = facilitiesType.getChosenVariant();
        // The filter type follows which variant object is selected. For the single or combined
        // panel, its mapping goes to BooleanMapping.copy with the matching layer mapping, and the
        // type is set to SINGLE or COMBINED. The custom panel sets USERDEFINED without copying any
        // mapping, and any other variant sets NONE.
        if (variant instanceof ShowActivityOptionsPanel) {
            final BooleanMapping mapping = ((ShowActivityOptionsPanel) variant).getBooleanMapping();
            if (variant == activityTypes) {
                BooleanMapping.copy(mapping, displaySettingsData.showActTypes);
                layer.setFilterType(FacilitiesDisplaySettingsData.FilterType.SINGLE);
            } else if (variant == combinedActivityTypes) {
                BooleanMapping.copy(mapping, displaySettingsData.showCombinedActTypes);
                layer.setFilterType(FacilitiesDisplaySettingsData.FilterType.COMBINED);
            }
        } else if (variant instanceof CustomActivityOptionsPanel) {
            // TODO implement
            layer.setFilterType(FacilitiesDisplaySettingsData.FilterType.USERDEFINED);
        } else {
            layer.setFilterType(FacilitiesDisplaySettingsData.FilterType.NONE);
        }

        // apply facility style, color, transparency and size config
        ApplyVariantPanelSettings.applySymbolVariantSettings(facilitiesSymbols, displaySettingsData.facilityOptionGroup);
        ApplyVariantPanelSettings.applyColorVariantSettings(facilitiesColor, displaySettingsData.facilityColorGroup);
        // Transparency is held in a float group, so it shares the float applier with size.
        ApplyVariantPanelSettings.applyFloatVariantSettings(facilitiesTransparency, displaySettingsData.facilityTransparencyGroup);
        ApplyVariantPanelSettings.applyFloatVariantSettings(facilitiesSize, displaySettingsData.facilitySizeGroup);

        // apply facility options
        variant = facilitiesOptions.getChosenVariant();
        if (variant instanceof SetupFacilityOptions) {
            final SetupFacilityOptions chosen = (SetupFacilityOptions) variant;
            layer.displaySettingsData.showWhenOpen = chosen.isShowWhenOpen();
        }

        // apply labels
        layer.displaySettingsData.showFacilityLabels = facilityLabels.useIt();
        ApplyVariantPanelSettings.applyLabelVariantSettings(facilityLabelsText, displaySettingsData.facilityLabelTextGroup);
        ApplyVariantPanelSettings.applyColorVariantSettings(facilityLabelsColor, displaySettingsData.facilityLabelColorGroup);
        ApplyVariantPanelSettings.applyColorVariantSettings(facilityLabelsBackgroundColor, displaySettingsData.facilityLabelBackgroundColorGroup);
        ApplyVariantPanelSettings.applyFloatVariantSettings(facilityLabelsTransparency, displaySettingsData.facilityLabelTransparencyGroup);
        ApplyVariantPanelSettings.applyFontVariantSettings(facilityLabelsFont, displaySettingsData.facilityLabelFontGroup);
        displaySettingsData.labelScaleWithZoom = labelSizeOptions.isScaleWithZoom();
        displaySettingsData.labelScaleWithZoomUseLowerLimit = labelSizeOptions.isUseLowerLimit();
        displaySettingsData.labelScaleWithZoomLowerLimit = labelSizeOptions.getLowerLimit();

        // Redraw and the legend update come last so they see every value written above.
        layer.requestRedraw();
        layer.updateLegend();
    }
}
