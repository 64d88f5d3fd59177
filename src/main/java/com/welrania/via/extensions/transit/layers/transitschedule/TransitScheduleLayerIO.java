/*
 * Saves and restores the transit schedule layer's scenario transit data: its transit assignments
 * and each agent's transit legs. The version 1 writer puts no bytes in the stream, and the version
 * 1 reader reads none. The version 2 writer first gathers every line, route, departure, driver and
 * vehicle ID into lookup tables. It writes those tables, then writes assignments and legs that
 * refer to IDs by table position, and ends with an "EOD" marker. The version 2 reader reads tagged
 * sections in a loop, rebuilds each table into an array that later sections index, and calls
 * layer.dataLoaded() once the marker arrives. Writers and readers pass the schedule dataset to
 * each other under the dependency key "transitSchedule".
 */
package com.welrania.via.extensions.transit.layers.transitschedule;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.IdCache;
import com.welrania.utils.data.TId;
import com.welrania.utils.progress.ProgressObserver;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.data.scenario.Transit;
import com.welrania.via.data.scenario.TransitAssignment;
import com.welrania.via.data.scenario.TransitLeg;
import com.welrania.via.data.scenario.TransitStopData;
import com.welrania.via.extensions.transit.data.TransitScheduleDataset;
import com.welrania.via.extensions.transit.layers.transitschedule.attributes.IntegratedTransitStopAttributeFactory;
import com.welrania.via.layers.LayerDataReader;
import com.welrania.via.layers.LayerDataWriter;
import com.welrania.via.utils.TIdCache;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds only the nested reader and writer classes; the private constructor keeps it from being
 * instantiated.
 */
public final class TransitScheduleLayerIO {

	private TransitScheduleLayerIO() {}
	
	// =====================================================================
	// Writer
	// =====================================================================
	public static class DataWriter_V1 implements LayerDataWriter {
		private final TransitScheduleLayer layer;
		
		public DataWriter_V1(TransitScheduleLayer layer) {
			this.layer = layer;
		}
		
		@Override
		public long getVersion() {
			return 1L;
		}

		/**
		 * Writes nothing, so a version 1 payload is empty and the schedule travels only through
		 * the dataset dependency.
		 */
		@Override
		public void writeData(DataOutputStream stream, ProgressObserver progress) throws IOException {
		}
		
		@Override
		public Map<String, Dataset> getDataDependencies() {
			Map<String, Dataset> map = new HashMap<>();
			// The key must match the one both readers look up in setDataDependencies.
			map.put("transitSchedule", layer.scheduleDataSet);
			
			return map;
		}

	}

	// =====================================================================
	// Reader
	// =====================================================================
	public static class DataReader_V1 implements LayerDataReader {
		private final TransitScheduleLayer layer;

		DataReader_V1(TransitScheduleLayer layer) {
			this.layer = layer;
		}

		@Override
		public void setDataDependencies(Map<String, Dataset> dependencies) {
			// A missing entry gives null and fails on the next line; an entry of another Dataset
			// type fails the cast.
			layer.scheduleDataSet = (TransitScheduleDataset)dependencies.get("transitSchedule");
			layer.schedule = layer.scheduleDataSet.getTransitSchedule();
		}
		
		@Override
		public void loadData(DataInputStream stream, ProgressObserver progress) throws IOException {
			// Consumes no stream bytes, matching the empty version 1 writer.
			layer.dataLoaded();
		}		
	}

	// =====================================================================
	// Writer
	// =====================================================================
	public static class DataWriter_V2 implements LayerDataWriter {
		private final TransitScheduleLayer layer;

		private final Scenario scenario;
		
		DataWriter_V2(TransitScheduleLayer layer) {
			this.layer = layer;
			// The scenario is captured once here, and writeData reads transit data from this
			// reference.
			this.scenario = layer.getScenario();
		}
		
		@Override
		public long getVersion() {
			return 2L;
		}

