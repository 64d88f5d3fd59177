/*
 * Builds the setup dialog for a transit schedule layer from the layer's display settings, and
 * writes the user's choices back into those same settings. The constructor reads each group in
 * layer.displaySettingsData to seed the variant panels for stops, stop labels, stop areas, stop
 * attributes and charts, and registers them with a SetupDialog. apply reads the chosen variant of
 * each panel back into the matching group, then refreshes the chart range, requests a redraw and
 * updates the legend. apply runs when the Apply button is clicked, and after show when the dialog
 * reports OK. Chart rotation is built and applied by local helpers so the slider can work in
 * degrees while the stored value may be in radians.
 */
package com.welrania.via.extensions.transit.layers.transitschedule;

import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.extensions.transit.layers.transitschedule.attributes.TransitStopAttribute;
import com.welrania.via.gui.setupdialog.ApplyVariantPanelSettings;
import com.welrania.via.gui.setupdialog.PropertyPanel;
import com.welrania.via.gui.setupdialog.SetupDialog;
import com.welrania.via.gui.setupdialog.VariantPanel;
import com.welrania.via.gui.setupdialog.VariantsPanel;
import com.welrania.via.gui.setupdialog.VariantsPanelCreator;
import com.welrania.via.gui.setupdialog.group.FloatGroup;
import com.welrania.via.gui.setupdialog.group.SelectorGroup;
import com.welrania.via.gui.setupdialog.panels.AbsoluteLabelSizeOptionPanel;
import com.welrania.via.gui.setupdialog.panels.attributes.AddAttributesVariant;
import com.welrania.via.gui.setupdialog.panels.attributes.AttributesManagerVariant;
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

/**
 * 
 * @see TransitScheduleDisplaySettingsData
 */
class TransitSetupDialog {

