/*
 * Builds the setup dialog for the analyzed transit routes layer and copies the user's choices back
 * into the display settings object taken from the charts. construct() seeds every panel from
 * displaySettingsData and keeps each panel in a field. apply() reads those fields, writes the
 * chosen variants back into the matching settings groups, rebuilds the chart range, runs the
 * charts' update callback and requests a redraw. apply() runs on every Apply press and again on
 * OK, so construct() must always run first. Rotation values are shown in degrees and are converted
 * to and from radians when the stored angle type is RADIANS.
 */
package com.welrania.via.extensions.transit.layers.transitschedule;

import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.data.charts.painters.ChartRange;
import com.welrania.via.data.charts.painters.ChartRangeAccumulator;
import com.welrania.via.data.relations.painters.RelationPainter;
import com.welrania.via.extensions.transit.queries.transitLine.load.TransitRouteCharts;
import com.welrania.via.extensions.transit.queries.transitLine.load.attributes.NumericTransitRelationAttribute;
import com.welrania.via.extensions.transit.queries.transitLine.load.attributes.NumericTransitStopOrAreaAttribute;
import com.welrania.via.extensions.transit.queries.transitLine.load.attributes.TransitStopOrAreaAttribute;
import com.welrania.via.gui.WindowPosition;
import com.welrania.via.gui.setupdialog.ApplyVariantPanelSettings;
import com.welrania.via.gui.setupdialog.PropertyPanel;
import com.welrania.via.gui.setupdialog.SetupDialog;
import com.welrania.via.gui.setupdialog.VariantPanel;
import com.welrania.via.gui.setupdialog.VariantsPanel;
import com.welrania.via.gui.setupdialog.VariantsPanelCreator;
import com.welrania.via.gui.setupdialog.group.AttributesGroup;
import com.welrania.via.gui.setupdialog.group.FloatGroup;
import com.welrania.via.gui.setupdialog.group.SelectorGroup;
import com.welrania.via.gui.setupdialog.panels.AbsoluteLabelSizeOptionPanel;
import com.welrania.via.gui.setupdialog.panels.attributes.AttributesManagerVariant;
import com.welrania.via.gui.setupdialog.panels.chart.AbstractChartAttributesTablePanel;
import com.welrania.via.gui.setupdialog.panels.floatnumber.AttributeNumberVariant;
import com.welrania.via.gui.setupdialog.panels.floatnumber.FixedNumberVariant;
import com.welrania.via.gui.setupdialog.panels.floatnumber.MappingNumberVariant;
import com.welrania.via.gui.setupdialog.panels.floatnumber.SliderNumberVariant;
import com.welrania.via.gui.setupdialog.panels.transparency.AttributeTransparencyVariant;
import com.welrania.via.gui.setupdialog.panels.transparency.FixedTransparencyVariant;
import com.welrania.via.gui.setupdialog.panels.transparency.MappingTransparencyVariant;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.utils.colors.ColorGradients;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JPanel;

public class AnalyzedTransitRoutesSetupDialog
{
	public RelationPainter.ArrowStyle arrowStyle = RelationPainter.ArrowStyle.DOUBLE_FILLED;

	protected final ViaModel model;

	/**
	 * Analysis data from the charts; apply() reads its analyzedTransitStops to choose which stops
	 * feed stop area creation.
	 */
	protected final TransitRouteAnalysisData data;

	/**
	 * Holds every setting the dialog edits: construct() reads the current values from here and
	 * apply() writes the chosen ones back into the same groups and flags.
	 */
	private final AnalyzedTransitRoutesDisplaySettingsData displaySettingsData;

	/**
	 * Looked up once from the model registry in the constructor and handed to every color panel
	 * that construct() builds.
	 */
	private final ColorGradients colorGradients;
	private final AttributesManager<TransitStopOrAreaAttribute> stopAttributes;
	private final AttributesManager<NumericTransitRelationAttribute> relationAttributes;
	/**
	 * Deferred call into the charts, run near the end of apply() once every setting has been
	 * written, so it works on the new values.
	 */
	private final Runnable updateAnalysesAndAttributes;

