/*
 * Writes facilities as a table through a TableDataFileExporter obtained from the injected
 * provider. It first collects every activity type in sorted order and every facility attribute
 * name in sorted order to fix the columns. The columns are X, Y, ID and DESC, then a
 * "has"/"capacity" pair per activity type, then one column per attribute name. A single values
 * array is filled with the header and then refilled for each facility, visited in id order, before
 * each writeRow call.
 */
package com.welrania.via.layers.facilities.actions.facilityExport;

import com.welrania.mistam.attributes.Converter;
import com.welrania.utils.data.objectAttributes.ObjectAttributeUtils;
import com.welrania.utils.data.objectAttributes.ObjectAttributes;
import com.welrania.utils.progress.ProgressListener;
import com.welrania.via.data.facilities.ActivityOption;
import com.welrania.via.data.facilities.FacilitiesDataset;
import com.welrania.via.data.facilities.Facility;
import com.welrania.via.data.tableexporter.TableDataFileExporter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

public class TabularFacilitiesWriter implements FacilitiesFileExporter {

    private final TableExporterProvider exporterProvider;
    private final String formatDescription;
    private final String[] fileExtensions;


    /**
     * Lets FacilitiesExportAction plug in a factory method reference. The column count is passed
     * so that the exporter knows the table width before the first row.
     */
    public interface TableExporterProvider {
        TableDataFileExporter createTableExporter(String filename, int columnCount);
    }

    public TabularFacilitiesWriter(TableExporterProvider exporterProvider, String formatDescription, String[] fileExtensions) {
        this.exporterProvider = exporterProvider;
        this.formatDescription = formatDescription;
        this.fileExtensions = fileExtensions;
    }

    @Override
    public String getFileFormatDescription() {
        return formatDescription;
    }

    @Override
    public String[] getFileExtensions() {
        return fileExtensions;
    }

    @Override
    public void writeFacilities(FacilitiesDataset facilities, String filename, ProgressListener progress) {

        TreeSet<String> actTypesSet = new TreeSet<>(); // to get deterministic order
        for (Facility f : facilities.getFacilities().values()) {
            for (ActivityOption ao : f.getActivityOptions()) {
                actTypesSet.add(ao.getType());
            }
        }

        Converter converter = new Converter();

        ObjectAttributes facilityAttributes = facilities.getFacilities().getFacilityAttributes();
        // Attribute names are sorted so that the column order stays the same between runs.
        List<String> attributeNames = new ArrayList<>(ObjectAttributeUtils.keySet(facilityAttributes));
        attributeNames.sort(String::compareTo);

        String[] actTypes = actTypesSet.toArray(new String[0]);

        // Width example: activity types "home" and "work" with three attribute names give 4 + 2*2
        // + 3 = 11 columns. Columns 4 to 7 are "has home", "capacity home", "has work" and
        // "capacity work", and attrBase is 8.
        Object[] values = new Object[4 + actTypes.length * 2 + attributeNames.size()];

        values[0] = "X";
        values[1] = "Y";
        values[2] = "ID";
        values[3] = "DESC";
        for (int i = 0, n = actTypes.length; i < n; i++) {
            values[4 + i*2] = "has " + actTypes[i]; values[4 + i*2 + 1] = "capacity " + actTypes[i];
        }
        int attrBase = 4 + actTypes.length*2;
        for (int i = 0, n = attributeNames.size(); i < n; i++) {
            values[attrBase + i] = attributeNames.get(i);
        }

        // The column count handed to the exporter equals the header length, and every data row
        // reuses that same length.
        TableDataFileExporter exporter = exporterProvider.createTableExporter(filename, values.length);
        try {
            // The same array is overwritten for every following row, so each row's values are only
            // valid until the next writeRow call.
            exporter.writeRow(values);

            int facCount = 0;
            int facMax = facilities.getFacilities().size();
            Facility[] facs = facilities.getFacilities().getFacilitiesArray();
            // Rows are ordered by the facilities' natural Id ordering, so repeated exports produce
            // the same row sequence.
            Arrays.sort(facs, Comparator.comparing(Facility::getId));
            for (Facility f : facs) {
                String idString = f.getId().toString();
                values[0] = f.getX();
                values[1] = f.getY();
                values[2] = idString;
                values[3] = f.getName();
                for (int i = 0, n = actTypes.length; i < n; i++) {
                    String actType = actTypes[i];
                    // A facility without this activity type gets "false" and a null capacity,
                    // while one that has it gets "true" and the option's capacity.
                    ActivityOption ao = f.getActivityOption(actType);
                    if (ao == null) {
                        values[4 + i*2] = "false";
                        values[4 + i*2 + 1] = null;
                    } else {
                        values[4 + i*2] = "true";
                        values[4 + i*2 + 1] = ao.getCapacity();
                    }
                }
                for (int i = 0, n = attributeNames.size(); i < n; i++) {
                    Object val = facilityAttributes.getAttribute(idString, attributeNames.get(i));
                    // A missing attribute becomes an empty string, and any other value is
                    // converted to text by the Converter.
                    values[attrBase + i] = (val == null) ? "" : converter.serialize(val);
                }

                exporter.writeRow(values);

                facCount++;
                if (progress != null) {
                    progress.statusUpdate(facCount, facMax);
                }
            }

            // The exporter is closed only after the last row has been written.
            exporter.close();

        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

    }

}
