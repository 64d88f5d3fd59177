/*
 * Writes a network dataset's nodes and links to a binary stream and rebuilds them from it, in six
 * numbered layouts. Each layout is a writer and reader pair, and the reader must take fields in
 * exactly the order its partner writes them. Version 1 uses plain DataOutputStream primitives.
 * From version 2 on, the stream is wrapped in protobuf coded streams, counts become varints, and
 * links refer to nodes and mode strings by position instead of by text. Versions 5 and 6 add
 * network, node and link attributes, whose strings pass through StringWriter and StringReader so
 * repeated strings are sent once. Each reader builds a fresh NetworkImpl and hands it to the
 * dataset only at the very end.
 */
package com.welrania.via.data.network;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.welrania.mistam.attributes.Converter;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.IdCache;
import com.welrania.utils.data.StringCache;
import com.welrania.utils.data.objectAttributes.ObjectAttributes;
import com.welrania.utils.progress.ProgressObserver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Contains network specific IO functions.
 */

public class NetworkDatasetIO {

    /**
     * Format 1: a 4-byte node count, then for each node its id text and two doubles. Next comes a
     * 4-byte link count, then for each link its id, the ids of both end nodes, its mode string and
     * its free speed narrowed to float. writeUTF uses modified UTF-8 and rejects any string longer
     * than 65535 encoded bytes.
     */
    static class DataWriter_V1 implements com.welrania.via.io.DataWriter {
        /**
         * Dataset whose network is read when writeData runs, not when the writer is constructed.
         */
        private final NetworkDatasetImpl dataset;

        public DataWriter_V1(final NetworkDatasetImpl dataset) {
            super();
            this.dataset = dataset;
        }

        @Override
        public long getVersion() {
            return 1;
        }

        @Override
        public void writeData(final DataOutputStream stream, final ProgressObserver progress) throws IOException {
            final Node[] nodes = this.dataset.network.getNodes();

            stream.writeInt(nodes.length);
            for(final Node node: nodes) {
                // Ids are stored as their toString text; the reader turns that text back into an
                // Id through IdCache.get.
                stream.writeUTF(node.getId().toString());
                stream.writeDouble(node.getX());
                stream.writeDouble(node.getY());
            }

            // Links follow all nodes because DataReader_V1 resolves each link's end nodes by id
            // among nodes it has already added.
            final Link[] links = this.dataset.network.getLinks();

            stream.writeInt(links.length);
            for(final Link link: links) {
                stream.writeUTF(link.getId().toString());
                stream.writeUTF(link.getFromNode().getId().toString());
                stream.writeUTF(link.getToNode().getId().toString());
                stream.writeUTF(link.getModes());
                // Only free speed is stored, narrowed to float, so precision beyond about seven
                // significant digits is lost. Capacity, lane count and length are not part of this
                // format.
                stream.writeFloat((float)link.getFreespeed());
            }
        }
    }

    /**
     * Format 2 holds the same content as format 1 but uses protobuf encoding: varint counts,
     * length-prefixed UTF-8 strings, and fixed-width little-endian doubles and floats. Link end
     * nodes and modes are written as positions into tables sent earlier in the stream.
     */
    static class DataWriter_V2 implements com.welrania.via.io.DataWriter {
        private final NetworkDatasetImpl dataset;

        public DataWriter_V2(final NetworkDatasetImpl dataset) {
            super();
            this.dataset = dataset;
        }

        @Override
        public long getVersion() {
            return 2;
        }

        @Override
        public void writeData(final DataOutputStream stream, final ProgressObserver progress) throws IOException {
            final Node[] nodes = this.dataset.network.getNodes();
            // Maps each node object, compared by identity rather than equals, to its position in
            // the nodes array. Every link's end nodes must be the very objects returned by
            // getNodes(); otherwise get returns null and unboxing it throws NullPointerException.
            final IdentityHashMap<Node, Integer> indexes = new IdentityHashMap<>();
            // Output is buffered up to 4 MiB inside the CodedOutputStream before reaching the
            // DataOutputStream, which is why the flush at the end is required.
            final CodedOutputStream out = CodedOutputStream.newInstance(stream, 4 * 1024 * 1024);

            // Counts are raw varints, so a count below 128 takes one byte, and 300 takes two (0xAC
            // 0x02).
            out.writeRawVarint32(nodes.length);


            int index = 0;
            for(final Node node: nodes) {
                out.writeStringNoTag(node.getId().toString());
                out.writeDoubleNoTag(node.getX());
                out.writeDoubleNoTag(node.getY());

                // The position recorded here is the same index the reader uses when filling its
                // node array, so the two stay aligned as long as node order is kept.
                indexes.put(node, index);

                index++;
            }

            final Link[] links = this.dataset.network.getLinks();

            // Collects each distinct mode string once. HashSet iteration order is arbitrary, but
            // that does no harm because the table and the indexes into it are written together in
            // one stream.
            final Set<String> modesSet = new HashSet<>();
            for(final Link link: links) {
                modesSet.add(link.getModes());
            }

            final String[] modesArray = modesSet.toArray(new String[0]);

            // Example: links with modes "car", "car,bus", "car" give a two-entry table and link
            // mode indexes such as 0, 1, 0. Which string gets 0 depends on set order.
            out.writeRawVarint32(modesArray.length);
            final HashMap<String, Integer> modesIndexes = new HashMap<>();
            index = 0;
            for(final String modes: modesArray) {
                out.writeStringNoTag(modes);
                modesIndexes.put(modes, index);
                index++;
            }

            // Link count comes after the mode table, so the reader knows the table size before any
            // link refers into it.
            out.writeRawVarint32(links.length);
            for(final Link link: links) {
                out.writeStringNoTag(link.getId().toString());
                // Positions come from the node loop above; the reader uses them to index its node
                // array directly.
                out.writeRawVarint32(indexes.get(link.getFromNode()));
                out.writeRawVarint32(indexes.get(link.getToNode()));
                out.writeRawVarint32(modesIndexes.get(link.getModes()));
                out.writeFloatNoTag((float)link.getFreespeed());
            }

            // Pushes the bytes still held in the CodedOutputStream buffer to the DataOutputStream;
            // without this call the tail of the output would never be written.
            out.flush();
        }
    }

