/*
 * Defines a network layer whose persistent setting is a scaling factor, together with versioned
 * readers and writers for its binary data. The factor is saved to and restored from the
 * configuration group, and changing it through setFactor requests a redraw. getDataWriter produces
 * version 2 output. getDataReader chooses a reader by the version recorded in the file and falls
 * back to the superclass for unknown versions. The version 2 reader expects marker strings in a
 * fixed order: an optional "LV" section, then an optional "LS" section, then the "DE" end marker.
 */
package com.welrania.via.layers.linkVolumes;

import com.google.protobuf.CodedInputStream;
import com.welrania.utils.progress.ProgressObserver;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.EventsDataset;
import com.welrania.via.io.config.Group;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.LayerDataReader;
import com.welrania.via.layers.LayerDataWriter;
import com.welrania.via.layers.network.NetworkLayer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LinkVolumesLayer extends AbstractLayer {

	/**
	 * The factory uses this as the layer's display name and matches it against saved type names
	 * when recreating layers.
	 */
	public static final String LAYER_TYPE_NAME = "Dynamic Link Attributes";

	private static final Logger log = LogManager.getLogger(LinkVolumesLayer.class);

	private final ViaModel model;

	/**
	 * Package-private. The version 2 reader passes it back through setNetworkLayer after loading.
	 */
	NetworkLayer network = null;

	/**
	 * Multiplier saved under the "factor" parameter. It defaults to 1.0 when no configuration
	 * supplies a value.
	 */
	private double factor = 1.0;

	private boolean dataLoaded = true;

	@SuppressWarnings("unused")
	private boolean hasLinkVolumes = false;

	@SuppressWarnings("unused")
	private boolean hasLinkSpeeds = false;

	/**
	 * Package-private, so instances are created through LinkVolumesLayerFactory.
	 */
	LinkVolumesLayer(final ViaModel model) {
		super(model, LAYER_TYPE_NAME, "Dyn. Link Attributes");
		this.model = model;
	}

	void setEventsDataset(final EventsDataset dataSet) {

	}

	public NetworkLayer getNetworkLayer() {
		return network;
	}

	void setNetworkLayer(final NetworkLayer network) {

	}

	public void display(final ViaDrawer drawer, final float time) {

	}

	@Override
	public JPanel getSettingsPanel() {
		return null;
	}

	public Extent getExtent() {
		return null;
	}

	@Override
	public float getMinTime() {
		return super.getMinTime();
	}

	@Override
	public float getMaxTime() {
		return super.getMaxTime();
	}

	@Override
	public LayerDataWriter getDataWriter() {
		// Written data is version 2, which getDataReader pairs with DataReader_V2.
		return new DataWriter_V2(this);
	}

	@Override
	public LayerDataReader getDataReader(final long writerVersion) {
		// A file written with version 1 gets DataReader_V1, and version 2 gets DataReader_V2. Any
		// other value, such as 3, is handed to the superclass.
		if (writerVersion == 2) {
			return new DataReader_V2(this);
		} else if (writerVersion == 1) {
			return new DataReader_V1(this);
		} else {
			return super.getDataReader(writerVersion);
		}
	}

	@Override
	public void storeConfiguration(final Group config) {
		super.storeConfiguration(config);
		// loadConfiguration parses this same parameter back.
		config.addParam("factor", factor);
	}

	@Override
	public void loadConfiguration(final Group config) {
		super.loadConfiguration(config);
		String val;

		val = config.getParamValue("timeBinSize");

		// When the parameter is absent the current factor is kept. A malformed value makes
		// Double.parseDouble throw NumberFormatException.
		val = config.getParamValue("factor");
		if (val != null) {
			factor = Double.parseDouble(val);
		}
	}

	private static class DataWriter_V1 implements LayerDataWriter {
		final LinkVolumesLayer layer;

		public DataWriter_V1(final LinkVolumesLayer layer) {
			this.layer = layer;
		}

		public long getVersion() {
			return 1;
		}

		public void writeData(final DataOutputStream writer, final ProgressObserver progress) throws IOException {
		}

		@Override
		public Map<String, Dataset> getDataDependencies() {
			return null;
		}
	}

	private static class DataWriter_V2 implements LayerDataWriter {
		final LinkVolumesLayer layer;

		DataWriter_V2(final LinkVolumesLayer layer) {
			this.layer = layer;
		}

		public long getVersion() {
			return 2;
		}

		public void writeData(final DataOutputStream writer, final ProgressObserver progress) throws IOException {
		}

		@Override
		public Map<String, Dataset> getDataDependencies() {
			return null;
		}
	}

	private static class DataReader_V1 implements LayerDataReader {
		@SuppressWarnings("unused")
		private final LinkVolumesLayer layer;

		DataReader_V1(final LinkVolumesLayer layer) {
			this.layer = layer;
		}

		public void loadData(final DataInputStream reader, final ProgressObserver progress) throws IOException {
		}

		public void setDataDependencies(final Map<String, Dataset> dataDependencies) {
		}
	}

	private static class DataReader_V2 implements LayerDataReader {
		private final LinkVolumesLayer layer;

		DataReader_V2(final LinkVolumesLayer layer) {
			this.layer = layer;
		}

		public void loadData(final DataInputStream stream, final ProgressObserver progress) throws IOException {
			// readString reads a length-prefixed UTF-8 string from the protobuf coded stream.
			final CodedInputStream in = CodedInputStream.newInstance(stream);

			// Each section is optional but must appear in order. "LV", volume data, "DE" reads the
			// volumes and finds the end. "LS", "DE" skips the volume section. "LS" followed by
			// "LV" would stop with "LV" unread as the end marker.
			String part = in.readString();
			boolean foundEnd = false;

			if ("LV".equals(part)) {
				readLinkVolumes(in);
				part = in.readString();
			}

			if ("LS".equals(part)) {
				readLinkSpeeds(in);
				part = in.readString();
			}

			if ("DE".equals(part)) {
				foundEnd = true;
			}

			// A missing end marker is only logged, so loading does not fail.
			if (!foundEnd) {
				log.error("did not find end marker when loading data. part = " + part);
			}

			layer.setNetworkLayer(layer.network);
		}

		private void readLinkVolumes(final CodedInputStream in) throws IOException {
		}

		private void readLinkSpeeds(@SuppressWarnings("unused") final CodedInputStream in) throws IOException {
			// no-op
		}

		public void setDataDependencies(final Map<String, Dataset> dataDependencies) {
			// no deps
		}
	}

	public double getFactor() {
		return factor;
	}

	/**
	 * Requests a redraw so the new factor shows without further user action.
	 */
	void setFactor(final double factor) {
		this.factor = factor;
		model.requestRedraw();
	}
}
