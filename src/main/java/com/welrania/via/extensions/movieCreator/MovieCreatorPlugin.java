package com.welrania.via.extensions.movieCreator;

import com.welrania.via.ViaLicenseManager;
import com.welrania.via.extensions.ViaExtension;
import com.welrania.via.plugins.LicensedPlugin;

import java.util.ArrayList;
import java.util.List;

public class MovieCreatorPlugin implements LicensedPlugin{

    /**
     * Checked together with two further feature names in hasValidLicense.
     */
    private static final String LICENSE_KEY = "viaMovie1";

    @Override
    public String getName() {
        return "Movie Creator";
    }

    @Override
    public String getVersion() {
        return "1.7.0";
    }

    @Override
    public String getDescription() {
        return "Allows to record directly to movie files, or convert a serie of screenshots to a movie.";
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
    public String getCopyright() {
        return "© 2018 Example Vendor Ltd; © 2011-2017 Sample Labs Inc; AVI- and QuickTime-encoding: © 2008-2011 Jane Doe, licensed under the Creative Commons Attribution 3.0 license; MP4 encoding: JCodec 0.1.6-3, licensed under the FreeBSD license";
    }

    @Override
    public List<ViaExtension> getExtensions() {
        // Each call builds a new list and a new extension instance.
        List<ViaExtension> ext = new ArrayList<>();
        ext.add(new MovieCreatorExtension());
        return ext;
    }

    @Override
    public boolean hasValidLicense(ViaLicenseManager licenseManager) {
        // A null manager yields false without being called. Otherwise the result is whatever
        // hasOneFeatureOf reports for this plugin's key and the two other feature names.
        return (licenseManager != null) && licenseManager.hasOneFeatureOf(LICENSE_KEY, "PVis", "Via1Edu");
    }
}
