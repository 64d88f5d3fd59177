package com.welrania.via;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.welrania.mistam.events.LinkEnterEventHandler;
import com.welrania.utils.data.ZipUtils;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.EventsDataset;
import com.welrania.via.data.FileBasedDataSetCreator;
import com.welrania.via.data.NetworkDataset;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A zip given to the program, loaded as {@code Via.magicLoad} loads one: every entry that a
 * registered creator accepts becomes a data source, and the events are read once the rest has
 * loaded. ({@code Via} itself is not built: its constructor runs the licence check.)
 */
class ZipLoadTest {

	private static final String EVENTS = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<events version=\"1.0\">\n"
			+ "<event time=\"21600.0\" type=\"entered link\" link=\"12\" vehicle=\"v1\"/>\n"
			+ "<event time=\"21700.0\" type=\"entered link\" link=\"23\" vehicle=\"v1\"/>\n"
			+ "</events>\n";

	@Test
	void zipWithNetworkAndEventsLoadsBoth(@TempDir Path dir) throws Exception {
		// magicLoad takes an archive by its ending in any case
		String zip = dir.resolve("RUN.ZIP").toString();
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(dir.resolve("RUN.ZIP")))) {
			addEntry(out, "network.xml", TestNetwork.XML);
			addEntry(out, "output/events.xml", EVENTS);
		}
		ViaModelImpl model = new ViaTestSetup().model;

		// as magicLoad does for a .zip argument
		for (String innerFilename : ZipUtils.getInsideFilenames(zip)) {
			// "!/" joins the archive and the entry name into the one filename the creators are
			// given.
			Dataset ds = FileBasedDataSetCreator.createDataSetFromFilename(model, zip + "!/" + innerFilename);
			// Null means no creator accepts the entry; such entries are skipped.
			if (ds != null) {
				model.addDataSource(ds, true);
				ds.load();
			}
		}
		// Loading runs on background workers, so the data manager is only read after they finish.
		ViaBackgroundWorker.waitUntilFinished();

		NetworkDataset network = (NetworkDataset) model.getDataManager().getDataSet(NetworkDataset.class);
		assertNotNull(network, "no network loaded");
		assertEquals(2, network.getNetwork().getLinksCount());

		EventsDataset events = (EventsDataset) model.getDataManager().getDataSet(EventsDataset.class);
		assertNotNull(events, "no events data source");
		// a layer showing the events would add its handler here
		List<String> enteredLinks = new ArrayList<>();
		// The handler is added after the first load, so the events are only seen by the second
		// load below.
		events.addEventHandler((LinkEnterEventHandler) event -> enteredLinks.add(event.getLinkId().toString()));
		events.load();
		ViaBackgroundWorker.waitUntilFinished();
		// Both events arrive in file order.
		assertEquals(List.of("12", "23"), enteredLinks);
	}

	@Test
	void zipWithCompressedNetworkLoadsIt(@TempDir Path dir) throws Exception {
		// simulation output is often zipped with its files still gzipped
		Path zip = dir.resolve("output.zip");
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("output_network.xml.gz"));
			// The gzip stream is finished, not closed: closing it would also close the zip stream
			// before the entry ends.
			GZIPOutputStream gz = new GZIPOutputStream(out);
			gz.write(TestNetwork.XML.getBytes(StandardCharsets.UTF_8));
			gz.finish();
			out.closeEntry();
		}
		ViaModelImpl model = new ViaTestSetup().model;

		// as magicLoad does for a .zip argument
		Dataset ds = FileBasedDataSetCreator.createDataSetFromFilename(model, zip + "!/output_network.xml.gz");
		assertNotNull(ds, "the gzipped network in the zip is not recognised");
		model.addDataSource(ds, true);
		ds.load();
		ViaBackgroundWorker.waitUntilFinished();

		NetworkDataset network = (NetworkDataset) model.getDataManager().getDataSet(NetworkDataset.class);
		// TestNetwork.XML holds two links; reading both shows the entry was unzipped and then
		// gunzipped.
		assertEquals(2, network.getNetwork().getLinksCount());
	}

	private static void addEntry(ZipOutputStream out, String name, String content) throws IOException {
		out.putNextEntry(new ZipEntry(name));
		out.write(content.getBytes(StandardCharsets.UTF_8));
		out.closeEntry();
	}
}
