/*
 * Builds a setup dialog for an XY layer, fills its panels from the layer's XyDisplaySettingsData,
 * and writes the user's choices back when OK or Apply is pressed. show() calls construct(), which
 * creates each panel, seeds it from the settings and keeps it in a field, then shows the dialog.
 * apply() reads those same fields back in a fixed sequence (symbols, labels, charts, trajectories,
 * display, coordinates, lines), then tells the layer its data changed and rebuilds its display
 * cache. Two static helpers build and read the rotation panels. They convert between the slider's
 * degrees and stored radians when the angle type is RADIANS.
 */
package com.welrania.via.extensions.xyPlotter.layer;

import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.extensions.xyPlotter.data.XyCoordinateInfo;
import com.welrania.via.extensions.xyPlotter.layer.XyDisplaySettingsData.AngleType;
import com.welrania.via.extensions.xyPlotter.layer.XyDisplaySettingsData.CoordinateDisplay;
import com.welrania.via.extensions.xyPlotter.layer.XyDisplaySettingsData.LinesDisplay;
import com.welrania.via.extensions.xyPlotter.layer.XyDisplaySettingsData.RotationPropertyType;
import com.welrania.via.extensions.xyPlotter.layer.setup.CoordinateOptions;
import com.welrania.via.extensions.xyPlotter.layer.setup.LinesCoordinatesPanel;
import com.welrania.via.extensions.xyPlotter.layer.setup.LinesGroupedPointsPanel;
import com.welrania.via.extensions.xyPlotter.layer.setup.LinesNonePanel;
import com.welrania.via.extensions.xyPlotter.layer.setup.SetupCoordinatesPanel;
import com.welrania.via.gui.setupdialog.ApplyVariantPanelSettings;
import com.welrania.via.gui.setupdialog.PropertyPanel;
import com.welrania.via.gui.setupdialog.SetupDialog;
import com.welrania.via.gui.setupdialog.VariantPanel;
import com.welrania.via.gui.setupdialog.VariantsPanel;
import com.welrania.via.gui.setupdialog.VariantsPanelCreator;
import com.welrania.via.gui.setupdialog.group.FloatGroup;
import com.welrania.via.gui.setupdialog.group.SelectorGroup.PropertyType;
import com.welrania.via.gui.setupdialog.panels.AbsoluteLabelSizeOptionPanel;
import com.welrania.via.gui.setupdialog.panels.floatnumber.AttributeNumberVariant;
import com.welrania.via.gui.setupdialog.panels.floatnumber.FixedNumberVariant;
import com.welrania.via.gui.setupdialog.panels.floatnumber.MappingNumberVariant;
import com.welrania.via.gui.setupdialog.panels.floatnumber.SliderNumberVariant;
import com.welrania.via.gui.setupdialog.panels.transparency.AttributeTransparencyVariant;
import com.welrania.via.gui.setupdialog.panels.transparency.FixedTransparencyVariant;
import com.welrania.via.gui.setupdialog.panels.transparency.MappingTransparencyVariant;
import com.welrania.via.utils.colors.ColorGradients;

import javax.swing.GroupLayout;
import javax.swing.JLabel;

/**
 * Every panel field stays null until construct() runs, so apply() and dispose() depend on a prior
 * show().
 */
public class ComplexXySetupDialog {
	/**
	 * Source and target of all settings: construct() reads layer.displaySettingsData and apply()
	 * overwrites the same object in place.
	 */
	private final XyLayer layer;

	/**
	 * Assigned only as the last step of construct(), after every property has been added.
	 */
	private SetupDialog dlg = null;

	private PropertyPanel symbol = null;
	private VariantsPanel symbolStyle = null;
	private VariantsPanel symbolColor = null;
	private VariantsPanel symbolTransparency = null;
	private VariantsPanel symbolSize = null;
	private VariantsPanel symbolRotation = null;
	private VariantsPanel symbolOptions = null;
	/**
	 * Kept as well as symbolOptions so apply() can call its own apply() directly, not only through
	 * the chosen variant.
	 */
	private DisplayOptions optionsVariant = null;

