/*
 * Provides a window for managing the custom TMS and WMS map styles kept in the model's registry,
 * along with the attribution display settings of a WebMapLayer. The constructor builds the
 * controls and a GroupLayout, then setupComponents fills the style list from the registry and
 * wires every listener. Each listed style gets its own editor panel in a CardLayout card named by
 * the style's key, and the list selection decides which card shows. The add buttons register and
 * persist a new style at once; attribution controls write straight to the layer; Close saves the
 * window state and the styles, then hides the window.
 */
package com.welrania.via.extensions.rasterimage.webmap;

import com.welrania.utils.swing.SwingUtils;
import com.welrania.utils.swing.colors.ColorButton;
import com.welrania.utils.swing.lists.NameListCellRenderer;
import com.welrania.via.ViaModel;
import com.welrania.via.gui.WindowPosition;

import java.awt.CardLayout;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ListSelectionModel;

/**
 * Style rows and their editor cards stay linked only through the style key, so a style's key must
 * not change while its card is in the settings panel.
 */
@SuppressWarnings("serial")
class SetupDialog extends JFrame {
	/** The ViaModel */
	private final ViaModel model;

	/** The list model */
	private DefaultListModel<WebMapStyle> mapStylesModel;
	/** The maps list */
	private JList<WebMapStyle> stylesList;
	/** Add TMS */
	private final JButton btnAddTMS;
	/** Add WMS */
	private final JButton btnAddWMS;
	/** Show attribution */
    private final JCheckBox showAttribution;
    /** Attribution foreground color */
    private final ColorButton btnFgAttribution;
    /** Attribution background color */
    private final ColorButton btnBgAttribution;
	/** Card style */
	private final CardLayout cardLayout = new CardLayout();
	/** The settings panel */
	private final JPanel settingsPanel = new JPanel(cardLayout);
	/** The empty panel */
	private final JPanel emptyPanel = new JPanel();

