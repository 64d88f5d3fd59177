/*
 * Draws transit vehicles parked at stops at the current display time, as painter symbols at each
 * parking position. Parkings live on the scenario's vehicle tracks. They are filled either by the
 * events collector attached in setEventsDataSet or by DataReader_V2, which then calls calcExtent
 * and createConvexHull. display asks a TimeBinCache for a quadtree of the parkings overlapping the
 * current time bin; ParkingCacheProvider builds that tree, and the cache checks it against the
 * agents' modification count. display then visits only the parkings in the visible region. Size,
 * color and symbol are held by the settings panel and fields, and round-trip through configuration
 * and style groups.
 */
package com.welrania.via.extensions.transit.layers.ptvehatstop;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.IdCache;
import com.welrania.utils.data.quadtree.VisualQuadTree;
import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.utils.geotools.CoordinateTransformationFactory;
import com.welrania.utils.progress.ProgressObserver;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.EventsDataset;
import com.welrania.via.data.TimeBinCache;
import com.welrania.via.data.network.Network;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.data.scenario.VehicleTrack;
import com.welrania.via.io.config.Group;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.LayerDataReader;
import com.welrania.via.layers.LayerDataWriter;
import com.welrania.via.layers.StylesLayer;
import com.welrania.via.layers.vehicles.TriangleVehiclePainter;
import com.welrania.via.layers.vehicles.VehiclePainter;
import com.welrania.via.utils.ConvexHull;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ConcurrentModificationException;
import java.util.Map;

import javax.swing.JPanel;

import org.locationtech.jts.geom.Coordinate;

public class VehAtStopLayer extends AbstractLayer implements StylesLayer {

	public static final String LAYER_TYPE_NAME = "Transit Vehicles At Stops";
	
	/**
	 * The range starts inverted (minTime 72 * 3600, maxTime 0); calcExtent overwrites each bound
	 * only when at least one parking supplied a finite time.
	 */
	float minTime = 72 * 3600;
	float maxTime = 0;
	
	/**
	 * Recomputed on every display call from the panel size and the current zoom level.
	 */
	float carSize = 5f;
	Network network = null;
	EventsDataset eventsDataSet = null;
	private VehAtStopDataCollector dataCollector = null;
	final Scenario scenario;
	
	/**
	 * Stays null until calcExtent runs; display and ParkingCacheProvider both treat null as "no
	 * data loaded" and draw or build nothing.
	 */
	private Extent extent = null;

	private final TimeBinCache<VisualQuadTree<VehicleTrack.Parking>> cache;

	
	/**
	 * Saved to configuration and style as a decimal string via Integer.toString and read back with
	 * getIntParamValue.
	 */
	int color = 0xff4444ff;

	private VehiclePainter painter = new TriangleVehiclePainter();
	final SettingsPanel settingsPanel;
	
	
	public VehAtStopLayer(final ViaModel model, Scenario scenario) {
		super(model, LAYER_TYPE_NAME, "PT Vehicles At Stops");
		
		this.scenario = scenario;
		this.settingsPanel = new SettingsPanel(this);
		ParkingCacheProvider dataProvider = new ParkingCacheProvider(this);
		// Bins are 7200 wide; for each bin the provider builds one quadtree holding every parking
		// that overlaps that bin.
		cache = new TimeBinCache<VisualQuadTree<VehicleTrack.Parking>>(7200, dataProvider);
		cache.setLogIdentifier("PTVehAtStops");
		
	}
		
	public void setNetwork(Network network) {
		this.network = network;
	}

	public void setEventsDataSet(EventsDataset dataSet) {
		// Each call creates and registers a new collector; removeData unregisters the one stored
		// here.
		settingsPanel.dataLoadPanel.showLoadButton();
		dataCollector = new VehAtStopDataCollector(this);
		dataSet.addEventHandler(dataCollector);
		eventsDataSet = dataSet;
	}


