/*
 * Runs a JavaScript script through the scripting extension. The script builds the
 * "network:intersectionFlows" analysis for node 2 of the layer named "Network" and exports it as
 * CSV. Both trips turn at node 2, so the file should list the 12→23 turn with two vehicles. The OS
 * helper and the plugin's extensions are set up on the model first, and the events are loaded and
 * the background worker drained before the script runs.
 */
package com.welrania.via.queries.network.nodeflow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.via.TestNetwork;
import com.welrania.via.ViaBackgroundWorker;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.app.LinuxHelper;
import com.welrania.via.app.OSHelper;
import com.welrania.via.data.DataLoading;
import com.welrania.via.data.EventsDataset;
import com.welrania.via.data.NetworkDataset;
import com.welrania.via.extensions.ViaExtension;
import com.welrania.via.extensions.scripting.Script;
import com.welrania.via.extensions.scripting.ScriptHandler;
import com.welrania.via.extensions.scripting.ScriptingPlugin;
import com.welrania.via.scripting.ScriptingLanguage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.swing.JScrollPane;
import javax.swing.JTextPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class NodeFlowScriptAnalysisTest {

	@Test
	void scriptExportsTheTurnCountsOfTheNetworkLayerItGets(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		// Via.run registers its OS helper, which the JavaScript runner asks for
		s.model.registry().register(new LinuxHelper(), OSHelper.class);
		// Each extension of the scripting plugin is initialised on the model before a
		// ScriptHandler uses it.
		for (ViaExtension e : new ScriptingPlugin().getExtensions()) {
			e.init(s.model);
		}
		NetworkDataset network = TestNetwork.load(s.model, dir);
		TestNetwork.addLayer(s.model, network);
		// v1 and v2 turn at node 2 from link 12 onto link 23
		EventsDataset events = TestNetwork.trips(s.model, dir, 100, 100);
		s.model.addLayer(DataLoading.layerFactory(s.model, "vehicles").createLayer(Map.of("Network", network, "Events", events)));
		events.load();
		ViaBackgroundWorker.waitUntilFinished();

		Path csv = dir.resolve("flows.csv");
		// The pane receives the script's output, and its text serves as the failure message of the
		// assertion.
		JTextPane output = new JTextPane();
		new ScriptHandler(s.model, null).executeScript(new Script(ScriptingLanguage.JavaScript, "flows",
				"var net = via.getLayer(\"Network\");\n"
				+ "var flows = via.createAnalysis(\"network:intersectionFlows\", {node: net.getNode(\"2\"), network: net});\n"
				+ "flows.exportData(\"csv\", \"" + csv.toString().replace("\\", "\\\\") + "\");\n"),
				new JScrollPane(output), output);

		// The CSV has a header and one row, with two vehicles for the turn from link 12 onto link
		// 23.
		assertEquals(List.of("From Link,To Link,# Vehicles", "12,23,2.0"), Files.readAllLines(csv), output.getText());
	}
}
