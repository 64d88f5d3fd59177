/*
 * Swing panel that lets the user choose the coordinate system and map style of a WebMapLayer, open
 * its setup dialog and jump to an address. Choices go straight to the layer through listeners.
 * updateControls and updateMapStyles copy the layer's state back into the widgets and raise
 * isUpdating while they do it, so the style listener does not echo the change to the layer. The
 * style list is rebuilt from the registry whenever WebMapStyle entries change. Address search
 * geocodes on a background thread and posts the first match as a query result.
 */
package com.welrania.via.extensions.rasterimage.webmap;

import com.welrania.utils.geotools.CoordinateTransformationFactory;
import com.welrania.utils.swing.JIconButton;
import com.welrania.utils.swing.lists.NameListCellRenderer;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaView;
import com.welrania.via.app.preferences.Preferences.KnownCrs;
import com.welrania.via.extensions.rasterimage.webmap.query.geocode.GeocodeQueryResult;
import com.welrania.via.extensions.rasterimage.webmap.query.geocode.Geocoder;
import com.welrania.via.gui.CrsChooser;
import com.welrania.via.gui.icons.DefaultViaIcons;

import java.awt.geom.Rectangle2D;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXSearchField;
import org.jdesktop.swingx.JXSearchField.SearchMode;
import org.locationtech.jts.geom.Coordinate;

class SettingsPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	
	private final WebMapLayer layer;
	private final ViaModel model;

	private final JIconButton btnSetup;
	private JComboBox<WebMapStyle> styleChooser;
	private JXSearchField searchAddress;
	
	private final CrsChooser crsChooser;
	
	/**
	 * True while the panel fills its own widgets; changing the combo box items or selection fires
	 * action events, and the style listener ignores those during this time.
	 */
	private boolean isUpdating = false;

	/**
	 * Created on the first press of the setup button and reused afterwards.
	 */
	private WebMapSetupDialog setupDialog = null;
	
	SettingsPanel(WebMapLayer layer, ViaModel model) {
		this.layer = layer;
		// The registry, view and query results come from the layer's model; the model argument is
		// passed only to the CrsChooser.
		this.model = layer.getModel();
		
		JLabel lblCrs = new JLabel("CRS:");;
		lblCrs.setToolTipText("The coordinate system of your data");
		btnSetup = new JIconButton(DefaultViaIcons.GEAR_24);
		btnSetup.addActionListener(e -> {
			if (setupDialog == null) {
				setupDialog = new WebMapSetupDialog(layer);
			}
			setupDialog.show();
		});
		
		crsChooser = new CrsChooser(model, false);
		crsChooser.addActionListener(e -> {
			layer.setCRS(crsChooser.getKnownCrs());
		});
		
		// Shows EPSG:4326 (WGS 84) in the chooser when the layer has no CRS yet.
		KnownCrs crs = layer.getCrs();
		if (crs == null) {
			crsChooser.setCrs(CoordinateTransformationFactory.findCRS("EPSG:4326"));
		} else {
			crsChooser.setCrs(crs);
		}

		JLabel lblMap = new JLabel("Map:");
		styleChooser = new JComboBox<>();
		styleChooser.setRenderer(new NameListCellRenderer(item -> ((WebMapStyle)item).getName()));
		styleChooser.addActionListener(e -> {
			if (isUpdating) {
				return;
			}
			
			WebMapStyle style = (WebMapStyle) styleChooser.getSelectedItem();
			layer.setMapStyle(style);
		});
		
		updateMapStyles();

		// Rebuilds the list whenever the registry's WebMapStyle entries change, so styles
		// registered later also appear.
		this.model.registry().addRegistryListener(e -> updateMapStyles(), WebMapStyle.class);
		
		searchAddress = new JXSearchField();
		searchAddress.setPrompt("Go to Address");
		searchAddress.setColumns(10);

		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
					.addComponent(searchAddress, 0, 100, Short.MAX_VALUE)
					.addGroup(groupLayout.createSequentialGroup()
						.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
							.addComponent(lblCrs)
							.addComponent(lblMap))
						.addPreferredGap(ComponentPlacement.RELATED)
						.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addGroup(groupLayout.createSequentialGroup()
									.addComponent(styleChooser, 0, 100, Short.MAX_VALUE)
									.addComponent(btnSetup, GroupLayout.PREFERRED_SIZE, 32, GroupLayout.PREFERRED_SIZE))
								.addComponent(crsChooser, 0, 100, Short.MAX_VALUE))))
				.addContainerGap()
		);
		groupLayout.setVerticalGroup(
			groupLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(groupLayout.createParallelGroup(Alignment.CENTER)
					.addComponent(lblCrs)
					.addComponent(crsChooser, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(ComponentPlacement.RELATED)
				.addGroup(groupLayout.createParallelGroup(Alignment.CENTER)
					.addComponent(lblMap)
					.addComponent(styleChooser, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
					.addComponent(btnSetup, GroupLayout.PREFERRED_SIZE, 32, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(ComponentPlacement.RELATED)
				.addComponent(searchAddress, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(ComponentPlacement.RELATED)
				.addContainerGap(10, 20)
			);
		setLayout(groupLayout);
		
		setupComponents();
	}
	
	/**
	 * Refills the chooser from the registry and reselects the layer's current style by identity
	 * (==). If that style is not among them, index 0 is selected in the chooser only, because
	 * isUpdating keeps the listener from passing it to the layer.
	 */
	void updateMapStyles() {
		isUpdating = true;
		WebMapStyle mapStyle = layer.getMapStyle();
		boolean restored = false;
		
		styleChooser.removeAllItems();
		for (WebMapStyle style : model.registry().findAll(WebMapStyle.class)) {
			styleChooser.addItem(style);
			if (style == mapStyle) {
				styleChooser.setSelectedItem(style);
				restored = true;
			}
		}
		
		if (!restored) {
			styleChooser.setSelectedIndex(0);
		}
		
		isUpdating = false;
	}
	
	/**
	 * Copies the layer's current CRS and style into the widgets; only the style listener is muted
	 * by isUpdating, since the CRS listener does not check it.
	 */
	void updateControls() {
		isUpdating = true;
		KnownCrs crs = layer.getCrs();
		crsChooser.setCrs(crs);
		
		WebMapStyle mapStyle = layer.getMapStyle();
		styleChooser.setSelectedItem(mapStyle);
		
		isUpdating = false;
	}

	private void setupComponents() {
		searchAddress.setSearchMode(SearchMode.REGULAR);
		
		searchAddress.addActionListener(e -> {
			gotoAddress(searchAddress.getText());
		});
	}

	/**
	 * The centre of the visible view is converted to WGS 84 and passed as the geocoder's
	 * proximity. Only the first result is used, converted back into layer coordinates.
	 */
	private void gotoAddress(String address) {
		ViaView view = model.getView();
		Rectangle2D rect = view.getVisibleRect();
		Coordinate centerC = new Coordinate();
		layer.convertToWgs84(rect.getCenterX(), rect.getCenterY(), centerC);

		Geocoder geocoder = new Geocoder();
		geocoder.setQuery(address);
		geocoder.setProximity(centerC.x, centerC.y);
		
		// Runs on a background thread; the result is handled on the Swing event thread.
		new Thread(() -> {
			// The geocoder runs on its own thread so the network call does not block the Swing
			// event thread.
			List<Geocoder.Result> results = geocoder.execute();
			SwingUtilities.invokeLater(() -> {
				Geocoder.Result r = !results.isEmpty() ? results.get(0) : null;
				if (r != null) {
					double lon = r.lon;
					double lat = r.lat;
					
					Coordinate cc = new Coordinate();
					layer.convertFromWgs84(lon, lat, cc);
					String desc = r.address;
					// The converted coordinates are narrowed to float for GeocodeQueryResult.
					model.queryResults().addQueryResult(new GeocodeQueryResult(model, address, (float)cc.x, (float)cc.y, desc));
				}
			});
		}).start();
	}

	public void dispose() {
		crsChooser.dispose();
	}
	
}
