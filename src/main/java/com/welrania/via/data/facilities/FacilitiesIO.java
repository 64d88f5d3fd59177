/*
 * Serialises Facilities to a binary stream in three formats and reads each format back into a
 * FacilitiesDataset. Every writer first writes a table of the distinct activity types and then
 * each facility, which refers to its types by table index; each reader must consume fields in
 * exactly the order its writer wrote them. Version 2 adds sorting by Id and an optional name.
 * Version 3 adds collection attributes after the facility count and each facility's own attributes
 * after its options.
 */
package com.welrania.via.data.facilities;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.IdCache;
import com.welrania.utils.data.StringCache;
import com.welrania.utils.progress.ProgressObserver;
import com.welrania.via.io.DataReader;
import com.welrania.via.io.DataWriter;
import com.welrania.via.utils.ObjectAttributesStreamReader;
import com.welrania.via.utils.ObjectAttributesStreamWriter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.TreeMap;
import java.util.TreeSet;

/*package*/ abstract class FacilitiesIO {

	/*package*/ static class FacilitiesWriter_V1 implements DataWriter {
		private final Facilities facilities;

		public FacilitiesWriter_V1(Facilities facilities) {
			this.facilities= facilities;
		}
		
		@Override
		public long getVersion() {
			return 1;
		}
		
		@Override
		public void writeData(DataOutputStream stream, ProgressObserver progress) throws IOException {
			// Types are collected in a sorted set and numbered in that order, so the written table
			// and the indices agree. Example: the types work, home and shop become home 0, shop 1
			// and work 2.
			TreeMap<String,Integer> actTypes= new TreeMap<>();
			TreeSet<String> types= new TreeSet<>();
			for (Facility f: facilities.values()){
				for (ActivityOption ao : f.getActivityOptions()) {
					types.add(ao.getType());
				}
			}
			int idx= 0;
			for (String type : types) {
				actTypes.put(type, idx);
				idx++;
				
			}

			
			//write actTypes
			final int nOfActTypes= actTypes.size();
			stream.writeInt(nOfActTypes);
			// TreeMap keys iterate in the same sorted order as the indices, so a type's position
			// in the table equals its index.
			for (String type : actTypes.keySet()) {
				stream.writeUTF(type);
			}
			// write facilities
			int nOfFacilities= facilities.size();
			stream.writeInt(nOfFacilities);
			int cnt= 0;
			// Version 1 writes facilities in the map's iteration order, without sorting.
			for (Facility f : facilities.values()) { 
				if (progress != null) {
					// Progress is reported before each facility is written, so the counts run from
					// 0 to one less than the total.
					progress.statusUpdate(cnt++, nOfFacilities);
				}
				stream.writeUTF(f.getId().toString());
				// Facility stores its coordinates as floats, so narrowing the doubles back loses
				// nothing.
				stream.writeFloat((float) f.getX());
				stream.writeFloat((float) f.getY());
				stream.writeInt(f.activityOptions().length);
				for (ActivityOption ao : f.getActivityOptions()) {
					stream.writeInt(actTypes.get(ao.getType()));
					// The count written is the number of floats, twice the number of intervals;
					// readers step through it in pairs.
					stream.writeInt(ao.getOpeningClosingTimes().length);
					for (float fl : ao.getOpeningClosingTimes()) {
						stream.writeFloat(fl);
					}
				}
			}
		}
	}
	
	/*package*/ static class FacilitiesWriter_V2 implements DataWriter {
		private final Facilities facilities;

		public FacilitiesWriter_V2(Facilities facilities) {
			this.facilities= facilities;
		}
		
		@Override
		public long getVersion() {
			return 2;
		}
		
		@Override
		public void writeData(DataOutputStream stream, ProgressObserver progress) throws IOException {
			TreeMap<String,Integer> actTypes= new TreeMap<>();
			
			//sort facilities
			int nOfFacilities= facilities.size();
			Facility[] facs = new Facility[nOfFacilities];
			int i = 0;
			TreeSet<String> types= new TreeSet<>();
			for (Facility f: facilities.values()){
				facs[i] = f;
				i++;
				for (ActivityOption ao : f.getActivityOptions()) {
					types.add(ao.getType());
				}
			}
			int idx= 0;
			for (String type : types) {
				actTypes.put(type, idx);
				idx++;
				
			}

			
			//write actTypes
			final int nOfActTypes= actTypes.size();
			stream.writeInt(nOfActTypes);
			for (String type : actTypes.keySet()) {
				stream.writeUTF(type);
			}
			// write facilities
			stream.writeInt(nOfFacilities);
			
			// Sorting by Id makes the order in which facilities are written independent of the
			// map's iteration order.
			Arrays.sort(facs, Comparator.comparing(Facility::getId));
			int cnt= 0;
			for (Facility f : facs) { 
				if (progress != null) {
					progress.statusUpdate(cnt++, nOfFacilities);
				}
				stream.writeUTF(f.getId().toString());
				stream.writeFloat((float) f.getX());
				stream.writeFloat((float) f.getY());
				// A boolean flag precedes the name so that a null name is read back as null.
				if(f.getName() != null) {
					stream.writeBoolean(true);
					stream.writeUTF(f.getName());
				}else {
					stream.writeBoolean(false);
				}
				stream.writeInt(f.activityOptions().length);
				for (ActivityOption ao : f.getActivityOptions()) {
					stream.writeInt(actTypes.get(ao.getType()));
					stream.writeInt(ao.getOpeningClosingTimes().length);
					for (float fl : ao.getOpeningClosingTimes()) {
						stream.writeFloat(fl);
					}
				}
			}
		}
	}

	/*package*/ static class FacilitiesWriter_V3 implements DataWriter {
		private final Facilities facilities;

		public FacilitiesWriter_V3(Facilities facilities) {
			this.facilities= facilities;
		}
		
		@Override
		public long getVersion() {
			return 3;
		}
		
		@Override
		public void writeData(DataOutputStream stream, ProgressObserver progress) throws IOException {
			TreeMap<String,Integer> actTypes= new TreeMap<>();
			
			//sort facilities
			int nOfFacilities= facilities.size();
			Facility[] facs = new Facility[nOfFacilities];
			int i = 0;
			TreeSet<String> types= new TreeSet<>();
			for (Facility f: facilities.values()){
				facs[i] = f;
				i++;
				for (ActivityOption ao : f.getActivityOptions()) {
					types.add(ao.getType());
				}
			}
			int idx= 0;
			for (String type : types) {
				actTypes.put(type, idx);
				idx++;
				
			}

			
			//write actTypes
			final int nOfActTypes= actTypes.size();
			stream.writeInt(nOfActTypes);
			for (String type : actTypes.keySet()) {
				stream.writeUTF(type);
			}
			// write facilities
			final ObjectAttributesStreamWriter oaWriter = new ObjectAttributesStreamWriter(stream);

			stream.writeInt(nOfFacilities);
			// Collection-level attributes go right after the facility count; FacilitiesReader_V3
			// reads them at the same point.
			oaWriter.write(facilities.getAttributes());
			Arrays.sort(facs, Comparator.comparing(Facility::getId));
			int cnt= 0;
			for (Facility f : facs) { 
				if (progress != null) {
					progress.statusUpdate(cnt++, nOfFacilities);
				}
				// The id string written here is also the key for this facility's attributes,
				// written at the end of the record.
				final String idString= f.getId().toString();
				stream.writeUTF(idString);
				stream.writeFloat((float) f.getX());
				stream.writeFloat((float) f.getY());
				if(f.getName() != null) {
					stream.writeBoolean(true);
					stream.writeUTF(f.getName());
				}else {
					stream.writeBoolean(false);
				}
				stream.writeInt(f.activityOptions().length);
				for (ActivityOption ao : f.getActivityOptions()) {
					stream.writeInt(actTypes.get(ao.getType()));
					stream.writeInt(ao.getOpeningClosingTimes().length);
					for (float fl : ao.getOpeningClosingTimes()) {
						stream.writeFloat(fl);
					}
				}
				// Written after the activity options, in the order the version 3 reader expects.
				oaWriter.write(facilities.getFacilityAttributes(), idString);
			}
		}
	}

	public static class FacilitiesReader_V1 implements DataReader {

		private final FacilitiesDataset dataset;

		public FacilitiesReader_V1(FacilitiesDataset dataset) {
			this.dataset= dataset;
		}

		@Override
		public void loadData(DataInputStream stream, ProgressObserver progress) throws IOException {
			final Facilities facilities= dataset.getFacilities();
			final int nOfActTypes= stream.readInt();
			final String[] actTypes= new String[nOfActTypes];
			for (int i= 0; i < nOfActTypes; i++) {
				// Types are read in table order, so an array position equals the index the writer
				// assigned.
				actTypes[i]= StringCache.get(stream.readUTF());
			}
			final int nOfFacilities= stream.readInt();
			for (int i= 0; i < nOfFacilities; i++) {
				final Id id= IdCache.get(Id.create(stream.readUTF()));
				final float x= stream.readFloat();
				final float y= stream.readFloat();
				// Version 1 carries no name, so facilities read from it get a null name.
				final Facility f= new Facility(id, x, y,null);
				facilities.add(f);
				int nOfActOptions= stream.readInt();
				for (int j= 0; j < nOfActOptions; j++) {
					// The stored index is looked up directly in the table; an index out of range
					// throws ArrayIndexOutOfBoundsException.
					final String type= actTypes[stream.readInt()];
					final int nOfTimes= stream.readInt();
					final ActivityOption ao= f.addActivityOption(type);
					// nOfTimes counts floats, so each step of two reads one open, close pair.
					for (int k= 0; k < nOfTimes; k+= 2) {
						final float open= stream.readFloat();
						final float close= stream.readFloat();
						ao.addOpeningClosingTime(open, close);
					}
				}
			}
		}
	}
	
	public static class FacilitiesReader_V2 implements DataReader {

		private final FacilitiesDataset dataset;

		public FacilitiesReader_V2(FacilitiesDataset dataset) {
			this.dataset= dataset;
		}

		@Override
		public void loadData(DataInputStream stream, ProgressObserver progress) throws IOException {
			final Facilities facilities= dataset.getFacilities();
			final int nOfActTypes= stream.readInt();
			final String[] actTypes= new String[nOfActTypes];
			for (int i= 0; i < nOfActTypes; i++) {
				actTypes[i]= StringCache.get(stream.readUTF());
			}
			final int nOfFacilities= stream.readInt();
			for (int i= 0; i < nOfFacilities; i++) {
				// Progress is reported before each facility is read.
				if (progress != null)
					progress.statusUpdate(i, nOfFacilities);
				final Id id= IdCache.get(Id.create(stream.readUTF()));
				final float x= stream.readFloat();
				final float y= stream.readFloat();
				String name = null;
				if(stream.readBoolean()) {
					name = stream.readUTF();
				}
				final Facility f= new Facility(id, x, y,name);
				facilities.add(f);
				int nOfActOptions= stream.readInt();
				for (int j= 0; j < nOfActOptions; j++) {
					final String type= actTypes[stream.readInt()];
					final int nOfTimes= stream.readInt();
					final ActivityOption ao= f.addActivityOption(type);
					for (int k= 0; k < nOfTimes; k+= 2) {
						final float open= stream.readFloat();
						final float close= stream.readFloat();
						ao.addOpeningClosingTime(open, close);
					}
				}
			}
		}
	}
	
	public static class FacilitiesReader_V3 implements DataReader {

		private final FacilitiesDataset dataset;

		public FacilitiesReader_V3(FacilitiesDataset dataset) {
			this.dataset= dataset;
		}

		@Override
		public void loadData(DataInputStream stream, ProgressObserver progress) throws IOException {
			final Facilities facilities= dataset.getFacilities();
			// Created before any reads; it reads attributes at the same points where the version 3
			// writer wrote them.
			final ObjectAttributesStreamReader oaReader = new ObjectAttributesStreamReader(stream);

			final int nOfActTypes= stream.readInt();
			final String[] actTypes= new String[nOfActTypes];
			for (int i= 0; i < nOfActTypes; i++) {
				actTypes[i]= StringCache.get(stream.readUTF());
			}
			final int nOfFacilities= stream.readInt();
			// Collection attributes sit between the facility count and the first facility.
			oaReader.read(facilities.getAttributes());
			for (int i= 0; i < nOfFacilities; i++) {
				if (progress != null)
					progress.statusUpdate(i, nOfFacilities);
				// The id string is kept because it is also the key for this facility's attributes,
				// read at the end of the record.
				final String idString= stream.readUTF();
				final Id id= IdCache.get(idString);
				final float x= stream.readFloat();
				final float y= stream.readFloat();
				String name = null;
				if(stream.readBoolean()) {
					name = stream.readUTF();
				}
				final Facility f= new Facility(id, x, y,name);
				facilities.add(f);
				int nOfActOptions= stream.readInt();
				for (int j= 0; j < nOfActOptions; j++) {
					final String type= actTypes[stream.readInt()];
					final int nOfTimes= stream.readInt();
					final ActivityOption ao= f.addActivityOption(type);
					for (int k= 0; k < nOfTimes; k+= 2) {
						final float open= stream.readFloat();
						final float close= stream.readFloat();
						ao.addOpeningClosingTime(open, close);
					}
				}
				// Reads this facility's attributes under its id string, after its activity
				// options.
				oaReader.read(facilities.getFacilityAttributes(), idString);
			}
		}
	}
}