	/** Creates the dialog for managing custom map backgrounds */
	public SetupDialog(WebMapLayer layer, ViaModel model) {
		// Assigned first because setupComponents and the key handler read the registry through
		// this field.
		this.model = model;
		setTitle("Manage Custom Map Backgrounds");
		JButton btnOk = new JButton("Close");
        btnAddTMS = new JButton("Add TMS");
        btnAddWMS = new JButton("Add WMS");
        
        // Attribution
        showAttribution = new JCheckBox("Show Attribution", layer.isShowAttribution());
        btnFgAttribution = new ColorButton("Text", layer.getAttributionFgColor(), true);
        btnBgAttribution = new ColorButton("Background", layer.getAttributionBgColor(), true);
        JLabel lblTextColor = new JLabel("Text:");
        JLabel lblBackgroundColor = new JLabel("Background:");
        
		mapStylesModel = new DefaultListModel<WebMapStyle>();
        stylesList = new JList<>(mapStylesModel);
        JScrollPane scrollPane = new JScrollPane(stylesList);
        // delete or backspace removes the selected style
        stylesList.addKeyListener(new KeyListener() {
			@Override
			public void keyReleased(KeyEvent e) { }
			@Override
			public void keyTyped(KeyEvent e) { }
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_DELETE || e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
					WebMapStyle style = stylesList.getSelectedValue();
					if (style != null) {
						// The index is read before removal, which shifts later rows up; with three
						// rows and the last (index 2) deleted, size becomes 2, so index 1 is
						// selected, while deleting index 0 selects the new index 0, the former
						// second row.
						int idx = stylesList.getSelectedIndex();
						mapStylesModel.removeElement(style);
						// The registry change is written to storage only when Close runs handleOk,
						// not here.
						model.registry().remove(style);
						if (idx < mapStylesModel.size())
							stylesList.setSelectedIndex(idx);
						else if (!mapStylesModel.isEmpty())
							stylesList.setSelectedIndex(idx-1);
					}
				}
			}
		});
        
		GroupLayout layout = new GroupLayout(getContentPane());
		layout.setHorizontalGroup(
			layout.createSequentialGroup()
			.addContainerGap()
			.addGroup(layout.createParallelGroup()
				.addGroup(layout.createSequentialGroup()
					.addComponent(showAttribution)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(lblTextColor)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(btnFgAttribution, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(lblBackgroundColor)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(btnBgAttribution, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE))
				.addGroup(layout.createSequentialGroup()
					.addComponent(scrollPane, 120, 180, 240)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(settingsPanel, 240, GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE))
				.addGroup(layout.createSequentialGroup()
					.addComponent(btnAddTMS)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(btnAddWMS)
					.addPreferredGap(ComponentPlacement.UNRELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(btnOk)))
			.addContainerGap());
		layout.setVerticalGroup(
			layout.createSequentialGroup()
			.addContainerGap()
			.addGroup(layout.createParallelGroup(Alignment.CENTER)
				.addComponent(showAttribution)
				.addComponent(lblTextColor)
				.addComponent(btnFgAttribution, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addComponent(lblBackgroundColor)
				.addComponent(btnBgAttribution, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
			.addPreferredGap(ComponentPlacement.UNRELATED)
			.addGroup(layout.createParallelGroup()
				.addComponent(scrollPane)
				.addComponent(settingsPanel))
			.addGroup(layout.createParallelGroup()
				.addComponent(btnAddTMS)
				.addComponent(btnAddWMS)
				.addComponent(btnOk))
			.addContainerGap());
		// JFrame forwards setLayout to its content pane, which matches the container the
		// GroupLayout was built for.
		this.setLayout(layout);
		btnOk.addActionListener(e -> handleOk());
		// Pressing Enter anywhere in the window triggers Close.
		getRootPane().setDefaultButton(btnOk);
		SwingUtils.addCloseMenu(this);
		
		// setup components
		pack();
		// Replaces the packed size with a fixed 600 by 400 default, which the saved window state
		// loaded next may override.
		setSize(600, 400);
		setupComponents(layer);
		// restore the window state
		WindowPosition.loadWindowState("webmap:setupDlg", this);
	}
	
	/** Setup the components */
	private void setupComponents(WebMapLayer layer) {
		// load the styles
		for (WebMapStyle style: model.registry().findAll(WebMapStyle.class)) {
			// Only these two custom style types are listed; any other WebMapStyle in the registry
			// is skipped and gets no card.
			if (style instanceof CustomMapStyle) {
				JPanel customPanel = new CustomTmsPanel((CustomMapStyle) style);
				settingsPanel.add(customPanel, style.getKey());
				mapStylesModel.addElement(style);
			} else if (style instanceof CustomWmsMapStyle) {
				JPanel customPanel = new CustomWmsPanel((CustomWmsMapStyle) style);
				settingsPanel.add(customPanel, style.getKey());
				mapStylesModel.addElement(style);
			}
		}

		// setup the list
		stylesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Rows show each style's name rather than its toString.
        stylesList.setCellRenderer(new NameListCellRenderer<WebMapStyle>(style -> style.getName()));
		
		// add custom TMS backend
	    btnAddTMS.addActionListener(e -> {
	    	// A new TMS style starts from a tile URL template whose {z}, {x} and {y} placeholders
	    	// the style fills with zoom, column and row.
	    	CustomMapStyle customStyle = new CustomMapStyle("http://a.tile.openstreetmap.org/{z}/{x}/{y}.png");
			JPanel customPanel = new CustomTmsPanel(customStyle);
			settingsPanel.add(customPanel, customStyle.getKey());
			mapStylesModel.addElement(customStyle);
			// The card must already exist under this key, because selecting the row fires the
			// listener that shows the card by that key.
			stylesList.setSelectedValue(customStyle, true);
			model.registry().register(customStyle);
			// Saved immediately, so a new style persists even if the window is closed without
			// Close.
			WebMapUtils.saveCustomStyles(model);
	    });
		
		// add custom WMS backend
	    btnAddWMS.addActionListener(e -> {
	    	CustomWmsMapStyle customStyle = new CustomWmsMapStyle("", "");
			JPanel customPanel = new CustomWmsPanel(customStyle);
			settingsPanel.add(customPanel, customStyle.getKey());
			mapStylesModel.addElement(customStyle);
			stylesList.setSelectedValue(customStyle, true);
			model.registry().register(customStyle);
			WebMapUtils.saveCustomStyles(model);
	    });
	    
		// add empty panel
	    settingsPanel.add(emptyPanel, "empty");
	    
		// add listener to list
	    stylesList.addListSelectionListener(e -> {
	    	// A cleared selection yields null, which fails both instanceof checks and falls to the
	    	// empty card.
	    	WebMapStyle selectedStyle = stylesList.getSelectedValue();
	    	if (selectedStyle instanceof CustomMapStyle) {
	    		cardLayout.show(settingsPanel, selectedStyle.getKey());
	    	} else if (selectedStyle instanceof CustomWmsMapStyle) {
	    		cardLayout.show(settingsPanel, selectedStyle.getKey());
	    	} else {
	    		cardLayout.show(settingsPanel, "empty");
	    	}
	    });
	    
	    // add actions
	    showAttribution.addActionListener(e -> {
	    	// Attribution changes apply to the layer at once rather than on Close, and a redraw is
	    	// requested so the map reflects them.
	    	layer.setShowAttribution(showAttribution.isSelected());
	    	model.requestRedraw();
	    });
	    btnFgAttribution.addActionListener(e -> {
	    	layer.setAttributionFgColor(btnFgAttribution.getColor());
	    	model.requestRedraw();
	    });
	    btnBgAttribution.addActionListener(e -> {
	    	layer.setAttributionBgColor(btnBgAttribution.getColor());
	    	model.requestRedraw();
	    });
	}

	/** Handle user pressing ok */
	private void handleOk() {
		// save window state
		WindowPosition.saveWindowState("webmap:setupDlg", this);
		// save custom styles configuration
		WebMapUtils.saveCustomStyles(model);
		// hide the window
		setVisible(false);
	}
}
