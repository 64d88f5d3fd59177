/*
 * Serializes and restores the user-added attributes of a network layer's links and nodes in four
 * successive binary layouts, as writer/reader pairs. Each writer's getVersion returns its layout
 * number, and each writer's layout matches what the reader class with the same suffix consumes.
 * Every class declares the layer's network dataset as a dependency under the key "network", and
 * every reader feeds that dataset back through layer.loadNetwork. Layouts 2 and 3 store one value
 * per link or node with no ids, in ascending id order, so writer and reader must sort the same
 * way. Layout 4 delegates each attribute's payload to the attribute and its factory, prefixed by
 * name, UUID and factory key.
 */
package com.welrania.via.layers.network;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.objectAttributes.ObjectAttributes;
import com.welrania.utils.progress.ProgressObserver;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.NetworkDataset;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributefactories.filebased.FilebasedAttributeFactory;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.data.network.Node;
import com.welrania.via.layers.LayerDataReader;
import com.welrania.via.layers.LayerDataWriter;
import com.welrania.via.layers.network.actions.attributeManager.DiscreteLinkObjectAttribute;
import com.welrania.via.layers.network.actions.attributeManager.DiscreteNodeObjectAttribute;
import com.welrania.via.layers.network.actions.attributeManager.NumericLinkObjectAttribute;
import com.welrania.via.layers.network.actions.attributeManager.NumericNodeObjectAttribute;
import com.welrania.via.layers.network.linkattributes.DiscreteLinkAttribute;
import com.welrania.via.layers.network.linkattributes.DiscreteLinkAttributeWrapper;
import com.welrania.via.layers.network.linkattributes.IntegratedLinkAttributeFactory;
import com.welrania.via.layers.network.linkattributes.LinkAttribute;
import com.welrania.via.layers.network.linkattributes.LinkAttributeFactory;
import com.welrania.via.layers.network.linkattributes.NumericLinkAttribute;
import com.welrania.via.layers.network.linkattributes.NumericLinkAttributeWrapper;
import com.welrania.via.layers.network.nodeattributes.DiscreteNodeAttribute;
import com.welrania.via.layers.network.nodeattributes.DiscreteNodeAttributeWrapper;
import com.welrania.via.layers.network.nodeattributes.IntegratedNodeAttributeFactory;
import com.welrania.via.layers.network.nodeattributes.NodeAttribute;
import com.welrania.via.layers.network.nodeattributes.NumericNodeAttribute;
import com.welrania.via.layers.network.nodeattributes.NumericNodeAttributeWrapper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds only the nested writer and reader classes; each one keeps the NetworkLayerImpl it was
 * built with and reads or fills that layer's attribute managers.
 */
class NetworkLayerIO {

    /**
     * The logger is registered under NetworkLayerImpl's class rather than this one, so its
     * messages appear under that class's logger name.
     */
    private static final Logger log = LogManager.getLogger(NetworkLayerImpl.class);

    /**
     * Layout 1 has no payload of its own; the layer's content comes entirely from the network
     * dataset dependency.
     */
    static class DataWriter_V1 implements LayerDataWriter {
        private final NetworkLayerImpl layer;

        public DataWriter_V1(NetworkLayerImpl layer) {
            this.layer = layer;
        }

        @Override
        public long getVersion() {
            // Written alongside the data so the matching reader layout can be chosen; it must stay
            // in step with DataReader_V1.
            return 1;
        }

        /**
         * Writes nothing, so DataReader_V1.loadData likewise reads nothing from the stream.
         */
        @Override
        public void writeData(DataOutputStream stream, ProgressObserver progress) throws IOException {

        }

        @Override
        public Map<String, Dataset> getDataDependencies() {
            // A fresh map is built on each call, holding the layer's networkDataset field as the
            // single entry; readers look it up by the same "network" key.
            Map<String, Dataset> map = new HashMap<>();
            map.put("network", layer.networkDataset);
            return map;
        }
    }

    /**
     * Layout 2 stores only link attributes: an int count, then per attribute its name, a type tag
     * (1 numeric, 2 discrete, 0 other) and, for tags 1 and 2, one entry per link.
     */
    static class DataWriter_V2 implements LayerDataWriter {
        private final NetworkLayerImpl layer;