	@Override
	public void display(ViaDrawer drawer, float time) {
		if (extent == null) {
			return; // no data loaded
		}
		
		VisualQuadTree<VehicleTrack.Parking> vqt = cache.get(time);
		if (vqt == null) {
			return;
		}
		
		// For example, panel size 50 at zoom 2 gives 50 / 10 / 2 = 2.5. The query box below is
		// widened by 4 sizes on the min side and 8 on the max side, so symbols anchored just
		// outside the view are still drawn.
		carSize = settingsPanel.getCarSize() / 10.0f / drawer.getPainter().getZoomLevel();
		float carSize = this.carSize;
		Rectangle2D visibleRect = drawer.getPainter().getVisibleRect();
		float minX = (float) visibleRect.getMinX() - 4 * this.carSize;
		float minY = (float) visibleRect.getMinY() - 4 * this.carSize;
		float maxX = (float) visibleRect.getMaxX() + 8 * this.carSize;
		float maxY = (float) visibleRect.getMaxY() + 8 * this.carSize;

		// The visible rectangle above is taken before applyTargetCrs, so the quadtree query uses
		// base coordinates, while the visitor reprojects each hit with ct.
		CoordinateTransformation ct = null;
		if (drawer.getPainter().getBaseCrs() != null && drawer.getPainter().getTargetCrs() != null) {
			ct = CoordinateTransformationFactory.getTransformation(drawer.getPainter().getBaseCrs().getDescription(), 
					drawer.getPainter().getTargetCrs().getDescription());
			drawer.getPainter().applyTargetCrs();
			// Read again after applyTargetCrs, so the symbol size uses the zoom level in effect at
			// that point; the query margins keep the earlier value.
			carSize = settingsPanel.getCarSize() / 10.0f / drawer.getPainter().getZoomLevel();

		}
	
		ParkingDisplayVisitor visitor = new ParkingDisplayVisitor(drawer, time, ct, carSize, color, painter);
		vqt.forEachInRegion(minX, minY, maxX, maxY, visitor);
	}


	@Override
	public JPanel getSettingsPanel() {
		return settingsPanel;
	}


	void calcExtent() {
		// With no parkings at all, the extent becomes (+inf, +inf, -inf, -inf) and the time bounds
		// keep their previous values.
		float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY, maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
		float tmpMinTime = Float.POSITIVE_INFINITY;
		float tmpMaxTime = Float.NEGATIVE_INFINITY;
		for (VehicleTrack vehicle : scenario.vehicleTracks().values()) {
			for (VehicleTrack.Parking parking : vehicle.getParkings()) {
				float x = parking.posX;
				float y = parking.posY;
				minX = Math.min(x, minX);
				minY = Math.min(y, minY);
				maxX = Math.max(x, maxX);
				maxY = Math.max(y, maxY);
				// A NaN start or end time fails both comparisons, so open-ended parkings never set
				// the time range.
				if (parking.getStartTime() < tmpMinTime) {  
					tmpMinTime = parking.getStartTime();
				}
				if (parking.getEndTime() > tmpMaxTime) {
					tmpMaxTime = parking.getEndTime();
				}
			}
		}
		this.extent = new Extent(minX, minY, maxX, maxY);
		if (!Float.isInfinite(tmpMinTime)) {
			minTime = tmpMinTime;
		}
		if (!Float.isInfinite(tmpMaxTime)) {
			maxTime = tmpMaxTime;
		}
		
	}
	
	/**
	 * Feeds every parking position to the hull and copies the resulting vertices, in iterator
	 * order, into convexHullPoints, an array sized by pointsCount.
	 */
	void createConvexHull() {
		ConvexHull convexHull = new ConvexHull();
		for (VehicleTrack vehicle : scenario.vehicleTracks().values()) {
			for (VehicleTrack.Parking parking : vehicle.getParkings()) {
				float x = parking.posX;
				float y = parking.posY;
				convexHull.addPoint(x, y);
			}
		}

		ConvexHull.PointIterator pti = convexHull.getHull();
		 convexHullPoints = new Point2D[pti.pointsCount()];
		 int i = 0;
		while (pti.hasNext()) {
			// next() must advance the iterator before x() and y() read the current vertex.
			pti.next();
			convexHullPoints[i] = new Point2D.Double(pti.x(), pti.y());
			i++;
		}
		
	}

	
	void setVehiclePainter(final VehiclePainter vehiclePainter) {
		// A null painter falls back to the triangle painter; the panel is updated and a redraw is
		// requested.
		this.painter  = (vehiclePainter == null ? new TriangleVehiclePainter() : vehiclePainter);
		settingsPanel.setVehiclePainter(painter);
		model.requestRedraw();
	}

	@Override
	public AbstractLayer.Extent getExtent() {
		return extent;
	}


	@Override
	public float getMinTime() {
		return minTime;
	}


	@Override
	public float getMaxTime() {
		return maxTime;
	}


	@Override
	public LayerDataWriter getDataWriter() {
		return new DataWriter_V2(this);
	}

	
	@Override
	public LayerDataReader getDataReader(long writerVersion) {
		// Only version 2 is read here; every other version is handed to the superclass.
		if (writerVersion == 2L) {
			return new DataReader_V2(this);
		}
		return super.getDataReader(writerVersion);
	}


	@Override
	public void storeConfiguration(final Group config) {
		super.storeConfiguration(config);
		// Writes the same three keys that loadConfiguration reads back.
		config.addParam("size", Integer.toString(settingsPanel.getCarSize()));
		config.addParam("color", Integer.toString(this.color));
		config.addParam("symbol", painter.getIdentifier());
	}