	/**
	 * The panel fields below are assigned only in construct() and read in apply(); calling apply()
	 * before construct() would hit null fields and throw a NullPointerException.
	 */
	private PropertyPanel stops;
	private VariantsPanel stopColor = null;
	private VariantsPanel stopTransparency = null;
	private VariantsPanel stopSize = null;

	private PropertyPanel stopLabels;
	private VariantsPanel stopLabelsText;
	private VariantsPanel stopLabelsColor;
	private VariantsPanel stopLabelsBackgroundColor;
	private VariantsPanel stopLabelsTransparency;
	private VariantsPanel stopLabelsFont;
	private AbsoluteLabelSizeOptionPanel labelSizeOptions;

	private AttributesManagerVariant stopAttributesVariant;

	private VariantsPanel stopArea = null;
	private PropertyPanel stopAreaPP = null;

	private VariantsPanel chartAttributesTable = null;
	private PropertyPanel chartPanel = null;
	private VariantsPanel chartStyle = null;
	private VariantsPanel chartTransparency = null;
	private VariantsPanel chartSize = null;
	private VariantsPanel chartRotation = null;
	private VariantsPanel chartOptions = null;
	/**
	 * Kept apart from its VariantsPanel so apply() can call its own apply() directly; it is built
	 * on displaySettingsData.chartRotationSettings.
	 */
	private ChartDisplayOptions chartOptionsVariant = null;

	private PropertyPanel relationPanel = null;
	private VariantsPanel relationAttribute = null;
	private VariantsPanel relationStyle = null;
	private VariantsPanel relationColor = null;
	private VariantsPanel relationTransparency = null;
	private VariantsPanel relationWidth = null;
	private VariantsPanel relationArrowSize = null;
	private VariantsPanel relationFilter = null;
	private VariantsPanel relationOptions = null;
	/**
	 * Kept apart from its VariantsPanel so apply() can call its own apply() directly; it is built
	 * on the whole displaySettingsData.
	 */
	private RelationDisplayOptions relationOptionsVariant = null;

	private PropertyPanel relationLabel = null;
	private VariantsPanel relationLabelValue = null;
	private VariantsPanel relationLabelColor = null;
	private VariantsPanel relationLabelBackgroundColor = null;
	private VariantsPanel relationLabelTransparency = null;
	private VariantsPanel relationLabelStyle = null;
	private VariantsPanel relationLabelSize = null;
	private AbsoluteLabelSizeOptionPanel relationLabelSizeOptions = null;

	/**
	 * Takes its settings, analysis data and both attribute managers from the charts once, into
	 * final fields, so later dialogs built from this object edit those same references.
	 */
	public AnalyzedTransitRoutesSetupDialog(ViaModel model, final TransitRouteCharts charts)
	{
		this.model = model;
		this.data = charts.getTransitRouteAnalysisData();
		this.displaySettingsData = charts.getDisplaySettingsData();
		this.stopAttributes = charts.getStopAttributes();
		this.relationAttributes = charts.getRelationAttributes();
		// Wrapped in a lambda so the update runs at the end of each apply() and not while the
		// dialog is being constructed.
		this.updateAnalysesAndAttributes = () -> charts.updateAnalysesAndAttributes();

		colorGradients = this.model.registry().find(ColorGradients.class);

	}

	/**
	 * Builds a fresh dialog on each call, so the panels start from the current settings each time
	 * it opens.
	 */
	public void show()
	{
		SetupDialog dlg = construct();

		dlg.pack();

		// Restores the window geometry stored under this key before the dialog appears; the same
		// key is used below to save it.
		WindowPosition.loadWindowState("analyzedtransitroutessetup", dlg);
		dlg.setVisible(true);

		// Geometry is saved and settings applied only on OK; a cancel leaves displaySettingsData
		// as the last Apply press, if any, left it.
		if (dlg.isOk())
		{
			WindowPosition.saveWindowState("analyzedtransitroutessetup", dlg);
			apply();
		}
	}