	public TransitSetupDialog(TransitScheduleLayer layer) {
		super();
		
		this.layer = layer;
		TransitScheduleDisplaySettingsData displaySettingsData = layer.displaySettingsData;
		
		SetupDialog dlg = new SetupDialog(layer.getName(), true, "transit:setup");
		
		// The listener only fires after construction has assigned every field that apply reads, so
		// wiring it before the panels exist is harmless.
		dlg.getApplyButton().addActionListener(e -> apply());
		
		// Every panel below is built over this one attribute manager, so attributes added or
		// removed in the attribute panels are the same ones the colour, size and chart panels
		// offer.
		@SuppressWarnings("unchecked")
		AttributesManager<? extends TransitStopAttribute> stopAtts = (AttributesManager<? extends TransitStopAttribute>) layer.stopAttributes();
		
		// Each panel is seeded from its group in displaySettingsData, so the dialog opens showing
		// the current settings; apply writes the chosen variant back into the same group.
		stopColor = VariantsPanelCreator.createColorVariantsPanel(
				"Color",
				displaySettingsData.stopColorGroup,
				stopAtts,
				layer.getModel().registry().find(ColorGradients.class),
				false,
				true,
				false,
				true);
		
		stopTransparency = VariantsPanelCreator.createTransparencyVariantsPanel(
				"Transparency",
				displaySettingsData.stopTransparencyGroup,
				stopAtts,
				true,
				false,
				true);
		
		stopSize = VariantsPanelCreator.createFloatVariantsPanel(
				"Size",
				displaySettingsData.stopSizeGroup,
				stopAtts,
				true,
				false,
				true);
		
		// The checkbox starts from showStops, and the returned PropertyPanel is kept so apply can
		// read its useIt state back.
		stops = dlg.addOptionalProperty(
				"Stops", 
				layer.displaySettingsData.showStops,
				new VariantsPanel[] {					
						stopColor,
						stopTransparency,
						stopSize
					}).setCheckboxTitle("Show Stops");
		
		// Label text, colour, background, transparency and font each have their own group, and
		// apply writes them back one by one in the same order.
		stopLabelsText = VariantsPanelCreator.crateLabelVariantsPanel(
				"Text", 
				displaySettingsData.stopLabelTextGroup, 
				stopAtts);
		
		stopLabelsColor = VariantsPanelCreator.createColorVariantsPanel(
				"Color",
				displaySettingsData.stopLabelColorGroup,
				stopAtts,
				layer.getModel().registry().find(ColorGradients.class),
				false,
				true,
				false,
				true);
		
		stopLabelsBackgroundColor = VariantsPanelCreator.createColorVariantsPanel(
				"Background",
				displaySettingsData.stopLabelBackgroundColorGroup,
				stopAtts,
				layer.getModel().registry().find(ColorGradients.class),
				true,
				true,
				false,
				false);
		
		stopLabelsTransparency = VariantsPanelCreator.createTransparencyVariantsPanel(
				"Transparency",
				displaySettingsData.stopLabelTransparencyGroup,
				stopAtts,
				true,
				false,
				true);
		
		stopLabelsFont = VariantsPanelCreator.createFontVariantsPanel(
				"Font",
				displaySettingsData.stopLabelFontGroup,
				stopAtts, true);
		
		stopLabels = dlg.addOptionalProperty(
				"Stop Labels",
				layer.displaySettingsData.showStopLabels,
				new VariantsPanel[] {
					stopLabelsText,
					stopLabelsColor,
					stopLabelsBackgroundColor,
					stopLabelsTransparency,
					stopLabelsFont
				}).setCheckboxTitle("Show Stop Labels");
		
		// These three size options live outside any group, so they are loaded here by hand and
		// copied back by hand in apply.
		labelSizeOptions = new AbsoluteLabelSizeOptionPanel();
		stopLabelsFont.setOptionsPanel(labelSizeOptions);
		labelSizeOptions.setScaleWithZoom(displaySettingsData.labelScaleWithZoom);
		labelSizeOptions.setUseLowerLimit(displaySettingsData.labelScaleWithZoomUseLowerLimit);
		labelSizeOptions.setLowerLimit(displaySettingsData.labelScaleWithZoomLowerLimit);
		
		// The stop-area panel is the only variant of its VariantsPanel, and it starts from the
		// stored generation method and coordinate tolerance.
		StopAreaPanel stopAreaPanel = new StopAreaPanel(displaySettingsData);
		stopAreaPanel.setState(displaySettingsData.stopAreaGenerationMethod, displaySettingsData.stopAreaCoordinateTolerance);
		stopArea = new VariantsPanel("Stop Area", new VariantPanel[] { stopAreaPanel });
		stopAreaPP = dlg.addOptionalProperty("Stop Areas", displaySettingsData.useStopAreas, new VariantsPanel[] { stopArea })
				.setCheckboxTitle("Use Stop Areas");
		
		//Attributes Manager
		stopAttributesVariant = new AttributesManagerVariant(stopAtts);
		// apply has no step for the attribute panels, so whatever they change is done directly on
		// stopAtts.
		VariantsPanel attributesPanel = new VariantsPanel("Manage", new VariantPanel[] { stopAttributesVariant });
		//Add Atributes Panel
		List<AttributeFactory> attributeFactories = new ArrayList<AttributeFactory>(layer.getStopAttributeFactories());
		// Raw constructor call: the generic type of AddAttributesVariant is not inferred here.
		AddAttributesVariant<? extends TransitStopAttribute> addPanel = new AddAttributesVariant(attributeFactories, stopAtts);
		VariantsPanel addAttributesPanel = new VariantsPanel("Add…", new VariantPanel[] { addPanel });
		//Stop Attributes
		dlg.addProperty("Stop Attributes", new VariantsPanel[] { attributesPanel, addAttributesPanel });
		
	
		//Charts		
		this.chartStyle = VariantsPanelCreator.createChartVariantsPanel(
				"Style",
				displaySettingsData.chartOptionGroup,
				stopAtts,
				displaySettingsData.getAllChartStyles());
		
		this.chartAttributesTable = new ChartAttributesTablePanel(layer);
		this.chartTransparency = VariantsPanelCreator.createTransparencyVariantsPanel(
				"Transparency",
				displaySettingsData.chartTransparencyGroup,
				stopAtts, 
				true,
				true,
				true);	
		
		this.chartSize = VariantsPanelCreator.createFloatVariantsPanel(
				"Size",
				displaySettingsData.chartSizeGroup, 
				stopAtts, 
				true, 
				true,
				true);
		
		// Rotation uses the local helper rather than VariantsPanelCreator so the stored angle can
		// be shown in degrees.
		this.chartRotation = createRotationPanel(
				stopAtts,
				displaySettingsData.chartRotationGroup,
				displaySettingsData.chartRotationSettings.angleType);
		// The options variant works on chartRotationSettings, the same object whose angleType the
		// rotation panel and apply read.
		this.chartOptionsVariant = new ChartDisplayOptions(displaySettingsData.chartRotationSettings);
		this.chartOptions = new VariantsPanel("Options", new VariantPanel[] { chartOptionsVariant });
		
		this.chartPanel = dlg.addOptionalProperty(
				"Charts", 
				this.layer.getDisplaySettingsData().showCharts, 
				new VariantsPanel[] {
						chartStyle,
						chartAttributesTable,
						chartTransparency,
						chartSize,
						chartRotation,
						chartOptions					
					}).setCheckboxTitle("Show Charts");
		
		// The dialog is stored last; show uses it, and apply does not.
		this.dlg = dlg;
		
	}

