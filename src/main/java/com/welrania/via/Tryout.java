/*
 * Command-line micro-benchmarks that each time a hot loop with timer and print the elapsed
 * seconds. main compares five ways of turning one of ten mode strings into its index over 30
 * million seeded random queries. testIdentityMaps does the same for network links keyed by
 * reference, by equality or by their Id. writeTest times writing 50 million floats and 50 million
 * ints through different stacks of buffering, LZ4 compression and zip archiving. Every benchmark
 * repeats five rounds and prints a sum or a total, so the variants can be compared and the work is
 * not discarded.
 */
package com.welrania.via;

import com.google.protobuf.CodedOutputStream;
import com.welrania.utils.data.Enumerator;
import com.welrania.utils.data.Id;
import com.welrania.via.data.network.Link;
import com.welrania.via.data.network.MatsimNetworkReader;
import com.welrania.via.data.network.Network;

import de.schlichtherle.truezip.file.TArchiveDetector;
import de.schlichtherle.truezip.file.TConfig;
import de.schlichtherle.truezip.file.TFileOutputStream;
import de.schlichtherle.truezip.fs.archive.zip.JarDriver;
import de.schlichtherle.truezip.socket.sl.IOPoolLocator;

import it.unimi.dsi.fastutil.objects.Object2IntArrayMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Reference2IntMap;
import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.jpountz.lz4.LZ4BlockOutputStream;

public class Tryout {

    /**
     * Like Runnable, but run may throw IOException, so the write methods can be passed to timer as
     * lambdas without wrapping the exception.
     */
    public interface IORunnable {
        void run() throws IOException;
    }

    /**
     * Fills four lookup structures from the same ten modes, then times each one over an identical
     * query array; map5 uses no structure and scans the mode array instead.
     */
    public static void main(String[] args) throws IOException
    {
        Map<String, Integer> map1 = new HashMap<>();
        Object2IntMap<String> map2 = new Object2IntOpenHashMap<>();
        Object2IntMap<String> map3 = new Object2IntArrayMap<>();
        Enumerator<String> map4 = new Enumerator<>();
        int i = 0;
        // Each mode's position in this array is the value stored for it, so car maps to 0 and drt
        // to 9.
        String[] allModes = new String[] {"car", "bike", "pt", "walk", "ride", "feeder", "bus", "train", "tram", "drt" };
        for (String mode : allModes)
        {
            map1.put(mode, i);
            map2.put(mode, i);
            map3.put(mode, i);
            // The Enumerator is only ever called through get, here while filling and later while
            // querying, in the same mode order as the other maps.
            map4.get(mode);
            i++;
        }

        int len = 30000000, rounds = 5;
        // A fixed seed gives the same query array on every run, so separate runs time identical
        // inputs.
        Random r = new Random(20210127);
        String[] queryModes = new String[len];
        for (i = 0; i < len; i++)
        {
            queryModes[i] = allModes[r.nextInt(allModes.length)];
        }

        // Repeating the rounds shows how the timings change once the loops have already run
        // several times.
        for (int round = 0; round < rounds; round++)
        {
            System.out.println("===== round " + round + " =====");
            timer("map1", () -> {
                long sum = 0;
                for (String mode : queryModes)
                    sum += map1.get(mode);
                // Printing the sum makes the loop's result observable; map1, map2, map3 and map5
                // all yield array indexes, so they print the same number, about 4.5 times 30
                // million, or roughly 135 million.
                System.out.println(sum);
            });
            timer("map2", () -> {
                long sum = 0;
                for (String mode : queryModes)
                    sum += map2.getInt(mode);
                System.out.println(sum);
            });
            timer("map3", () -> {
                long sum = 0;
                for (String mode : queryModes)
                    sum += map3.getInt(mode);
                System.out.println(sum);
            });
            timer("map4", () -> {
                long sum = 0;
                for (String mode : queryModes)
                    sum += map4.get(mode);
                System.out.println(sum);
            });
            // A linear scan instead of a map: its cost depends on position, with one equals call
            // for car and ten for drt, and break stops at the first match.
            timer("map5", () -> {
                long sum = 0;
                for (String mode : queryModes) {
                    int n = allModes.length;
                    for (int j = 0; j < n; j++) {
                        if (mode.equals(allModes[j])) {
                            sum += j;
                            break;
                        }
                    }
                }
                System.out.println(sum);
            });
        }
    }

