/*
 * Builds preset NumericColorMapping objects by adding color stops at numeric keys through
 * addColor, in ascending key order. Each factory method creates and fills a new mapping on every
 * call, so no two callers share one. registerDefaults adds one mapping from each of the twenty
 * factories to a ColorGradients. ColorGradients keeps them in a CopyOnWriteArrayList, so
 * getColorMappings yields them in that same order. ColorGradients.assignColors and getAsIcon later
 * sample a mapping between its minimum and maximum values.
 */
package com.welrania.via.utils.colors;

import com.welrania.via.mapping.color.NumericColorMapping;

import java.awt.Color;

/**
 * Default color mappings for use in color gradients.
 *
 */
public final class DefaultNumericColorMappings {

    /**
     * The private constructor blocks instances, because every member is a static factory or
     * helper.
     */
    private DefaultNumericColorMappings() {
    }

    /**
     * Two stops, at keys 0 and 1. Color.getRGB returns a packed ARGB int with a full alpha byte,
     * which is the form addColor takes here.
     */
    public static NumericColorMapping _2_black_white() {
        final NumericColorMapping preset = new NumericColorMapping();
        preset.addColor(0, Color.BLACK.getRGB());
        preset.addColor(1, Color.WHITE.getRGB());
        return preset;
    }

    public static NumericColorMapping _2_blue_red() {
        final NumericColorMapping preset = new NumericColorMapping();
        preset.addColor(0, Color.BLUE.getRGB());
        preset.addColor(1, Color.RED.getRGB());
        return preset;
    }

    /**
     * White sits on the middle key, 1, so it lies halfway between the blue and red end keys.
     */
    public static NumericColorMapping _3_blue_white_red() {
        final NumericColorMapping preset = new NumericColorMapping();
        preset.addColor(0, Color.BLUE.getRGB());
        preset.addColor(1, Color.WHITE.getRGB());
        preset.addColor(2, Color.RED.getRGB());
        return preset;
    }

    /**
     * Five integer keys from 0 to 4. The last stop is a hex literal rather than a Color constant
     * because java.awt.Color has no constant for it.
     */
    public static NumericColorMapping _5_red_yellow_white_ltGreen_dkGreen() {
        final NumericColorMapping preset = new NumericColorMapping();
        preset.addColor(0, Color.RED.getRGB());
        preset.addColor(1, Color.YELLOW.getRGB());
        preset.addColor(2, Color.WHITE.getRGB());
        preset.addColor(3, Color.GREEN.getRGB());
        // The leading 0xFF is the alpha byte, so this stop is opaque like the getRGB values above
        // it.
        preset.addColor(4, 0xFF007F00);
        return preset;
    }

    public static NumericColorMapping _3_blue_black_red() {
        final NumericColorMapping preset = new NumericColorMapping();
        preset.addColor(0, Color.BLUE.getRGB());
        preset.addColor(1, Color.BLACK.getRGB());
        preset.addColor(2, Color.RED.getRGB());
        return preset;
    }

    /**
     * Uses the same two green stops as _5_red_yellow_white_ltGreen_dkGreen, but the literal comes
     * at key 3 and Color.GREEN at key 4, the reverse of that mapping.
     */
    public static NumericColorMapping _5_yellow_red_black_dkGreen_ltGreen() {
        final NumericColorMapping preset = new NumericColorMapping();
        preset.addColor(0, Color.YELLOW.getRGB());
        preset.addColor(1, Color.RED.getRGB());
        preset.addColor(2, Color.BLACK.getRGB());
        preset.addColor(3, 0xFF007F00);
        preset.addColor(4, Color.GREEN.getRGB());
        return preset;
    }

    public static NumericColorMapping _3_green_yellow_red() {
        final NumericColorMapping preset = new NumericColorMapping();
        preset.addColor(0, Color.GREEN.getRGB());
        preset.addColor(1, Color.YELLOW.getRGB());
        preset.addColor(2, Color.RED.getRGB());
        return preset;
    }

    public static NumericColorMapping _3_blue_red_yellow() {
        final NumericColorMapping preset = new NumericColorMapping();
        preset.addColor(0, Color.BLUE.getRGB());
        preset.addColor(1, Color.RED.getRGB());
        preset.addColor(2, Color.YELLOW.getRGB());
        return preset;
    }

    /**
     * The keys are unevenly spaced: black to blue spans 0.5, blue to red spans 1.0 and red to
     * yellow spans 0.5. The blue-to-red stretch therefore takes half of the 0 to 2 key range.
     */
    public static NumericColorMapping _4_black_blue_red_yellow() {
        final NumericColorMapping preset = new NumericColorMapping();
        preset.addColor(0.0, Color.BLACK.getRGB());
        preset.addColor(0.5, Color.BLUE.getRGB());
        preset.addColor(1.5, Color.RED.getRGB());
        preset.addColor(2.0, Color.YELLOW.getRGB());
        return preset;
    }

