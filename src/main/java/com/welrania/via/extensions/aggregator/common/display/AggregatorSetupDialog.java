/*
 * Lets the user edit an aggregation layer's display settings in a setup dialog and writes the
 * choices back into that layer. show() builds a new SetupDialog via construct(), restores its
 * saved window state, shows it and, once it returns confirmed, saves the window state and calls
 * apply(). construct() creates one variant panel per setting from the layer's display settings
 * data and stores each panel in a field. apply() reads those same fields back into the settings,
 * raises the data version offset when the data settings list changed, then asks the layer to
 * redraw and refresh its legend. The Apply button also calls apply(), so apply() depends on
 * construct() having filled every panel field first.
 */
package com.welrania.via.extensions.aggregator.common.display;

import com.welrania.utils.swing.textfields.DecimalField;
import com.welrania.via.ViaModel;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.data.points.PointDataProvider;
import com.welrania.via.extensions.aggregator.AggregatorUtils;
import com.welrania.via.extensions.aggregator.common.AbstractAggregatorLayer;
import com.welrania.via.extensions.aggregator.common.AbstractDataSettings;
import com.welrania.via.extensions.aggregator.common.datasettings.ChartAttributesTablePanel;
import com.welrania.via.extensions.aggregator.data.AggregationFactory;
import com.welrania.via.extensions.aggregator.layer.AggregatorLayer;
import com.welrania.via.extensions.aggregator.layer.dataSettings.AttributesTablePanel;
import com.welrania.via.extensions.aggregator.odLayer.ODAggregatorLayer;
import com.welrania.via.extensions.aggregator.odLayer.dataSettings.ODAttributesTablePanel;
import com.welrania.via.gui.WindowPosition;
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
import com.welrania.via.utils.colors.ColorGradients;

import java.util.ArrayList;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.LayoutStyle;

/**
 * Each instance serves one layer for its whole life; every call to show() rebuilds all panels from
 * the layer's current settings, so the panel fields always refer to the latest dialog.
 */
public class AggregatorSetupDialog {
    /**
     * Supplies the display settings, the model registry used for lookups, the attributes manager,
     * and the redraw and legend calls at the end of apply().
     */
    private final AbstractAggregatorLayer<? extends AbstractDataSettings<?>> layer;
    /**
     * Shared settings object: construct() seeds every panel from it and apply() writes every
     * panel's result back into it, so both sides must use the same group field for a given panel.
     */
    private final AbstractAggregatorDisplaySettingsData<? extends AbstractDataSettings<?>> displaySettingsData;
    /**
     * Looked up once in the constructor and handed to each color panel; the registry lookup can
     * yield null when nothing of that type is registered, as hasDataSources shows.
     */
    private final ColorGradients colorGradients;
    private final AttributesManager<?> attributes;

    // Data
    private VariantsPanel attributesTable = null;
    /**
     * Built again in each construct() call from the layer; apply() writes its result into
     * chartColorGroup rather than a group named after the table.
     */
    private VariantsPanel chartAttributesTable = null;

    // Aggregation Zones
    private PropertyPanel zonePanel = null;
    /**
     * Holds only GridAggregationFactoryVariant entries, which lets apply() cast its chosen variant
     * to that type without checking.
     */
    private VariantsPanel zoneStyle = null;
    private VariantsPanel zoneColor = null;
    private VariantsPanel zoneTransparency = null;
    private VariantsPanel zoneLineColor = null;
    private VariantsPanel zoneLineWidth = null;

    // Symbols
    private PropertyPanel symbolPanel = null;
    private VariantsPanel symbolStyle = null;
    private VariantsPanel symbolColor = null;
    private VariantsPanel symbolTransparency = null;
    private VariantsPanel symbolSize = null;
    private VariantsPanel symbolRotation = null;
    private VariantsPanel symbolOptions = null;
    /**
     * Kept apart from symbolOptions so apply() can call its own apply(), which writes into
     * symbolRotationSettings.
     */
    private DisplayOptions symbolOptionsVariant = null;