	@Override
	public void loadConfiguration(final Group config) {
		super.loadConfiguration(config);
		settingsPanel.setCarSize(config.getIntParamValue("size"));
		// Color keeps its current value when the key is missing; size is passed through without a
		// default.
		this.color = config.getIntParamValue("color", this.color);
		String vehiclePainter = config.getParamValue("symbol");
		if (vehiclePainter != null) {
			// The stored symbol is matched against the registered painters by identifier; an
			// unknown identifier leaves the current painter in place.
			for (VehiclePainter vp : model.registry().findAll(VehiclePainter.class)) {
				if (vehiclePainter.equals(vp.getIdentifier())) {
					setVehiclePainter(vp);
					break;
				}
			}
		}
		settingsPanel.setColor(this.color);
	}


	@Override
	public void saveStyle(final Group style) {
		style.addParam("size", Integer.toString(settingsPanel.getCarSize()));
		style.addParam("color", Integer.toString(this.color));
		style.addParam("symbol", painter.getIdentifier());		
	}


	@Override
	public void loadStyle(Group style) {
		// Same key handling as loadConfiguration, without the superclass call.
		settingsPanel.setCarSize(style.getIntParamValue("size"));
		this.color = style.getIntParamValue("color", this.color);
		String vehiclePainter = style.getParamValue("symbol");
		if (vehiclePainter != null) {
			for (VehiclePainter vp : model.registry().findAll(VehiclePainter.class)) {
				if (vehiclePainter.equals(vp.getIdentifier())) {
					setVehiclePainter(vp);
					break;
				}
			}
		}
		settingsPanel.setColor(this.color);		
	}

	@Override
	public void removeData() {
		super.removeData();
		// Detaching the collector stops further events from adding parkings before the tracks are
		// emptied.
		if (eventsDataSet != null) {
			eventsDataSet.removeEventHandler(dataCollector);
		}
		for (VehicleTrack vehicle : scenario.vehicleTracks().values()) {
			vehicle.clearParkings();
		}
	}

	
	/**
	 * Stream layout: an int vehicle count, then for each vehicle a UTF id, an int parking count
	 * and six floats per parking (start, end, posX, posY, dirX, dirY). DataReader_V2 reads them in
	 * exactly this order.
	 */
	private static class DataWriter_V2 implements LayerDataWriter {

		private final VehAtStopLayer layer;
		
		public DataWriter_V2(VehAtStopLayer layer) {
			this.layer = layer;
		}
		
		@Override
		public long getVersion() {
			return 2L;
		}

		@Override
		public void writeData(DataOutputStream str,
				ProgressObserver progressObserver) throws IOException {
			
			int cnt = 0;
			final int nOfVehicles = layer.scenario.vehicleTracks().size();
			str.writeInt(nOfVehicles);
			for (VehicleTrack vehicle : layer.scenario.vehicleTracks().values()) {
				// Progress counts from 0 to n - 1 and is reported before each vehicle is written.
				if (progressObserver != null) progressObserver.statusUpdate(cnt++, nOfVehicles);
				str.writeUTF(vehicle.getId().toString());
				str.writeInt(vehicle.getParkings().size());
				for (VehicleTrack.Parking parking : vehicle.getParkings()) {
					str.writeFloat(parking.getStartTime());
					str.writeFloat(parking.getEndTime());
					str.writeFloat(parking.posX);
					str.writeFloat(parking.posY);
					str.writeFloat(parking.dirX);
					str.writeFloat(parking.dirY);
				}
			}
		}

		@Override
		public Map<String, Dataset> getDataDependencies() {
			// null means the written data needs no other dataset.
			return null;
		}
		
	}
	
	private static class DataReader_V2 implements LayerDataReader {

		private final VehAtStopLayer layer;
		
		public DataReader_V2(VehAtStopLayer layer) {
			this.layer = layer;
		}
		
		@Override
		public void loadData(DataInputStream str, ProgressObserver progressObserver) throws IOException {
			// getOrCreate appends to existing tracks, so loading into a scenario that already has
			// parkings adds to them. The last two floats of each parking are its direction.
			final int nOfAgents = str.readInt();
			for (int i = 0; i < nOfAgents; i++) {
				if (progressObserver != null) progressObserver.statusUpdate(i, nOfAgents);
				Id vehicleId = IdCache.get(str.readUTF());
				int nOfParkings = str.readInt();
				
				VehicleTrack vehicle = layer.scenario.vehicleTracks().getOrCreate(vehicleId);
				for (int j = 0; j < nOfParkings; j++) {
					float startTime = str.readFloat();
					float endTime = str.readFloat();
					float x1 = str.readFloat();
					float y1 = str.readFloat();
					float x2 = str.readFloat();
					float y2 = str.readFloat();
					vehicle.addParking(new VehicleTrack.Parking(startTime, endTime, x1, y1, x2, y2));
				}
			}
			// Extent and hull are computed only after all vehicles are read. Marking the agents
			// modified then changes the count that isCacheValid compares against.
			layer.calcExtent();
			layer.createConvexHull();
			layer.scenario.agents().modified();
		}

