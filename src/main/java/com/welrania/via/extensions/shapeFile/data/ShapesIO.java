/*
 * Writes a Shapes collection to a binary stream, and reads it back, in four successive layouts;
 * each layout is a writer and reader pair that must agree byte for byte. The factory methods hand
 * out a writer or reader bound to one Shapes instance. Writers only query it; readers fill it
 * through setName, setAttributes, setType and add. Every layout has a header followed by a shape
 * count and one record per shape holding attribute values, rings and float x/y pairs. Later
 * layouts add presence flags, a header-level type ordinal, per-column type tags, stored shape
 * indices and separators.
 */
package com.welrania.via.extensions.shapeFile.data;

import com.welrania.utils.data.DoubleUtils;
import com.welrania.utils.progress.ProgressObserver;
import com.welrania.via.extensions.shapeFile.data.Shape.Coordinates;
import com.welrania.via.extensions.shapeFile.data.Shape.ShapeType;
import com.welrania.via.io.DataReader;
import com.welrania.via.io.DataWriter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Holds no state of its own. Each factory call returns a new object that keeps a reference to the
 * given Shapes, so whatever that Shapes holds when writeData or loadData runs is what gets written
 * or filled.
 */
public class ShapesIO {

    /**
     * Only the v4 writer is left without the deprecation mark, while all four readers are
     * unmarked, so streams in the v1 to v3 layouts can still be loaded.
     */
    @Deprecated
    public static DataWriter getWriter_v1(Shapes shapes) {
        return new DataWriter_V1(shapes);
    }

    /**
     * The byte layouts carry no version field of their own, so the reader number must match the
     * writer that produced the stream, or the fields will be read at the wrong offsets.
     */
    public static DataReader getReader_v1(Shapes shapes) {
        return new DataReader_V1(shapes);
    }

    @Deprecated
    public static DataWriter getWriter_v2(Shapes shapes) {
        return new DataWriter_V2(shapes);
    }

    public static DataReader getReader_v2(Shapes shapes) {
        return new DataReader_V2(shapes);
    }

    @Deprecated
    public static DataWriter getWriter_v3(Shapes shapes) {
        return new DataWriter_V3(shapes);
    }

    public static DataReader getReader_v3(Shapes shapes) {
        return new DataReader_V3(shapes);
    }

    /**
     * The v4 layout is the only one that stores each shape's own index and its separators.
     */
    public static DataWriter getWriter_v4(Shapes shapes) {
        return new DataWriter_V4(shapes);
    }

    public static DataReader getReader_v4(Shapes shapes) {
        return new DataReader_V4(shapes);
    }

    /**
     * Writes the v1 layout: the name, then the attribute count and names, then for each shape its
     * type name as text, every attribute value as toString text, the ring count, and for each ring
     * its point count followed by the raw floats.
     */
    private static class DataWriter_V1 implements DataWriter {

        private final Shapes shapes;

        public DataWriter_V1(Shapes shapes) {
            this.shapes = shapes;
        }

        @Override
        public long getVersion() {
            // The same-numbered reader, DataReader_V1, parses what this writer produces.
            return 1L;
        }

        @Override
        public void writeData(DataOutputStream stream, ProgressObserver progress) throws IOException {

            // Computed once and repeated in every shape record, since a Shapes has a single type.
            String type = shapes.getType().toString();

            // v1 has no presence flags, so the name and every attribute value must be non-null.
            // writeUTF also throws UTFDataFormatException for a string longer than 65535 encoded
            // bytes.
            stream.writeUTF(shapes.getName());
            stream.writeInt(shapes.getAttributeNames().length);
            for (String name : shapes.getAttributeNames()) {
                stream.writeUTF(name);
            }

            // The count precedes the records so the reader knows how many records to parse.
            stream.writeInt(shapes.getAllShapes().size());
            for (Shape s : shapes.getAllShapes()) {

                stream.writeUTF(type);

                // Values go out in getAttributeNames order with no name beside them, and the
                // reader pairs them back up with names by position alone.
                for (String name : shapes.getAttributeNames()) {
                    stream.writeUTF(s.getAttribute(name).toString());
                }

                // The ring count comes first, then each ring's point count is half its float array
                // length. For example, 8 floats are written as the int 4 followed by those 8
                // floats.
                stream.writeInt(s.getCoordinates().length);
                for (Coordinates cs : s.getCoordinates()) {

                    float[] xys = cs.getCoordinates();
                    stream.writeInt(xys.length / 2);

                    for (float f : xys) {
                        stream.writeFloat(f);
                    }

                }

            }

        }

    }

