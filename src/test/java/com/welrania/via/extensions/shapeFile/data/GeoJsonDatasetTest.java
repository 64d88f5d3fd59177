package com.welrania.via.extensions.shapeFile.data;

import static com.welrania.via.ViaTestSteps.await;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welrania.utils.geotools.CoordinateTransformationFactory;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.locationtech.jts.geom.Coordinate;

class GeoJsonDatasetTest {

	/** Points of a GeoJSON file are converted to the system chosen in the data set's settings. */
	@Test
	void pointsAreConvertedToTheChosenSystem(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("stops.geojson");
		Files.writeString(file, "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"properties\":{\"name\":\"A\"},"
				+ "\"geometry\":{\"type\":\"Point\",\"coordinates\":[8.54,47.37]}}]}");
		ViaTestSetup s = new ViaTestSetup();
		ShapeFileDataset ds = (ShapeFileDataset) ViaTestSteps.open(s.model, file);
		await(() -> ds.getDataVersion() >= 0);

		SettingsPanel settings = (SettingsPanel) ds.getSettingsPanel();
		SwingUtilities.invokeAndWait(() -> settings.toCRS.setCrs(CoordinateTransformationFactory.findCRS("EPSG:2056")));
		await(() -> ds.getDataVersion() >= 1);

		Coordinate expected = new Coordinate();
		CoordinateTransformationFactory.getTransformation("EPSG:4326", "EPSG:2056").reproject(8.54, 47.37, expected);
		assertArrayEquals(new float[] { (float) expected.x, (float) expected.y },
				ds.getShapes().getAllShapes().get(0).getCoordinates()[0].getCoordinates());
	}

	/** A file with points and lines lists both kinds as layers; choosing the lines loads the lines. */
	@Test
	void chosenGeometryLayerIsLoaded(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("mixed.geojson");
		Files.writeString(file, "{\"type\":\"FeatureCollection\",\"features\":["
				+ "{\"type\":\"Feature\",\"properties\":{},\"geometry\":{\"type\":\"Point\",\"coordinates\":[1,2]}},"
				+ "{\"type\":\"Feature\",\"properties\":{},\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[0,0],[5,5]]}}]}");
		ViaTestSetup s = new ViaTestSetup();
		ShapeFileDataset ds = (ShapeFileDataset) ViaTestSteps.open(s.model, file);
		await(() -> ds.getDataVersion() >= 0);

		SettingsPanel settings = (SettingsPanel) ds.getSettingsPanel();
		SwingUtilities.invokeAndWait(() -> settings.layerChooser.setSelectedItem("MULTI_LINESTRING"));
		await(() -> ds.getDataVersion() >= 1);

		assertEquals(Shape.ShapeType.MULTI_LINESTRING, ds.getShapes().getType());
		assertArrayEquals(new float[] { 0, 0, 5, 5 }, ds.getShapes().getAllShapes().get(0).getCoordinates()[0].getCoordinates());
	}
}
