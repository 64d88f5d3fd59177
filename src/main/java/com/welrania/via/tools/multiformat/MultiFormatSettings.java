/*
 * Holds the three export switches in memory; each starts true unless the group already stores a
 * value for it. A setter writes its switch back into the group as soon as it changes, while the
 * getters read only the fields.
 */
package com.welrania.via.tools.multiformat;

import com.welrania.via.io.config.Group;

/**
 * Settings for the multi format screenshot recorder.
 * Reading and saving these settings is handled by Preferences (via a passed in <tt>Group</tt>
 * instance).
 */
public class MultiFormatSettings {

  private final Group prefs;

  /**
   * These true initialisers are the defaults passed to getBooleanParamValue when the group has no
   * stored value.
   */
  private boolean savePng = true;
  private boolean savePdf = true;
  private boolean saveLegendPng = true;

  public MultiFormatSettings(Group prefs) {
    this.prefs = prefs;
    savePng = prefs.getBooleanParamValue("savePng", this.savePng);
    savePdf = prefs.getBooleanParamValue("savePdf", this.savePdf);
    saveLegendPng = prefs.getBooleanParamValue("saveLegendPng", this.saveLegendPng);
  }

  public boolean isSavePng() {
    return savePng;
  }

  public void setSavePng(boolean savePng) {
    this.savePng = savePng;
    prefs.addParam("savePng", this.savePng);
  }

  public boolean isSavePdf() {
    return savePdf;
  }

  public void setSavePdf(boolean savePdf) {
    this.savePdf = savePdf;
    prefs.addParam("savePdf", this.savePdf);
  }

  public boolean isSaveLegendPng() {
    return saveLegendPng;
  }

  public void setSaveLegendPng(boolean saveLegendPng) {
    this.saveLegendPng = saveLegendPng;
    prefs.addParam("saveLegendPng", this.saveLegendPng);
  }

}