	protected SetupDialog construct()
	{
		SetupDialog dlg = new SetupDialog("Analyzed Transit Routes Layer", true, "transitSchedule:analyzedTransitRoutes:setup");

		// Apply writes settings without closing the dialog, so the layer can be previewed; a later
		// OK runs apply() once more.
		dlg.getApplyButton().addActionListener(e -> {
			apply();

		});

		// Stop panels are bound to stopAttributes, so attribute-based variants can only choose
		// stop attributes.
		stopColor = VariantsPanelCreator.createColorVariantsPanel(
				"Color", displaySettingsData.stopColorGroup,
				stopAttributes, colorGradients, false, true, false, true);
		stopTransparency = VariantsPanelCreator.createTransparencyVariantsPanel(
				"Transparency", displaySettingsData.stopTransparencyGroup,
				stopAttributes, true, false, true);
		stopSize = VariantsPanelCreator.createFloatVariantsPanel("Size",
				displaySettingsData.stopSizeGroup, stopAttributes, true, false, true);
		// The checkbox starts from showStops; the returned PropertyPanel is kept so apply() can
		// read its useIt() state back into that flag.
		stops = dlg.addOptionalProperty("Stops", displaySettingsData.showStops,
				new VariantsPanel[]{stopColor, stopTransparency, stopSize}).setCheckboxTitle("Show Stops");

		stopLabelsText = VariantsPanelCreator.crateLabelVariantsPanel("Text",
				displaySettingsData.stopLabelTextGroup, stopAttributes);
		stopLabelsColor = VariantsPanelCreator.createColorVariantsPanel(
				"Color", displaySettingsData.stopLabelColorGroup,
				stopAttributes, colorGradients, false, true, false, true);
		stopLabelsBackgroundColor = VariantsPanelCreator.createColorVariantsPanel(
				"Background", displaySettingsData.stopLabelBackgroundColorGroup,
				stopAttributes, colorGradients, true, true, false, false);
		stopLabelsTransparency = VariantsPanelCreator.createTransparencyVariantsPanel(
				"Transparency", displaySettingsData.stopLabelTransparencyGroup,
				stopAttributes, true, false, true);
		stopLabelsFont = VariantsPanelCreator.createFontVariantsPanel("Font",
				displaySettingsData.stopLabelFontGroup, stopAttributes, true);
		stopLabels = dlg.addOptionalProperty("Stop Labels", displaySettingsData.showStopLabels,
				new VariantsPanel[]{stopLabelsText, stopLabelsColor, stopLabelsBackgroundColor,
						stopLabelsTransparency, stopLabelsFont}).setCheckboxTitle("Show Stop Labels");
		// Stop label zoom options hang off the font panel, not a size panel; they start from the
		// three label zoom fields that apply() writes back.
		labelSizeOptions = new AbsoluteLabelSizeOptionPanel();
		stopLabelsFont.setOptionsPanel(labelSizeOptions);

		labelSizeOptions.setScaleWithZoom(displaySettingsData.labelScaleWithZoom);
		labelSizeOptions.setUseLowerLimit(displaySettingsData.labelScaleWithZoomUseLowerLimit);
		labelSizeOptions.setLowerLimit(displaySettingsData.labelScaleWithZoomLowerLimit);

		// StopAreaPanel starts from the current generation method and coordinate tolerance, which
		// apply() reads back from it.
		StopAreaPanel stopAreaPanel = new StopAreaPanel(displaySettingsData);

		stopAreaPanel.setState(displaySettingsData.stopAreaGenerationMethod,
				displaySettingsData.stopAreaCoordinateTolerance);
		// The panel is the only variant of stopArea, which is what the instanceof check in apply()
		// relies on.
		stopArea = new VariantsPanel("Stop Area", new VariantPanel[] {stopAreaPanel});
		stopAreaPP = dlg.addOptionalProperty("Stop Areas", displaySettingsData.useStopAreas, new VariantsPanel[] {stopArea}).
				setCheckboxTitle("Use Stop Areas");

		chartStyle = VariantsPanelCreator.createChartVariantsPanel("Style",
				displaySettingsData.chartOptionGroup, stopAttributes,
				displaySettingsData.getAllChartStyles());
		// The attribute table gets an AnalysisLayer so it can reach stopAttributes and the chart
		// color group through its layer field.
		chartAttributesTable = new StaticChartAttributesTablePanel(new AnalysisLayer(model, stopAttributes, displaySettingsData));
		chartTransparency = VariantsPanelCreator.createTransparencyVariantsPanel(
				"Transparency", displaySettingsData.chartTransparencyGroup,
				stopAttributes, true, true, true);
		chartSize = VariantsPanelCreator.createFloatVariantsPanel("Size",
				displaySettingsData.chartSizeGroup, stopAttributes, true, true, true);

		// Built by a local helper rather than VariantsPanelCreator, so that a stored angle in
		// radians can be shown as degrees.
		chartRotation = createRotationPanel(stopAttributes, displaySettingsData.chartRotationGroup, displaySettingsData.chartRotationSettings.angleType);

		chartOptionsVariant = new ChartDisplayOptions(displaySettingsData.chartRotationSettings);
		chartOptions = new VariantsPanel("Options", new VariantPanel[] {chartOptionsVariant});
		chartPanel = dlg.addOptionalProperty("Charts", displaySettingsData.showCharts, new VariantsPanel[] {chartStyle,
				chartAttributesTable, chartTransparency, chartSize, chartRotation, chartOptions}).setCheckboxTitle("Show Charts");

		// Relation panels are bound to relationAttributes rather than stopAttributes.
		relationStyle = VariantsPanelCreator.createRelationVariantsPanel(
				"Style", displaySettingsData.relationOptionGroup,
				relationAttributes, displaySettingsData.getAllRelationStyles());
		relationColor = VariantsPanelCreator.createColorVariantsPanel("Color",
				displaySettingsData.relationColorGroup, relationAttributes, colorGradients, false, true, true, true);
		relationTransparency = VariantsPanelCreator
				.createTransparencyVariantsPanel("Transparency",
						displaySettingsData.relationTransparencyGroup, relationAttributes,
						true, true, true);
		relationWidth = VariantsPanelCreator.createFloatVariantsPanel("Width",
				displaySettingsData.relationWidthGroup, relationAttributes, true, true, true);
		relationArrowSize = VariantsPanelCreator.createFloatVariantsPanel(
				"Arrow Size", displaySettingsData.relationArrowSizeGroup,
				relationAttributes, true, true, true);

		relationOptionsVariant = new RelationDisplayOptions(displaySettingsData);
		relationOptions = new VariantsPanel("Options", new VariantPanel[] {relationOptionsVariant});
		relationPanel = dlg.addOptionalProperty("Relations", displaySettingsData.showRelations,
				new VariantsPanel[]{relationStyle, relationColor,
						relationTransparency, relationWidth, relationArrowSize, relationOptions}).setCheckboxTitle("Show Relations");

		relationLabelValue = VariantsPanelCreator.crateLabelVariantsPanel("Text",
				displaySettingsData.relationLabelTextGroup, relationAttributes);
		relationLabelColor = VariantsPanelCreator
				.createColorVariantsPanel("Color",
						displaySettingsData.relationLabelColorGroup, relationAttributes, colorGradients,
						false, true, false, true);
		relationLabelBackgroundColor = VariantsPanelCreator
				.createColorVariantsPanel("Background",
						displaySettingsData.relationLabelBackgroundColorGroup,
						relationAttributes, colorGradients, true, true, false, false);
		relationLabelTransparency = VariantsPanelCreator
				.createTransparencyVariantsPanel("Transparency",
						displaySettingsData.relationLabelTransparencyGroup, relationAttributes,
						true, false, true);
		relationLabelStyle = VariantsPanelCreator.createFontVariantsPanel("Font",
				displaySettingsData.relationLabelFontGroup, relationAttributes, false);
		relationLabelSize = VariantsPanelCreator.createFloatVariantsPanel("Size",
				displaySettingsData.relationLabelSizeGroup, relationAttributes, true, true, true);
		// The assignment inside the call both stores the new options panel and attaches it, so the
		// three setters after it find relationLabelSizeOptions set.
		relationLabelSize.setOptionsPanel(relationLabelSizeOptions = new AbsoluteLabelSizeOptionPanel());
		relationLabelSizeOptions.setScaleWithZoom(displaySettingsData.relationLabelScaleWithZoom);
		relationLabelSizeOptions.setUseLowerLimit(displaySettingsData.relationLabelScaleWithZoomUseLowerLimit);
		relationLabelSizeOptions.setLowerLimit(displaySettingsData.relationLabelScaleWithZoomLowerLimit);

		relationLabel = dlg.addOptionalProperty("Relation Labels", displaySettingsData.showRelationLabels,
				new VariantsPanel[]{relationLabelValue, relationLabelColor,
						relationLabelBackgroundColor, relationLabelTransparency,
						relationLabelStyle, relationLabelSize}).setCheckboxTitle("Show Relation Labels");

		return dlg;
	}

