/*
 * Builds the setup dialog's VariantsPanel objects from saved group settings. Each factory method
 * creates only the variant panels its boolean flags allow, always in a fixed order. It seeds each
 * panel from the group (fixed value, attribute name, mapping provider), wraps them in one
 * VariantsPanel, and then selects the panel that matches group.type. The short overloads fill in
 * the flags: every variant is on, except the colour "no" variant, which is off. All methods are
 * static and keep no shared state, so each call works only on the group and attribute manager it
 * is given.
 */
package com.welrania.via.gui.setupdialog;

import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.gui.setupdialog.group.ColorGroup;
import com.welrania.via.gui.setupdialog.group.FloatGroup;
import com.welrania.via.gui.setupdialog.group.FontGroup;
import com.welrania.via.gui.setupdialog.group.LabelGroup;
import com.welrania.via.gui.setupdialog.group.OptionGroup;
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
import com.welrania.via.gui.setupdialog.panels.text.LabelPositionOptions;
import com.welrania.via.gui.setupdialog.panels.text.LabelVariant;
import com.welrania.via.gui.setupdialog.panels.transparency.AttributeTransparencyVariant;
import com.welrania.via.gui.setupdialog.panels.transparency.FixedTransparencyVariant;
import com.welrania.via.gui.setupdialog.panels.transparency.MappingTransparencyVariant;
import com.welrania.via.mapping.option.Option;
import com.welrania.via.utils.colors.ColorGradients;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stateless holder of static factories; nothing here is ever instantiated or cached, so every call
 * builds fresh panel objects.
 */
public class VariantsPanelCreator {

    /**
     * Wraps a single LabelVariant seeded with the group's text parts; with only one variant there
     * is nothing to choose, so setChosenVariant is not called.
     */
    public static VariantsPanel crateLabelVariantsPanel(String name, LabelGroup group, AttributesManager<?> attributes) {
        LabelVariant label = new LabelVariant(attributes);
        label.setTextParts(group.parts);

        return new VariantsPanel(name, label);
    }

    /**
     * Convenience overload that enables both the fixed and the mapping variant.
     */
    public static <T> VariantsPanel createRelationVariantsPanel(String name, OptionGroup group, AttributesManager<?> attributes, Collection<Option<T>> allOptions) {
        return createRelationVariantsPanel(name, group, attributes, allOptions, true, true);
    }

    /**
     * The locals stay null when their flag is false, so if group.type names a variant that was not
     * built, setChosenVariant receives null. What VariantsPanel does with that is decided inside
     * VariantsPanel. For example, with hasFixedVariant=false and type FIXED, null is passed.
     */
    public static <T> VariantsPanel createRelationVariantsPanel(String name, OptionGroup group, AttributesManager<?> attributes, Collection<Option<T>> allOptions, boolean hasFixedVariant, boolean hasMappingVariant) {
        FixedOptionVariant<?> fixedVariant = null;
        MappingOptionVariant<?> mappingVariant = null;

        List<VariantPanel> variantPanels = new ArrayList<>();

        if (hasFixedVariant) {
            // The fixed variant is titled "Style" while the mapping variant uses the panel name.
            // Each variant gets its own ArrayList copy of allOptions, so list changes in one do
            // not reach the other or the caller's collection.
            fixedVariant = new FixedOptionVariant<>("Style", new ArrayList<>(allOptions));
            fixedVariant.setOption(group.optionFixed);
            variantPanels.add(fixedVariant);
        }

        if (hasMappingVariant) {
            // The mapping provider comes from the group, so edits made in this panel work on the
            // group's provider object rather than on a new one.
            mappingVariant = new MappingOptionVariant<>(
                    attributes, group.getOptionMappingProvider(), new ArrayList<>(allOptions), name);
            mappingVariant.setAttributeName(group.mappingAttributeName);
            variantPanels.add(mappingVariant);
        }

        // The array holds as many elements as there are enabled variants (0 to 2), in the order
        // added: fixed first, then mapping.
        VariantsPanel variantsPanel = new VariantsPanel(
                name, variantPanels.toArray(new VariantPanel[0]));
        // Only FIXED and MAPPING are handled; any other group.type leaves setChosenVariant
        // uncalled.
        switch (group.type) {
            case FIXED:
                variantsPanel.setChosenVariant(fixedVariant);
                break;
            case MAPPING:
                variantsPanel.setChosenVariant(mappingVariant);
                break;
        }

        return variantsPanel;
    }

