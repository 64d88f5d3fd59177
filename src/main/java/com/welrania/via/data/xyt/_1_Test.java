/*
 * Loads a fixed tab-separated track file into an XytContainer, one item per line, with ten
 * attributes registered in column order. It then write-locks every attribute and times an
 * exact-match filter on the "type" column. Heap usage is logged before reading, during reading,
 * and after reading and locking. Each of those later measurements is preceded by two
 * garbage-collection requests.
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
public class _1_Test {

    /**
     * Shared by main and printMemoryUsage.
     */
    private static final Logger log = LogManager.getLogger(_1_Test.class);

    public static void main(String[] args) throws FileNotFoundException, IOException {

        String filename = "/data/vis/testdata/run0033_100pct_it90/sample.100pct.run0172.90.personTracks.0.txt.gz";

        // The index in this array is the column index: value i of a line goes to atts[i], so the
        // order below must match the file's columns.
        XytAttribute[] atts = new XytAttribute[10];

        XytContainer container = new XytContainer();

        // first create used attributes
        atts[0] = container.createStringAttribute("pId");
        atts[1] = container.createStringAttribute("vId");
        atts[2] = container.createStringAttribute("mode");
        atts[3] = container.createStringAttribute("actType");
        atts[4] = container.createDoubleAttribute("time");
        atts[5] = container.createStringAttribute("tod");
        atts[6] = container.createDoubleAttribute("x");
        atts[7] = container.createDoubleAttribute("y");
        atts[8] = container.createStringAttribute("lId");
        atts[9] = container.createStringAttribute("type");

        // Two collection requests before measuring make the baseline reflect retained objects
        // rather than garbage; System.gc is only a request to the JVM.
        System.gc();
        System.gc();

        printMemoryUsage();

        log.info("start reading...");

        // read file, skipping the header line
        BufferedReader reader = IOUtils.getBufferedReader(filename);
        // This first read consumes the header line; its value is overwritten by the loop
        // condition.
        String line = reader.readLine();
        long cnt = 0;
        while ((line = reader.readLine()) != null) {
            // cnt is checked before it is incremented, so progress prints at 0, 100000, 200000, …
            // lines read.
            if (cnt % 100000 == 0) {
                System.out.println(cnt);
                printMemoryUsage();
            }
            cnt++;

            XytItemBuilder b = container.addItem();
            // A line with fewer than ten fields makes parts[i] out of range; a non-numeric value
            // in a double column makes parseDouble throw and ends main.
            String[] parts = StringUtils.explode(line, '\t');

            for (int i = 0; i < atts.length; i++) {
                // Every attribute that is not a double attribute is treated as a string attribute.
                if (atts[i] instanceof XytDoubleAttribute) {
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

        for (XytAttribute att : atts)
            att.writeLock();

        log.info("finished optimizing.");

        printMemoryUsage();

        System.gc();
        System.gc();

        printMemoryUsage();

        /*
         * filter test 1
         */
        log.info("filtering departures...");

        long start = System.currentTimeMillis();
        // Wall-clock time around a single filterBy call on atts[9] ("type") for the value
        // "departure".
        XytItemSet set1 = container.filterBy((XytStringAttribute) atts[9], XytStringAttribute.exact("departure", false));

        long stop = System.currentTimeMillis();
        log.info("filtering departures done.");
        log.info("found " + set1.size() + " items.");
        log.info("took " + (stop - start) + " milli seconds.");
    }

    /**
     * Used memory is total minus free, with integer division for the units, e.g. total 268435456
     * and free 100000000 give 168435456 B = 164487 kB = 160 MB.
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