	// ================================================================================================================
	// show
	
	public void show() {
		// Settings are written only when isOk reports true after showDialog returns; otherwise
		// they change only if Apply was already pressed.
		dlg.showDialog();
		if (dlg.isOk()) {
			apply();
		}
	}
	
	private void apply() {
		
		// The local alias and layer.displaySettingsData are the same object, so the writes below
		// all land in one settings instance.
		final TransitScheduleDisplaySettingsData displaySettingsData = layer.displaySettingsData;
		
		// stops
		layer.displaySettingsData.showStops = stops.useIt();
		
		ApplyVariantPanelSettings.applyColorVariantSettings(stopColor, displaySettingsData.stopColorGroup);
		ApplyVariantPanelSettings.applyFloatVariantSettings(stopTransparency, displaySettingsData.stopTransparencyGroup);
		ApplyVariantPanelSettings.applyFloatVariantSettings(stopSize, displaySettingsData.stopSizeGroup);
		
		// stop labels
		layer.displaySettingsData.showStopLabels = stopLabels.useIt();
		
		ApplyVariantPanelSettings.applyLabelVariantSettings(stopLabelsText, displaySettingsData.stopLabelTextGroup);
		ApplyVariantPanelSettings.applyColorVariantSettings(stopLabelsColor, displaySettingsData.stopLabelColorGroup);
		ApplyVariantPanelSettings.applyColorVariantSettings(stopLabelsBackgroundColor, displaySettingsData.stopLabelBackgroundColorGroup);
		ApplyVariantPanelSettings.applyFloatVariantSettings(stopLabelsTransparency, displaySettingsData.stopLabelTransparencyGroup);
		ApplyVariantPanelSettings.applyFontVariantSettings(stopLabelsFont, displaySettingsData.stopLabelFontGroup);
		displaySettingsData.labelScaleWithZoom = labelSizeOptions.isScaleWithZoom();
		displaySettingsData.labelScaleWithZoomUseLowerLimit = labelSizeOptions.isUseLowerLimit();
		displaySettingsData.labelScaleWithZoomLowerLimit = labelSizeOptions.getLowerLimit();
		
		// The stop-area settings, including the useStopAreas checkbox state, are saved only when a
		// StopAreaPanel is the chosen variant; with no choice they stay as they were.
		VariantPanel variant = stopArea.getChosenVariant();
		if (variant instanceof StopAreaPanel) {			
			StopAreaPanel chosen = (StopAreaPanel) variant;
			displaySettingsData.setStopAreaGenerationMethod(chosen.getStopAreaGenerationMethod(), chosen.getCoordinateTolerance());
			displaySettingsData.useStopAreas = this.stopAreaPP.useIt();
		}
		
		
		//Charts	
		this.layer.displaySettingsData.showCharts = this.chartPanel.useIt();
		
		// This runs before the rotation step at the end, which reads
		// chartRotationSettings.angleType. The conversion therefore uses whatever angle type is
		// current after this call.
		this.chartOptionsVariant.apply();
		
		ApplyVariantPanelSettings.applyAttributesVariantSettings(this.chartAttributesTable, displaySettingsData.chartColorGroup);
		ApplyVariantPanelSettings.applySymbolVariantSettings(this.chartStyle, displaySettingsData.chartOptionGroup);
		ApplyVariantPanelSettings.applyFloatVariantSettings(this.chartTransparency, displaySettingsData.chartTransparencyGroup);
		ApplyVariantPanelSettings.applyFloatVariantSettings(this.chartSize, displaySettingsData.chartSizeGroup);
		applyRotationVariantSettings(this.chartRotation,	displaySettingsData.chartRotationGroup, displaySettingsData.chartRotationSettings.angleType);

		
		// After all groups are written, the chart range is recomputed before the redraw is
		// requested, and then the legend is updated.
		layer.updateChartRange();
		layer.getModel().requestRedraw();
		
		layer.updateLegend();
		
	}
	
