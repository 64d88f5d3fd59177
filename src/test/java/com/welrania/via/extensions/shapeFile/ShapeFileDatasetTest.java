package com.welrania.via.extensions.shapeFile;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.welrania.utils.geotools.PointFeatureCreator;
import com.welrania.utils.geotools.ShapeFileWriter;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.extensions.shapeFile.data.ShapeFileDataset;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.locationtech.jts.geom.Coordinate;

class ShapeFileDatasetTest {

	/** The coordinate system choosers start on the same system, so the shapes keep the file's coordinates. */
	@Test
	void projectedCoordinatesAreKeptUnderTheDefaultSettings(@TempDir Path dir) throws Exception {
		Path shp = writeStop(dir);

		ViaTestSetup s = new ViaTestSetup();
		ShapeFileDataset ds = (ShapeFileDataset) ViaTestSteps.open(s.model, shp);
		ViaTestSteps.await(() -> ds.getDataVersion() >= 0);
		assertArrayEquals(new float[] { 2683000, 1248000 },
				ds.getShapes().getAllShapes().get(0).getCoordinates()[0].getCoordinates());
	}

	/** A data set built without a model, and so without settings, still loads its file unchanged. */
	@Test
	void datasetWithoutModelLoads(@TempDir Path dir) throws Exception {
		Path shp = writeStop(dir);

		ShapeFileDataset ds = new ShapeFileDataset(shp.toString(), null);
		ds.load();
		ViaTestSteps.await(() -> ds.getDataVersion() >= 0);
		assertArrayEquals(new float[] { 2683000, 1248000 },
				ds.getShapes().getAllShapes().get(0).getCoordinates()[0].getCoordinates());
	}

	/** A shapefile with one point in projected Swiss coordinates. */
	private static Path writeStop(Path dir) throws Exception {
		PointFeatureCreator creator = new PointFeatureCreator.Builder().create();
		Path shp = dir.resolve("stops.shp");
		ShapeFileWriter writer = new ShapeFileWriter(shp.toString(), creator.getFeatureType());
		writer.addFeature(creator.createPoint(new Coordinate(2683000, 1248000)));
		writer.write();
		return shp;
	}
}
