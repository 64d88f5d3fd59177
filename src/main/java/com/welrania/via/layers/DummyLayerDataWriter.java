package com.welrania.via.layers;

import com.welrania.utils.progress.ProgressObserver;
import com.welrania.via.data.Dataset;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Dummy {@link LayerDataWriter}.<br>
 * <br>
 * Does not write any data and does not return any dependencies.
 */
public class DummyLayerDataWriter implements LayerDataWriter {
	/**
	 * Kept only so that getVersion reports a version even though no data is written.
	 */
	private final long version;

	public DummyLayerDataWriter(long version) {
		this.version = version;
	}

	@Override
	public long getVersion() {
		return version;
	}

	@Override
	public void writeData(DataOutputStream stream, ProgressObserver progress) throws IOException {
		// Do nothing.
	}

	/**
	 * Returns null, not an empty map, so callers must check for null.
	 */
	@Override
	public Map<String, Dataset> getDataDependencies() {
		return null;
	}

}
