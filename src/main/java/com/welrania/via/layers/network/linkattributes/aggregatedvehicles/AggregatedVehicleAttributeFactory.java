package com.welrania.via.layers.network.linkattributes.aggregatedvehicles;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.IdCache;
import com.welrania.utils.data.arrays.SparseDoubleArray;
import com.welrania.utils.data.arrays.SparseDoubleArrayIO;
import com.welrania.via.ViaBackgroundWorker;
import com.welrania.via.data.TimeBinSize;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.data.network.Link;
import com.welrania.via.data.scenario.VehicleTrack;
import com.welrania.via.data.scenario.VehicleTracks;
import com.welrania.via.gui.loading.LoadingIndicator;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.layers.network.NetworkLinksAttributesManager;
import com.welrania.via.layers.network.linkattributes.LinkAttribute;
import com.welrania.via.layers.network.linkattributes.LinkAttributeFactory;
import com.welrania.via.layers.network.linkattributes.dynamic.speeds.LinkSpeedsSparseDataArray;
import com.welrania.via.layers.network.linkattributes.dynamic.speeds.LinkSpeedsSparseDataArrayIO;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.swing.JPanel;

public class AggregatedVehicleAttributeFactory implements LinkAttributeFactory {

    /**
     * Storage granularity of 300 seconds; display bin sizes are built from whole multiples of it.
     */
    static final int BIN_SIZE = 5 * 60; // in seconds

    public String getName() {
        return "Aggregate Vehicle Attributes";
    }

    @Override
    public String getKey() {
        return "network:aggregatedvehicles";
    }

    public JPanel getSettingsPanel(AttributesManager<?> mng) {
        @SuppressWarnings("unchecked")
        AttributesManager<Attribute> vehicleAttributes = ((NetworkLinksAttributesManager) mng)
                .getLayer().getScenario().vehicleTracks().getAttributes();

        return new SettingsPanel((NetworkLinksAttributesManager) mng, vehicleAttributes, this);
    }

    @Override
    public void save(Attribute attr, DataOutputStream out, List<Id> ids) throws IOException {
        if (attr instanceof AggregatedVehicleAttribute) {
            AggregatedVehicleAttribute attribute = (AggregatedVehicleAttribute) attr;
            out.writeFloat(attribute.getMinTime());
            out.writeFloat(attribute.getMaxTime());
            out.writeDouble(attribute.getMissingValue());
            // The bin size is stored by ordinal, so reordering TimeBinSize constants breaks
            // previously saved files.
            out.writeInt(attribute.getTimeBinSize().ordinal());

            AggregatedData data = attribute.getData();
            Map<Id, SparseDoubleArray> simpleData = data.getSimpleValues();
            Map<Id, LinkSpeedsSparseDataArray> averageData = data.getAverageValues();

            if (simpleData != null) {
                // Section order is SD, then AD, then EOA; load reads the sections in exactly this
                // sequence. Minima and maxima name their kind after the tag (SDMINIMUM, SDMAXIMUM);
                // a plain SD holds counts or sums.
                AggregationType aggregation = data.getAggregation();
                out.writeUTF(aggregation == AggregationType.MINIMUM || aggregation == AggregationType.MAXIMUM ? "SD" + aggregation.name() : "SD");
                out.writeInt(simpleData.size());
                for (Map.Entry<Id, SparseDoubleArray> e : simpleData.entrySet()) {
                    final Id id = e.getKey();
                    final SparseDoubleArray array = e.getValue();

                    out.writeUTF(id.toString());
                    SparseDoubleArrayIO.save(out, array);
                }

            }

            if (averageData != null) {
                out.writeUTF("AD");
                out.writeInt(averageData.size());
                for (Map.Entry<Id, LinkSpeedsSparseDataArray> e : averageData.entrySet()) {
                    final Id id = e.getKey();
                    final LinkSpeedsSparseDataArray array = e.getValue();

                    out.writeUTF(id.toString());
                    LinkSpeedsSparseDataArrayIO.save(out, array);
                }

            }

            out.writeUTF("EOA");
        }
    }

    @Override
    public Attribute load(DataInputStream in, List<Id> ids, String name, String uuid) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Attribute load(NetworkLayer layer, DataInputStream in, List<Id> ids, String name, String uuid) throws IOException {
        float minTime = in.readFloat();
        float maxTime = in.readFloat();
        double missingValue = in.readDouble();
        // An ordinal outside the enum range throws an index exception here.
        TimeBinSize binSize = TimeBinSize.values()[in.readInt()];

        Map<Id, SparseDoubleArray> simpleData = null;
        Map<Id, LinkSpeedsSparseDataArray> averageData = null;

        String type = in.readUTF();
        AggregationType aggregation = AggregationType.SUM;

        if (type.startsWith("SD")) {
            if (type.length() > 2)
                aggregation = AggregationType.valueOf(type.substring(2));
            simpleData = new Object2ObjectOpenHashMap<>();
            int count = in.readInt();
            for (int i=0; i < count; i++) {
                Id id = IdCache.get(in.readUTF());
                SparseDoubleArray array = new SparseDoubleArray();
                SparseDoubleArrayIO.load(in, array);
                simpleData.put(id,array);
            }
            // After SD the next token is either AD or the EOA terminator.
            type = in.readUTF(); // AverageData?
        }

        if (type.equals("AD")) {
            averageData = new Object2ObjectOpenHashMap<>();
            int count = in.readInt();
            for (int i=0; i < count; i++) {
                Id id = IdCache.get(in.readUTF());
                LinkSpeedsSparseDataArray array = new LinkSpeedsSparseDataArray();
                LinkSpeedsSparseDataArrayIO.load(in, array);
                averageData.put(id,array);
            }
            type = in.readUTF(); // EOA?
        }

        // Any tag other than the expected sequence aborts loading rather than returning partial
        // data.
        if (!type.equals("EOA")) {
            throw new RuntimeException("unexpected data found: " + type);
        }


        AggregatedVehicleAttribute attribute = new AggregatedVehicleAttribute(this, uuid, name, new AggregatedData(simpleData, averageData, minTime, maxTime, missingValue, aggregation));
        attribute.setTimeBinSize(binSize);

        return attribute;
    }