        public DataWriter_V2(NetworkLayerImpl layer) {
            this.layer = layer;
        }

        @Override
        public long getVersion() {
            return 2;
        }

        @Override
        public void writeData(DataOutputStream stream, ProgressObserver progress) throws IOException {
            // store dynamic link attribute data
            // count dynamic link attributes first
            List<? extends Attribute> all = layer.getLinkAttributesManager().getAttributes();
            // Only attributes reporting isRemovable are persisted; two passes are used so the
            // array can be sized exactly before it is filled.
            int cnt = 0;
            for(Attribute a : all)
                if (a.isRemovable())
                    cnt++;
            Attribute[] toSave = new Attribute[cnt];
            // The counter is reset and reused as the fill index; after the second pass it equals
            // the array length again.
            cnt = 0;
            for(Attribute a : all)
                if (a.isRemovable())
                    toSave[cnt++] = a;

            // Links are copied out of the iterator into a list so they can be sorted by id before
            // any values are written.
            List<Link> sortedLinks = new ArrayList<>();
            NetworkLayer.LinkIterator iter = layer.linkIterator();

            while (iter.hasNext()) {
                Link link = iter.next();
                sortedLinks.add(link);
            }

            // The sorted order is the only link between a written value and its link, since no ids
            // are stored; DataReader_V2 rebuilds the same order from its own layer.
            sortedLinks.sort((link1, link2) -> link1.getId().compareTo(link2.getId()));

            double progressCnt = 0;
            // Progress is reported once per written value, so the maximum is attributes times
            // links; for example 2 attributes over 50 links gives a maximum of 100.
            double progressMax = cnt * layer.getLinksCount();

            // save all values (sorted values, allows for reordering)
            stream.writeInt(cnt);
            for(Attribute attr : toSave) {
                // The name is written before the type tag for every saved attribute, including
                // ones that end up tagged 0.
                stream.writeUTF(attr.getName());

                if (attr instanceof NumericLinkAttribute) {
                    stream.writeInt(1); // type: numeric
                    NumericLinkAttribute na = (NumericLinkAttribute) attr;

                    for (Link link : sortedLinks) {
                        if (progress != null)
                            progress.statusUpdate(progressCnt++, progressMax);
                        // Float.NaN is passed as the second argument of getValue; the returned
                        // value is widened to double, and a NaN value is read back by the reader
                        // as "no value".
                        stream.writeDouble(na.getValue(link, Float.NaN));
                    }
                } else if (attr instanceof DiscreteLinkAttribute) {
                    stream.writeInt(2); // type: discrete
                    DiscreteLinkAttribute na = (DiscreteLinkAttribute) attr;

                    for (Link link : sortedLinks) {
                        if (progress != null)
                            progress.statusUpdate(progressCnt++, progressMax);
                        // A null return marks a link without a value for this discrete attribute.
                        String value = na.getValue(link, Float.NaN);

                        // A presence flag precedes each discrete value, so a missing value costs
                        // one boolean and no string; the reader checks the flag before calling
                        // readUTF.
                        stream.writeBoolean(value != null);
                        if (value != null)
                            stream.writeUTF(value);
                    }
                } else {
                    // Attributes that are neither numeric nor discrete link attributes get tag 0
                    // and no per-link values, which the reader skips with continue.
                    stream.writeInt(0);
                }

            }
        }

        @Override
        public Map<String, Dataset> getDataDependencies() {
            // Same single "network" dependency as the other layouts.
            Map<String, Dataset> map = new HashMap<>();
            map.put("network", layer.networkDataset);
            return map;
        }

    }

    /**
     * Layout 3 extends layout 2 with node attributes: two int counts (links, then nodes) first,
     * then all link attribute blocks, then all node attribute blocks, each block shaped as in
     * layout 2.
     */
    static class DataWriter_V3 implements LayerDataWriter {
        private final NetworkLayerImpl layer;

        public DataWriter_V3(NetworkLayerImpl layer) {
            this.layer = layer;
        }

        @Override
        public long getVersion() {
            return 3;
        }

