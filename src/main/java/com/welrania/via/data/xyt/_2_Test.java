/*
 * Reads a trip table into an XytContainer, with 27 attributes whose order matches the header
 * listed below. Most columns are doubles; the ids, activity types and modes are strings. Each line
 * after the header becomes one item through an XytItemBuilder. After loading, every attribute is
 * write-locked. Two filters are then timed, one exact string match and one numeric threshold.
 * Memory is logged between the phases.
 */
package com.welrania.via.data.xyt;

import com.welrania.utils.data.IOUtils;
import com.welrania.utils.data.StringUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * test for class XytContainer
 */
public class _2_Test {

    private static final Logger log = LogManager.getLogger(_2_Test.class);

    public static void main(String[] args) throws FileNotFoundException, IOException {

        String filename = "/data/vis/testdata/run0033_100pct_it90/sample.100pct.run0172.90.tripData.1.xy.gz";
        // pId tripIndex nofLegs crowFlyDist tripTravelTime tripStartTime tripEndTime fromActType fromActX fromActY toActType toActX toActY mainMode
        // nofLegsMainMode crowFlyDistMainMode tripTravelTimeMainMode otherMode nofLegsOtherMode crowFlyDistOtherMode tripTravelTimeOtherMode
        // crowFlyDistAccess tripTravelTimeAccess crowFlyDistEgress tripTravelTimeEgress homeActX homeActY

        XytAttribute[] atts = new XytAttribute[27];

        // The attributes are created through the container and later passed back to its builder
        // and filterBy, so all of them belong to this one container.
        XytContainer container = new XytContainer();

        // attributes in column order
        atts[0] = container.createStringAttribute("pId");
        // Counts such as tripIndex and nofLegs are stored as doubles, so the file's integer text
        // goes through Double.parseDouble.
        atts[1] = container.createDoubleAttribute("tripIndex");
        atts[2] = container.createDoubleAttribute("nofLegs");
        atts[3] = container.createDoubleAttribute("crowFlyDist");
        atts[4] = container.createDoubleAttribute("tripTravelTime");
        atts[5] = container.createDoubleAttribute("tripStartTime");
        atts[6] = container.createDoubleAttribute("tripEndTime");
        atts[7] = container.createStringAttribute("fromActType");
        atts[8] = container.createDoubleAttribute("fromActX");
        atts[9] = container.createDoubleAttribute("fromActY");
        atts[10] = container.createStringAttribute("toActType");
        atts[11] = container.createDoubleAttribute("toActX");
        atts[12] = container.createDoubleAttribute("toActY");
        atts[13] = container.createStringAttribute("mainMode");
        atts[14] = container.createDoubleAttribute("nofLegsMainMode");
        atts[15] = container.createDoubleAttribute("crowFlyDistMainMode");
        atts[16] = container.createDoubleAttribute("tripTravelTimeMainMode");
        atts[17] = container.createStringAttribute("otherMode");
        atts[18] = container.createDoubleAttribute("nofLegsOtherMode");
        atts[19] = container.createDoubleAttribute("crowFlyDistOtherMode");
        atts[20] = container.createDoubleAttribute("tripTravelTimeOtherMode");
        atts[21] = container.createDoubleAttribute("crowFlyDistAccess");
        atts[22] = container.createDoubleAttribute("tripTravelTimeAccess");
        atts[23] = container.createDoubleAttribute("crowFlyDistEgress");
        atts[24] = container.createDoubleAttribute("tripTravelTimeEgress");
        atts[25] = container.createDoubleAttribute("homeActX");
        atts[26] = container.createDoubleAttribute("homeActY");

        // Requesting collection twice before the first measurement keeps leftover garbage out of
        // the baseline figure.
        System.gc();
        System.gc();

        printMemoryUsage();

        log.info("start reading...");

        // read file, skipping the header line
        BufferedReader reader = IOUtils.getBufferedReader(filename);
        // Reads and discards the header; the loop below starts on the first data row.
        String line = reader.readLine();
        long cnt = 0;
        while ((line = reader.readLine()) != null) {
            // Logs at every multiple of 100000 before the count is advanced, including once at 0
            // before the first row.
            if (cnt % 100000 == 0) {
                System.out.println(cnt);
                printMemoryUsage();
            }
            cnt++;

            // A new item is added per line, and its values are then attached one column at a time.
            XytItemBuilder b = container.addItem();
            // parts must hold at least 27 fields, or parts[i] is out of range for the missing
            // columns.
            String[] parts = StringUtils.explode(line, '\t');

            for (int i = 0; i < atts.length; i++) {
                if (atts[i] instanceof XytDoubleAttribute) {
                    // A non-numeric cell in any double column throws NumberFormatException here,
                    // and reading stops with that exception.
                    double val = Double.parseDouble(parts[i]);
                    b.with((XytDoubleAttribute) atts[i], val);
                } else {
                    b.with((XytStringAttribute) atts[i], parts[i]);
                }
            }
        }
        log.info("finish reading.");
        log.info("read " + cnt + " items.");

        printMemoryUsage();

        System.gc();
        System.gc();

        printMemoryUsage();

        /* add write lock */
        log.info("add write lock / optimize ...");

        // Every attribute is locked before any filtering runs, and the log reports this step as
        // optimizing.
        for (XytAttribute att : atts)
            att.writeLock();

        log.info("finished optimizing.");

        printMemoryUsage();

        System.gc();
        System.gc();

        printMemoryUsage();

        /*
         * filter test 1 (fromActType)
         */
        log.info("filtering fromActType...");

        long start = System.currentTimeMillis();
        // atts[7] is fromActType; the count of items with value "shop_daily" and the elapsed
        // milliseconds are logged.
        XytItemSet set1 = container.filterBy((XytStringAttribute) atts[7], XytStringAttribute.exact("shop_daily", false));

        long stop = System.currentTimeMillis();
        log.info("filtering done.");
        log.info("found " + set1.size() + " items.");
        log.info("took " + (stop - start) + " milli seconds.");

        /*
         * filter test 2 (home.x >= 4600000)
         */
        log.info("filtering home.x >= 4600000...");

        start = System.currentTimeMillis();
        // atts[25] is homeActX; per the logged ">=", a home x of exactly 4600000 is included in
        // set2 and 4599999.5 is not.
        XytItemSet set2 = container.filterBy((XytDoubleAttribute) atts[25], XytDoubleAttribute.largerOrEqualThan(4_600_000));

        stop = System.currentTimeMillis();
        log.info("filtering done.");
        log.info("found " + set2.size() + " items.");
        log.info("took " + (stop - start) + " milli seconds.");

    }

    /**
     * Same figures as the loader above: used = total − free, each divided down by 1024 with
     * truncation.
     */
    public static void printMemoryUsage() {
        // get the Java runtime
        long totalMem = Runtime.getRuntime().totalMemory();
        long freeMem = Runtime.getRuntime().freeMemory();
        long usedMem = totalMem - freeMem;

        log.info("used RAM: " + usedMem + "B = " + (usedMem / 1024) + "kB = " + (usedMem / 1024 / 1024) + "MB  free: "
                + freeMem + "B = " + (freeMem / 1024 / 1024) + "MB  total: " + totalMem + "B = "
                + (totalMem / 1024 / 1024) + "MB");
    }
}