	/**
	 * Stores the rotation panel's choice into floatGroup based on the runtime type of the chosen
	 * variant. Fixed and slider values come in degrees and are converted to radians when angleType
	 * is RADIANS; for example, 90 becomes 90·π/180 ≈ 1.5708. Attribute variants store only the
	 * attribute name. Mapping variants also put their mapping into floatMappings under that name.
	 * A null variant leaves the group untouched, and any other type throws.
	 */
	private static void applyRotationVariantSettings(VariantsPanel floatVariantsPanel, FloatGroup floatGroup, AbstractDisplaySettingsData.AngleType angleType) {

		final VariantPanel variant = floatVariantsPanel.getChosenVariant();

		// Casting to Object lets the instanceof check compile however FixedNumberVariant relates
		// to VariantPanel.
		if ((Object) variant instanceof FixedNumberVariant) {

			FixedNumberVariant chosen = (FixedNumberVariant) (Object) variant;
			float rotation = (float) chosen.getValue();
			if(angleType == AbstractDisplaySettingsData.AngleType.RADIANS) {
				rotation = (float) (rotation * (Math.PI/180));
			}
			floatGroup.floatFixed = rotation;
			floatGroup.type = SelectorGroup.PropertyType.FIXED;
		}
		else if (variant instanceof AttributeNumberVariant) {
			
			AttributeNumberVariant chosen = (AttributeNumberVariant) variant;
			floatGroup.attributeAttributeName = chosen.getAttributeName();
			floatGroup.type = SelectorGroup.PropertyType.ATTRIBUTE;
		}
		else if (variant instanceof MappingNumberVariant) {
			
			MappingNumberVariant chosen = (MappingNumberVariant) variant;
			// The mapping is stored under its attribute name, so mappings for other attributes in
			// floatMappings are kept, and one for the same name is replaced.
			floatGroup.floatMappings.put(chosen.getAttributeName(), chosen.getFloatMapping());
			floatGroup.mappingAttributeName = chosen.getAttributeName();
			floatGroup.type = SelectorGroup.PropertyType.MAPPING;
		}
		else if ((Object) variant instanceof FixedTransparencyVariant) {

			FixedTransparencyVariant chosen = (FixedTransparencyVariant) (Object) variant;
			// Transparency values are stored as given, with no angle conversion.
			floatGroup.floatFixed = (float) chosen.getTransparency();
			floatGroup.type = SelectorGroup.PropertyType.FIXED;
		}
		else if ((Object) variant instanceof AttributeTransparencyVariant) {
			
			AttributeTransparencyVariant chosen = (AttributeTransparencyVariant) (Object) variant;
			floatGroup.attributeAttributeName = chosen.getAttributeName();
			floatGroup.type = SelectorGroup.PropertyType.ATTRIBUTE;
		}
		else if ((Object) variant instanceof MappingTransparencyVariant) {
			
			MappingTransparencyVariant chosen = (MappingTransparencyVariant) (Object) variant;
			floatGroup.floatMappings.put(chosen.getAttributeName(), chosen.getFloatMapping());
			floatGroup.mappingAttributeName = chosen.getAttributeName();
			floatGroup.type = SelectorGroup.PropertyType.MAPPING;
		}
		else if (variant instanceof SliderNumberVariant) {
			
			SliderNumberVariant chosen = (SliderNumberVariant) variant;
			// The slider has the same degree-to-radian handling as the fixed variant; the panel
			// built in createRotationPanel offers the slider rather than the fixed variant.
			float rotation = (float) chosen.getValue();
			if(angleType == AbstractDisplaySettingsData.AngleType.RADIANS) {
				rotation = (float) (rotation * (Math.PI/180));
			}
			floatGroup.floatFixed = rotation;
			floatGroup.type = SelectorGroup.PropertyType.FIXED;
		}
		else if (variant != null) {
			
			throw new RuntimeException("Unknown VariantPanel type was found: " + variant.getClass().toString());
		}
	}
	