        /**
         * Link values follow the link order sorted by id and node values follow the node order
         * sorted by id, and both orders are recomputed by DataReader_V3 on load.
         */
        @Override
        public void writeData(DataOutputStream stream, ProgressObserver progress) throws IOException {
            // store dynamic link attribute data
            // count dynamic link attributes first
            Collection<? extends Attribute> allLinkAttributes = layer.getLinkAttributesManager().getAttributes();
            int linkAttributesCount = 0;
            for (Attribute a : allLinkAttributes)
                if (a.isRemovable())
                    linkAttributesCount++;
            // Filled in a second pass over the same collection, so the array length equals the
            // removable count found in the first pass.
            Attribute[] linkAttributesToSave = new Attribute[linkAttributesCount];
            linkAttributesCount = 0;
            for (Attribute a : allLinkAttributes) {
                if (a.isRemovable())
                    linkAttributesToSave[linkAttributesCount++] = a;
            }

            List<Link> sortedLinks = new ArrayList<>();
            NetworkLayer.LinkIterator linkIter = layer.linkIterator();

            while (linkIter.hasNext()) {
                Link link = linkIter.next();
                sortedLinks.add(link);
            }

            sortedLinks.sort((link1, link2) -> link1.getId().compareTo(link2.getId()));

            // count node attributes first
            Collection<? extends Attribute> allNodeAttributes = layer.getNodeAttributesManager().getAttributes();
            int nodeAttributesCount = 0;
            for (Attribute a : allNodeAttributes)
                if (a.isRemovable())
                    nodeAttributesCount++;
            // The array's runtime type is NodeAttribute[], so every removable node attribute
            // stored into it must be a NodeAttribute or the store throws ArrayStoreException.
            Attribute[] nodeAttributesToSave = new NodeAttribute[nodeAttributesCount];
            nodeAttributesCount = 0;
            for (Attribute a : allNodeAttributes)
                if (a.isRemovable())
                    nodeAttributesToSave[nodeAttributesCount++] = a;

            // getNodes returns an array; it is copied into a new ArrayList so sorting does not
            // reorder the array itself.
            List<Node> sortedNodes = new ArrayList<>(Arrays.asList(layer.getNodes()));
            sortedNodes.sort((node1, node2) -> node1.getId().compareTo(node2.getId()));

            double progressCnt = 0;
            // One progress step per written value across both kinds; for example 1 link attribute
            // over 40 links plus 2 node attributes over 10 nodes gives 40 + 20 = 60.
            double progressMax = linkAttributesCount * layer.getLinksCount() + nodeAttributesCount * layer.getNodesCount();

            // save all values (sorted values, allows for reordering)
            stream.writeInt(linkAttributesCount);
            // Both counts are written before any attribute data so the reader knows up front how
            // many link and node blocks follow and in which order.
            stream.writeInt(nodeAttributesCount);

            // The link block uses the same name, tag and value encoding as layout 2.
            for (Attribute attr : linkAttributesToSave) {
                stream.writeUTF(attr.getName());

                if (attr instanceof NumericLinkAttribute) {
                    stream.writeInt(1); // type: numeric
                    NumericLinkAttribute na = (NumericLinkAttribute) attr;

                    for (Link link : sortedLinks) {
                        if (progress != null)
                            progress.statusUpdate(progressCnt++, progressMax);
                        stream.writeDouble(na.getValue(link, Float.NaN));
                    }
                } else if (attr instanceof DiscreteLinkAttribute) {
                    stream.writeInt(2); // type: discrete
                    DiscreteLinkAttribute na = (DiscreteLinkAttribute) attr;

                    for (Link link : sortedLinks) {
                        if (progress != null)
                            progress.statusUpdate(progressCnt++, progressMax);
                        String value = na.getValue(link, Float.NaN);

                        stream.writeBoolean(value != null);
                        if (value != null)
                            stream.writeUTF(value);
                    }
                } else {
                    stream.writeInt(0);
                }
            }

            // Node attributes are written only after every link attribute, matching the order in
            // which DataReader_V3 reads them.
            for (Attribute attr : nodeAttributesToSave) {
                stream.writeUTF(attr.getName());

                // Tags 1, 2 and 0 mean numeric, discrete and other, exactly as for links.
                if (attr instanceof NumericNodeAttribute) {
                    stream.writeInt(1); // type: numeric
                    NumericNodeAttribute na = (NumericNodeAttribute) attr;

                    for (Node node : sortedNodes) {
                        if (progress != null)
                            progress.statusUpdate(progressCnt++, progressMax);
                        stream.writeDouble(na.getValue(node, Float.NaN));
                    }
                } else if (attr instanceof DiscreteNodeAttribute) {
                    stream.writeInt(2); // type: discrete
                    DiscreteNodeAttribute na = (DiscreteNodeAttribute) attr;

                    for (Node node : sortedNodes) {
                        if (progress != null)
                            progress.statusUpdate(progressCnt++, progressMax);
                        // As with links, a null value is written as a false presence flag with no
                        // string after it.
                        String value = na.getValue(node, Float.NaN);

                        stream.writeBoolean(value != null);
                        if (value != null)
                            stream.writeUTF(value);
                    }
                } else {
                    stream.writeInt(0);
                }
            }
        }