    /**
     * Parses the v1 layout into the given Shapes, creating columns, the type and one Shape per
     * record.
     */
    private static class DataReader_V1 implements DataReader {

        private final Shapes shapes;

        public DataReader_V1(Shapes shapes) {
            this.shapes = shapes;
        }

        @Override
        public void loadData(DataInputStream stream, ProgressObserver progress) throws IOException {

            shapes.setName(stream.readUTF());

            // A negative count read here makes the array allocation throw
            // NegativeArraySizeException. A stream that ends early makes any read throw
            // EOFException.
            int nOfAttributes = stream.readInt();
            String[] attributeNames = new String[nOfAttributes];
            Class<?>[] attributeTypes = new Class<?>[nOfAttributes];
            for (int i = 0; i < nOfAttributes; i++) {
                attributeNames[i] = stream.readUTF();
                // v1 stores only text, so every column is declared String.
                attributeTypes[i] = String.class;
            }

            shapes.setAttributes(attributeNames, attributeTypes);

            int nOfShapes = stream.readInt();
            for (int i = 0; i < nOfShapes; i++) {

                if (progress != null) {
                    // Called before each shape, so the observer sees 0 to n-1 out of n, and it is
                    // never called when the stream holds zero shapes.
                    progress.statusUpdate(i, nOfShapes);
                }

                String type = stream.readUTF();

                // Only the first record's type name is applied. With zero shapes the type of
                // Shapes is left unchanged. valueOf needs the exact enum constant name, or it
                // throws IllegalArgumentException.
                if (i == 0) {
                    shapes.setType(ShapeType.valueOf(type));
                }

                // Name and value pairs are stored flat. For example, names A and B with values x
                // and y give {"A","x","B","y"}, twice the column count in length.
                Object[] attributes = new Object[attributeNames.length * 2];
                int idx = 0;
                for (String name : attributeNames) {
                    String value = stream.readUTF();
                    attributes[idx] = name;
                    ++idx;
                    attributes[idx] = value;
                    ++idx;
                }

                int nOfRings = stream.readInt();
                Coordinates[] cs = new Coordinates[nOfRings];
                for (int r = 0; r < nOfRings; ++r) {
                    cs[r] = new Coordinates();

                    int nOfPoints = stream.readInt();
                    // Points are stored as interleaved x,y floats, so 3 points need a 6-slot
                    // array.
                    float[] xys = new float[nOfPoints * 2];

                    for (int p = 0; p < nOfPoints; p++) {
                        float x = stream.readFloat();
                        float y = stream.readFloat();
                        xys[p * 2] = x;
                        xys[p * 2 + 1] = y;
                    }

                    cs[r].setCoordinates(xys);
                }

                // The id is the record's position in the stream. v1 to v3 therefore number shapes
                // 0 to n-1 on load, whatever indices they had when saved.
                Shape s = new Shape(i);
                s.setCoordinates(cs);
                s.setAttributes(attributes);

                // Shapes are added one at a time, so if a later record fails to parse, the shapes
                // already added stay in Shapes.
                shapes.add(s);
            }

        }

    }

    /**
     * Writes the v2 layout, which adds a presence flag before the name, the attribute block and
     * each attribute value, and stores the type as an enum ordinal instead of its name.
     */
    private static class DataWriter_V2 implements DataWriter {

        private final Shapes shapes;

        public DataWriter_V2(Shapes shapes) {
            this.shapes = shapes;
        }

        @Override
        public long getVersion() {
            return 2L;
        }

