/*
 * Reads and writes a WebMapLayer's CRS, display settings and map style as a tree of config Groups.
 * storeConfiguration puts everything under a "style" subgroup through saveStyle, and
 * loadConfiguration reads that subgroup back through loadStyle. When there is no such subgroup, it
 * reads flat keys from the config itself. Loaded values go straight into the layer's
 * WebMapDisplaySettingsData or through setCRS and setMapStyle, and CRS and registry lookups go
 * through layer.getModel().
 */
package com.welrania.via.extensions.rasterimage.webmap;

import com.welrania.via.app.preferences.Preferences;
import com.welrania.via.io.config.Element;
import com.welrania.via.io.config.Group;
import com.welrania.via.utils.ViaUtils;

/**
 * A set of IO helper functions to read/write the configurations from a WebMapLayer layer
 */
public class WebMapIO {
    /**
     * Everything goes into one subgroup named "style", the exact name loadConfiguration checks to
     * choose the grouped reader.
     */
    public static void storeConfiguration(Group config, WebMapLayer layer) {
        Group g = config.addGroup("style");
        saveStyle(g, layer);
    }

    public static void loadConfiguration(Group config, WebMapLayer layer) {
        final Element style = config.get("style");

        // A "style" element that is missing or is not a Group sends loading to the flat-key reader
        // instead.
        if (style instanceof Group) {
            final Group group = (Group) style;
            loadStyle(group, layer);
        } else {
            loadConfigurationDeprecated(config, layer);
        }
    }

    /**
     * Saves the style to the given group
     * @param style The group in which the style should be saved
     */
    public static void saveStyle(Group style, WebMapLayer layer) {
        WebMapDisplaySettingsData displaySettingsData = layer.getDisplaySettingsData();

        // The crs subgroup is written only when a CRS is set, and loadStyle leaves the layer's CRS
        // as it is when the subgroup is absent.
        if (displaySettingsData.crs != null) {
            Group crs = style.addGroup("crs");
            crs.addParam("name", displaySettingsData.crs.getName());
            crs.addParam("desc", displaySettingsData.crs.getDescription());
        }
        style.addParam("useGrayScale", displaySettingsData.useGrayScale);
        style.addParam("useTransparency", displaySettingsData.useTransparency);
        style.addParam("useBrightness", displaySettingsData.useBrightness);
        style.addParam("useContrast", displaySettingsData.useContrast);

        // Each FloatGroup saves into its own named subgroup, and loadStyle reads these back under
        // the same three names.
        displaySettingsData.transparencyGroup.saveStyle(style.addGroup("transparencyGroup"));
        displaySettingsData.brightnessGroup.saveStyle(style.addGroup("brightnessGroup"));
        displaySettingsData.contrastGroup.saveStyle(style.addGroup("contrastGroup"));

        Group mapStyle = style.addGroup("mapStyle");
        // The two custom types are tested before the general branch, so they store their URLs
        // rather than a registry key. A null style leaves an empty mapStyle group with no type,
        // which loadStyle ignores.
        if (layer.mapStyle instanceof CustomMapStyle) {
            mapStyle.addParam("type", "customMapStyle");
            CustomMapStyle customMapStyle = (CustomMapStyle)layer.mapStyle;
            mapStyle.addParam("tms", customMapStyle.getUrl());
        } else if (layer.mapStyle instanceof CustomWmsMapStyle) {
            mapStyle.addParam("type", "customWmsMapStyle");
            CustomWmsMapStyle customWmsMapStyle = (CustomWmsMapStyle)layer.mapStyle;
            Group wms = mapStyle.addGroup("wms");
            wms.addParam("url", customWmsMapStyle.getUrl());
            wms.addParam("layer", customWmsMapStyle.getLayer());
        } else if (layer.mapStyle != null) {
            mapStyle.addParam("type", "webMapStyle");
            WebMapStyle webMapStyle = layer.mapStyle;
            mapStyle.addParam("key", webMapStyle.getKey());
        }
    }

