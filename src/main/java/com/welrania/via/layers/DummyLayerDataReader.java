package com.welrania.via.layers;

import com.welrania.utils.progress.ProgressObserver;
import com.welrania.via.data.Dataset;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Layer data reader that ignores all data and does not read anything from the
 * stream.<br>
 * <br>
 * setDataDependencies does not do anything.
 */
public class DummyLayerDataReader implements LayerDataReader {
	@Override
	public void loadData(DataInputStream stream, ProgressObserver progress) throws IOException {
	};

	@Override
	public void setDataDependencies(Map<String, Dataset> dependencies) {
	}

}