    /**
     * The same lookup benchmark for the links of a network read from a file: map1 and map4 compare
     * keys by reference, map2 uses Link's equals and hashCode, and map3 uses the link's Id.
     */
    public static void testIdentityMaps(String[] args) throws IOException
    {
        Network network = new MatsimNetworkReader().readFile("/Users/Shared/data/projects/example/scenario_25pct/output_slice_0/scenario.output_network.xml.gz");
        Map<Link, Integer> map1 = new IdentityHashMap<>();
        Object2IntMap<Link> map2 = new Object2IntOpenHashMap<>();
        Object2IntMap<Id> map3 = new Object2IntOpenHashMap<>();
        Reference2IntMap<Link> map = new Reference2IntOpenHashMap<>();
        int i = 0;
        Link[] allLinks = network.getLinks();
        // i follows the array position, so each link's value is its index in getLinks, and all
        // four maps hold the same values.
        for (Link link : allLinks)
        {
            map1.put(link, i);
            map2.put(link, i);
            map3.put(link.getId(), i);
            map.put(link, i);
            i++;
        }

        int len = 30000000, rounds = 5;
        Random r = new Random(20210127);
        Link[] queryLinks = new Link[len];
        for (i = 0; i < len; i++)
        {
            queryLinks[i] = allLinks[r.nextInt(allLinks.length)];
        }

        for (int round = 0; round < rounds; round++)
        {
            System.out.println("===== round " + round + " =====");
            timer("map1", () -> {
                long sum = 0;
                for (Link link : queryLinks)
                    sum += map1.get(link);
                System.out.println(sum);
            });
            timer("map2", () -> {
                long sum = 0;
                for (Link link : queryLinks)
                    sum += map2.getInt(link);
                System.out.println(sum);
            });
            timer("map3", () -> {
                long sum = 0;
                // map3 pays an extra getId call per query on top of the hash lookup.
                for (Link link : queryLinks)
                    sum += map3.getInt(link.getId());
                System.out.println(sum);
            });
            timer("map4", () -> {
                long sum = 0;
                for (Link link : queryLinks)
                    sum += map.getInt(link);
                System.out.println(sum);
            });
        }
    }

    /**
     * Times several ways of writing the same float and int arrays to disk, keeping a running total
     * of milliseconds for each variant across the rounds.
     */
    public static void writeTest(String[] args) throws IOException {
        // archive entries are stored without zip compression
        JarDriver jarDriver = new JarDriver(IOPoolLocator.SINGLETON) {
            @Override
            public int getMethod() {
                return ZipOutputStream.STORED;
            }

            @Override
            public int getLevel() {
                return 4;
            }
        };
        // With this detector, paths with the data suffix are treated as archives handled by the
        // jar driver above, so writetest_lz4inzip.data/floats names an entry floats inside that
        // archive file.
        TConfig.get().setArchiveDetector(new TArchiveDetector("data", jarDriver));

        int len = 50000000, rounds = 5;
        Random r = new Random(20210127);
        float[] dataf = new float[len];
        int[] datai = new int[len];
        for (int i = 0; i < len; i++)
        {
            // These are whole numbers from 20000 up to below 70000, stored as floats; for example,
            // nextFloat 0.5 gives 20000 + 25000 = 45000.0.
            dataf[i] = 20000 + (int) (50000F * r.nextFloat());
            // Gives ints from 10000 to 79999, since nextInt(70000) returns 0 to 69999.
            datai[i] = 10 * 1000 + r.nextInt(70000);
        }

        // One slot per write variant; each slot sums that variant's milliseconds over all rounds.
        int times[] = new int[11];

        for (int round = 0; round < rounds; round++)
        {
            System.out.println("===== round " + round + " =====");

            // Removing earlier output makes each round create its files anew; delete just returns
            // false when a file is absent.
            new File("writetest_uncompressed.data").delete();
            new File("writetest_uncompressedUnbuffered.data").delete();
            new File("writetest_uncompressedCoded.data").delete();
            new File("writetest_lz4.data").delete();
            new File("writetest_codedLz4.data").delete();
            new File("writetest_codedLz4inZip.data").delete();
            new File("writetest_lz4inzip.data").delete();
            new File("writetest_lz4buffered.data").delete();
            new File("writetest_lz4bufferedinzip.data").delete();
            new File("writetest.zip").delete();

            times[0] += timer("uncompressed", () -> { writeUncompressed(dataf, datai); });
            times[3] += timer("lz4", () -> { writeLz4(dataf, datai); });
            times[5] += timer("codedLz4inZip", () -> { writeCodedLz4inZip(dataf, datai); });
            times[6] += timer("lz4inZip", () -> { writeLz4InZip(dataf, datai); });
            times[8] += timer("bufferedLz4InZip", () -> { writeBufferedLz4InZip(dataf, datai); });
            times[10] += timer("lz4zip2", () -> { writeLz4Zip2(dataf, datai); });
        }
        for (int time : times)
            System.out.println(time / 1000.0);
    }

