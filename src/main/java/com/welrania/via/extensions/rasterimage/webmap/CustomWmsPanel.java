/*
 * Editor card for one custom WMS style: name, server URL, a layer chooser filled from the server's
 * capabilities, and attribution. URL edits go through a 500 ms debouncer, while pressing Enter
 * reloads at once. Either way, updateWmsLayers fetches the capabilities on a new background thread
 * and hands the layer list back to the event thread. A generation counter lets only the latest
 * request fill the chooser. Choosing a layer stores the URL and the layer name into the style, and
 * the name field writes to the style on each edit.
 */
package com.welrania.via.extensions.rasterimage.webmap;

import com.welrania.utils.swing.Debouncer;
import com.welrania.utils.swing.lists.NameListCellRenderer;
import com.welrania.utils.swing.textfields.TextChangeListener;

import java.awt.Dimension;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.geotools.ows.wms.Layer;
import org.geotools.ows.wms.WMSCapabilities;
import org.geotools.ows.wms.WebMapServer;
import org.jdesktop.swingx.JXBusyLabel;

public class CustomWmsPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	private static final Logger log = LogManager.getLogger(CustomWmsPanel.class);
	private final CustomWmsMapStyle customStyle;
	private final JTextField name;
	private final JTextField wmsUrl;
	private final JTextField attribution;
	private final JComboBox<Layer> wmsLayerChooser;
	private boolean layersUpdating = false;
	/**
	 * Each load increments this counter. A result is applied only if its captured value still
	 * matches. Example: requests 1 and 2 start and 2 fills the list; when 1 returns it sees 2 != 1
	 * and is dropped.
	 */
	private final AtomicInteger loadGeneration = new AtomicInteger();
	private final JXBusyLabel lblBusy;
	private final Debouncer<String> debouncer;
	
	public CustomWmsPanel(CustomWmsMapStyle customStyle) {
		this.customStyle = customStyle;
		// Every URL edit calls the debouncer with the same key and a 500 delay, so a burst of
		// keystrokes can be merged into one reload.
		debouncer = new Debouncer<>(() -> {
			updateWmsLayers();
		}, 500);
		
		name = new JTextField(customStyle.getName());
		wmsUrl = new JTextField();
		wmsLayerChooser = new JComboBox<>();
		// Layers are shown by title, but the style stores their name.
		wmsLayerChooser.setRenderer(new NameListCellRenderer(item -> ((Layer) item).getTitle()));
		attribution = new JTextField(customStyle.getAttribution());

		JLabel lblName = new JLabel("Name:");
		JLabel lblUrl = new JLabel("URL:");
		JLabel lblLayer = new JLabel("Layer:");
		JLabel lblAttribution = new JLabel("Attribution:");
		lblBusy = new JXBusyLabel(new Dimension(16,16));
		
		TextChangeListener.listenOn(wmsUrl, () -> {
			debouncer.call("wms");
		});
		
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(groupLayout.createSequentialGroup()
				.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(lblName)
						.addComponent(lblLayer)
						.addComponent(lblUrl)
						.addComponent(lblAttribution))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(name, 0, 514, Short.MAX_VALUE)
						.addGroup(groupLayout.createSequentialGroup()
								.addComponent(wmsLayerChooser, 0, 300, Short.MAX_VALUE)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(lblBusy, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addComponent(wmsUrl, 0, 300, Short.MAX_VALUE)
						.addComponent(attribution, 0, 300, Short.MAX_VALUE)));
		groupLayout.setVerticalGroup(groupLayout.createSequentialGroup()
				.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(lblName)
						.addComponent(name, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(lblUrl)
						.addComponent(wmsUrl, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
						.addComponent(lblLayer)
						.addComponent(wmsLayerChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(lblBusy, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(lblAttribution)
						.addComponent(attribution, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)));
		setLayout(groupLayout);
		
		wmsUrl.addActionListener(e -> {
			updateWmsLayers();
		});
		
		// The text listener is already attached here, so restoring the saved URL starts a layer
		// load as the panel is built.
		wmsUrl.setText(customStyle.getUrl());
		
		// Selection changes, including those caused while a reload removes and adds items, reach
		// storeSettings.
		wmsLayerChooser.addActionListener(e -> {
			storeSettings();
		});
		
		TextChangeListener.listenOn(name, () -> this.customStyle.setName(name.getText()));
	}
	
	/**
	 * The style's URL is written only here, together with the layer, so in this panel typing a URL
	 * alone does not change the style's URL.
	 */
	private void storeSettings() {
		if (layersUpdating == false) {
			customStyle.setUrl(wmsUrl.getText());
			Layer selected = (Layer) wmsLayerChooser.getSelectedItem();
			// the selection is empty while the layer list is being rebuilt
			if (selected != null) {
				customStyle.setLayer(selected.getName());
			}
		}
	}
	
	private void updateWmsLayers() {
		lblBusy.setBusy(true);
		// The URL text, the generation and the chosen layer name are captured on the event thread
		// before the worker starts, so the worker does not read the text field.
		String address = wmsUrl.getText();
		final int generation = loadGeneration.incrementAndGet();
		// This is captured before the rebuild because adding items can fire storeSettings and
		// overwrite the style's layer with the first item.
		String selectedLayerName = customStyle.getLayer();
		Runnable r = new Runnable() {
			public void run() {
				try {
					// Malformed text such as an empty field makes new URL throw, and the
					// capabilities request can fail on network errors; both cases land in the
					// catch block.
					URL url = new URL(address);
					WebMapServer wms = new WebMapServer(url);
					WMSCapabilities capabilities = wms.getCapabilities();
					List<Layer> layers = capabilities.getLayerList();
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							if (generation != loadGeneration.get()) {
								return;
							}
							Layer selectedLayer = null;
							wmsLayerChooser.removeAllItems();
							for (Layer l : layers) {
								wmsLayerChooser.addItem(l);
								System.out.println(l.getTitle() + "  " + l.getName());
								// Matching is by layer name. If nothing matches, the chooser keeps
								// whatever selection adding the items produced.
								if (selectedLayerName != null && selectedLayerName.equals(l.getName())) {
									selectedLayer = l;
								}
							}
							if (selectedLayer != null) {
								wmsLayerChooser.setSelectedItem(selectedLayer);
							}
							lblBusy.setBusy(false);
						}
					});
				}
				catch (Exception e) {
					// A failed load logs a warning and stops the spinner, and the chooser keeps
					// its previous items.
					log.warn("Could not connect to wms (" + address + "): " + e);
					lblBusy.setVisible(false);
					lblBusy.setBusy(false);
				}
			}
		};
		// Each request runs on its own new thread. Overlapping requests are not cancelled; the
		// generation check drops stale results.
		new Thread(r, "updateWmsLayers").start();
	}
}
