/*
 * Searches the coordinate reference systems GeoTools can decode by a substring of their lowercased
 * name or identifiers. A static map from lowercased name and identifier strings to CRS objects is
 * built once, either eagerly through initialize or lazily on the first findCRS call.
 * buildLookupMap is synchronized and checks the field again on entry, so concurrent callers build
 * the map only once.
 */
package com.welrania.via.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.geotools.api.referencing.FactoryException;
import org.geotools.api.referencing.ReferenceIdentifier;
import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.geotools.referencing.CRS;

public class CrsLookup {

    private static final Logger LOG = LogManager.getLogger(CrsLookup.class);

    /**
     * Stays null until a build finishes, because the map is assigned only after it is complete.
     */
    private static Map<String, CoordinateReferenceSystem> MAP = null;

    public static void initialize () {
        // builds the lookup map eagerly
        buildLookupMap();
    }

    public static List<CoordinateReferenceSystem> findCRS (final String query) {

        Map<String, CoordinateReferenceSystem> map = MAP;

        if (map == null) {
            map = buildLookupMap();
        }

        // Keys are stored lowercased with Locale.ROOT, so lowercasing the query the same way makes
        // the match case-insensitive; for example, "Swiss" matches keys containing "swiss".
        final String lcQ = query.toLowerCase(Locale.ROOT);

        List<CoordinateReferenceSystem> list = new ArrayList<>();

        int count = 0;

        // The order comes from HashMap iteration, so which matches are kept once the cap is hit is
        // arbitrary. The same CRS can appear more than once, because it is stored under its name
        // and under each identifier.
        for (final Map.Entry<String, CoordinateReferenceSystem> e : map.entrySet()) {
            final String key = e.getKey();

            if (key.contains(lcQ)) {
                list.add(e.getValue());
                count++;

                // The count is checked after adding, so up to 51 results come back: the 51st match
                // raises count to 51, which exceeds 50 and ends the loop.
                if (count > 50) {
                    break;
                }
            }
        }

        return list;
    }

    private synchronized static Map<String, CoordinateReferenceSystem> buildLookupMap() {
        if (MAP != null) {
            return MAP;
        }

        LOG.info("Building CRS lookup map...");

        final long start = System.currentTimeMillis();

        final Map<String, CoordinateReferenceSystem> map = new HashMap<>();

        for (final String authority : CRS.getSupportedAuthorities(false)) {
            for (final String code : CRS.getSupportedCodes(authority)) {
                try {
                    // Codes that fail to decode are skipped. When two CRS share a key, the one
                    // decoded later replaces the earlier one.
                    final CoordinateReferenceSystem crs = CRS.decode(authority + ":" + code);

                    map.put(crs.getName().toString().toLowerCase(Locale.ROOT), crs);

                    for (final ReferenceIdentifier i : crs.getIdentifiers()) {
                        map.put(i.toString().toLowerCase(Locale.ROOT), crs);
                    }
                } catch (final FactoryException e) {
                    // invalid entry in the list, just ignore it
                }
            }
        }

        final long end = System.currentTimeMillis();
        LOG.info("Building CRS lookup map took " + ((end - start) / 1000.0) + " seconds, has " + map.size() + " entries.");

        MAP = map;

        return map;
    }
}