    /**
     * Format 3 is format 2 with two more link fields after free speed: capacity as a float and
     * lane count as a varint.
     */
    static class DataWriter_V3 implements com.welrania.via.io.DataWriter {
        private final NetworkDatasetImpl dataset;

        DataWriter_V3(final NetworkDatasetImpl dataset) {
            this.dataset = dataset;
        }

        @Override
        public long getVersion() {
            return 3;
        }

        @Override
        public void writeData(final DataOutputStream stream, final ProgressObserver progress) throws IOException {
            final Node[] nodes = this.dataset.network.getNodes();
            // Same identity-keyed node positions as in format 2, with the same rule that link end
            // nodes must be the exact node objects written.
            final IdentityHashMap<Node, Integer> indexes = new IdentityHashMap<>();
            final CodedOutputStream out = CodedOutputStream.newInstance(stream, 4 * 1024 * 1024);

            out.writeRawVarint32(nodes.length);

            int index = 0;
            for(final Node node: nodes) {
                out.writeStringNoTag(node.getId().toString());
                out.writeDoubleNoTag(node.getX());
                out.writeDoubleNoTag(node.getY());

                indexes.put(node, index);

                index++;
            }

            final Link[] links = this.dataset.network.getLinks();

            final Set<String> modesSet = new HashSet<>();
            for(final Link link: links) {
                modesSet.add(link.getModes());
            }

            final String[] modesArray = modesSet.toArray(new String[0]);

            out.writeRawVarint32(modesArray.length);
            final HashMap<String, Integer> modesIndexes = new HashMap<>();
            index = 0;
            for(final String modes: modesArray) {
                out.writeStringNoTag(modes);
                modesIndexes.put(modes, index);
                index++;
            }

            out.writeRawVarint32(links.length);
            for(final Link link: links) {
                out.writeStringNoTag(link.getId().toString());
                out.writeRawVarint32(indexes.get(link.getFromNode()));
                out.writeRawVarint32(indexes.get(link.getToNode()));
                out.writeRawVarint32(modesIndexes.get(link.getModes()));
                out.writeFloatNoTag((float)link.getFreespeed());
                // Capacity is narrowed to float, like free speed; both become doubles only in
                // format 4.
                out.writeFloatNoTag((float)link.getCapacity());
                out.writeRawVarint32(link.getNumberOfLanes());
            }

            // Required so the buffered tail of the output reaches the DataOutputStream.
            out.flush();
        }
    }

    /**
     * Format 4 stores free speed and capacity as full doubles instead of floats and appends link
     * length. It also reports progress once per node and once per link.
     */
    static class DataWriter_V4 implements com.welrania.via.io.DataWriter {
        private final NetworkDatasetImpl dataset;

        DataWriter_V4(final NetworkDatasetImpl dataset) {
            this.dataset = dataset;
        }

        @Override
        public long getVersion() {
            return 4;
        }

        @Override
        public void writeData(final DataOutputStream stream, final ProgressObserver progress) throws IOException {
            final Node[] nodes = this.dataset.network.getNodes();
            final IdentityHashMap<Node, Integer> indexes = new IdentityHashMap<>();
            final CodedOutputStream out = CodedOutputStream.newInstance(stream, 4 * 1024 * 1024);

            // Links are fetched before any output is written, because progressMax needs their
            // count up front.
            final Link[] links = this.dataset.network.getLinks();


            double progressCnt = 0;
            // Progress counts records. With 3 nodes and 2 links the observer receives
            // statusUpdate(0,5) through statusUpdate(4,5). Each call comes before its record is
            // written, so this writer never reports 5 of 5 itself.
            final double progressMax = nodes.length + links.length;

            out.writeRawVarint32(nodes.length);

            int index = 0;
            for(final Node node: nodes) {
                // A null observer is allowed and just skips reporting; the same check guards every
                // progress call in the later writers.
                if(progress != null)
                    progress.statusUpdate(progressCnt++, progressMax);

                out.writeStringNoTag(node.getId().toString());
                out.writeDoubleNoTag(node.getX());
                out.writeDoubleNoTag(node.getY());

                indexes.put(node, index);

                index++;
            }

            final Set<String> modesSet = new HashSet<>();
            for(final Link link: links) {
                modesSet.add(link.getModes());
            }

            final String[] modesArray = modesSet.toArray(new String[0]);

            out.writeRawVarint32(modesArray.length);
            final HashMap<String, Integer> modesIndexes = new HashMap<>();
            index = 0;
            for(final String modes: modesArray) {
                out.writeStringNoTag(modes);
                modesIndexes.put(modes, index);
                index++;
            }

            out.writeRawVarint32(links.length);
            for(final Link link: links) {
                if(progress != null)
                    progress.statusUpdate(progressCnt++, progressMax);

                out.writeStringNoTag(link.getId().toString());
                out.writeRawVarint32(indexes.get(link.getFromNode()));
                out.writeRawVarint32(indexes.get(link.getToNode()));
                out.writeRawVarint32(modesIndexes.get(link.getModes()));
                // Free speed, capacity and length are full 8-byte doubles from here on;
                // DataReader_V4 reads them with readDouble in the same order.
                out.writeDoubleNoTag(link.getFreespeed());
                out.writeDoubleNoTag(link.getCapacity());
                out.writeRawVarint32(link.getNumberOfLanes());
                out.writeDoubleNoTag(link.getLength());
            }

            out.flush();
        }
    }