		@Override
		public void writeData(DataOutputStream stream, ProgressObserver progress) throws IOException {
			Transit transit = scenario.transit();
			
			// CodedOutputStream buffers its output, so the flush at the end is required before the
			// caller uses the stream.
			CodedOutputStream out = CodedOutputStream.newInstance(stream);
			
			// Count items
			int progressMax = 0;
			Map<Id, List<TransitAssignment>> transitAssignments = transit.getTransitAssignmentsPerVehicle();
			
			// Assemble set of relevant IDs
			Set<Id> lineIdsSet = new HashSet<>();
			Set<Id> routeIdsSet = new HashSet<>();
			Set<Id> departureIdsSet = new HashSet<>();
			Set<Id> driverIdsSet = new HashSet<>();
			Set<Id> vehicleIdsSet = new HashSet<>();
			
			Map<Id, List<TransitLeg>> transitLegs = transit.getTransitLegs();
			
			// First pass over all transit assignments to assemble ID references
			int transitAssignmentCount = 0;
			// First pass: counts the assignments and collects each referenced ID into a set, so
			// each distinct ID is written once no matter how many assignments use it.
			for( List<TransitAssignment> tAssignments : transitAssignments.values() ) {
				transitAssignmentCount += tAssignments.size();
				
				for( TransitAssignment tAssignment : tAssignments ) {
					// Collect reference IDs
					lineIdsSet.add(tAssignment.lineId);
					routeIdsSet.add(tAssignment.routeId);
					departureIdsSet.add(tAssignment.departureId);
					driverIdsSet.add(tAssignment.driverId);
					vehicleIdsSet.add(tAssignment.vehicleId);
				}
			}
			progressMax += transitAssignmentCount;
			
			// Get number of references to vehicle IDs in transit legs
			int transitLegCount = 0;
			for( List<TransitLeg> tLegs : transitLegs.values() ) {
				transitLegCount += tLegs.size();
				
				// Leg vehicles join the same vehicle table, so a vehicle used only by legs still
				// gets an index.
				for( TransitLeg tLeg : tLegs )
					vehicleIdsSet.add(tLeg.vehicleId);
			}
			// The progress total is assignments plus legs. For example, 3 assignments and 5 legs
			// give a maximum of 8.
			progressMax += transitLegCount;
			
			// Write line IDs 
			out.writeStringNoTag("LI");
			out.writeRawVarint32(lineIdsSet.size());
			Object2IntOpenHashMap<Id> lineIndexMap = new Object2IntOpenHashMap<Id>();
			int index = 0;
			// If the set iterates as A then B, A is written at position 0 and B at 1. An
			// assignment on line B then stores varint 1, and the reader resolves lineIds[1] to B.
			for( Id lineId : lineIdsSet ) {
				out.writeStringNoTag(lineId.toString());
				
				lineIndexMap.put(lineId, index);
				index++;
			}

			// Write route IDs 
			out.writeStringNoTag("RI");
			out.writeRawVarint32(routeIdsSet.size());
			Object2IntOpenHashMap<Id> routeIndexMap = new Object2IntOpenHashMap<Id>();
			index = 0;
			for( Id routeId : routeIdsSet ) {
				out.writeStringNoTag(routeId.toString());
				
				routeIndexMap.put(routeId, index);
				index++;
			}		
			
			// Write departure IDs 
			out.writeStringNoTag("DepI");
			out.writeRawVarint32(departureIdsSet.size());
			Object2IntOpenHashMap<Id> departureIndexMap = new Object2IntOpenHashMap<Id>();
			index = 0;
			for( Id departureId : departureIdsSet ) {
				out.writeStringNoTag(departureId.toString());
				
				departureIndexMap.put(departureId, index);
				index++;
			}		
			
			// Write driver IDs 
			out.writeStringNoTag("DrvI");
			out.writeRawVarint32(driverIdsSet.size());
			Object2IntOpenHashMap<Id> driverIndexMap = new Object2IntOpenHashMap<Id>();
			index = 0;
			for( Id driverId : driverIdsSet ) {
				out.writeStringNoTag(driverId.toString());
				
				driverIndexMap.put(driverId, index);
				index++;
			}		
			
			// Write vehicle IDs 
			out.writeStringNoTag("VI");
			out.writeRawVarint32(vehicleIdsSet.size());
			Object2IntOpenHashMap<Id> vehicleIndexMap = new Object2IntOpenHashMap<Id>();
			index = 0;
			for( Id vehicleId : vehicleIdsSet ) {
				out.writeStringNoTag(vehicleId.toString());
				
				vehicleIndexMap.put(vehicleId, index);
				index++;
			}
			
			//
			// Do the actual writing of dataset items
			
			// Write transit assignments with reference IDs
			int progressCount = 0;
			
			// Each assignment record is the departure time float, five table indices, a stop
			// count, and then per stop two floats and two ID strings.
			out.writeStringNoTag("TA");
			out.writeRawVarint32(transitAssignmentCount);
			for( List<TransitAssignment> tAssignments : transitAssignments.values() ) {				
				for( TransitAssignment tAssignment : tAssignments ) {
					if( progress != null )
						progress.statusUpdate(progressCount, progressMax);

					// Write item
					out.writeFloatNoTag(tAssignment.departureTime);
					
					// Every ID looked up here was added to its set in the first pass, so each
					// lookup finds a recorded index.
					out.writeRawVarint32(lineIndexMap.getInt(tAssignment.lineId));
					out.writeRawVarint32(routeIndexMap.getInt(tAssignment.routeId));
					out.writeRawVarint32(departureIndexMap.getInt(tAssignment.departureId));
					out.writeRawVarint32(driverIndexMap.getInt(tAssignment.driverId));
					out.writeRawVarint32(vehicleIndexMap.getInt(tAssignment.vehicleId));
					
					List<TransitStopData> stopData = tAssignment.stopData;
					out.writeRawVarint32(stopData.size());
					for( TransitStopData stop : stopData ) {
						out.writeFloatNoTag(stop.arrivalTime);
						out.writeFloatNoTag(stop.departureTime);
						
						// Stop IDs bypass the tables and are written inline as strings for every
						// stop.
						out.writeStringNoTag(stop.stopFacilityId.toString());
						out.writeStringNoTag(stop.routeStopId.toString());
					}
					
					progressCount++;
				}
			}
			
			// Write transit legs with reference IDs
			out.writeStringNoTag("TL");
			out.writeRawVarint32(transitLegCount);
			// Two counts follow the tag: the total leg count, used by the reader only for
			// progress, and the number of agents, which drives its loop.
			out.writeRawVarint32(transitLegs.size());
			
			for( Map.Entry<Id, List<TransitLeg>> entry : transitLegs.entrySet() ) {
				// Progress is reported once per agent here, while progressCount still advances per
				// leg.
				if( progress != null )
					progress.statusUpdate(progressCount, progressMax);
				
				Id agentId = entry.getKey();
				List<TransitLeg> tLegs = entry.getValue();
				out.writeStringNoTag(agentId.toString());
				out.writeRawVarint32(tLegs.size());
				
				for( TransitLeg tLeg : tLegs ) {
					// Write item
					out.writeFloatNoTag(tLeg.startTime);
					out.writeFloatNoTag(tLeg.boardingTime);
					out.writeFloatNoTag(tLeg.endTime);
					out.writeRawVarint32(tLeg.tripIdx);
					out.writeRawVarint32(vehicleIndexMap.getInt(tLeg.vehicleId));
	
					progressCount++;
				}
			}

			// End of dataset
			out.writeStringNoTag("EOD");
			out.flush();
		}
		
