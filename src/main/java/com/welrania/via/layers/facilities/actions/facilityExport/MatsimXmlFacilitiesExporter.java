/*
 * Provides the default export format, which writes the dataset's facilities as MATSim v1 XML by
 * delegating to MatsimXmlFacilitiesV1Writer and passing the progress listener through.
 */
package com.welrania.via.layers.facilities.actions.facilityExport;

import com.welrania.utils.progress.ProgressListener;
import com.welrania.via.data.facilities.FacilitiesDataset;

public class MatsimXmlFacilitiesExporter implements FacilitiesFileExporter {

    @Override
    public String getFileFormatDescription() {
        return "MATSim XML Facilities";
    }

    @Override
    public String[] getFileExtensions() {
        // Two extensions are offered in the chooser: the gzip-suffixed name first, then plain xml.
        return new String[]{"xml.gz", "xml"};
    }

    @Override
    public void writeFacilities(FacilitiesDataset facilities, String filename, ProgressListener progress){
        new MatsimXmlFacilitiesV1Writer(facilities.getFacilities()).writeFile(filename, progress);
    }

}