    /**
     * Convenience overload enabling both variants for the symbol panel.
     */
    public static <T> VariantsPanel createSymbolVariantsPanel(String name, OptionGroup group, AttributesManager<?> attributes, Collection<Option<T>> allOptions) {
        return createSymbolVariantsPanel(name, group, attributes, allOptions, true, true);
    }

    /**
     * Same construction as the relation panel; only the fixed variant's title differs ("Symbol").
     */
    public static <T> VariantsPanel createSymbolVariantsPanel(String name, OptionGroup group, AttributesManager<?> attributes, Collection<Option<T>> allOptions, boolean hasFixedVariant, boolean hasMappingVariant) {
        FixedOptionVariant<?> fixedVariant = null;
        MappingOptionVariant<?> mappingVariant = null;

        List<VariantPanel> variantPanels = new ArrayList<>();

        if (hasFixedVariant) {
            fixedVariant = new FixedOptionVariant<>("Symbol", new ArrayList<>(allOptions));
            fixedVariant.setOption(group.optionFixed);
            variantPanels.add(fixedVariant);
        }

        if (hasMappingVariant) {
            mappingVariant = new MappingOptionVariant<>(
                    attributes, group.getOptionMappingProvider(), new ArrayList<>(allOptions), name);
            mappingVariant.setAttributeName(group.mappingAttributeName);
            variantPanels.add(mappingVariant);
        }

        VariantsPanel variantsPanel = new VariantsPanel(
                name,
                variantPanels.toArray(new VariantPanel[0]));
        // As above, a type outside FIXED/MAPPING selects nothing explicitly.
        switch (group.type) {
            case FIXED:
                variantsPanel.setChosenVariant(fixedVariant);
                break;
            case MAPPING:
                variantsPanel.setChosenVariant(mappingVariant);
                break;
        }

        return variantsPanel;
    }

    /**
     * Convenience overload enabling both variants for the chart panel.
     */
    public static <T> VariantsPanel createChartVariantsPanel(String name, OptionGroup group, AttributesManager<?> attributes, Collection<Option<T>> allOptions) {
        return createChartVariantsPanel(name, group, attributes, allOptions, true, true);
    }

    /**
     * Same construction as the relation and symbol panels, with the fixed variant titled "Chart".
     */
    public static <T> VariantsPanel createChartVariantsPanel(String name, OptionGroup group, AttributesManager<?> attributes, Collection<Option<T>> allOptions, boolean hasFixedVariant, boolean hasMappingVariant) {
        FixedOptionVariant<?> fixedVariant = null;
        MappingOptionVariant<?> mappingVariant = null;

        List<VariantPanel> variantPanels = new ArrayList<>();

        if (hasFixedVariant) {
            fixedVariant = new FixedOptionVariant<>("Chart", new ArrayList<>(allOptions));
            fixedVariant.setOption(group.optionFixed);
            variantPanels.add(fixedVariant);
        }

        if (hasMappingVariant) {
            mappingVariant = new MappingOptionVariant<>(
                    attributes, group.getOptionMappingProvider(), new ArrayList<>(allOptions), name);
            mappingVariant.setAttributeName(group.mappingAttributeName);
            variantPanels.add(mappingVariant);
        }

        VariantsPanel variantsPanel = new VariantsPanel(
                name,
                variantPanels.toArray(new VariantPanel[0]));
        switch (group.type) {
            case FIXED:
                variantsPanel.setChosenVariant(fixedVariant);
                break;
            case MAPPING:
                variantsPanel.setChosenVariant(mappingVariant);
                break;
        }

        return variantsPanel;
    }

    /**
     * Defaults: the "no colour" variant is off, while the fixed, attribute and mapping variants
     * are on.
     */
    public static VariantsPanel createColorVariantsPanel(String name, ColorGroup group, AttributesManager<?> attributes, ColorGradients colorGradients) {
        return createColorVariantsPanel(name, group, attributes, colorGradients, false, true, true, true);
    }