    /**
     * Format 5 puts both counts first, then network attributes, then each node with its
     * attributes, then the mode table, then each link with its attributes. No separate link count
     * is written before the links, because the reader already has it from the header.
     */
    static class DataWriter_V5 implements com.welrania.via.io.DataWriter {
        private final NetworkDatasetImpl dataset;

        DataWriter_V5(final NetworkDatasetImpl dataset) {
            this.dataset = dataset;
        }

        @Override
        public long getVersion() {
            return 5;
        }

        @Override
        public void writeData(final DataOutputStream stream, final ProgressObserver progress) throws IOException {
            final Node[] nodes = this.dataset.network.getNodes();
            final IdentityHashMap<Node, Integer> indexes = new IdentityHashMap<>();
            final Link[] links = this.dataset.network.getLinks();

            double progressCnt = 0;
            // One extra step covers the header and network attributes. So 3 nodes and 2 links give
            // a maximum of 6, with calls reporting counts 0 through 5.
            final double progressMax = 1 + nodes.length + links.length;

            final CodedOutputStream out = CodedOutputStream.newInstance(stream, 4 * 1024 * 1024);

            // Both counts lead the stream so the reader can size its node array and loop over the
            // links without another count later.
            out.writeRawVarint32(nodes.length);
            out.writeRawVarint32(links.length);

            // A single StringWriter serves the network, node and link attributes alike. An
            // attribute name or class name is therefore spelled out only the first time it appears
            // anywhere in the stream, and the reader must use one StringReader in the same order.
            final StringWriter stringWriter = new StringWriter(out);
            // Converter gives each attribute value a class name and a string form; the reader
            // passes both to Converter.convert to rebuild the value.
            final Converter converter = new Converter();

            if(progress != null)
                progress.statusUpdate(progressCnt++, progressMax);

            final Map<String, Object> netAttrs = this.dataset.network.getNetworkAttributes();

            // Each attribute becomes its count entry plus three string references, in the order
            // name, class name, serialized value.
            out.writeRawVarint32(netAttrs.size());
            for(final Map.Entry<String, Object> e : netAttrs.entrySet()) {
                final String attrName = e.getKey();
                final Object attrValue = e.getValue();
                final String attrClass = converter.className(attrValue);
                final String attrValueSerialized = converter.serialize(attrValue);

                stringWriter.write(attrName);
                stringWriter.write(attrClass);
                stringWriter.write(attrValueSerialized);
            }

            int index = 0;
            final ObjectAttributes nodeAttributes = this.dataset.network.getNodeAttributes();
            for(final Node node: nodes) {
                if(progress != null)
                    progress.statusUpdate(progressCnt++, progressMax);

                out.writeStringNoTag(node.getId().toString());
                out.writeDoubleNoTag(node.getX());
                out.writeDoubleNoTag(node.getY());

                // Attributes are looked up by the node id's string form, which is also the key the
                // reader uses when storing them back.
                final Map<String, Object> attrs = nodeAttributes.getAttributes(node.getId().toString());

                // A node without an attribute map is written with count zero, and the reader skips
                // it exactly as it would an empty map.
                if(attrs == null) {
                    out.writeRawVarint32(0);
                }
                else {
                    out.writeRawVarint32(attrs.size());
                    for(final Map.Entry<String, Object> e : attrs.entrySet()) {
                        final String attrName = e.getKey();
                        final Object attrValue = e.getValue();
                        final String attrClass = converter.className(attrValue);
                        final String attrValueSerialized = converter.serialize(attrValue);

                        stringWriter.write(attrName);
                        stringWriter.write(attrClass);
                        stringWriter.write(attrValueSerialized);
                    }
                }

                // The node's position is still recorded after its attributes, so links can refer
                // to it by index just as in earlier formats.
                indexes.put(node, index);

                index++;
            }

            final Set<String> modesSet = new HashSet<>();
            for(final Link link: links) {
                modesSet.add(link.getModes());
            }

            final String[] modesArray = modesSet.toArray(new String[0]);

            out.writeRawVarint32(modesArray.length);
            final HashMap<String, Integer> modesIndexes = new HashMap<>();
            index = 0;
            for(final String modes: modesArray) {
                out.writeStringNoTag(modes);
                modesIndexes.put(modes, index);
                index++;
            }

            // Link attributes share the same StringWriter as node and network attributes,
            // continuing its index numbering.
            final ObjectAttributes linkAttributes = this.dataset.network.getLinkAttributes();
            for(final Link link: links) {
                if(progress != null)
                    progress.statusUpdate(progressCnt++, progressMax);

                // Each link record is its fixed fields, in the same order as format 4, followed by
                // its attribute block.
                out.writeStringNoTag(link.getId().toString());
                out.writeRawVarint32(indexes.get(link.getFromNode()));
                out.writeRawVarint32(indexes.get(link.getToNode()));
                out.writeRawVarint32(modesIndexes.get(link.getModes()));
                out.writeDoubleNoTag(link.getFreespeed());
                out.writeDoubleNoTag(link.getCapacity());
                out.writeRawVarint32(link.getNumberOfLanes());
                out.writeDoubleNoTag(link.getLength());

                // Looked up by the link id's string form; a null result is written as count zero
                // below.
                final Map<String, Object> attrs = linkAttributes.getAttributes(link.getId().toString());

                if(attrs == null) {
                    out.writeRawVarint32(0);
                }
                else {
                    out.writeRawVarint32(attrs.size());
                    for(final Map.Entry<String, Object> e : attrs.entrySet()) {
                        final String attrName = e.getKey();
                        final Object attrValue = e.getValue();
                        final String attrClass = converter.className(attrValue);
                        final String attrValueSerialized = converter.serialize(attrValue);

                        stringWriter.write(attrName);
                        stringWriter.write(attrClass);
                        stringWriter.write(attrValueSerialized);
                    }
                }
            }

            // Flushes the buffered tail of the output, including any string text still held by the
            // StringWriter's stream.
            out.flush();
        }
    }

