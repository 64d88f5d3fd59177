/*
 * Copies the user's choice from a setup dialog's variants panel into the matching settings group
 * object. Each method asks the panel for its chosen variant and tests the variant's concrete class
 * in order. It copies that variant's values into the group's public fields and, for selector
 * groups, sets the group's PropertyType to FIXED, ATTRIBUTE, MAPPING or NONE. A null chosen
 * variant leaves the group untouched, and a variant of a class that is not tested raises a
 * RuntimeException naming that class. Groups are changed in place and nothing is returned.
 */
package com.welrania.via.gui.setupdialog;

import com.welrania.via.gui.setupdialog.group.AttributeGroup;
import com.welrania.via.gui.setupdialog.group.AttributesGroup;
import com.welrania.via.gui.setupdialog.group.ColorGroup;
import com.welrania.via.gui.setupdialog.group.FloatGroup;
import com.welrania.via.gui.setupdialog.group.FontGroup;
import com.welrania.via.gui.setupdialog.group.LabelGroup;
import com.welrania.via.gui.setupdialog.group.OptionGroup;
import com.welrania.via.gui.setupdialog.group.SelectorGroup;
import com.welrania.via.gui.setupdialog.panels.chart.AbstractChartAttributesTablePanel;
import com.welrania.via.gui.setupdialog.panels.color.AttributeColorVariant;
import com.welrania.via.gui.setupdialog.panels.color.FixedColorVariant;
import com.welrania.via.gui.setupdialog.panels.color.MappingColorVariant;
import com.welrania.via.gui.setupdialog.panels.color.NoColorVariant;
import com.welrania.via.gui.setupdialog.panels.floatnumber.AttributeNumberVariant;
import com.welrania.via.gui.setupdialog.panels.floatnumber.FixedNumberVariant;
import com.welrania.via.gui.setupdialog.panels.floatnumber.MappingNumberVariant;
import com.welrania.via.gui.setupdialog.panels.option.FixedOptionVariant;
import com.welrania.via.gui.setupdialog.panels.option.MappingOptionVariant;
import com.welrania.via.gui.setupdialog.panels.text.FontStyleVariant;
import com.welrania.via.gui.setupdialog.panels.text.LabelPosition;
import com.welrania.via.gui.setupdialog.panels.text.LabelVariant;
import com.welrania.via.gui.setupdialog.panels.transparency.AttributeTransparencyVariant;
import com.welrania.via.gui.setupdialog.panels.transparency.FixedTransparencyVariant;
import com.welrania.via.gui.setupdialog.panels.transparency.MappingTransparencyVariant;

import java.util.ArrayList;

public class ApplyVariantPanelSettings {

    /**
     * Only LabelVariant is accepted; its text parts replace the group's parts field and no
     * PropertyType is set.
     */
    public static void applyLabelVariantSettings(VariantsPanel attributeVariantsPanel, LabelGroup attributeGroup) {
        VariantPanel variant = attributeVariantsPanel.getChosenVariant();
        if (variant instanceof LabelVariant) {
            LabelVariant chosen = (LabelVariant) variant;
            attributeGroup.parts = chosen.getTextParts();
        } else if (variant != null) {
            // The message carries the unexpected class name, so a panel wired with the wrong kind
            // of variant fails at the first apply and the cause is visible in the exception.
            throw new RuntimeException("Unknown VariantPanel type was found: " + variant.getClass().toString());
        }
    }