        @Override
        public Map<String, Dataset> getDataDependencies() {
            Map<String, Dataset> map = new HashMap<>();
            map.put("network", layer.networkDataset);
            return map;
        }

    }

    /**
     * Layout 4 writes two int counts, then for each saved link attribute and then each saved node
     * attribute its name, UUID and factory key, followed by whatever the attribute's own save
     * method writes.
     */
    static class DataWriter_V4 implements LayerDataWriter {
        private final NetworkLayerImpl layer;

        public DataWriter_V4(NetworkLayerImpl layer) {
            this.layer = layer;
        }

        @Override
        public long getVersion() {
            return 4;
        }

        /**
         * Unlike earlier layouts, the per-object encoding is not fixed here; each attribute's save
         * receives the sorted id list and decides its own payload.
         */
        @Override
        public void writeData(DataOutputStream stream, ProgressObserver progress) throws IOException {
            // Both integrated factories are looked up from the model registry so that attributes
            // they produced can be left out even when they are removable.
            final IntegratedNodeAttributeFactory integratedNodeAttributeFactory = layer.getModel().registry().find(IntegratedNodeAttributeFactory.class);
            final IntegratedLinkAttributeFactory integratedLinkAttributeFactory = layer.getModel().registry().find(IntegratedLinkAttributeFactory.class);
            // store dynamic link attribute data
            // count dynamic link attributes first
            Collection<? extends Attribute> allLinkAttributes = layer.getLinkAttributesManager().getAttributes();
            int linkAttributesCount = 0;
            for (Attribute a : allLinkAttributes)
                if (a.isRemovable())
                    linkAttributesCount++;
            // Sized by the count of all removable attributes, but only non-integrated ones are
            // stored, so trailing slots can stay null; for example 3 removable with 1 integrated
            // gives length 3, slots 0 and 1 filled, slot 2 null.
            Attribute[] linkAttributesToSave = new Attribute[linkAttributesCount];
            linkAttributesCount = 0;
            for (Attribute a : allLinkAttributes) {
                // The counter is rebuilt here from stored attributes only, so the count written to
                // the stream is the number actually saved (2 in the example above), not the array
                // length.
                if (a.isRemovable() && a.getFactory() != integratedLinkAttributeFactory)
                    linkAttributesToSave[linkAttributesCount++] = a;
            }

            List<Id> sortedLinkIds = new ArrayList<>();
            // The link ids are collected and sorted only when at least one link attribute will be
            // saved; otherwise the list stays empty.
            if (linkAttributesCount > 0) {
                NetworkLayer.LinkIterator linkIter = layer.linkIterator();
                while (linkIter.hasNext()) {
                    Link link = linkIter.next();
                    sortedLinkIds.add(link.getId());
                }
                sortedLinkIds.sort((id1, id2) -> id1.compareTo(id2));
            }

            // count node attributes first
            Collection<? extends Attribute> allNodeAttributes = layer.getNodeAttributesManager().getAttributes();
            int nodeAttributesCount = 0;
            for (Attribute a : allNodeAttributes)
                if (a.isRemovable())
                    nodeAttributesCount++;
            // The same sizing applies as for links, so excluded integrated node attributes leave
            // null slots at the end of this array too.
            Attribute[] nodeAttributesToSave = new NodeAttribute[nodeAttributesCount];
            nodeAttributesCount = 0;
            for (Attribute a : allNodeAttributes)
                if (a.isRemovable() && a.getFactory() != integratedNodeAttributeFactory)
                    nodeAttributesToSave[nodeAttributesCount++] = a;

            List<Id> sortedNodeIds = new ArrayList<>();
            // Node ids are gathered from getNodes and sorted by id only if a node attribute will
            // be written.
            if (nodeAttributesCount > 0) {
                for (Node node : layer.getNodes()) {
                    sortedNodeIds.add(node.getId());
                }
                sortedNodeIds.sort((id1, id2) -> id1.compareTo(id2));
            }

            double progressCnt = 0;
            // Progress here advances once per attribute rather than per value, so the maximum is
            // the number of saved attributes.
            double progressMax = linkAttributesCount + nodeAttributesCount;

            // save all values (sorted values, allows for reordering)
            stream.writeInt(linkAttributesCount);
            stream.writeInt(nodeAttributesCount);

            for (Attribute attr : linkAttributesToSave) {
                // Stored attributes fill the array from the front, so the first null means no
                // further attribute was stored.
                if (attr == null)
                    //Already reached the end of actual content
                    break;

                if (progress != null)
                    progress.statusUpdate(progressCnt++, progressMax);

                // Name, UUID and factory key are written before the payload; the reader uses the
                // key to find a factory that can parse what save wrote.
                stream.writeUTF(attr.getName());
                stream.writeUTF(attr.getUUID());
                stream.writeUTF(attr.getFactory().getKey());
                // The attribute writes its own values, using the sorted link id list as the order
                // or key set that the reader will receive again.
                attr.save(stream, sortedLinkIds);
            }

            for (Attribute attr : nodeAttributesToSave) {
                if (attr == null)
                    //Already reached the end of actual content
                    break;

                if (progress != null)
                    progress.statusUpdate(progressCnt++, progressMax);
                // Node attributes use the same header of name, UUID and factory key, written after
                // every link attribute.
                stream.writeUTF(attr.getName());
                stream.writeUTF(attr.getUUID());
                stream.writeUTF(attr.getFactory().getKey());
                // The sorted node id list handed to save is the same list shape that DataReader_V4
                // rebuilds before calling the factory's load.
                attr.save(stream, sortedNodeIds);
            }
        }

