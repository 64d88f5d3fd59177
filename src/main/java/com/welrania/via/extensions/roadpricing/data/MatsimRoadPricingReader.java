/*
 * Parses a road pricing XML file into a RoadPricingScheme. readFile creates an empty scheme and
 * hands it to a private parser, which adds each link element's id attribute, interned through
 * IdCache, to the scheme; end tags are ignored.
 */
package com.welrania.via.extensions.roadpricing.data;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.IdCache;
import com.welrania.utils.xml.FastAbstractXmlParser;

import java.io.IOException;
import java.util.Stack;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;

/**
 * Reads the tolled links of a road pricing scheme from a MATSim road pricing
 * XML file.
 */
public class MatsimRoadPricingReader {
    private static final Logger log = Logger.getLogger(MatsimRoadPricingReader.class);

    private static final String TAG_LINK = "link";
    private static final String ATT_ID = "id";

    /**
     * Builds a fresh scheme on each call; an IOException from parsing propagates, so no partly
     * filled scheme is returned.
     */
    public final RoadPricingScheme readFile(final String filename) throws IOException {
        RoadPricingScheme scheme = new RoadPricingScheme();
        log.info("Start reading tollscheme");
        new RoadPricingXmlReader(scheme).parse(filename);
        log.info("Stop reading tollscheme");
        return scheme;
    }

    private static class RoadPricingXmlReader extends FastAbstractXmlParser {
        private final RoadPricingScheme scheme;

        public RoadPricingXmlReader(final RoadPricingScheme scheme) {
            this.scheme = scheme;
        }

        @Override
        public void startTag(final String name, final Attributes atts, final Stack<String> context) {
            // Matching uses only the element name, so a link element counts wherever it appears;
            // the context stack is ignored.
            if (TAG_LINK.equals(name)) {
                Id id = IdCache.get(atts.getValue(ATT_ID));
                this.scheme.addLink(id);
            }
        }

        @Override
        public void endTag(final String name, final String content, final Stack<String> context) {
        }
    }
}