        @Override
        public void writeData(DataOutputStream stream, ProgressObserver progress) throws IOException {

            // An ordinal depends on the declaration order of the ShapeType constants, so
            // reordering or inserting constants changes what already stored numbers decode to.
            int typeOrdinal = shapes.getType().ordinal();

            boolean hasName = shapes.getName() != null;
            stream.writeBoolean(hasName);
            if (hasName) {
                stream.writeUTF(shapes.getName());
            }

            boolean hasAttributes = shapes.getAttributeNames() != null;
            stream.writeBoolean(hasAttributes);
            // When the names are null, the flag is false and every shape record leaves out its
            // attribute section, and the reader skips it by the same flag.
            if (hasAttributes) {
                stream.writeInt(shapes.getAttributeNames().length);
                for (String name : shapes.getAttributeNames()) {
                    stream.writeUTF(name);
                }
            }

            stream.writeInt(shapes.getAllShapes().size());
            for (Shape s : shapes.getAllShapes()) {

                // As in v1, the type is repeated in every record, and the reader uses only the
                // first.
                stream.writeInt(typeOrdinal);

                if (hasAttributes) {
                    for (String name : shapes.getAttributeNames()) {
                        Object attr = s.getAttribute(name);
                        // A null value is written as a false flag with nothing after it, and the
                        // reader leaves that value slot null.
                        stream.writeBoolean(attr != null);
                        if (attr != null) {
                            stream.writeUTF(attr.toString());
                        }
                    }
                }

                stream.writeInt(s.getCoordinates().length);
                for (Coordinates cs : s.getCoordinates()) {

                    float[] xys = cs.getCoordinates();
                    stream.writeInt(xys.length / 2);

                    for (float f : xys) {
                        stream.writeFloat(f);
                    }

                }

            }

        }

    }

    /**
     * Parses the v2 layout into the given Shapes, honouring each presence flag the v2 writer
     * emits.
     */
    private static class DataReader_V2 implements DataReader {

        private final Shapes shapes;

        public DataReader_V2(Shapes shapes) {
            this.shapes = shapes;
        }

        @Override
        public void loadData(DataInputStream stream, ProgressObserver progress) throws IOException {

            boolean hasName = stream.readBoolean();
            if (hasName) {
                shapes.setName(stream.readUTF());
            }

            // These stay null when the attribute flag is false. In that case Shapes.setAttributes
            // is never called, and each Shape gets null attributes.
            String[] attributeNames = null;
            Class<?>[] attributeTypes = null;

            boolean hasAttributes = stream.readBoolean();
            if (hasAttributes) {
                int nOfAttributes = stream.readInt();
                attributeNames = new String[nOfAttributes];
                attributeTypes = new Class<?>[nOfAttributes];
                for (int i = 0; i < nOfAttributes; i++) {
                    attributeNames[i] = stream.readUTF();
                    attributeTypes[i] = String.class;
                }

                shapes.setAttributes(attributeNames, attributeTypes);
            }

            int nOfShapes = stream.readInt();
            for (int i = 0; i < nOfShapes; i++) {

                if (progress != null) {
                    progress.statusUpdate(i, nOfShapes);
                }

                int type = stream.readInt();

                if (i == 0) {
                    // Only the first record's ordinal is applied, so with zero shapes the type is
                    // not set.
                    shapes.setType(ShapeType.fromOrdinal(type));
                }

                Object[] attributes = null;
                if (hasAttributes) {
                    attributes = new Object[attributeNames.length * 2];
                    int idx = 0;
                    for (String name : attributeNames) {
                        attributes[idx] = name;
                        ++idx;

                        // Each value has its own flag, read before the value itself.
                        boolean hasValue = stream.readBoolean();

                        if (hasValue) {
                            String value = stream.readUTF();
                            attributes[idx] = value;
                        }

                        // The index advances even when no value was read, so names stay at even
                        // slots and values at odd slots.
                        ++idx;
                    }
                }

                int nOfRings = stream.readInt();
                Coordinates[] cs = new Coordinates[nOfRings];
                for (int r = 0; r < nOfRings; ++r) {
                    cs[r] = new Coordinates();

                    int nOfPoints = stream.readInt();
                    float[] xys = new float[nOfPoints * 2];

                    for (int p = 0; p < nOfPoints; p++) {
                        float x = stream.readFloat();
                        float y = stream.readFloat();
                        xys[p * 2] = x;
                        xys[p * 2 + 1] = y;
                    }

                    cs[r].setCoordinates(xys);
                }

                Shape s = new Shape(i);
                s.setCoordinates(cs);
                s.setAttributes(attributes);

                shapes.add(s);
            }

        }

    }

    /**
     * Writes the v3 layout: the type ordinal moves into the header and is written once, each
     * column gets a tag byte, and numeric columns hold binary doubles instead of text.
     */
    private static class DataWriter_V3 implements DataWriter {

        private final Shapes shapes;

        public DataWriter_V3(Shapes shapes) {
            this.shapes = shapes;
        }

        @Override
        public long getVersion() {
            return 3L;
        }