		@Override
		public Map<String, Dataset> getDataDependencies() {
			Map<String, Dataset> map = new HashMap<>();
			map.put("transitSchedule", layer.scheduleDataSet);
			
			return map;
		}
	}

	// =====================================================================
	// Reader
	// =====================================================================
	public static class DataReader_V2 implements LayerDataReader {
		private final TransitScheduleLayer layer;

		// Lookup arrays for id references
		private Id[] lineIds = null;
		private Id[] routeIds = null;
		private Id[] departureIds = null;
		private Id[] driverIds = null;
		private Id[] vehicleIds = null;
		
		DataReader_V2(TransitScheduleLayer layer) {
			this.layer = layer;
		}

		@Override
		public void setDataDependencies(Map<String, Dataset> dependencies) {
			layer.setTransitScheduleDataset((TransitScheduleDataset)dependencies.get("transitSchedule"));
			// Runs on every dependency setup, so the layer gets its default attributes before any
			// data is loaded.
			layer.loadDefaultAttributes( new IntegratedTransitStopAttributeFactory() );
		}
		
		@Override
		public void loadData(DataInputStream stream, ProgressObserver progress) throws IOException {
			CodedInputStream in = CodedInputStream.newInstance(stream);
			
			// Section order is taken from the stream. The writer puts all five ID tables before
			// "TA" and "TL", and those loaders need the arrays to be filled already.
			while( true ) {
				String part = in.readString();
				
				// Load ID references				
				if( "LI".equals(part) )
					loadLineIds(in);
				
				if( "RI".equals(part) )
					loadRouteIds(in);

				if( "DepI".equals(part) )
					loadDepartureIds(in);

				if( "DrvI".equals(part) )
					loadDriverIds(in);

				if( "VI".equals(part) )
					loadVehicleIds(in);
				
				// Load transit assignments
				if( "TA".equals(part) )
					loadTransitAssignments(in, progress);
				
				// Load transit legs				
				if( "TL".equals(part) )
					loadTransitLegs(in, progress);
				
				if( "EOD".equals(part) )
					break;
			}

			// Runs only after "EOD" has been read, once both assignments and legs are in the
			// scenario.
			layer.dataLoaded();
		}

