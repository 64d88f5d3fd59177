/*
 * Exposes the raster image extension to the host as a licensed plugin, with its name, versions and
 * description, and decides from the license manager whether it may be used.
 */
package com.welrania.via.extensions.rasterimage;

import com.welrania.via.ViaLicenseManager;
import com.welrania.via.extensions.ViaExtension;
import com.welrania.via.plugins.LicensedPlugin;

import java.util.ArrayList;
import java.util.List;

public class RasterImagePlugin implements LicensedPlugin {

    private static final String LICENSE_KEY = "viaGeoTIFF1";

    @Override
    public String getCopyright() {
        return "© 2018-2020 Example Software GmbH; © 2011-2017 Sample Systems AG";
    }

    @Override
    public String getDescription() {
        return "Provides functionality for loading and displaying Maps as Background.";
    }

    @Override
    public List<ViaExtension> getExtensions() {
        // A new list is built on each call, holding one new RasterImageExtension.
        List<ViaExtension> ext = new ArrayList<>();
        ext.add(new RasterImageExtension());
        return ext;
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 2;
    }

    @Override
    public String getName() {
        return "Map Background";
    }

    @Override
    public String getVersion() {
        return "1.6.0";
    }
    
    /**
     * A null manager yields false without any lookup; otherwise any single one of the three
     * feature keys is enough.
     */
    public boolean hasValidLicense(ViaLicenseManager licenseManager) {
        return licenseManager != null  &&  licenseManager.hasOneFeatureOf(new String[] {
            LICENSE_KEY,
            "PVis",
            "Via1Edu"});
    }

}