        @Override
        public void writeData(DataOutputStream stream, ProgressObserver progress) throws IOException {

            int typeOrdinal = shapes.getType().ordinal();
            // Written first, so the reader can set the type even when the stream holds no shapes.
            stream.writeInt(typeOrdinal);

            boolean hasName = shapes.getName() != null;
            stream.writeBoolean(hasName);
            if (hasName) {
                stream.writeUTF(shapes.getName());
            }

            boolean hasAttributes = shapes.getAttributeNames() != null;
            stream.writeBoolean(hasAttributes);
            if (hasAttributes) {
                stream.writeInt(shapes.getAttributeNames().length);

                for (String name : shapes.getAttributeNames()) {
                    stream.writeUTF(name);
                }

                // One tag per column in getAttributeTypes order, which must match the names in
                // length and order. Any class other than Double gets tag 0, so column types
                // {String, Double, Integer} are tagged 0, 1, 0, and the Integer column is written
                // as text and read back as String.
                for (Class<?> klass : shapes.getAttributeTypes()) {
                    if (klass == String.class) {
                        stream.writeByte(0);
                    } else if (klass == Double.class) {
                        stream.writeByte(1);
                    } else {
                        stream.writeByte(0);
                    }
                }
            }

            stream.writeInt(shapes.getAllShapes().size());
            for (Shape s : shapes.getAllShapes()) {

                if (hasAttributes) {
                    for (int a = 0; a < shapes.getAttributeNames().length; a++) {
                        Object attr = s.getAttribute(shapes.getAttributeNames()[a]);
                        // A column tagged 1 takes only Double values, in the 8-byte binary form;
                        // anything else there is left out. Other columns store toString text, so
                        // the reader's choice between readDouble and readUTF agrees with the tag.
                        boolean numeric = shapes.getAttributeTypes()[a] == Double.class;
                        if (numeric && !(attr instanceof Double)) {
                            attr = null;
                        }
                        stream.writeBoolean(attr != null);
                        if (attr != null) {
                            if (numeric) {
                                stream.writeDouble((Double) attr);
                            } else {
                                stream.writeUTF(attr.toString());
                            }
                        }
                    }
                }

                stream.writeInt(s.getCoordinates().length);
                for (Coordinates cs : s.getCoordinates()) {

                    float[] xys = cs.getCoordinates();
                    stream.writeInt(xys.length / 2);

                    // Floats are written pair by pair in x,y order, the same order the reader
                    // fills them back.
                    for (int i = 0, n = xys.length; i < n; i += 2) {
                        stream.writeFloat(xys[i]);
                        stream.writeFloat(xys[i + 1]);
                    }

                }

            }

        }

    }

    /**
     * Parses the v3 layout, restoring the per-column types from the tag bytes so that numeric
     * columns come back as doubles.
     */
    private static class DataReader_V3 implements DataReader {

        private final Shapes shapes;

        public DataReader_V3(Shapes shapes) {
            this.shapes = shapes;
        }