        @Override
        public Map<String, Dataset> getDataDependencies() {
            Map<String, Dataset> map = new HashMap<>();
            map.put("network", layer.networkDataset);
            return map;
        }

    }

    /**
     * Layout 1 restores only the network itself; there is no attribute data to read.
     */
    static class DataReader_V1 implements LayerDataReader {
        private final NetworkLayerImpl layer;

        public DataReader_V1(NetworkLayerImpl layer) {
            this.layer = layer;
        }

        /**
         * Reads nothing, matching DataWriter_V1 which wrote nothing.
         */
        @Override
        public void loadData(DataInputStream stream, ProgressObserver progress) throws IOException {
        }

        @Override
        public void setDataDependencies(Map<String, Dataset> dependencies) {
            // The "network" entry is cast to NetworkDataset and loaded into the layer; a different
            // dataset type under that key would raise ClassCastException.
            NetworkDataset nds = (NetworkDataset) dependencies.get("network");
            layer.loadNetwork(nds);
        }

    }

    /**
     * Reads the layout 2 stream and re-creates each saved link attribute as an object attribute
     * backed by one shared ObjectAttributes store.
     */
    static class DataReader_V2 implements LayerDataReader {
        private final NetworkLayerImpl layer;

        public DataReader_V2(NetworkLayerImpl layer) {
            this.layer = layer;
        }

