package com.welrania.via.layers.vehicles;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.via.TestNetwork;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.DataLoading;
import com.welrania.via.data.EventsDataset;
import com.welrania.via.legend.ViaLegendEntry;
import com.welrania.via.legend.ViaLegendGroup;
import com.welrania.via.mapping.color.NumericColorMapping;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VehiclesLegendTest {

	/** A new vehicles layer colours by relative speed; its legend shows that attribute and its colour ramp. */
	@Test
	void legendShowsTheSpeedColours(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		Dataset network = TestNetwork.load(s.model, dir);
		EventsDataset events = DataLoading.load(s.model, dir.resolve("events.xml"), """
				<?xml version="1.0" encoding="utf-8"?>
				<events version="1.0">
				</events>
				""", EventsDataset.class);
		VehiclesLayerImpl layer = (VehiclesLayerImpl) ViaTestSteps.addLayer(s.model, "vehicles",
				Map.of("Network", network, "Events", events));

		ViaLegendGroup layerGroup = s.model.getLegend().getGroups().stream().filter(g -> g.layer() == layer).findFirst()
				.orElseThrow();
		List<ViaLegendEntry> entries = ((ViaLegendGroup) layerGroup.getEntries().get(0)).getEntries();
		assertEquals("Colors: vehicle.speed - relative", entries.get(0).getName());
		NumericColorMapping ramp = (NumericColorMapping) layer.getAgentGroups().get(0).symbolColorGroup.colorMappings
				.get("vehicle.speed - relative");
		assertEquals(1 + ramp.getEntries().size(), entries.size(), "one entry per colour of the ramp");
	}
}