    /**
     * A fixed choice stores the option and marks the group FIXED; a mapping choice stores the
     * mapping under its attribute name and marks it MAPPING. Switching to FIXED leaves earlier
     * entries in optionMappings in place.
     */
    public static void applySymbolVariantSettings(VariantsPanel symbolVariantsPanel, OptionGroup symbolGroup) {
        VariantPanel variant = symbolVariantsPanel.getChosenVariant();
        if (variant instanceof FixedOptionVariant) {
            FixedOptionVariant chosen = (FixedOptionVariant) variant;
            symbolGroup.optionFixed = chosen.getOption();
            symbolGroup.type = SelectorGroup.PropertyType.FIXED;
        } else if (variant instanceof MappingOptionVariant) {
            MappingOptionVariant chosen = (MappingOptionVariant) variant;
            // Mappings are keyed by attribute name, so choosing attribute B after A keeps A's
            // mapping in the map and only mappingAttributeName tells which one is active; choosing
            // A again replaces A's entry.
            symbolGroup.optionMappings.put(chosen.getAttributeName(), chosen.getOptionMapping());
            symbolGroup.mappingAttributeName = chosen.getAttributeName();
            symbolGroup.type = SelectorGroup.PropertyType.MAPPING;
        } else if (variant != null) {
            throw new RuntimeException("Unknown VariantPanel type was found: " + variant.getClass().toString());
        }
    }

    /**
     * NONE needs no values, so colorFixed, attributeAttributeName and colorMappings keep whatever
     * they held before.
     */
    public static void applyColorVariantSettings(VariantsPanel colorVariantsPanel, ColorGroup colorGroup) {
        VariantPanel variant = colorVariantsPanel.getChosenVariant();
        if (variant instanceof NoColorVariant) {
            colorGroup.type = SelectorGroup.PropertyType.NONE;
        } else if (variant instanceof FixedColorVariant) {
            FixedColorVariant chosen = (FixedColorVariant) variant;
            colorGroup.colorFixed = chosen.getColor();
            colorGroup.type = SelectorGroup.PropertyType.FIXED;
        } else if (variant instanceof AttributeColorVariant) {
            AttributeColorVariant chosen = (AttributeColorVariant) variant;
            // The ATTRIBUTE case records only the attribute name; colorFixed and colorMappings are
            // left as they were.
            colorGroup.attributeAttributeName = chosen.getAttributeName();
            colorGroup.type = SelectorGroup.PropertyType.ATTRIBUTE;
        } else if (variant instanceof MappingColorVariant) {
            MappingColorVariant chosen = (MappingColorVariant) variant;
            colorGroup.colorMappings.put(chosen.getAttributeName(), chosen.getColorMapping());
            colorGroup.mappingAttributeName = chosen.getAttributeName();
            colorGroup.type = SelectorGroup.PropertyType.MAPPING;
        } else if (variant != null) {
            throw new RuntimeException("Unknown VariantPanel type was found: " + variant.getClass().toString());
        }
    }

    public static void applyFloatVariantSettings(VariantsPanel floatVariantsPanel, FloatGroup floatGroup) {
        // NB applies the same settings to the transparency and number variants
        VariantPanel variant = floatVariantsPanel.getChosenVariant();
        // Number and transparency variants are tested in one chain and write the same FloatGroup
        // fields; the first matching instanceof decides the branch.
        if (variant instanceof FixedNumberVariant) {
            FixedNumberVariant chosen = (FixedNumberVariant) variant;
            // The panel's value is cast to float before it is stored in floatFixed.
            floatGroup.floatFixed = (float) chosen.getValue();
            floatGroup.type = SelectorGroup.PropertyType.FIXED;
        } else if (variant instanceof AttributeNumberVariant) {
            AttributeNumberVariant chosen = (AttributeNumberVariant) variant;
            floatGroup.attributeAttributeName = chosen.getAttributeName();
            floatGroup.type = SelectorGroup.PropertyType.ATTRIBUTE;
        } else if (variant instanceof MappingNumberVariant) {
            MappingNumberVariant chosen = (MappingNumberVariant) variant;
            // As with colors, the map is keyed by attribute name and only mappingAttributeName
            // marks the active entry.
            floatGroup.floatMappings.put(chosen.getAttributeName(), chosen.getFloatMapping());
            floatGroup.mappingAttributeName = chosen.getAttributeName();
            floatGroup.type = SelectorGroup.PropertyType.MAPPING;
        } else if (variant instanceof FixedTransparencyVariant) {
            FixedTransparencyVariant chosen = (FixedTransparencyVariant) variant;
            // Transparency goes into the same floatFixed field as a fixed number, so the group
            // cannot tell which kind of panel produced the value.
            floatGroup.floatFixed = (float) chosen.getTransparency();
            floatGroup.type = SelectorGroup.PropertyType.FIXED;
        } else if (variant instanceof AttributeTransparencyVariant) {
            AttributeTransparencyVariant chosen = (AttributeTransparencyVariant) variant;
            floatGroup.attributeAttributeName = chosen.getAttributeName();
            floatGroup.type = SelectorGroup.PropertyType.ATTRIBUTE;
        } else if (variant instanceof MappingTransparencyVariant) {
            MappingTransparencyVariant chosen = (MappingTransparencyVariant) variant;
            floatGroup.floatMappings.put(chosen.getAttributeName(), chosen.getFloatMapping());
            floatGroup.mappingAttributeName = chosen.getAttributeName();
            floatGroup.type = SelectorGroup.PropertyType.MAPPING;
        } else if (variant != null) {
            throw new RuntimeException("Unknown VariantPanel type was found: " + variant.getClass().toString());
        }
    }