        /**
         * Values are assigned by position in the link order sorted by id, so they land on the
         * correct links only when the layer holds the same links the writer saw.
         */
        @Override
        public void loadData(DataInputStream stream, ProgressObserver progress) throws IOException {
            // load dynamic link attributes
            // create new link attributes
            int cnt = stream.readInt();
            // With no attributes there is nothing after the count, so the method returns before
            // building the sorted link list.
            if (cnt == 0)
                return;
            List<Link> sortedLinks = new ArrayList<Link>();
            NetworkLayer.LinkIterator iter = layer.linkIterator();
            while (iter.hasNext()) {
                Link link = iter.next();
                sortedLinks.add(link);
            }
            sortedLinks.sort((link1, link2) -> link1.getId().compareTo(link2.getId()));


            // One ObjectAttributes instance holds the values of every attribute read here, keyed
            // by link id string and attribute name.
            ObjectAttributes oa = new ObjectAttributes();
            // Re-created attributes are attributed to the file-based factory found in the model
            // registry.
            FilebasedAttributeFactory staticAttributesFactory = layer.getModel().registry().find(FilebasedAttributeFactory.class);

            double progressCnt = 0;
            // Progress counts one step per link per attribute, mirroring the writer's per-value
            // progress.
            double progressMax = cnt * sortedLinks.size();

            for(int i=0; i<cnt; i++) {
                String attrName = stream.readUTF();
                int type = stream.readInt();
                // Tag 0 blocks carry only the name and tag, so skipping them consumes nothing more
                // from the stream.
                if (type == 0) {
                    continue; // empty attribute
                }

                else if (type == 1) {
                    // create numeric attribute
                    NumericLinkAttribute attr = new NumericLinkObjectAttribute(staticAttributesFactory, attrName, layer, oa, attrName);
                    // Exactly one double is read per link in sorted order; reading fewer or more
                    // would misalign every later attribute.
                    for(Link link : sortedLinks) {
                        if (progress != null)
                            progress.statusUpdate(progressCnt++, progressMax);
                        double value = stream.readDouble();
                        // NaN values are not stored, leaving those links without an entry in the
                        // shared store.
                        if (!Double.isNaN(value))
                            oa.putAttribute(link.getId().toString(), attrName, value);
                    }
                    // The attribute is registered with the link manager after all of its values
                    // have been read into the store.
                    layer.getLinkAttributesManager().addAttribute(attr);
                }
                else if (type == 2) {
                    // create discrete attribute
                    DiscreteLinkAttribute attr = new DiscreteLinkObjectAttribute(staticAttributesFactory, attrName, layer, oa, attrName);
                    for(Link link : sortedLinks) {
                        if (progress != null)
                            progress.statusUpdate(progressCnt++, progressMax);
                        // The presence flag decides whether a UTF string follows; when it is
                        // false, nothing is stored for that link.
                        if (stream.readBoolean()) {
                            String value = stream.readUTF();
                            oa.putAttribute(link.getId().toString(), attrName, value);
                        }
                    }
                    layer.getLinkAttributesManager().addAttribute(attr);
                }
            }
        }

        @Override
        public void setDataDependencies(Map<String, Dataset> dependencies) {
            NetworkDataset nds = (NetworkDataset) dependencies.get("network");
            // Loads the network dataset into the layer, the same as in every reader layout.
            layer.loadNetwork(nds);
        }


    }

    /**
     * Reads the layout 3 stream: two counts, then link attribute blocks and node attribute blocks
     * in that order, each decoded as in layout 2.
     */
    static class DataReader_V3 implements LayerDataReader {
        private final NetworkLayerImpl layer;

        public DataReader_V3(NetworkLayerImpl layer) {
            this.layer = layer;
        }