	/**
	 * Builds the rotation panel from a group. If the stored angle is in radians, it is turned into
	 * degrees for a slider over -180..180; for example, π/2 becomes 90. Both attribute names are
	 * restored whatever the type. The switch then selects the variant matching the stored type;
	 * for any other type, the panel's default choice is kept.
	 */
	private static VariantsPanel createRotationPanel(AttributesManager<?> attributes,
			FloatGroup roationsGroup, AbstractDisplaySettingsData.AngleType angleType) {
		
		float rotation = roationsGroup.floatFixed;
		if(angleType == AbstractDisplaySettingsData.AngleType.RADIANS) {
			rotation = (float) (rotation * (180/Math.PI));
		}
		SliderNumberVariant fixedSymbolRotation = new SliderNumberVariant(rotation, -180f, 180f);
		AttributeNumberVariant attributeSymbolRotation = new AttributeNumberVariant(attributes);
		MappingNumberVariant mappingSymbolRotation = new MappingNumberVariant(attributes, roationsGroup.getFloatMappingProvider());
					
		VariantsPanel symbolRotation = new VariantsPanel("Rotation", 
				new VariantPanel[] {
						 	fixedSymbolRotation,
						 	attributeSymbolRotation,
						 	mappingSymbolRotation });
		
		// Both names are restored so that switching variants in the dialog shows the last
		// attribute used by each one.
		attributeSymbolRotation.setAttributeName(roationsGroup.attributeAttributeName);
		mappingSymbolRotation.setAttributeName(roationsGroup.mappingAttributeName);
		
		switch (roationsGroup.type) {
		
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
	// ================================================================================================================
	// MEMBER VARIABLES
	
	private final TransitScheduleLayer layer;
	/**
	 * Assigned at the end of the constructor and used only by show.
	 */
	private SetupDialog dlg = null;

	/**
	 * The PropertyPanel fields hold the checkboxes whose useIt state apply copies into the show
	 * and use flags.
	 */
	private final PropertyPanel stops;
	private VariantsPanel stopColor = null;
	private VariantsPanel stopTransparency = null;
	private VariantsPanel stopSize = null;
	
	private final PropertyPanel stopLabels;
	private final VariantsPanel stopLabelsText;
	private final VariantsPanel stopLabelsColor;
	private final VariantsPanel stopLabelsBackgroundColor;
	private final VariantsPanel stopLabelsTransparency;
	private final VariantsPanel stopLabelsFont;
	/**
	 * Attached to the stop label font panel as its options panel.
	 */
	private final AbsoluteLabelSizeOptionPanel labelSizeOptions;
	
	/**
	 * Only assigned; apply never reads it.
	 */
	private final AttributesManagerVariant stopAttributesVariant;
	private VariantsPanel stopArea = null;
	private PropertyPanel stopAreaPP = null;
	
	private VariantsPanel chartAttributesTable = null;
	private PropertyPanel chartPanel = null;
	private VariantsPanel chartStyle = null;
	private VariantsPanel chartTransparency = null;
	private VariantsPanel chartSize = null;
	private VariantsPanel chartRotation = null;
	private VariantsPanel chartOptions = null;
	private ChartDisplayOptions chartOptionsVariant = null;
}