	private PropertyPanel label = null;
	private VariantsPanel labelValue = null;
	private VariantsPanel labelColor = null;
	private VariantsPanel labelBackgroundColor = null;
	private VariantsPanel labelTransparency = null;
	private VariantsPanel labelStyle = null;
	private VariantsPanel labelSize = null;
	private VariantsPanel labelPosition = null;
	/**
	 * Options panel attached to labelSize; its zoom-scaling flag, lower-limit flag and limit value
	 * are stored in separate settings fields, not in the size group.
	 */
	private AbsoluteLabelSizeOptionPanel labelSizeOptions = null;
	
	private VariantsPanel chartAttributesTable = null;
	private PropertyPanel chartPanel = null;
	private VariantsPanel chartStyle = null;
	private VariantsPanel chartTransparency = null;
	private VariantsPanel chartSize = null;
	private VariantsPanel chartRotation = null;
	private VariantsPanel chartOptions = null;
	/**
	 * Kept so apply() can write the chart rotation settings it was built with.
	 */
	private ChartDisplayOptions chartOptionsVariant = null;

	private SetupComplexOptions optionVariant = null;
	private SetupDisplayOptions displayVariant = null;
	private SetupCoordinatesPanel coordinatesVariant = null;
	/**
	 * Built on the coordinates panel's temporary coordinate list, so its choices follow edits made
	 * in that panel before they are applied.
	 */
	private CoordinateOptions coordinatesOptions = null;

	/**
	 * Offered the same temporary coordinates as coordinatesOptions; its list is stored in apply()
	 * whichever lines variant is chosen.
	 */
	private LinesCoordinatesPanel linesCoordinatesPanel;
	private VariantsPanel linesDefinitions = null;
	private VariantsPanel linesColor = null;
	private VariantsPanel linesWidth = null;
	private VariantsPanel linesFill = null;
	private VariantsPanel linesFillTransparency = null;

	/**
	 * Only stores the layer; no Swing components are created until show().
	 */
	ComplexXySetupDialog(final XyLayer layer) {
		this.layer = layer;
	}

	/**
	 * Rebuilds every panel on each call, so the dialog always opens with the layer's current
	 * settings; apply() runs here only when the dialog ends with OK.
	 */
	public void show() {
		construct();
		dlg.showDialog();
		if (dlg.isOk())
			apply();
	}

