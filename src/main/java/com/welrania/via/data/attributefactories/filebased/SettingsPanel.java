/*
 * Shows a short description and a button that opens a file chooser at the directory and filter
 * used last. After a file is chosen, the panel stores that file's parent directory and the chosen
 * filter in the model preferences under the "loadAttributes" keys. It then passes the file and the
 * manager to the factory, which loads it on its own thread.
 */
package com.welrania.via.data.attributefactories.filebased;

import com.welrania.via.ViaModel;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.gui.ViaFileChooser;

import java.io.File;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;

class SettingsPanel extends JPanel {
	
	private final ViaModel model;
	private final AttributesManager<?> manager;
	private final FilebasedAttributeFactory factory;
	private JButton btnSelectFile;
	
	
	public SettingsPanel(ViaModel model, AttributesManager<?> manager, FilebasedAttributeFactory factory) {
		this.model = model;
		this.manager = manager;
		this.factory = factory;
		
		JLabel lblLoadAttributesFrom = new JLabel(
				"<html>Load attributes from MATSim ObjectAttributes or from tabular data (csv, txt files).</html>");
		lblLoadAttributesFrom.setFont(UIManager.getFont("ToolTip.font"));
		
		btnSelectFile = new JButton("Select File…");
		btnSelectFile.addActionListener(e -> selectFile());
		
		// Layout
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(lblLoadAttributesFrom, GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE)
						.addComponent(btnSelectFile))
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(lblLoadAttributesFrom, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(btnSelectFile)
					.addContainerGap())
		);
		setLayout(groupLayout);
		
	}
	
	
	private void selectFile() {
		ViaFileChooser fileChooser = new ViaFileChooser();
		// A remembered directory that no longer exists is ignored, and the chooser opens at its
		// default location.
		String dir = model.getPreferences().getRecentPath("loadAttributes");
		if (dir != null && new File(dir).exists()) {
			fileChooser.setInitialDirectory(new File(dir));
		}
		fileChooser.setSupportedCompressions(ViaFileChooser.DEFAULT_COMRESSIONS);

		// The keys "oa", "txt" and "csv" are what getSelectedFileFilter returns and what is stored
		// and restored as "loadAttributes:filter".
		fileChooser.addFileFilter("oa", "MATSim Object Attributes, *.xml",
				"*.xml");
		fileChooser.addFileFilter("txt", "Tab-separated text file, *.txt",
				"*.txt", "*.tab", "*.tsv");
		fileChooser.addFileFilter("csv", "Comma-separated text file, *.csv",
				"*.csv");

		if (model.getPreferences().getRecentPath("loadAttributes:filter") != null) {
			fileChooser.setInitialFileFilter(
					model.getPreferences().getRecentPath("loadAttributes:filter"));
		}
		
		File f = fileChooser.openFile();
		// A null file means the chooser was cancelled, so no preference is changed and nothing is
		// loaded.
		if (f != null) {
			String ff = fileChooser.getSelectedFileFilter();

			model.getPreferences().setRecentPath("loadAttributes", f.getParent());
			model.getPreferences().setRecentPath("loadAttributes:filter", ff);

			factory.loadAttributesFromFile(f, manager);
		}
	}

}
