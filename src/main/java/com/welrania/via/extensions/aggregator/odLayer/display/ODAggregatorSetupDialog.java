/*
 * Builds the relation and relation-label sections of the OD aggregator's setup dialog and writes
 * the user's choices back into the layer's ODAggregatorDisplaySettingsData. The constructor
 * installs an OD-specific attributes table. construct() lets the base class build the dialog, then
 * adds two optional property groups whose variant panels are each bound to one group of the
 * display settings. additionalApply() reads those same panels back into the same groups, so
 * construct() has to run first; every panel field stays null until then. The relation attribute
 * panel lists attributes from the OD attributes manager, while all other panels list attributes
 * from the relation attributes manager.
 */
package com.welrania.via.extensions.aggregator.odLayer.display;

import com.welrania.via.extensions.aggregator.common.display.AbstractAggregatorSetupDialog;
import com.welrania.via.extensions.aggregator.odLayer.ODAggregatorDisplaySettingsData;
import com.welrania.via.extensions.aggregator.odLayer.ODAggregatorLayer;
import com.welrania.via.extensions.aggregator.odLayer.attributes.ODAggregatorAttribute;
import com.welrania.via.extensions.aggregator.odLayer.attributes.ODAggregatorAttributesManager;
import com.welrania.via.extensions.aggregator.odLayer.attributes.RelationAttributesManager;
import com.welrania.via.extensions.aggregator.odLayer.dataSettings.ODAttributesTablePanel;
import com.welrania.via.extensions.aggregator.odLayer.dataSettings.RelationDisplayOptions;
import com.welrania.via.extensions.aggregator.odLayer.dataSettings.RelationDisplaySettings;
import com.welrania.via.gui.setupdialog.ApplyVariantPanelSettings;
import com.welrania.via.gui.setupdialog.PropertyPanel;
import com.welrania.via.gui.setupdialog.SetupDialog;
import com.welrania.via.gui.setupdialog.VariantPanel;
import com.welrania.via.gui.setupdialog.VariantsPanel;
import com.welrania.via.gui.setupdialog.VariantsPanelCreator;
import com.welrania.via.gui.setupdialog.panels.AbsoluteLabelSizeOptionPanel;
import com.welrania.via.gui.setupdialog.panels.floatnumber.AttributeNumberVariant;

public class ODAggregatorSetupDialog extends AbstractAggregatorSetupDialog {

	/**
	 * Panels created in construct() and read back in additionalApply(); each stays null until
	 * construct() has run.
	 */
	private PropertyPanel relationPanel = null;
	private VariantsPanel relationAttribute = null;
	private VariantsPanel relationStyle = null;
	private VariantsPanel relationColor = null;
	private VariantsPanel relationTransparency = null;
	private VariantsPanel relationWidth = null;
	private VariantsPanel relationFilter = null;
	/**
	 * Kept apart from its panel so additionalApply() can call apply() on it directly, since it is
	 * not written back through ApplyVariantPanelSettings.
	 */
	private RelationDisplaySettings relationFilterVariant = null;
	private VariantsPanel relationOptions = null;
	private RelationDisplayOptions relationOptionsVariant = null;

	private PropertyPanel relationLabel = null;
	private VariantsPanel relationLabelValue = null;
	private VariantsPanel relationLabelColor = null;
	private VariantsPanel relationLabelBackgroundColor = null;
	private VariantsPanel relationLabelTransparency = null;
	private VariantsPanel relationLabelStyle = null;
	private VariantsPanel relationLabelSize = null;
	/**
	 * Kept so the three zoom-scaling values seeded in construct() can be read back in
	 * additionalApply().
	 */
	private AbsoluteLabelSizeOptionPanel relationLabelSizeOptions = null;

	/**
	 * Replaces the inherited attributesTable with an ODAttributesTablePanel;
	 * reloadAttributesTableDataSettings() casts the field to that type and depends on this
	 * assignment.
	 */
	public ODAggregatorSetupDialog(ODAggregatorLayer layer) {
		super(layer);
		this.attributesTable = new ODAttributesTablePanel(layer);
	}

	@Override
	protected void reloadAttributesTableDataSettings() {
		((ODAttributesTablePanel)this.attributesTable).reloadDataSettings();
	}