		/**
		 * Reads a varint count followed by that many ID strings. Each string goes through
		 * IdCache.get, and array position i matches the writer's index i.
		 */
		private void loadLineIds(CodedInputStream in) throws IOException {
			int count = in.readRawVarint32();
			
			Id[] lineIds = new Id[count];
			for( int i=0; i<count; i++ ) {
				String lineId = in.readString();
				
				lineIds[i] = IdCache.get(Id.create(lineId));
				
				// CodedInputStream enforces a limit on total bytes read. Resetting the counter
				// after each entry keeps a large table from tripping that limit.
				in.resetSizeCounter();
			}
			
			// The field is replaced only after the whole table has been read.
			this.lineIds = lineIds;
		}
		
		/**
		 * Same layout and handling as loadLineIds, for route IDs.
		 */
		private void loadRouteIds(CodedInputStream in) throws IOException {
			int count = in.readRawVarint32();
			
			Id[] routeIds = new Id[count];
			for( int i=0; i<count; i++ ) {
				String routeId = in.readString();
				
				routeIds[i] = IdCache.get(Id.create(routeId));
				
				in.resetSizeCounter();
			}
			
			this.routeIds = routeIds;
		}
		
		/**
		 * Same layout and handling as loadLineIds, for departure IDs.
		 */
		private void loadDepartureIds(CodedInputStream in) throws IOException {
			int count = in.readRawVarint32();
			
			Id[] depIds = new Id[count];
			for( int i=0; i<count; i++ ) {
				String depId = in.readString();
				
				depIds[i] = IdCache.get(Id.create(depId));
				
				in.resetSizeCounter();
			}
			
			departureIds = depIds;
		}
		
		/**
		 * Same layout and handling as loadLineIds, for driver IDs.
		 */
		private void loadDriverIds(CodedInputStream in) throws IOException {
			int count = in.readRawVarint32();
			
			Id[] driverIds = new Id[count];
			for( int i=0; i<count; i++ ) {
				String driverId = in.readString();
				
				driverIds[i] = IdCache.get(Id.create(driverId));
				
				in.resetSizeCounter();
			}
			
			this.driverIds = driverIds;
		}
		