    public static void loadStyle(Group style, WebMapLayer layer) {
        Element e = style.get("crs");
        if (e != null && e instanceof Group) {
            Group crs = (Group)e;
            String crsName = crs.getParamValue("name");
            String crsDesc = crs.getParamValue("desc");
            layer.setCRS(ViaUtils.findOrCreateCrs(layer.getModel(), crsName, crsDesc));
        }

        WebMapDisplaySettingsData displaySettingsData = layer.getDisplaySettingsData();
        // Each flag falls back to its current value when the param is absent, so a style group
        // missing some flags keeps the existing ones.
        displaySettingsData.useGrayScale = style.getBooleanParamValue("useGrayScale", displaySettingsData.useGrayScale);
        displaySettingsData.useTransparency = style.getBooleanParamValue("useTransparency", displaySettingsData.useTransparency);
        displaySettingsData.useBrightness = style.getBooleanParamValue("useBrightness", displaySettingsData.useBrightness);
        displaySettingsData.useContrast = style.getBooleanParamValue("useContrast", displaySettingsData.useContrast);
        style.addParam("transparency", displaySettingsData.transparencyGroup.floatFixed);
        style.addParam("brightness", displaySettingsData.brightnessGroup.floatFixed);
        style.addParam("contrast", displaySettingsData.contrastGroup.floatFixed);

        // Each FloatGroup is restored only when its subgroup exists; otherwise its current value
        // stays.
        Element transparencyGroup = style.get("transparencyGroup");
        if (transparencyGroup instanceof Group) {
            displaySettingsData.transparencyGroup.loadStyle((Group)transparencyGroup);
        }
        Element brightnessGroup = style.get("brightnessGroup");
        if (brightnessGroup instanceof Group) {
            displaySettingsData.brightnessGroup.loadStyle((Group)brightnessGroup);
        }
        Element contrastGroup = style.get("contrastGroup");
        if (contrastGroup instanceof Group) {
            displaySettingsData.contrastGroup.loadStyle((Group)contrastGroup);
        }

        e = style.get("mapStyle");
        if (e != null && e instanceof Group) {
            Group mapStyle = (Group)e;
            // A missing type becomes "undefined", which matches no case, so the layer's map style
            // is left unchanged.
            String type = mapStyle.getParamValue("type", "undefined");
            switch (type) {
                case "customMapStyle": {
                    String tms = mapStyle.getParamValue("tms");
                    if (tms != null) {
                        layer.setMapStyle(new CustomMapStyle(tms));
                    }
                    break;
                }
                case "customWmsMapStyle": {
                    // the WMS parameters are stored in a "wms" subgroup
                    Element wmsElement = mapStyle.get("wms");
                    // The url and layer params are read from the "wms" subgroup that saveStyle
                    // writes, or from mapStyle itself when that subgroup is missing. The style is
                    // set only when both params are found.
                    Group wms = wmsElement instanceof Group ? (Group) wmsElement : mapStyle;
                    String url = wms.getParamValue("url");
                    String mapLayer = wms.getParamValue("layer");
                    if (url != null && mapLayer != null) {
                        layer.setMapStyle(new CustomWmsMapStyle(url, mapLayer));
                    }
                    break;
                }
                case "webMapStyle": {
                    String key = mapStyle.getParamValue("key");
                    if (key != null) {
                        // Takes the first registered WebMapStyle whose key matches; with no match
                        // the current style is kept.
                        for (WebMapStyle s : layer.getModel().registry().findAll(WebMapStyle.class)) {
                            if (key.equals(s.getKey())) {
                                layer.setMapStyle(s);
                                break;
                            }
                        }
                    }
                    break;
                }
            }
        }
    }

    public static void loadConfigurationDeprecated(Group config, WebMapLayer layer) {
        // These flat keys join their path parts with colons, for example "crs:name" for the CRS
        // name.
        String crsName = config.getParamValue("crs:name");
        String crsDesc = config.getParamValue("crs:desc");
        if (crsDesc == null) {
            crsDesc = config.getParamValue("crs.desc"); // fallback to an alternative key spelling
        }
        // Without a CRS name, the description alone is ignored and the layer's CRS stays
        // unchanged.
        if (crsName != null) {
            Preferences.KnownCrs crs = ViaUtils.findOrCreateCrs(layer.getModel(), crsName, crsDesc);
            layer.setCRS(crs);
        }
        String style = config.getParamValue("style:key");
        if (style != null) {
            for (WebMapStyle s : layer.getModel().registry().findAll(WebMapStyle.class)) {
                if (style.equals(s.getKey())) {
                    layer.setMapStyle(s);
                    break;
                }
            }
        }
        // The style params are applied in order: key, then tms, then WMS url. When several are
        // present, the last one found wins, so a WMS url overrides both of the others.
        style = config.getParamValue("style:tms");
        if (style != null) {
            layer.setMapStyle(new CustomMapStyle(style));
        }
        style = config.getParamValue("style:wms:url");
        if (style != null) {
            String wmsLayer = config.getParamValue("style:wms:layer");
            // Unlike loadStyle, this path sets the WMS style even when the layer param is missing,
            // passing null.
            layer.setMapStyle(new CustomWmsMapStyle(style, wmsLayer));
        }
        // Opacity is a percentage turned into transparency as 100 minus opacity. A missing value
        // defaults to 100 and gives 0, and opacity 70 gives 30. Transparency is switched on in
        // every case.
        int opacity = config.getIntParamValue("opacity", 100);
        WebMapDisplaySettingsData displaySettingsData = layer.getDisplaySettingsData();
        displaySettingsData.useTransparency = true;
        displaySettingsData.transparencyGroup.floatFixed = 100 - opacity;
    }
}
