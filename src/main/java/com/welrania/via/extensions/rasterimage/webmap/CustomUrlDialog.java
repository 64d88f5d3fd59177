/*
 * A modal Swing dialog that lets the user choose either a tile URL template or a WMS server URL
 * plus one of its layers, and hands the choice back as an immutable result. The static show method
 * fills both editable URL boxes from recent-URL lists kept in the preferences' custom data,
 * preselects the given values and service type, and blocks until handleOk or handleCancel sets the
 * result field and hides the dialog. On a confirmed result it moves the chosen URL to the front of
 * its list, trims the list to ten and writes it back. Editing the WMS URL starts background
 * capability fetches whose layer lists are posted back to the Swing event thread and filtered by a
 * generation counter.
 */
package com.welrania.via.extensions.rasterimage.webmap;

import com.welrania.utils.swing.EscapeDialog;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.app.preferences.Preferences;
import com.welrania.via.gui.WindowPosition;
import com.welrania.via.io.config.Element;
import com.welrania.via.io.config.Group;
import com.welrania.via.io.config.Param;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import org.apache.log4j.Logger;
import org.geotools.ows.wms.Layer;
import org.geotools.ows.wms.WMSCapabilities;
import org.geotools.ows.wms.WebMapServer;
import org.geotools.ows.ServiceException;
import org.jdesktop.swingx.JXBusyLabel;

/**
 * Dialog for letting the user enter a custom TMS URL template or a custom WMS URL and layer.
 */
public class CustomUrlDialog extends EscapeDialog {
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(CustomUrlDialog.class);
	
	/**
	 * Editable, so its selected item is either a recent URL from the preferences or text the user
	 * typed.
	 */
	private final JComboBox<String> tmsUrlChooser;
	/**
	 * Stays null until handleOk fills it; handleCancel resets it, and show reads it once the modal
	 * dialog returns.
	 */
	private CustomUrlResult result = null;
	/**
	 * Grouping the two radio buttons keeps at most one service type selected at a time.
	 */
	private final ButtonGroup buttonGroup = new ButtonGroup();
	private final JRadioButton rdbtnTMS;
	private final JRadioButton rdbtnWMS;
	private final JComboBox<String> wmsUrlChooser;
	/**
	 * Holds wrappers rather than plain strings so the list can display layer titles while keeping
	 * each Layer for its name.
	 */
	private final JComboBox<LayerWrapper> wmsLayerChooser;
	private final JXBusyLabel lblBusy;
	/**
	 * Each call to updateWmsLayers increments this and its fetch keeps the new value. A reply is
	 * applied only if the value is still current: if edits start fetches 1, 2 and 3, a reply from
	 * fetch 2 that arrives after 3 has started is discarded.
	 */
	private final AtomicInteger loadGeneration = new AtomicInteger();
	