    // Labels
    private PropertyPanel label = null;
    private VariantsPanel labelValue = null;
    private VariantsPanel labelColor = null;
    private VariantsPanel labelBackgroundColor = null;
    private VariantsPanel labelTransparency = null;
    private VariantsPanel labelStyle = null;
    private VariantsPanel labelSize = null;
    private VariantsPanel labelPosition = null;
    /**
     * Kept so apply() can copy its scale-with-zoom flag, lower-limit flag and lower limit back
     * into the settings; it is attached as the options panel of labelSize.
     */
    private AbsoluteLabelSizeOptionPanel labelSizeOptions = null;

    // Charts
    private PropertyPanel chartPanel = null;
    private VariantsPanel chartStyle = null;
    private VariantsPanel chartTransparency = null;
    private VariantsPanel chartSize = null;
    private VariantsPanel chartRotation = null;
    private VariantsPanel chartOptions = null;
    /**
     * Same role as symbolOptionsVariant, but wraps chartRotationSettings.
     */
    private DisplayOptions chartOptionsVariant = null;

    /**
     * Create a new setup dialog object.
     */
    public AggregatorSetupDialog(AbstractAggregatorLayer<? extends AbstractDataSettings<?>> layer) {
        this.layer = layer;
        this.displaySettingsData = layer.getDisplaySettingsData();
        // A null result is passed through unchanged to the color panels built in construct().
        this.colorGradients = layer.getModel().registry().find(ColorGradients.class);
        this.attributes = layer.getAttributesManager();
        // For any other layer type attributesTable stays null: construct() then leaves out the
        // Attributes property, and the reload and apply branches that cast it are skipped because
        // they test the same two types.
        if (layer instanceof AggregatorLayer) {
            this.attributesTable = new AttributesTablePanel((AggregatorLayer) this.layer);
        } else if (layer instanceof ODAggregatorLayer) {
            this.attributesTable = new ODAttributesTablePanel((ODAggregatorLayer) this.layer);
        }
    }

    /**
     * Returns whether point data sources are available.
     *
     * @param model model
     * @return true iff there are data sources
     */
    public static boolean hasDataSources(ViaModel model) {
        // A registry lookup that returns null means no point data provider is registered, so this
        // is false in that case.
        return model.registry().find(PointDataProvider.class) != null;
    }

    /**
     * Shows the setup dialog.
     */
    public void show() {
        // A fresh dialog on each call, so panels reflect any settings changed since the last time.
        final SetupDialog dlg = construct();

        // Packing first gives the dialog a computed size before any saved window state is loaded
        // on top of it.
        dlg.pack();

        // The key must match the one used when saving below, or a stored position is never found
        // again.
        WindowPosition.loadWindowState("aggregatorsetup", dlg);

        dlg.setVisible(true);

        // isOk() is read as soon as setVisible returns; when it is false, neither window state nor
        // settings are saved, but anything already written through the Apply button stays in
        // effect.
        if (dlg.isOk()) {
            WindowPosition.saveWindowState("aggregatorsetup", dlg);
            apply();
        }
    }