    /**
     * Format 6 is format 5 plus, for each link, an array of floats from getLinkDetails written
     * between the length and the attributes.
     */
    static class DataWriter_V6 implements com.welrania.via.io.DataWriter {
        private final NetworkDatasetImpl dataset;

        DataWriter_V6(final NetworkDatasetImpl dataset) {
            this.dataset = dataset;
        }

        @Override
        public long getVersion() {
            return 6;
        }

        @Override
        public void writeData(final DataOutputStream stream, final ProgressObserver progress) throws IOException {
            final Node[] nodes = this.dataset.network.getNodes();
            final IdentityHashMap<Node, Integer> indexes = new IdentityHashMap<>();
            final Link[] links = this.dataset.network.getLinks();

            double progressCnt = 0;
            // Same progress scheme as format 5: one header step plus one step per node and per
            // link, each reported before its record is written.
            final double progressMax = 1 + nodes.length + links.length;

            final CodedOutputStream out = CodedOutputStream.newInstance(stream, 4 * 1024 * 1024);

            out.writeRawVarint32(nodes.length);
            out.writeRawVarint32(links.length);

            // One StringWriter for the whole call, so attribute strings are deduplicated across
            // network, nodes and links.
            final StringWriter stringWriter = new StringWriter(out);
            final Converter converter = new Converter();

            if(progress != null)
                progress.statusUpdate(progressCnt++, progressMax);

            final Map<String, Object> netAttrs = this.dataset.network.getNetworkAttributes();

            out.writeRawVarint32(netAttrs.size());
            for(final Map.Entry<String, Object> e : netAttrs.entrySet()) {
                final String attrName = e.getKey();
                final Object attrValue = e.getValue();
                final String attrClass = converter.className(attrValue);
                final String attrValueSerialized = converter.serialize(attrValue);

                stringWriter.write(attrName);
                stringWriter.write(attrClass);
                stringWriter.write(attrValueSerialized);
            }

            int index = 0;
            final ObjectAttributes nodeAttributes = this.dataset.network.getNodeAttributes();
            for(final Node node: nodes) {
                if(progress != null)
                    progress.statusUpdate(progressCnt++, progressMax);

                out.writeStringNoTag(node.getId().toString());
                out.writeDoubleNoTag(node.getX());
                out.writeDoubleNoTag(node.getY());

                final Map<String, Object> attrs = nodeAttributes.getAttributes(node.getId().toString());

                if(attrs == null) {
                    out.writeRawVarint32(0);
                }
                else {
                    out.writeRawVarint32(attrs.size());
                    for(final Map.Entry<String, Object> e : attrs.entrySet()) {
                        final String attrName = e.getKey();
                        final Object attrValue = e.getValue();
                        final String attrClass = converter.className(attrValue);
                        final String attrValueSerialized = converter.serialize(attrValue);

                        stringWriter.write(attrName);
                        stringWriter.write(attrClass);
                        stringWriter.write(attrValueSerialized);
                    }
                }

                indexes.put(node, index);

                index++;
            }

            final Set<String> modesSet = new HashSet<>();
            for(final Link link: links) {
                modesSet.add(link.getModes());
            }

            final String[] modesArray = modesSet.toArray(new String[0]);

            out.writeRawVarint32(modesArray.length);
            final HashMap<String, Integer> modesIndexes = new HashMap<>();
            index = 0;
            for(final String modes: modesArray) {
                out.writeStringNoTag(modes);
                modesIndexes.put(modes, index);
                index++;
            }

            final ObjectAttributes linkAttributes = this.dataset.network.getLinkAttributes();
            for(final Link link: links) {
                if(progress != null)
                    progress.statusUpdate(progressCnt++, progressMax);

                out.writeStringNoTag(link.getId().toString());
                out.writeRawVarint32(indexes.get(link.getFromNode()));
                out.writeRawVarint32(indexes.get(link.getToNode()));
                out.writeRawVarint32(modesIndexes.get(link.getModes()));
                out.writeDoubleNoTag(link.getFreespeed());
                out.writeDoubleNoTag(link.getCapacity());
                out.writeRawVarint32(link.getNumberOfLanes());
                out.writeDoubleNoTag(link.getLength());

                // Per-link float array; it may be null, which is handled below.
                final float [] details = link.getLinkDetails();

                // A null array is written as length 0. The reader only calls setLinkDetails when
                // the length is above 0, so null and an empty array both come back without details
                // being set.
                if(details == null) {
                    out.writeRawVarint32(0);
                }
                else {
                    // Length as a varint followed by that many 4-byte floats; for example, 4
                    // values take 1 + 16 bytes.
                    out.writeRawVarint32(details.length);
                    for(final float f : details)
                        out.writeFloatNoTag(f);
                }

                // Link attributes follow the details, matching DataReader_V6's read order.
                final Map<String, Object> attrs = linkAttributes.getAttributes(link.getId().toString());

                if(attrs == null) {
                    out.writeRawVarint32(0);
                }
                else {
                    out.writeRawVarint32(attrs.size());
                    for(final Map.Entry<String, Object> e : attrs.entrySet()) {
                        final String attrName = e.getKey();
                        final Object attrValue = e.getValue();
                        final String attrClass = converter.className(attrValue);
                        final String attrValueSerialized = converter.serialize(attrValue);

                        stringWriter.write(attrName);
                        stringWriter.write(attrClass);
                        stringWriter.write(attrValueSerialized);
                    }
                }
            }

            out.flush();
        }
    }

