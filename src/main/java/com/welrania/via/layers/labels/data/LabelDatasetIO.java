/*
 * Converts a LabelDataset to and from a binary stream in format version 1, using one writer class
 * and one reader class, each bound to the dataset passed at construction. The writer emits the
 * label count and, for each label, its id string, x, y and text. It then writes the attribute-name
 * count and one block per name, holding the name, a type tag, an entry count and id/value pairs.
 * The reader consumes the same fields in the same order, so a change to one side must be mirrored
 * on the other. Reading adds to the bound dataset rather than clearing it first.
 */
package com.welrania.via.layers.labels.data;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.IdCache;
import com.welrania.utils.progress.ProgressObserver;
import com.welrania.via.io.DataReader;
import com.welrania.via.io.DataWriter;
import com.welrania.via.layers.labels.dataSettings.DataSettings;

import gnu.trove.iterator.TObjectDoubleIterator;
import gnu.trove.map.hash.TObjectDoubleHashMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

public final class LabelDatasetIO {

    private LabelDatasetIO() {
        // no instantiation
    }

    static class DataWriter_V1 implements DataWriter {

        private final LabelDataset dataset;

        public DataWriter_V1(LabelDataset dataset) {
            this.dataset = dataset;
        }

        @Override
        public long getVersion() {
            // Version 1 is the only version LabelDataset.getDataReader accepts, so data written
            // here can be read back by DataReader_V1.
            return 1L;
        }

        @Override
        public void writeData(DataOutputStream stream, ProgressObserver progress) throws IOException {
            // first, write all labels
            stream.writeInt(dataset.getLabels().size());
            // Labels are written in the dataset's insertion order, since it keeps them in a
            // LinkedHashMap, and the reader re-adds them in that order, so the order survives a
            // round trip.
            for (Label label : dataset.getLabels().values()) {
                stream.writeUTF(label.getId().toString());
                stream.writeDouble(label.getX());
                stream.writeDouble(label.getY());
                // writeUTF uses modified UTF-8 and throws UTFDataFormatException for any string
                // over 65535 encoded bytes, so very long label text makes the whole write fail.
                stream.writeUTF(label.getValue());
            }
            // second, write all attributes
            stream.writeInt(dataset.getAttributeNames().size());
            // LabelDataset's add and rename methods never give one name both a discrete and a
            // numeric map, so at most one of the two calls below writes a block; the reader reads
            // exactly as many blocks as the count written above.
            for (String attributeName : dataset.getAttributeNames()) {
                writeDiscreteAttribute(stream, attributeName);
                writeNumericAttribute(stream, attributeName);
            }
        }

        private void writeDiscreteAttribute(DataOutputStream stream, String attributeName) throws IOException {
            // A null map means the name has no discrete values, so nothing is written here and the
            // numeric writer emits the block instead.
            Map<Id, String> map = dataset.getDiscreteAttributeValues(attributeName);
            if (map != null) {
                stream.writeUTF(attributeName);
                stream.writeUTF(DataSettings.DataType.discrete.toString());
                stream.writeInt(map.size());
                Iterator<Map.Entry<Id, String> > iter = map.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<Id, String> entry = iter.next();
                    // Ids travel as their toString form, and the reader turns them back into Id
                    // objects through IdCache.get.
                    stream.writeUTF(entry.getKey().toString());
                    stream.writeUTF(entry.getValue());
                }
            }
        }

        private void writeNumericAttribute(DataOutputStream stream, String attributeName) throws IOException {
            TObjectDoubleHashMap<Id> map = dataset.getNumericAttributeValues(attributeName);
            if (map != null) {
                stream.writeUTF(attributeName);
                stream.writeUTF(DataSettings.DataType.numeric.toString());
                stream.writeInt(map.size());
                TObjectDoubleIterator<Id> iter = map.iterator();
                while (iter.hasNext()) {
                    // A Trove iterator must be advanced before key() and value() are read, so
                    // advance comes first in each pass.
                    iter.advance();
                    stream.writeUTF(iter.key().toString());
                    stream.writeDouble(iter.value());
                }
            }
        }
    }

    static class DataReader_V1 implements DataReader {

        private final LabelDataset dataset;

        public DataReader_V1(LabelDataset dataset) {
            this.dataset = dataset;
        }

        @Override
        public void loadData(DataInputStream stream, ProgressObserver progress) throws IOException {
            // first, read all labels
            int numLabels = stream.readInt();
            // numLabels comes straight from the stream, so zero or a negative count reads no
            // labels.
            for (int i = 0; i < numLabels; ++i) {
                // Ids are read as strings and looked up through IdCache instead of Id.create.
                Id id = IdCache.get(stream.readUTF());
                double x = stream.readDouble();
                double y = stream.readDouble();
                String value = stream.readUTF();
                // The raw createLabel keeps the stored id.
                dataset.addLabel(dataset.createLabel(id, x, y, value));
            }
            // second, read all attributes
            int numAttributes = stream.readInt();
            for (int i = 0; i < numAttributes; ++i) {
                String attributeName = stream.readUTF();
                // valueOf throws IllegalArgumentException for a tag that is not the name of an
                // enum constant, which aborts the load.
                DataSettings.DataType dataType = DataSettings.DataType.valueOf(stream.readUTF());
                switch (dataType) {
                    case discrete:
                        readDiscreteAttribute(stream, attributeName);
                        break;
                    case numeric:
                        readNumericAttribute(stream, attributeName);
                        break;
                }
            }
        }

        private void readDiscreteAttribute(DataInputStream stream, String attributeName) throws IOException {
            // addDiscreteAttribute registers the name in the dataset and returns the empty map
            // that the entries are read straight into.
            Map<Id, String> map = dataset.addDiscreteAttribute(attributeName);
            int entries = stream.readInt();
            for (int i = 0; i < entries; ++i) {
                Id id = IdCache.get(stream.readUTF());
                String value = stream.readUTF();
                // If an id appears more than once in the block, the later value replaces the
                // earlier one.
                map.put(id, value);
            }
        }

        private void readNumericAttribute(DataInputStream stream, String attributeName) throws IOException {
            // The returned map uses LabelDataset.defaultNumericValue as its no-entry value, so a
            // label missing from this block reads back as that default, which is NaN unless it was
            // changed.
            TObjectDoubleHashMap<Id> map = dataset.addNumericAttribute(attributeName);
            int entries = stream.readInt();
            for (int i = 0; i < entries; ++i) {
                Id id = IdCache.get(stream.readUTF());
                double value = stream.readDouble();
                map.put(id, value);
            }
        }

    }

}