    /**
     * Construct the dialog contents and apply current values to panel.
     *
     * @return the dialog instance
     */
    private SetupDialog construct() {
        // Update shape factories
        AggregatorUtils.updateShapeFactories(layer.getModel());

        // Reload data settings
        if (layer instanceof AggregatorLayer) {
            ((AttributesTablePanel) attributesTable).reloadDataSettings();
        } else if (layer instanceof ODAggregatorLayer) {
            ((ODAttributesTablePanel) attributesTable).reloadDataSettings();
        }

        // Construct dialog
        final SetupDialog dlg = new SetupDialog("Aggregator Layer", true, "aggregator:setup");
        // Lets the user apply changes while the dialog remains open, so apply() may run several
        // times for one dialog, each time reading the current panel state.
        dlg.getApplyButton().addActionListener(e -> apply());
        // Built from every AggregationFactory in the registry, with the stored zone style
        // preselected when a factory of that name exists.
        zoneStyle = createZoneStyleVariantsPanel();
        dlg.addProperty("Aggregation Zones", zoneStyle);
        // Null for layer types other than the two handled in the constructor.
        if (attributesTable != null) {
            dlg.addProperty("Attributes", attributesTable);
        }

        // Zone panel
        zoneColor = VariantsPanelCreator.createColorVariantsPanel(
                "Fill",
                displaySettingsData.zoneColorGroup,
                attributes,
                colorGradients,
                false,
                true,
                false,
                true);
        // Zone transparency uses the transparency creator with the zone transparency group;
        // apply() writes it back with the float helper.
        zoneTransparency = VariantsPanelCreator.createTransparencyVariantsPanel(
                "Transparency",
                displaySettingsData.zoneTransparencyGroup,
                attributes,
                true,
                false,
                true);
        zoneLineColor = VariantsPanelCreator.createColorVariantsPanel(
                "Line",
                displaySettingsData.zoneLineColorGroup,
                attributes,
                colorGradients,
                false,
                true,
                false,
                true);
        // Line width uses the generic float creator, unlike rotation, which needs its own panel
        // for the angle conversion.
        zoneLineWidth = VariantsPanelCreator.createFloatVariantsPanel(
                "Width",
                displaySettingsData.zoneLineWidthGroup,
                attributes,
                true,
                true,
                true);
        // addOptionalProperty ties the group to the show flag; the returned PropertyPanel is kept
        // so apply() can read the checkbox through useIt().
        zonePanel = dlg.addOptionalProperty(
                "Zones", layer.getDisplaySettingsData().showZone,
                zoneColor,
                zoneTransparency,
                zoneLineColor,
                zoneLineWidth)
                .setCheckboxTitle("Show Zones");

        // Symbol panel
        symbolStyle = VariantsPanelCreator.createSymbolVariantsPanel(
                "Style",
                displaySettingsData.symbolOptionGroup,
                attributes,
                displaySettingsData.getAllSymbolStyles());
        // Symbol color passes true for its third flag, where zone and label colors pass false.
        symbolColor = VariantsPanelCreator.createColorVariantsPanel(
                "Color",
                displaySettingsData.symbolColorGroup,
                attributes,
                colorGradients,
                false,
                true,
                true,
                true);
        symbolTransparency = VariantsPanelCreator.createTransparencyVariantsPanel(
                "Transparency",
                displaySettingsData.symbolTransparencyGroup,
                attributes,
                true,
                true,
                true);
        symbolSize = VariantsPanelCreator.createFloatVariantsPanel(
                "Size",
                displaySettingsData.symbolSizeGroup,
                attributes,
                true,
                true,
                true);
        // Rotation goes through createRotationPanel so a stored value in radians is shown in
        // degrees on a slider from -180 to 180.
        symbolRotation = createRotationPanel(
                attributes,
                displaySettingsData.symbolRotationGroup,
                displaySettingsData.symbolRotationSettings.angleType);
        // Wraps the same symbolRotationSettings object whose angleType the rotation panel on the
        // previous lines was built with.
        symbolOptionsVariant = new DisplayOptions(displaySettingsData.symbolRotationSettings);
        symbolOptions = new VariantsPanel("Options", symbolOptionsVariant);
        // The symbol group holds six panels, ending with the options panel that writes into
        // symbolRotationSettings.
        symbolPanel = dlg.addOptionalProperty(
                "Symbols", layer.getDisplaySettingsData().showSymbol,
                symbolStyle,
                symbolColor,
                symbolTransparency,
                symbolSize,
                symbolRotation,
                symbolOptions)
                .setCheckboxTitle("Show Symbols");

        // Chart panel
        chartStyle = VariantsPanelCreator.createChartVariantsPanel(
                "Style",
                displaySettingsData.chartOptionGroup,
                attributes,
                displaySettingsData.getAllChartStyles());
        // Placed inside the chart group between style and transparency; its values are written
        // back to chartColorGroup.
        chartAttributesTable = new ChartAttributesTablePanel(layer);
        chartTransparency = VariantsPanelCreator.createTransparencyVariantsPanel(
                "Transparency",
                displaySettingsData.chartTransparencyGroup,
                attributes,
                true,
                true,
                true);
        chartSize = VariantsPanelCreator.createFloatVariantsPanel(
                "Size",
                displaySettingsData.chartSizeGroup,
                attributes,
                true,
                true,
                true);
        // Built the same way as the symbol rotation panel, but from the chart rotation group and
        // chartRotationSettings.angleType.
        chartRotation = createRotationPanel(
                attributes,
                displaySettingsData.chartRotationGroup,
                displaySettingsData.chartRotationSettings.angleType);
        // apply() must call apply() on this object, since the VariantsPanel wrapping it is not
        // read back by any helper.
        chartOptionsVariant = new DisplayOptions(displaySettingsData.chartRotationSettings);
        chartOptions = new VariantsPanel("Options", chartOptionsVariant);
        // The chart group holds six panels, including the chart attributes table, and is toggled
        // by the showChart flag.
        chartPanel = dlg.addOptionalProperty(
                "Charts", layer.getDisplaySettingsData().showChart,
                chartStyle,
                chartAttributesTable,
                chartTransparency,
                chartSize,
                chartRotation,
                chartOptions)
                .setCheckboxTitle("Show Charts");

        // Label panel
        labelValue = VariantsPanelCreator.crateLabelVariantsPanel(
                "Text",
                displaySettingsData.labelTextGroup,
                attributes);
        labelColor = VariantsPanelCreator.createColorVariantsPanel(
                "Color",
                displaySettingsData.labelColorGroup,
                attributes,
                colorGradients,
                false,
                true,
                false,
                true);
        // Background color passes true as its first flag and false as its last, the reverse of the
        // other color panels.
        labelBackgroundColor = VariantsPanelCreator.createColorVariantsPanel(
                "Background",
                displaySettingsData.labelBackgroundColorGroup,
                attributes,
                colorGradients,
                true,
                true,
                false,
                false);
        labelTransparency = VariantsPanelCreator.createTransparencyVariantsPanel(
                "Transparency",
                displaySettingsData.labelTransparencyGroup,
                attributes,
                true,
                false,
                true);
        labelStyle = VariantsPanelCreator.createFontVariantsPanel(
                "Font",
                displaySettingsData.labelFontGroup,
                attributes,
                false);
        labelSize = VariantsPanelCreator.createFloatVariantsPanel(
                "Size",
                displaySettingsData.labelSizeGroup,
                attributes,
                true,
                true,
                true);
        // Assigned inline so the field and the attached options panel are the same object; the
        // three setters below seed it from the settings.
        labelSize.setOptionsPanel(labelSizeOptions = new AbsoluteLabelSizeOptionPanel());
        labelPosition = VariantsPanelCreator.createAlignmentVariantsPanel(
                "Position",
                displaySettingsData.labelPositionGroup,
                attributes,
                true,
                true);
        // These three values are read back in apply() through the matching getters of
        // labelSizeOptions.
        labelSizeOptions.setScaleWithZoom(displaySettingsData.labelScaleWithZoom);
        labelSizeOptions.setUseLowerLimit(displaySettingsData.labelScaleWithZoomUseLowerLimit);
        labelSizeOptions.setLowerLimit(displaySettingsData.labelScaleWithZoomLowerLimit);
        // The label group uses displaySettingsData directly, while the other groups call
        // layer.getDisplaySettingsData() for their show flag.
        label = dlg.addOptionalProperty(
                "Labels", displaySettingsData.showLabel,
                labelValue,
                labelColor,
                labelBackgroundColor,
                labelTransparency,
                labelStyle,
                labelSize,
                labelPosition)
                .setCheckboxTitle("Show Labels");

        // Every panel field used by apply() has been assigned by this point.
        return dlg;
    }