        @Override
        public void loadData(DataInputStream stream, ProgressObserver progress) throws IOException {

            int cntLinks = stream.readInt();
            int cntNodes = stream.readInt();
            // When both counts are zero nothing else was written, so no sorted lists are built.
            if (cntLinks == 0 && cntNodes == 0)
                return;

            List<Link> sortedLinks = new ArrayList<>();
            NetworkLayer.LinkIterator linkIterator = layer.linkIterator();
            while (linkIterator.hasNext()) {
                Link link = linkIterator.next();
                sortedLinks.add(link);
            }
            sortedLinks.sort((link1, link2) -> link1.getId().compareTo(link2.getId()));

            List<Node> sortedNodes = new ArrayList<>(Arrays.asList(layer.getNodes()));
            sortedNodes.sort((node1, node2) -> node1.getId().compareTo(node2.getId()));

            double progressCnt = 0;
            // The maximum is values over both kinds, for example 2 link attributes over 30 links
            // plus 1 node attribute over 10 nodes gives 70.
            double progressMax = cntLinks * sortedLinks.size() + cntNodes * sortedNodes.size();

            // Link attributes get their own ObjectAttributes store, separate from the one the node
            // attributes use below.
            if (cntLinks != 0) {
                ObjectAttributes oa = new ObjectAttributes();
                FilebasedAttributeFactory staticAttributesFactory = layer.getModel().registry().find(FilebasedAttributeFactory.class);

                for (int i = 0; i < cntLinks; i++) {
                    String attrName = stream.readUTF();
                    int type = stream.readInt();
                    if (type == 0) {
                        continue; // empty attribute
                    } else if (type == 1) {
                        // create numeric attribute
                        NumericLinkAttribute attr = new NumericLinkObjectAttribute(staticAttributesFactory, attrName, layer, oa, attrName);
                        for (Link link : sortedLinks) {
                            if (progress != null)
                                progress.statusUpdate(progressCnt++, progressMax);
                            double value = stream.readDouble();
                            if (!Double.isNaN(value))
                                oa.putAttribute(link.getId().toString(), attrName, value);
                        }
                        layer.getLinkAttributesManager().addAttribute(attr);
                    } else if (type == 2) {
                        // create discrete attribute
                        DiscreteLinkAttribute attr = new DiscreteLinkObjectAttribute(staticAttributesFactory, attrName, layer, oa, attrName);
                        for (Link link : sortedLinks) {
                            if (progress != null)
                                progress.statusUpdate(progressCnt++, progressMax);
                            if (stream.readBoolean()) {
                                String value = stream.readUTF();
                                oa.putAttribute(link.getId().toString(), attrName, value);
                            }
                        }
                        layer.getLinkAttributesManager().addAttribute(attr);
                    }
                }
            }

            if (cntNodes != 0) {
                // A separate store holds node values keyed by node id string and attribute name.
                ObjectAttributes oa = new ObjectAttributes();
                FilebasedAttributeFactory staticAttributesFactory = layer.getModel().registry().find(FilebasedAttributeFactory.class);

                for (int i = 0; i < cntNodes; i++) {
                    String attrName = stream.readUTF();
                    int type = stream.readInt();
                    if (type == 0) {
                        continue; // empty attribute
                    } else if (type == 1) {
                        // create numeric attribute
                        NumericNodeAttribute attr = new NumericNodeObjectAttribute(staticAttributesFactory, attrName, layer, oa, attrName);
                        for (Node node : sortedNodes) {
                            if (progress != null)
                                progress.statusUpdate(progressCnt++, progressMax);
                            // One double per node in id order; NaN stays unstored, as for links.
                            double value = stream.readDouble();
                            if (!Double.isNaN(value))
                                oa.putAttribute(node.getId().toString(), attrName, value);
                        }
                        layer.getNodeAttributesManager().addAttribute(attr);
                    } else if (type == 2) {
                        // create discrete attribute
                        DiscreteNodeAttribute attr = new DiscreteNodeObjectAttribute(staticAttributesFactory, attrName, layer, oa, attrName);
                        for (Node node : sortedNodes) {
                            if (progress != null)
                                progress.statusUpdate(progressCnt++, progressMax);
                            // The boolean flag decides whether a string is read for this node.
                            if (stream.readBoolean()) {
                                String value = stream.readUTF();
                                oa.putAttribute(node.getId().toString(), attrName, value);
                            }
                        }
                        layer.getNodeAttributesManager().addAttribute(attr);
                    }
                }
            }
        }

        @Override
        public void setDataDependencies(Map<String, Dataset> dependencies) {
            NetworkDataset nds = (NetworkDataset) dependencies.get("network");
            layer.loadNetwork(nds);
        }

    }

    /**
     * Reads layout 4 by resolving each attribute's factory from its stored key and letting that
     * factory parse the payload.
     */
    static class DataReader_V4 implements LayerDataReader {
        private final NetworkLayerImpl layer;

        DataReader_V4(NetworkLayerImpl layer) {
            this.layer = layer;
        }

