/*
 * Serializes an XyDataset to a binary stream and rebuilds it, in two formats whose writer and
 * reader must agree field for field. Version 1 stores the x and y of the first coordinate as
 * floats, followed by every other attribute. Version 2 stores all attributes, the row count and
 * every coordinate definition in sections tagged with marker strings. Each reader first clears the
 * dataset's container and its name, type and attribute tables, then rebuilds them in the same
 * index order, and calls finishedLoading last.
 */
package com.welrania.via.extensions.xyPlotter.data;

import com.welrania.utils.progress.ProgressObserver;
import com.welrania.via.ViaModel;
import com.welrania.via.app.preferences.Preferences;
import com.welrania.via.data.points.DataPoint;
import com.welrania.via.data.xyt.XytAttribute;
import com.welrania.via.data.xyt.XytDoubleAttribute;
import com.welrania.via.data.xyt.XytFloatAttribute;
import com.welrania.via.data.xyt.XytItemBuilder;
import com.welrania.via.data.xyt.XytStringAttribute;
import com.welrania.via.io.DataReader;
import com.welrania.via.io.DataWriter;
import com.welrania.via.utils.ViaUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class XyIO {

	/**
	 * Reads the version 1 layout: an attribute count, that many names, that many type names, a row
	 * count, then for each row two floats followed by a presence flag and a value for each
	 * attribute.
	 */
	static class XyDataReaderV1 implements DataReader {

		private final XyDataset data;

		public XyDataReaderV1(XyDataset data) {
			this.data = data;
		}

		@Override
		public void loadData(DataInputStream stream, ProgressObserver progress) throws IOException {
			// The container and all three tables are emptied together, so names, types or
			// attributes from an earlier load cannot remain beside the new ones and shift their
			// positions.
			data.dataContainer.clear();
			data.dataContainer.clearAttributes();
			data.attributeNames.clear();
			data.attributeTypes.clear();
			data.attributes.clear();

			final int nOfAttributes = stream.readInt();
			// Slots 0 and 1 hold the recreated x and y attributes, and stored attribute i lands in
			// slot 2 + i; with 3 stored attributes the array has 5 entries.
			XytAttribute[] attributes = new XytAttribute[2 + nOfAttributes];

			XytDoubleAttribute xAttr = data.dataContainer.createDoubleAttribute("x");
			data.attributeNames.add("x");
			data.attributeTypes.add(Double.class);
			data.attributes.put("x", xAttr);
			attributes[0] = xAttr;

			XytDoubleAttribute yAttr = data.dataContainer.createDoubleAttribute("y");
			data.attributeNames.add("y");
			data.attributeTypes.add(Double.class);
			data.attributes.put("y", yAttr);
			attributes[1] = yAttr;

			// All names are read before any type because the writer emits them as two separate
			// runs, and the type loop looks up each name at position 2 + i.
			for (int i = 0; i < nOfAttributes; i++) {
				data.attributeNames.add(stream.readUTF());
			}
			for (int i = 0; i < nOfAttributes; i++) {
				String classname = stream.readUTF();
				if (classname.equals(String.class.getCanonicalName())) {
					data.attributeTypes.add(String.class);
					String attrName = data.attributeNames.get(2 + i);
					XytStringAttribute attribute = data.dataContainer.createStringAttribute(attrName);
					data.attributes.put(attrName, attribute);
					attributes[2 + i] = attribute;
				} else if (classname.equals(Double.class.getCanonicalName())) {
					data.attributeTypes.add(Double.class);
					String attrName = data.attributeNames.get(2 + i);
					XytDoubleAttribute attribute = data.dataContainer.createDoubleAttribute(attrName);
					data.attributes.put(attrName, attribute);
					attributes[2 + i] = attribute;
				} else if (classname.equals(Float.class.getCanonicalName())) {
					data.attributeTypes.add(Float.class);
					String attrName = data.attributeNames.get(2 + i);
					XytFloatAttribute attribute = data.dataContainer.createFloatAttribute(attrName);
					data.attributes.put(attrName, attribute);
					attributes[2 + i] = attribute;
				} else {
					// Only the String, Double and Float canonical names are accepted; any other
					// type aborts the load with a RuntimeException, leaving the attributes created
					// so far in the dataset.
					throw new RuntimeException("unknown data type! " + classname);
				}
			}

			// attributeTypes already holds 2 + nOfAttributes entries, so toArray returns a new
			// array of that full length, and index 2 + j lines up with the attributes array.
			Class<?>[] attTypes = data.attributeTypes.toArray(new Class<?>[nOfAttributes]);
			final int size = stream.readInt();

			int cnt = 0;
			for (int i = 0; i < size; i++) {
				if (progress != null) {
					progress.statusUpdate(cnt++, size);
				}
				// x and y were narrowed to float when written and are widened back into double
				// attributes here.
				float x = stream.readFloat();
				float y = stream.readFloat();
				XytItemBuilder builder = data.dataContainer.addItem();
				builder.with(xAttr, x);
				builder.with(yAttr, y);
				for (int j = 0; j < nOfAttributes; j++) {
					// A false flag means the row has no value for this attribute and no value
					// bytes follow, so nothing is read for it.
					if (stream.readBoolean()) {
						XytAttribute attr = attributes[2 + j];
						Class<?> type = attTypes[2 + j];
						if (type == Double.class) {
							builder.with(((XytDoubleAttribute) attr), stream.readDouble());
						} else if (type == Float.class) {
							builder.with(((XytFloatAttribute) attr), stream.readFloat());
						} else if (type == String.class) {
							builder.with(((XytStringAttribute) attr), stream.readUTF());
						}
					}
				}
			}

			// This format carries no coordinate definitions, so one without a CRS is built on the
			// recreated x and y, whose indexes 0 and 1 match their positions in attributeNames.
			XyCoordinateInfo coordInfo = new XyCoordinateInfo("default", "default", xAttr.getAttributeName(),
					yAttr.getAttributeName(), null, 0, 1);
			data.addCoordinateInfo(coordInfo);

			// Called only after every row and the coordinate are in place.
			data.finishedLoading();
		}

	}

	/**
	 * Writes the layout read by XyDataReaderV1; the attributes that the first coordinate uses as x
	 * and y are left out of the attribute lists and written as the two leading floats of each row
	 * instead.
	 */
	static class XyDataWriterV1 implements DataWriter {

		private final XyDataset data;

		public XyDataWriterV1(XyDataset data) {
			this.data = data;
		}

		@Override
		public long getVersion() {
			return 1;
		}

		@Override
		public void writeData(DataOutputStream stream, ProgressObserver progress) throws IOException {
			Collection<String> names = data.getAttributeNames();
			final int nOfAttributes = names.size();

			// Rows are iterated through the first coordinate definition, so at least one must
			// exist; x and y come from that coordinate and are not stored again as attributes.
			XyCoordinateInfo shownCoordinate = data.getCoordinateInfos().get(0);
			// These positions are compared against one shared index while walking
			// getAttributeNames, attributeTypes and getAttribute, so all three must use the same
			// order.
			final int xIndex = data.getAttributeIndex(shownCoordinate.xAttributeName);
			final int yIndex = data.getAttributeIndex(shownCoordinate.yAttributeName);
			// Counts the attributes other than x and y; 5 attributes with x at 0 and y at 1 give
			// 3, and if x and y name the same attribute only one is skipped.
			int nOfStored = 0;
			for (int i = 0; i < nOfAttributes; i++) {
				if (i != xIndex && i != yIndex) {
					nOfStored++;
				}
			}

			stream.writeInt(nOfStored);

			int index = 0;
			for (String name : names) {
				if (index != xIndex && index != yIndex) {
					stream.writeUTF(name);
				}
				index++;
			}

			// save the attribute types
			List<Class<?>> types = data.attributeTypes;
			Class<?>[] attTypes = types.toArray(new Class<?>[0]);
			for (int i = 0; i < attTypes.length; i++) {
				if (i != xIndex && i != yIndex) {
					stream.writeUTF(attTypes[i].getCanonicalName());
				}
			}

			// The reader relies on this header count, while the rows themselves come from
			// allPoints, so both must yield the same number of rows.
			int size = (int) data.dataContainer.size();
			stream.writeInt(size);
			int cnt = 0;

			for (DataPoint p : data.allPoints(shownCoordinate)) {
				if (progress != null) {
					progress.statusUpdate(cnt++, size);
				}
				// Casting to float drops any double precision beyond float in this format.
				stream.writeFloat((float) p.getX());
				stream.writeFloat((float) p.getY());

				for (int i = 0; i < nOfAttributes; i++) {
					if (i == xIndex || i == yIndex) {
						continue;
					}
					// A null value is written as a false flag with no value, which the reader
					// mirrors by reading nothing for that attribute.
					Object o = p.getAttribute(i);
					if (o == null) {
						stream.writeBoolean(false);
					} else {
						stream.writeBoolean(true);
						if (attTypes[i] == Double.class) {
							stream.writeDouble((Double) o);
						} else if (attTypes[i] == Float.class) {
							stream.writeFloat((Float) o);
						} else if (attTypes[i] == String.class) {
							stream.writeUTF((String) o);
						}
					}
				}
			}
		}

	}

	/**
	 * Reads the version 2 layout, checking the AN, AT, AV and CO section markers and the closing
	 * EOD, and aborts with a RuntimeException on any mismatch; the model is used only to resolve
	 * coordinate reference systems.
	 */
	static class XyDataReaderV2 implements DataReader {

		private final ViaModel model;
		private final XyDataset data;

		public XyDataReaderV2(ViaModel model, XyDataset data) {
			this.model = model;
			this.data = data;
		}

		@Override
		public void loadData(DataInputStream stream, ProgressObserver progress) throws IOException {
			data.dataContainer.clear();
			data.dataContainer.clearAttributes();
			data.attributeNames.clear();
			data.attributeTypes.clear();
			data.attributes.clear();

			final int nOfAttributes = stream.readInt();
			final int nOfRows = stream.readInt();
			final int nOfCoordinates = stream.readInt();
			// One progress step per name, per type, per row and per coordinate; 3 attributes, 100
			// rows and 2 coordinates give 3 * 2 + 100 + 2 = 108.
			final int maxProgress = nOfAttributes * 2 + nOfRows + nOfCoordinates;
			XytAttribute[] attributes = new XytAttribute[nOfAttributes];

			int cnt = 0;

			// Each section opens with a marker string, so a stream that is out of step fails here
			// instead of decoding bytes as the wrong fields.
			if (!"AN".equals(stream.readUTF())) {
				throw new RuntimeException("Unexpected part.");
			}

			// reading the attribute names
			for (int i = 0; i < nOfAttributes; i++) {
				data.attributeNames.add(stream.readUTF());
				if (progress != null) {
					progress.statusUpdate(cnt++, maxProgress);
				}
			}

			if (!"AT".equals(stream.readUTF())) {
				throw new RuntimeException("Unexpected part.");
			}

			// reading the attribute types
			for (int i = 0; i < nOfAttributes; i++) {
				String classname = stream.readUTF();
				if (classname.equals(String.class.getCanonicalName())) {
					data.attributeTypes.add(String.class);
					// All names were read in the AN section first, so the type at position i pairs
					// with the name at position i.
					String attrName = data.attributeNames.get(i);
					XytStringAttribute attribute = data.dataContainer.createStringAttribute(attrName);
					data.attributes.put(attrName, attribute);
					attributes[i] = attribute;
				} else if (classname.equals(Double.class.getCanonicalName())) {
					data.attributeTypes.add(Double.class);
					String attrName = data.attributeNames.get(i);
					XytDoubleAttribute attribute = data.dataContainer.createDoubleAttribute(attrName);
					data.attributes.put(attrName, attribute);
					attributes[i] = attribute;
				} else if (classname.equals(Float.class.getCanonicalName())) {
					data.attributeTypes.add(Float.class);
					String attrName = data.attributeNames.get(i);
					XytFloatAttribute attribute = data.dataContainer.createFloatAttribute(attrName);
					data.attributes.put(attrName, attribute);
					attributes[i] = attribute;
				} else {
					throw new RuntimeException("unknown data type! " + classname);
				}
				if (progress != null) {
					progress.statusUpdate(cnt++, maxProgress);
				}
			}
			// The array is sized exactly to the list, so index j matches attributes[j].
			Class<?>[] attTypes = data.attributeTypes.toArray(new Class<?>[nOfAttributes]);

			if (!"AV".equals(stream.readUTF())) {
				throw new RuntimeException("Unexpected part.");
			}

			// reading the data
			for (int i = 0; i < nOfRows; i++) {
				XytItemBuilder builder = data.dataContainer.addItem();

				for (int j = 0; j < nOfAttributes; j++) {
					// Every attribute, x and y included, carries its own presence flag, and values
					// keep their stored type, so doubles are not narrowed in this format.
					if (stream.readBoolean()) {
						XytAttribute attr = attributes[j];
						Class<?> type = attTypes[j];
						if (type == Double.class) {
							builder.with(((XytDoubleAttribute) attr), stream.readDouble());
						} else if (type == Float.class) {
							builder.with(((XytFloatAttribute) attr), stream.readFloat());
						} else if (type == String.class) {
							builder.with(((XytStringAttribute) attr), stream.readUTF());
						}
					}
				}
				if (progress != null) {
					progress.statusUpdate(cnt++, maxProgress);
				}
			}

			if (!"CO".equals(stream.readUTF())) {
				throw new RuntimeException("Unexpected part.");
			}

			// reading the coordinates
			for (int i = 0; i < nOfCoordinates; i++) {
				String uuid = stream.readUTF();
				String name = stream.readUTF();
				String xAttr = stream.readUTF();
				String yAttr = stream.readUTF();
				boolean hasCrs = stream.readBoolean();
				// The CRS name and description are present only when the flag is true; the CRS is
				// then looked up or created through the model, otherwise the coordinate has none.
				String crsName = hasCrs ? stream.readUTF() : null;
				String crsDesc = hasCrs ? stream.readUTF() : null;
				Preferences.KnownCrs crs = hasCrs ? ViaUtils.findOrCreateCrs(model, crsName, crsDesc) : null;
				// Indexes are resolved against the names just loaded, so the coordinate keeps both
				// the attribute names and their positions.
				int xIndex = data.getAttributeIndex(xAttr);
				int yIndex = data.getAttributeIndex(yAttr);
				XyCoordinateInfo coordInfo = new XyCoordinateInfo(uuid, name, xAttr, yAttr, crs, xIndex, yIndex);
				data.addCoordinateInfo(coordInfo);
				if (progress != null) {
					progress.statusUpdate(cnt++, maxProgress);
				}
			}

			// The EOD marker confirms the whole dataset was consumed before finishedLoading runs.
			if (!"EOD".equals(stream.readUTF())) {
				throw new RuntimeException("Unexpected part, expected end.");
			}

			data.finishedLoading();
		}

	}

	/**
	 * Writes the layout read by XyDataReaderV2: three counts, then named sections in a fixed
	 * order, so reordering any section or field breaks reading.
	 */
	static class XyDataWriterV2 implements DataWriter {

		private final XyDataset data;

		public XyDataWriterV2(XyDataset data) {
			this.data = data;
		}

		@Override
		public long getVersion() {
			return 2;
		}

		@Override
		public void writeData(DataOutputStream stream, ProgressObserver progress) throws IOException {
			Collection<String> names = data.getAttributeNames();
			final int nOfAttributes = names.size();
			stream.writeInt(nOfAttributes);

			// The row count is written up front from the container size, while the rows come from
			// allPoints, so the two must agree for the reader to stay in step.
			final int nOfRows = (int) data.dataContainer.size();
			stream.writeInt(nOfRows);

			List<XyCoordinateInfo> coordinates = data.getCoordinateInfos();
			final int nOfCoordinates = coordinates.size();
			stream.writeInt(nOfCoordinates);

			final int maxProgress = nOfAttributes * 2 + nOfRows + nOfCoordinates;
			int cnt = 0;

			// save the attribute names
			stream.writeUTF("AN");
			for (String name : names) {
				stream.writeUTF(name);
				if (progress != null) {
					progress.statusUpdate(cnt++, maxProgress);
				}
			}

			// save the attribute types
			stream.writeUTF("AT");
			List<Class<?>> types = data.attributeTypes;
			// The array copy allows the type of each attribute to be looked up by index while the
			// rows are written.
			Class<?>[] attTypes = types.toArray(new Class<?>[0]);
			for (Class<?> klass : types) {
				stream.writeUTF(klass.getCanonicalName());
				if (progress != null) {
					progress.statusUpdate(cnt++, maxProgress);
				}
			}

			// save the data
			stream.writeUTF("AV");
			// Rows are walked through the first coordinate, so at least one coordinate must exist,
			// even though every attribute is written by index.
			XyCoordinateInfo shownCoordinate = data.getCoordinateInfos().get(0);
			for (DataPoint p : data.allPoints(shownCoordinate)) {
				for (int i = 0; i < nOfAttributes; i++) {
					// A non-null value is written as Double, Float or String according to
					// attTypes[i]; the cast throws ClassCastException if the object has another
					// class.
					Object o = p.getAttribute(i);
					if (o == null) {
						stream.writeBoolean(false);
					} else {
						stream.writeBoolean(true);
						if (attTypes[i] == Double.class) {
							stream.writeDouble((Double) o);
						} else if (attTypes[i] == Float.class) {
							stream.writeFloat((Float) o);
						} else if (attTypes[i] == String.class) {
							stream.writeUTF((String) o);
						}
					}
				}
				if (progress != null) {
					progress.statusUpdate(cnt++, maxProgress);
				}
			}

			// save the coordinates
			stream.writeUTF("CO");
			for (XyCoordinateInfo coordinateInfo : coordinates) {
				stream.writeUTF(coordinateInfo.uuid);
				stream.writeUTF(coordinateInfo.name);
				stream.writeUTF(coordinateInfo.xAttributeName);
				stream.writeUTF(coordinateInfo.yAttributeName);
				// The flag tells the reader whether the two CRS strings follow.
				stream.writeBoolean(coordinateInfo.crs != null);
				if (coordinateInfo.crs != null) {
					stream.writeUTF(coordinateInfo.crs.getName());
					stream.writeUTF(coordinateInfo.crs.getDescription());
				}
			}

			// The reader checks for this terminator after the coordinates.
			stream.writeUTF("EOD");
		}

	}

}
