package com.welrania.via.extensions.rasterimage.webmap;

import com.welrania.via.app.preferences.Preferences;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.gui.setupdialog.group.AttributeProviderByName;
import com.welrania.via.gui.setupdialog.group.FloatGroup;

/**
 * Floating point and color values used to configure a webmap display
 */
public class WebMapDisplaySettingsData implements AttributeProviderByName {

    /**
     * Whether we want to display the attribution
     */
    boolean showAttribution = true;

    /**
     * The color to be used for the attribution text
     */
    int attributionFgColor = 0xff000000;

    /**
     * The color to be used for the attribution text background
     */
    int attributionBgColor = 0xbbffffff;

    /**
     * The default value for the transparency
     */
    private static final int defaultTransparency = 0;

    /**
     * The default value for the brightness
     */
    private static final int defaultBrightness = 0;

    /**
     * The default value for the contrast
     */
    private static final int defaultContrast = 0;

    /**
     * A setting configurable via the GUI
     */
    final FloatGroup transparencyGroup;

    /**
     * A setting configurable via the GUI
     */
    final FloatGroup brightnessGroup;

    /**
     * A setting configurable via the GUI
     */
    final FloatGroup contrastGroup;

    /**
     * The flag to determine whether we want to use grey scale images
     */
    boolean useGrayScale = false;

    /**
     * Should we apply the transparency transformation?
     */
    boolean useTransparency = false;

    /**
     * Should we apply the brightness transformation?
     */
    boolean useBrightness = false;

    /**
     * Should we apply the contrast transformation?
     */
    boolean useContrast = false;

    /**
     * The CRS configured to be used for displaying the map
     */
    Preferences.KnownCrs crs = null;

    /**
     * Creates a new display settings data set with default values
     */
    WebMapDisplaySettingsData() {
        // Each group receives this object so it can look up attributes by name, which here always
        // gives null.
        transparencyGroup = new FloatGroup(this);
        brightnessGroup = new FloatGroup(this);
        contrastGroup = new FloatGroup(this);

        this.transparencyGroup.floatFixed = defaultTransparency;
        this.brightnessGroup.floatFixed = defaultBrightness;
        this.contrastGroup.floatFixed = defaultContrast;
    }

    @Override
    public Attribute getAttributeByName(String attributeName) {
        // return null because we do not have continuous or discrete attributes, nor do we have attributes named.
        return null;
    }

    /**
     * The settings are converted into a single string, so we can easily identify changes to the configurations
     * @return The settings key
     */
    public String settingsKey() {
        // Values are concatenated without separators, so the key only serves to detect a change
        // between two settings, not to be parsed back.
        return String.valueOf(useGrayScale)
                + String.valueOf(useTransparency)
                + String.valueOf(useBrightness)
                + String.valueOf(useContrast)
                + String.valueOf(transparencyGroup.floatFixed)
                + String.valueOf(brightnessGroup.floatFixed)
                + String.valueOf(contrastGroup.floatFixed);
    }

}
