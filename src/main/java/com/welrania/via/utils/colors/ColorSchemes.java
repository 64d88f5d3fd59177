package com.welrania.via.utils.colors;

/**
 * Various color schemes that can be used as colors for
 * rendering graphics elements.
 *
 */
public final class ColorSchemes {

    /**
     * This class holds constants only, so no instances are created.
     */
    private ColorSchemes() {
    }

    /**
     * 9-class "qual" set 1 by Brewer.
     */
    public static final int[] COLORBREWER_QUAL_SET1_9 = {
            0xffe41a1c,
            0xff377eb8,
            0xff4daf4a,
            0xff984ea3,
            0xffff7f00,
            0xffffff33,
            0xffa65628,
            0xfff781bf,
            0xff999999,
    };

    /**
     * 15 class cubehelix scheme, black to white.
     */
    public static final int[] CUBEHELIX_15_BLACK2WHITE_INTENSE = new int[]{
    	0xFF000000,
    	0xff4d263f, 0xff5a4084, 0xff3a70a4, 0xff24a27f, 0xff4fb53d, 0xffb1a22c,
    	0xffff8470, 0xffff81df, 0xffd8a7ff, 0xff9cddff, 0xff98ffe2, 0xffc9ffc0,
    	0xfffaf6d6, 0xffffffff,
    };

    /**
     * 12 class cubehelix scheme, black to white.
     */
   public static final int[] CUBEHELIX_12_BLACK2WHITE_INTENSE = new int[]{
    	0xff000000,
    	0xff562b52, 0xff4b589e, 0xff249a8a, 0xff57b539, 0xffd5963b,
    	0xffff7db7, 0xffdea2ff, 0xff96e5ff, 0xffaaffcc, 0xfff0f8cc,
    	0xffffffff,
    };
}