    /**
     * Green sits at 2.8, so the last gap is 0.8 while the others are 1.0.
     */
    public static NumericColorMapping _4_blue_red_yellow_green() {
        final NumericColorMapping preset = new NumericColorMapping();
        preset.addColor(0, Color.BLUE.getRGB());
        preset.addColor(1, Color.RED.getRGB());
        preset.addColor(2, Color.YELLOW.getRGB());
        preset.addColor(2.8, Color.GREEN.getRGB());
        return preset;
    }

    /**
     * The first four keys match _4_blue_red_yellow_green exactly. White then extends the keys from
     * 2.8 to 3.5.
     */
    public static NumericColorMapping _5_blue_red_yellow_green_white() {
        final NumericColorMapping preset = new NumericColorMapping();
        preset.addColor(0, Color.BLUE.getRGB());
        preset.addColor(1, Color.RED.getRGB());
        preset.addColor(2, Color.YELLOW.getRGB());
        preset.addColor(2.8, Color.GREEN.getRGB());
        preset.addColor(3.5, Color.WHITE.getRGB());
        return preset;
    }

    /**
     * The gaps run 1.0, 0.5, 0.5 and 1.0, so green and yellow take up a narrow middle band of the
     * 0 to 3 key range.
     */
    public static NumericColorMapping _5_blue_cyan_green_yellow_red() {
        final NumericColorMapping preset = new NumericColorMapping();
        preset.addColor(0, Color.BLUE.getRGB());
        preset.addColor(1, Color.CYAN.getRGB());
        preset.addColor(1.5, Color.GREEN.getRGB());
        preset.addColor(2.0, Color.YELLOW.getRGB());
        preset.addColor(3.0, Color.RED.getRGB());
        return preset;
    }

    /**
     * Same first four stops as _4_black_blue_red_yellow, plus two green stops at 2.5 and 3.0.
     */
    public static NumericColorMapping _6_black_blue_red_yellow_ltGreen_dkGreen() {
        final NumericColorMapping preset = new NumericColorMapping();
        preset.addColor(0.0, Color.BLACK.getRGB());
        preset.addColor(0.5, Color.BLUE.getRGB());
        preset.addColor(1.5, Color.RED.getRGB());
        preset.addColor(2.0, Color.YELLOW.getRGB());
        preset.addColor(2.5, Color.GREEN.getRGB());
        // This dark green literal differs from the 0xFF007F00 used by the five-stop mappings.
        preset.addColor(3.0, 0xFF008800);
        return preset;
    }

    public static NumericColorMapping _7_black_blue_purple_red_orange_yellow_white() {
        final NumericColorMapping preset = new NumericColorMapping();
        preset.addColor(0.0, Color.BLACK.getRGB());
        preset.addColor(0.5, Color.BLUE.getRGB());
        // A Color built with hasalpha true keeps the given alpha byte, and getRGB returns the same
        // int. The stop value is therefore just this literal.
        preset.addColor(1.0, new Color(0xFFCF00CF, true).getRGB());
        preset.addColor(1.5, Color.RED.getRGB());
        preset.addColor(1.75, new Color(0xFFFF7F00,true).getRGB());
        preset.addColor(2.25, Color.YELLOW.getRGB());
        preset.addColor(2.5, Color.WHITE.getRGB());
        return preset;
    }

    /**
     * Seven stops over keys 0 to 5, all one apart except green at 2.5, which halves the
     * cyan-to-yellow span.
     */
    public static NumericColorMapping _7_black_blue_cyan_green_yellow_red_white() {
        final NumericColorMapping preset = new NumericColorMapping();
        preset.addColor(0, Color.BLACK.getRGB());
        preset.addColor(1, Color.BLUE.getRGB());
        preset.addColor(2, Color.CYAN.getRGB());
        preset.addColor(2.5, Color.GREEN.getRGB());
        preset.addColor(3, Color.YELLOW.getRGB());
        preset.addColor(4, Color.RED.getRGB());
        preset.addColor(5, Color.WHITE.getRGB());
        return preset;
    }

    /**
     * Eleven stops at integer keys 0 to 10, all given as opaque hex literals.
     */
    public static NumericColorMapping _9_red_orange_yellow_green_darkgreen_blue_purple_pink_white() {
        final NumericColorMapping preset = new NumericColorMapping();
        preset.addColor(0, 0xFFFF0000);
        preset.addColor(1, 0xFFFF8800);
        preset.addColor(2, 0xFFFFFF00);
        preset.addColor(3, 0xFF00FF00);
        preset.addColor(4, 0xFF66AA66);
        preset.addColor(5, 0xFF00AAFF);
        preset.addColor(6, 0xFF0033FF);
        preset.addColor(7, 0xFF000088);
        preset.addColor(8, 0xFF880088);
        preset.addColor(9, 0xFFFF66FF);
        preset.addColor(10, 0xFFFFFFFF);
        return preset;
    }