        @Override
        public void loadData(DataInputStream stream, ProgressObserver progress) throws IOException {

            int type = stream.readInt();
            // The type comes from the header and is set before anything else is read.
            shapes.setType(ShapeType.fromOrdinal(type));

            boolean hasName = stream.readBoolean();
            if (hasName) {
                shapes.setName(stream.readUTF());
            }

            String[] attributeNames = null;
            Class<?>[] attributeTypes = null;

            boolean hasAttributes = stream.readBoolean();
            if (hasAttributes) {
                int nOfAttributes = stream.readInt();
                attributeNames = new String[nOfAttributes];
                attributeTypes = new Class<?>[nOfAttributes];
                for (int i = 0; i < nOfAttributes; i++) {
                    attributeNames[i] = stream.readUTF();
                }

                for (int i = 0; i < nOfAttributes; i++) {
                    byte b = stream.readByte();

                    switch (b) {
                        case 0:
                            attributeTypes[i] = String.class;
                            break;
                        case 1:
                            attributeTypes[i] = Double.class;
                            break;
                        default:
                            // An unknown tag aborts the load with an unchecked RuntimeException
                            // rather than an IOException. By then the type and name have already
                            // been applied to Shapes, but no columns have been set.
                            throw new RuntimeException("Unsupported attribute type.");
                    }
                }

                shapes.setAttributes(attributeNames, attributeTypes);
            }

            int nOfShapes = stream.readInt();
            for (int i = 0; i < nOfShapes; i++) {

                if (progress != null) {
                    progress.statusUpdate(i, nOfShapes);
                }

                Object[] attributes = null;
                if (hasAttributes) {
                    attributes = new Object[attributeNames.length * 2];
                    int idx = 0;
                    for (int a = 0; a < attributeNames.length; a++) {
                        String name = attributeNames[a];
                        attributes[idx] = name;
                        ++idx;

                        boolean hasValue = stream.readBoolean();

                        if (hasValue) {

                            Class<?> klass = attributeTypes[a];
                            // The reader picks readDouble or readUTF from the declared column
                            // type, not from the value itself, as the writer does.
                            if (DoubleUtils.isDoubleCompatibleClass(klass)) {
                                double value = stream.readDouble();
                                // The primitive double is autoboxed to Double when it is stored in
                                // the Object array, so numeric values come back as Double objects.
                                attributes[idx] = value;
                            } else {
                                String value = stream.readUTF();
                                attributes[idx] = value;
                            }
                        }

                        ++idx;
                    }
                }

                int nOfRings = stream.readInt();
                Coordinates[] cs = new Coordinates[nOfRings];
                for (int r = 0; r < nOfRings; ++r) {
                    cs[r] = new Coordinates();

                    int nOfPoints = stream.readInt();
                    float[] xys = new float[nOfPoints * 2];

                    for (int p = 0; p < nOfPoints; p++) {
                        float x = stream.readFloat();
                        float y = stream.readFloat();
                        xys[p * 2] = x;
                        xys[p * 2 + 1] = y;
                    }

                    cs[r].setCoordinates(xys);
                }

                Shape s = new Shape(i);
                s.setCoordinates(cs);
                s.setAttributes(attributes);

                shapes.add(s);
            }

        }

    }

    /**
     * Writes the v4 layout, which is v3 plus per-shape progress reporting, the shape's own index
     * at the start of each record, and a separator list at the end of each record.
     */
    private static class DataWriter_V4 implements DataWriter {

        private final Shapes shapes;

        public DataWriter_V4(Shapes shapes) {
            this.shapes = shapes;
        }

        @Override
        public long getVersion() {
            return 4L;
        }

        @Override
        public void writeData(DataOutputStream stream, ProgressObserver progress) throws IOException {

            int typeOrdinal = shapes.getType().ordinal();
            stream.writeInt(typeOrdinal);

            boolean hasName = shapes.getName() != null;
            stream.writeBoolean(hasName);
            if (hasName) {
                stream.writeUTF(shapes.getName());
            }

            boolean hasAttributes = shapes.getAttributeNames() != null;
            stream.writeBoolean(hasAttributes);
            if (hasAttributes) {
                stream.writeInt(shapes.getAttributeNames().length);

                for (String name : shapes.getAttributeNames()) {
                    stream.writeUTF(name);
                }

                for (Class<?> klass : shapes.getAttributeTypes()) {
                    if (klass == String.class) {
                        stream.writeByte(0);
                    } else if (klass == Double.class) {
                        stream.writeByte(1);
                    } else {
                        stream.writeByte(0);
                    }
                }
            }

            // Read once and used both as the stored count and as the progress total.
            int nOfShapes = shapes.getAllShapes().size();
            int cnt = 0;
            stream.writeInt(nOfShapes);
            for (Shape s : shapes.getAllShapes()) {

                if (progress != null) {
                    // The post-increment reports 0 to n-1 out of n, matching the readers.
                    progress.statusUpdate(cnt++, nOfShapes);
                }

                // The stored index lets DataReader_V4 rebuild each Shape with its original id
                // instead of its position in the stream.
                stream.writeInt(s.getIndex());

                if (hasAttributes) {
                    for (int a = 0; a < shapes.getAttributeNames().length; a++) {
                        Object attr = s.getAttribute(shapes.getAttributeNames()[a]);
                        // Written as DataReader_V4 reads the column: a number in a numeric column
                        // (anything else there, e.g. the "" of a missing GeoJSON value, is left
                        // out), text in any other column.
                        boolean numeric = shapes.getAttributeTypes()[a] == Double.class;
                        if (numeric && !(attr instanceof Double)) {
                            attr = null;
                        }
                        stream.writeBoolean(attr != null);
                        if (attr != null) {
                            if (numeric) {
                                stream.writeDouble((Double) attr);
                            } else {
                                stream.writeUTF(attr.toString());
                            }
                        }
                    }
                }

                stream.writeInt(s.getCoordinates().length);
                for (Coordinates cs : s.getCoordinates()) {

                    float[] xys = cs.getCoordinates();
                    stream.writeInt(xys.length / 2);

                    for (int i = 0, n = xys.length; i < n; i += 2) {
                        stream.writeFloat(xys[i]);
                        stream.writeFloat(xys[i + 1]);
                    }

                }

                // Null separators are written as a count of 0, and the reader turns a count of 0
                // back into null, so a null array and an empty array both load as null.
                if (s.getSeparators() == null) {
                    stream.writeInt(0);
                } else {
                    int[] separators = s.getSeparators();
                    stream.writeInt(separators.length);

                    for (int sep : separators) {
                        stream.writeInt(sep);
                    }
                }

            }

        }

    }

