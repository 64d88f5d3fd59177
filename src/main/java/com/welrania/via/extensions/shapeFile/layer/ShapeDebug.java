/*
 * Dumps a shapefile's index (.shx) and main file (.shp) to standard output field by field, then
 * reads the same shapefile through ShapeFileReader and prints each feature's default geometry. The
 * two hand-written parsers follow the shapefile layout. The leading header ints are big-endian and
 * read directly by DataInputStream, while version, shape type, bounds and record contents are
 * little-endian and go through the LE overloads to swap bytes. Each parser tracks the bytes
 * consumed in pos, starting at 100 after the fixed header, and stops at the file length converted
 * from 16-bit words to bytes. An IOException in one pass is printed and the next pass still runs.
 */
package com.welrania.via.extensions.shapeFile.layer;

import com.welrania.utils.geotools.ShapeFileReader;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.geotools.api.data.SimpleFeatureSource;
import org.geotools.api.feature.simple.SimpleFeature;
import org.geotools.api.feature.simple.SimpleFeatureType;
import org.geotools.data.simple.SimpleFeatureIterator;

public class ShapeDebug {

    /**
     * args is ignored and the three file locations are fixed in the code.
     */
    public static void main(String[] args) {

        try (InputStream in = new FileInputStream(new File("/Users/jdoe/Downloads/Subplaces2/BuffaloCity_SP2011_SA-Albers.shx"))) {
            DataInputStream d = new DataInputStream(in);
            int pos = 0;

            // File code through file length are big-endian in the shapefile format, so they are
            // printed without LE.
            System.out.println("file code\t" + d.readInt());
            System.out.println("unused\t" + d.readInt());
            System.out.println("unused\t" + d.readInt());
            System.out.println("unused\t" + d.readInt());
            System.out.println("unused\t" + d.readInt());
            System.out.println("unused\t" + d.readInt());

            // The file length is counted in 16-bit words and is doubled to bytes only after the
            // rest of the header is printed.
            int length = d.readInt();
            System.out.println("file length\t" + length);
            // From here the header is little-endian, so each value is byte-swapped by LE before
            // printing; the eight doubles are the bounding ranges for x, y, z and m.
            System.out.println("version\t" + LE(d.readInt()));
            System.out.println("shape type\t" + LE(d.readInt()));
            System.out.println("x min\t" + LE(d.readDouble()));
            System.out.println("y min\t" + LE(d.readDouble()));
            System.out.println("x max\t" + LE(d.readDouble()));
            System.out.println("y max\t" + LE(d.readDouble()));
            System.out.println("z min\t" + LE(d.readDouble()));
            System.out.println("z max\t" + LE(d.readDouble()));
            System.out.println("m max\t" + LE(d.readDouble()));
            System.out.println("m max\t" + LE(d.readDouble()));
            // Words to bytes: a stored length of 50 gives 100, a file that holds only the header.
            length *= 2;

            // The fixed header is exactly 100 bytes (9 ints and 8 doubles), so the record loop
            // starts counting there.
            pos = 100;
            // Each index entry is two big-endian ints, offset and content length, both in words,
            // so pos grows by 8 per entry until it reaches the byte length.
            while (pos < length) {
                int offset = d.readInt();
                int cl = d.readInt();
                pos += 8;

                System.out.println("offset\t" + offset);
                System.out.println("content length\t" + cl);

            }

        } catch (IOException e) {
            e.printStackTrace();
        }


        // The main file has the same 100-byte header layout, so its header dump repeats the index
        // pass.
        try (InputStream in = new FileInputStream(new File("/Users/jdoe/Downloads/Subplaces2/BuffaloCity_SP2011_SA-Albers.shp"))) {
            DataInputStream d = new DataInputStream(in);
            int pos = 0;

            System.out.println();
            System.out.println();
            System.out.println("SHP");
            System.out.println();
            System.out.println("file code\t" + d.readInt());
            System.out.println("unused\t" + d.readInt());
            System.out.println("unused\t" + d.readInt());
            System.out.println("unused\t" + d.readInt());
            System.out.println("unused\t" + d.readInt());
            System.out.println("unused\t" + d.readInt());

            int length = d.readInt();
            System.out.println("file length\t" + length);
            System.out.println("version\t" + LE(d.readInt()));
            System.out.println("shape type\t" + LE(d.readInt()));
            System.out.println("x min\t" + LE(d.readDouble()));
            System.out.println("y min\t" + LE(d.readDouble()));
            System.out.println("x max\t" + LE(d.readDouble()));
            System.out.println("y max\t" + LE(d.readDouble()));
            System.out.println("z min\t" + LE(d.readDouble()));
            System.out.println("z max\t" + LE(d.readDouble()));
            System.out.println("m max\t" + LE(d.readDouble()));
            System.out.println("m max\t" + LE(d.readDouble()));
            length *= 2;

            pos = 100;
            // Each record begins with a big-endian record number and content length in words; the
            // inner loop consumes shapes until pos reaches that record's end.
            while (pos < length) {

                System.out.println();
                System.out.println("pos = " + pos);

                int no = d.readInt();
                int rl = d.readInt();
                pos += 8;

                System.out.println();
                System.out.println("record: " + no);
                System.out.println("length: " + rl);

                // A content length of 2 words gives limit = pos + 4, which a null shape's single
                // type int fills exactly.
                int limit = pos + rl * 2;

                while (pos < limit) {
                    int type = LE(d.readInt());
                    pos += 4;

                    System.out.println("shape type: " + type);

                    // A null shape carries nothing after its type, so continue returns to the
                    // limit check, which ends the record.
                    if (type == 0) {
                        System.out.println("null type");
                        continue;
                    }

                    // only read polygons

                    if (type != 5) {
                        // Only IOException is caught, so this exception ends main and the later
                        // passes do not run.
                        throw new RuntimeException("shape type not supported");
                    }

                    // Polygon content starts with a box of four little-endian doubles, 32 bytes.
                    System.out.println("x-min " + LE(d.readDouble()));
                    System.out.println("y-min " + LE(d.readDouble()));
                    System.out.println("x-max " + LE(d.readDouble()));
                    System.out.println("y-max " + LE(d.readDouble()));
                    pos += 32;


                    // numParts and numPoints size the two arrays that follow: one int per part,
                    // then two doubles per point.
                    int numParts = LE(d.readInt());
                    System.out.println("numParts " + numParts);
                    int numPoints = LE(d.readInt());
                    System.out.println("numPoints " + numPoints);
                    pos += 8;

                    for (int i = 0; i < numParts; i++) {
                        System.out.println(i + " parts\t" + LE(d.readInt()));
                        pos += 4;
                    }

                    for (int i = 0; i < numPoints; i++) {
                        double x = LE(d.readDouble());
                        double y = LE(d.readDouble());
                        // Each point adds 16 bytes; a 5-point ring adds 80 to pos.
                        pos += 16;
                        System.out.println(i + " point\t" + x + "\t" + y);
                    }

                }

            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            // This pass parses the same file through ShapeFileReader, so its geometries can be set
            // against the raw dump above.
            SimpleFeatureSource source = ShapeFileReader.readShpFile("/Users/jdoe/Downloads/Subplaces2/BuffaloCity_SP2011_SA-Albers.shp");
            SimpleFeatureType schema = ShapeFileReader.getFeatureType(source);

            schema.getGeometryDescriptor().getLocalName();


            SimpleFeatureIterator iterator = source.getFeatures().features();

            while (iterator.hasNext()) {
                // An IllegalArgumentException from one feature is printed and iteration moves on
                // to the next feature.
                try {
                    SimpleFeature f = iterator.next();
                    Object g = f.getDefaultGeometry();

                    System.out.println(g);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Reverses the four bytes of value to convert between byte orders: 0x11223344 becomes
     * 0x44332211. The top byte is moved with >>> so its sign bit does not spread into the result.
     */
    public static int LE(int value) {
        int v = 0;
        v |= ((0x000000FF) & value) << 24;
        v |= ((0x0000FF00) & value) << 8;
        v |= ((0x00FF0000) & value) >> 8;
        v |= ((0xFF000000) & value) >>> 24;
        return v;
    }

    /**
     * Same reversal over eight bytes: each mask isolates one byte and the shift moves it to the
     * mirrored position, so 0x0102030405060708L becomes 0x0807060504030201L.
     */
    public static long LE(long value) {
        long v = 0;
        v |= ((0x00000000000000FFL) & value) << 56;
        v |= ((0x000000000000FF00L) & value) << 40;
        v |= ((0x0000000000FF0000L) & value) << 24;
        v |= ((0x00000000FF000000L) & value) << 8;
        v |= ((0x000000FF00000000L) & value) >> 8;
        v |= ((0x0000FF0000000000L) & value) >> 24;
        v |= ((0x00FF000000000000L) & value) >> 40;
        v |= ((0xFF00000000000000L) & value) >>> 56;
        return v;
    }

    /**
     * readDouble assumed big-endian, so the raw bits are swapped; the raw bit form keeps every bit
     * pattern exactly as read before the swap.
     */
    public static double LE(double value) {
        long bits = Double.doubleToRawLongBits(value);
        return Double.longBitsToDouble(LE(bits));
    }

    public static int U(int value) {
        return value + Integer.MAX_VALUE;
    }

}