    /**
     * Ten stops at evenly spaced integer keys 0 to 9. This method and the next three share that
     * layout and differ only in their colors.
     */
    public static NumericColorMapping _10_yellow_green_blue_purple() {
        final NumericColorMapping preset = new NumericColorMapping();
        preset.addColor(0, 0xFFFDE725);
        preset.addColor(1, 0xFFB5DE2B);
        preset.addColor(2, 0xFF6ECE58);
        preset.addColor(3, 0xFF35B779);
        preset.addColor(4, 0xFF1F9E89);
        preset.addColor(5, 0xFF26828E);
        preset.addColor(6, 0xFF31688E);
        preset.addColor(7, 0xFF3E4989);
        preset.addColor(8, 0xFF482878);
        preset.addColor(9, 0xFF440154);
        return preset;
    }
    
    public static NumericColorMapping _10_yellow_orange_purple_black() {
        final NumericColorMapping preset = new NumericColorMapping();
        preset.addColor(0, 0xFFFCFFA4);
        preset.addColor(1, 0xFFF7D13D);
        preset.addColor(2, 0xFFFB9B06);
        preset.addColor(3, 0xFFED6925);
        preset.addColor(4, 0xFFCF4446);
        preset.addColor(5, 0xFFA52C60);
        preset.addColor(6, 0xFF781C6D);
        preset.addColor(7, 0xFF4A0C6B);
        preset.addColor(8, 0xFF1B0C41);
        preset.addColor(9, 0xFF000004);
        return preset;
    }
    
    public static NumericColorMapping _10_yellow_red_purple_black() {
        final NumericColorMapping preset = new NumericColorMapping();
        preset.addColor(0, 0xFFFCFDBF);
        preset.addColor(1, 0xFFFECA8D);
        preset.addColor(2, 0xFFFD9668);
        preset.addColor(3, 0xFFF1605D);
        preset.addColor(4, 0xFFCD4071);
        preset.addColor(5, 0xFF9E2F7F);
        preset.addColor(6, 0xFF721F81);
        preset.addColor(7, 0xFF440F76);
        preset.addColor(8, 0xFF180F3D);
        preset.addColor(9, 0xFF000004);
        return preset;
    }
    
    public static NumericColorMapping _10_yellow_orange_purple_blue() {
        final NumericColorMapping preset = new NumericColorMapping();
        preset.addColor(0, 0xFFF0F921);
        preset.addColor(1, 0xFFFDCA26);
        preset.addColor(2, 0xFFFB9F3A);
        preset.addColor(3, 0xFFED7953);
        preset.addColor(4, 0xFFD8576B);
        preset.addColor(5, 0xFFBD3786);
        preset.addColor(6, 0xFF9C179E);
        preset.addColor(7, 0xFF7201A8);
        preset.addColor(8, 0xFF46039F);
        preset.addColor(9, 0xFF0D0887);
        return preset;
    }

    /**
     * Register default color gradients.
     * @param gradients Gradients to register defaults in
     */
    public static void registerDefaults(final ColorGradients gradients) {
        // The order of these calls sets the order that ColorGradients.getColorMappings returns.
        // Calling registerDefaults twice on the same ColorGradients adds a second set of new
        // mapping objects.
        gradients.add(_2_black_white());
        gradients.add(_2_blue_red());
        gradients.add(_3_blue_white_red());
        gradients.add(_5_red_yellow_white_ltGreen_dkGreen());
        gradients.add(_3_blue_black_red());
        gradients.add(_5_yellow_red_black_dkGreen_ltGreen());
        gradients.add(_3_green_yellow_red());
        gradients.add(_3_blue_red_yellow());
        gradients.add(_4_black_blue_red_yellow());
        gradients.add(_4_blue_red_yellow_green());
        gradients.add(_5_blue_red_yellow_green_white());
        gradients.add(_5_blue_cyan_green_yellow_red());
        gradients.add(_6_black_blue_red_yellow_ltGreen_dkGreen());
        gradients.add(_7_black_blue_purple_red_orange_yellow_white());
        gradients.add(_7_black_blue_cyan_green_yellow_red_white());
        gradients.add(_9_red_orange_yellow_green_darkgreen_blue_purple_pink_white());
        gradients.add(_10_yellow_green_blue_purple());
        gradients.add(_10_yellow_orange_purple_black());
        gradients.add(_10_yellow_red_purple_black());
        gradients.add(_10_yellow_orange_purple_blue());
    }
}
