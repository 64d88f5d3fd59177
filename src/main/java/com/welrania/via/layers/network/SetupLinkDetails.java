/*
 * Setup dialog page that attaches detailed link geometry to network links, either from a chosen
 * link attribute or from a file, or removes it from every link. A file's format is chosen from its
 * extension after any compression suffix is stripped. A background thread then reads a sample and
 * opens ImportLinkDetailsDialog, where the user picks the link ID and geometry columns.
 * layer.loadLinkGeometry runs only when both columns are chosen. The use-geometry checkbox is
 * ticked after a load and cleared on removal, and setUseGeometry and isUseGeometry expose it
 * within the package.
 */
package com.welrania.via.layers.network;

import com.welrania.utils.UncheckedIOException;
import com.welrania.utils.data.DoubleUtils;
import com.welrania.utils.data.FileTypeGuesser;
import com.welrania.utils.data.csv.CsvReader;
import com.welrania.utils.data.csv.CsvUtils;
import com.welrania.utils.data.objectAttributes.ObjectAttributes;
import com.welrania.utils.data.objectAttributes.ObjectAttributesXmlReader;
import com.welrania.via.ViaModel;
import com.welrania.via.data.FileType;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesComboBox;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.data.network.Link;
import com.welrania.via.data.network.LinkImpl;
import com.welrania.via.gui.ViaFileChooser;
import com.welrania.via.gui.setupdialog.VariantPanel;
import com.welrania.via.utils.TableDataFormatGuesser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.LayoutStyle.ComponentPlacement;

/**
 * Part of the network setup dialog that concerns Link Geometries.
 */
public class SetupLinkDetails extends VariantPanel {

	private final ViaModel model;
	private JCheckBox chckbxUseGeometry;
	private JButton btnLoadAttribute;
	private JButton btnLoadFile;
	private JButton btnUnload;
	private AttributesComboBox attributeChooser;
	private NetworkLayerImpl layer;

