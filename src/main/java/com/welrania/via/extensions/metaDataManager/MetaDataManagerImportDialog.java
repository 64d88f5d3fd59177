/*
 * Lets the user pick a Via XML file and import chosen layer styles and views from it into the
 * current model. The constructor calls openFile, which parses the file into importedConfiguration
 * and fills the inherited tree with unchecked nodes. It records which StylesManager each style
 * targets in stylesMap, the views in viewsSet, and each group's tree node in treeElementMap. When
 * Import Selected is pressed, doImport reads those maps to find the checked nodes, adds the styles
 * or loads the views under clash-free names, and then closes the dialog.
 */
package com.welrania.via.extensions.metaDataManager;

import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.ViaModel;
import com.welrania.via.extensions.metaDataManager.treetable.DialogTree;
import com.welrania.via.extensions.metaDataManager.treetable.DialogTreeTableModel;
import com.welrania.via.extensions.metaDataManager.treetable.IconsHighlighter;
import com.welrania.via.extensions.metaDataManager.treetable.State;
import com.welrania.via.extensions.metaDataManager.treetable.StateEditor;
import com.welrania.via.extensions.metaDataManager.treetable.StateRenderer;
import com.welrania.via.gui.ViaFileChooser;
import com.welrania.via.gui.WindowPosition;
import com.welrania.via.io.LoadHelper;
import com.welrania.via.io.LoadHelperImpl;
import com.welrania.via.io.config.ConfigUtils;
import com.welrania.via.io.config.Configuration;
import com.welrania.via.io.config.ConfigurationReader;
import com.welrania.via.io.config.Element;
import com.welrania.via.io.config.Group;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.Layer;
import com.welrania.via.layers.StylesLayer;
import com.welrania.via.layers.StylesManager;
import com.welrania.via.tools.views.ViewsTool;

import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.xml.sax.SAXException;

public class MetaDataManagerImportDialog extends MetaDataManagerDialog{

	private static final long serialVersionUID = 1L;

	private static final Logger log = LogManager.getLogger(MetaDataManagerImportDialog.class);

	/**
	 * Holds the parsed import file; openFileDialog clears it before each parse, so only one file's
	 * content is ever present.
	 */
	private final Configuration importedConfiguration = new Configuration();
	/**
	 * Maps each imported style group to the StylesManager of the model layer it targets; insertion
	 * order keeps imports in file order.
	 */
	private final Map<Group, StylesManager> stylesMap = new LinkedHashMap<>();
	private final Set<Group> viewsSet = new LinkedHashSet<>();
	/**
	 * Links each imported style or view group to its tree node, so doImport can ask the model
	 * whether that node was checked.
	 */
	private final Map<Group, DialogTree.TreeElement> treeElementMap = new HashMap<>();

