/*
 * Builds a settings dialog for a car counts layer and copies the user's choices back into the
 * layer's display settings. The constructor creates six optional sections: links, link labels,
 * coordinates, coordinate labels, connectors and symbols. Each section is a show checkbox plus
 * style pages seeded from the matching group in the layer's displaySettingsData, and every page is
 * kept in a field. apply() reads those same fields back into the same groups, mirrors four of the
 * show flags onto the layer's settings panel when one exists, then asks the layer to redraw and
 * refresh its legend. apply() runs both from the Apply button and after OK in showDialog().
 */
package com.welrania.via.extensions.carcounts.layer;

import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.extensions.carcounts.layer.attributes.CountAttribute;
import com.welrania.via.gui.setupdialog.ApplyVariantPanelSettings;
import com.welrania.via.gui.setupdialog.PropertyPanel;
import com.welrania.via.gui.setupdialog.SetupDialog;
import com.welrania.via.gui.setupdialog.VariantPanel;
import com.welrania.via.gui.setupdialog.VariantsPanel;
import com.welrania.via.gui.setupdialog.VariantsPanelCreator;
import com.welrania.via.utils.colors.ColorGradients;

/**
 * Each panel field is paired with the settings group it was built from, and apply() must write
 * every panel back to that same group or edits would land in the wrong place.
 */
class CarCountsSetupDialog {
    /**
     * Source and target of all settings: its displaySettingsData seeds the panels here and is
     * overwritten in apply(), after which its settingsPanel, redraw and legend are updated.
     */
    private final CarCountsLayer layer;

    /**
     * Built once in the constructor; nothing in this class rebuilds or reseeds the panels
     * afterwards, so repeated showDialog() calls reuse the same panel objects.
     */
    private final SetupDialog dlg;
    /**
     * Each PropertyPanel is the show checkbox of one section, and apply() asks it with useIt() for
     * the new show flag.
     */
    private final PropertyPanel links;
    /**
     * Each VariantsPanel is one style page of a section, kept as a field only because apply() must
     * read it back later.
     */
    private final VariantsPanel linksColor;
    private final VariantsPanel linksTransparency;
    private final VariantsPanel linksWidth;
    private final VariantsPanel linksOptions;
    private final PropertyPanel linkLabels;
    private final VariantsPanel linkLabelsText;
    private final VariantsPanel linkLabelsColor;
    private final VariantsPanel linkLabelsTransparency;
    private final VariantsPanel linkLabelsFont;
    private final PropertyPanel coordinates;
    private final VariantsPanel coordinatesColor;
    private final VariantsPanel coordinatesTransparency;
    private final VariantsPanel coordinatesSize;
    private final PropertyPanel coordinateLabels;
    private final VariantsPanel coordinateLabelsText;
    private final VariantsPanel coordinateLabelsColor;
    private final VariantsPanel coordinateLabelsTransparency;
    private final VariantsPanel coordinateLabelsFont;
    private final PropertyPanel connectors;
    private final VariantsPanel connectorsColor;
    private final VariantsPanel connectorsTransparency;
    private final VariantsPanel connectorsWidth;
    private final PropertyPanel symbols;
    private final VariantsPanel symbolsStyle;
    private final VariantsPanel symbolsColor;
    private final VariantsPanel symbolsTransparency;
    private final VariantsPanel symbolsSize;