    /**
     * Variants are added in the order none, fixed, attribute, mapping. With all four flags true
     * the array has 4 entries; with the defaults it has 3.
     */
    public static VariantsPanel createColorVariantsPanel(String name, ColorGroup group, AttributesManager<?> attributes, ColorGradients colorGradients, boolean hasNoVariant, boolean hasFixedVariant, boolean hasAttributeVariant, boolean hasMappingVariant) {
        NoColorVariant noVariant = null;
        FixedColorVariant fixedVariant = null;
        AttributeColorVariant attributeVariant = null;
        MappingColorVariant mappingVariant = null;

        List<VariantPanel> variantPanels = new ArrayList<>();

        if (hasNoVariant) {
            noVariant = new NoColorVariant();
            variantPanels.add(noVariant);
        }

        if (hasFixedVariant) {
            // The fixed colour is passed in through the constructor, unlike the option variants,
            // which take their value through a setter after construction.
            fixedVariant = new FixedColorVariant(name, group.colorFixed, true);
            variantPanels.add(fixedVariant);
        }

        if (hasAttributeVariant) {
            attributeVariant = new AttributeColorVariant(attributes);
            attributeVariant.setAttributeName(group.attributeAttributeName);
            variantPanels.add(attributeVariant);
        }

        if (hasMappingVariant) {
            // Only the mapping colour variant receives the colour gradients; the other colour
            // variants do not use them.
            mappingVariant = new MappingColorVariant(attributes, group.getColorMappingProvider(), true, colorGradients);
            mappingVariant.setAttributeName(group.mappingAttributeName);
            variantPanels.add(mappingVariant);
        }

        VariantsPanel variantsPanel = new VariantsPanel(
                name, variantPanels.toArray(new VariantPanel[0]));
        // No case selects noVariant, so even when it is built it is never chosen here. Each
        // handled type picks the matching local, which is null if its flag was false.
        switch (group.type) {
            case FIXED:
                variantsPanel.setChosenVariant(fixedVariant);
                break;
            case MAPPING:
                variantsPanel.setChosenVariant(mappingVariant);
                break;
            case ATTRIBUTE:
                variantsPanel.setChosenVariant(attributeVariant);
                break;
        }

        return variantsPanel;
    }

    /**
     * Convenience overload enabling the fixed, attribute and mapping number variants.
     */
    public static VariantsPanel createFloatVariantsPanel(String name, FloatGroup group, AttributesManager<?> attributes) {
        return createFloatVariantsPanel(name, group, attributes, true, true, true);
    }

    /**
     * The number panel follows the colour pattern without a "no" variant: fixed, attribute,
     * mapping, in that order.
     */
    public static VariantsPanel createFloatVariantsPanel(String name, FloatGroup group, AttributesManager<?> attributes, boolean hasFixedVariant, boolean hasAttributeVariant, boolean hasMappingVariant) {
        FixedNumberVariant fixedVariant = null;
        AttributeNumberVariant attributeVariant = null;
        MappingNumberVariant mappingVariant = null;

        List<VariantPanel> variantPanels = new ArrayList<>();

        if (hasFixedVariant) {
            // The fixed number is taken from group.floatFixed through the constructor.
            fixedVariant = new FixedNumberVariant(group.floatFixed);
            variantPanels.add(fixedVariant);
        }

        if (hasAttributeVariant) {
            attributeVariant = new AttributeNumberVariant(attributes);
            attributeVariant.setAttributeName(group.attributeAttributeName);
            variantPanels.add(attributeVariant);
        }

        if (hasMappingVariant) {
            // The attribute and mapping variants each keep their own attribute name
            // (attributeAttributeName and mappingAttributeName), so switching between them does
            // not overwrite the other's choice.
            mappingVariant = new MappingNumberVariant(attributes, group.getFloatMappingProvider());
            mappingVariant.setAttributeName(group.mappingAttributeName);
            variantPanels.add(mappingVariant);
        }

        VariantsPanel variantsPanel = new VariantsPanel(name, variantPanels.toArray(new VariantPanel[0]));
        // FIXED, MAPPING and ATTRIBUTE each select their own variant; any other type leaves the
        // choice unset.
        switch (group.type) {
            case FIXED:
                variantsPanel.setChosenVariant(fixedVariant);
                break;
            case MAPPING:
                variantsPanel.setChosenVariant(mappingVariant);
                break;
            case ATTRIBUTE:
                variantsPanel.setChosenVariant(attributeVariant);
                break;
        }

        return variantsPanel;
    }

    /**
     * Convenience overload enabling all three transparency variants. It reads the same FloatGroup
     * fields as the number panel.
     */
    public static VariantsPanel createTransparencyVariantsPanel(String name, FloatGroup group, AttributesManager<?> attributes) {
        return createTransparencyVariantsPanel(name, group, attributes, true, true, true);
    }

