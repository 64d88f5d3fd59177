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
            0x00390000,
            0x000DC000,
            0x00000000,
            0x00000000,
            0x7F800000,
            0x00000000,
            0x29800000,
            (int) 0xF7000000,
            0x00026400,
    };

    /**
     * 15 class cubehelix scheme, black to white.
     */
    public static final int[] CUBEHELIX_15_BLACK2WHITE_INTENSE = new int[]{
    	0xFF000000,
    	(int) 0xff4d263f, (int) 0xff5a4084, (int) 0xff3a70a4, (int) 0xff24a27f, (int) 0xff4fb53d, (int) 0xffb1a22c,
    	(int) 0xffff8470, (int) 0xffff81df, (int) 0xffd8a7ff, (int) 0xff9cddff, (int) 0xff98ffe2, (int) 0xffc9ffc0,
    	(int) 0xfffaf6d6, (int) 0xffffffff,
    };

    /**
     * 12 class cubehelix scheme, black to white.
     */
   public static final int[] CUBEHELIX_12_BLACK2WHITE_INTENSE = new int[]{
    	0xff000000,
    	(int) 0xff562b52, (int) 0xff4b589e, (int) 0xff249a8a, (int) 0xff57b539, (int) 0xffd5963b,
    	(int) 0xffff7db7, (int) 0xffdea2ff, (int) 0xff96e5ff, (int) 0xffaaffcc, (int) 0xfff0f8cc,
    	(int) 0xffffffff,
    };
}