    /**
     * Apply settings.
     */
    private void apply() {
        // Copy current data settings
        final List<? extends AbstractDataSettings<?>> settingsBefore = new ArrayList<>(displaySettingsData.getDataSettings());

        // Apply data settings
        if (layer instanceof AggregatorLayer) {
            ((AttributesTablePanel) attributesTable).applyDataSettings();
        } else if (layer instanceof ODAggregatorLayer) {
            ((ODAttributesTablePanel) attributesTable).applyDataSettings();
        }

        // Copy data settings after they are applied
        final List<? extends AbstractDataSettings<?>> settingsAfter = new ArrayList<>(displaySettingsData.getDataSettings());

        // Increase data version if data settings have changed
        if (!settingsBefore.equals(settingsAfter)) {
            // The before and after lists are shallow ArrayList copies compared with List.equals,
            // element by element in order; for example, two lists holding equal settings in the
            // same order leave the version offset unchanged, while an added, removed or reordered
            // entry raises it by one.
            displaySettingsData.incDataVersionOffset(1);
        }

        // Zones
        displaySettingsData.zoneStyleName = ((GridAggregationFactoryVariant) zoneStyle.getChosenVariant()).getTitle();
        // The stored style name is the factory name from getTitle(), which
        // createZoneStyleVariantsPanel matches on the next show(); the grid size is read even for
        // factories that are not grid based, where it keeps the value the variant was created
        // with.
        displaySettingsData.zoneGridSize = ((GridAggregationFactoryVariant) zoneStyle.getChosenVariant()).getZoneGridSize();
        // useIt() reflects the Show Zones checkbox, independent of the values in the panels inside
        // it.
        displaySettingsData.showZone = zonePanel.useIt();
        ApplyVariantPanelSettings.applyColorVariantSettings(zoneColor, displaySettingsData.zoneColorGroup);
        ApplyVariantPanelSettings.applyFloatVariantSettings(zoneTransparency, displaySettingsData.zoneTransparencyGroup);
        ApplyVariantPanelSettings.applyColorVariantSettings(zoneLineColor, displaySettingsData.zoneLineColorGroup);
        ApplyVariantPanelSettings.applyFloatVariantSettings(zoneLineWidth, displaySettingsData.zoneLineWidthGroup);

        // Symbols
        displaySettingsData.showSymbol = symbolPanel.useIt();
        // Runs before the rotation is applied on the line that reads
        // symbolRotationSettings.angleType, so the conversion uses whatever angle type these
        // options leave in place.
        symbolOptionsVariant.apply();
        ApplyVariantPanelSettings.applySymbolVariantSettings(symbolStyle, displaySettingsData.symbolOptionGroup);
        ApplyVariantPanelSettings.applyColorVariantSettings(symbolColor, displaySettingsData.symbolColorGroup);
        ApplyVariantPanelSettings.applyFloatVariantSettings(symbolTransparency, displaySettingsData.symbolTransparencyGroup);
        ApplyVariantPanelSettings.applyFloatVariantSettings(symbolSize, displaySettingsData.symbolSizeGroup);
        // Converts the chosen degrees back to radians when the angle type is RADIANS; the generic
        // float helper would not do this.
        applyRotationVariantSettings(symbolRotation, displaySettingsData.symbolRotationGroup, displaySettingsData.symbolRotationSettings.angleType);

        // Labels
        displaySettingsData.showLabel = label.useIt();
        // Each helper writes one panel's chosen variant into the group that construct() used to
        // seed that panel.
        ApplyVariantPanelSettings.applyLabelVariantSettings(labelValue, displaySettingsData.labelTextGroup);
        ApplyVariantPanelSettings.applyColorVariantSettings(labelColor, displaySettingsData.labelColorGroup);
        ApplyVariantPanelSettings.applyColorVariantSettings(labelBackgroundColor, displaySettingsData.labelBackgroundColorGroup);
        ApplyVariantPanelSettings.applyFloatVariantSettings(labelTransparency, displaySettingsData.labelTransparencyGroup);
        ApplyVariantPanelSettings.applyFontVariantSettings(labelStyle, displaySettingsData.labelFontGroup);
        ApplyVariantPanelSettings.applyFloatVariantSettings(labelSize, displaySettingsData.labelSizeGroup);
        ApplyVariantPanelSettings.applyLabelPositionVariantSettings(labelPosition, displaySettingsData.labelPositionGroup);
        // Copied back from the options panel attached to labelSize, mirroring the three setters in
        // construct().
        displaySettingsData.labelScaleWithZoom = labelSizeOptions.isScaleWithZoom();
        displaySettingsData.labelScaleWithZoomUseLowerLimit = labelSizeOptions.isUseLowerLimit();
        displaySettingsData.labelScaleWithZoomLowerLimit = labelSizeOptions.getLowerLimit();

        // Charts Panel
        displaySettingsData.showChart = chartPanel.useIt();
        // Same ordering reason as for the symbol options: chartRotationSettings.angleType is read
        // later, when the chart rotation is applied.
        chartOptionsVariant.apply();
        // The chart attributes table feeds chartColorGroup.
        ApplyVariantPanelSettings.applyAttributesVariantSettings(chartAttributesTable, displaySettingsData.chartColorGroup);
        ApplyVariantPanelSettings.applySymbolVariantSettings(chartStyle, displaySettingsData.chartOptionGroup);
        ApplyVariantPanelSettings.applyFloatVariantSettings(chartTransparency, displaySettingsData.chartTransparencyGroup);
        ApplyVariantPanelSettings.applyFloatVariantSettings(chartSize, displaySettingsData.chartSizeGroup);
        // Chart rotation uses the same degree-to-radian conversion as the symbol rotation.
        applyRotationVariantSettings(chartRotation, displaySettingsData.chartRotationGroup, displaySettingsData.chartRotationSettings.angleType);

        // Update layer
        layer.requestRedraw();
        // Runs after every setting has been written, so the redraw request and legend update both
        // see the complete new state.
        layer.updateLegend();
    }

