/*
 * Reads a facilities XML file or stream into a new Facilities object. The outer parser picks a tag
 * handler when the doctype is reported: only the v1 and v2 doctypes set one, and every start and
 * end tag is then forwarded to it. The handler builds each facility with its activity options,
 * capacities and opening times. It stores attributes per facility while a facility element is
 * open, and on the whole collection otherwise.
 */
package com.welrania.via.data.facilities;

import com.welrania.mistam.attributes.Converter;
import com.welrania.utils.data.FilePositionReporter;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.IdCache;
import com.welrania.utils.data.StringCache;
import com.welrania.utils.data.Time;
import com.welrania.utils.data.objectAttributes.ObjectAttributes;
import com.welrania.utils.xml.FastAbstractXmlParser;
import com.welrania.utils.xml.XmlTagHandler;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;

public class MatsimFacilitiesReader {
	
	public final Facilities readFile(String filename, FilePositionReporter reporter) {
		Facilities facilities = new Facilities();

		new FacilitiesXmlReader(facilities).parse(filename, reporter);

		return facilities;
	}
	
	public final Facilities read(InputStream stream) {
		Facilities facilities = new Facilities();
		
		new FacilitiesXmlReader(facilities).parse(stream);
		
		return facilities;
		}
	
	private static class FacilitiesXmlReader extends FastAbstractXmlParser {
		
		private final Facilities facilities;
		
		private XmlTagHandler delegate = null;
		
		public FacilitiesXmlReader(final Facilities facilities) {
			this.facilities = facilities;
		}
		
		public void startTag(String name, Attributes atts, Stack<String> context) {
			this.delegate.startTag(name, atts, context);
		}

		public void endTag(String name, String content, Stack<String> context) {
			this.delegate.endTag(name, content, context);
		}

		@Override
		protected void setDoctype(final String doctype) {
			super.setDoctype(doctype);
			// Only the first recognized doctype installs a handler, so a later doctype report does
			// not replace it.
			if (this.delegate == null) {
				if ("facilities_v1.dtd".equals(doctype) || "facilities_v2.dtd".equals(doctype)) {
					this.delegate = new FacilitiesXmlV1_V2Reader(this, this.facilities);
				}
			}
		}
		
	}
	
	private static class FacilitiesXmlV1_V2Reader extends FastAbstractXmlParser.FastXmlTagHandler {

		/**
		 * The array order is the precedence of opening-time day keys: the earlier a key appears,
		 * the more it wins over the others within one activity, as applied in useOpeningTime.
		 */
		private final static String[] orderedOpentimeDays = new String[] { "wk", "wkday", "mon", "tue", "wed", "thu", "fri", "wkend", "sat", "sun" };
		
		private final Facilities facilities;
		private final ObjectAttributes facilityAttributes;
		private Facility currentFacility = null;
		private ActivityOption currentAO = null;
		private String currentAttributeName = null;
		private String currentAttributeClass = null;
		private final Converter attrConverter = new Converter();
		
		/**
		 * Highest array index whose day key is still accepted for the current activity. It is
		 * reset to the last index at each activity start, so at first every key is accepted.
		 */
		private int lastOpentimeDayIdx = orderedOpentimeDays.length - 1;

		/**
		 * Flat list of start and end times in alternating order, always appended in pairs. It is
		 * turned into intervals when the activity ends.
		 */
		private final List<Double> opentimes = new ArrayList<>();

		/*package*/ FacilitiesXmlV1_V2Reader(final FastAbstractXmlParser parser, final Facilities facilities) {
			super(parser);
			this.facilities = facilities;
			this.facilityAttributes = facilities.getFacilityAttributes();
		}



		@Override
		public void startTag(final String name, final Attributes atts,
				final Stack<String> context) {
			
			if ("facility".equals(name)) {
				Id id = IdCache.get(atts.getValue("id"));
				// Coordinates are stored as floats, so large projected values lose precision below
				// about a metre.
				float x = Float.parseFloat(atts.getValue("x"));
				float y = Float.parseFloat(atts.getValue("y"));
				String desc = atts.getValue("desc");
				this.currentFacility = new Facility(id, x, y, desc);
				this.facilities.add(this.currentFacility);
				
				// z is optional and is not part of Facility. It goes into the facility attribute
				// store, keyed by the id string.
				String z_string = atts.getValue("z"); 
				if(z_string != null) {
					float z = Float.parseFloat(z_string); 
					this.facilityAttributes.putAttribute(id.toString(), "z", z);
				}
				
			} else if ("activity".equals(name)) {
				// Relies on an enclosing facility element. It starts fresh opening-time state for
				// this activity.
				this.currentAO = currentFacility.addActivityOption(StringCache.get(atts.getValue("type")));
				this.opentimes.clear();
				this.lastOpentimeDayIdx = orderedOpentimeDays.length - 1;
			} else if ("capacity".equals(name)) {
				String value = atts.getValue("value");
				this.currentAO.setCapacity(Float.parseFloat(value));
			} else if ("opentime".equals(name)) {
				// useOpeningTime may clear times collected earlier before these two are appended.
				if (useOpeningTime(atts.getValue("day"))) {
					opentimes.add(Time.parseTime(atts.getValue("start_time")));
					opentimes.add(Time.parseTime(atts.getValue("end_time")));
				}
				
			} else if ("attribute".equals(name)) {
				this.currentAttributeClass = atts.getValue("class");
				this.currentAttributeName = atts.getValue("name");
			}
		}
		
		@Override
		public void endTag(final String name, final String content, final Stack<String> context) {
			if ("facility".equals(name)) {
				this.currentFacility = null;
			} else if ("activity".equals(name)) {
				// Pairs consecutive values: the first becomes an opening time and the next its
				// closing time. For example [8h, 12h, 13h, 18h] gives two intervals.
				Double opening = null;
				for (Double time : opentimes) {
					if (opening == null) {
						opening = time;
					} else {
						this.currentAO.addOpeningClosingTime(opening.floatValue(), time.floatValue());
						opening = null;
					}
				}
				this.opentimes.clear();
				this.currentAO = null;
			} else if ("attribute".equals(name)) {
				// currentFacility is cleared at each facility end tag, so attributes outside any
				// facility go to the collection's own map.
				if (this.currentFacility != null) {
					Object attr = this.attrConverter.convert(this.currentAttributeClass, content);
					this.facilityAttributes.putAttribute(this.currentFacility.getId().toString(), this.currentAttributeName, attr);
				} else {
					Object attr = this.attrConverter.convert(this.currentAttributeClass, content);
					this.facilities.getAttributes().put(this.currentAttributeName, attr);
				} 
					
				// Cleared so that values from this attribute do not carry over to the next one.
				this.currentAttributeClass = null;
				this.currentAttributeName = null;
			}
		}

		/**
		 * Returns true if the day key is at or before lastOpentimeDayIdx, and drops the times
		 * collected so far when a higher-priority key appears. Example: opentimes for "mon" (index
		 * 2) are kept and lastOpentimeDayIdx becomes 2. A later "wk" (index 0) clears them and
		 * sets it to 0. A further "mon" is then rejected, because the loop only checks index 0.
		 */
		private boolean useOpeningTime(final String day) {
			for (int i = 0; i <= this.lastOpentimeDayIdx; i++) {
				String d = orderedOpentimeDays[i];
				if (d.equals(day)) {
					if (i < this.lastOpentimeDayIdx) {
						this.lastOpentimeDayIdx = i;
						this.opentimes.clear();
					}
					return true;
				}
			}
			return false;
		}
	}
	
}
