/*
 * Shows one collapsible panel for each data source in the model, inside a scroll pane. An overlay
 * on the scroll pane paints a drop hint while no panel exists, and an add button and an options
 * button sit below. Panels are first built from the model's current sources, then kept in step
 * through datasourceChanged once this control is registered with the model registry as a change
 * listener; datasetPanels lets a removal find its panel. Data arrives through the file chooser
 * behind the add button or through files dropped onto the control. An added source may also
 * trigger automatic layer creation, using settings read from the preferences.
 */
package com.welrania.via.gui;

import com.welrania.utils.swing.FileDrop;
import com.welrania.utils.swing.JIconButton;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.ViaModelImpl;
import com.welrania.via.data.DataManager;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.DatasourceChangeEvent;
import com.welrania.via.data.DatasourceChangeListener;
import com.welrania.via.data.FileBasedDataSetCreator;
import com.welrania.via.gui.autocreatelayer.AutoCreateDialog;
import com.welrania.via.gui.autocreatelayer.AutoCreateSettings;
import com.welrania.via.gui.autocreatelayer.CreateLayers;
import com.welrania.via.gui.icons.DefaultViaIcons;
import com.welrania.via.layers.Layer;
import com.welrania.via.layers.LayerDataWriter;
import com.welrania.via.utils.FontAwesome;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayer;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.LayerUI;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataSourcesControl extends JPanel implements ActionListener, DatasourceChangeListener {

	private static final long serialVersionUID = 1L;
	private static final Logger log = LogManager.getLogger(DataSourcesControl.class);

	public static final String ACTION_ADD_DATA = "addData";
	private static final String ACTION_REMOVE_DATA = "removeData";

	private final JPanel content = new JPanel();
	private final ViaModelImpl model;
	private final AutoCreateSettings autoCreateSettings;
	/**
	 * Maps each shown dataset to its panel; it is filled in addDatasetToPanel and emptied in
	 * removeDatasetFromPanel, so both steps must go through those methods to stay in step with
	 * content.
	 */
	private final Map<Dataset,JPanel> datasetPanels = new HashMap<Dataset,JPanel>();
	private final Icon popupIcon = DefaultViaIcons.SHOW_POPUP_12;

	/**
	 * Create the panel.
	 */
	public DataSourcesControl(DataManager dataManager, final ViaModelImpl model) {
		this.model = model;
		// One settings instance is shared by the auto-create dialog and by datasourceChanged, so
		// edits made in the dialog apply to later additions.
		this.autoCreateSettings = new AutoCreateSettings(model.getPreferences().getGenericSetting("autocreateLayers"));

		super.setBorder(new EmptyBorder(2, 2, 2, 2));

		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout(0, 0));
		// Placing content in the north of a BorderLayout keeps its BoxLayout column at preferred
		// height at the top rather than stretched over the whole viewport.
		panel.add(content, BorderLayout.NORTH);

		JScrollPane scrollPane = new JScrollPane(panel);
		scrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

		LayerUI<JScrollPane> overlay = new LayerUI<JScrollPane>() {
			@Override
			public void paint(Graphics g, JComponent c) {
				super.paint(g, c);

				// The hint is drawn only while content has no children, after the normal painting
				// so it lies on top.
				if (content.getComponentCount() == 0) {
					Graphics2D g2 = (Graphics2D) g.create();
					Font font = new JLabel().getFont();
					FontMetrics metrics = g2.getFontMetrics(font);
					// Line height without leading; the two message lines and the glyph are stacked
					// upward from a baseline 20 pixels above the bottom edge.
					int height = metrics.getHeight() - metrics.getLeading();
					Font iconFont = FontAwesome.getFont(24.0f);
					FontMetrics iconMetrics = g2.getFontMetrics(iconFont);
					int iconHeight = iconMetrics.getHeight() - iconMetrics.getLeading();
					SwingUtils.enableFontSmoothing(g2);
					g2.setFont(font);
					g2.setColor(UIManager.getColor("Label.disabledForeground"));
					String message = "Drop files here";
					int width = g2.getFontMetrics(font).stringWidth(message);
					// Each line is centred: with a 200-pixel-wide component and a 90-pixel
					// message, x is (200 - 90) / 2 = 55; this first line's baseline is one line
					// height above the second.
					g2.drawString(message, (c.getWidth() - width) / 2, c.getHeight() - 20 - height);
					message = "to add as data source";
					width = g2.getFontMetrics(font).stringWidth(message);
					g2.drawString(message, (c.getWidth() - width) / 2, c.getHeight() - 20);
					g2.setFont(iconFont);
					String icon = '\uf016' + "";
					width = g2.getFontMetrics(iconFont).stringWidth(icon);
					// The glyph is drawn in a 24-point icon font, centred the same way, with its
					// baseline one icon height above the first text line.
					g2.drawString(icon, (c.getWidth() - width) / 2, c.getHeight() - 20 - height - iconHeight);
				}
			}
		};
		// The layout adds the layer, not the scroll pane, so the overlay paints over the scroll
		// pane.
		JLayer<JScrollPane> layeredPanel = new JLayer<JScrollPane>(scrollPane, overlay);

		content.setLayout(new BoxLayout(content, BoxLayout.PAGE_AXIS));
		// Sources that exist now are added before the listener is registered below; later changes
		// arrive only as events.
		addExistingDatasources();

		this.model.registry().register(this, DatasourceChangeListener.class);

		// Files dropped anywhere on this control go to AddFilesAsDatasources.
		new FileDrop(this, new AddFilesAsDatasources(model));

		// Plus button
		JButton btnAdd = new JIconButton(DefaultViaIcons.PLUS_16);
		btnAdd.setActionCommand(ACTION_ADD_DATA);
		btnAdd.addActionListener(this);
		btnAdd.setToolTipText("Add data from file");

		JButton btnOptions = new JIconButton(DefaultViaIcons.GEAR_POPUP_16);
		btnOptions.setToolTipText("General options for data sources");

		btnOptions.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The menu is rebuilt on each click, so the check box shows the current
				// auto-create state every time it opens.
				JMenu menu = new JMenu();

				JMenuItem item = new JMenuItem("Remove Multiple Data Sources…");
				item.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						removeMultipleDataSources();
					}
				});
				menu.add(item);

				JCheckBoxMenuItem autoCreateItem = new JCheckBoxMenuItem("Automatically Create Layers…", autoCreateSettings.hasSomeEnabled());
				autoCreateItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						autoCreateSetup();
					}
				});
				menu.add(autoCreateItem);

				// The popup opens 12 pixels below and 1 pixel left of the button's origin.
				menu.getPopupMenu().show(btnOptions, -1, 12);
			}
		});

		// The two buttons form a row under the layered scroll pane, which takes all remaining
		// space (preferred 193 wide, 268 high).
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(btnAdd, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(btnOptions)
					.addContainerGap())
				.addComponent(layeredPanel, GroupLayout.DEFAULT_SIZE, 193, Short.MAX_VALUE)
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.TRAILING)
				.addGroup(groupLayout.createSequentialGroup()
					.addComponent(layeredPanel, GroupLayout.DEFAULT_SIZE, 268, Short.MAX_VALUE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(btnAdd, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(btnOptions))
					.addContainerGap())
		);
		setLayout(groupLayout);
	}

	private void removeMultipleDataSources() {
		RemoveMultipleDataSourcesDialog dlg = new RemoveMultipleDataSourcesDialog(SwingUtils.getOwningFrame(this), model);
		SwingUtils.centerFrameOnParent(dlg, SwingUtilities.getWindowAncestor(this));
		dlg.setVisible(true);
	}

	/**
	 * The dialog edits the same autoCreateSettings that datasourceChanged passes to CreateLayers.
	 */
	private void autoCreateSetup() {
		AutoCreateDialog dlg = new AutoCreateDialog(SwingUtils.getOwningFrame(this), autoCreateSettings, model);
		SwingUtils.centerFrameOnParent(dlg, SwingUtilities.getWindowAncestor(this));
		dlg.setVisible(true);
	}

	/**
	 * Clearing content first means a repeated call rebuilds the panel list instead of adding
	 * duplicates.
	 */
	private void addExistingDatasources() {
		content.removeAll();
		for (Dataset ds : model.getDataSources()) {
			addDatasetToPanel(ds);
		}
		revalidate();
	}

	/**
	 * The header shows the dataset's name, with its description as tooltip; the body is the
	 * dataset's own settings panel, and a popup button for rename and remove is added to the
	 * header.
	 */
	private void addDatasetToPanel(Dataset ds) {
		JComponent settingsPanel = ds.getSettingsPanel();
		JLabel header = new JLabel(ds.getName());
		header.setPreferredSize(new Dimension(180, 20));
		header.setToolTipText(ds.getDescription());

		CollapsiblePanel cp = new CollapsiblePanel(header, settingsPanel);
		cp.addHeaderComponent(getPopupButton(ds));
		cp.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.GRAY));

		// Keeps the header text in step when the name property changes, for example after Rename
		// in the popup.
		ds.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if ("name".equals(evt.getPropertyName())) {
					header.setText((String)evt.getNewValue());
				}
			}
		});
		datasetPanels.put(ds, cp);
		content.add(cp);
		revalidate();
	}

	private void removeDatasetFromPanel(Dataset ds) {
		// The panel is found through the map, and its entry is dropped in the same step.
		JPanel cp = datasetPanels.remove(ds);
		content.remove(cp);
		revalidate();
	}

	private JButton getPopupButton(final Dataset ds) {
		JButton button = new JIconButton(popupIcon);
		button.setToolTipText("Show more options");
		button.addMouseListener(new PopupListener(ds, model));
		return button;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		if (ACTION_ADD_DATA.equals(cmd)) {
			// A null result, or a null entry for a file no creator recognises, adds nothing; each
			// chosen dataset is registered with the model before it is loaded.
			List<Dataset> datasets = FileBasedDataSetCreator.createDataSetsFromFileChooser(model, this);
			if (datasets != null) {
				for (Dataset ds : datasets) {
					if (ds != null) {
						model.addDataSource(ds, true);
						ds.load();
					}
				}
			}
		} else if (ACTION_REMOVE_DATA.equals(cmd)) {
			// Handled through the popup button
		} else {
			log.warn("unknown action: " + cmd);
		}
	}

	@Override
	public void datasourceChanged(DatasourceChangeEvent event) {
		if (event.added) {
			addDatasetToPanel(event.dataset);
		} else {
			removeDatasetFromPanel(event.dataset);
		}
		// Addition and removal both update the panels, but automatic layer creation runs only for
		// an added source whose event allows it.
		if (event.added && event.allowAutoCreateLayers) {
			new CreateLayers(autoCreateSettings, model).doAutoCreate(event.dataset);
		}
	}

	/**
	 * Each dataset's popup button gets its own listener; the menu with Rename and Remove is built
	 * once and keeps the dataset and model.
	 */
	private static class PopupListener extends MouseAdapter {

		private final JPopupMenu popup;

		public PopupListener(final Dataset ds, final ViaModelImpl model) {
			popup = new JPopupMenu();
			JMenuItem item = new JMenuItem("Rename...");
			item.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// Cancelling the input dialog returns null and keeps the old name; any other
					// answer, even an empty one, is applied.
					String name = JOptionPane.showInputDialog("Enter new name:", ds.getName());
					if (name != null) {
						ds.setName(name);
					}
				}

			});
			popup.add(item);

			item = new JMenuItem("Remove...");
			item.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// Looks for this exact instance (identity, not equals) among the data
					// dependencies of every layer's writer; the first match ends both loops.
					boolean isStillUsed = false;
					for (Layer layer : model.getLayers()) {
						LayerDataWriter dw = layer.getDataWriter();
						if (dw != null) {
							Map<String,Dataset> dependencies = dw.getDataDependencies();
							if (dependencies != null) {
								for (Dataset otherDs : dependencies.values()) {
									if (otherDs == ds) {
										isStillUsed = true;
										break;
									}
								}
								if (isStillUsed) {
									break;
								}
							}
						}
					}
					if (isStillUsed) {
						JOptionPane.showMessageDialog(null,
								ds.getName() + " cannot be removed as it is still being used by one or more layer.", "", JOptionPane.ERROR_MESSAGE);
					} else {
						// Option indexes follow the array, 0 for Cancel and 1 for Remove. Closing
						// the dialog returns -1, so only choosing Remove deletes the source.
						int choice = JOptionPane.showOptionDialog(null,
								"Do you really want to remove this data source?", "Remove " + ds.getName(),
							    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
							    new String[]{"Cancel", "Remove"}, "Cancel");
						if (choice == 1) {
							// Only the model changes here; the panel goes away in
							// datasourceChanged when a removal event arrives.
							model.removeDataSource(ds);
						}
					}
				}

			});
			popup.add(item);
		}

		@Override
		public void mousePressed(MouseEvent e) {
			// The menu opens at the pointer position as soon as the button is pressed, not on a
			// full click.
			popup.show(e.getComponent(), e.getX(), e.getY());
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			if (e.getClickCount() == 0) {
				popup.setVisible(false);
			}
		}

	}

}
