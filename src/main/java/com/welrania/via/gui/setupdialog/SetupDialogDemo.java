/*
 * Builds a sample setup dialog from stub providers and prints the fill colour variant that is
 * chosen when the dialog ends with OK. Four anonymous providers each answer only for the attribute
 * names "Type" and "Duration", returning a discrete mapping for the first, a numeric one for the
 * second and null for any other name. The variants receive these providers together with one
 * shared attributes manager and one colour gradient registry. Point, Fill, Line and an optional
 * Label property are registered before showDialog, and the fillColor reference is kept so that its
 * selection can be read afterwards.
 */
package com.welrania.via.gui.setupdialog;

import com.welrania.via.data.attributes.DefaultAttributesManager;
import com.welrania.via.gui.setupdialog.panels.color.AttributeColorVariant;
import com.welrania.via.gui.setupdialog.panels.color.FixedColorVariant;
import com.welrania.via.gui.setupdialog.panels.color.FourColorsVariant;
import com.welrania.via.gui.setupdialog.panels.color.MappingColorVariant;
import com.welrania.via.gui.setupdialog.panels.floatnumber.AttributeNumberVariant;
import com.welrania.via.gui.setupdialog.panels.floatnumber.FixedNumberVariant;
import com.welrania.via.gui.setupdialog.panels.floatnumber.MappingNumberVariant;
import com.welrania.via.gui.setupdialog.panels.option.FixedOptionVariant;
import com.welrania.via.gui.setupdialog.panels.option.MappingOptionVariant;
import com.welrania.via.gui.setupdialog.panels.text.LabelVariant;
import com.welrania.via.gui.setupdialog.panels.transparency.AttributeTransparencyVariant;
import com.welrania.via.gui.setupdialog.panels.transparency.FixedTransparencyVariant;
import com.welrania.via.gui.setupdialog.panels.transparency.MappingTransparencyVariant;
import com.welrania.via.gui.setupdialog.providers.ColorMappingProvider;
import com.welrania.via.gui.setupdialog.providers.FloatMappingProvider;
import com.welrania.via.gui.setupdialog.providers.OptionMappingProvider;
import com.welrania.via.mapping.color.ColorMapping;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;
import com.welrania.via.mapping.floatnumber.FloatMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;
import com.welrania.via.mapping.option.DiscreteOptionMapping;
import com.welrania.via.mapping.option.NumericOptionMapping;
import com.welrania.via.mapping.option.Option;
import com.welrania.via.mapping.option.OptionMapping;
import com.welrania.via.utils.colors.ColorGradients;
import com.welrania.via.utils.colors.DefaultNumericColorMappings;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;

/**
 * A demo of the setup dialog.
 *
 */
public class SetupDialogDemo {