    /**
     * String encoder that sends each distinct string once. The first time a string appears it is
     * written as a new index followed by its text; after that only the index is written. Indexes
     * start at 1 and grow by one per distinct string, which lets StringReader spot a new entry
     * because its index exceeds the number it has stored.
     */
    private static final class StringWriter {
        private final CodedOutputStream stream;
        /**
         * Strings seen so far, with their indexes. It only grows, and one instance lives for a
         * single writeData call.
         */
        private final Map<String, Integer> indices = new HashMap<>();

        StringWriter(final CodedOutputStream stream) {
            this.stream = stream;
        }

        public void write(final String value) throws IOException {
            Integer index = this.indices.get(value);

            if(index == null) {
                // Trace: writing "a", "b", "a" emits 1 "a", then 2 "b", then 1 alone. A null value
                // gets its own index under HashMap's null key, and its text is written as the four
                // characters null.
                index = this.indices.size() + 1;
                this.indices.put(value, index);

                this.stream.writeRawVarint32(index);
                this.stream.writeStringNoTag(value == null ? "null" : value);
            }
            else
                this.stream.writeRawVarint32(index);
        }
    }

    /**
     * Decodes what StringWriter writes. Index 0 means null. An index greater than the number of
     * stored strings announces a new string whose text follows. Any other index refers to a string
     * read earlier.
     */
    private static final class StringReader {
        private final CodedInputStream stream;
        /**
         * Strings read so far, keyed by the index they arrived with.
         */
        private final Map<Integer, String> strings = new HashMap<>();

        StringReader(final CodedInputStream stream) {
            this.stream = stream;
        }

        public String read() throws IOException {
            final int index = this.stream.readRawVarint32();

            // Index 0 decodes to null and reads no text.
            if(index == 0)
                return null;

            // This relies on new indexes arriving in increasing order from 1. Reading 1 "a", 2
            // "b", 1 yields "a", "b", "a"; the final 1 does not exceed the stored count of 2, so
            // no text is read for it.
            if(index > this.strings.size()) {
                final String value = this.stream.readString();

                this.strings.put(index, value);
                return value;
            }
            else
                return this.strings.get(index);
        }
    }

    /**
     * Reads format 1 in the order DataWriter_V1 writes it. The new network replaces
     * dataset.network only after every record has been read.
     */
    static class DataReader_V1 implements com.welrania.via.io.DataReader {
        /**
         * Dataset whose network field this reader replaces once loading finishes.
         */
        private final NetworkDatasetImpl dataset;

        public DataReader_V1(final NetworkDatasetImpl dataset) {
            super();
            this.dataset = dataset;
        }