    /**
     * Creates the zone style panel with a variant for each available
     * aggregation factory.
     *
     * @return zone style panel
     */
    private VariantsPanel createZoneStyleVariantsPanel() {
        // Get a list of all available zone styles
        final List<GridAggregationFactoryVariant> list = new ArrayList<>();
        // Stays null when no factory name equals the stored zoneStyleName, leaving the panel's own
        // default choice in place.
        VariantPanel selectedVariant = null;
        // Each factory gets its own variant, every one seeded with the same stored grid size.
        for (AggregationFactory factory : layer.getModel().registry().findAll(AggregationFactory.class)) {
            final GridAggregationFactoryVariant variant = new GridAggregationFactoryVariant(factory, displaySettingsData.zoneGridSize);
            // Exact, case-sensitive string match; if two factories share a name, the one found
            // later wins.
            if (factory.getName().equals(displaySettingsData.zoneStyleName)) {
                selectedVariant = variant;
            }

            // Add factory to list
            list.add(variant);
        }

        // Create panel
        final VariantsPanel stylePanel = new VariantsPanel(
                "Style",
                list.toArray(new GridAggregationFactoryVariant[list.size()]));

        // Set selected variant if found
        if (selectedVariant != null) {
            // Skipped when nothing matched, for example when zoneStyleName was never set or names
            // a factory no longer registered.
            stylePanel.setChosenVariant(selectedVariant);
        }

        return stylePanel;
    }