    public static void applyAttributeVariantSettings(VariantsPanel variantsPanel, AttributeGroup attributeGroup) {
    }

    /**
     * Font name and size are copied together; no PropertyType is set, and FontStyleVariant is the
     * only accepted variant.
     */
    public static void applyFontVariantSettings(VariantsPanel fontVariantsPanel, FontGroup fontGroup) {
        VariantPanel variant = fontVariantsPanel.getChosenVariant();
        if (variant instanceof FontStyleVariant) {
            FontStyleVariant chosen = (FontStyleVariant) variant;
            fontGroup.fontName = chosen.getFontName();
            fontGroup.fontSize = chosen.getFontSize();
        } else if (variant != null) {
            throw new RuntimeException("Unknown VariantPanel type was found: " + variant.getClass().toString());
        }
    }

    /**
     * Follows the same steps as applySymbolVariantSettings, for an option group typed to
     * LabelPosition values.
     */
    public static void applyLabelPositionVariantSettings(VariantsPanel positionVariantsPanel,
            OptionGroup<LabelPosition> positionGroup) {
        VariantPanel variant = positionVariantsPanel.getChosenVariant();
        if (variant instanceof FixedOptionVariant) {
            FixedOptionVariant chosen = (FixedOptionVariant) variant;
            positionGroup.optionFixed = chosen.getOption();
            positionGroup.type = SelectorGroup.PropertyType.FIXED;
        } else if (variant instanceof MappingOptionVariant) {
            MappingOptionVariant chosen = (MappingOptionVariant) variant;
            positionGroup.optionMappings.put(chosen.getAttributeName(), chosen.getOptionMapping());
            positionGroup.mappingAttributeName = chosen.getAttributeName();
            positionGroup.type = SelectorGroup.PropertyType.MAPPING;
        } else if (variant != null) {
            throw new RuntimeException("Unknown VariantPanel type was found: " + variant.getClass().toString());
        }
    }

    /**
     * Unlike the other methods, this one tests the VariantsPanel itself rather than its chosen
     * variant; a null panel leaves the group unchanged.
     */
    public static void applyAttributesVariantSettings(VariantsPanel variantsPanel, AttributesGroup attributesGroup) {
        if (variantsPanel instanceof AbstractChartAttributesTablePanel) {
            ((AbstractChartAttributesTablePanel) variantsPanel).applyDataSettings();
            ((AbstractChartAttributesTablePanel) variantsPanel).checkForAttributeUpdates();
            // applyDataSettings and checkForAttributeUpdates run before this copy, so any change
            // they make to the panel's attributeSettings is included. The new ArrayList gives the
            // group its own list, so later adds or removes on the panel's list do not reach the
            // group, although the elements themselves are shared.
            attributesGroup.attributeSettings = new ArrayList<>(
                    ((AbstractChartAttributesTablePanel) variantsPanel).attributeSettings);
        } else if (variantsPanel != null) {
            throw new RuntimeException("Unknown VariantsPanel type was found: " + variantsPanel.getClass().toString());
        }
    }
}