        @Override
        public void loadData(final DataInputStream stream, final ProgressObserver progress) throws IOException {
            final NetworkImpl network = new NetworkImpl();

            final int nOfNodes = stream.readInt();

            for (int i = 0; i < nOfNodes; i++) {
                final Id id = IdCache.get(stream.readUTF());
                final double x = stream.readDouble();
                final double y = stream.readDouble();

                network.addNode(new NodeImpl(id, x, y));
            }

            final int nOfLinks = stream.readInt();

            for (int i = 0; i < nOfLinks; i++) {
                final Id id = IdCache.get(stream.readUTF());
                final Id fromNodeId = IdCache.get(stream.readUTF());
                final Id toNodeId = IdCache.get(stream.readUTF());
                // Mode strings pass through StringCache.get before being stored on the link.
                final String modes = StringCache.get(stream.readUTF());
                final float freespeed = stream.readFloat();

                // End nodes are resolved by id among the nodes added above, which is why the node
                // section must come first.
                final Node fromNode = network.getNode(fromNodeId);
                final Node toNode = network.getNode(toNodeId);

                // Format 1 has no capacity, lane count or length, so the fixed values 999, 1 and
                // NaN are passed in their place.
                network.addLink(new LinkImpl(id, fromNode, toNode, modes, freespeed, 999, 1, Double.NaN));
            }

            this.dataset.network = network;
        }
    }

    /**
     * Reads format 2, resolving link end nodes and modes by position in arrays filled earlier from
     * the same stream.
     */
    static class DataReader_V2 implements com.welrania.via.io.DataReader {
        private final NetworkDatasetImpl dataset;

        public DataReader_V2(final NetworkDatasetImpl dataset) {
            super();
            this.dataset = dataset;
        }

        @Override
        public void loadData(final DataInputStream stream, final ProgressObserver progress) throws IOException {
            final NetworkImpl network = new NetworkImpl();
            final CodedInputStream in = CodedInputStream.newInstance(stream);

            final int nOfNodes = in.readRawVarint32();
            // Kept alongside the network so each link can turn a stored node position back into a
            // node by direct array access.
            final Node[] nodes = new Node[nOfNodes];

            for (int i = 0; i < nOfNodes; i++) {
                // CodedInputStream counts the bytes read since its last reset against a size
                // limit. Resetting at each record lets the whole stream exceed that limit, as long
                // as no single record does.
                in.resetSizeCounter();

                final Id id = IdCache.get(in.readString());
                final double x = in.readDouble();
                final double y = in.readDouble();
                final Node node = new NodeImpl(id, x, y);

                network.addNode(node);

                nodes[i] = node;
            }

            final int nOfModes = in.readRawVarint32();
            final String[] modes = new String[nOfModes];

            // The mode table must be complete before any link refers to it by position.
            for(int i = 0; i < nOfModes; i++)
                modes[i] = StringCache.get(in.readString());

            final int nOfLinks = in.readRawVarint32();

            for (int i = 0; i < nOfLinks; i++) {
                in.resetSizeCounter();

                final Id id = IdCache.get(in.readString());
                // A position outside the node array throws ArrayIndexOutOfBoundsException, which
                // ends the load before dataset.network is replaced.
                final Node fromNode = nodes[in.readRawVarint32()];
                final Node toNode = nodes[in.readRawVarint32()];
                final String linkModes = modes[in.readRawVarint32()];
                final float freespeed = in.readFloat();

                // Format 2 stores only free speed, so capacity, lanes and length get the same
                // fixed values as in format 1.
                network.addLink(new LinkImpl(id, fromNode, toNode, linkModes, freespeed, 999, 1, Double.NaN));
            }

            this.dataset.network = network;
        }
    }

    /**
     * Reads format 3: after free speed come capacity as a float and lane count as a varint.
     */
    static class DataReader_V3 implements com.welrania.via.io.DataReader {
        private final NetworkDatasetImpl dataset;

        DataReader_V3(final NetworkDatasetImpl dataset) {
            this.dataset = dataset;
        }

        @Override
        public void loadData(final DataInputStream stream, final ProgressObserver progress) throws IOException {
            final NetworkImpl network = new NetworkImpl();
            final CodedInputStream in = CodedInputStream.newInstance(stream);

            final int nOfNodes = in.readRawVarint32();
            final Node[] nodes = new Node[nOfNodes];

            for (int i = 0; i < nOfNodes; i++) {
                in.resetSizeCounter();

                final Id id = IdCache.get(in.readString());
                final double x = in.readDouble();
                final double y = in.readDouble();
                final Node node = new NodeImpl(id, x, y);

                network.addNode(node);

                nodes[i] = node;
            }

            final int nOfModes = in.readRawVarint32();
            final String[] modes = new String[nOfModes];

            for(int i = 0; i < nOfModes; i++)
                modes[i] = StringCache.get(in.readString());

            final int nOfLinks = in.readRawVarint32();

            for (int i = 0; i < nOfLinks; i++) {
                in.resetSizeCounter();

                final Id id = IdCache.get(in.readString());
                final Node fromNode = nodes[in.readRawVarint32()];
                final Node toNode = nodes[in.readRawVarint32()];
                final String linkModes = modes[in.readRawVarint32()];
                final float freespeed = in.readFloat();
                final float capacity = in.readFloat();
                final int nOfLanes = in.readRawVarint32();

                // Length is still missing from this format and is passed as NaN.
                network.addLink(new LinkImpl(id, fromNode, toNode, linkModes, freespeed, capacity, nOfLanes, Double.NaN));
            }

            this.dataset.network = network;
        }
    }

