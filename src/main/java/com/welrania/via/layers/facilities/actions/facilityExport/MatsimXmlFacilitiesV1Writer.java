/*
 * Writes facilities as XML in a single pass through the writer field inherited from
 * AbstractXmlWriter. It writes the XML head and doctype, the root element, and an optional block
 * of container-level attributes. It then writes each facility in id order, with its activity
 * options, capacity, opening times and per-facility attributes. Both attribute blocks share one
 * Converter for the class names and serialized values. Progress is reported after each facility,
 * and IOException is rethrown as UncheckedIOException.
 */
package com.welrania.via.layers.facilities.actions.facilityExport;

import com.welrania.mistam.attributes.Converter;
import com.welrania.utils.data.IOUtils;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.Time;
import com.welrania.utils.progress.ProgressListener;
import com.welrania.utils.xml.AbstractXmlWriter;
import com.welrania.utils.xml.XmlAttributes;
import com.welrania.via.data.facilities.ActivityOption;
import com.welrania.via.data.facilities.Facilities;
import com.welrania.via.data.facilities.Facility;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** A MATSim XML facilities (v1) writer that supports writing facility-related user attributes. */
public class MatsimXmlFacilitiesV1Writer extends AbstractXmlWriter {

    private final Facilities facilities;

    public MatsimXmlFacilitiesV1Writer(Facilities facilities) {
        this.facilities = facilities;
    }

    public void writeFile(String filename) {
        // A null listener disables progress reporting, because every statusUpdate call is guarded
        // by a null check.
        writeFile(filename, null);
    }

    public void writeFile(String filename, ProgressListener progress) {

        Converter converter = new Converter();

        try {
            // Assigns the inherited writer that all writeXxx helpers write to, so this must happen
            // before any of them is called.
            writer = IOUtils.getBufferedWriter(filename);

            writeXmlHead();
            writeDoctype("facilities", "http://www.matsim.org/files/dtd/facilities_v1.dtd");
            writeStartTag("facilities", null);

            // object attributes
            if (!facilities.getAttributes().isEmpty()) {
                // The whole attributes block is left out when the container has no attributes.
                writeStartTag("attributes", null);
                for (Map.Entry<String, Object> e : facilities.getAttributes().entrySet()) {
                    String name = e.getKey();
                    Object val = e.getValue();
                    // The class name from the converter is written next to the serialized value,
                    // so the attribute's type is recorded along with its text.
                    writeStartTag("attribute", new XmlAttributes()
                            .add("name", name)
                            .add("class", converter.className(val)), false);
                    writeContent(converter.serialize(val), false);
                    writeEndTag("attribute");
                }
                writeEndTag("attributes");
            }

            // write facilities, sorted by id
            int facCount = 0;
            int n = facilities.size();

            List<Id> facilityIds = new ArrayList<>(n);
            for (Facility f : facilities.values()) {
                facilityIds.add(f.getId());
            }
            // Sorting the ids makes the output order independent of the container's iteration
            // order.
            facilityIds.sort(Id::fastCompareTo);

            for (Id facilityId : facilityIds) {
                Facility f = facilities.getFacility(facilityId);

                XmlAttributes attrs = new XmlAttributes()
                        .add("id", f.getId().toString())
                        .add("x", f.getX())
                        .add("y", f.getY());
                // The desc attribute appears only when the facility has a non-null name.
                if (f.getName() != null) {
                    attrs.add("desc", f.getName());
                }
                writeStartTag("facility", attrs);

                for (ActivityOption ao : f.getActivityOptions()) {
                    writeStartTag("activity", new XmlAttributes().add("type", ao.getType()));

                    // capacity
                    if (!Float.isNaN(ao.getCapacity())) {
                        // NaN marks an unset capacity, and in that case no capacity element is
                        // written.
                        writeStartTag("capacity", new XmlAttributes().add("value", ao.getCapacity()), true);
                    }

                    // opening times
                    {
                        float[] times = ao.getOpeningClosingTimes();
                        // The array is read as consecutive start/end pairs. For example, four
                        // values produce two opentime elements, from times[0] to times[1] and from
                        // times[2] to times[3], each formatted by Time.writeTime.
                        for (int i = 0, m = times.length; i < m; i += 2) {
                            writeStartTag("opentime", new XmlAttributes()
                                    .add("start_time", Time.writeTime(times[i]))
                                    .add("end_time", Time.writeTime(times[i + 1])), true);
                        }
                    }

                    writeEndTag("activity");
                }

                // facility object attributes
                {
                    // Per-facility attributes are looked up by the id string, and a null or empty
                    // map yields no attributes block.
                    Map<String, Object> attributes = facilities.getFacilityAttributes().getAttributes(f.getId().toString());
                    if (attributes != null && !attributes.isEmpty()) {
                        writeStartTag("attributes", null);
                        for (Map.Entry<String, Object> e : attributes.entrySet()) {
                            String name = e.getKey();
                            Object val = e.getValue();
                            writeStartTag("attribute", new XmlAttributes()
                                    .add("name", name)
                                    .add("class", converter.className(val)), false);
                            writeContent(converter.serialize(val), false);
                            writeEndTag("attribute");
                        }
                        writeEndTag("attributes");
                    }
                }

                writeEndTag("facility");

                facCount++;
                if (progress != null) {
                    // Reports the count after each facility is finished, so with three facilities
                    // the listener receives (1,3), (2,3) and (3,3).
                    progress.statusUpdate(facCount, n);
                }
            }
            writeEndTag("facilities");
            // Closing the writer ends the output file once the root element is closed.
            writer.close();

        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

}