	/**
	 * Writes each section in turn: its checkbox flag from useIt(), then each chosen variant into
	 * its settings group; the update callback and redraw come last so both see the new values.
	 */
	private void apply()
	{
		// Apply changes
		displaySettingsData.showStops = stops.useIt();
		ApplyVariantPanelSettings.applyColorVariantSettings(stopColor,
				displaySettingsData.stopColorGroup);
		ApplyVariantPanelSettings.applyFloatVariantSettings(stopTransparency,
				displaySettingsData.stopTransparencyGroup);
		ApplyVariantPanelSettings.applyFloatVariantSettings(stopSize,
				displaySettingsData.stopSizeGroup);

		displaySettingsData.showStopLabels = stopLabels.useIt();
		ApplyVariantPanelSettings.applyLabelVariantSettings(stopLabelsText,
				displaySettingsData.stopLabelTextGroup);
		ApplyVariantPanelSettings.applyColorVariantSettings(stopLabelsColor,
				displaySettingsData.stopLabelColorGroup);
		ApplyVariantPanelSettings.applyColorVariantSettings(stopLabelsBackgroundColor,
				displaySettingsData.stopLabelBackgroundColorGroup);
		ApplyVariantPanelSettings.applyFloatVariantSettings(stopLabelsTransparency,
				displaySettingsData.stopLabelTransparencyGroup);
		ApplyVariantPanelSettings.applyFontVariantSettings(stopLabelsFont,
				displaySettingsData.stopLabelFontGroup);

		displaySettingsData.labelScaleWithZoom = labelSizeOptions.isScaleWithZoom();
		displaySettingsData.labelScaleWithZoomUseLowerLimit = labelSizeOptions.isUseLowerLimit();
		displaySettingsData.labelScaleWithZoomLowerLimit = labelSizeOptions.getLowerLimit();

		// Stop area settings, including useStopAreas, are updated only when the chosen variant is
		// a StopAreaPanel.
		VariantPanel variant = stopArea.getChosenVariant();
		if(variant instanceof StopAreaPanel)
		{
			final StopAreaPanel chosen = (StopAreaPanel) variant;
			// Method and tolerance are stored before useStopAreas is read and before
			// createStopAreas runs, so any areas built here use the new values.
			displaySettingsData.setStopAreaGenerationMethod(chosen.getStopAreaGenerationMethod(), chosen.getCoordinateTolerance());
			displaySettingsData.useStopAreas = stopAreaPP.useIt();
			if(displaySettingsData.useStopAreas())
			{
		    		// Only stops marked isSelected pass their transitStopFacility on; with none
		    		// selected an empty list is passed.
		    		displaySettingsData.createStopAreas(data.analyzedTransitStops.stream()
		    			.filter(a -> a.isSelected)
		    			.map(a -> a.transitStopFacility)
		    			.collect(Collectors.toList()));
			}
		}

		displaySettingsData.showCharts = chartPanel.useIt();
		chartOptionsVariant.apply();

		// The attribute table is applied before updateChartRange() below, which reads the selected
		// entries of the chart color group.
		ApplyVariantPanelSettings.applyAttributesVariantSettings(chartAttributesTable, displaySettingsData.chartColorGroup);
		ApplyVariantPanelSettings.applySymbolVariantSettings(chartStyle,
				displaySettingsData.chartOptionGroup);

		ApplyVariantPanelSettings.applyFloatVariantSettings(chartTransparency,
				displaySettingsData.chartTransparencyGroup);
		ApplyVariantPanelSettings.applyFloatVariantSettings(chartSize,
				displaySettingsData.chartSizeGroup);
		// Uses the local helper so a degree value from the slider is stored in radians when the
		// angle type asks for it.
		applyRotationVariantSettings(chartRotation, displaySettingsData.chartRotationGroup, displaySettingsData.chartRotationSettings.angleType);

		updateChartRange();

		displaySettingsData.showRelations = relationPanel.useIt();
		relationOptionsVariant.apply();
		ApplyVariantPanelSettings.applySymbolVariantSettings(relationStyle,
				displaySettingsData.relationOptionGroup);
		ApplyVariantPanelSettings.applyColorVariantSettings(relationColor,
				displaySettingsData.relationColorGroup);
		ApplyVariantPanelSettings.applyFloatVariantSettings(relationTransparency,
				displaySettingsData.relationTransparencyGroup);
		ApplyVariantPanelSettings.applyFloatVariantSettings(relationWidth,
				displaySettingsData.relationWidthGroup);
		ApplyVariantPanelSettings.applyFloatVariantSettings(relationArrowSize,
				displaySettingsData.relationArrowSizeGroup);

		displaySettingsData.showRelationLabels = relationLabel.useIt();
		ApplyVariantPanelSettings.applyLabelVariantSettings(relationLabelValue,
				displaySettingsData.relationLabelTextGroup);
		ApplyVariantPanelSettings.applyColorVariantSettings(relationLabelColor,
				displaySettingsData.relationLabelColorGroup);
		ApplyVariantPanelSettings.applyColorVariantSettings(relationLabelBackgroundColor,
				displaySettingsData.relationLabelBackgroundColorGroup);
		ApplyVariantPanelSettings.applyFloatVariantSettings(relationLabelTransparency,
				displaySettingsData.relationLabelTransparencyGroup);
		ApplyVariantPanelSettings.applyFontVariantSettings(relationLabelStyle,
				displaySettingsData.relationLabelFontGroup);
		ApplyVariantPanelSettings.applyFloatVariantSettings(relationLabelSize,
				displaySettingsData.relationLabelSizeGroup);
		displaySettingsData.relationLabelScaleWithZoom = relationLabelSizeOptions.isScaleWithZoom();
		displaySettingsData.relationLabelScaleWithZoomUseLowerLimit = relationLabelSizeOptions.isUseLowerLimit();
		displaySettingsData.relationLabelScaleWithZoomLowerLimit = relationLabelSizeOptions.getLowerLimit();

		updateAnalysesAndAttributes.run();
		model.requestRedraw();
	}