	/**
	 * Each panel is first seeded from displaySettingsData; apply() later reads it back into the
	 * same fields, so a new setting needs a matching read in apply().
	 */
	private void construct() {
		// This local shadows the field; the field is set only once all properties are added.
		final SetupDialog dlg = new SetupDialog("XY Layer", true, "xycomplexsetup");
		// Apply can be pressed many times while the dialog is open; each press writes the current
		// panel state and triggers a layer rebuild.
		dlg.getApplyButton().addActionListener(e->apply());

		// One gradient registry lookup shared by all color panels below.
		final ColorGradients colorGradients = this.layer.getModel().registry().find(ColorGradients.class);
		final XyDisplaySettingsData displaySettingsData = this.layer.displaySettingsData;
		final AttributesManager<?> attributes = this.layer.attributes();
		
		this.coordinatesVariant = new SetupCoordinatesPanel(this.layer.getDataset(), layer.getModel());
		// Preselects the stored shown coordinate and target CRS, but offers the panel's temporary
		// coordinates rather than the dataset's.
		this.coordinatesOptions = new CoordinateOptions(this.layer.getModel(),
				this.coordinatesVariant.getTemporaryCoordinates(), displaySettingsData.shownCoordinate,
				displaySettingsData.targetCrs);

		final VariantsPanel coordinatesVariants = new VariantsPanel("Coordinates", new VariantPanel[] { this.coordinatesVariant });
		coordinatesVariants.setOptionsPanel(this.coordinatesOptions);
		
		this.displayVariant = new SetupDisplayOptions();
		final VariantsPanel panel2 = new VariantsPanel("Display", new VariantPanel[] { this.displayVariant });
		// The Coordinates property groups two variants panels: the coordinate definitions with
		// their options, and the screen or spatial display settings.
		dlg.addProperty("Coordinates", new VariantsPanel[]{coordinatesVariants, panel2});
		
		this.symbolStyle = VariantsPanelCreator.createSymbolVariantsPanel("Style", displaySettingsData.symbolOptionGroup, attributes, displaySettingsData.getAllSymbolStyles());
		this.symbolColor = VariantsPanelCreator.createColorVariantsPanel("Color", displaySettingsData.symbolColorGroup, attributes, colorGradients, false, true, true, true);
		this.symbolTransparency = VariantsPanelCreator.createTransparencyVariantsPanel("Transparency", displaySettingsData.symbolTransparencyGroup, attributes, true, true, true);
		this.symbolSize = VariantsPanelCreator.createFloatVariantsPanel("Size", displaySettingsData.symbolSizeGroup, attributes, true, true, true);
		// Symbol rotation passes the stored rotation type, so a saved next-point rotation is
		// preselected.
		this.symbolRotation = createRotationPanel(attributes, displaySettingsData.symbolRotationGroup, displaySettingsData.symbolRotationSettings.angleType, displaySettingsData.symbolRotationType);
		// Shares symbolRotationSettings with the settings object; only the fill flag is preset
		// here, while apply() reads both fill and line flags.
		this.optionsVariant = new DisplayOptions(displaySettingsData.symbolRotationSettings);
		this.symbolOptions = new VariantsPanel("Options", optionsVariant);
		(this.optionsVariant).setUseFill(displaySettingsData.paintFill);
		
		// The checkbox starts from showSymbol; the returned PropertyPanel's useIt() is read back
		// into showSymbol in apply().
		this.symbol = dlg.addOptionalProperty("Symbols", this.layer.displaySettingsData.showSymbol,
				this.symbolStyle, this.symbolColor, this.symbolTransparency, this.symbolSize, this.symbolRotation, this.symbolOptions)
				.setCheckboxTitle("Show Symbols");

		this.chartStyle = VariantsPanelCreator.createChartVariantsPanel("Style", displaySettingsData.chartOptionGroup, attributes, 
				displaySettingsData.getAllChartStyles());
		// The attributes table reads the layer directly; apply() writes its state into
		// chartColorGroup.
		this.chartAttributesTable = new ChartAttributesTablePanel(this.layer);
		this.chartTransparency = VariantsPanelCreator.createTransparencyVariantsPanel("Transparency", displaySettingsData.chartTransparencyGroup, 
				attributes, true, true, true);
		this.chartSize = VariantsPanelCreator.createFloatVariantsPanel("Size", displaySettingsData.chartSizeGroup, attributes, true, true, true);
		// Charts always open in DEFAULT rotation mode; apply() also discards the rotation type it
		// returns for charts, so chart rotation keeps no next-point state.
		this.chartRotation = createRotationPanel(attributes, displaySettingsData.chartRotationGroup,
				displaySettingsData.chartRotationSettings.angleType,
				XyDisplaySettingsData.RotationPropertyType.DEFAULT);
		this.chartOptionsVariant = new ChartDisplayOptions(displaySettingsData.chartRotationSettings);
		this.chartOptions = new VariantsPanel("Options", chartOptionsVariant);
		
		this.chartPanel = dlg.addOptionalProperty("Charts", this.layer.getDisplaySettingsData().showChart,
				this.chartStyle, this.chartAttributesTable, this.chartTransparency, this.chartSize, this.chartRotation, this.chartOptions)
				.setCheckboxTitle("Show Charts");
		
		this.labelValue = VariantsPanelCreator.crateLabelVariantsPanel("Text", displaySettingsData.labelTextGroup, attributes);
		this.labelColor = VariantsPanelCreator.createColorVariantsPanel("Color", displaySettingsData.labelColorGroup, attributes, colorGradients, false, true, false, true);
		this.labelBackgroundColor = VariantsPanelCreator.createColorVariantsPanel("Background", displaySettingsData.labelBackgroundColorGroup, attributes, colorGradients, true, true, false, false);
		this.labelTransparency = VariantsPanelCreator.createTransparencyVariantsPanel("Transparency", displaySettingsData.labelTransparencyGroup, attributes, true, false, true);
		this.labelStyle = VariantsPanelCreator.createFontVariantsPanel("Font", displaySettingsData.labelFontGroup, attributes, false);
		this.labelSize = VariantsPanelCreator.createFloatVariantsPanel("Size", displaySettingsData.labelSizeGroup, attributes, true, true, true);
		// The assignment inside the call keeps a reference to the options panel so the
		// zoom-scaling values can be set just below and read back in apply().
		this.labelSize.setOptionsPanel(this.labelSizeOptions = new AbsoluteLabelSizeOptionPanel());
		this.labelPosition = VariantsPanelCreator.createAlignmentVariantsPanel("Position", displaySettingsData.labelPositionGroup, attributes, true, true);
		(this.labelSizeOptions).setScaleWithZoom(displaySettingsData.labelScaleWithZoom);
		(this.labelSizeOptions).setUseLowerLimit(displaySettingsData.labelScaleWithZoomUseLowerLimit);
		(this.labelSizeOptions).setLowerLimit(displaySettingsData.labelScaleWithZoomLowerLimit);
		// showLabel sets the initial checkbox state, as with symbols and charts.
		this.label = dlg.addOptionalProperty("Labels", this.layer.displaySettingsData.showLabel,
				this.labelValue, this.labelColor, this.labelBackgroundColor, this.labelTransparency, this.labelStyle, this.labelSize, this.labelPosition)
				.setCheckboxTitle("Show Labels");

		// Gets the attribute manager so grouping and time fields can offer the layer's attribute
		// names.
		this.optionVariant = new SetupComplexOptions(attributes);
		final VariantsPanel panel1 = new VariantsPanel("Trajectories", new VariantPanel[] { this.optionVariant });
		dlg.addProperty("Trajectories", panel1);
		
		// The grouping name is preset even when grouping is off, so re-enabling grouping shows the
		// last used attribute.
		this.optionVariant.setGroupingAttributeName(displaySettingsData.groupAttributeName);
		this.optionVariant.setGroupingPoints(displaySettingsData.isGrouping);

		this.optionVariant.setStartTimeAttributeName(displaySettingsData.startTimeAttributeName);
		this.optionVariant.setEndTimeIsDuration(displaySettingsData.useDuration);
		// One end-time field serves two settings: it shows durationAttributeName when useDuration
		// is set, otherwise endTimeAttributeName; apply() splits it back the same way.
		this.optionVariant.setEndTimeAttribute(displaySettingsData.useDuration ? displaySettingsData.durationAttributeName : displaySettingsData.endTimeAttributeName);
		this.optionVariant.setFixedDuration(displaySettingsData.fixedDuration);
		this.optionVariant.setInterpolate(displaySettingsData.interpolate);
		this.optionVariant.setTimeDependent(displaySettingsData.isTimeDependent);
		this.optionVariant.setDurationType(displaySettingsData.durationType);
		this.optionVariant.setDrawLineType(displaySettingsData.drawLineType);
		
		// Only SCREEN checks the box; any other coordinateType shows unchecked and apply() then
		// writes SPATIAL.
		this.displayVariant.setUseScreenPosition(displaySettingsData.coordinateType == CoordinateDisplay.SCREEN);
		this.displayVariant.setScreenDisplayOrigin(displaySettingsData.screenDisplayOrigin);
		this.displayVariant.setOffsetX(displaySettingsData.offsetX);
		this.displayVariant.setOffsetY(displaySettingsData.offsetY);
		this.displayVariant.setScaleX(displaySettingsData.scaleX);
		this.displayVariant.setScaleY(displaySettingsData.scaleY);

		final LinesNonePanel nonePanel = new LinesNonePanel();
		this.linesCoordinatesPanel = new LinesCoordinatesPanel(this.layer);
		// Uses the same temporary list as coordinatesOptions, so coordinates added in this dialog
		// can be used for lines before being applied.
		this.linesCoordinatesPanel.setAvailableCoordinates(this.coordinatesVariant
				.getTemporaryCoordinates());
		this.linesCoordinatesPanel.setCoordinatesList(displaySettingsData.linesCoordinates);
		// Offers two variants: no lines, or a list of coordinates.
		this.linesDefinitions = new VariantsPanel("Sequence", nonePanel, this.linesCoordinatesPanel);

		// A linesDisplay value other than NONE or COORDINATES_LIST leaves the panel's default
		// variant chosen.
		switch (displaySettingsData.linesDisplay){
		case NONE:
			this.linesDefinitions.setChosenVariant(nonePanel);
			break;
		case COORDINATES_LIST:
			this.linesDefinitions.setChosenVariant(this.linesCoordinatesPanel);
			break;
		}
		this.linesColor = VariantsPanelCreator.createColorVariantsPanel("Line Color", displaySettingsData.linesColorGroup, attributes, 
				colorGradients, false, true, true, true);
		this.linesWidth = VariantsPanelCreator.createFloatVariantsPanel("Line Width", displaySettingsData.linesWidthGroup, attributes,
				true, true, true);
		this.linesFill = VariantsPanelCreator.createColorVariantsPanel("Fill Color", displaySettingsData.linesFillColorGroup, 
				attributes, colorGradients, false, true, true, true);
		this.linesFillTransparency = VariantsPanelCreator.createTransparencyVariantsPanel("Fill Transparency", 
				displaySettingsData.linesFillTransparencyGroup, attributes, true, true, true);
		dlg.addProperty("Lines & Areas", this.linesDefinitions, this.linesColor, this.linesWidth, this.linesFill, this.linesFillTransparency);
		// Stored last, so show() sees a dialog whose properties are all in place.
		this.dlg = dlg;
	}