    /**
     * Sections are built and added in display order; each addOptionalProperty call gets the
     * section's current show flag and the array of its style pages.
     */
    CarCountsSetupDialog(CarCountsLayer layer) {
        this.layer = layer;
        // Local alias for reading the groups that seed the panels; apply() writes back into the
        // same object through layer.displaySettingsData.
        CarCountsDisplaySettingsData displaySettingsData = this.layer.displaySettingsData;
        dlg = new SetupDialog("Car Counts Settings", true, "carcounts:setup");
        // The lambda runs only on a click, after the constructor has set every field apply()
        // reads, so Apply can write settings before OK without hitting unset panels.
        dlg.getApplyButton().addActionListener(e -> apply());

        AttributesManager<CountAttribute> attributes = this.layer.attributes();

        // Gradients come from the model registry; the same lookup repeats for each of the six
        // color pages, one per section.
        linksColor = VariantsPanelCreator.createColorVariantsPanel("Color", displaySettingsData.linkColorGroup, attributes, layer.getModel().registry().find(ColorGradients.class), false, true, false, true);
        linksTransparency = VariantsPanelCreator.createTransparencyVariantsPanel("Transparency", displaySettingsData.linkTransparencyGroup, attributes, true, false, true);
        linksWidth = VariantsPanelCreator.createFloatVariantsPanel("Width", displaySettingsData.linkWidthGroup, attributes, true, false, true);
        // A SetupCountOptions is filled from showCountDirection and becomes the only variant of
        // the Options page; apply() reads the flag back by checking which variant is chosen.
        SetupCountOptions countOptions = new SetupCountOptions();
        countOptions.setShowDirection(displaySettingsData.showCountDirection);
        linksOptions = new VariantsPanel("Options", new VariantPanel[]{ countOptions });
        // setCheckboxTitle is chained onto the new section, and the result is what apply() later
        // queries through useIt().
        links = dlg.addOptionalProperty("Links", displaySettingsData.showLinks, new VariantsPanel[]{ linksColor, linksTransparency, linksWidth, linksOptions })
                .setCheckboxTitle("Show Links");

        // Text pages are made by crateLabelVariantsPanel and read back by
        // applyLabelVariantSettings; the two calls must target the same text group.
        linkLabelsText = VariantsPanelCreator.crateLabelVariantsPanel("Text", displaySettingsData.linkLabelTextGroup, attributes);
        linkLabelsColor = VariantsPanelCreator.createColorVariantsPanel("Color", displaySettingsData.linkLabelColorGroup, attributes,
                                                                        layer.getModel().registry().find(ColorGradients.class), false, true, false, true);
        linkLabelsTransparency = VariantsPanelCreator.createTransparencyVariantsPanel("Transparency", displaySettingsData.linkLabelTransparencyGroup, attributes, true, false, true);
        linkLabelsFont = VariantsPanelCreator.createFontVariantsPanel("Font", displaySettingsData.linkLabelFontGroup, attributes, true);
        linkLabels = dlg.addOptionalProperty("Link Labels", displaySettingsData.showLinkLabels,
                                                 new VariantsPanel[]{ linkLabelsText, linkLabelsColor,
                                                                      linkLabelsTransparency, linkLabelsFont })
                        .setCheckboxTitle("Show Link Labels");

        coordinatesColor = VariantsPanelCreator.createColorVariantsPanel("Color", displaySettingsData.coordinateColorGroup, attributes,
                                                                         layer.getModel().registry().find(ColorGradients.class), false, true, false, true);
        coordinatesTransparency = VariantsPanelCreator.createTransparencyVariantsPanel("Transparency", displaySettingsData.coordinateTransparencyGroup, attributes, true, false, true);
        coordinatesSize = VariantsPanelCreator.createFloatVariantsPanel("Size", displaySettingsData.coordinateSizeGroup, attributes, true, false, true);
        // Coordinates get Size instead of Width, read back into coordinateSizeGroup by the float
        // applier.
        coordinates = dlg.addOptionalProperty("Coordinates", displaySettingsData.showCoords, new VariantsPanel[]{ coordinatesColor, coordinatesTransparency, coordinatesSize })
                        .setCheckboxTitle("Show Coordinates");

        coordinateLabelsText = VariantsPanelCreator.crateLabelVariantsPanel("Text", displaySettingsData.coordinateLabelTextGroup, attributes);
        coordinateLabelsColor = VariantsPanelCreator.createColorVariantsPanel("Color", displaySettingsData.coordinateLabelColorGroup, attributes,
                                                                              layer.getModel().registry().find(ColorGradients.class), false, true, false, true);
        coordinateLabelsTransparency = VariantsPanelCreator.createTransparencyVariantsPanel("Transparency", displaySettingsData.coordinateLabelTransparencyGroup, attributes, true, false, true);
        coordinateLabelsFont = VariantsPanelCreator.createFontVariantsPanel("Font", displaySettingsData.coordinateLabelFontGroup, attributes, true);
        coordinateLabels = dlg.addOptionalProperty("Coordinate Labels", displaySettingsData.showCoordLabels,
                                                   new VariantsPanel[]{ coordinateLabelsText, coordinateLabelsColor,
                                                                        coordinateLabelsTransparency, coordinateLabelsFont })
                .setCheckboxTitle("Show Coordinate Labels");

        connectorsColor = VariantsPanelCreator.createColorVariantsPanel("Color", displaySettingsData.connectorColorGroup, attributes,
                                                                        layer.getModel().registry().find(ColorGradients.class), false, true, false, true);
        connectorsTransparency = VariantsPanelCreator.createTransparencyVariantsPanel("Transparency", displaySettingsData.connectorTransparencyGroup, attributes, true, false, true);
        connectorsWidth = VariantsPanelCreator.createFloatVariantsPanel("Width", displaySettingsData.connectorWidthGroup, attributes, true, false, true);
        // Connectors have no label section, so only color, transparency and width are offered.
        connectors = dlg.addOptionalProperty("Connectors", displaySettingsData.showConnections, new VariantsPanel[]{ connectorsColor, connectorsTransparency, connectorsWidth })
                        .setCheckboxTitle("Show Connectors");

        // Symbol choices are limited to getAllSymbolStyles(), and the chosen style goes back
        // through applySymbolVariantSettings.
        symbolsStyle = VariantsPanelCreator.createSymbolVariantsPanel("Symbol", displaySettingsData.symbolOptionGroup, attributes, displaySettingsData.getAllSymbolStyles());
        symbolsColor = VariantsPanelCreator.createColorVariantsPanel("Color", displaySettingsData.symbolColorGroup, attributes,
                                                                     layer.getModel().registry().find(ColorGradients.class), false, true, false, true);
        symbolsTransparency = VariantsPanelCreator.createTransparencyVariantsPanel("Transparency", displaySettingsData.symbolTransparencyGroup, attributes, true, false, true);
        symbolsSize = VariantsPanelCreator.createFloatVariantsPanel("Size", displaySettingsData.symbolSizeGroup, attributes, true, false, true);
        symbols = dlg.addOptionalProperty("Symbols", displaySettingsData.showSymbols, new VariantsPanel[]{ symbolsStyle, symbolsColor, symbolsTransparency, symbolsSize })
                .setCheckboxTitle("Show Symbols");
    }

