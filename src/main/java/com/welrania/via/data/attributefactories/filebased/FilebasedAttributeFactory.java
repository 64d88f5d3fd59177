/*
 * Loads attributes that the user picks from an object-attributes XML file or from a tab, comma or
 * semicolon separated table, and registers them with an AttributesManager; it also writes those
 * attributes to a binary stream and reads them back. loadAttributesFromFile strips one compression
 * suffix, picks a loader by the remaining extension and runs it on a new thread. The table loaders
 * sample up to 20 rows to guess the format and then ask the user for the id column, an optional
 * time column and the attributes to import. They then read the whole file into static attributes
 * backed by ObjectAttributes, or into time-indexed dynamic attributes when a time column was
 * chosen. save writes an int type tag (1–4) and then one record per id in the order of the given
 * list, and load reads records in the same order, so both calls must get the same id list.
 */
package com.welrania.via.data.attributefactories.filebased;

import com.welrania.utils.UncheckedIOException;
import com.welrania.utils.data.DoubleUtils;
import com.welrania.utils.data.FileTypeGuesser;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.csv.CsvReader;
import com.welrania.utils.data.csv.CsvUtils;
import com.welrania.utils.data.objectAttributes.ObjectAttributes;
import com.welrania.utils.data.objectAttributes.ObjectAttributesXmlReader;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.ViaModel;
import com.welrania.via.data.FileType;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.gui.setupdialog.panels.attributes.AttributeImportChooser;
import com.welrania.via.utils.DataUtils;
import com.welrania.via.utils.TableDataFormatGuesser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Can load attributes from XML matsim object attributes or from tabular
 * text/csv files.
 */
public class FilebasedAttributeFactory implements AttributeFactory {
	
	private static final Logger log = LogManager.getLogger(FilebasedAttributeFactory.class);
	
	/**
	 * Used only to build the settings panel.
	 */
	private final ViaModel model;
	
	public FilebasedAttributeFactory(ViaModel model) {
		this.model = model;
	}
	
	
	@Override
	public String getName() {
		return "From File…";
	}
	
	@Override
	public String getKey() {
		return "filebasedAttributes";
	}

	
	@Override
	public JPanel getSettingsPanel(AttributesManager<?> manager) {
		return new SettingsPanel(model, manager, this);
	}

	
	/**
	 * Gives the new attribute a random UUID; the private overload below lets load restore the UUID
	 * that was saved with the attribute.
	 */
	public NumericAttribute createNumericAttribute(ObjectAttributes oa, String attributeName) {
		return createNumericAttribute(oa, attributeName, UUID.randomUUID().toString());
	}
	
	private NumericAttribute createNumericAttribute(ObjectAttributes oa, String attributeName, String uuid) {
		return new DoubleObjectAttribute(this, uuid, oa, attributeName);
	}

	
	public DiscreteAttribute createDiscreteAttribute(ObjectAttributes oa, String attributeName) {
		return createDiscreteAttribute(oa, attributeName, UUID.randomUUID().toString());
	}
	
	private DiscreteAttribute createDiscreteAttribute(ObjectAttributes oa, String attributeName, String uuid) {
		return new StringObjectAttribute(this, uuid, oa, attributeName);
	}

	
	
