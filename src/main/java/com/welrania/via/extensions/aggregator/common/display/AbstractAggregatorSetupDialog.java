/*
 * Builds the setup dialog for an aggregator layer, fills its panels from the layer's display
 * settings data, and writes the user's choices back on OK or Apply. show() calls construct(),
 * which first refreshes the aggregation factories and has the subclass reload its attributes
 * table, then stores every panel in a field. apply() reads those same fields, so it only works
 * after construct() has run. Subclasses supply the attributes table reload and additionalApply.
 * Rotation values are edited in degrees and converted to and from radians when the settings' angle
 * type is RADIANS.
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
import javax.swing.GroupLayout.Alignment;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.LayoutStyle.ComponentPlacement;

public abstract class AbstractAggregatorSetupDialog {
	/**
	 * Layer being edited. construct and apply call into its model, settings, redraw and legend.
	 */
	protected final AbstractAggregatorLayer<? extends AbstractDataSettings<?>> layer;
	/**
	 * Settings object taken from the layer once in the constructor. construct reads its groups to
	 * fill the panels and apply writes the edited values back into the same groups.
	 */
	private final AbstractAggregatorDisplaySettingsData<? extends AbstractDataSettings<?>> displaySettingsData;
	protected final ColorGradients colorGradients;
	/**
	 * Attributes manager handed to every panel, so attribute and mapping variants can list the
	 * layer's attributes.
	 */
	private final AttributesManager<?> attributes;

	// layer settings panel

	protected VariantsPanel attributesTable = null;
	private VariantsPanel chartAttributesTable = null;

	/**
	 * Each panel field below is null until construct runs and is then read by apply. Calling apply
	 * before construct would dereference nulls.
	 */
	private PropertyPanel zonePanel = null;
	private VariantsPanel zoneStyle = null;
	private VariantsPanel zoneColor = null;
	private VariantsPanel zoneTransparency = null;
	private VariantsPanel zoneLineColor = null;
	private VariantsPanel zoneLineWidth = null;

	private PropertyPanel symbolPanel = null;
	private VariantsPanel symbolStyle = null;
	private VariantsPanel symbolColor = null;
	private VariantsPanel symbolTransparency = null;
	private VariantsPanel symbolSize = null;
	private VariantsPanel symbolRotation = null;
	private VariantsPanel symbolOptions = null;
	/**
	 * Kept beside symbolOptions because apply calls its apply() directly to write the symbol
	 * rotation settings back.
	 */
	private DisplayOptions symbolOptionsVariant = null;

	private PropertyPanel label = null;
	private VariantsPanel labelValue = null;
	private VariantsPanel labelColor = null;
	private VariantsPanel labelBackgroundColor = null;
	private VariantsPanel labelTransparency = null;
	private VariantsPanel labelStyle = null;
	private VariantsPanel labelSize = null;
	private VariantsPanel labelPosition = null;
	/**
	 * Option panel attached to labelSize. It holds the zoom scaling flags and lower limit, which
	 * live as plain fields on the settings data, not in a group.
	 */
	private AbsoluteLabelSizeOptionPanel labelSizeOptions = null;

	private PropertyPanel chartPanel = null;
	private VariantsPanel chartStyle = null;
	private VariantsPanel chartTransparency = null;
	private VariantsPanel chartSize = null;
	private VariantsPanel chartRotation = null;
	private VariantsPanel chartOptions = null;
	private DisplayOptions chartOptionsVariant = null;

	/**
	 * Only caches references here. No panels are built until construct runs.
	 */
	public AbstractAggregatorSetupDialog(AbstractAggregatorLayer<? extends AbstractDataSettings<?>> layer) {
		this.layer = layer;
		this.displaySettingsData = layer.getDisplaySettingsData();
		this.colorGradients = layer.getModel().registry().find(ColorGradients.class);
		this.attributes = layer.getAttributesManager();
	}

	/**
	 * True when a PointDataProvider is registered in the model's registry.
	 */
	public static boolean hasDataSources(ViaModel model) {
		return model.registry().find(PointDataProvider.class) != null;
	}

	// ********** SHOW ********** //

	public void show() {
		// The saved window state under the key "aggregatorsetup" is loaded after pack, so a stored
		// size replaces the packed one. It is saved again only when the dialog ends with OK.
		SetupDialog dlg = construct();
		dlg.pack();
		WindowPosition.loadWindowState("aggregatorsetup", dlg);
		dlg.setVisible(true);
		if (dlg.isOk()) {
			WindowPosition.saveWindowState("aggregatorsetup", dlg);
			// The Apply button also calls apply, so Apply followed by OK runs it twice. The second
			// run compares against values the first already wrote.
			apply();
		}
	}

	/**
	 * construct calls this before it reads attributesTable. A subclass that builds or refreshes
	 * that table must do so here.
	 */
	protected abstract void reloadAttributesTableDataSettings();

	// ********** CONSTRUCT ********** //

	protected SetupDialog construct() {
		//make sure the model has the latest aggregation factories
		AggregatorUtils.updateShapeFactories(layer.getModel());

		//force reload of data
		reloadAttributesTableDataSettings();

		SetupDialog dlg = new SetupDialog("Aggregator Layer", true, "aggregator:setup");
		// Apply writes the settings without closing the dialog, using the same apply() that OK
		// uses.
		dlg.getApplyButton().addActionListener(e -> apply());

		// Kept in a field because apply reads the chosen factory variant to get the zone style
		// name, grid size and empty-zone values.
		zoneStyle = createZoneStyleVariantsPanel();
		dlg.addProperty("Aggregation Zones", new VariantsPanel[] {zoneStyle});

		if(attributesTable != null) {
			dlg.addProperty("Attributes", new VariantsPanel[] {attributesTable});
		}

		// Each VariantsPanelCreator panel is bound to one group of the settings data. apply writes
		// it back into that same group through the matching ApplyVariantPanelSettings method.
		zoneColor = VariantsPanelCreator.createColorVariantsPanel("Fill", displaySettingsData.zoneColorGroup,
			attributes, colorGradients, false, true, false, true);
		zoneTransparency = VariantsPanelCreator.createTransparencyVariantsPanel("Transparency",
			displaySettingsData.zoneTransparencyGroup, attributes, true, false, true);
		zoneLineColor = VariantsPanelCreator.createColorVariantsPanel("Line", displaySettingsData.zoneLineColorGroup,
			attributes, colorGradients, false, true, false, true);
		zoneLineWidth = VariantsPanelCreator.createFloatVariantsPanel("Width", displaySettingsData.zoneLineWidthGroup,
			attributes,true, true, true);
		// The checkbox state starts from showZone, and apply reads it back through
		// zonePanel.useIt().
		zonePanel = dlg.addOptionalProperty("Zones", layer.getDisplaySettingsData().showZone, new VariantsPanel[] {
			zoneColor, zoneTransparency, zoneLineColor, zoneLineWidth }).setCheckboxTitle("Show Zones");

		symbolStyle = VariantsPanelCreator.createSymbolVariantsPanel("Style", displaySettingsData.symbolOptionGroup,
			attributes, displaySettingsData.getAllSymbolStyles());
		symbolColor = VariantsPanelCreator.createColorVariantsPanel("Color", displaySettingsData.symbolColorGroup,
			attributes, colorGradients, false, true, true, true);
		symbolTransparency = VariantsPanelCreator.createTransparencyVariantsPanel("Transparency",
			displaySettingsData.symbolTransparencyGroup, attributes, true, true, true);
		symbolSize = VariantsPanelCreator.createFloatVariantsPanel("Size", displaySettingsData.symbolSizeGroup,
			attributes,true,true, true);
		// Built by the local helper, not by VariantsPanelCreator, so a stored angle in radians can
		// be shown on a degree slider.
		symbolRotation = createRotationPanel(attributes, displaySettingsData.symbolRotationGroup, displaySettingsData.symbolRotationSettings.angleType);
		// Wraps the rotation settings object itself. apply writes it back through
		// symbolOptionsVariant.apply() before the rotation group is stored.
		symbolOptionsVariant = new DisplayOptions(displaySettingsData.symbolRotationSettings);
		symbolOptions = new VariantsPanel("Options", symbolOptionsVariant);

		symbolPanel = dlg.addOptionalProperty("Symbols", layer.getDisplaySettingsData().showSymbol, new VariantsPanel[] {
			symbolStyle, symbolColor, symbolTransparency, symbolSize, symbolRotation, symbolOptions }).setCheckboxTitle("Show Symbols");

		chartStyle = VariantsPanelCreator.createChartVariantsPanel("Style", displaySettingsData.chartOptionGroup,
				attributes, displaySettingsData.getAllChartStyles());
		// Chart attribute choices are written into chartColorGroup by apply, not into a group
		// named after the table.
		chartAttributesTable = new ChartAttributesTablePanel((AbstractAggregatorLayer<?>) layer);
		chartTransparency = VariantsPanelCreator.createTransparencyVariantsPanel("Transparency",
			displaySettingsData.chartTransparencyGroup, attributes, true, true, true);
		chartSize = VariantsPanelCreator.createFloatVariantsPanel("Size", displaySettingsData.chartSizeGroup,
				attributes,true, true, true);
		chartRotation = createRotationPanel(attributes, displaySettingsData.chartRotationGroup, displaySettingsData.chartRotationSettings.angleType);
		chartOptionsVariant = new DisplayOptions(displaySettingsData.chartRotationSettings);
		chartOptions = new VariantsPanel("Options", chartOptionsVariant);

		chartPanel = dlg.addOptionalProperty("Charts", layer.getDisplaySettingsData().showChart, new VariantsPanel[] {
				chartStyle, chartAttributesTable, chartTransparency, chartSize, chartRotation, chartOptions }).setCheckboxTitle("Show Charts");

		labelValue = VariantsPanelCreator.crateLabelVariantsPanel("Text", displaySettingsData.labelTextGroup, attributes);
		labelColor = VariantsPanelCreator.createColorVariantsPanel("Color", displaySettingsData.labelColorGroup,
				attributes, colorGradients, false, true, false, true);
		labelBackgroundColor = VariantsPanelCreator.createColorVariantsPanel("Background", displaySettingsData.labelBackgroundColorGroup,
				attributes, colorGradients, true, true, false, false);
		labelTransparency = VariantsPanelCreator.createTransparencyVariantsPanel("Transparency",
				displaySettingsData.labelTransparencyGroup, attributes, true, false, true);
		labelStyle = VariantsPanelCreator.createFontVariantsPanel("Font", displaySettingsData.labelFontGroup, attributes, false);
		labelSize = VariantsPanelCreator.createFloatVariantsPanel("Size", displaySettingsData.labelSizeGroup, attributes, true, true, true);
		// The assignment inside the call keeps a reference to the option panel, so apply can read
		// the zoom settings back from it.
		labelSize.setOptionsPanel(labelSizeOptions = new AbsoluteLabelSizeOptionPanel());
		labelPosition = VariantsPanelCreator.createAlignmentVariantsPanel("Position", displaySettingsData.labelPositionGroup, attributes, true, true);
		// These three values are not part of labelSizeGroup, so they are loaded here and copied
		// back one by one in apply.
		labelSizeOptions.setScaleWithZoom(displaySettingsData.labelScaleWithZoom);
		labelSizeOptions.setUseLowerLimit(displaySettingsData.labelScaleWithZoomUseLowerLimit);
		labelSizeOptions.setLowerLimit(displaySettingsData.labelScaleWithZoomLowerLimit);

		label = dlg.addOptionalProperty("Labels", displaySettingsData.showLabel, new VariantsPanel[] {
				labelValue, labelColor, labelBackgroundColor, labelTransparency, labelStyle, labelSize, labelPosition }).setCheckboxTitle("Show Labels");

		return dlg;

	}

	/**
	 * perform aggregator specific apply operations
	 */
	protected abstract void additionalApply();

	// ********** APPLY ********** //

	private void apply() {
		// Copied into a new list so that in-place changes to the returned list by
		// applyDataSettings do not also change this snapshot.
		List<? extends AbstractDataSettings<?>> settingsBefore = new ArrayList<>(displaySettingsData.getDataSettings());
		// Only these two layer classes have their attributes table applied. Any other layer class
		// skips this step.
		if(layer instanceof AggregatorLayer) {
			((AttributesTablePanel)attributesTable).applyDataSettings();
		} else if(layer instanceof ODAggregatorLayer) {
			((ODAttributesTablePanel)attributesTable).applyDataSettings();
		}
		List<? extends AbstractDataSettings<?>> settingsAfter = new ArrayList<>(displaySettingsData.getDataSettings());
		// The data version offset is bumped only when the data settings list or the empty-zone
		// settings (read by the loaders) changed, so pressing Apply or OK without edits does not
		// force the aggregated data to be recomputed.
		GridAggregationFactoryVariant chosenZones = (GridAggregationFactoryVariant)zoneStyle.getChosenVariant();
		// Must run before the zone fields are overwritten below, or both sides would always match.
		// For example, if only the empty-zone default changes from 0 to 1, the third test is true
		// and the offset rises by 1. A later Apply with no edits compares against 1 and changes
		// nothing.
		if(!settingsBefore.equals(settingsAfter) || chosenZones.includeEmptyZones() != displaySettingsData.includeEmptyZones
				|| chosenZones.getValueForEmptyZones() != displaySettingsData.valueForEmptyZones) {
			displaySettingsData.incDataVersionOffset(1);
		}

		// The style is stored by factory name. createZoneStyleVariantsPanel selects the variant
		// again by matching this name.
		displaySettingsData.zoneStyleName = ((GridAggregationFactoryVariant)zoneStyle.getChosenVariant()).getTitle();
		// Grid size and empty-zone values are stored even for factories that are not grid based.
		// Their fields exist but are not laid out.
		displaySettingsData.zoneGridSize = ((GridAggregationFactoryVariant)zoneStyle.getChosenVariant()).getZoneGridSize();
		displaySettingsData.includeEmptyZones = ((GridAggregationFactoryVariant)zoneStyle.getChosenVariant()).includeEmptyZones();
		displaySettingsData.valueForEmptyZones = ((GridAggregationFactoryVariant)zoneStyle.getChosenVariant()).getValueForEmptyZones();
		displaySettingsData.showZone = zonePanel.useIt();
		ApplyVariantPanelSettings.applyColorVariantSettings(zoneColor, displaySettingsData.zoneColorGroup);
		ApplyVariantPanelSettings.applyFloatVariantSettings(zoneTransparency, displaySettingsData.zoneTransparencyGroup);
		ApplyVariantPanelSettings.applyColorVariantSettings(zoneLineColor, displaySettingsData.zoneLineColorGroup);
		ApplyVariantPanelSettings.applyFloatVariantSettings(zoneLineWidth, displaySettingsData.zoneLineWidthGroup);

		displaySettingsData.showSymbol = symbolPanel.useIt();
		// Runs before applyRotationVariantSettings, which reads symbolRotationSettings.angleType
		// after this call has updated the settings object.
		symbolOptionsVariant.apply();
		ApplyVariantPanelSettings.applySymbolVariantSettings(symbolStyle, displaySettingsData.symbolOptionGroup);
		ApplyVariantPanelSettings.applyColorVariantSettings(symbolColor, displaySettingsData.symbolColorGroup);
		ApplyVariantPanelSettings.applyFloatVariantSettings(symbolTransparency, displaySettingsData.symbolTransparencyGroup);
		ApplyVariantPanelSettings.applyFloatVariantSettings(symbolSize, displaySettingsData.symbolSizeGroup);
		applyRotationVariantSettings(symbolRotation, displaySettingsData.symbolRotationGroup, displaySettingsData.symbolRotationSettings.angleType);

		displaySettingsData.showLabel = label.useIt();
		ApplyVariantPanelSettings.applyLabelVariantSettings(labelValue, displaySettingsData.labelTextGroup);
		ApplyVariantPanelSettings.applyColorVariantSettings(labelColor, displaySettingsData.labelColorGroup);
		ApplyVariantPanelSettings.applyColorVariantSettings(labelBackgroundColor, displaySettingsData.labelBackgroundColorGroup);
		ApplyVariantPanelSettings.applyFloatVariantSettings(labelTransparency, displaySettingsData.labelTransparencyGroup);
		ApplyVariantPanelSettings.applyFontVariantSettings(labelStyle, displaySettingsData.labelFontGroup);
		ApplyVariantPanelSettings.applyFloatVariantSettings(labelSize, displaySettingsData.labelSizeGroup);
		ApplyVariantPanelSettings.applyLabelPositionVariantSettings(labelPosition, displaySettingsData.labelPositionGroup);
		// Zoom scaling values come straight from the option panel, matching how construct loaded
		// them.
		displaySettingsData.labelScaleWithZoom = labelSizeOptions.isScaleWithZoom();
		displaySettingsData.labelScaleWithZoomUseLowerLimit = labelSizeOptions.isUseLowerLimit();
		displaySettingsData.labelScaleWithZoomLowerLimit = labelSizeOptions.getLowerLimit();

		displaySettingsData.showChart = chartPanel.useIt();
		// Same order as for symbols: the rotation settings are written before the chart rotation
		// group is converted using their angle type.
		chartOptionsVariant.apply();
		ApplyVariantPanelSettings.applyAttributesVariantSettings(chartAttributesTable, displaySettingsData.chartColorGroup);
		ApplyVariantPanelSettings.applySymbolVariantSettings(chartStyle, displaySettingsData.chartOptionGroup);
		ApplyVariantPanelSettings.applyFloatVariantSettings(chartTransparency, displaySettingsData.chartTransparencyGroup);
		ApplyVariantPanelSettings.applyFloatVariantSettings(chartSize, displaySettingsData.chartSizeGroup);
		applyRotationVariantSettings(chartRotation, displaySettingsData.chartRotationGroup, displaySettingsData.chartRotationSettings.angleType);

		// Runs after all shared settings are written, so subclass steps see the new values. The
		// redraw and legend update below then include the subclass changes.
		additionalApply();

		layer.requestRedraw();
		layer.updateLegend();
	}

	/**
	 * Creates one variant per registered AggregationFactory. Each is preloaded with the same
	 * current grid size and empty-zone values. If several factories share the stored name, the
	 * last one wins. If none matches, the panel's default choice stays. An empty registry gives an
	 * empty panel.
	 */
	private VariantsPanel createZoneStyleVariantsPanel() {
		List<GridAggregationFactoryVariant> list = new ArrayList<>();
		VariantPanel selectedVariant = null;
		for(AggregationFactory factory : layer.getModel().registry().findAll(AggregationFactory.class)) {
			GridAggregationFactoryVariant variant = new GridAggregationFactoryVariant(
					factory,
					displaySettingsData.zoneGridSize,
					displaySettingsData.includeEmptyZones,
					displaySettingsData.valueForEmptyZones);
			if(factory.getName().equals(displaySettingsData.zoneStyleName)) {
				selectedVariant = variant;
			}
			list.add(variant);
		}
		VariantsPanel stylePanel = new VariantsPanel("Style", list.toArray(new GridAggregationFactoryVariant[list.size()]));
		if(selectedVariant != null) {
			stylePanel.setChosenVariant(selectedVariant);
		}
		return stylePanel;
	}

	/**
	 * Converts the stored fixed angle to degrees for the slider, which is limited to -180 to 180.
	 * For example, 1.5708 with RADIANS becomes about 90. The attribute and mapping variants are
	 * preset to their stored attribute names, and the group's type picks the shown variant. A type
	 * outside the three cases leaves the panel's default choice.
	 */
	private static VariantsPanel createRotationPanel(AttributesManager<?> attributes, FloatGroup symbolRoationsGroup, AbstractAggregatorDisplaySettingsData.AngleType angleType) {
		float rotation = symbolRoationsGroup.floatFixed;
		if (angleType == AbstractAggregatorDisplaySettingsData.AngleType.RADIANS) {
			rotation = (float) Math.toDegrees(rotation);
		}

		SliderNumberVariant fixedSymbolRotation = new SliderNumberVariant(rotation, -180f, 180f);
		AttributeNumberVariant attributeSymbolRotation = new AttributeNumberVariant(attributes);
		MappingNumberVariant mappingSymbolRotation = new MappingNumberVariant(attributes,
				symbolRoationsGroup.getFloatMappingProvider());
		VariantsPanel symbolRotation = new VariantsPanel("Rotation",
			fixedSymbolRotation, attributeSymbolRotation, mappingSymbolRotation);

		attributeSymbolRotation.setAttributeName(symbolRoationsGroup.attributeAttributeName);
		mappingSymbolRotation.setAttributeName(symbolRoationsGroup.mappingAttributeName);

		switch(symbolRoationsGroup.type) {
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
	 * Reverse of createRotationPanel. A slider value of 90 with RADIANS is stored as about 1.5708.
	 * The branches are tested in order, so a variant matching several is handled by the first. A
	 * null variant leaves the group unchanged, and an unknown variant type throws.
	 */
	private static void applyRotationVariantSettings(VariantsPanel floatVariantsPanel, FloatGroup floatGroup, AbstractAggregatorDisplaySettingsData.AngleType angleType) {
		VariantPanel variant = floatVariantsPanel.getChosenVariant();
		if (variant instanceof FixedNumberVariant) {
			FixedNumberVariant chosen = (FixedNumberVariant)variant;
			float rotation = (float)chosen.getValue();
			if (angleType == AbstractAggregatorDisplaySettingsData.AngleType.RADIANS) {
				rotation = (float) Math.toRadians(rotation);
			}
			floatGroup.floatFixed = rotation;
			floatGroup.type = SelectorGroup.PropertyType.FIXED;
		} else if (variant instanceof AttributeNumberVariant) {
			AttributeNumberVariant chosen = (AttributeNumberVariant)variant;
			floatGroup.attributeAttributeName = chosen.getAttributeName();
			floatGroup.type = SelectorGroup.PropertyType.ATTRIBUTE;
		} else if (variant instanceof MappingNumberVariant) {
			MappingNumberVariant chosen = (MappingNumberVariant)variant;
			// The mapping is stored under its attribute name, so mappings saved earlier for other
			// attributes stay in floatMappings.
			floatGroup.floatMappings.put(chosen.getAttributeName(), chosen.getFloatMapping());
			floatGroup.mappingAttributeName = chosen.getAttributeName();
			floatGroup.type = SelectorGroup.PropertyType.MAPPING;
		} else if ((variant instanceof FixedTransparencyVariant)) {
			FixedTransparencyVariant chosen = (FixedTransparencyVariant)variant;
			floatGroup.floatFixed = (float)chosen.getTransparency();
			floatGroup.type = SelectorGroup.PropertyType.FIXED;
		} else if ((variant instanceof AttributeTransparencyVariant)) {
			AttributeTransparencyVariant chosen = (AttributeTransparencyVariant)variant;
			floatGroup.attributeAttributeName = chosen.getAttributeName();
			floatGroup.type = SelectorGroup.PropertyType.ATTRIBUTE;
		} else if ((variant instanceof MappingTransparencyVariant)) {
			MappingTransparencyVariant chosen = (MappingTransparencyVariant)variant;
			floatGroup.floatMappings.put(chosen.getAttributeName(), chosen.getFloatMapping());
			floatGroup.mappingAttributeName = chosen.getAttributeName();
			floatGroup.type = SelectorGroup.PropertyType.MAPPING;
		} else if(variant instanceof SliderNumberVariant) {
			SliderNumberVariant chosen = (SliderNumberVariant)variant;
			float rotation = (float)chosen.getValue();
			if (angleType == AbstractAggregatorDisplaySettingsData.AngleType.RADIANS) {
				rotation = (float) Math.toRadians(rotation);
			}
			floatGroup.floatFixed = rotation;
			floatGroup.type = SelectorGroup.PropertyType.FIXED;
		} else if (variant != null) {
			throw new RuntimeException("Unknown VariantPanel type was found: " + variant.getClass().toString());
		}
	}

	/**
	 * One zone style choice, wrapping a single aggregation factory. Its fields are always created,
	 * so the getters work for every factory, but they are only laid out when the factory is grid
	 * based. Other factories show an empty panel and return the values given to the constructor.
	 */
	private static class GridAggregationFactoryVariant extends VariantPanel {
		private static final long serialVersionUID = 1L;

		private final AggregationFactory factory;
		private final DecimalField gridSizeField;
		private final JCheckBox includeEmptyZones;
		private final DecimalField defaultValueField;

		GridAggregationFactoryVariant(AggregationFactory factory, double zoneGridSize, boolean isIncludeEmptyZones, double defaultValue) {
			this.factory = factory;
			JLabel lblGridSize = new JLabel("Grid size:");
			gridSizeField = new DecimalField(zoneGridSize, 6);
			includeEmptyZones = new JCheckBox("Include empty zones", isIncludeEmptyZones);
			JLabel lblDefaultValue = new JLabel("Default value for empty zones:");
			defaultValueField = new DecimalField(defaultValue, 6);

			// The layout manager is set only inside this branch, so non-grid panels keep the
			// default layout and add no components.
			if(factory.isGridBased()) {
				GroupLayout groupLayout = new GroupLayout(this);
				groupLayout.setHorizontalGroup(
					groupLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup()
								.addComponent(lblGridSize)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(gridSizeField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addGroup(groupLayout.createSequentialGroup()
								.addComponent(includeEmptyZones))
						.addGroup(groupLayout.createSequentialGroup()
								.addComponent(lblDefaultValue)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(defaultValueField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				);

				groupLayout.setVerticalGroup(
					groupLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup()
								.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
										.addComponent(lblGridSize)
										.addComponent(gridSizeField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
								.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
										.addComponent(includeEmptyZones))
								.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
										.addComponent(lblDefaultValue)
										.addComponent(defaultValueField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))));

				setLayout(groupLayout);
			}
		}

		public double getZoneGridSize() {
			return gridSizeField.getValue();
		}

		/**
		 * apply compares this with the stored flag to decide whether to raise the data version.
		 */
		public boolean includeEmptyZones() {
			return includeEmptyZones.isSelected();
		}

		public double getValueForEmptyZones() {
			return defaultValueField.getValue();
		}

		/**
		 * Returns the factory name, which apply stores as zoneStyleName and
		 * createZoneStyleVariantsPanel matches to reselect this variant.
		 */
		public String getTitle() {
			return factory.getName();
		}
	}
}