    /**
     * Applies a second time only when the dialog ends with OK; any other ending writes nothing
     * more, though earlier Apply clicks have already taken effect.
     */
    void showDialog() {
        dlg.showDialog();
        if( dlg.isOk() ) {
            apply();
        }
    }

    /**
     * Writes every page back in the same section order the constructor used; transparency pages go
     * through applyFloatVariantSettings like width and size.
     */
    private void apply() {
        CarCountsDisplaySettingsData displaySettingsData = layer.displaySettingsData;

        displaySettingsData.showLinks = links.useIt();
        // settingsPanel may be null, so its checkbox is synced only when present; of the six
        // sections only links, coordinates, connectors and symbols are mirrored this way.
        if( layer.settingsPanel != null ) {
            layer.settingsPanel.showLinks.setSelected(displaySettingsData.showLinks);
        }
        ApplyVariantPanelSettings.applyColorVariantSettings(linksColor, displaySettingsData.linkColorGroup);
        ApplyVariantPanelSettings.applyFloatVariantSettings(linksTransparency, displaySettingsData.linkTransparencyGroup);
        ApplyVariantPanelSettings.applyFloatVariantSettings(linksWidth, displaySettingsData.linkWidthGroup);
        // Only a SetupCountOptions variant carries the direction flag; any other chosen variant,
        // or null, fails instanceof and leaves showCountDirection as it was.
        VariantPanel variant = linksOptions.getChosenVariant();
        if( variant instanceof SetupCountOptions ) {
            SetupCountOptions chosen = (SetupCountOptions) variant;
            displaySettingsData.showCountDirection = chosen.isShowDirection();
        }

        // Link labels have no checkbox on the settings panel, so only the stored flag changes.
        displaySettingsData.showLinkLabels = linkLabels.useIt();
        ApplyVariantPanelSettings.applyLabelVariantSettings(linkLabelsText, displaySettingsData.linkLabelTextGroup);
        ApplyVariantPanelSettings.applyColorVariantSettings(linkLabelsColor, displaySettingsData.linkLabelColorGroup);
        ApplyVariantPanelSettings.applyFloatVariantSettings(linkLabelsTransparency, displaySettingsData.linkLabelTransparencyGroup);
        ApplyVariantPanelSettings.applyFontVariantSettings(linkLabelsFont, displaySettingsData.linkLabelFontGroup);

        displaySettingsData.showCoords = coordinates.useIt();
        if( layer.settingsPanel != null ) {
            layer.settingsPanel.showCoords.setSelected(displaySettingsData.showCoords);
        }
        ApplyVariantPanelSettings.applyColorVariantSettings(coordinatesColor, displaySettingsData.coordinateColorGroup);
        ApplyVariantPanelSettings.applyFloatVariantSettings(coordinatesTransparency, displaySettingsData.coordinateTransparencyGroup);
        ApplyVariantPanelSettings.applyFloatVariantSettings(coordinatesSize, displaySettingsData.coordinateSizeGroup);

        // Coordinate labels, like link labels, update only the stored flag with no panel sync.
        displaySettingsData.showCoordLabels = coordinateLabels.useIt();
        ApplyVariantPanelSettings.applyLabelVariantSettings(coordinateLabelsText, displaySettingsData.coordinateLabelTextGroup);
        ApplyVariantPanelSettings.applyColorVariantSettings(coordinateLabelsColor, displaySettingsData.coordinateLabelColorGroup);
        ApplyVariantPanelSettings.applyFloatVariantSettings(coordinateLabelsTransparency, displaySettingsData.coordinateLabelTransparencyGroup);
        ApplyVariantPanelSettings.applyFontVariantSettings(coordinateLabelsFont, displaySettingsData.coordinateLabelFontGroup);

        displaySettingsData.showConnections = connectors.useIt();
        if( layer.settingsPanel != null ) {
            layer.settingsPanel.showConnections.setSelected(displaySettingsData.showConnections);
        }
        ApplyVariantPanelSettings.applyColorVariantSettings(connectorsColor, displaySettingsData.connectorColorGroup);
        ApplyVariantPanelSettings.applyFloatVariantSettings(connectorsTransparency, displaySettingsData.connectorTransparencyGroup);
        ApplyVariantPanelSettings.applyFloatVariantSettings(connectorsWidth, displaySettingsData.connectorWidthGroup);

        // Symbols are the last section, so their checkbox sync is the final one before the redraw.
        displaySettingsData.showSymbols = symbols.useIt();
        if( layer.settingsPanel != null ) {
            layer.settingsPanel.showSymbols.setSelected(displaySettingsData.showSymbols);
        }
        ApplyVariantPanelSettings.applySymbolVariantSettings(symbolsStyle, displaySettingsData.symbolOptionGroup);
        ApplyVariantPanelSettings.applyColorVariantSettings(symbolsColor, displaySettingsData.symbolColorGroup);
        ApplyVariantPanelSettings.applyFloatVariantSettings(symbolsTransparency, displaySettingsData.symbolTransparencyGroup);
        ApplyVariantPanelSettings.applyFloatVariantSettings(symbolsSize, displaySettingsData.symbolSizeGroup);

        // Runs after every value is written, so the redraw and legend both see the complete new
        // set.
        layer.requestRedraw();
        layer.updateLegend();
    }
}
