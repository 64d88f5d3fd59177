/*
 * Lets the user manage the custom tile (TMS) and WMS map styles held in the model's registry. A
 * list on the left shows the styles by name. A CardLayout on the right shows the editor panel for
 * the selected style; each card is keyed by its style's key, and an "empty" card covers no
 * selection. Adding a style creates its card, selects it, registers it and saves the custom
 * styles. Delete or Backspace removes the selected style from the list and the registry. The
 * layout is built first, then setupComponents fills the list and wires the listeners.
 */
package com.welrania.via.extensions.rasterimage.webmap;

import com.welrania.utils.swing.lists.NameListCellRenderer;
import com.welrania.via.ViaModel;
import com.welrania.via.gui.setupdialog.VariantPanel;

import java.awt.CardLayout;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.LayoutStyle;

class CustomMapsPanel extends VariantPanel {

	private static final long serialVersionUID = 1L;
	private final ViaModel model;
	private final DefaultListModel<WebMapStyle> mapStylesModel;
	private final JList<WebMapStyle> stylesList;
	private final JButton btnAddTMS;
	private final JButton btnAddWMS;
	private final CardLayout cardLayout = new CardLayout();
	private final JPanel settingsPanel = new JPanel(cardLayout);
	private final JPanel emptyPanel = new JPanel();

	@Override
	public String getTitle() {
		return "Custom Maps";
	}

	public CustomMapsPanel(ViaModel model) {
		this.model = model;
		btnAddTMS = new JButton("Add TMS");
		btnAddWMS = new JButton("Add WMS");

		mapStylesModel = new DefaultListModel<>();
		stylesList = new JList<>(mapStylesModel);

		JScrollPane scrollPane = new JScrollPane(stylesList);

		stylesList.addKeyListener(new KeyListener() {
			@Override
			public void keyTyped(KeyEvent e) {
			}

			@Override
			public void keyReleased(KeyEvent e) {
			}

			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
					WebMapStyle style = stylesList.getSelectedValue();
					if (style != null) {
						// The index is read before removal so the selection can move to the item
						// that slides into the freed slot, or to the new last item. Example:
						// deleting index 2 of 3 leaves size 2; 2 < 2 fails, so index 1 is
						// selected. Deleting the only item leaves an empty list and no selection.
						int idx = stylesList.getSelectedIndex();
						mapStylesModel.removeElement(style);
						model.registry().remove(style);
						
						if (idx < mapStylesModel.size()) {
							stylesList.setSelectedIndex(idx);
						}
						else if (!mapStylesModel.isEmpty()) {
							stylesList.setSelectedIndex(idx-1);
						}
					}
				}
			}
		});
		
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(groupLayout.createSequentialGroup().addContainerGap().addGroup(groupLayout
				.createParallelGroup().addGroup(groupLayout.createSequentialGroup()
						.addComponent(scrollPane, 120, 180, 240).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(settingsPanel, 240, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE))
				.addGroup(groupLayout.createSequentialGroup().addComponent(btnAddTMS)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(btnAddWMS)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
				.addContainerGap());
		groupLayout.setVerticalGroup(groupLayout.createSequentialGroup().addContainerGap()
				.addGroup(groupLayout.createParallelGroup().addComponent(scrollPane).addComponent(settingsPanel))
				.addGroup(groupLayout.createParallelGroup().addComponent(btnAddTMS).addComponent(btnAddWMS))
				.addContainerGap());
		setLayout(groupLayout);
		setupComponents();
	}

	private void setupComponents() {
		// Only CustomMapStyle and CustomWmsMapStyle entries get a list item and an editor card;
		// any other WebMapStyle in the registry is skipped.
		for (WebMapStyle style : model.registry().findAll(WebMapStyle.class)) {
			if (style instanceof CustomMapStyle) {
				JPanel customPanel = new CustomTmsPanel((CustomMapStyle) style);
				settingsPanel.add(customPanel, style.getKey());
				mapStylesModel.addElement(style);
			}
			else if (style instanceof CustomWmsMapStyle) {
				JPanel customPanel = new CustomWmsPanel((CustomWmsMapStyle) style);
				settingsPanel.add(customPanel, style.getKey());
				mapStylesModel.addElement(style);
			}
		}
		
		stylesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		stylesList.setCellRenderer(new NameListCellRenderer(item -> ((WebMapStyle) item).getName()));
		// The card is added before setSelectedValue because selecting fires the selection
		// listener, which shows the card for this key. Registering and saving come after the UI is
		// updated.
		btnAddTMS.addActionListener(e -> {
			CustomMapStyle customStyle = new CustomMapStyle("http://a.tile.openstreetmap.org/{z}/{x}/{y}.png");
			
			JPanel customPanel = new CustomTmsPanel(customStyle);
			settingsPanel.add(customPanel, customStyle.getKey());
			
			mapStylesModel.addElement(customStyle);
			stylesList.setSelectedValue(customStyle, true);
			
			model.registry().register(customStyle);
			WebMapUtils.saveCustomStyles(model);
		});
		btnAddWMS.addActionListener(e -> {
			// A new WMS style starts with empty strings, and the user completes it in its editor
			// panel.
			CustomWmsMapStyle customStyle = new CustomWmsMapStyle("", "");
			
			JPanel customPanel = new CustomWmsPanel(customStyle);
			settingsPanel.add(customPanel, customStyle.getKey());
			
			mapStylesModel.addElement(customStyle);
			stylesList.setSelectedValue(customStyle, true);
			model.registry().register(customStyle);
			WebMapUtils.saveCustomStyles(model);
		});

		// CardLayout initially shows the first card added, so with existing styles the first
		// style's card is visible until a selection is made.
		settingsPanel.add(emptyPanel, "empty");
		// Any selection change picks the matching card by key. A null selection, after the last
		// style is deleted, falls to the "empty" card.
		stylesList.addListSelectionListener(e -> {
			WebMapStyle selectedStyle = stylesList.getSelectedValue();

			if (selectedStyle instanceof CustomMapStyle) {
				cardLayout.show(settingsPanel, selectedStyle.getKey());
			}
			else if (selectedStyle instanceof CustomWmsMapStyle) {
				cardLayout.show(settingsPanel, selectedStyle.getKey());
			}
			else {
				cardLayout.show(settingsPanel, "empty");
			}
		});
	}
}