	@SuppressWarnings("serial")
	public MetaDataManagerImportDialog(final ViaModel model, final MetaDataManager manager) {
		super("metadata:import");

		final DialogTreeTableModel treeTableModel = new DialogTreeTableModel<>(tree, new String[] {"Parameter", "Import"}, new Class[] {DialogTree.TreeElement.class, State.class});
		// If the user cancels the chooser or the file fails to parse, the dialog is disposed
		// before any layout is built and is never shown.
		if(!openFile(tree, treeTableModel, model)){
			dispose();
			return;
		}

		final GridBagLayout gridBagLayout = new GridBagLayout();
		setLayout(gridBagLayout);

		JXTreeTable treeTable = new JXTreeTable(treeTableModel);

		Highlighter highlighter = HighlighterFactory.createSimpleStriping(HighlighterFactory.GENERIC_GRAY);
		treeTable.setHighlighters(highlighter);
		treeTable.setRootVisible(false);
		treeTable.setShowGrid(false);
		treeTable.setShowsRootHandles(true);
		treeTable.setColumnControlVisible(false);
		treeTable.addHighlighter(new IconsHighlighter());

		SwingUtils.hideSelectionCellBorder(treeTable);
		SwingUtils.hideTableGrid(treeTable);

		treeTable.setDefaultRenderer(State.class, new StateRenderer());
		treeTable.setDefaultEditor(State.class, new StateEditor());

		treeTable.getTableHeader().setReorderingAllowed(false);
		// Column 1 has equal min, max and preferred widths, so the Import checkbox column stays
		// fixed at 100 pixels while the parameter column takes the rest.
		treeTable.getColumnModel().getColumn(0).setPreferredWidth(350);
		treeTable.getColumnModel().getColumn(0).setMinWidth(150);
		treeTable.getColumnModel().getColumn(1).setPreferredWidth(100);
		treeTable.getColumnModel().getColumn(1).setMinWidth(100);
		treeTable.getColumnModel().getColumn(1).setMaxWidth(100);

		final Container cPane = getContentPane();
		final JScrollPane treeTablePane = new JScrollPane(treeTable);

		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.BOTH;
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.weightx = 1.0f;
		constraints.weighty = 1.0f;
		cPane.add(treeTablePane, constraints);

		final JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.setSize(450, 50);
		JButton importButton = new JButton("Import Selected");
		importButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				doImport(treeTable, treeTableModel, model);
			}
		});
		buttonPanel.add(importButton);

		constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.weightx = 1.0f;
		cPane.add(buttonPanel, constraints);

		// Restores the size and position saved under this key, and centres the dialog only when
		// nothing was restored.
		if(!WindowPosition.loadWindowState("metadata:import", this)){
			SwingUtils.centerFrameOnScreen(this);
		}

		setVisible(true);
	}

	private boolean openFile(DialogTree tree, DialogTreeTableModel treeTableModel, ViaModel model){
		if(!openFileDialog(importedConfiguration, model)){
			return false;
		}
		stylesMap.clear();
		viewsSet.clear();

		// Only a top-level "Layers" group is read; without it no Layers branch appears in the
		// tree.
		Group importedLayers = (Group)importedConfiguration.get("Layers");
		if (importedLayers != null) {
			Map<String, AbstractLayer> layerMap = new HashMap<>();
			// Indexes the model's styles layers by type name; if two layers share a type name, the
			// later one replaces the earlier in the map.
			for(Layer layer : model.getLayers()) {
				if(layer instanceof StylesLayer) {
					layerMap.put(layer.getTypeName(), (AbstractLayer)layer);
				}
			}

			DialogTree.TreeGroup<Group> layersGroup = tree.addGroup("Layers", Group.class, null);
			treeTableModel.setValueAt(State.UNCHECKED, layersGroup, 1);
			for (Element element : importedLayers.getAllElements()) {
				if (element instanceof Group) {
					Group importedLayerType = (Group) element;
					// Imported layer groups are matched by name to a model layer type; a group
					// with no matching styles layer is skipped with all its styles.
					AbstractLayer layer = layerMap.get(importedLayerType.name);
					if(layer != null) {
						DialogTree.TreeGroup<Group> layerGroup = layersGroup.addGroup(layer.getTypeName(), Group.class, layer);
						treeTableModel.setValueAt(State.UNCHECKED, layerGroup, 1);

						// Both "Current Styles" and "Saved Styles" children become leaves under
						// the same layer node and are imported into the same StylesManager.
						Group currentStyles = (Group)importedLayerType.get("Current Styles");
						if(currentStyles != null) {
							for(Element s : currentStyles.getAllElements()){
								Group style = (Group) s;
								DialogTree.TreeLeaf<Group> leaf = layerGroup.addLeaf(style.name, style);
								treeTableModel.setValueAt(State.UNCHECKED, leaf, 1);
								// The StylesManager comes from the layer stored as the tree
								// group's payload.
								stylesMap.put(style, ((AbstractLayer) layerGroup.getPayload()).getStylesManager());
								treeElementMap.put(style, leaf);
							}
						}

						Group savedStyles = (Group)importedLayerType.get("Saved Styles");
						if(savedStyles != null) {						
							for(Element s : savedStyles.getAllElements()){
								Group style = (Group) s;
								DialogTree.TreeLeaf<Group> leaf = layerGroup.addLeaf(style.name, style);
								treeTableModel.setValueAt(State.UNCHECKED, leaf, 1);
								stylesMap.put(style, ((AbstractLayer) layerGroup.getPayload()).getStylesManager());
								treeElementMap.put(style, leaf);
							}
						}
					}				
				}
			}	
		}

		Group importedViews = (Group)importedConfiguration.get("Views");
		if(importedViews!=null){
			DialogTree.TreeGroup<Group> viewsGroup = tree.addGroup("Views", Group.class, null);
			treeTableModel.setValueAt(State.UNCHECKED, viewsGroup, 1);
			for(Element element : importedViews.getAllElements()){
				if(element instanceof Group){
					Group importedView = (Group)element;
					DialogTree.TreeLeaf<Group> leaf = viewsGroup.addLeaf(importedView.name, importedView);
					treeTableModel.setValueAt(State.UNCHECKED, leaf, 1);
					viewsSet.add(importedView);
					treeElementMap.put(importedView, leaf);
				}			
			}
		}

		// The model is refreshed once, after every node and its initial UNCHECKED state has been
		// set.
		treeTableModel.update();
		return true;
	}

	private boolean openFileDialog(Configuration config, ViaModel model) {
		ViaFileChooser fileChooser = new ViaFileChooser();

		// Starts the chooser in the folder remembered under this key, but only if that folder
		// still exists.
		String dir = model.getPreferences().getRecentPath("openSave:metadata");
		if(dir != null && new File(dir).exists()) {
			fileChooser.setInitialDirectory(new File(dir));
		}

		fileChooser.addFileFilter("xml", "Via xml Files, *.xml", "*.xml");
		File f = fileChooser.openFile();
		if(f != null) {
			// The remembered folder is updated as soon as a file is chosen, even if the parse
			// below then fails.
			model.getPreferences().setRecentPath("openSave:metadata", f.getParent());
			config.clear();
			try (final InputStream configStream = new BufferedInputStream(new FileInputStream(f))) {
				new ConfigurationReader(config).parse(configStream);
				return true;
			} catch (IOException | SAXException | ParserConfigurationException e) {
				log.warn("Could not load configuration.", e);
				return false;
			}
		}
		return false;
	}

	private void doImport(JXTreeTable treeTable, DialogTreeTableModel treeTableModel, ViaModel model){
		// An unfinished checkbox edit is committed first, so a click that is still being edited
		// counts when the checked states are read.
		if(treeTable.isEditing()){
			treeTable.getCellEditor().stopCellEditing();
		}

		for(Map.Entry<Group, StylesManager> entry : stylesMap.entrySet()){
			Group group = entry.getKey();
			StylesManager stylesManager = entry.getValue();
			DialogTree.TreeElement<Group> element = treeElementMap.get(group);
			if(treeTableModel.isChecked(element)){
				// The imported group is added unchanged when its name is free; otherwise a group
				// with the unique name is built and filled by ConfigUtils.deepCopy from the
				// imported one.
				Group uniqueGroup = group;
				final String uniqueName = getUniqueStyleName(group.name, stylesManager);
				if(! group.name.equals(uniqueName)) {
					uniqueGroup = new Group(uniqueName);
					ConfigUtils.deepCopy(group, uniqueGroup);
				}
				stylesManager.add(uniqueGroup);
			}
		}

		// Views are only imported when a ViewsTool is registered; without one, checked views are
		// skipped and the dialog still closes.
		ViewsTool viewsTool = model.registry().find(ViewsTool.class);
		if(viewsTool != null) {
			for(Group group : viewsSet){
				DialogTree.TreeElement<Group> element = treeElementMap.get(group);
				if(treeTableModel.isChecked(element)){
					final String name = group.getParamValue("name");
					String uniqueName = getUniqueViewName(name, viewsTool);
					// Each view is wrapped in its own "Views" group, holding one child named after
					// the imported group, so the tool's load receives a single view.
					Group g = new Group("Views");
					Group view = g.addGroup(group.name);
					ConfigUtils.deepCopy(group, view);
					// The view's display name comes from its "name" parameter, not from the group
					// name, and the unique form of that name is added to the copy.
					view.addParam("name", uniqueName);
					String fileName = null;
					LoadHelper loadHelper = new LoadHelperImpl(g, fileName, null);
					viewsTool.load(loadHelper);
				}
			}
		}
		dispose();
	}

	/**
	 * Returns the name itself when free, else appends the first free number from 1 upward: with
	 * "Red" and "Red 1" taken, the result is "Red 2".
	 */
	private String getUniqueStyleName(String name, StylesManager stylesManager){
		if(stylesManager.get(name) == null) {
			return name;
		}
		int i = 1;
		while(stylesManager.get(name + " " + i) != null) {
			i++;
		}
		return name +" " + i;
	}

	/**
	 * Same suffix search as for styles, but checked against the views the ViewsTool already holds.
	 */
	private String getUniqueViewName(String name, ViewsTool viewsTool){
		if(viewsTool.getView(name) == null) {
			return name;
		}
		int i = 1;
		while(viewsTool.getView(name + " " + i) != null) {
			i++;
		}
		return name + " " + i;
	}
}