	/**
	 * Writes every panel back into the layer's settings object, then calls dataChanged() and
	 * rebuildDisplayCache() so the layer redraws from the new values.
	 */
	private void apply() {
		final XyDisplaySettingsData displaySettingsData = this.layer.displaySettingsData;
		displaySettingsData.showSymbol = this.symbol.useIt();

		ApplyVariantPanelSettings.applySymbolVariantSettings(this.symbolStyle, displaySettingsData.symbolOptionGroup);
		ApplyVariantPanelSettings.applyColorVariantSettings(this.symbolColor, displaySettingsData.symbolColorGroup);
		ApplyVariantPanelSettings.applyFloatVariantSettings(this.symbolTransparency, displaySettingsData.symbolTransparencyGroup);
		ApplyVariantPanelSettings.applyFloatVariantSettings(this.symbolSize, displaySettingsData.symbolSizeGroup);
		// Only the symbol rotation type is kept; it records whether the next-point variant was
		// chosen.
		displaySettingsData.symbolRotationType = applyRotationVariantSettings(this.symbolRotation, displaySettingsData.symbolRotationGroup, displaySettingsData.symbolRotationSettings.angleType);
		
		// paintFill and paintLine change only if the chosen options variant is a DisplayOptions;
		// otherwise their previous values stay.
		final VariantPanel variant = this.symbolOptions.getChosenVariant();
		if (variant instanceof DisplayOptions) {
			final DisplayOptions chosen = (DisplayOptions) variant;
			displaySettingsData.paintFill = chosen.useFill();
			displaySettingsData.paintLine = chosen.useLine();
		}
		
		// Runs regardless of the instanceof check above, writing the rotation settings this panel
		// was built with.
		this.optionsVariant.apply();

		displaySettingsData.showLabel = this.label.useIt();
		ApplyVariantPanelSettings.applyLabelVariantSettings(this.labelValue, displaySettingsData.labelTextGroup);
		ApplyVariantPanelSettings.applyColorVariantSettings(this.labelColor, displaySettingsData.labelColorGroup);
		ApplyVariantPanelSettings.applyColorVariantSettings(this.labelBackgroundColor, displaySettingsData.labelBackgroundColorGroup);
		ApplyVariantPanelSettings.applyFloatVariantSettings(this.labelTransparency, displaySettingsData.labelTransparencyGroup);
		ApplyVariantPanelSettings.applyFontVariantSettings(this.labelStyle, displaySettingsData.labelFontGroup);
		ApplyVariantPanelSettings.applyFloatVariantSettings(this.labelSize, displaySettingsData.labelSizeGroup);
		ApplyVariantPanelSettings.applyLabelPositionVariantSettings(this.labelPosition, displaySettingsData.labelPositionGroup);				
		// Zoom-scaling values come from the options panel attached to the size panel, not from the
		// size group.
		displaySettingsData.labelScaleWithZoom = (this.labelSizeOptions).isScaleWithZoom();
		displaySettingsData.labelScaleWithZoomUseLowerLimit = (this.labelSizeOptions).isUseLowerLimit();
		displaySettingsData.labelScaleWithZoomLowerLimit = (this.labelSizeOptions).getLowerLimit();

		displaySettingsData.showChart = this.chartPanel.useIt();
		this.chartOptionsVariant.apply();
		ApplyVariantPanelSettings.applyAttributesVariantSettings(this.chartAttributesTable, displaySettingsData.chartColorGroup);
		ApplyVariantPanelSettings.applySymbolVariantSettings(this.chartStyle, displaySettingsData.chartOptionGroup);
		ApplyVariantPanelSettings.applyFloatVariantSettings(this.chartTransparency, displaySettingsData.chartTransparencyGroup);
		ApplyVariantPanelSettings.applyFloatVariantSettings(this.chartSize, displaySettingsData.chartSizeGroup);
		// Return value ignored: only the chart rotation group is updated.
		applyRotationVariantSettings(this.chartRotation, displaySettingsData.chartRotationGroup, displaySettingsData.chartRotationSettings.angleType);
		
		// The group attribute name is stored only while grouping is on, so switching grouping off
		// keeps the previous name.
		displaySettingsData.isGrouping = (this.optionVariant).isGroupingPoints();
		if (displaySettingsData.isGrouping){
			displaySettingsData.groupAttributeName = (this.optionVariant).getGroupingAttributeName();
		}
		
		displaySettingsData.isTimeDependent = (this.optionVariant).isTimeDependent();
		// Time fields are stored only when time-dependent display is on; otherwise the earlier
		// names, duration and type stay untouched.
		if(displaySettingsData.isTimeDependent){
			displaySettingsData.startTimeAttributeName = (this.optionVariant).getStartTimeAttributeName();
			displaySettingsData.useDuration = (this.optionVariant).endTimeIsDuration();
			// The single end-time field goes to durationAttributeName or endTimeAttributeName per
			// useDuration; the other name keeps its old value.
			if(displaySettingsData.useDuration){
				displaySettingsData.durationAttributeName = (this.optionVariant).getEndTimeAttributeName();
			} else {
				displaySettingsData.endTimeAttributeName = (this.optionVariant).getEndTimeAttributeName();
			}
			displaySettingsData.fixedDuration = (this.optionVariant).getFixedDuration();
			displaySettingsData.durationType = (this.optionVariant).getDurationType();
		}
		
		// Interpolation and line type are written regardless of the time-dependent flag.
		displaySettingsData.interpolate = optionVariant.isInterpolate();
		displaySettingsData.drawLineType = optionVariant.getDrawLineType();
		
		if (this.displayVariant.isUseScreenPosition()) {
			displaySettingsData.coordinateType = CoordinateDisplay.SCREEN;
		} else {
			displaySettingsData.coordinateType = CoordinateDisplay.SPATIAL;
		}
		displaySettingsData.screenDisplayOrigin = this.displayVariant.getScreenDisplayOrigin();
		displaySettingsData.offsetX = this.displayVariant.getOffsetX();
		displaySettingsData.offsetY = this.displayVariant.getOffsetY();
		displaySettingsData.scaleX = this.displayVariant.getScaleX();
		displaySettingsData.scaleY = this.displayVariant.getScaleY();

		// The coordinates panel applies its changes before the selected id is resolved against the
		// dataset.
		this.coordinatesVariant.apply();
		final String uuid = this.coordinatesOptions.getSelectedCoordinateUuid();
		final XyCoordinateInfo info = this.layer.getDataset()
				.getCoordinateInfobyId(uuid);
		// An id the dataset does not resolve leaves the previous shown coordinate in place; the
		// target CRS is written either way.
		if (info != null) {
			displaySettingsData.shownCoordinate = info;
		}
		displaySettingsData.targetCrs = this.coordinatesOptions.getTargetCrs();
		
		// The coordinates list is saved even when None is chosen, so it returns if the list
		// variant is picked again.
		displaySettingsData.linesCoordinates = this.linesCoordinatesPanel.getCoordinatesList();
		// Each instanceof check is independent; a chosen variant matching none of them leaves
		// linesDisplay unchanged.
		VariantPanel selectedPanel = linesDefinitions.getChosenVariant();
		if (selectedPanel instanceof LinesNonePanel){
			displaySettingsData.linesDisplay = LinesDisplay.NONE;
		}
		if (selectedPanel instanceof LinesCoordinatesPanel){
			displaySettingsData.linesDisplay = LinesDisplay.COORDINATES_LIST;
		}
		if (selectedPanel instanceof LinesGroupedPointsPanel){
			displaySettingsData.linesDisplay = LinesDisplay.BY_GROUP;
		}
		ApplyVariantPanelSettings.applyColorVariantSettings(this.linesColor, displaySettingsData.linesColorGroup);
		ApplyVariantPanelSettings.applyFloatVariantSettings(this.linesWidth, displaySettingsData.linesWidthGroup);
		ApplyVariantPanelSettings.applyColorVariantSettings(this.linesFill, displaySettingsData.linesFillColorGroup);
		ApplyVariantPanelSettings.applyFloatVariantSettings(this.linesFillTransparency, displaySettingsData.linesFillTransparencyGroup);

		this.layer.dataChanged();
		this.layer.rebuildDisplayCache();
	}