	/**
	 * Rebuilds the chart range from scratch out of the chart attributes that are both selected and
	 * still present as numeric stop attributes, then stores it in the settings. Example: with
	 * entries A selected, B unselected and C selected but no longer in stopAttributes, only A sets
	 * the range and only A's UUID is added. When nothing is selected the attributes array is empty
	 * and no UUID is added. Collectors.toMap throws IllegalStateException if two numeric stop
	 * attributes share a UUID.
	 */
	public void updateChartRange()
	{
		ChartRange chartRange = new ChartRange();

		// Create stop attribute map
		Map<String, Attribute> map = stopAttributes.getAttributes().stream()
				.filter(NumericTransitStopOrAreaAttribute.class::isInstance)
				.collect(Collectors.toMap(a -> a.getUUID(), a -> a));

		// Get attributes for chart color group
		NumericTransitStopOrAreaAttribute[] attributes =
				displaySettingsData.getChartColorGroup().attributeSettings
				.stream()
				.filter(a -> a.isSelected) // Filter out unselected attributes
				.map(a -> map.get(a.uuid)) // Then try to map the chart attribute to the corresponding attribute object
				.filter(a -> a != null) // Filter out obsolete attributes
				.toArray(NumericTransitStopOrAreaAttribute[]::new); // We want a NumericTransitStopOrAreaAttribute[]

		// Calculate min and max chart range for all selected attributes
		ChartRangeAccumulator accumulator = TransitScheduleLayer.fillAccumulatorFromAttributes(attributes);
		// Apply the range values to the chart range
		accumulator.applyToChartRange(chartRange);

		// Add all relevant attribute UUIDs to chartrange
		for(NumericTransitStopOrAreaAttribute attribute : attributes)
			chartRange.attributes.add(attribute.getUUID());

		// The range is stored only after its UUID list is filled, so the settings never hold a
		// range with a partial list.
		displaySettingsData.setChartRange(chartRange);
	}