        @Override
        public void loadData(DataInputStream stream, ProgressObserver progress) throws IOException {

            // The two counts are the numbers of attributes actually saved, as computed by
            // DataWriter_V4.
            final int cntLinkAttributes = stream.readInt();
            final int cntNodeAttributes = stream.readInt();
            if (cntLinkAttributes == 0 && cntNodeAttributes == 0)
                return;

            List<Id> sortedLinkIds = new ArrayList<>();
            // Sorted link ids are rebuilt only when link attributes follow, matching the writer,
            // which passed ids to save under the same condition.
            if (cntLinkAttributes > 0) {
                NetworkLayer.LinkIterator linkIterator = layer.linkIterator();
                while (linkIterator.hasNext()) {
                    Link link = linkIterator.next();
                    sortedLinkIds.add(link.getId());
                }
                sortedLinkIds.sort((id1, id2) -> id1.compareTo(id2));
            }

            List<Id> sortedNodeIds = new ArrayList<>();
            if (cntNodeAttributes > 0) {
                for (Node node : layer.getNodes()) {
                    sortedNodeIds.add(node.getId());
                }
                sortedNodeIds.sort((id1, id2) -> id1.compareTo(id2));
            }

            if (cntLinkAttributes > 0) {
                for (int i = 0; i < cntLinkAttributes; i++) {
                    // Progress runs per attribute, from 0 up to the combined link and node
                    // attribute count.
                    if (progress != null)
                        progress.statusUpdate(i, cntLinkAttributes + cntNodeAttributes);
                    String name = stream.readUTF();
                    String uuid = stream.readUTF();
                    final String factoryKey = stream.readUTF();
                    // The key read from the stream selects the link attribute factory that is
                    // asked to parse the payload.
                    final AttributeFactory factory = layer.getLinkAttributeFactory(factoryKey);
                    // When no factory matches the key, no attribute is created or registered for
                    // this entry.
                    if (factory != null) {
                        final Attribute attribute;
                        // Link-specific factories also receive the layer; any other factory gets
                        // only the stream, sorted ids, name and UUID.
                        if (factory instanceof LinkAttributeFactory)
                            attribute = ((LinkAttributeFactory) factory).load(layer, stream, sortedLinkIds, name, uuid);
                        else
                            attribute = factory.load(stream, sortedLinkIds, name, uuid);
                        // Link attributes are added as they are; plain discrete or numeric
                        // attributes are wrapped into link attributes first; any other non-null
                        // result is logged and dropped, and a null result is ignored.
                        if (attribute instanceof LinkAttribute)
                            layer.getLinkAttributesManager().addAttribute(attribute);
                        else if (attribute instanceof DiscreteAttribute)
                            layer.getLinkAttributesManager().addAttribute(new DiscreteLinkAttributeWrapper((DiscreteAttribute) attribute));
                        else if (attribute instanceof NumericAttribute)
                            layer.getLinkAttributesManager().addAttribute(new NumericLinkAttributeWrapper((NumericAttribute) attribute));
                        else if (attribute != null)
                            log.warn("Could not load link-attribute " + attribute);
                    }
                }
            }

            if (cntNodeAttributes != 0) {
                for (int i = 0; i < cntNodeAttributes; i++) {
                    if (progress != null)
                        progress.statusUpdate(cntLinkAttributes + i, cntLinkAttributes + cntNodeAttributes);
                    String name = stream.readUTF();
                    String uuid = stream.readUTF();
                    final String factoryKey = stream.readUTF();
                    final AttributeFactory factory = layer.getNodeAttributeFactory(factoryKey);
                    if (factory != null) {
                        // Node factories always go through the generic load, with no layer
                        // argument, unlike link-specific factories.
                        final Attribute attribute = factory.load(stream, sortedNodeIds, name, uuid);
                        // The same dispatch as for links: node attributes are added directly,
                        // plain discrete or numeric attributes are wrapped, other non-null results
                        // are logged.
                        if (attribute instanceof NodeAttribute)
                            layer.getNodeAttributesManager().addAttribute(attribute);
                        else if (attribute instanceof DiscreteAttribute)
                            layer.getNodeAttributesManager().addAttribute(new DiscreteNodeAttributeWrapper((DiscreteAttribute) attribute));
                        else if (attribute instanceof NumericAttribute)
                            layer.getNodeAttributesManager().addAttribute(new NumericNodeAttributeWrapper((NumericAttribute) attribute));
                        else if (attribute != null)
                            log.warn("Could not load node-attribute " + attribute);
                    }
                }
            }
        }

        @Override
        public void setDataDependencies(Map<String, Dataset> dependencies) {
            // Every layout ends loading the same way, by handing the "network" dataset to the
            // layer.
            NetworkDataset nds = (NetworkDataset) dependencies.get("network");
            layer.loadNetwork(nds);
        }

    }

}
