/*
 * Writes a counts collection to a file as XML that references the counts_v1 schema. The public
 * class only keeps the counts and, on each writeFile call, hands them to a nested writer that does
 * the work. The nested writer opens a buffered writer for the file name and writes the XML head.
 * It then writes a counts root element with name, description and year attributes, and one count
 * element per entry, each with one volume child per stored volume.
 */
package com.welrania.via.extensions.countsEditor.data;

import com.welrania.utils.UncheckedIOException;
import com.welrania.utils.data.IOUtils;
import com.welrania.utils.xml.AbstractXmlWriter;
import com.welrania.utils.xml.XmlAttributes;
import com.welrania.via.extensions.carcounts.data.Count;
import com.welrania.via.extensions.carcounts.data.Counts;
import com.welrania.via.extensions.carcounts.data.Volume;

import java.io.IOException;
import java.util.Map;

public class MatsimCountsWriter  {
    
    private final Counts counts;

    public MatsimCountsWriter(Counts counts) {
        this.counts = counts;
    }

    public void writeFile(String filename) {
	new CountsV1Writer(counts).writeFile(filename);
    }   
    
    private static class CountsV1Writer extends AbstractXmlWriter {
        private final Counts counts;

        public CountsV1Writer(Counts counts) {
            super();
            this.counts = counts;
        }

        public void writeFile(String filename) {
            try {
                this.writer = IOUtils.getBufferedWriter(filename);
                this.writeXmlHead();

                XmlAttributes attrs = new XmlAttributes();
                if (this.counts.getName() != null) {
                    attrs.add("name", this.counts.getName());
                } else {
                    // The name attribute is always written, and it is empty when the counts have
                    // no name.
                    attrs.add("name","");
                }
                if (this.counts.getDescription() != null) {
                    // The description goes into the "desc" attribute, where the counts reader looks for it.
                    attrs.add("desc", this.counts.getDescription());
                }
                if (this.counts.getYear() != null) {
                    attrs.add("year", this.counts.getYear());
                } else {
                    // Without a year, a fixed default year is written, so the attribute is never
                    // missing.
                    attrs.add("year", "2013");
                }
                this.writeRootTagWithXsd("counts", attrs ,"http://matsim.org/files/dtd/counts_v1.xsd");

		for (Count count: this.counts.getCounts().values()) {
			attrs = new XmlAttributes();
			attrs.add("loc_id", count.getLinkId().toString());
			attrs.add("cs_id", count.getCountingStationId());
			// The x and y attributes are only written when the count has a coordinate.
			if (count.getCoord() != null) {
				attrs.add("x", count.getCoord().getX());
				attrs.add("y", count.getCoord().getY());	
			}
			this.writeStartTag("count", attrs);
			for (Map.Entry<Integer, Volume> e : count.getVolumes().entrySet()) {
				// Volume keys are shifted by one when written, so a volume stored under key 0 is
				// written with h="1".
				this.writeStartTag("volume", new XmlAttributes().add("h", e.getKey() + 1).add("val", e.getValue().getValue()), true);
			}
			this.writeEndTag("count");
		}
		
		// Close tags
		this.writeEndTag("counts");
	
                writer.close();
            } catch (IOException e) {
                // I/O failures are rethrown unchecked, which is why the export action can catch
                // them as runtime exceptions.
                throw new UncheckedIOException(e);
            }
        }
    }

}