	/**
	 * Builds a rotation panel with slider, attribute and mapping variants, each seeded from the
	 * float group. The fixed value is shown in degrees: with RADIANS a stored 1.5708 becomes about
	 * 90 on a slider spanning -180 to 180. The switch picks the variant matching the stored type;
	 * the switch has no case for any other type, so then no variant is set as chosen here.
	 */
	private static VariantsPanel createRotationPanel(AttributesManager<?> attributes, FloatGroup symbolRoationsGroup, final AbstractDisplaySettingsData.AngleType angleType)
	{
		// Draw options
		float rotation = symbolRoationsGroup.floatFixed;

		if(angleType == AbstractDisplaySettingsData.AngleType.RADIANS)
			rotation = (float)(rotation * (180f / Math.PI));

		SliderNumberVariant fixedSymbolRotation = new SliderNumberVariant(rotation, -180f, 180f);
 		AttributeNumberVariant attributeSymbolRotation = new AttributeNumberVariant(attributes);
 		MappingNumberVariant mappingSymbolRotation = new MappingNumberVariant(attributes, symbolRoationsGroup.getFloatMappingProvider());
 		VariantsPanel symbolRotation = new VariantsPanel("Rotation",new VariantPanel[] {fixedSymbolRotation,
 				attributeSymbolRotation, mappingSymbolRotation});

 		attributeSymbolRotation.setAttributeName(symbolRoationsGroup.attributeAttributeName);
		mappingSymbolRotation.setAttributeName(symbolRoationsGroup.mappingAttributeName);

		switch (symbolRoationsGroup.type)
 		{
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
	 * Writes the chosen rotation variant back into the float group and sets its type to match.
	 * Slider and fixed-number values are converted from degrees to radians for RADIANS, so 90 is
	 * stored as about 1.5708. Fixed transparency values are stored without conversion. A null
	 * variant leaves the group unchanged, and any other variant type throws a RuntimeException.
	 */
	private static void applyRotationVariantSettings(VariantsPanel floatVariantsPanel, FloatGroup floatGroup, final AbstractDisplaySettingsData.AngleType angleType)
	{
		VariantPanel variant = floatVariantsPanel.getChosenVariant();
		if (variant instanceof FixedNumberVariant)
		{
			final FixedNumberVariant chosen = (FixedNumberVariant) variant;
			float rotation = (float) chosen.getValue();
			if(angleType == AbstractDisplaySettingsData.AngleType.RADIANS)
				rotation = (float)(rotation * (Math.PI/180.0));

			floatGroup.floatFixed = rotation;
			floatGroup.type = SelectorGroup.PropertyType.FIXED;
		}
		else if (variant instanceof AttributeNumberVariant)
		{
			AttributeNumberVariant chosen = (AttributeNumberVariant) variant;
			floatGroup.attributeAttributeName = chosen.getAttributeName();
			floatGroup.type = SelectorGroup.PropertyType.ATTRIBUTE;
		}
		else if (variant instanceof MappingNumberVariant)
		{
			final MappingNumberVariant chosen = (MappingNumberVariant) variant;

			// Mappings are kept per attribute name, so choosing another attribute keeps earlier
			// mappings and choosing the same name replaces its entry.
			floatGroup.floatMappings.put(chosen.getAttributeName(), chosen.getFloatMapping());
			floatGroup.mappingAttributeName = chosen.getAttributeName();
			floatGroup.type = SelectorGroup.PropertyType.MAPPING;
		}
		else if (variant instanceof FixedTransparencyVariant)
		{
			FixedTransparencyVariant chosen = (FixedTransparencyVariant) variant;
			floatGroup.floatFixed = (float) chosen.getTransparency();
			floatGroup.type = SelectorGroup.PropertyType.FIXED;
		}
		else if (variant instanceof AttributeTransparencyVariant)
		{
			final AttributeTransparencyVariant chosen = (AttributeTransparencyVariant) variant;
			floatGroup.attributeAttributeName = chosen.getAttributeName();
			floatGroup.type = SelectorGroup.PropertyType.ATTRIBUTE;
		}
		else if (variant instanceof MappingTransparencyVariant)
		{
			final MappingTransparencyVariant chosen = (MappingTransparencyVariant) variant;
			floatGroup.floatMappings.put(chosen.getAttributeName(), chosen.getFloatMapping());
			floatGroup.mappingAttributeName = chosen.getAttributeName();
			floatGroup.type = SelectorGroup.PropertyType.MAPPING;
		}
		else if (variant instanceof SliderNumberVariant)
		{
			SliderNumberVariant chosen = (SliderNumberVariant) variant;
			float rotation = (float) chosen.getValue();
			if(angleType == AbstractDisplaySettingsData.AngleType.RADIANS)
				rotation = (float)(rotation * (Math.PI/180.0));

			floatGroup.floatFixed = rotation;
			floatGroup.type = SelectorGroup.PropertyType.FIXED;
		}
		else if (variant != null)
		{
			throw new RuntimeException("Unknown VariantPanel type was found: " + variant.getClass().toString());
		}
	}

	/**
	 * A layer representation of the display settings that can use charts
	 *
	 */
	private static class AnalysisLayer extends AbstractLayer
	{
		/**
		 * Fields read by StaticChartAttributesTablePanel through its layer; the layer draws
		 * nothing, has no settings panel and reports a null extent.
		 */
		private final AttributesManager<TransitStopOrAreaAttribute> stopAttributes;
		private final AnalyzedTransitRoutesDisplaySettingsData displaySettingsData;

		public AnalysisLayer(ViaModel model, AttributesManager<TransitStopOrAreaAttribute> stopAttributes,
				AnalyzedTransitRoutesDisplaySettingsData displaySettingsData)
		{
			// The same string is passed for both name arguments.
			super(model, "Analysis Transit Schedule", "Analysis Transit Schedule");
			this.stopAttributes = stopAttributes;
			this.displaySettingsData = displaySettingsData;
		}

		@Override
		public void display(ViaDrawer drawer, float time)
		{
			// Do nothing
		}

		@Override
		public JPanel getSettingsPanel()
		{
			return null;
		}

		@Override
		public Extent getExtent()
		{
			return null;
		}
	}

	/**
	 * Chart attribute table that takes its candidate attributes from the layer's stop attributes
	 * and edits the chart color group held in the display settings.
	 */
	private static class StaticChartAttributesTablePanel extends AbstractChartAttributesTablePanel<AnalysisLayer>
	{
		private static final long serialVersionUID = 1L;

		public StaticChartAttributesTablePanel(AnalysisLayer layer)
		{
			super(layer);
		}

		/**
		 * Adds each numeric stop attribute whose UUID is not yet in attributeSettings, selected
		 * and with a fresh color. Existing entries keep their selection and color.
		 */
		@Override
		protected void addNewAttributes()
		{
			// The set is mutable and is updated inside forEach; since the stream checks each
			// element against the set just before handling it, two attributes with the same UUID
			// yield one entry.
			Set<String> set = attributeSettings.stream().map(s -> s.uuid).collect(Collectors.toSet());

			layer.stopAttributes.getAttributes().stream()
			.filter(NumericAttribute.class::isInstance)
			.filter(a -> !set.contains(a.getUUID()))
			.forEach(a -> {
				// New entries start selected, so a newly added attribute takes part in the chart
				// range at the next apply unless it is unchecked.
				final AttributesGroup.ChartAttributeData data = new AttributesGroup.ChartAttributeData(a.getUUID(), a.getName(), true, super.getNewColor());
				set.add(data.uuid);
				attributeSettings.add(data);
			});
		}

		/**
		 * Reports the UUIDs of all current numeric stop attributes. Matching here is on
		 * NumericAttribute, while updateChartRange() keeps only NumericTransitStopOrAreaAttribute,
		 * so numeric attributes of other types can be listed but add nothing to the chart range.
		 */
		@Override
		protected Set<String> fetchCurrentAttributes()
		{
			Set<String> currentAttributes = layer.stopAttributes.getAttributes()
					.stream()
					.filter(NumericAttribute.class::isInstance)
					.map(a -> a.getUUID())
					.collect(Collectors.toSet());

			return currentAttributes;
		}

		@Override
		protected AttributesGroup getChartColorGroup()
		{
			// Returns the same group that apply() writes through applyAttributesVariantSettings
			// and that updateChartRange() reads.
			return layer.displaySettingsData.chartColorGroup;
		}
	}
}