	@Override
	protected SetupDialog construct() {
		// The base dialog is built first so the relation groups are added to it afterwards.
		SetupDialog dlg = super.construct();
		// The cast assumes this.layer holds an ODAggregatorLayer, the type the constructor takes.
		ODAggregatorLayer layer = (ODAggregatorLayer)this.layer;
		ODAggregatorDisplaySettingsData odDisplaySettingsData = layer.getDisplaySettingsData();
		RelationAttributesManager relationAttributes = layer.getRelationAttributesManager();
		ODAggregatorAttributesManager odAttributes = layer.getODAttributesManager();

		// Only this panel draws on the OD attributes manager; additionalApply() looks the chosen
		// attribute name up in that same manager to refresh the thresholds.
		relationAttribute = VariantsPanelCreator.createFloatVariantsPanel("Attribute",
				                                                          odDisplaySettingsData.relationAttributeGroup,
				                                                          odAttributes,
				                                                          false, true, false);
		// Every style the settings know of is offered, with relation attributes available for
		// attribute-driven variants.
		relationStyle = VariantsPanelCreator.createRelationVariantsPanel("Style",
						                                                 odDisplaySettingsData.relationOptionGroup,
						                                                 relationAttributes,
						                                                 odDisplaySettingsData.getAllRelationStyles());
		relationColor = VariantsPanelCreator.createColorVariantsPanel("Color",
				                                                      odDisplaySettingsData.relationColorGroup,
				                                                      relationAttributes,
				                                                      colorGradients,
				                                                      false, true, true, true);
		relationTransparency = VariantsPanelCreator.createTransparencyVariantsPanel("Transparency",
				                                                                          odDisplaySettingsData.relationTransparencyGroup,
				                                                                          relationAttributes,
				                                                                          true, true, true);
		relationWidth = VariantsPanelCreator.createFloatVariantsPanel("Width",
				odDisplaySettingsData.relationWidthGroup,
				relationAttributes,
				true, true, true);

		// The filter and options variants wrap the existing settings objects instead of a group;
		// their state is written back by their own apply() methods.
		relationFilterVariant = new RelationDisplaySettings(odDisplaySettingsData.relationSettings);
		relationFilter = new VariantsPanel("Filter", relationFilterVariant);
		relationOptionsVariant = new RelationDisplayOptions(odDisplaySettingsData);
		relationOptions = new VariantsPanel("Options", relationOptionsVariant);

		// The checkbox starts from showRelation, and relationPanel.useIt() is read back into that
		// flag on apply.
		relationPanel  = dlg.addOptionalProperty("Relations", odDisplaySettingsData.showRelation,
						                         relationAttribute, relationFilter, relationStyle, relationColor, relationTransparency, relationWidth, relationOptions)
						                .setCheckboxTitle("Show Relations");

		relationLabelValue = VariantsPanelCreator.crateLabelVariantsPanel("Text",
						                                                  odDisplaySettingsData.relationLabelTextGroup,
						                                                  relationAttributes);

		relationLabelColor = VariantsPanelCreator.createColorVariantsPanel("Color",
										                               odDisplaySettingsData.relationLabelColorGroup,
										                               relationAttributes,
										                               colorGradients,
										                               false, true, false, true);

		relationLabelBackgroundColor = VariantsPanelCreator.createColorVariantsPanel("Background",
				                                                                   odDisplaySettingsData.relationLabelBackgroundColorGroup,
				                                                                   relationAttributes,
				                                                                   colorGradients,
				                                                                   true, true, false, false);
		relationLabelTransparency = VariantsPanelCreator.createTransparencyVariantsPanel("Transparency",
						                                                                odDisplaySettingsData.relationLabelTransparencyGroup,
						                                                                relationAttributes,
						                                                                true, false, true);
		relationLabelStyle = VariantsPanelCreator.createFontVariantsPanel("Font",
				                                                          odDisplaySettingsData.relationLabelFontGroup,
				                                                          relationAttributes,
				                                                          false);
		relationLabelSize = VariantsPanelCreator.createFloatVariantsPanel("Size",
				                                                          odDisplaySettingsData.relationLabelSizeGroup,
				                                                          relationAttributes,
				                                                          true, true, true);
		// The size panel gets an options panel, assigned to the field in the same expression and
		// then seeded with the stored scale-with-zoom flag, lower-limit flag and lower limit.
		relationLabelSize.setOptionsPanel(relationLabelSizeOptions = new AbsoluteLabelSizeOptionPanel());
		relationLabelSizeOptions.setScaleWithZoom(odDisplaySettingsData.relationLabelScaleWithZoom);
		relationLabelSizeOptions.setUseLowerLimit(odDisplaySettingsData.relationLabelScaleWithZoomUseLowerLimit);
		relationLabelSizeOptions.setLowerLimit(odDisplaySettingsData.relationLabelScaleWithZoomLowerLimit);
		relationLabel = dlg.addOptionalProperty("Relation Labels", odDisplaySettingsData.showRelationLabel,
				                                relationLabelValue, relationLabelColor, relationLabelBackgroundColor,
				                                relationLabelTransparency, relationLabelStyle, relationLabelSize)
		                .setCheckboxTitle("Show Relation Labels");
		return dlg;
	}