    /**
     * Creates rotation float view.
     *
     * @param attributes         attributes
     * @param symbolRoationsGroup rotation settings
     * @param angleType          angle type
     * @return view
     */
    private static VariantsPanel createRotationPanel(
            AttributesManager<?> attributes,
            FloatGroup symbolRoationsGroup,
            AbstractAggregatorDisplaySettingsData.AngleType angleType) {
        // Converts the stored value to degrees for display when it is kept in radians; for
        // example, a floatFixed of 1.5708 with RADIANS shows about 90 on the slider, while with
        // any other angle type the raw value is shown as is.
        final float rotation =
                angleType == AbstractAggregatorDisplaySettingsData.AngleType.RADIANS
                        ? (float) Math.toDegrees(symbolRoationsGroup.floatFixed)
                        : symbolRoationsGroup.floatFixed;
        // The slider spans -180 to 180; the fixed choice for this panel is this slider variant.
        final SliderNumberVariant fixedSymbolRotation = new SliderNumberVariant(rotation, -180, 180);
        final AttributeNumberVariant attributeSymbolRotation = new AttributeNumberVariant(attributes);

        // The mapping variant uses the group's mapping provider, so mappings stored for other
        // attributes remain available to it.
        final MappingNumberVariant mappingSymbolRotation = new MappingNumberVariant(attributes, symbolRoationsGroup.getFloatMappingProvider());
        final VariantsPanel symbolRotation = new VariantsPanel(
                "Rotation",
                fixedSymbolRotation,
                attributeSymbolRotation,
                mappingSymbolRotation);

        // Select
        attributeSymbolRotation.setAttributeName(symbolRoationsGroup.attributeAttributeName);
        mappingSymbolRotation.setAttributeName(symbolRoationsGroup.mappingAttributeName);
        // Picks the variant matching the stored type; any other type value leaves the panel's
        // default choice in place.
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
        }