	/**
	 * Releases only the two coordinate panels; calling it before show() throws
	 * NullPointerException because both fields are still null.
	 */
	public void dispose() {
		this.coordinatesVariant.dispose();
		this.coordinatesOptions.dispose();
	}

	/**
	 * Builds a four-variant rotation panel: slider, attribute, mapping and to-next-point. The
	 * slider shows degrees, so a RADIANS value is converted first; for example 1.5708 becomes
	 * about 90.0. NEXTPOINT selects the next-point variant whatever the group type; DEFAULT
	 * selects by the group's FIXED, ATTRIBUTE or MAPPING type. Attribute and mapping names are
	 * preset in both cases, so switching variants shows the stored names.
	 */
	private static VariantsPanel createRotationPanel(final AttributesManager<?> attributes,
	final FloatGroup symbolRoationsGroup, final AngleType angleType, 
			final XyDisplaySettingsData.RotationPropertyType symbolRotationType)
	{
		float rotation = symbolRoationsGroup.floatFixed;
		// the slider works in degrees
		if(angleType == AngleType.RADIANS){
			// Multiplying by 180/π turns radians into degrees; degree values pass through
			// unchanged.
			rotation = (float) (rotation * (180d/Math.PI));
		}
		// Slider range is -180 to 180 degrees.
		final SliderNumberVariant fixedSymbolRotation = new SliderNumberVariant(rotation, -180.0f, 180.0f);
		final AttributeNumberVariant attributeSymbolRotation = new AttributeNumberVariant((AttributesManager) attributes);
		// The mapping variant reads existing mappings from the group's mapping provider.
		final MappingNumberVariant mappingSymbolRotation = new MappingNumberVariant((AttributesManager) attributes, symbolRoationsGroup.getFloatMappingProvider());
		final ToNextPointVariant nextPointRotation = new ToNextPointVariant();
		
		final VariantsPanel symbolRotation = new VariantsPanel("Rotation", new VariantPanel[] { fixedSymbolRotation, attributeSymbolRotation, mappingSymbolRotation, nextPointRotation });
		attributeSymbolRotation.setAttributeName(symbolRoationsGroup.attributeAttributeName);
		mappingSymbolRotation.setAttributeName(symbolRoationsGroup.mappingAttributeName);
		
		// Any other rotation type leaves the panel's default variant chosen.
		switch(symbolRotationType){
		case DEFAULT:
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
			break;
			
		case NEXTPOINT:
			symbolRotation.setChosenVariant(nextPointRotation);
			break;
		}
		
		return symbolRotation;
		
	}
	
