/*
 * Runs a modal picker in which the user chooses a layer factory from a category tree, assigns
 * datasets to the factory's required and optional inputs, and names the new layer. show() rebuilds
 * the tree and blocks in setVisible(true). Selecting a leaf calls buildOptionsPanel, which creates
 * a fresh options map and one combo box per input, each with an OptionSetter that writes the
 * chosen Dataset into that map. Add hides the dialog and keeps the choices, while Cancel clears
 * them; the caller then reads them through getChosenLayerFactory, getChosenOptions and
 * getLayerName.
 */
package com.welrania.via.gui;

import com.welrania.utils.swing.EscapeDialog;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.ViaResource;
import com.welrania.via.data.DataManager;
import com.welrania.via.data.Dataset;
import com.welrania.via.layers.LayerFactory;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.LayoutStyle;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

import org.jdesktop.swingx.JXLabel;

public class NewLayerDialog extends EscapeDialog implements ActionListener, TreeSelectionListener {
	private static final long serialVersionUID = 1L;
	private static final String ACTION_ADD = "ADD";
	private static final String ACTION_CANCEL = "CANCEL";
	/**
	 * Category for factories whose category name is null; a factory that names this category
	 * itself lands in the same node, which show() places after every other category.
	 */
	private static final String OTHER = "Other";

	private final JPanel optionsPanel;
	private DataManager dataManager = null;
	/**
	 * chosenFactory and options are set on each leaf selection, chosenLayerName only by Add, and
	 * Cancel resets all three to null.
	 */
	private LayerFactory chosenFactory = null;
	private String chosenLayerName = null;
	/**
	 * Maps each input label from the factory's dataset maps to the chosen Dataset; it is replaced
	 * on every selection, so OptionSetters from earlier panels keep writing to a discarded map.
	 */
	private Map<String, Dataset> options = null;

	private final JTree tree;
	private final DefaultMutableTreeNode treeRoot = new DefaultMutableTreeNode();
	private JButton okButton;
	private JButton cancelButton;
	private final JXLabel txtDescription;
	private final JTextField layername;
	private final JLabel lblInfoEmpty;

