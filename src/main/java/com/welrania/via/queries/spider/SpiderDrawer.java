/*
 * Base for spider results that colour and size links by a per-link count that subclasses compute.
 * display caches the map from getSpiderLinks and rebuilds it only when time leaves the current
 * bin, the bin size or target CRS presence changes, or lastTime has been set to -1, which the
 * settings panels do after each change. Each cached entry picks a stroke colour from colorRamp and
 * a width from width; saveStyle and loadStyle persist both mappings together with the bin size and
 * count type.
 */
package com.welrania.via.queries.spider;

import com.welrania.utils.data.Id;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.io.config.ConfigUtils;
import com.welrania.via.io.config.Group;
import com.welrania.via.layers.network.Link;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.QueryResultSettingsPanel;
import com.welrania.via.queries.WithStyles;

import java.util.LinkedHashMap;
import java.util.Map;

import processing.core.PApplet;

abstract class SpiderDrawer implements QueryResult, WithStyles {

    final ViaModel model;
    final NetworkLayer networkLayer;

    boolean showArriving = true;
    boolean showDeparting = true;
    /**
     * Time of the last recomputation, seeded from the time model in the constructor; other code
     * sets it to -1 to request a rebuild.
     */
    float lastTime = -1;
    int timebinSize = 3600; // Pass negative to show all day. 0 to show according to the current simulation time.
    
    /**
     * With the default bin size of 3600, this -1 start makes the first display rebuild again right
     * after the initial fill.
     */
    private int lastTimebinSize = -1;
    private boolean useTargetCrs = false;
    
    NumericColorMapping colorRamp = new NumericColorMapping();
    NumericFloatMapping width = new NumericFloatMapping();

    /**
     * Null until the first display; maps link id to the count that drives colour and width.
     */
    private Map<Id, Integer> linkData = null;
    
    private final SpiderSettings settings = new SpiderSettings();

    SpiderDrawer(ViaModel model, NetworkLayer networkLayer) {
        this.model = model;
        this.networkLayer = networkLayer;
        // Defaults map count 0 to opaque red and 500 to opaque yellow, and width from 1 to 5 over
        // the same range with interpolation, so a count of 250 gets a width between 1 and 5.
        colorRamp.addColor(0, 0xFFFF0000);
        colorRamp.addColor(500, 0xFFFFFF00);
        width.addMapping(0, 1);
        width.addMapping(500, 5);
        width.setInterpolating(true);
        
        lastTime = model.timeModel().getCurrentTime();
        
        
    }



    @Override
    public void display(ViaDrawer drawer, float time) {
        // Initialize link data if it is not there.
        if (linkData == null) {
            linkData = getSpiderLinks(time);
        }

        boolean useTargetCrs = drawer.getPainter().getTargetCrs() != null;
        PApplet painter = drawer.getPGraphics();
        
        // Recompute when: bin size is 0 and time moved; bin size changed; a positive bin moved
        // into a new bin (3600 s bins put 3599 and 3600 in bins 0 and 1; a lastTime reset to -1
        // lies in bin -1); whole-day mode with lastTime reset to -1; or the target CRS came or went.
        if (
                (timebinSize == 0 && lastTime != time) 
                || lastTimebinSize != timebinSize
                || (timebinSize > 0 && (int)Math.floor(lastTime / timebinSize) != (int)(time / timebinSize)) 
                || (timebinSize < 0 && lastTime < 0)
                    || useTargetCrs != this.useTargetCrs
                ) {
            linkData = getSpiderLinks(time);
            lastTime = time;
            lastTimebinSize = timebinSize;
            this.useTargetCrs = useTargetCrs;
        }
        
        if (useTargetCrs) {
            drawer.getPainter().applyTargetCrs();
        }
        
        // Do the spider
        painter.noFill();
        // Each link gets its own stroke colour and width; noFill above keeps the drawn shapes
        // unfilled.
        for (Map.Entry<Id, Integer> e : linkData.entrySet()) {
            double volume = e.getValue();
            int color = colorRamp.getColor(volume);
            painter.stroke(color);
            float linkWidth = width.getValue(volume);
            Id linkId = e.getKey();
            Link link = networkLayer.getLink(linkId);
            networkLayer.drawLink(drawer, link, linkWidth, false);
        }
        
    }
    
    
    abstract Map<Id, Integer> getSpiderLinks(float time);
    
    abstract Id getAnalyzedObjectId();

    
    protected SpiderSettings getSpiderSettings() {
        return settings;
    }
    


    @Override
    public void remove() {
        
    }
    
    public abstract QueryResultSettingsPanel createSettingsPanel();

    @Override
    public QueryObject getQueryObject() {
        return null;
    }

    @Override
    public LinkedHashMap<String, QueryObject> getResultObjects() {
        return null;
    }
    
    @Override
    public void saveStyle(Group style) {
        // The keys written here are the ones loadStyle reads back.
        ConfigUtils.storeColorRamp(style.addGroup("colors"), colorRamp);
        ConfigUtils.storeDoubleToFloatMapping(style.addGroup("width"), width);
        style.addParam("timeBinSize", timebinSize);
        style.addParam("spidertype", settings.type.toString());
        
    }

    @Override
    public void loadStyle(Group style) {
        ConfigUtils.loadColorRamp(style.get("colors"), colorRamp);
        ConfigUtils.loadDoubleToFloatMapping(style.get("width"), width);
        timebinSize = style.getIntParamValue("timeBinSize");
        // A missing spidertype keeps the current type; a true showAllTrips flag overrides it with
        // VEHICLES_ALL_LEGS.
        settings.type = SpiderSettings.CountType.valueOf(style.getParamValue("spidertype", settings.type.toString()));
        
        if (style.getBooleanParamValue("showAllTrips", false)) {
            settings.type = SpiderSettings.CountType.VEHICLES_ALL_LEGS;
        }
        
        // Whole-day mode rebuilds only when lastTime is negative, hence the reset here.
        if (timebinSize < 0) {
            // Make sure to trigger the change
            lastTime = -1;
        }
    }

}
