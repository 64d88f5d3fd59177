/*
 * A Swing panel that lets the user pick a network change events XML file and passes it to the
 * factory, which turns it into time-dependent link attributes on the given manager. A wrapping
 * label and one button are placed with GroupLayout. The button's handler stores the chosen folder
 * in the preferences under "loadAttributes" so the next selection starts there.
 */
package com.welrania.via.layers.network.linkattributes.changeevents;

import com.welrania.via.ViaModel;
import com.welrania.via.gui.ViaFileChooser;
import com.welrania.via.layers.network.NetworkLinksAttributesManager;

import java.io.File;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;

import org.jdesktop.swingx.JXLabel;

class SettingsPanel extends JPanel {
	private final ViaModel model;
	private final NetworkLinksAttributesManager manager;
	private final ChangeEventsAttributeFactory factory;
	private JButton btnSelectFile;
	public SettingsPanel(ViaModel model, NetworkLinksAttributesManager manager, ChangeEventsAttributeFactory factory) {
		this.model = model;
		this.manager = manager;
		this.factory = factory;
		// The tooltip font and line wrapping keep the long hint small and let it wrap to the panel
		// width.
		JXLabel lblLoadAttributesFrom = new JXLabel("Load Network Change Events for time-dependent network attributes");
		lblLoadAttributesFrom.setFont(UIManager.getFont("ToolTip.font"));
		lblLoadAttributesFrom.setLineWrap(true);

		btnSelectFile = new JButton("Select File…");
		btnSelectFile.addActionListener(e -> selectFile());
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
				groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup()
								.addContainerGap()
								.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
										.addComponent(lblLoadAttributesFrom, GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE)
										.addComponent(btnSelectFile))
								.addContainerGap()));
		groupLayout.setVerticalGroup(
				groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup()
								.addContainerGap()
								.addComponent(lblLoadAttributesFrom, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(btnSelectFile)
								.addContainerGap()));
		setLayout(groupLayout);
	}

	/**
	 * Runs from the button's action listener, so on the Swing event dispatch thread. The file is
	 * loaded there, and the panel waits until loadChangeEvents returns.
	 */
	private void selectFile() {
		ViaFileChooser fileChooser = new ViaFileChooser();
		String dir = model.getPreferences().getRecentPath("loadAttributes");
		// Reuses the last folder only if it still exists; otherwise the chooser's own starting
		// directory applies.
		if (dir != null && new File(dir).exists())
			fileChooser.setInitialDirectory(new File(dir));
		// Compressed files are accepted as well, using the chooser's default compression list.
		fileChooser.setSupportedCompressions(ViaFileChooser.DEFAULT_COMRESSIONS);
		fileChooser.addFileFilter("xml", "MATSim Network Change Events, *.xml", new String[]{"*.xml"});
		fileChooser.setInitialFileFilter("xml");
		File f = fileChooser.openFile();
		// A null result from openFile means nothing was chosen; in that case nothing is loaded or
		// remembered.
		if (f != null) {
			model.getPreferences().setRecentPath("loadAttributes", f.getParent());
			factory.loadChangeEvents(f, manager);
		}
	}
}