	public NewLayerDialog() {
		setIconImages(ViaResource.getWindowIcons());
		setMinimumSize(new Dimension(580, 300));
		setTitle("New Layer\u2026");
		setBounds(100, 100, 600, 400);
		setModal(true);

		// The list of available layers
		tree = new JTree(treeRoot);
		tree.addTreeSelectionListener(this);
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		JScrollPane scrollPane = new JScrollPane(tree);
		// hide the icons
		DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
		renderer.setLeafIcon(null);
		renderer.setClosedIcon(null);
		renderer.setOpenIcon(null);
		tree.setCellRenderer(renderer);

		// The "add layer" button
		okButton = new JButton("Add");
		// Only buildOptionsPanel enables it, and only when the selected factory has data for every
		// required input.
		okButton.setEnabled(false);
		okButton.setActionCommand(ACTION_ADD);
		okButton.addActionListener(this);
		getRootPane().setDefaultButton(okButton);

		// The "cancel" button
		cancelButton = new JButton("Cancel");
		cancelButton.setActionCommand(ACTION_CANCEL);
		cancelButton.addActionListener(this);
		setCancelButton(cancelButton);

		// The panel with options for the currently selected layer
		optionsPanel = new JPanel();

		// Labels for options
		txtDescription = new JXLabel();
		txtDescription.setOpaque(false);
		txtDescription.setLineWrap(true);
		txtDescription.setFont(UIManager.getFont("ToolTip.font"));
		JLabel lblNameTheNew = new JLabel("Name the new layer:");

		layername = new JTextField();
		layername.setColumns(10);

		lblInfoEmpty = new JLabel("Leave empty to use default name for layer");
		lblInfoEmpty.setFont(UIManager.getFont("ToolTip.font"));
		GroupLayout groupLayout = new GroupLayout(getContentPane());
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.TRAILING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(scrollPane, GroupLayout.PREFERRED_SIZE, 250, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addComponent(layername, GroupLayout.DEFAULT_SIZE, 265, Short.MAX_VALUE)
								.addComponent(lblNameTheNew)
								.addComponent(optionsPanel, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 332, Short.MAX_VALUE)
								.addComponent(txtDescription, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 332, Short.MAX_VALUE)
								.addComponent(lblInfoEmpty, GroupLayout.DEFAULT_SIZE, 332, Short.MAX_VALUE)))
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(cancelButton)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(okButton)))
					.addContainerGap())
		);
		// The 204-pixel preferred gap grows with spare height, keeping the description and options
		// at the top of the right column and the name field at the bottom.
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 309, Short.MAX_VALUE)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(txtDescription, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(optionsPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.RELATED, 204, Short.MAX_VALUE)
							.addComponent(lblNameTheNew)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(layername, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addComponent(lblInfoEmpty)))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(okButton)
						.addComponent(cancelButton))
					.addContainerGap())
		);
		getContentPane().setLayout(groupLayout);
	}

	public void show(Component parent, Collection<? extends LayerFactory> factories, DataManager dataManager) {
		this.dataManager = dataManager;
		// Clearing old children lets the same dialog be shown again without duplicate categories.
		treeRoot.removeAllChildren();
		// The HashMap only looks up a category by name; display order comes from the order of
		// treeRoot.add calls. Example: factory categories B, A, null, B give the order B, A,
		// Other.
		Map<String, DefaultMutableTreeNode> categories = new HashMap<>();
		DefaultMutableTreeNode otherCategory = null;
		for (LayerFactory f : factories) {
			if (f.isAvailableToUser()) {
				String categoryName = f.getCategoryName();
				if (categoryName == null) {
					categoryName = OTHER;
				}
				DefaultMutableTreeNode category = categories.get(categoryName);
				if (category == null) {
					category = new DefaultMutableTreeNode(categoryName);
					categories.put(categoryName, category);
					// Add all categories besides "Other" here so we get them in the order we encounter them
					if (!categoryName.equals(OTHER)) {
						treeRoot.add(category);
					} else {
						otherCategory = category;
					}
				}
				// The wrapper makes the tree show getName() and lets valueChanged tell leaves from
				// category nodes, whose user object is a String.
				category.add(new DefaultMutableTreeNode(new LayerFactoryWrapper(f)));
			}
		}
		// Add "Other" here (if it exists) to make sure it's the last category.
		if (otherCategory != null) {
			treeRoot.add(otherCategory);
		}
		((DefaultTreeModel) tree.getModel()).reload();
		SwingUtils.expandAll(tree, true);
		setLocationRelativeTo(parent);
		WindowPosition.loadWindowState("NewLayer", this);
		// The dialog is modal, so this returns only after actionPerformed hides it.
		setVisible(true);
	}

	/**
	 * Adds one label and combo row per input to panel and returns true if any input has a null
	 * class or no matching dataset. Needs options to be the current map and dataManager set by
	 * show(). With includeNone, each combo starts with a None entry that leaves its key out of
	 * options.
	 */
	private boolean addOptionsToPanel(Map<String, Class<? extends Dataset>> datasets, JPanel panel, boolean includeNone) {
		boolean missingData = false;

		GroupLayout groupLayout = new GroupLayout(panel);
		GroupLayout.Group labelsGroup = groupLayout.createParallelGroup();
		GroupLayout.Group combosGroup = groupLayout.createParallelGroup();
		GroupLayout.SequentialGroup verticalGroup = groupLayout.createSequentialGroup();
		for (Map.Entry<String, Class<? extends Dataset>> entry : datasets.entrySet()) {
			// Null dataset classes count as missing data
			if (entry.getValue() != null) {
				// Label
				JLabel label = new JLabel(entry.getKey() + ":");
				labelsGroup.addComponent(label);
				// Find compatible data sets
				JComboBox combo = new JComboBox<>();
				List<? extends Dataset> dataSets = dataManager.getAllDataSetsForClass(entry.getValue());
				// The setter keeps dataSets, whose order matches the combo items after the
				// optional None entry, so it can turn a selected index back into a Dataset.
				OptionSetter setter = new OptionSetter(options, entry.getKey(), dataSets, includeNone);
				combo.addActionListener(setter);
				Set<String> names = new HashSet<>();
				if (includeNone) {
					combo.addItem("- None -");
				}
				for (Dataset ds : dataSets) {
					String name = ds.getName();
					// Repeated names get the lowest free numeric suffix without reordering, so
					// indexes still match dataSets: Roads, Roads, Roads become Roads, Roads 2,
					// Roads 3.
					if (names.contains(name)) {
						int idx = 2;
						while (names.contains(name + " " + idx))
							idx++;
						name = name + " " + idx;
					}
					combo.addItem(name);
					names.add(name);
				}
				int cnt = combo.getItemCount();
				// With includeNone a single item is only the None entry, so no dataset matched and
				// the input is treated as empty.
				if (cnt == 1 && includeNone) {
					combo.removeAllItems();
					cnt = 0;
				}
				if (cnt == 0) {
					// Removed before adding the placeholder, since OptionSetter would call
					// values.get(0) on an empty list and throw.
					combo.removeActionListener(setter);
					combo.addItem("No data available");
					combo.setEnabled(false);
					missingData = true;
				}
				// Combo box
				combosGroup.addComponent(combo, 0, 100, Short.MAX_VALUE);
				// An optional input with data preselects its first dataset (index 1) instead of
				// None; this selection runs OptionSetter, which seeds options with the default
				// choice.
				if (includeNone && cnt > 0) {
					combo.setSelectedIndex(1);
				} else {
					combo.setSelectedIndex(0);
				}
				verticalGroup
					.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(label)
						.addComponent(combo));
			} else {
				// A null class gets no row but still counts as missing, which for required inputs
				// keeps Add disabled.
				missingData = true;
			}
		}
		GroupLayout.SequentialGroup horizontalGroup = groupLayout.createSequentialGroup();
		horizontalGroup.addGroup(labelsGroup)
			.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
			.addGroup(combosGroup);
		groupLayout.setVerticalGroup(verticalGroup);
		groupLayout.setHorizontalGroup(horizontalGroup);
		panel.setLayout(groupLayout);
		return missingData;
	}

	/**
	 * The result for optional inputs is ignored, so missing optional data never disables Add; when
	 * both maps are null or empty a placeholder label is shown instead.
	 */
	private void buildOptionsPanel(LayerFactory f) {
		optionsPanel.removeAll();
		chosenFactory = f;

		txtDescription.setText(f.getDescription());

		optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.Y_AXIS));
		optionsPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		// A new map per selection keeps a previously selected factory's entries out of the result.
		options = new HashMap<>();
		Map<String, Class<? extends Dataset>> reqDS = f.getRequiredDataSets();
		boolean missingData = false;

		// Required data sets
		if (reqDS != null && !reqDS.isEmpty()) {
			JPanel requiredPanel = new JPanel();
			requiredPanel.setLayout(new GridBagLayout());
			requiredPanel.setBorder(new TitledBorder("Required Data"));
			if (addOptionsToPanel(reqDS, requiredPanel, false)) {
				missingData = true;
			}

			optionsPanel.add(requiredPanel);
		}

		// Optional data sets
		Map<String, Class<? extends Dataset>> optDS = f.getOptionalDataSets();
		if (optDS != null && !optDS.isEmpty()) {
			JPanel optionalPanel = new JPanel();
			optionalPanel.setLayout(new GridBagLayout());
			optionalPanel.setBorder(new TitledBorder("Optional Data"));
			addOptionsToPanel(optDS, optionalPanel, true);

			optionsPanel.add(optionalPanel);
		}

		// If ALL panels are empty, show a message instead
		if (optionsPanel.getComponentCount() == 0) {
			optionsPanel.add(new JLabel("No options available."));
		}

		okButton.setEnabled(!missingData);
		// The children were replaced while the dialog may be showing, so layout is redone.
		optionsPanel.revalidate();
		optionsPanel.validate();
		validate();
	}

	/**
	 * Null before any selection or after Cancel; an optional input set to None has no key.
	 */
	public Map<String, Dataset> getChosenOptions() {
		return options;
	}

	public LayerFactory getChosenLayerFactory() {
		return chosenFactory;
	}
	
	public String getLayerName() {
		return chosenLayerName;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (ACTION_ADD.equals(e.getActionCommand())) {
			// The raw field text, which may be empty; options and chosenFactory stay as the last
			// selection left them.
			chosenLayerName = layername.getText();
			WindowPosition.saveWindowState("NewLayer", this);
			setVisible(false); 
		} else if (ACTION_CANCEL.equals(e.getActionCommand())) {
			options = null;
			chosenFactory = null;
			chosenLayerName = null;
			WindowPosition.saveWindowState("NewLayer", this);
			setVisible(false);
		}
	}

	@Override
	public void valueChanged(TreeSelectionEvent e) {
		// A null lead path means the selection was cleared; the current panel and choice are kept.
		if (e.getNewLeadSelectionPath() == null) {
			return;
		}
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.getNewLeadSelectionPath().getLastPathComponent();
		Object o = node.getUserObject();
		// Category nodes hold a String and are ignored, leaving the previous factory's panel in
		// place.
		if (o instanceof LayerFactoryWrapper) {
			LayerFactory f = ((LayerFactoryWrapper) o).f;
			buildOptionsPanel(f);
		}
	}

	/**
	 * With includesNone, index 0 means None and removes the key, and index i maps to values.get(i
	 * - 1): with items [None, A, B], selecting index 2 stores values.get(1), which is B.
	 */
	private static class OptionSetter implements ActionListener {
		private final Map<String, Dataset> map;
		private final String key;
		private final List<? extends Dataset> values;
		private final boolean includesNone;

		public OptionSetter(Map<String, Dataset> map, String key, List<? extends Dataset> values, boolean includesNone) {
			this.map = map;
			this.key = key;
			this.values = values;
			this.includesNone = includesNone;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			int idx = ((JComboBox) e.getSource()).getSelectedIndex();
			if (includesNone) {
				if (idx > 0) {
					map.put(key, values.get(idx - 1));
				} else {
					map.remove(key);
				}
			} else {
				map.put(key, values.get(idx));
			}
		}
	}

	/**
	 * The default tree renderer labels a node with its user object's toString, so the leaf shows
	 * the factory name.
	 */
	private static class LayerFactoryWrapper {
		private final LayerFactory f;

		public LayerFactoryWrapper(LayerFactory f) {
			this.f = f;
		}

		@Override
		public String toString() {
			return f.getName();
		}
	}
}