    /**
     * Parses the v4 layout, restoring each shape's stored id and separators in addition to
     * everything v3 carries.
     */
    private static class DataReader_V4 implements DataReader {

        private final Shapes shapes;

        public DataReader_V4(Shapes shapes) {
            this.shapes = shapes;
        }

        @Override
        public void loadData(DataInputStream stream, ProgressObserver progress) throws IOException {

            int type = stream.readInt();
            shapes.setType(ShapeType.fromOrdinal(type));

            boolean hasName = stream.readBoolean();
            if (hasName) {
                shapes.setName(stream.readUTF());
            }

            String[] attributeNames = null;
            Class<?>[] attributeTypes = null;

            boolean hasAttributes = stream.readBoolean();
            if (hasAttributes) {
                int nOfAttributes = stream.readInt();
                attributeNames = new String[nOfAttributes];
                attributeTypes = new Class<?>[nOfAttributes];
                for (int i = 0; i < nOfAttributes; i++) {
                    attributeNames[i] = stream.readUTF();
                }

                for (int i = 0; i < nOfAttributes; i++) {
                    byte b = stream.readByte();

                    switch (b) {
                        case 0:
                            attributeTypes[i] = String.class;
                            break;
                        case 1:
                            attributeTypes[i] = Double.class;
                            break;
                        default:
                            throw new RuntimeException("Unsupported attribute type.");
                    }
                }

                shapes.setAttributes(attributeNames, attributeTypes);
            }

            int nOfShapes = stream.readInt();
            for (int i = 0; i < nOfShapes; i++) {

                if (progress != null) {
                    progress.statusUpdate(i, nOfShapes);
                }

                // Read before the attributes, the same order in which DataWriter_V4 writes it.
                int id = stream.readInt();

                Object[] attributes = null;
                if (hasAttributes) {
                    attributes = new Object[attributeNames.length * 2];
                    int idx = 0;
                    for (int a = 0; a < attributeNames.length; a++) {
                        String name = attributeNames[a];
                        attributes[idx] = name;
                        ++idx;

                        boolean hasValue = stream.readBoolean();

                        if (hasValue) {

                            Class<?> klass = attributeTypes[a];
                            if (DoubleUtils.isDoubleCompatibleClass(klass)) {
                                double value = stream.readDouble();
                                attributes[idx] = value;
                            } else {
                                String value = stream.readUTF();
                                attributes[idx] = value;
                            }
                        }

                        ++idx;
                    }
                }

                int nOfRings = stream.readInt();
                Coordinates[] cs = new Coordinates[nOfRings];
                for (int r = 0; r < nOfRings; ++r) {
                    cs[r] = new Coordinates();

                    int nOfPoints = stream.readInt();
                    float[] xys = new float[nOfPoints * 2];

                    for (int p = 0; p < nOfPoints; p++) {
                        float x = stream.readFloat();
                        float y = stream.readFloat();
                        xys[p * 2] = x;
                        xys[p * 2 + 1] = y;
                    }

                    cs[r].setCoordinates(xys);
                }

                int nOfSeparators = stream.readInt();
                // A count of 3 gives an int[3] filled from the next three ints. A count of 0 gives
                // null and reads nothing more.
                int[] separators = nOfSeparators == 0 ? null : new int[nOfSeparators];
                for (int s = 0; s < nOfSeparators; s++) {
                    separators[s] = stream.readInt();
                }

                // Built with the id read from the stream rather than the loop counter, so ids may
                // be sparse or out of order if they were so when saved.
                Shape s = new Shape(id);
                s.setCoordinates(cs);
                s.setSeparators(separators);
                s.setAttributes(attributes);

                shapes.add(s);
            }

        }

    }

}
