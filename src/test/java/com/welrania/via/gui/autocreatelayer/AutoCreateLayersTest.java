package com.welrania.via.gui.autocreatelayer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.via.TestNetwork;
import com.welrania.via.ViaBackgroundWorker;
import com.welrania.via.TestWindow;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.ViaWindow;
import com.welrania.via.layers.network.NetworkLayerImpl;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutoCreateLayersTest {

	/** With the network layer chosen under "Automatically Create Layers…", loading a network shows it. */
	@Test
	void loadedNetworkGetsItsLayer(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		s.model.getPreferences().setGenericSetting("autocreateLayers",
				"true;com.welrania.via.layers.network.NetworkLayerFactory");
		ViaWindow window = TestWindow.open(s);
		try {
			TestNetwork.load(s.model, dir);
			ViaTestSteps.await(() -> s.model.getLayers().size() == 2);
			ViaBackgroundWorker.waitUntilFinished();
			assertEquals(2, ((NetworkLayerImpl) s.model.getLayers().get(1)).getNetwork().getLinksCount());
		} finally {
			TestWindow.dispose(window);
		}
	}
}
