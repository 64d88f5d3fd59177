/*
 * Feature names that licenses grant, kept as string constants for license lookups; the private
 * constructor prevents instances.
 */
package com.welrania.via;

public final class ViaLicenseKeys {
    public static final String VIA_V1noncommercial = "Via1NonCommercial";
    public static final String VIA_V0 = "PVis";
    public static final String VIA_V1 = "Via1";
    public static final String VIA_V1Edu = "Via1Edu";
    public static final String VIA_V1SenozonInternal = "Via1SI";
    public static final String NO_FIXED_OVERLAYS = "NoFixedOverlays";
    public static final String _3D = "3D";

    private ViaLicenseKeys() {}
}