    /**
     * Measures wall-clock time with currentTimeMillis around one run, prints it in seconds and
     * returns the milliseconds; for example, 1234 ms prints as name: 1.234. An exception from the
     * runnable propagates, and nothing is printed.
     */
    public static long timer(String name, IORunnable runnable) throws IOException
    {
        long start = System.currentTimeMillis();
        runnable.run();
        long end = System.currentTimeMillis();
        long dur = (end - start);
        System.out.println(name + ": " + dur / 1000.0);
        return dur;
    }

    /**
     * Writes all floats and then all ints, big-endian at 4 bytes each, so 50 million of each come
     * to 400,000,000 bytes; closing the outer stream flushes the buffer and closes the file.
     */
    public static void writeUncompressed(float[] dataf, int[] datai) throws IOException
    {
        try (DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream("writetest_uncompressed.data"))))
        {
            for (float f : dataf)
                dos.writeFloat(f);
            for (int i : datai)
                dos.writeInt(i);
        }
    }

    /**
     * Same format as writeUncompressed, but without a BufferedOutputStream between the
     * DataOutputStream and the file stream.
     */
    public static void writeUncompressedUnbuffered(float[] dataf, int[] datai) throws IOException
    {
        try (DataOutputStream dos = new DataOutputStream(new FileOutputStream("writetest_uncompressedUnbuffered.data")))
        {
            for (float f : dataf)
                dos.writeFloat(f);
            for (int i : datai)
                dos.writeInt(i);
        }
    }

    public static void writeUncompressedCoded(float[] dataf, int[] datai) throws IOException
    {
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream("writetest_uncompressedCoded.data")))
        {
            // CodedOutputStream keeps its own 4 MiB buffer; the flush below is needed because
            // closing bos does not empty that buffer.
            CodedOutputStream out = CodedOutputStream.newInstance(bos, 4 * 1024 * 1024);
            for (float f : dataf)
                out.writeFloatNoTag(f);
            // Floats take 4 little-endian bytes, while ints are varints: 10000 is below 16384 and
            // takes 2 bytes, and 50000 takes 3, so the ints need less space than with
            // DataOutputStream.
            for (int i : datai)
                out.writeInt32NoTag(i);
            out.flush();
        }
    }

    public static void writeLz4(float[] dataf, int[] datai) throws IOException
    {
        // Data flows through the chain from the outside in: DataOutputStream encodes the values,
        // LZ4 compresses them in blocks, and the buffer collects the compressed bytes before the
        // file; closing the outer stream closes the whole chain.
        try (DataOutputStream dos = new DataOutputStream(new LZ4BlockOutputStream(new BufferedOutputStream(new FileOutputStream("writetest_lz4.data")))))
        {
            for (float f : dataf)
                dos.writeFloat(f);
            for (int i : datai)
                dos.writeInt(i);
        }
    }

    public static void writeCodedLz4(float[] dataf, int[] datai) throws IOException
    {
        // The coded format of writeUncompressedCoded, compressed by LZ4 with no
        // BufferedOutputStream; the DataOutputStream wrapper serves only as a plain OutputStream.
        try (OutputStream os = new DataOutputStream(new LZ4BlockOutputStream(new FileOutputStream("writetest_codedLz4.data"))))
        {
            CodedOutputStream out = CodedOutputStream.newInstance(os, 4 * 1024 * 1024);
            for (float f : dataf)
                out.writeFloatNoTag(f);
            for (int i : datai)
                out.writeInt32NoTag(i);
            out.flush();
        }
    }

    public static void writeCodedLz4inZip(float[] dataf, int[] datai) throws IOException
    {
        // Like writeCodedLz4, but the target is the entry floats inside
        // writetest_codedLz4inZip.data, which relies on the archive detector set in writeTest for
        // the path to name an archive entry.
        try (OutputStream os = new DataOutputStream(new LZ4BlockOutputStream(new TFileOutputStream("writetest_codedLz4inZip.data/floats"))))
        {
            CodedOutputStream out = CodedOutputStream.newInstance(os, 4 * 1024 * 1024);
            for (float f : dataf)
                out.writeFloatNoTag(f);
            for (int i : datai)
                out.writeInt32NoTag(i);
            out.flush();
        }
    }

    public static void writeLz4InZip(float[] dataf, int[] datai) throws IOException
    {
        // The DataOutputStream format of writeLz4 written into an archive entry, with no buffer
        // between LZ4 and the entry stream.
        try (DataOutputStream dos = new DataOutputStream(new LZ4BlockOutputStream(new TFileOutputStream("writetest_lz4inzip.data/floats"))))
        {
            for (float f : dataf)
                dos.writeFloat(f);
            for (int i : datai)
                dos.writeInt(i);
        }
    }

    public static void writeBufferedLz4(float[] dataf, int[] datai) throws IOException
    {
        // Here the buffer sits above the compressor, so DataOutputStream's small writes are
        // gathered before LZ4 sees them, whereas writeLz4 buffers the compressed output instead.
        try (DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new LZ4BlockOutputStream(new FileOutputStream("writetest_lz4buffered.data")))))
        {
            for (float f : dataf)
                dos.writeFloat(f);
            for (int i : datai)
                dos.writeInt(i);
        }
    }

    public static void writeBufferedLz4InZip(float[] dataf, int[] datai) throws IOException
    {
        try (DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new LZ4BlockOutputStream(new TFileOutputStream("writetest_lz4bufferedinzip.data/floats")))))
        {
            for (float f : dataf)
                dos.writeFloat(f);
            for (int i : datai)
                dos.writeInt(i);
        }
    }

    /**
     * Writes the uncompressed DataOutputStream format into the single entry floats of
     * writetest.zip, using java.util.zip directly rather than the archive detector.
     */
    public static void writeZip2(float[] dataf, int[] datai) throws IOException
    {
        FileOutputStream fos = new FileOutputStream("writetest.zip");
        ZipOutputStream zipOut = new ZipOutputStream(fos);
        zipOut.setLevel(ZipOutputStream.STORED);
        ZipEntry zipEntry = new ZipEntry("floats");
        zipOut.putNextEntry(zipEntry);
        DataOutputStream dos = new DataOutputStream(zipOut);
        for (float f : dataf)
            dos.writeFloat(f);
        for (int i : datai)
            dos.writeInt(i);
        // flush moves buffered bytes into the entry before close finishes the entry and writes the
        // zip directory; closing zipOut also closes fos.
        dos.flush();
        zipOut.close();
        fos.close();
    }

    public static void writeLz4Zip2(float[] dataf, int[] datai) throws IOException
    {
        FileOutputStream fos = new FileOutputStream("writetest_lz4.zip");
        ZipOutputStream zipOut = new ZipOutputStream(fos);
        zipOut.setLevel(ZipOutputStream.STORED);
        ZipEntry zipEntry = new ZipEntry("floats");
        zipOut.putNextEntry(zipEntry);
        // LZ4 here uses 4 MiB blocks and writes its compressed blocks straight into the zip entry.
        DataOutputStream dos = new DataOutputStream(new LZ4BlockOutputStream(zipOut, 4 * 1024 * 1024));
        for (float f : dataf)
            dos.writeFloat(f);
        for (int i : datai)
            dos.writeInt(i);
        dos.flush();
        zipOut.close();
        fos.close();
    }
}