	/**
	 * Only one compression suffix is removed before the extension is checked, and the check
	 * ignores case. For example "Attrs.CSV.gz" becomes "attrs.csv" and goes to the CSV loader.
	 * ".gz" is three characters long, while ".bz2" and ".zip" are four.
	 */
	void loadAttributesFromFile(final File file, final AttributesManager<?> manager) {
		String filename = file.getName();
		String lcFilename = filename.toLowerCase(Locale.ROOT);
		if (lcFilename.endsWith(".gz")) {
			lcFilename = lcFilename.substring(0, lcFilename.length() - 3);
		} else if (lcFilename.endsWith(".bz2")) {
			lcFilename = lcFilename.substring(0, lcFilename.length() - 4);
		} else if (lcFilename.endsWith(".zip")) {
			lcFilename = lcFilename.substring(0, lcFilename.length() - 4);
		}
		final String baseFilename = lcFilename;
		// The caller returns at once, and the file parsing, the import dialog and every
		// manager.addAttribute call run on this worker thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A base name that ends in none of these three extensions matches no branch, so
				// the thread ends without loading anything.
				if (baseFilename.endsWith(".xml")) {
					loadObjectAttributes(file, manager);
				} else if (baseFilename.endsWith(".txt")) {
					loadText(file, manager);
				} else if (baseFilename.endsWith(".csv")) {
					loadCsv(file, manager);
				}
			}
		}, "NetworkAttributeLoader").start();
		
		
	}

	
	/**
	 * All attributes found here share the single ObjectAttributes instance. The numeric or
	 * discrete kind of each attribute name is decided by the class of its value on the first
	 * object id that carries it; later objects do not change that choice. If parsing throws
	 * UncheckedIOException, the stack trace is printed and no attributes are added.
	 */
	private void loadObjectAttributes(File file, AttributesManager<?> manager) {
		ObjectAttributes oa = new ObjectAttributes();
		try {
			new ObjectAttributesXmlReader(oa).parse(file.getAbsolutePath());
			
			Set<String> foundAttributes = new HashSet<>();
			
			for (String id : oa.getObjectIds()) {
				for (String attributeName : oa.getAttributes(id).keySet()) {
					if (!foundAttributes.contains(attributeName)) {
						foundAttributes.add(attributeName);
						
						Object o = oa.getAttribute(id, attributeName);
						if (DoubleObjectAttribute.canHandleType(o.getClass())) {
							manager.addAttribute(createNumericAttribute(oa, attributeName));
						} else {
							manager.addAttribute(createDiscreteAttribute(oa, attributeName));
						}
					}
				}
			}
			
		} catch (UncheckedIOException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * The separator is always a tab. Up to the first 20 records are sampled for format guessing,
	 * and the reader is closed, because the later loaders open the file again and read it from the
	 * start.
	 */
	private void loadText(File file, AttributesManager<?> manager) {
		try {
			CsvReader reader = new CsvReader(file.getAbsolutePath());
			char separator = '\t';
			reader.setFieldSeparator(separator);
			List<String[]> firstRows = new ArrayList<>();
			for (int i = 0; i < 20; i++) {
				String[] row = reader.readRecord();
				if (row == null) {
					break;
				}
				firstRows.add(row);
			}
			reader.close();
			loadCsv(file.getAbsolutePath(), separator, firstRows, manager);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	private void loadCsv(File file, AttributesManager<?> manager) {
		String filename = file.getAbsolutePath();
		try {
			FileTypeGuesser guesser = new FileTypeGuesser(filename);
			FileType info = new FileType(filename, guesser.isXml(), guesser.getXmlSystemId(),
					guesser.getXmlRootElement());
			String[] lines = info.getFirstLines();
			CsvReader reader = new CsvReader(filename);
			// The separator is chosen from the raw first lines: a semicolon if CsvUtils judges
			// that likely, otherwise a comma.
			char separator = CsvUtils.isLikelySemicolonSeparated(lines) ? ';' : ',';
			reader.setFieldSeparator(separator);
			List<String[]> firstRows = new ArrayList<>();
			for (int i = 0; i < 20; i++) {
				String[] row = reader.readRecord();
				if (row == null) {
					break;
				}
				firstRows.add(row);
			}
			reader.close();
			loadCsv(filename, separator, firstRows, manager);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Header names come from the guesser, which works on the sampled rows only, and they are
	 * offered in the import dialog together with the default id column name "Id". The selection is
	 * read from the dialog right after it is shown.
	 */
	private void loadCsv(String filename, char separator, List<String[]> firstRows, AttributesManager<?> manager)
			throws IOException {
		TableDataFormatGuesser data = TableDataFormatGuesser.guess(firstRows.toArray(new String[firstRows.size()][]));
		
		String[] headers = new String[data.getColumnCount()];
		for (int i = 0; i < headers.length; i++) {
			headers[i] = data.getColumnName(i);
		}
		
		// User dialog
		AttributeImportChooser chooser = new AttributeImportChooser(null, "Id", headers);
		SwingUtils.centerFrameOnScreen(chooser);
		chooser.setVisible(true);
		
		
		int idIdx = chooser.getIdAttributeIndex();
		int timeIdx = chooser.getTimeAttributeIndex();
		Set<String> selectedAttributes = chooser.getSelectedAttributes();

		
		// The id column is never imported as an attribute. The time column stays in the selection,
		// so it is also loaded as an attribute if the user ticked it. An index below zero means no
		// column was chosen.
		if (idIdx >= 0 && selectedAttributes != null) {
			selectedAttributes.remove(headers[idIdx]);
		}
				
		// Load data and create attributes
		if (idIdx >= 0 && selectedAttributes != null && !selectedAttributes.isEmpty()) {

			// Nothing is loaded unless an id column is chosen and at least one other attribute
			// remains selected.
			if (timeIdx >= 0) {
				
				loadTimeCsv(filename, separator, data, idIdx, timeIdx, selectedAttributes, manager);

			} else {

				loadCsv(filename, separator, data, idIdx, selectedAttributes, manager);

			}
			
		}
	}
	
	
	/**
	 * The guesser's header flag decides whether the first record is skipped. Column indices refer
	 * to the guessed columns, so data rows are expected to keep the same column order as the
	 * sample.
	 */
	private void loadCsv(String filename, char separator, TableDataFormatGuesser data, int idIdx,
			Set<String> attributesToLoad, AttributesManager<?> manager) throws IOException {

		ObjectAttributes oa = new ObjectAttributes();
		
		CsvReader reader = new CsvReader(filename);
		reader.setFieldSeparator(separator);
		if (data.isFirstLineContainingHeader()) {
			reader.readHeader();
		}

		int attrCount = data.getColumnCount();
		
		String[] names = new String[attrCount];
		for (int i = 0; i < attrCount; i++) {
			names[i] = data.getColumnName(i);
		}

		// Prepare attributes
		for (int i = 0; i < attrCount; i++) {
			if (i != idIdx && attributesToLoad.contains(names[i])) {
				if (data.isColumnNumeric(i)) {
					// The attributes are registered before any data is read, but they share oa,
					// which is filled in by the loop below.
					manager.addAttribute(new DoubleObjectAttribute(this,
							UUID.randomUUID().toString(), oa, names[i]));
				} else {
					manager.addAttribute(new StringObjectAttribute(this,
							UUID.randomUUID().toString(), oa, names[i]));
				}
			}
		}
		boolean[] attributeIndicesToLoad = new boolean[attrCount];
		for (int i = 0; i < attrCount; i++) {
			attributeIndicesToLoad[i] = (i != idIdx) & attributesToLoad.contains(names[i]);
		}

		// Load data
		String[] row;
		while ((row = reader.readRecord()) != null) {
			// Skip rows without an ID
			if (idIdx >= row.length) {
				continue;
			}
			String id = row[idIdx];
			
			for (int i = 0; i < attrCount; i++) {
				if (i < row.length && attributeIndicesToLoad[i]) {
					if (data.isColumnNumeric(i)) {
						// A numeric cell that fails to parse is stored as null for that id.
						Double val = null;
						try {
							val = DataUtils.parseTimeOrDouble(row[i]);
						} catch (NumberFormatException e) {
						}
						oa.putAttribute(id, names[i], val);
					} else {
						oa.putAttribute(id, names[i], row[i]);
					}
				}
			}
			
		}
		reader.close();
		
	}
	
	
	/**
	 * Creates one dynamic attribute per selected column, indexed by column number, so each column
	 * is either numeric or string and the other array slot stays null. Unlike the static loader,
	 * the attributes reach the manager only after every row has been read, and a row shorter than
	 * the id or time column is skipped as a whole.
	 */
	private void loadTimeCsv(String filename, char separator, TableDataFormatGuesser data, int idIdx, int timeIdx,
			Set<String> attributesToLoad, AttributesManager<?> manager) throws IOException {
		
		CsvReader reader = new CsvReader(filename);
		reader.setFieldSeparator(separator);
		if (data.isFirstLineContainingHeader()) {
			reader.readHeader();
		}

		int attrCount = data.getColumnCount();
		
		String[] names = new String[attrCount];
		for (int i = 0; i < attrCount; i++) {
			names[i] = data.getColumnName(i);
		}

		DoubleDynamicAttribute[] numericAttributes = new DoubleDynamicAttribute[attrCount];
		StringDynamicAttribute[] discreteAttributes = new StringDynamicAttribute[attrCount];
		
		// Prepare attributes
		for (int i = 0; i < attrCount; i++) {
			if (i != idIdx && attributesToLoad.contains(names[i])) {
				if (data.isColumnNumeric(i)) {
					DoubleDynamicAttribute attr = new DoubleDynamicAttribute(this,
							UUID.randomUUID().toString(), names[i]);
					numericAttributes[i] = attr;
				} else {
					StringDynamicAttribute attr = new StringDynamicAttribute(this,
							UUID.randomUUID().toString(), names[i]);
					discreteAttributes[i] = attr;
				}
			}
		}
		boolean[] attributeIndicesToLoad = new boolean[attrCount];
		for (int i = 0; i < attrCount; i++) {
			attributeIndicesToLoad[i] = (i != idIdx) & attributesToLoad.contains(names[i]);
		}

		// Load data
		String[] row;
		while ((row = reader.readRecord()) != null) {
			
			// Parse ID and time, ignoring any rows where either is missing
			if (idIdx < row.length && timeIdx < row.length) {
				String id = row[idIdx];
				// The time cell is parsed without a catch, so an unparseable time sends a
				// NumberFormatException out of this method, and no attribute is added to the
				// manager.
				float time = (float) DataUtils.parseTimeOrDouble(row[timeIdx]);
				
				for (int i = 0; i < attrCount; i++) {
					if (i < row.length && attributeIndicesToLoad[i]) {
						if (data.isColumnNumeric(i)) {
							// An unparseable or empty cell leaves no value (NaN) at that time.
							double val = Double.NaN;
							try {
								val = DataUtils.parseTimeOrDouble(row[i]);
							} catch (NumberFormatException e) {
							}
							numericAttributes[i].addValue(Id.create(id), time, val);
						} else {
							discreteAttributes[i].addValue(Id.create(id), time, row[i]);
						}
					}
				}
				
			}
			
		}
		reader.close();
		

		// Null slots belong to the id column, to unselected columns or to columns of the other
		// kind. Numeric attributes are added before discrete ones.
		for (DoubleDynamicAttribute attr : numericAttributes) {
			if (attr != null) {
				manager.addAttribute(attr);
			}
		}
		
		for (StringDynamicAttribute attr : discreteAttributes) {
			if (attr != null) {
				manager.addAttribute(attr);
			}
		}
		
	}
	
	
	/**
	 * Tags 1 and 2 are followed by the attribute name and then, for each id, a presence flag and
	 * the value if present. Tags 3 and 4 write no name; each id gets a count, then that many float
	 * times, then that many values. For example, with ids [a, b], where a has times [0, 10] and
	 * values [1.5, 2.0] and b has no data, the output is int 3, int 2, float 0, float 10, double
	 * 1.5, double 2.0, int 0.
	 */
	@Override
	public void save(Attribute attribute, DataOutputStream out, List<Id> ids) throws IOException {
		if (attribute instanceof DoubleObjectAttribute) {
			DoubleObjectAttribute da = (DoubleObjectAttribute) attribute;
			ObjectAttributes oa = da.getObjectAttributes();
			String attrName = da.getAttributeName();
			
			out.writeInt(1);
			out.writeUTF(attrName);
			
			for (Id id : ids) {
				Object o = oa.getAttribute(id.toString(), attrName);
				// Any value whose conversion gives NaN is written as absent, so it is not restored
				// on load.
				double val = DoubleUtils.asDouble(o);
				if (Double.isNaN(val)) {
					out.writeBoolean(false);
				} else {
					out.writeBoolean(true);
					out.writeDouble(val);
				}
			}
		} else if (attribute instanceof StringObjectAttribute) {
			StringObjectAttribute da = (StringObjectAttribute) attribute;
			ObjectAttributes oa = da.getObjectAttributes();
			String attrName = da.getAttributeName();
			
			out.writeInt(2);
			out.writeUTF(attrName);
			
			for (Id id : ids) {
				Object o = oa.getAttribute(id.toString(), attrName);
				if (o == null) {
					out.writeBoolean(false);
				} else {
					out.writeBoolean(true);
					// writeUTF throws UTFDataFormatException for a string whose modified UTF-8
					// form is longer than 65535 bytes, and the same limit applies to the names and
					// the dynamic values.
					out.writeUTF(o.toString());
				}
			}
		} else if (attribute instanceof DoubleDynamicAttribute) {
			DoubleDynamicAttribute a = (DoubleDynamicAttribute) attribute;
			
			out.writeInt(3);
			
			Map<Id, DoubleDynamicAttribute.DataTuple> data = a.getData();
			for (Id id : ids) {
				DoubleDynamicAttribute.DataTuple tuple = data.get(id);
				if (tuple == null) {
					out.writeInt(0);
				} else {
					out.writeInt(tuple.times.length);
					for (float f : tuple.times) {
						out.writeFloat(f);
					}
					for (double d : tuple.values) {
						out.writeDouble(d);
					}
				}
			}
		} else if (attribute instanceof StringDynamicAttribute) {
			StringDynamicAttribute a = (StringDynamicAttribute) attribute;
			
			out.writeInt(4);
			
			Map<Id, StringDynamicAttribute.DataTuple> data = a.getData();
			for (Id id : ids) {
				StringDynamicAttribute.DataTuple tuple = data.get(id);
				if (tuple == null) {
					out.writeInt(0);
				} else {
					out.writeInt(tuple.times.length);
					for (float f : tuple.times) {
						out.writeFloat(f);
					}
					for (String s : tuple.values) {
						out.writeUTF(s);
					}
				}
			}
			
		} else {
			// Tag 0 makes load return null for this attribute.
			out.writeInt(0);
			log.error("Cannot save attribute " + attribute);
		}
	}

	
	@Override
	public Attribute load(DataInputStream in, List<Id> ids, String name, String uuid) throws IOException {
		int type = in.readInt();
		
		if (type == 1) {
			ObjectAttributes oa = new ObjectAttributes();
			String attrName = in.readUTF();
			
			for (Id id : ids) {
				if (in.readBoolean()) {
					double val = in.readDouble();
					oa.putAttribute(id.toString(), attrName, val);
				}
			}
			
			return createNumericAttribute(oa, name, uuid);
		} else if (type == 2) {
			ObjectAttributes oa = new ObjectAttributes();
			String attrName = in.readUTF();
			
			for (Id id : ids) {
				if (in.readBoolean()) {
					String val = in.readUTF();
					oa.putAttribute(id.toString(), attrName, val);
				}
			}
			
			return createDiscreteAttribute(oa, name, uuid);
		} else if (type == 3) {
			DoubleDynamicAttribute a = new DoubleDynamicAttribute(this, uuid, name);
			
			Map<Id, DoubleDynamicAttribute.DataTuple> data = a.getData();
			
			float minTime = Float.POSITIVE_INFINITY;
			float maxTime = Float.NEGATIVE_INFINITY;
			
			for (Id id : ids) {
				int count = in.readInt();
				
				// A count of 0 leaves the id out of the data map. Otherwise all the times are read
				// before all the values, matching the order in save.
				if (count > 0) {
					float[] times = new float[count];
					double[] values = new double[count];

					for (int i = 0; i < count; i++) {
						times[i] = in.readFloat();
					}
					for (int i = 0; i < count; i++) {
						values[i] = in.readDouble();
					}
					
					DoubleDynamicAttribute.DataTuple tuple = new DoubleDynamicAttribute.DataTuple();
					tuple.times = times;
					tuple.values = values;
					data.put(id, tuple);
					
					if (times[0] < minTime) {
						minTime = times[0];
					}
					if (times[count - 1] > maxTime) {
						maxTime = times[count - 1];
					}
				}
			}
			
			return a;
		} else if (type == 4) {
			StringDynamicAttribute a = new StringDynamicAttribute(this, uuid, name);
			
			Map<Id, StringDynamicAttribute.DataTuple> data = a.getData();
			
			float minTime = Float.POSITIVE_INFINITY;
			float maxTime = Float.NEGATIVE_INFINITY;
			
			for (Id id : ids) {
				int count = in.readInt();
				
				if (count > 0) {
					float[] times = new float[count];
					String[] values = new String[count];

					for (int i = 0; i < count; i++) {
						times[i] = in.readFloat();
					}
					for (int i = 0; i < count; i++) {
						values[i] = in.readUTF();
					}
					
					StringDynamicAttribute.DataTuple tuple = new StringDynamicAttribute.DataTuple();
					tuple.times = times;
					tuple.values = values;
					data.put(id, tuple);
					
					if (times[0] < minTime) {
						minTime = times[0];
					}
					if (times[count - 1] > maxTime) {
						maxTime = times[count - 1];
					}
				}
			}
			
			return a;
		}
		// Tag 0 or any unknown tag gives no attribute.
		return null;
	}

}
