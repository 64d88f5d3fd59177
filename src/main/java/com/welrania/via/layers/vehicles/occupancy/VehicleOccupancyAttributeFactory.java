/*
 * Creates the occupancy settings panel and reads and writes occupancy attributes in a binary
 * stream. save writes int 1, then the vehicle count, then for each vehicle its id as UTF, its
 * entry count and that many pairs of doubles, as time then occupancy. Any other attribute gets
 * just int 0. load reads the same layout back and returns null when the marker is not 1.
 */
package com.welrania.via.layers.vehicles.occupancy;

import com.welrania.utils.collections.DoubleDoubleArrayMap;
import com.welrania.utils.data.Id;
import com.welrania.via.ViaModel;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.layers.vehicles.VehiclesLayerImpl;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

public class VehicleOccupancyAttributeFactory implements AttributeFactory {
    
    private final ViaModel model;
    private final VehiclesLayerImpl layer;
    
    public VehicleOccupancyAttributeFactory(ViaModel model, VehiclesLayerImpl layer) {
        this.model = model;
        this.layer = layer;
    }
    
    public String getName() {
        return VehicleOccupancyAttribute.ATTRIBUTE_NAME;
    }
    
    @Override
    public String getKey() {
        // This is the key returned to identify this attribute type.
        return "vehicle:occupancy";
    }
    
    public JPanel getSettingsPanel(AttributesManager<?> manager) {
        // The panel adds attributes to the layer's own attribute manager and uses the layer's GUI
        // delegate; the manager argument is not used.
        return new SettingsPanel(model, this, layer.attributes(), layer.getGuiDelegate());
    }
    
    @Override
    public void save(Attribute attribute, DataOutputStream out, List<Id> ids)
            throws IOException {
        if (attribute instanceof VehicleOccupancyAttribute) {
            // Marker 1 tells load that an occupancy payload follows.
            out.writeInt(1);
            
            VehicleOccupancyAttribute attr = (VehicleOccupancyAttribute) attribute;
            VehicleOccupancyData data = attr.getData();
            Map<Id, DoubleDoubleArrayMap> map = data.data;
            out.writeInt(map.size());
            for (Map.Entry<Id, DoubleDoubleArrayMap> e : map.entrySet()) {
                // Ids are stored as strings and rebuilt with Id.create on load. For example, a
                // vehicle with 2 entries writes its id, the int 2, then 4 doubles.
                out.writeUTF(e.getKey().toString());
                DoubleDoubleArrayMap values = e.getValue();
                out.writeInt(values.size());
                DoubleDoubleArrayMap.DoubleDoubleIterator iter = values.iterator();
                while (iter.hasNext()) {
                    iter.next();
                    out.writeDouble(iter.key());
                    out.writeDouble(iter.value());
                }
            }
        } else {
            // A 0 marker carries no payload, and load returns null for it.
            out.writeInt(0);
        }
    }
    
    @Override
    public VehicleOccupancyAttribute load(DataInputStream in, List<Id> ids, String name,
            String uuid) throws IOException {
        // Reads must mirror save's write order exactly, or every later field in the stream is
        // misread.
        int type = in.readInt();
        if (type == 1) {
            int mapSize = in.readInt();
            VehicleOccupancyData data = new VehicleOccupancyData();
            for (int i = 0; i < mapSize; i++) {
                String idValue = in.readUTF();
                Id id = Id.create(idValue);
                DoubleDoubleArrayMap values = new DoubleDoubleArrayMap();
                int iteratorSize = in.readInt();
                for (int j = 0; j < iteratorSize; j++) {
                    double key = in.readDouble();
                    double value = in.readDouble();
                    values.put(key, value);
                }
                // Entries are rebuilt with put in stored order.
                data.setVehicleData(id, values);
            }
            return new VehicleOccupancyAttribute(this, uuid, data);
        }
        return null;
    }
}