    /**
     * Reads format 4, where free speed, capacity and length are doubles and every link field is
     * read from the stream.
     */
    static class DataReader_V4 implements com.welrania.via.io.DataReader {
        private final NetworkDatasetImpl dataset;

        DataReader_V4(final NetworkDatasetImpl dataset) {
            this.dataset = dataset;
        }

        @Override
        public void loadData(final DataInputStream stream, final ProgressObserver progress) throws IOException {
            final NetworkImpl network = new NetworkImpl();
            final CodedInputStream in = CodedInputStream.newInstance(stream);

            final int nOfNodes = in.readRawVarint32();
            final Node[] nodes = new Node[nOfNodes];

            for (int i = 0; i < nOfNodes; i++) {
                in.resetSizeCounter();

                final Id id = IdCache.get(in.readString());
                final double x = in.readDouble();
                final double y = in.readDouble();
                final Node node = new NodeImpl(id, x, y);

                network.addNode(node);

                nodes[i] = node;
            }

            final int nOfModes = in.readRawVarint32();
            final String[] modes = new String[nOfModes];

            for(int i = 0; i < nOfModes; i++)
                modes[i] = StringCache.get(in.readString());

            final int nOfLinks = in.readRawVarint32();

            for (int i = 0; i < nOfLinks; i++) {
                in.resetSizeCounter();

                final Id id = IdCache.get(in.readString());
                final Node fromNode = nodes[in.readRawVarint32()];
                final Node toNode = nodes[in.readRawVarint32()];
                final String linkModes = modes[in.readRawVarint32()];
                // Must be readDouble, not readFloat, to match DataWriter_V4's writeDoubleNoTag; a
                // mismatch would shift every following field.
                final double freespeed = in.readDouble();
                final double capacity = in.readDouble();
                final int nOfLanes = in.readRawVarint32();
                final double length = in.readDouble();

                network.addLink(new LinkImpl(id, fromNode, toNode, linkModes, freespeed, capacity, nOfLanes, length));
            }

            this.dataset.network = network;
        }
    }

    /**
     * Reads format 5: both counts first, then network attributes, then each node with its
     * attributes, then the mode table, then each link with its attributes.
     */
    static class DataReader_V5 implements com.welrania.via.io.DataReader {
        private final NetworkDatasetImpl dataset;

        DataReader_V5(final NetworkDatasetImpl dataset) {
            this.dataset = dataset;
        }

        @Override
        public void loadData(final DataInputStream stream, final ProgressObserver progress) throws IOException {
            final Converter converter = new Converter();
            final NetworkImpl network = new NetworkImpl();
            final CodedInputStream in = CodedInputStream.newInstance(stream);
            // One StringReader for the whole stream, mirroring the single StringWriter, because
            // later attributes may refer by index to strings first seen in earlier ones.
            final StringReader stringReader = new StringReader(in);

            final int nOfNodes = in.readRawVarint32();
            // The link count is read here, at the front, because format 5 does not repeat it
            // before the link records.
            final int nOfLinks = in.readRawVarint32();

            final int nOfNetworkAttributes = in.readRawVarint32();

            if(nOfNetworkAttributes > 0) {
                for(int attrIndex = 0; attrIndex < nOfNetworkAttributes; ++attrIndex) {
                    final String attrName = stringReader.read();
                    final String attrClass = stringReader.read();
                    final String attrValue = stringReader.read();

                    // Converter.convert rebuilds each value from its class name and serialized
                    // text before it is stored on the network.
                    network.getNetworkAttributes().put(attrName, converter.convert(attrClass, attrValue));
                }
            }

            final Node[] nodes = new Node[nOfNodes];
            final ObjectAttributes nodeAttributes = network.getNodeAttributes();
            for (int i = 0; i < nOfNodes; i++) {
                in.resetSizeCounter();

                final Id id = IdCache.get(in.readString());
                final double x = in.readDouble();
                final double y = in.readDouble();
                final Node node = new NodeImpl(id, x, y);

                network.addNode(node);

                nodes[i] = node;

                final int nOfAttributes = in.readRawVarint32();

                if(nOfAttributes > 0) {
                    for(int attrIndex = 0; attrIndex < nOfAttributes; ++attrIndex) {
                        final String attrName = stringReader.read();
                        final String attrClass = stringReader.read();
                        final String attrValue = stringReader.read();

                        // Node attributes are keyed by the id's string form, the same key
                        // DataWriter_V5 used to look them up.
                        nodeAttributes.putAttribute(id.toString(), attrName, converter.convert(attrClass, attrValue));
                    }
                }
            }

            // The mode table sits between the nodes and the links in this format.
            final int nOfModes = in.readRawVarint32();
            final String[] modes = new String[nOfModes];

            for(int i = 0; i < nOfModes; i++)
                modes[i] = StringCache.get(in.readString());

            final ObjectAttributes linkAttributes = network.getLinkAttributes();
            for (int i = 0; i < nOfLinks; i++) {
                in.resetSizeCounter();

                final Id id = IdCache.get(in.readString());
                final Node fromNode = nodes[in.readRawVarint32()];
                final Node toNode = nodes[in.readRawVarint32()];
                final String linkModes = modes[in.readRawVarint32()];
                final double freespeed = in.readDouble();
                final double capacity = in.readDouble();
                final int nOfLanes = in.readRawVarint32();
                final double length = in.readDouble();

                // The link is added before its attributes are read. A failure while reading them
                // still leaves the partly built network unassigned, because dataset.network is set
                // only at the end.
                network.addLink(new LinkImpl(id, fromNode, toNode, linkModes, freespeed, capacity, nOfLanes, length));

                final int nOfAttributes = in.readRawVarint32();

                if(nOfAttributes > 0) {
                    for(int attrIndex = 0; attrIndex < nOfAttributes; ++attrIndex) {
                        final String attrName = stringReader.read();
                        final String attrClass = stringReader.read();
                        final String attrValue = stringReader.read();

                        // Link attributes are keyed by the link id's string form, matching the
                        // writer's lookup key.
                        linkAttributes.putAttribute(id.toString(), attrName, converter.convert(attrClass, attrValue));
                    }
                }
            }

            this.dataset.network = network;
        }
    }