    void createAttribute(VehicleTracks vehicles, String name, Attribute attribute, AggregationType aggregation, PointInTime pit, NetworkLinksAttributesManager attributesManager) {
        LoadingIndicator indicator = attributesManager.getLayer().getGuiDelegate().addLoadingAction("Aggregate vehicle attributes");

        // Aggregation runs off the UI thread; the finally block ends the loading indicator even
        // when aggregation throws.
        ViaBackgroundWorker.runIndependentInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // Non-numeric attributes produce no new attribute, and the indicator just
                    // finishes.
                    if (attribute instanceof NumericAttribute) {
                        NumericAttribute numAttr = (NumericAttribute) attribute;
                        LinkAttribute theNewAttribute = createNumericAttribute(vehicles, name, numAttr, aggregation, pit, attributesManager, indicator);
                        attributesManager.addAttribute(theNewAttribute);
                    }
                }
                finally {
                    indicator.finishedLoading();
                }
            }
        });
    }

    private LinkAttribute createNumericAttribute(VehicleTracks vehicles, String name, NumericAttribute attribute, AggregationType aggregation, PointInTime pit, NetworkLinksAttributesManager attributesManager, LoadingIndicator indicator) {
        Map<Id, SparseDoubleArray> simpleValues = aggregation == AggregationType.AVERAGE ? null : new Object2ObjectOpenHashMap<>();
        Map<Id, LinkSpeedsSparseDataArray> averageValues = aggregation == AggregationType.AVERAGE ? new Object2ObjectOpenHashMap<>() : null;

        // Infinite start values mean that with no recorded events minTime stays above maxTime.
        float minTime = Float.POSITIVE_INFINITY;
        float maxTime = Float.NEGATIVE_INFINITY;

        final int vehiclesCount = vehicles.size();
        int counter = 0;

        for (VehicleTrack vTrack : vehicles.values()) {
            indicator.setProgress(counter, vehiclesCount);
            counter++;
            Id vehicleId = vTrack.getId();

            for (VehicleTrack.Trip trip : vTrack.getTrips()) {
                Link lastLink = null;

                VehicleTrack.LinkIterator linkIterator = trip.getLinksIterator();

                while (linkIterator.hasNext()) {
                    linkIterator.next();
                    float linkEnterTime = linkIterator.linkEnterTime();

                    Link link = null;
                    float time = Float.NaN;
                    // On enter, the current link is counted at its own enter time; entries without
                    // a time are skipped.
                    if (pit == PointInTime.LINK_ENTER) {
                        if (!Float.isNaN(linkEnterTime)) { //TODO what to do with exitTime?
                            link = linkIterator.link();
                            time = linkEnterTime;
                        }
                    }
                    else if (pit == PointInTime.LINK_LEAVE) {
                        if (lastLink != null) { //TODO what to do with exitTime?
                            if (!Float.isNaN(linkEnterTime)) {
                                link = lastLink;
                                time = linkEnterTime;
                            }
                        }
                    }
                    if (link != null) {

                        if (time < minTime) minTime = time;
                        if (time > maxTime) maxTime = time;

                        Id linkId = link.getId();
                        final int bin = ((int)time) / BIN_SIZE;

                        // COUNT ignores the vehicle attribute; other modes read it at the link
                        // enter time.
                        double value = aggregation == AggregationType.COUNT ? 0.0 : attribute.getValue(vehicleId, linkEnterTime);

                        SparseDoubleArray simpleArray = simpleValues == null ? null : simpleValues.computeIfAbsent(linkId, key -> new SparseDoubleArray());

                        switch (aggregation) {
                            case COUNT:
                                simpleArray.setOrIncrement(bin, 1.0, 1.0);
                                break;
                            case SUM:
                                simpleArray.setOrIncrement(bin, value, value);
                                break;
                            case AVERAGE:
                                LinkSpeedsSparseDataArray averageArray = averageValues.computeIfAbsent(linkId, key -> new LinkSpeedsSparseDataArray());
                                averageArray.setOrIncrement(bin, 1.0, value, 1.0, value);
                                break;
                            case MINIMUM:
                                simpleArray.setOrCompute(bin, value, Math::min);
                                break;
                            case MAXIMUM:
                                simpleArray.setOrCompute(bin, value, Math::max);
                                break;
                        }
                    }

                    lastLink = linkIterator.link();
                }
            }
        }

        // Counts and sums default to 0 when empty; averages, minima and maxima have no value and
        // use NaN.
        double missingValue = Double.NaN;
        if (aggregation == AggregationType.COUNT || aggregation == AggregationType.SUM) {
            missingValue = 0.0;
        }

        return new AggregatedVehicleAttribute(this, UUID.randomUUID().toString(), name, new AggregatedData(simpleValues, averageValues, minTime, maxTime, missingValue, aggregation));
    }
}
