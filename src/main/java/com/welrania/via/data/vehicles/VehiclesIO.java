/*
 * Writes and reads vehicle containers in a binary form on Data streams, in two record versions.
 * Each writer emits the type count and one record per type, then the vehicle count, then each
 * vehicle's id and the position of its type among the written types. The matching reader rebuilds
 * the types, in the same order, into an array and resolves those positions against it. Version 1
 * keeps only a type's id, seats and standing room; version 2 adds the optional description and the
 * five measurement doubles. A stream must be read by the reader of the version that wrote it,
 * because the records carry no version mark of their own.
 */
package com.welrania.via.data.vehicles;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.IdCache;
import com.welrania.utils.progress.ProgressObserver;
import com.welrania.via.io.DataReader;
import com.welrania.via.io.DataWriter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.Map;

public class VehiclesIO {

    public static class VehiclesWriter_V1 implements DataWriter {

        private final VehiclesImpl vehicles;

        public VehiclesWriter_V1(final VehiclesImpl vehicles) {
            this.vehicles = vehicles;
        }
        @Override
        public long getVersion() {
            return 1;
        }
        public void writeData(final DataOutputStream stream, final ProgressObserver progress) throws IOException {
            final Map<Id, VehicleType> types = this.vehicles.getVehicleTypes();
            stream.writeInt(types.size());
            // Maps each type object, by identity, to its write position. For example, types
            // written in the order A then B get 0 and 1, so a vehicle of type B writes 1. Each
            // vehicle's type must be the very object held in the type map, or the lookup finds no
            // position.
            final Map<VehicleType, Integer> idxMap = new IdentityHashMap<VehicleType, Integer>(types.size());
            int idx = 0;
            for (final VehicleType type : types.values()) {
                // writeUTF stores a length-prefixed modified UTF-8 string and throws
                // UTFDataFormatException if the encoded id exceeds 65535 bytes.
                stream.writeUTF(type.getId().toString());
                stream.writeInt(type.getSeats());
                stream.writeInt(type.getStandingRoom());
                idxMap.put(type, idx);
                idx++;
            }
            final Map<Id, Vehicle> vehs = this.vehicles.getVehicles();
            stream.writeInt(vehs.size());
            for (final Vehicle veh : vehs.values()) {
                stream.writeUTF(veh.getId().toString());
                stream.writeInt(idxMap.get(veh.getVehicleType()));
            }
        }
    }

    public static class VehiclesReader_V1 implements DataReader {

        private final VehiclesImpl vehicles;

        public VehiclesReader_V1(final VehiclesImpl vehicles) {
            this.vehicles = vehicles;
        }
        public void loadData(final DataInputStream stream, final ProgressObserver progress) throws IOException {
            // The count sizes the index array, and the vehicle section indexes into it, so all
            // type records must be read before any vehicle.
            int nOfVehTypes = stream.readInt();
            final VehicleType[] types = new VehicleType[nOfVehTypes];
            for (int i = 0; i < nOfVehTypes; i++) {
                final String id = stream.readUTF();
                final int seats = stream.readInt();
                final int standingRoom = stream.readInt();
                // Version 1 records have no description or measurements, so the type gets a null
                // description and NaN for every optional double.
                final VehicleType type = new VehicleType(IdCache.get(Id.create(id)), null, seats, standingRoom);
                this.vehicles.addVehicleType(type);
                types[i] = type;
            }
            int nOfVehs = stream.readInt();
            for (int i = 0; i < nOfVehs; i++) {
                final String id = stream.readUTF();
                // The stored int is a position in the order of the type records, not an id.
                final VehicleType type = types[stream.readInt()];
                final Vehicle veh = new Vehicle(IdCache.get(Id.create(id)), type);
                this.vehicles.addVehicle(veh);
            }
        }
    }

    public static class VehiclesWriter_V2 implements DataWriter {

        private final VehiclesImpl vehicles;

        public VehiclesWriter_V2(final VehiclesImpl vehicles) {
            this.vehicles = vehicles;
        }
        @Override
        public long getVersion() {
            return 2;
        }
        public void writeData(final DataOutputStream stream, final ProgressObserver progress)
                throws IOException {
            final Map<Id, VehicleType> types = this.vehicles.getVehicleTypes();
            stream.writeInt(types.size());
            final Map<VehicleType, Integer> idxMap = new IdentityHashMap<VehicleType, Integer>(types.size());
            int idx = 0;
            for (final VehicleType type : types.values()) {
                stream.writeUTF(type.getId().toString());
                // The description is written as a presence flag, followed by the string only when
                // it is non-null; the reader checks the flag in the same way.
                if (type.getDescription() == null) {
                    stream.writeBoolean(false);
                }
                else {
                    stream.writeBoolean(true);
                    stream.writeUTF(type.getDescription());
                }
                stream.writeInt(type.getSeats());
                stream.writeInt(type.getStandingRoom());
                // The doubles are written even when NaN, in the order freightVolume, length,
                // width, maxVelocity, pce, and the reader must call its setters in exactly this
                // order.
                stream.writeDouble(type.getFreightVolume());
                stream.writeDouble(type.getLength());
                stream.writeDouble(type.getWidth());
                stream.writeDouble(type.getMaxVelocity());
                stream.writeDouble(type.getPce());
                idxMap.put(type, idx);
                idx++;
            }
            final Map<Id, Vehicle> vehs = this.vehicles.getVehicles();
            stream.writeInt(vehs.size());
            for (final Vehicle veh : vehs.values()) {
                stream.writeUTF(veh.getId().toString());
                stream.writeInt(idxMap.get(veh.getVehicleType()));
            }
        }
    }

    public static class VehiclesReader_V2 implements DataReader {

        private final VehiclesImpl vehicles;

        public VehiclesReader_V2(final VehiclesImpl vehicles) {
            this.vehicles = vehicles;
        }
        
        public void loadData(final DataInputStream stream, final ProgressObserver progress) 
                throws IOException {
            int nOfVehTypes = stream.readInt();
            final VehicleType[] types = new VehicleType[nOfVehTypes];
            for (int i = 0; i < nOfVehTypes; i++) {
                final String id = stream.readUTF();
                // A false flag means no string follows, so the next field read is seats.
                final String description = stream.readBoolean() ? stream.readUTF() : null;
                final int seats = stream.readInt();
                final int standingRoom = stream.readInt();
                final VehicleType type = new VehicleType(IdCache.get(Id.create(id)), description, seats, standingRoom);
                // Read back in the writer's order, so NaN values written for unset fields stay
                // NaN.
                type.setFreightVolume(stream.readDouble());
                type.setLength(stream.readDouble());
                type.setWidth(stream.readDouble());
                type.setMaxVelocity(stream.readDouble());
                type.setPce(stream.readDouble());
                this.vehicles.addVehicleType(type);
                types[i] = type;
            }
            int nOfVehs = stream.readInt();
            for (int i = 0; i < nOfVehs; i++) {
                final String id = stream.readUTF();
                final VehicleType type = types[stream.readInt()];
                final Vehicle veh = new Vehicle(IdCache.get(Id.create(id)), type);
                this.vehicles.addVehicle(veh);
            }
        }
    }
}