    /**
     * Reads format 6, which adds an optional float array to each link between its length and its
     * attributes.
     */
    static class DataReader_V6 implements com.welrania.via.io.DataReader {
        private final NetworkDatasetImpl dataset;

        DataReader_V6(final NetworkDatasetImpl dataset) {
            this.dataset = dataset;
        }

        @Override
        public void loadData(final DataInputStream stream, final ProgressObserver progress) throws IOException {
            final Converter converter = new Converter();
            final NetworkImpl network = new NetworkImpl();
            final CodedInputStream in = CodedInputStream.newInstance(stream);
            // A single StringReader for the whole stream, since attribute strings are shared
            // across network, nodes and links.
            final StringReader stringReader = new StringReader(in);

            final int nOfNodes = in.readRawVarint32();
            final int nOfLinks = in.readRawVarint32();

            final int nOfNetworkAttributes = in.readRawVarint32();

            if(nOfNetworkAttributes > 0) {
                for(int attrIndex = 0; attrIndex < nOfNetworkAttributes; ++attrIndex) {
                    final String attrName = stringReader.read();
                    final String attrClass = stringReader.read();
                    final String attrValue = stringReader.read();

                    network.getNetworkAttributes().put(attrName, converter.convert(attrClass, attrValue));
                }
            }

            final Node[] nodes = new Node[nOfNodes];
            final ObjectAttributes nodeAttributes = network.getNodeAttributes();
            for (int i = 0; i < nOfNodes; i++) {
                in.resetSizeCounter();

                final Id id = IdCache.get(in.readString());
                final double x = in.readDouble();
                final double y = in.readDouble();
                final Node node = new NodeImpl(id, x, y);

                network.addNode(node);

                nodes[i] = node;

                final int nOfAttributes = in.readRawVarint32();

                if(nOfAttributes > 0) {
                    for(int attrIndex = 0; attrIndex < nOfAttributes; ++attrIndex) {
                        final String attrName = stringReader.read();
                        final String attrClass = stringReader.read();
                        final String attrValue = stringReader.read();

                        nodeAttributes.putAttribute(id.toString(), attrName, converter.convert(attrClass, attrValue));
                    }
                }
            }

            final int nOfModes = in.readRawVarint32();
            final String[] modes = new String[nOfModes];

            for(int i = 0; i < nOfModes; i++)
                modes[i] = StringCache.get(in.readString());

            final ObjectAttributes linkAttributes = network.getLinkAttributes();
            for (int i = 0; i < nOfLinks; i++) {
                in.resetSizeCounter();

                final Id id = IdCache.get(in.readString());
                final Node fromNode = nodes[in.readRawVarint32()];
                final Node toNode = nodes[in.readRawVarint32()];
                final String linkModes = modes[in.readRawVarint32()];
                final double freespeed = in.readDouble();
                final double capacity = in.readDouble();
                final int nOfLanes = in.readRawVarint32();
                final double length = in.readDouble();

                final LinkImpl link = new LinkImpl(id, fromNode, toNode, linkModes, freespeed, capacity, nOfLanes, length);

                // readInt32 decodes the same varint that writeRawVarint32 produced, so the
                // non-negative lengths written come back unchanged.
                final int linkDetailsLength = in.readInt32();
                if(linkDetailsLength > 0) {
                    final float[] xys = new float[linkDetailsLength];
                    for(int j = 0; j < linkDetailsLength; j++)
                        xys[j] = in.readFloat();
                    // Details are attached before addLink, so the link is complete when it enters
                    // the network.
                    link.setLinkDetails(xys);
                }

                network.addLink(link);

                // The attribute block follows the details, matching DataWriter_V6's write order.
                final int nOfAttributes = in.readRawVarint32();

                if(nOfAttributes > 0) {
                    for(int attrIndex = 0; attrIndex < nOfAttributes; ++attrIndex) {
                        final String attrName = stringReader.read();
                        final String attrClass = stringReader.read();
                        final String attrValue = stringReader.read();

                        linkAttributes.putAttribute(id.toString(), attrName, converter.convert(attrClass, attrValue));
                    }
                }
            }

            // The network is assigned only after every record has been read, so a failed load
            // leaves the dataset's previous network in place.
            this.dataset.network = network;
        }
    }
}
