/*
 * Defines the contract each export format implements: a description and extensions for the file
 * chooser, plus a write method that reports progress.
 */
package com.welrania.via.layers.facilities.actions.facilityExport;

import com.welrania.utils.progress.ProgressListener;
import com.welrania.via.data.facilities.FacilitiesDataset;

public interface FacilitiesFileExporter {
    String getFileFormatDescription();
    String[] getFileExtensions();
    void writeFacilities(FacilitiesDataset facilities, String filename, ProgressListener progress);
}