        return symbolRotation;
    }

    /**
     * Apply symbol rotation settings.
     *
     * @param floatVariantsPanel float variants panel
     * @param floatGroup     symbol rotation settings
     * @param angleType      angle type
     */
    private static void applyRotationVariantSettings(
            VariantsPanel floatVariantsPanel,
            FloatGroup floatGroup,
            AbstractAggregatorDisplaySettingsData.AngleType angleType) {
        // A null chosen variant matches no branch and leaves floatGroup untouched; a non-null
        // variant of an unlisted type reaches the last branch and throws a RuntimeException.
        VariantPanel variant = floatVariantsPanel.getChosenVariant();

        // Widening to Object lets this instanceof test and cast compile however the declared types
        // of VariantPanel and FixedNumberVariant relate.
        if ((Object) variant instanceof FixedNumberVariant) {
            FixedNumberVariant chosen = (FixedNumberVariant) (Object) variant;
            // Degrees go back to radians only for RADIANS; for example, 90 becomes about 1.5708,
            // while with other angle types 90 is stored unchanged.
            float rotation = (float) chosen.getValue();
            if (angleType == AbstractAggregatorDisplaySettingsData.AngleType.RADIANS) {
                rotation = (float) Math.toRadians(rotation);
            }
            floatGroup.floatFixed = rotation;
            floatGroup.type = SelectorGroup.PropertyType.FIXED;
        } else if (variant instanceof AttributeNumberVariant) {
            AttributeNumberVariant chosen = (AttributeNumberVariant) variant;
            floatGroup.attributeAttributeName = chosen.getAttributeName();
            floatGroup.type = SelectorGroup.PropertyType.ATTRIBUTE;
        } else if (variant instanceof MappingNumberVariant) {
            MappingNumberVariant chosen = (MappingNumberVariant) variant;
            // The mapping is stored under its attribute name, so mappings for other attribute
            // names stay in floatMappings.
            floatGroup.floatMappings.put(chosen.getAttributeName(), chosen.getFloatMapping());
            floatGroup.mappingAttributeName = chosen.getAttributeName();
            floatGroup.type = SelectorGroup.PropertyType.MAPPING;
        }

        else if ((Object) variant instanceof FixedTransparencyVariant) {
            FixedTransparencyVariant chosen = (FixedTransparencyVariant) (Object) variant;
            floatGroup.floatFixed = (float) chosen.getTransparency();
            floatGroup.type = SelectorGroup.PropertyType.FIXED;
        } else if ((Object) variant instanceof AttributeTransparencyVariant) {
            AttributeTransparencyVariant chosen = (AttributeTransparencyVariant) (Object) variant;
            floatGroup.attributeAttributeName = chosen.getAttributeName();
            floatGroup.type = SelectorGroup.PropertyType.ATTRIBUTE;
        } else if ((Object) variant instanceof MappingTransparencyVariant) {
            MappingTransparencyVariant chosen = (MappingTransparencyVariant) (Object) variant;
            // Same bookkeeping as the number mapping branch: the map entry keyed by attribute
            // name, then the selected name and type.
            floatGroup.floatMappings.put(chosen.getAttributeName(), chosen.getFloatMapping());
            floatGroup.mappingAttributeName = chosen.getAttributeName();
            floatGroup.type = SelectorGroup.PropertyType.MAPPING;
        }

        else if (variant instanceof SliderNumberVariant) {
            // The slider branch repeats the fixed-number conversion, so the slider value reaches
            // floatFixed in radians whenever the angle type is RADIANS.
            SliderNumberVariant chosen = (SliderNumberVariant) variant;
            float rotation = (float) chosen.getValue();
            if (angleType == AbstractAggregatorDisplaySettingsData.AngleType.RADIANS) {
                rotation = (float) Math.toRadians(rotation);
            }
            floatGroup.floatFixed = rotation;
            floatGroup.type = SelectorGroup.PropertyType.FIXED;
        } else if (variant != null) {
            // This shouldn't happen at all
            throw new RuntimeException(
                    "Unknown VariantPanel type was found: " + variant.getClass().toString());
        }
    }

    /**
     * Aggregation factory variant with an optional grid size control.
     */
    private static class GridAggregationFactoryVariant extends VariantPanel {
        private static final long serialVersionUID = 1L;

        /**
         * Supplies both the title and the grid-based flag that decides whether the grid size
         * control is laid out.
         */
        private final AggregationFactory factory;
        /**
         * Created for every factory, so getZoneGridSize() always has a value to return.
         */
        private final DecimalField gridSizeField;

        /**
         * Create a new aggregation factory variant panel.
         *
         * @param factory      factory
         * @param zoneGridSize initial grid size
         */
        GridAggregationFactoryVariant(AggregationFactory factory, double zoneGridSize) {
            this.factory = factory;
            final JLabel lblGridSize = new JLabel("Grid size:");
            // Built before the grid-based check; for other factories the field is never added to
            // the panel and keeps the value passed in.
            gridSizeField = new DecimalField(zoneGridSize, 6);

            // If grid based, add grid size control
            if (factory.isGridBased()) {
                // GroupLayout places the label and field side by side on a shared baseline, with
                // the field held at its preferred size in both directions.
                final GroupLayout groupLayout = new GroupLayout(this);
                groupLayout.setHorizontalGroup(
                        groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(groupLayout.createSequentialGroup()
                                        .addComponent(lblGridSize)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(gridSizeField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                )
                );
                groupLayout.setVerticalGroup(
                        groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(groupLayout.createSequentialGroup()
                                        .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                .addComponent(lblGridSize)
                                                .addComponent(gridSizeField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        )
                                )
                );
                // Only grid-based variants replace the panel's layout; other variants show no
                // controls of their own.
                setLayout(groupLayout);
            }
        }

        /**
         * @return current zone grid size
         */
        public double getZoneGridSize() {
            // For factories that are not grid based this returns the constructor's grid size,
            // since the field is not shown and cannot be edited.
            return gridSizeField.getValue();
        }

        @Override
        public String getTitle() {
            // apply() stores this name as zoneStyleName, and createZoneStyleVariantsPanel compares
            // it with factory names to restore the choice.
            return factory.getName();
        }
    }
}