		@Override
		public void setDataDependencies(Map<String, Dataset> dependencies) {			
		}
		
	}

	private static class ParkingDisplayVisitor implements VisualQuadTree.Visitor<VehicleTrack.Parking> {

		private final CoordinateTransformation ct;
		/**
		 * Reused as the reprojection target for every visited parking.
		 */
		private final Coordinate c = new Coordinate(0.0, 0.0);
		private final VehiclePainter vehP;
		private final double time;
		private final int color;
		
		public ParkingDisplayVisitor(ViaDrawer drawer, double time, CoordinateTransformation ct, float carSize, int color, VehiclePainter vehiclePainter) {
			this.ct = ct;
			this.time = time;
			this.color = color;
			this.vehP = vehiclePainter;
			vehP.setPainter(drawer);
			vehP.setSize(carSize);			
		}
		
		@Override
		public void visit(VehicleTrack.Parking p) {
			// A parking is shown while start <= time < end. For example, a parking from 100 to 160
			// is drawn at time 100 but not at 160; a NaN bound leaves that side open.
			if ((p.getStartTime() <= time || Float.isNaN(p.getStartTime())) // already started or no start time
					&& (p.getEndTime() > time || Float.isNaN(p.getEndTime()))) { // not yet ended or no end time
				
				float x = p.posX;
				float y = p.posY;
				if (ct != null) {
					ct.reproject(x, y, this.c);
					x = (float) this.c.x;
					y = (float) this.c.y;					
				}
				float dx = p.dirX;
				float dy = p.dirY;
				this.vehP.displayVehicle(null, x, y, dx, dy, this.color, 1f);
			}
		}
		
	}

	
	/**
	 * Gives the quadtree each parking's base-coordinate position.
	 */
	private static class ParkingAdaptor implements VisualQuadTree.ObjectAdaptor<VehicleTrack.Parking> {

		@Override
		public double getX(VehicleTrack.Parking p) {
			return p.posX;
		}

		@Override
		public double getY(VehicleTrack.Parking p) {
			return p.posY;
		}
		
	}
	
	
	private static class ParkingCacheProvider implements TimeBinCache.CacheDataProvider<VisualQuadTree<VehicleTrack.Parking>> {
		private final VehAtStopLayer layer;

		public ParkingCacheProvider(VehAtStopLayer layer) {
			this.layer = layer;
		}

		@Override
		public TimeBinCache.CacheData<VisualQuadTree<VehicleTrack.Parking>> getCachedData(double minTime,
				double maxTime) {
			if (this.layer.extent != null) {
				// The count is captured before the tree is built, so the entry is tagged with the
				// version the build started from.
				final long modCount = this.layer.scenario.agents().getModificationCount();
				// The tree spans the whole layer extent, not just the visible area, so one tree
				// serves every viewport within the bin.
				VisualQuadTree<VehicleTrack.Parking> vqt = new VisualQuadTree<VehicleTrack.Parking>(this.layer.extent.minX, this.layer.extent.minY, this.layer.extent.maxX, this.layer.extent.maxY, new ParkingAdaptor());
				try {
					for (VehicleTrack vehicle : this.layer.scenario.vehicleTracks().values()) {
						for (VehicleTrack.Parking p : vehicle.getParkings()) {
							float startTime = p.getStartTime();
							if (Float.isNaN(startTime)) {
								startTime = Float.NEGATIVE_INFINITY; // no start time: present from the beginning
							}
							float endTime = p.getEndTime();
							if (Float.isNaN(endTime)) {
								endTime = Float.POSITIVE_INFINITY; // no end time: present until the end
							}
							// The overlap test is inclusive at both ends. For the bin 7200–14400,
							// a parking from 7000 to 7200 is included, and so is one with NaN
							// bounds, which become ±infinity.
							if (startTime <= maxTime && endTime >= minTime) {												
								vqt.put(p);
							}
						}
					}
				} catch (ConcurrentModificationException cme) {
					// tracks changed while iterating; the partially filled tree is used
				}
				// A tree cut short by a ConcurrentModificationException is still returned with the
				// earlier count.
				return new TimeBinCache.CacheData<VisualQuadTree<VehicleTrack.Parking>>(modCount, vqt);
			} else {
				// Without an extent there is nothing to index; display already returns before
				// asking the cache in that case.
				return null;
			}
		}

		@Override
		public boolean isCacheValid(long version) {
			return version == this.layer.scenario.agents().getModificationCount();
		}

	}
	
}
