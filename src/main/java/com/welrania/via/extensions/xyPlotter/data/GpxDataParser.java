/*
 * Reads GPX XML and yields its track points and waypoints as string records shaped like CSV rows.
 * The first record is a fixed header naming seven columns; each later one holds latitude,
 * longitude, elevation, track number, segment number, the time text and a value parsed from its
 * clock part, with waypoints marked as track and segment -1. getParts starts the parse, which
 * pauses after the first point; each iterator step calls loadNext, which hands that point out and
 * resumes parsing up to the next one.
 */
package com.welrania.via.extensions.xyPlotter.data;

import com.welrania.utils.data.Time;
import com.welrania.utils.xml.FastAbstractXmlParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Stack;

import org.xml.sax.Attributes;

public class GpxDataParser implements DataParser {

	@Override
	public Iterable<String[]> getParts(BufferedReader data) {
		GpxParser gpx = new GpxParser();
		gpx.parse(data);
		return gpx.getData();
	}

	private static class GpxParser extends FastAbstractXmlParser {
		
		/**
		 * Track count is one-based and the segment count restarts in each track, so the first
		 * segment of the second trk is track 2, segment 1.
		 */
		int trkCnt = 0;
		int segCnt = 0;
		/**
		 * loadedPt holds a finished point waiting for loadNext; currentPt is the point whose child
		 * elements are still being read, and is null outside a point.
		 */
		String[] loadedPt = null;
		String[] currentPt = null;
		
		public GpxParser() {
		}

        public Iterable<String[]> getData() {
        	return new Iterable<String[]>() {
				@Override
				public Iterator<String[]> iterator() {
					// All iterators share the parser's state, so a second iteration starts with
					// the header and then continues from wherever parsing stopped.
					return new Iterator<String[]>() {
						String[] current = null;
						String[] next = new String[] {"lat", "lon", "ele", "track", "segment", "timestamp", "timeSeconds"};
						
						@Override
						public boolean hasNext() {
							return next != null;
						}

						@Override
						public String[] next() {
							if (next == null) {
								throw new NoSuchElementException();
							}
							this.current = next;
							this.next = loadNext();
							return this.current;
						}

						@Override
						public void remove() {
							throw new UnsupportedOperationException();
						}
						
					};
				}
        		
        	};
        }

		private String[] loadNext() {
			// The point completed when parsing was started is handed out first; reaching the end
			// of the document without another point yields null.
			if (loadedPt == null) {
				try {
					continueParsing();
				} 
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			String[] pt = loadedPt;
			loadedPt = null;
			return pt;
		}
		
		@Override
		public void startTag(String name, Attributes atts,
				Stack<String> context) {
			
			if ("trk".equals(name)) {
				this.trkCnt++;
				this.segCnt = 0;
			}
			else if ("trkseg".equals(name)) {
				this.segCnt++;
			}
			else if ("trkpt".equals(name)) {
				currentPt = new String[7];
				currentPt[0] = atts.getValue("lat");
				currentPt[1] = atts.getValue("lon");
				currentPt[2] = ""; // ele
				currentPt[3] = Integer.toString(trkCnt); // track
				currentPt[4] = Integer.toString(segCnt); // segment
				currentPt[5] = ""; // timestamp
				currentPt[6] = ""; // timeSeconds
			}
			else if ("wpt".equals(name)) {
				currentPt = new String[7];
				currentPt[0] = atts.getValue("lat");
				currentPt[1] = atts.getValue("lon");
				currentPt[2] = ""; // ele
				currentPt[3] = "-1"; // track
				currentPt[4] = "-1"; // segment
				currentPt[5] = ""; // timestamp
				currentPt[6] = ""; // timeSeconds
			}
		}
		
		@Override
		public void endTag(String name, String content, Stack<String> context) {
            
            if ("trkpt".equals(name)) {
                loadedPt = currentPt;
                currentPt = null;
                // Pausing hands control back to loadNext, so points are produced one per iterator
                // step rather than all at once.
                pauseParsing();
            }
            else if ("wpt".equals(name)) {
                loadedPt = currentPt;
                currentPt = null;
                pauseParsing();
            }
            else if ("ele".equals(name) && currentPt != null) {                    
                currentPt[2] = content;
            }
            else if ("time".equals(name) && currentPt != null) {
            	currentPt[5] = content;
            	// The text between 'T' and 'Z' (or the end, when there is no 'Z') goes to
            	// Time.parseTime, e.g. the clock part 12:30:05. Without a 'T' the substring starts
            	// at 0, and an empty part leaves the column empty.
            	int idx = content.indexOf( 'Z');
                if (idx < 0) {
                    idx = content.length();
                }
                String seconds = content.substring( content.indexOf( 'T')+1, idx);
                if (!seconds.isEmpty()) {
                	currentPt[6] = Time.parseTime(seconds).toString();
                }
            }
        }
	}
	
	
}
