/*
 * Builds the households setup dialog from the layer's shared display settings and writes the
 * user's choices back into them. The constructor seeds each panel from a settings group: location,
 * symbol style, colour, transparency, size and rotation. It then adds an optional labels section
 * and an attributes section for managing and adding attributes. apply() copies every panel back
 * into the matching group in the same settings object and then calls layer.dataChanged(). apply()
 * runs from the Apply button and again after an OK close. showDialog returns this, so a caller can
 * chain dispose().
 */
package com.welrania.via.layers.households;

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
import com.welrania.via.utils.colors.ColorGradients;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

class HouseholdsSetupDialog {
	private final HouseholdsLayer layer;
	private final SetupDialog dlg;
	/**
	 * Kept for reference only; the households panels are read back through their own VariantsPanel
	 * fields in apply().
	 */
	private final PropertyPanel households;
	private final LocationPanel locationPanel;
	private final VariantsPanel householdsLocation;
	private final VariantsPanel householdsSymbols;
	private final VariantsPanel householdsColor;
	private final VariantsPanel householdsTransparency;
	private final VariantsPanel householdsSize;
	private final VariantsPanel householdsRotation;
	/**
	 * Holds the checkbox for the optional labels section; apply() reads its useIt() state into
	 * showHouseholdLabels.
	 */
	private final PropertyPanel householdsLabels;
	private final VariantsPanel householdsLabelsText;
	private final VariantsPanel householdsLabelsColor;
	private final VariantsPanel householdsLabelsBackgroundColor;
	private final VariantsPanel householdsLabelsTransparency;
	private final VariantsPanel householdsLabelsFont;
	private final VariantsPanel householdsLabelsSize;
	private final VariantsPanel householdsLabelsPosition;
	private final AbsoluteLabelSizeOptionPanel householdsLabelSizeOptions;
	private final AttributesManagerVariant attributes;

	HouseholdsSetupDialog(HouseholdsLayer layer) {
		this.layer = layer;

		// The panels are filled from this object, and apply() writes into the same instance, so
		// the layer sees changes only when apply() runs.
		final HouseholdsDisplaySettingsData displaySettingsData = this.layer.displaySettingsData;

		dlg = new SetupDialog("Households", true, "households:setup");
		// Apply can be pressed many times while the dialog is open; each press overwrites all of
		// the settings and notifies the layer again.
		dlg.getApplyButton().addActionListener(e -> apply());

		// One gradient collection is looked up from the model registry and shared by all of the
		// colour panels below.
		final ColorGradients colorGradients = layer.getModel().registry().find(ColorGradients.class);
		final AttributesManager<?> attributes = layer.attributes();

		locationPanel = new LocationPanel(layer.attributes());
		householdsLocation = new VariantsPanel("Location", new VariantPanel[] {locationPanel});
		// Preselects the attributes whose names are stored in the settings, so reopening the
		// dialog shows the previous choice.
		locationPanel.setXAttribute(attributes.getAttributeByName(displaySettingsData.xAttributeName));
		locationPanel.setYAttribute(attributes.getAttributeByName(displaySettingsData.yAttributeName));

		householdsSymbols = VariantsPanelCreator.createSymbolVariantsPanel("Style", displaySettingsData.householdSymbolGroup,
				attributes, SymbolPainterOptions.getAllAsOptions());

		householdsColor = VariantsPanelCreator.createColorVariantsPanel("Color", displaySettingsData.householdColorGroup, attributes,
				colorGradients, false, true, false, true);

		householdsTransparency = VariantsPanelCreator.createTransparencyVariantsPanel("Transparency",
				displaySettingsData.householdTransparencyGroup, attributes, true, false, true);

		householdsSize = VariantsPanelCreator.createFloatVariantsPanel("Size", displaySettingsData.householdSizeGroup, attributes,
				true, false, true);

		householdsRotation = VariantsPanelCreator.createFloatVariantsPanel("Rotation",
				displaySettingsData.householdRotationGroup, attributes, true, false, true);

		households = dlg.addProperty("Households", new VariantsPanel[] {householdsLocation, householdsSymbols, householdsColor,
				householdsTransparency, householdsSize, householdsRotation});

		householdsLabelsText = VariantsPanelCreator.crateLabelVariantsPanel("Text", displaySettingsData.householdLabelTextGroup,
				attributes);

		householdsLabelsColor = VariantsPanelCreator.createColorVariantsPanel("Color", displaySettingsData.householdLabelColorGroup,
				attributes, colorGradients, false, true, false, true);

		householdsLabelsTransparency = VariantsPanelCreator.createTransparencyVariantsPanel("Transparency",
				displaySettingsData.householdLabelTransparencyGroup, attributes, true, false, true);

		householdsLabelsBackgroundColor = VariantsPanelCreator.createColorVariantsPanel("Background",
				displaySettingsData.householdLabelBackgroundColorGroup, attributes, colorGradients, true, true, false, false);

		householdsLabelsFont = VariantsPanelCreator.createFontVariantsPanel("Font", displaySettingsData.householdLabelFontGroup,
				attributes, false);

		householdsLabelsSize = VariantsPanelCreator.createFloatVariantsPanel("Size",
				displaySettingsData.householdLabelSizeGroup, attributes, true, true, true);

		householdsLabelsPosition = VariantsPanelCreator.createAlignmentVariantsPanel("Position",
				displaySettingsData.householdLabelPositionGroup, attributes, true, true);

		// The options panel belongs to the label size variant, but its three values are stored in
		// separate settings fields and are copied back by hand at the end of apply().
		householdsLabelSizeOptions = new AbsoluteLabelSizeOptionPanel();
		householdsLabelsSize.setOptionsPanel(householdsLabelSizeOptions);
		householdsLabelSizeOptions.setScaleWithZoom(displaySettingsData.labelScaleWithZoom);
		householdsLabelSizeOptions.setUseLowerLimit(displaySettingsData.labelScaleWithZoomUseLowerLimit);
		householdsLabelSizeOptions.setLowerLimit(displaySettingsData.labelScaleWithZoomLowerLimit);

		// The checkbox starts from showHouseholdLabels, and its state decides whether the label
		// panels take effect.
		this.householdsLabels = dlg.addOptionalProperty("Household Labels", layer.displaySettingsData.showHouseholdLabels,
				new VariantsPanel[] {householdsLabelsText, householdsLabelsColor, householdsLabelsTransparency,
						householdsLabelsBackgroundColor, householdsLabelsFont, householdsLabelsSize, householdsLabelsPosition})
								.setCheckboxTitle("Show Household Labels");

		// The raw cast drops the wildcard of AttributesManager<?> so that the manager can be
		// passed to a constructor that expects a concretely typed manager.
		this.attributes = new AttributesManagerVariant((AttributesManager) attributes);
		final VariantsPanel attributesPanel = new VariantsPanel("Manage", new VariantPanel[] {this.attributes});

		// Copies the factories into a new list, so the add panel works on its own list rather than
		// on the collection the layer returned.
		List<AttributeFactory> attributeFactories = new ArrayList<>(layer.getHouseholdAttributeFactories());
		final AddAttributesVariant addPanel = new AddAttributesVariant(attributeFactories, (AttributesManager) attributes);
		final VariantsPanel addAttributesPanel = new VariantsPanel("Add…", new VariantPanel[] {addPanel});

		dlg.addProperty("Household Attributes", new VariantsPanel[] {attributesPanel, addAttributesPanel});

		// Sets a floor of 640 by 460 pixels so the property panels and variant lists stay usable
		// when the window is shrunk.
		dlg.setMinimumSize(new Dimension(640, 460));

	}