    /**
     * The construction mirrors createFloatVariantsPanel, but it uses the transparency variant
     * classes.
     */
    public static VariantsPanel createTransparencyVariantsPanel(String name, FloatGroup group, AttributesManager<? extends Attribute> attributes, boolean hasFixedVariant, boolean hasAttributeVariant, boolean hasMappingVariant) {
        FixedTransparencyVariant fixedVariant = null;
        AttributeTransparencyVariant attributeVariant = null;
        MappingTransparencyVariant mappingVariant = null;

        List<VariantPanel> variantPanels = new ArrayList<>();

        if (hasFixedVariant) {
            // The constructor gets the panel name and a fixed int constant. The stored
            // transparency is then applied with setTransparency rather than passed to the
            // constructor.
            fixedVariant = new FixedTransparencyVariant(name, 0xff000000);
            fixedVariant.setTransparency(group.floatFixed);
            variantPanels.add(fixedVariant);
        }

        if (hasAttributeVariant) {
            attributeVariant = new AttributeTransparencyVariant(attributes);
            attributeVariant.setAttributeName(group.attributeAttributeName);
            variantPanels.add(attributeVariant);
        }

        if (hasMappingVariant) {
            // This reuses the group's float mapping provider, the same one the number panel's
            // mapping variant would get for this group.
            mappingVariant = new MappingTransparencyVariant(attributes, group.getFloatMappingProvider());
            mappingVariant.setAttributeName(group.mappingAttributeName);
            variantPanels.add(mappingVariant);
        }

        VariantsPanel variantsPanel = new VariantsPanel(name, variantPanels.toArray(new VariantPanel[0]));
        // The selection rules are the same as in the number panel.
        switch (group.type) {
            case FIXED:
                variantsPanel.setChosenVariant(fixedVariant);
                break;
            case MAPPING:
                variantsPanel.setChosenVariant(mappingVariant);
                break;
            case ATTRIBUTE:
                variantsPanel.setChosenVariant(attributeVariant);
                break;
        }

        return variantsPanel;
    }

    /**
     * A single FontStyleVariant; hasFontSize is passed to its constructor. The group's font name
     * and size are then applied, so there is nothing to choose between.
     */
    public static VariantsPanel createFontVariantsPanel(String name, FontGroup group, AttributesManager<? extends Attribute> attributes, boolean hasFontSize) {
        FontStyleVariant fontStyle = new FontStyleVariant(hasFontSize);
        fontStyle.setFontName(group.fontName);
        fontStyle.setFontSize(group.fontSize);

        return new VariantsPanel(name, fontStyle);
    }

    /**
     * Typed to LabelPosition, so the option list is the fixed LabelPositionOptions.ALL_OPTIONS
     * instead of one supplied by the caller.
     */
    public static VariantsPanel createAlignmentVariantsPanel(String name, OptionGroup<LabelPosition> group, AttributesManager<? extends Attribute> attributes, boolean hasFixedVariant, boolean hasMappingVariant) {
        FixedOptionVariant<LabelPosition> fixedVariant = null;
        MappingOptionVariant<LabelPosition> mappingVariant = null;

        List<VariantPanel> variantPanels = new ArrayList<>();

        if (hasFixedVariant) {
            // The fixed variant is titled with the panel name. Both variants are given the same
            // ALL_OPTIONS object, not separate copies as in the generic option panels.
            fixedVariant = new FixedOptionVariant<>(name, LabelPositionOptions.ALL_OPTIONS);
            fixedVariant.setOption(group.optionFixed);
            variantPanels.add(fixedVariant);
        }

        if (hasMappingVariant) {
            // The mapping variant's title is the literal "Label Position", not the name parameter
            // used elsewhere.
            mappingVariant = new MappingOptionVariant<>(
                    attributes, group.getOptionMappingProvider(), LabelPositionOptions.ALL_OPTIONS, "Label Position");
            mappingVariant.setAttributeName(group.mappingAttributeName);
            variantPanels.add(mappingVariant);
        }

        VariantsPanel variantsPanel = new VariantsPanel(
                name,
                variantPanels.toArray(new VariantPanel[0]));
        // As in the other option panels, only FIXED and MAPPING are selected, and a disabled
        // variant's null local would be passed.
        switch (group.type) {
            case FIXED:
                variantsPanel.setChosenVariant(fixedVariant);
                break;
            case MAPPING:
                variantsPanel.setChosenVariant(mappingVariant);
                break;
        }

        return variantsPanel;
    }
}