	/**
	 * Reads the chosen rotation variant back into floatGroup and returns NEXTPOINT only for the
	 * next-point variant, DEFAULT otherwise. Each branch sets only the fields its variant owns
	 * plus the group type, so other stored values survive. A null choice changes nothing and
	 * returns DEFAULT; any unlisted variant type throws.
	 */
	private static RotationPropertyType applyRotationVariantSettings(final VariantsPanel floatVariantsPanel, final FloatGroup floatGroup, final AngleType angleType)
	{
		RotationPropertyType symbolRotationType = RotationPropertyType.DEFAULT;
		
		final VariantPanel variant = floatVariantsPanel.getChosenVariant();
		if (variant instanceof FixedNumberVariant) {
			final FixedNumberVariant chosen = (FixedNumberVariant) variant;
			float rotation = (float)chosen.getValue();
			if(angleType == AngleType.RADIANS){
				// Degrees back to radians: 90 times 2π/360 gives about 1.5708, reversing the
				// conversion used when the panel was built.
				rotation = (float) (rotation * ((2d * Math.PI)/360d) );
			}
			floatGroup.floatFixed = rotation;
			floatGroup.type = PropertyType.FIXED;
		} else if (variant instanceof AttributeNumberVariant) {
			final AttributeNumberVariant chosen = (AttributeNumberVariant) variant;
			floatGroup.attributeAttributeName = chosen.getAttributeName();
			floatGroup.type = PropertyType.ATTRIBUTE;
		} else if (variant instanceof MappingNumberVariant) {
			final MappingNumberVariant chosen = (MappingNumberVariant) variant;
			
			// Mappings are kept per attribute name, so choosing another attribute adds an entry
			// and leaves earlier mappings in the map.
			floatGroup.floatMappings.put(chosen.getAttributeName(), chosen.getFloatMapping());
			floatGroup.mappingAttributeName = chosen.getAttributeName();
			floatGroup.type = PropertyType.MAPPING;
		} else if (variant instanceof FixedTransparencyVariant) {
			final FixedTransparencyVariant chosen = (FixedTransparencyVariant) variant;
			floatGroup.floatFixed = (float) chosen.getTransparency();
			floatGroup.type = PropertyType.FIXED;
		} else if (variant instanceof AttributeTransparencyVariant) {
			final AttributeTransparencyVariant chosen = (AttributeTransparencyVariant) variant;
			floatGroup.attributeAttributeName = chosen.getAttributeName();
			floatGroup.type = PropertyType.ATTRIBUTE;
		} else if (variant instanceof MappingTransparencyVariant) {
			final MappingTransparencyVariant chosen = (MappingTransparencyVariant) variant;
			floatGroup.floatMappings.put(chosen.getAttributeName(), chosen.getFloatMapping());
			floatGroup.mappingAttributeName = chosen.getAttributeName();
			floatGroup.type = PropertyType.MAPPING;
		} else if (variant instanceof SliderNumberVariant) {
			final SliderNumberVariant chosen = (SliderNumberVariant) variant;
			float rotation = (float)chosen.getValue();
			if(angleType == AngleType.RADIANS){
				rotation = (float) (rotation * ((2d * Math.PI)/360d) );
			}
			floatGroup.floatFixed = rotation;
			floatGroup.type = PropertyType.FIXED;
		} else if(variant instanceof ToNextPointVariant) {
			// The group itself is left unchanged, so returning to a default rotation later
			// restores the previous fixed, attribute or mapping choice.
			symbolRotationType = RotationPropertyType.NEXTPOINT;
		} else if (variant != null) {
			throw new RuntimeException("Unknown VariantPanel type was found: "
					+ variant.getClass().toString());
		}
		return symbolRotationType;
	}
	
	/**
	 * A variant with no input of its own: choosing it is the whole setting, and its label only
	 * lists the options it relies on.
	 */
	private static class ToNextPointVariant extends VariantPanel
	{
		private static final long serialVersionUID = 1L;
		
		ToNextPointVariant(){
			final JLabel label = new JLabel("<html>Please note that 'group points' and 'time dependent display' must be enabled!</html>");
		      // Sizes are passed as raw GroupLayout constants: -1 is DEFAULT_SIZE and -2 is
		      // PREFERRED_SIZE. Horizontally the label gets a 300 pixel minimum and a preferred
		      // maximum; vertically it stays at its preferred height.
		      final GroupLayout groupLayout = new GroupLayout(this);
		      groupLayout.setHorizontalGroup(
		        groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
		        groupLayout.createSequentialGroup().addComponent(label, 300, -1, -2)
		        )
		      );
		    groupLayout.setVerticalGroup(
		      groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
		      groupLayout.createSequentialGroup().addComponent(label, -2, -1, -2)
		      )
		    );
		    setLayout(groupLayout);
		}

		/**
		 * Title shown for this choice in the rotation panel.
		 */
		@Override
		public String getTitle() {
			return "To next Point";
		}
		
	}
}