	/**
	 * Once showDialog returns, an OK result runs apply() once more, so the settings are saved even
	 * if Apply was never pressed.
	 */
	public HouseholdsSetupDialog showDialog() {
		dlg.showDialog();
		if (dlg.isOk()) {
			apply();
		}

		return this;
	}

	/**
	 * Writes every panel back in the same order the constructor built them, then notifies the
	 * layer once at the end.
	 */
	private void apply() {
		HouseholdsDisplaySettingsData displaySettingsData = layer.displaySettingsData;
		// The X and Y names are read from the current selection; an empty chooser leaves the
		// stored name as it is.
		if (locationPanel.getXAttribute() != null) {
			displaySettingsData.xAttributeName = locationPanel.getXAttribute().getName();
		}
		if (locationPanel.getYAttribute() != null) {
			displaySettingsData.yAttributeName = locationPanel.getYAttribute().getName();
		}

		ApplyVariantPanelSettings.applySymbolVariantSettings(householdsSymbols,
				displaySettingsData.householdSymbolGroup);

		ApplyVariantPanelSettings.applyColorVariantSettings(householdsColor, displaySettingsData.householdColorGroup);

		ApplyVariantPanelSettings.applyFloatVariantSettings(householdsTransparency,
				displaySettingsData.householdTransparencyGroup);

		ApplyVariantPanelSettings.applyFloatVariantSettings(householdsSize,
				displaySettingsData.householdSizeGroup);

		ApplyVariantPanelSettings.applyFloatVariantSettings(householdsRotation,
				displaySettingsData.householdRotationGroup);

		// The label groups below are written even when the checkbox is off, so the label settings
		// survive while labels are hidden.
		displaySettingsData.showHouseholdLabels = householdsLabels.useIt();
		ApplyVariantPanelSettings.applyLabelVariantSettings(householdsLabelsText,
				displaySettingsData.householdLabelTextGroup);

		ApplyVariantPanelSettings.applyColorVariantSettings(householdsLabelsColor, displaySettingsData.householdLabelColorGroup);

		ApplyVariantPanelSettings.applyFloatVariantSettings(householdsLabelsTransparency,
				displaySettingsData.householdLabelTransparencyGroup);

		ApplyVariantPanelSettings.applyColorVariantSettings(householdsLabelsBackgroundColor,
				displaySettingsData.householdLabelBackgroundColorGroup);

		ApplyVariantPanelSettings.applyFontVariantSettings(householdsLabelsFont, displaySettingsData.householdLabelFontGroup);

		ApplyVariantPanelSettings.applyFloatVariantSettings(householdsLabelsSize, displaySettingsData.householdLabelSizeGroup);

		ApplyVariantPanelSettings.applyLabelPositionVariantSettings(householdsLabelsPosition,
				displaySettingsData.householdLabelPositionGroup);

		// These three values come from the options panel attached to the label size variant, not
		// from the size panel itself.
		displaySettingsData.labelScaleWithZoom = householdsLabelSizeOptions.isScaleWithZoom();
		displaySettingsData.labelScaleWithZoomUseLowerLimit = householdsLabelSizeOptions.isUseLowerLimit();
		displaySettingsData.labelScaleWithZoomLowerLimit = householdsLabelSizeOptions.getLowerLimit();

		// This call comes last so that the layer reacts only after every settings field has been
		// updated.
		layer.dataChanged();
	}

	/**
	 * Releases the underlying SetupDialog; SettingsPanel calls this directly after showDialog().
	 */
	public void dispose() {
		dlg.dispose();
	}

}