	public CustomUrlDialog() {
		setTitle("Custom Map");
		
		JButton btnOk = new JButton("OK");
		JButton btnCancel = new JButton("Cancel");
		
		rdbtnTMS = new JRadioButton("Tile Map Service (TMS)");
		// TMS is the default choice; show overrides it from its type argument.
		rdbtnTMS.setSelected(true);
		buttonGroup.add(rdbtnTMS);
		
		JLabel lblExample = new JLabel("Example: http://a.tile.openstreetmap.org/{z}/{x}/{y}.png");
		JLabel lblInfo = new JLabel("Use {x}, {y} and {z} as placeholders.");
		lblExample.setFont(UIManager.getFont("ToolTip.font"));
		lblInfo.setFont(UIManager.getFont("ToolTip.font"));
		
		tmsUrlChooser = new JComboBox<String>();
		tmsUrlChooser.setEditable(true);
		
		JLabel lblUrl = new JLabel("URL:");
		
		rdbtnWMS = new JRadioButton("Web Map Service (WMS)");
		buttonGroup.add(rdbtnWMS);
		
		JLabel lblWmsUrl = new JLabel("URL:");
		
		wmsUrlChooser = new JComboBox<>();
		wmsUrlChooser.setEditable(true);
		
		JLabel lblLayer = new JLabel("Layer:");
		
		wmsLayerChooser = new JComboBox<>();
		
		lblBusy = new JXBusyLabel(new Dimension(16, 16));
		
		// Also fires for selection changes made by show while filling and preselecting the URL
		// list, so a fetch can start before the dialog is visible.
		wmsUrlChooser.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				updateWmsLayers();
			}
		});
		// The cast relies on the editable combo box using a text component as its editor;
		// listening to its document triggers a fetch on every insertion or deletion.
		JTextComponent tc = (JTextComponent) wmsUrlChooser.getEditor().getEditorComponent();
		tc.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void removeUpdate(DocumentEvent e) {
				updateWmsLayers();
			}
			@Override
			public void insertUpdate(DocumentEvent e) {
				updateWmsLayers();
			}
			@Override
			public void changedUpdate(DocumentEvent e) {
				updateWmsLayers();
			}
		});
		
		GroupLayout groupLayout = new GroupLayout(getContentPane());
		// Each service's fields are indented by a 29-pixel gap under its radio button. The combo
		// boxes have minimum 0, preferred 514 or 300 and maximum Short.MAX_VALUE, so they absorb
		// any extra width.
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(rdbtnWMS)
						.addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup()
							.addGap(29)
							.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addComponent(lblExample)
								.addGroup(groupLayout.createSequentialGroup()
									.addComponent(lblUrl)
									.addPreferredGap(ComponentPlacement.RELATED)
									.addComponent(tmsUrlChooser, 0, 514, Short.MAX_VALUE))
								.addComponent(lblInfo)))
						.addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup()
							.addGap(29)
							.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addComponent(lblLayer)
								.addComponent(lblWmsUrl))
							.addPreferredGap(ComponentPlacement.RELATED)
							.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addGroup(groupLayout.createSequentialGroup()
									.addComponent(wmsLayerChooser, 0, 300, Short.MAX_VALUE)
									.addPreferredGap(ComponentPlacement.RELATED)
									.addComponent(lblBusy, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
								.addComponent(wmsUrlChooser, 0, 300, Short.MAX_VALUE)))
						.addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup()
							.addComponent(btnCancel)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(btnOk))
						.addComponent(rdbtnTMS))
					.addContainerGap())
		);
		// The gap above the OK and Cancel row is the only stretchable vertical gap (1 to
		// Short.MAX_VALUE), so extra height goes there and keeps the buttons at the bottom.
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.TRAILING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(rdbtnTMS)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(tmsUrlChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(lblUrl))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(lblExample)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(lblInfo)
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(rdbtnWMS)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblWmsUrl)
						.addComponent(wmsUrlChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup()
							.addPreferredGap(ComponentPlacement.RELATED)
							.addGroup(groupLayout.createParallelGroup(Alignment.CENTER)
								.addComponent(lblLayer)
								.addComponent(wmsLayerChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(lblBusy, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))))
					.addPreferredGap(ComponentPlacement.UNRELATED, 1, Short.MAX_VALUE)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(btnOk)
						.addComponent(btnCancel))
					.addContainerGap())
		);
		getContentPane().setLayout(groupLayout);
		
		setCancelButton(btnCancel);
		setOkButton(btnOk);
		
		pack();
		SwingUtils.centerFrameOnScreen(this);
	}

	/**
	 * Runs on every keystroke in the WMS URL editor and on every selection change, so each edit
	 * starts its own fetch thread. Only the reply to the latest URL replaces the layers, so a
	 * slower reply to an earlier URL is dropped. The busy label is cleared by that reply or by
	 * whichever fetch fails first.
	 */
	private void updateWmsLayers() {
		lblBusy.setBusy(true);
		// Read on the calling thread before the worker starts, so the worker never touches the
		// combo box itself.
		final String address = (String) wmsUrlChooser.getSelectedItem();
		// Incremented before the thread starts, so the most recent call always holds the highest
		// number.
		final int generation = loadGeneration.incrementAndGet();
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					// A malformed or empty address throws MalformedURLException, an IOException,
					// and so takes the failure path below.
					URL url = new URL(address);
					WebMapServer wms = new WebMapServer(url);
					// The capabilities request runs on this worker thread to keep the network call
					// off the event thread.
					final WMSCapabilities capabilities = wms.getCapabilities();
					final List<Layer> layers = capabilities.getLayerList();

					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							// The check runs on the event thread, where the newest increment has
							// already happened, so only the latest fetch updates the list.
							if (generation != loadGeneration.get()) {
								return;
							}
							// Clearing first means the first layer added becomes the selected one.
							wmsLayerChooser.removeAllItems();
							for (Layer l : layers) {
								wmsLayerChooser.addItem(new LayerWrapper(l.getTitle(), l));
							}
							lblBusy.setBusy(false);
						}
					});

				} catch (ServiceException|IOException e) {
					log.warn("Could not connect to wms (" + address + "): " + e);
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							lblBusy.setBusy(false);
						}
					});
				}
			}
		};
		// A new unpooled thread is started for every call.
		new Thread(r, "updateWmsLayers").start();
	}

	/**
	 * The cancel button has been pressed
	 */
	public void handleCancel() {
		// Clearing the result makes show return null even if the dialog was opened with existing
		// values.
		result = null;
		setVisible(false);
	}
	
	/**
	 * The Ok button has been pressed
	 */
	public void handleOk() {
		if (rdbtnTMS.isSelected()) {
			// An edited TMS URL is returned exactly as typed.
			result = new CustomUrlResult((String) tmsUrlChooser.getSelectedItem());
		}
		if (rdbtnWMS.isSelected()) {
			// The stored layer is Layer.getName(), while the combo box shows the title. If no
			// layer has been loaded yet, the selected item is null and the dialog stays open.
			LayerWrapper selectedLayer = (LayerWrapper) wmsLayerChooser.getSelectedItem();
			if (selectedLayer == null) {
				return;
			}
			// The WMS result pairs the current URL text with the layer's name.
			result = new CustomUrlResult((String) wmsUrlChooser.getSelectedItem(), selectedLayer.layer.getName());
		}
		setVisible(false);
	}
	
	/**
	 * Shows the modal dialog, and returns the result
	 * @param customTmsUrl the URL for the custom TMS template
	 * @param customWmsUrl the custom WMS URL
	 * @param customWmsLayer the custom WMS layer name
	 * @param type the selected map service type
	 * @param prefs the preferences
	 * @return the result or null if canceled
	 */
	public static CustomUrlResult show(String customTmsUrl, String customWmsUrl, String customWmsLayer, CustomUrlType type, Preferences prefs) {
		CustomUrlDialog dlg = new CustomUrlDialog();
		dlg.setModal(true);
		// The same list instances are later reordered and saved, so the stored order is the load
		// order with the chosen URL moved to the front.
		List<String> recentTmsUrls = loadRecentTmsUrls(prefs);
		for (String url : recentTmsUrls) {
			dlg.tmsUrlChooser.addItem(url);
		}
		List<String> recentWmsUrls = loadRecentWmsUrls(prefs);
		for (String url : recentWmsUrls) {
			dlg.wmsUrlChooser.addItem(url);
		}
		// With a null argument the selection stays on the first recent URL, if there is one.
		if (customTmsUrl != null) {
			dlg.tmsUrlChooser.setSelectedItem(customTmsUrl);
		}
		if (customWmsUrl != null) {
			dlg.wmsUrlChooser.setSelectedItem(customWmsUrl);
		}
		dlg.rdbtnTMS.setSelected(type == CustomUrlType.TMS);
		dlg.rdbtnWMS.setSelected(type == CustomUrlType.WMS);
		// Window state is saved under the same key below, but only on confirm, because a cancel
		// returns before that.
		WindowPosition.loadWindowState("webmap:customURLs", dlg);
		// Because the dialog is modal, this call blocks until handleOk or handleCancel hides it.
		dlg.setVisible(true);
		CustomUrlResult result = dlg.result;
		if (result == null) {
			return null;
		}
		if (result.type == CustomUrlType.TMS) {
			// Removing then inserting at index 0 moves a repeated URL to the front: choosing b
			// from [a, b, c] gives [b, a, c], and a new URL d gives [d, a, b, c].
			recentTmsUrls.remove(result.url);
			recentTmsUrls.add(0, result.url);
			if (recentTmsUrls.size() > 10) {
				// Deletes from the end down to index 10, so an 11-entry list loses only its last
				// entry and ten remain.
				for (int i = recentTmsUrls.size() - 1; i >= 10; i--) {
					recentTmsUrls.remove(i);
				}
			}
			saveRecentTmsUrls(prefs, recentTmsUrls);
		}
		if (result.type == CustomUrlType.WMS) {
			recentWmsUrls.remove(result.url);
			recentWmsUrls.add(0, result.url);
			if (recentWmsUrls.size() > 10) {
				for (int i = recentWmsUrls.size() - 1; i >= 10; i--) {
					recentWmsUrls.remove(i);
				}
			}
			saveRecentWmsUrls(prefs, recentWmsUrls);
		}
		WindowPosition.saveWindowState("webmap:customURLs", dlg);
		return result;
	}

	/**
	 * Reads the entries under the group named webmap.customTmsURLs, subgroup list, taking each
	 * entry's Param value in iteration order. Null preferences or a missing or non-group node give
	 * an empty list.
	 */
	private static List<String> loadRecentTmsUrls(Preferences prefs) {
		List<String> result = new ArrayList<String>();
		if (prefs != null) {
			Element customUrls = prefs.getCustomData().get("webmap.customTmsURLs");
			Element list = (customUrls instanceof Group)? ((Group) customUrls).get("list") : null;
			if (list instanceof Group) {
				for (Element e : ((Group) list).getAllElements()) {
					String url = ((Param) e).value;
					result.add(url);
				}
			}
		}
		return result;
	}
	
	/**
	 * Reads from the webmap.customWmsURLs group with the same layout and empty-list fallbacks as
	 * the TMS loader.
	 */
	private static List<String> loadRecentWmsUrls(Preferences prefs) {
		List<String> result = new ArrayList<String>();
		if (prefs != null) {
			Element customUrls = prefs.getCustomData().get("webmap.customWmsURLs");
			Element list = (customUrls instanceof Group)? ((Group) customUrls).get("list") : null;
			if (list instanceof Group) {
				for (Element e : ((Group) list).getAllElements()) {
					String url = ((Param) e).value;
					result.add(url);
				}
			}
		}
		return result;
	}
	
	/**
	 * Creates the outer group and its list subgroup if they are missing, then clears the list and
	 * writes every URL as a param named by its index: "0", "1" and so on.
	 */
	private static void saveRecentTmsUrls(Preferences prefs, List<String> recentUrls) {
		if (prefs != null) {
			Group customUrls = (Group) prefs.getCustomData().get("webmap.customTmsURLs");
			if (customUrls == null) {
				customUrls = prefs.getCustomData().addGroup("webmap.customTmsURLs");
			}
			Group list = (Group) customUrls.get("list");
			if (list == null) {
				list = customUrls.addGroup("list");
			}
			list.clear();
			for (int i = 0; i < recentUrls.size(); i++) {
				list.addParam(Integer.toString(i), recentUrls.get(i));
			}
		}
	}

	/**
	 * Writes the WMS list under webmap.customWmsURLs in the same index-named layout as the TMS
	 * saver; null preferences write nothing.
	 */
	private static void saveRecentWmsUrls(Preferences prefs, List<String> recentUrls) {
		if (prefs != null) {
			Group customUrls = (Group) prefs.getCustomData().get("webmap.customWmsURLs");
			if (customUrls == null) {
				customUrls = prefs.getCustomData().addGroup("webmap.customWmsURLs");
			}
			Group list = (Group) customUrls.get("list");
			if (list == null) {
				list = customUrls.addGroup("list");
			}
			list.clear();
			for (int i = 0; i < recentUrls.size(); i++) {
				list.addParam(Integer.toString(i), recentUrls.get(i));
			}
		}
	}

	/**
	 * The TMS constructor leaves layer null; only the WMS constructor sets it, to the chosen
	 * layer's name.
	 */
	public static class CustomUrlResult {
		public final CustomUrlType type;
		public final String url;
		public final String layer;
		
		public CustomUrlResult(String tmsUrl) {
			type = CustomUrlType.TMS;
			url = tmsUrl;
			layer = null;
		}
		
		public CustomUrlResult(String wmsUrl, String layer) {
			type = CustomUrlType.WMS;
			url = wmsUrl;
			this.layer = layer;
		}
	}
	
	public static enum CustomUrlType {
		TMS,
		WMS
	}
	
	/**
	 * toString returns the display name, which the combo box shows; updateWmsLayers passes the
	 * layer title as that name.
	 */
	private static class LayerWrapper {
		public final String name;
		public final Layer layer;
		
		public LayerWrapper(String name, Layer layer) {
			this.name = name;
			this.layer = layer;
		}

		@Override
		public String toString() {
			return name;
		}
	}
	
	/**
	 * Main method for testing purposes
	 * @param args the command line arguments
	 */
	public static void main(String[] args) {
		// Runs the dialog with fresh preferences and a sample TMS template, then prints the
		// result, or null if cancelled.
		System.out.println(CustomUrlDialog.show("http://a.tile.openstreetmap.org/{z}/{x}/{y}.png", null, null, CustomUrlType.TMS, new Preferences()));
	}
}