	public SetupLinkDetails(NetworkLayerImpl layer, ViaModel model) {
		this.layer = layer;
		this.model = model;

		chckbxUseGeometry = new JCheckBox("Use detailed Link Geometry");
		chckbxUseGeometry.setOpaque(false);

		btnLoadAttribute = new JButton("Load");

		btnLoadFile = new JButton("Select file\u2026");
		JLabel lblFromAttribute = new JLabel("Load from network attribute:");
		JLabel lblFromFile = new JLabel("Load from a file:");

		JLabel lblInfo = new JLabel("(supports txt, csv or ObjectAttributes file)");

		btnUnload = new JButton("Remove Link Geometries");

		// The combo box lists the attributes of the layer's link attributes manager, which is cast
		// to the concrete AttributesManager type.
		attributeChooser = new AttributesComboBox((AttributesManager)layer.getLinkAttributesManager(), false, true);

		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
					.addComponent(chckbxUseGeometry)
					.addGroup(groupLayout.createSequentialGroup()
						.addGap(29)
						.addComponent(lblFromAttribute)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(attributeChooser)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(btnLoadAttribute)
						.addGap(1, 1, Short.MAX_VALUE))
					.addGroup(groupLayout.createSequentialGroup()
						.addGap(29)
						.addComponent(lblFromFile)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(btnLoadFile)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(lblInfo)
						.addGap(1, 1, Short.MAX_VALUE))
					.addComponent(btnUnload))
				.addContainerGap());
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(chckbxUseGeometry)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblFromAttribute)
						.addComponent(attributeChooser)
						.addComponent(btnLoadAttribute))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblFromFile)
						.addComponent(btnLoadFile)
						.addComponent(lblInfo))
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(btnUnload)
					.addContainerGap()));
		setLayout(groupLayout);

		// The button listeners are attached once, after the layout is in place.
		setupComponents();
	}

	private void setupComponents() {
		btnLoadFile.addActionListener(e -> loadGeometryData());
		btnLoadAttribute.addActionListener(e -> loadGeometryFromAttribute());
		btnUnload.addActionListener(e -> unloadGeometryData());
	}

	private void loadGeometryData() {
		ViaFileChooser fc = new ViaFileChooser();

		// The last directory is reused only if it still exists, so a moved or deleted folder falls
		// back to the chooser's default.
		String dir = model.getPreferences().getRecentPath("loadNetworkGeometry");
		if (dir != null && new File(dir).exists()) {
			fc.setInitialDirectory(new File(dir));
		}

		fc.setSupportedCompressions(ViaFileChooser.DEFAULT_COMRESSIONS);

		fc.addFileFilter("oa", "MATSim Object Attributes, *.xml", new String[] {"*.xml"});
		fc.addFileFilter("txt", "Tab-separated text file, *.txt", new String[] {"*.txt", "*.tab", "*.tsv"});
		fc.addFileFilter("csv", "Comma-separated text file, *.csv", new String[] {"*.csv"});

		// The filter used last time is restored, with tab-separated text as the default on first
		// use.
		if (model.getPreferences().getRecentPath("loadNetworkGeometry:filter") != null) {
			fc.setInitialFileFilter(model.getPreferences().getRecentPath("loadNetworkGeometry:filter"));
		} else {
			fc.setInitialFileFilter("txt");
		}

		File f = fc.openFile();
		// A null file ends the method without loading anything.
		if (f != null) {
			String ff = fc.getSelectedFileFilter();

			// The parent directory and filter are stored under the same keys read above, for the
			// next time the chooser opens.
			model.getPreferences().setRecentPath("loadNetworkGeometry", f.getParent());
			model.getPreferences().setRecentPath("loadNetworkGeometry:filter", ff);

			loadGeometryFromFile(f.getAbsolutePath());
		}
	}

	private void loadGeometryFromFile(final String filename) {
		// Lower-cased with Locale.ROOT, then .gz (3 chars) or .bz2/.zip (4 chars) is removed; for
		// example "Links.CSV.gz" becomes "links.csv", which gives type csv whatever filter was
		// selected.
		String lcFilename = filename.toLowerCase(Locale.ROOT);
		if (lcFilename.endsWith(".gz")) {
			lcFilename = lcFilename.substring(0, lcFilename.length() - 3);
		} else if (lcFilename.endsWith(".bz2") || lcFilename.endsWith(".zip")) {
			lcFilename = lcFilename.substring(0, lcFilename.length() - 4);
		}

		final String type;
		if (lcFilename.endsWith(".xml")) {
			type = "oa";
		} else if (lcFilename.endsWith(".txt") || lcFilename.endsWith(".tab") || lcFilename.endsWith(".tsv")) {
			type = "txt";
		} else if (lcFilename.endsWith(".csv")) {
			type = "csv";
		} else {
			// For an unknown extension a thread still starts, but none of its branches match, so
			// nothing is read and no message is shown.
			type = "unknown";
		}

		// Parsing and the column dialog run on this named worker thread, not on the thread that
		// called the method.
		new Thread(new Runnable() {
			@Override public void run() {
				if ("oa".equals(type)) {
					loadObjectAttributes(filename);
				} else if ("txt".equals(type)) {
					loadText(filename);
				} else if ("csv".equals(type)) {
					loadCsv(filename);
				}
			}
		}, "NetworkGeometryLoader").start();
	}

	/**
	 * Parses the file and offers as candidate columns the attribute names whose first value seen
	 * is not double-compatible. After a parse error it still shows the dialog with whatever names
	 * were collected, which may be none.
	 */
	private void loadObjectAttributes(String filename) {
		ObjectAttributes oa = new ObjectAttributes();
		List<String> attributes = new ArrayList<String>();
		try {
			new ObjectAttributesXmlReader(oa).parse(filename);
			Set<String> foundAttributes = new HashSet<String>();
			for (String id : oa.getObjectIds()) {
				for (String attribute : oa.getAttributes(id).keySet()) {
					// Each name is judged only once, by the first object in getObjectIds order
					// that has it; later objects cannot change the result.
					if (!foundAttributes.contains(attribute)) { 
						foundAttributes.add(attribute);
						Object o = oa.getAttribute(id, attribute);
						if (DoubleUtils.isDoubleCompatible(o)) {
							// Do nothing
						} else {
							attributes.add(attribute);
						}
					}
				}
			}
		} catch (UncheckedIOException e) {
			// TODO: Use model's log, not the application log.
			e.printStackTrace();
		}

		ImportLinkDetailsDialog dlg = new ImportLinkDetailsDialog(attributes.toArray(new String[0]));
		dlg.setVisible(true);
		String linkIdAttribute = dlg.getChosenLinkIdAttribute();
		String linkDetailsAttribute = dlg.getChosenLinkDetailsAttribute();

		// Nothing is loaded unless both choices are non-null.
		if (linkIdAttribute != null && linkDetailsAttribute != null) {
			// The file name and the chosen names are passed on, not the parsed ObjectAttributes.
			layer.loadLinkGeometry(filename, linkIdAttribute, linkDetailsAttribute);
			chckbxUseGeometry.setSelected(true);
		}
	}

	private void loadText(String filename) {
		try {
			CsvReader reader = new CsvReader(filename);
			// Text files are always read as tab-separated, with no guessing.
			char separator = '\t';
			reader.setFieldSeparator(separator);

			List<String[]> firstRows = new ArrayList<String[]>();
			// Samples at most 20 records and stops early at end of file, so short files give fewer
			// rows.
			for (int i = 0; i < 20; i++) {
				String[] row = reader.readRecord();
				if (row == null) {
					break;
				}
				firstRows.add(row);
			}
			reader.close();
			loadCsv(filename, separator, firstRows);
		} catch (IOException e) {
			// Report error and return.
			// TODO: log to correct place.
			e.printStackTrace();
			// On a read error no dialog opens and the checkbox is left unchanged.
			return;
		}
	}

	private void loadCsv(String filename) {
		try {
			// read lines from file
			FileTypeGuesser guesser = new FileTypeGuesser(filename);
			FileType info = new FileType(filename, guesser.isXml(), guesser.getXmlSystemId(), guesser.getXmlRootElement());
			String[] lines = info.getFirstLines();
			CsvReader reader = new CsvReader(filename);
			// Semicolon is used when the first lines look semicolon-separated, otherwise comma.
			char separator = CsvUtils.isLikelySemicolonSeparated(lines) ? ';' : ',';
			reader.setFieldSeparator(separator);

			List<String[]> firstRows = new ArrayList<String[]>();
			for (int i = 0; i < 20; i++) {
				String[] row = reader.readRecord();
				if (row == null) {
					break;
				}
				firstRows.add(row);
			}
			reader.close();
			loadCsv(filename, separator, firstRows);
		} catch (IOException e) {
			// Report error and return.
			// TODO: log to correct place.
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Opens the dialog that lets the user choose the columns for the
	 * link ID and the geometry.
	 */
	private void loadCsv(String filename, char separator, List<String[]> firstRows) {
		// The format guesser sees only the sampled rows, and the column names it derives from them
		// become the choices in the dialog.
		TableDataFormatGuesser data = TableDataFormatGuesser.guess(firstRows.toArray(new String[firstRows.size()][]));

		String[] headers = new String[data.getColumnCount()];
		for (int i = 0; i < headers.length; i++) {
			headers[i] = data.getColumnName(i);
		}

		ImportLinkDetailsDialog dlg = new ImportLinkDetailsDialog(headers);
		dlg.setVisible(true);
		String linkIdAttribute = dlg.getChosenLinkIdAttribute();
		String linkDetailsAttribute = dlg.getChosenLinkDetailsAttribute();

		if (linkIdAttribute != null && linkDetailsAttribute != null) {
			layer.loadLinkGeometry(filename, linkIdAttribute, linkDetailsAttribute);
			chckbxUseGeometry.setSelected(true);
		}
	}

	private void loadGeometryFromAttribute() {
		// Only an Attribute selection starts a load; any other item does nothing.
		Object attr = attributeChooser.getSelectedItem();
		if (attr instanceof Attribute) {
			// The name is read on the calling thread before the worker starts, so later combo box
			// changes do not affect the running load.
			final String attributeName = ((Attribute)attr).getName();
			new Thread(() -> {
				layer.loadGeometryFromAttribute(attributeName);
				// The checkbox is ticked from the worker thread after the load returns.
				chckbxUseGeometry.setSelected(true);
			}, "NetworkGeometryLoader").start();
		}
	}

	private void unloadGeometryData() {
		// Runs on the calling thread and resets every link to LinkImpl.NO_DETAILS; each link must
		// be a LinkImpl for the cast to succeed.
		for (Link link : layer.getNetworkDataset().getNetwork().getLinks()) {
			((LinkImpl)link).setLinkDetails(LinkImpl.NO_DETAILS);
		}
		chckbxUseGeometry.setSelected(false);
	}

	@Override
	public String getTitle() {
		return "Geometry";
	}

	void setUseGeometry(boolean useGeometry) {
		chckbxUseGeometry.setSelected(useGeometry);
	}
	
	boolean isUseGeometry() {
		return chckbxUseGeometry.isSelected();
	}
}