    public static void main(String[] args) {
        // Everything runs inside one try block, so an exception in any constructor stops the build
        // and only prints its stack trace.
        try {
            // This is normally a DataManager
            final DefaultAttributesManager attributes = new DefaultAttributesManager();

            // Some options
            final Option<Object> opt1 = new Option<Object>(null, "Option 1", new Object());
            final Option<Object> opt2 = new Option<Object>(null, "Option 2", new Object());
            final Option<Object> opt3 = new Option<Object>(null, "Option 3", new Object());
            
            // These same three instances feed both the fixed option list and the option mapping
            // below.
            List<Option<Object>> allOptions = new ArrayList<>();
            allOptions.add(opt1);
            allOptions.add(opt2);
            allOptions.add(opt3);
            
            // This should be provided by a painter
            ColorMappingProvider colors = new ColorMappingProvider() {
                @Override
                public ColorMapping getColorsForAttribute(String attributeName) {
                    // Only "Type" and "Duration" get a mapping; any other name, including null,
                    // reaches the final return of null.
                    if ("Type".equals(attributeName)) {
                        DiscreteColorMapping mapping = new DiscreteColorMapping();
                        // The three string patterns map to red, blue and green, stored as packed
                        // RGB ints from Color.getRGB.
                        mapping.addMapping("a*", Color.RED.getRGB());
                        mapping.addMapping("b*", Color.BLUE.getRGB());
                        mapping.addMapping("*", Color.GREEN.getRGB());
                        return mapping;
                    } else if ("Duration".equals(attributeName)) {
                        NumericColorMapping mapping = new NumericColorMapping();
                        // The numeric keys 0, 10 and 20 are paired with red, blue and green.
                        mapping.addColor(0d, Color.RED.getRGB());
                        mapping.addColor(10d, Color.BLUE.getRGB());
                        mapping.addColor(20d, Color.GREEN.getRGB());
                        return mapping;
                    }
                    return null;
                }
            };

            // This should be provided by a painter
            FloatMappingProvider transparencies = new FloatMappingProvider() {
                @Override
                public FloatMapping getFloatMappingForAttribute(String attributeName) {
                    if ("Type".equals(attributeName)) {
                        DiscreteFloatMapping mapping = new DiscreteFloatMapping();
                        // The transparency values for the three patterns run 0, 50 and 100.
                        mapping.addMapping("a*", 0f);
                        mapping.addMapping("b*", 50f);
                        mapping.addMapping("*", 100f);
                        return mapping;
                    } else if ("Duration".equals(attributeName)) {
                        NumericFloatMapping mapping = new NumericFloatMapping();
                        // Duration keys 0, 10 and 20 map to transparency values 0, 50 and 100.
                        mapping.addMapping(0d, 0f);
                        mapping.addMapping(10d, 50f);
                        mapping.addMapping(20d, 100f);
                        return mapping;
                    }
                    return null;
                }
            };

            // This should be provided by a painter
            FloatMappingProvider doubles = new FloatMappingProvider() {
                @Override
                public FloatMapping getFloatMappingForAttribute(String attributeName) {
                    if ("Type".equals(attributeName)) {
                        DiscreteFloatMapping mapping = new DiscreteFloatMapping();
                        // This provider feeds the Width variant of Line, with widths 1, 2 and 4
                        // for the three patterns.
                        mapping.addMapping("a*", 1f);
                        mapping.addMapping("b*", 2f);
                        mapping.addMapping("*", 4f);
                        return mapping;
                    } else if ("Duration".equals(attributeName)) {
                        NumericFloatMapping mapping = new NumericFloatMapping();
                        // Duration keys map to 1, 2 and 3 here, whereas the last Type pattern maps
                        // to 4.
                        mapping.addMapping(0d, 1f);
                        mapping.addMapping(10d, 2f);
                        mapping.addMapping(20d, 3f);
                        return mapping;
                    }
                    return null;
                }
            };
            
            

            // This should be provided by a painter
            OptionMappingProvider options = new OptionMappingProvider() {
                @Override
                public OptionMapping getOptionMappingForAttribute(String attributeName) {
                    if ("Type".equals(attributeName)) {
                        DiscreteOptionMapping<Object> mapping = new DiscreteOptionMapping<Object>();
                        // Uses the same option instances held in allOptions.
                        mapping.addMapping("a*", opt1);
                        mapping.addMapping("b*", opt2);
                        mapping.addMapping("*", opt3);
                        return mapping;
                    } else if ("Duration".equals(attributeName)) {
                        NumericOptionMapping<Object> mapping = new NumericOptionMapping<Object>();
                        mapping.addMapping(0d, opt1);
                        mapping.addMapping(10d, opt2);
                        mapping.addMapping(20d, opt3);
                        return mapping;
                    }
                    return null;
                }
            };
            
            
            // This would be a singleton/static
            ColorGradients colorGradients = new ColorGradients();
            // The registry is filled with defaults before any MappingColorVariant receives it.
            DefaultNumericColorMappings.registerDefaults(colorGradients);
            
            // Start Dialog -------------------------------------------
            SetupDialog dialog = new SetupDialog("Beispiel-Einstellungen", false, "demo-dialog");
            // Closing through the window frame disposes the dialog, while handleOk and
            // handleCancel only hide it.
            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

            // Add Properties (point symbol, color, fill, transparency)

            // Point Properties --------------------------------
            dialog.addProperty("Point",
            		new VariantsPanel("Symbol", 
            				new FixedOptionVariant<Object>("Marker", allOptions),
            				new MappingOptionVariant<Object>(attributes, options, allOptions, "BlaBla")));

            // Fill Properties -----------------------------
            VariantsPanel fillColor = new VariantsPanel("Color",
            		// Fixed Color
            		new FixedColorVariant("Fill Color", Color.RED.getRGB(), true),
            		// Attribute Color
            		new AttributeColorVariant(attributes),
            		// Color Mapping
            		new MappingColorVariant(attributes, colors, true, colorGradients),
            		// Four Colors
            		new FourColorsVariant(true));
            // Kept in a variable like fillColor, but only fillColor is read after the dialog
            // closes.
            VariantsPanel fillTransparency = new VariantsPanel("Transparency",				
            		// Fixed transparency
            		new FixedTransparencyVariant("Fill Color", Color.RED.getRGB()),
            		// Partially transparent fill color using attribute
            		new AttributeTransparencyVariant(attributes),
            		// Using transparency mapping
            		new MappingTransparencyVariant(attributes, transparencies));
            // TODO: Register Fill
            // TODO: How does flow variant work
            
            
            // Line === -------------------
            dialog.addProperty("Fill", fillColor, fillTransparency);
            // Width can be a fixed 1.5, a value taken from an attribute, or a value from the
            // doubles mapping.
            VariantsPanel lineWidth = new VariantsPanel("Width",
            		new FixedNumberVariant(1.5f),
            		new AttributeNumberVariant(attributes),
            		new MappingNumberVariant(attributes, doubles));
            VariantsPanel lineColor = new VariantsPanel("Color",
            		// Fixed Color
            		new FixedColorVariant("Line Color", Color.YELLOW.getRGB(), true),
            		// Attribute Color
            		new AttributeColorVariant(attributes),
            		// Color Mapping
            		new MappingColorVariant(attributes, colors, true, colorGradients));
            VariantsPanel lineTransparency = new VariantsPanel("Transparency",				
            		// Fixed transparency
            		new FixedTransparencyVariant("Line Color", Color.RED.getRGB()),
            		// Partially transparent fill color using attribute
            		new AttributeTransparencyVariant(attributes),
            		// Using transparency mapping
            		new MappingTransparencyVariant(attributes, transparencies));
            // Three VariantsPanels sit under one property name, and each keeps its own chooser and
            // selection.
            dialog.addProperty("Line", lineWidth, lineColor, lineTransparency);
            
            
            // LABEL ==========
            // Color (FixedColor), Rotation, Text
            VariantsPanel labelColor = new VariantsPanel("Color",
            		// Fixed Color
            		new FixedColorVariant("Label Color", Color.MAGENTA.getRGB(), true),
            		// Attribute Color
            		new AttributeColorVariant(attributes),
            		// Color Mapping
            		new MappingColorVariant(attributes, colors, true, colorGradients));
            // The property is optional and starts as used, so its checkbox starts selected;
            // setCheckboxTitle returns the same panel, which lets its label be set in the chain.
            dialog.addOptionalProperty("Label", true,
            		labelColor,
            		new VariantsPanel("Rotation"),
            		new VariantsPanel("Text", new LabelVariant(attributes))
            		).setCheckboxTitle("Use Labels");
           
            // And Display it!
            dialog.showDialog();

            // Print result: Fill Color
            if (dialog.isOk()) {
                // getChosenVariant looks the panel up by the chooser's selected title, so this is
                // whichever fill colour variant was last selected.
                VariantPanel chosenColorVariant = fillColor.getChosenVariant();
                System.out.println(chosenColorVariant);
            }
        } catch (Exception e) {
        	// Failures are only printed, so main returns normally even when the build fails.
        	e.printStackTrace();
        }
    }
}