		/**
		 * Same layout and handling as loadLineIds. This table also serves the vehicle indices in
		 * transit legs.
		 */
		private void loadVehicleIds(CodedInputStream in) throws IOException {
			int count = in.readRawVarint32();
			
			Id[] vehicleIds = new Id[count];
			for( int i=0; i<count; i++ ) {
				String vehicleId = in.readString();
				
				vehicleIds[i] = IdCache.get(Id.create(vehicleId));
				
				in.resetSizeCounter();
			}
			
			this.vehicleIds = vehicleIds;
		}
		
		/**
		 * Rebuilds each assignment from the "TA" section and adds it to the scenario's transit.
		 */
		private void loadTransitAssignments(CodedInputStream in, ProgressObserver progress) throws IOException {
			Transit transit = layer.getScenario().transit();

			int count = in.readRawVarint32();

			for( int i=0; i<count; i++ ) {
				if( progress != null )
					progress.statusUpdate(i, count);
				
				// The byte-limit counter is reset for each record, and again after each stop, so
				// long sections stay under the stream's limit.
				in.resetSizeCounter();

				float departureTime = in.readFloat();
				
				int lineIdIndex = in.readRawVarint32();
				int routeIdIndex = in.readRawVarint32();
				int departureIdIndex = in.readRawVarint32();
				int driverIdIndex = in.readRawVarint32();
				int vehicleIdIndex = in.readRawVarint32();
				
				// If a table was never read, its array is still null and this throws. An index
				// past the table's length throws as well.
				TransitAssignment assignment = new TransitAssignment(departureTime, lineIds[lineIdIndex], 
					routeIds[routeIdIndex], departureIds[departureIdIndex], driverIds[driverIdIndex], vehicleIds[vehicleIdIndex]);
				
				int stopDataSize = in.readRawVarint32();
				for( int j=0; j<stopDataSize; j++ ) {
					float arrivalTime = in.readFloat();
					float stopDepartureTime = in.readFloat();
					
					String stopFacilityId = in.readString();
					String routeStopId = in.readString();
					
					// Stop IDs are rebuilt from their inline strings, the facility ID through
					// IdCache and the route stop ID through TIdCache.
					TransitStopData transitStop = new TransitStopData(IdCache.get(Id.create(stopFacilityId)), 
							TIdCache.get(TId.create(routeStopId)), arrivalTime, stopDepartureTime);
					
					assignment.addTransitStop(transitStop);
					
					in.resetSizeCounter();
				}
				
				transit.addTransitAssignment(assignment);			
			}
		}
		
		/**
		 * Reads the "TL" section grouped by agent and stores each agent's complete leg list at
		 * once.
		 */
		private void loadTransitLegs(CodedInputStream in, ProgressObserver progress) throws IOException {
			Transit transit = layer.getScenario().transit();

			// Used only as the progress maximum; the loop is driven by the agent count.
			int totalLegs = in.readRawVarint32();
			
			int agentCount = in.readRawVarint32();
			
			int count = 0;
			for( int i=0; i<agentCount; i++ ) {
				if( progress != null )
					progress.statusUpdate(count, totalLegs);
				
				// Agent ID
				String agentIdString = in.readString();
				Id agentId = Id.create(agentIdString);		
				
				// List of transit legs per agent
				int legCount = in.readRawVarint32();
				// The capacity of 6 is only the initial size; the list grows for agents with more
				// legs.
				ArrayList<TransitLeg> transitLegs = new ArrayList<>(6);
				
				for( int j=0; j<legCount; j++ ) {
					in.resetSizeCounter();
					
					float startTime = in.readFloat();
					float boardingTime = in.readFloat();
					float endTime = in.readFloat();
					int tripIdx = in.readRawVarint32();

					int vehicleIdx = in.readRawVarint32();
					// Resolves the stored index against the vehicle table, which holds vehicles
					// from both assignments and legs.
					Id vehicleId = vehicleIds[vehicleIdx];
					
					TransitLeg leg = new TransitLeg(startTime, boardingTime, endTime, tripIdx, vehicleId);
					transitLegs.add(leg);
					
					count++;
				}
				
				transit.setTransitLegs(agentId, transitLegs);
			}

			// Called once, after every agent's legs have been set.
			transit.completeTransitLegs();
		}
				
	}
	
}