	/**
	 * Copies panel state into the display settings: relation flag and filter first, then
	 * thresholds and options, then the relation groups, then the label groups and the zoom-scaling
	 * values.
	 */
	@Override
	protected void additionalApply() {
		
		ODAggregatorLayer layer = (ODAggregatorLayer)this.layer;
		ODAggregatorDisplaySettingsData odDisplaySettingsData = layer.getDisplaySettingsData();
		odDisplaySettingsData.showRelation = relationPanel.useIt();
		// The cast assumes the relation attribute panel's chosen variant is an
		// AttributeNumberVariant; only its attribute name is used.
		String attributeName = ((AttributeNumberVariant) relationAttribute.getChosenVariant()).getAttributeName();
		ODAggregatorAttributesManager odAttributes = layer.getODAttributesManager();
		// The filter panel writes its state into relationSettings before the thresholds on that
		// same object are refreshed below.
		relationFilterVariant.apply();
		ODAggregatorAttribute attribute = odAttributes.getAttributeByName(attributeName);
		// A name that the OD attributes manager does not resolve leaves nothing to take thresholds
		// from, so they are reset instead.
		if (attribute != null) {
			odDisplaySettingsData.relationSettings.fetchThresholds(attribute);
		} else {
			odDisplaySettingsData.relationSettings.resetTresholds();
		}
		relationOptionsVariant.apply();

		// Each panel is written into the very group it was built from in construct(); the style
		// panel goes through the symbol variant routine.
		ApplyVariantPanelSettings.applyFloatVariantSettings(relationAttribute, odDisplaySettingsData.relationAttributeGroup);
		ApplyVariantPanelSettings.applySymbolVariantSettings(relationStyle, odDisplaySettingsData.relationOptionGroup);
		ApplyVariantPanelSettings.applyColorVariantSettings(relationColor, odDisplaySettingsData.relationColorGroup);
		ApplyVariantPanelSettings.applyFloatVariantSettings(relationTransparency, odDisplaySettingsData.relationTransparencyGroup);
		ApplyVariantPanelSettings.applyFloatVariantSettings(relationWidth, odDisplaySettingsData.relationWidthGroup);

		// The label section's checkbox state becomes showRelationLabel, mirroring the relation
		// flag above.
		odDisplaySettingsData.showRelationLabel = relationLabel.useIt();
		ApplyVariantPanelSettings.applyLabelVariantSettings(relationLabelValue, odDisplaySettingsData.relationLabelTextGroup);
		ApplyVariantPanelSettings.applyColorVariantSettings(relationLabelColor, odDisplaySettingsData.relationLabelColorGroup);
		ApplyVariantPanelSettings.applyColorVariantSettings(relationLabelBackgroundColor, odDisplaySettingsData.relationLabelBackgroundColorGroup);
		ApplyVariantPanelSettings.applyFloatVariantSettings(relationLabelTransparency, odDisplaySettingsData.relationLabelTransparencyGroup);
		ApplyVariantPanelSettings.applyFontVariantSettings(relationLabelStyle, odDisplaySettingsData.relationLabelFontGroup);
		ApplyVariantPanelSettings.applyFloatVariantSettings(relationLabelSize, odDisplaySettingsData.relationLabelSizeGroup);

		// These three values come from the options panel attached to the label size panel, not
		// from a group.
		odDisplaySettingsData.relationLabelScaleWithZoom = relationLabelSizeOptions.isScaleWithZoom();
		odDisplaySettingsData.relationLabelScaleWithZoomUseLowerLimit = relationLabelSizeOptions.isUseLowerLimit();
		odDisplaySettingsData.relationLabelScaleWithZoomLowerLimit = relationLabelSizeOptions.getLowerLimit();
	}
}
