/*
 * Swing panel for reassigning car count stations to links of a chosen network. Start copies every
 * station of the selected counts layer into the shared newCounts, keyed by either its original
 * link id or an empty id. The prev and next buttons then step through the stations with loadCount,
 * which re-files the current station under the link id typed or queried into the link field. Each
 * step also zooms the view to the station and refills a 24-hour bar chart. Edits to the link field
 * redraw the highlights through the parent layer, but only after Start has loaded a station.
 */
package com.welrania.via.extensions.countsEditor.layer;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.IdCache;
import com.welrania.utils.data.coords.Coord;
import com.welrania.utils.swing.JIconButton;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaResource;
import com.welrania.via.data.NetworkDataset;
import com.welrania.via.extensions.carcounts.data.Count;
import com.welrania.via.extensions.carcounts.data.CountImpl;
import com.welrania.via.extensions.carcounts.data.CountsImpl;
import com.welrania.via.extensions.carcounts.layer.CarCountsLayer;
import com.welrania.via.gui.QueryMouseButton;
import com.welrania.via.gui.SmallToolbarButtonUI;
import com.welrania.via.layers.Layer;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.layers.network.NetworkLayerImpl;
import com.welrania.via.queries.DefaultQueryMouseHandler;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.data.category.DefaultCategoryDataset;

public class SettingsPanel extends JPanel {
	/**
	 * Used only to report a station that could not be found in newCounts under the id it was last
	 * stored with.
	 */
	private static final Logger log = Logger.getLogger( SettingsPanel.class );
	private static final long serialVersionUID = 1L;
	private final ViaModel model;
	private JTextField infoLink;
	private JLabel lblCounts;
	private JComboBox<CarCountsLayerWrapper> countsChooser;
	private JLabel lblNetwork;
	private JComboBox<NetworkLayerWrapper> networkChooser;
	private JButton btnStart;
	private JCheckBox chckbxClearLinks;
	private JLabel infoName;
	private JIconButton btnQuery;
	private JButton prevButton;
	private JButton nextButton;
	private JLabel lblCnt;

	//model state
	private List<TmpCountData> editingCounts = null;
	/**
	 * The network picked in the chooser; links typed into the field are looked up here.
	 */
	private NetworkLayer referenceNetwork = null;
	/**
	 * The layer showing the counts layer's own network dataset, or null if no layer shows it; used
	 * to find each station's original link.
	 */
	private NetworkLayer oldNetwork = null;
	/**
	 * Index into editingCounts of the station on screen; -1 until the first loadCount, which also
	 * means there is nothing to save yet.
	 */
	private int editIdx = -1;
	/**
	 * Created together with the chart in startEditing, so populateChart does nothing before Start.
	 */
	private DefaultCategoryDataset dataset = null;

	//mostly from parent for convenience
	private final CountsImpl newCounts;
	private final CountsEditorLayer layer;
	private ChartPanel chartPanel;

	/**
	 * Builds the two nested group layouts: selectors and Start on top, and below them a panel with
	 * the per-station editor and chart.
	 */
	SettingsPanel( ViaModel model, CountsImpl newCounts, CountsEditorLayer layer ){
		this.model = model;
		this.newCounts = newCounts;
		this.layer = layer;

		JLabel lblReassignLinksTo = new JLabel("Re-assign links:");
		
		lblCounts = new JLabel("Counts:");
		
		lblNetwork = new JLabel("Network:");
		
		btnStart = new JButton("Start");
		
		networkChooser = new JComboBox<>();
		
		countsChooser = new JComboBox<>();
		
		chckbxClearLinks = new JCheckBox("Clear links", true);

		// Holds the per-station widgets; the outer layout gives it a preferred height of 252.
		JPanel panel = new JPanel();
		panel.setOpaque(false);
		
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.TRAILING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
						.addComponent(panel, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 173, Short.MAX_VALUE)
						.addComponent(lblReassignLinksTo, Alignment.LEADING)
						.addGroup(Alignment.LEADING, groupLayout.createSequentialGroup()
							.addComponent(btnStart)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(chckbxClearLinks)
						)
						.addGroup(Alignment.LEADING, groupLayout.createSequentialGroup()
							.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addComponent(lblNetwork)
								.addComponent(lblCounts)
							)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addComponent(countsChooser, 0, 110, Short.MAX_VALUE)
								.addComponent(networkChooser, 0, 110, Short.MAX_VALUE)
							)
						)
					)
					.addContainerGap()
				)
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(lblReassignLinksTo)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblCounts)
						.addComponent(countsChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblNetwork)
						.addComponent(networkChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(btnStart)
						.addComponent(chckbxClearLinks)
					)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(panel, GroupLayout.PREFERRED_SIZE, 252, GroupLayout.PREFERRED_SIZE)
					.addContainerGap()
				)
		);

		JLabel lblName = new JLabel("Name:");
		JLabel lblLink = new JLabel("Link:");
		infoName = new JLabel("infoName");
		infoLink = new JTextField();
		infoLink.setColumns(10);
		btnQuery = new JIconButton( ViaResource.getIcon("images/query_24.png" ) );
		btnQuery.setUI( new SmallToolbarButtonUI() );
		btnQuery.setBorder(new EmptyBorder(2, 2, 2, 2));

		// Starts without a chart; startEditing attaches one once the dataset exists.
		chartPanel = new ChartPanel(null);

		prevButton = new JButton("<");
		nextButton = new JButton(">");
		// Navigation stays off until Start has filled editingCounts, since loadCount reads that
		// list.
		prevButton.setEnabled(false);
		nextButton.setEnabled(false);
		lblCnt = new JLabel("-");
		lblCnt.setHorizontalAlignment(SwingConstants.CENTER);

		GroupLayout gl_panel = new GroupLayout(panel);
		gl_panel.setHorizontalGroup(
			gl_panel.createParallelGroup(Alignment.TRAILING)
				.addGroup(gl_panel.createSequentialGroup()
					.addContainerGap()
					.addGroup(gl_panel.createParallelGroup(Alignment.LEADING)
						.addGroup(gl_panel.createSequentialGroup()
							.addGroup(gl_panel.createParallelGroup(Alignment.LEADING)
								.addComponent(lblLink)
								.addComponent(lblName)
							)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addGroup(gl_panel.createParallelGroup(Alignment.LEADING)
								.addComponent(infoLink, GroupLayout.DEFAULT_SIZE, 116, Short.MAX_VALUE)
								.addComponent(infoName, GroupLayout.DEFAULT_SIZE, 116, Short.MAX_VALUE)
							)
							.addComponent(btnQuery, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
						)
						.addGroup(gl_panel.createSequentialGroup()
							.addComponent(prevButton, GroupLayout.PREFERRED_SIZE, 55, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(lblCnt, GroupLayout.DEFAULT_SIZE, 49, Short.MAX_VALUE)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(nextButton, GroupLayout.PREFERRED_SIZE, 55, GroupLayout.PREFERRED_SIZE)
						)
						.addComponent(chartPanel, GroupLayout.DEFAULT_SIZE, 171, Short.MAX_VALUE)
					)
					.addContainerGap()
				)
		);
		gl_panel.setVerticalGroup(
			gl_panel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_panel.createSequentialGroup()
					.addContainerGap()
					.addGroup(gl_panel.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblName)
						.addComponent(infoName)
					)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(gl_panel.createParallelGroup(Alignment.LEADING)
						.addGroup(gl_panel.createParallelGroup(Alignment.BASELINE)
							.addComponent(lblLink)
							.addComponent(infoLink, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						)
						.addComponent(btnQuery, GroupLayout.PREFERRED_SIZE, 24, GroupLayout.PREFERRED_SIZE)
					)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(chartPanel, GroupLayout.DEFAULT_SIZE, 149, Short.MAX_VALUE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(gl_panel.createParallelGroup(Alignment.BASELINE)
						.addComponent(prevButton)
						.addComponent(nextButton)
						.addComponent(lblCnt)
					)
					.addContainerGap()
				)
		);

		panel.setLayout(gl_panel);
		setLayout(groupLayout);

		setupComponents();
	}

	private void setupComponents(){
		// The lambdas read editIdx when clicked, so each press moves one step from the station on
		// screen.
		btnStart.addActionListener( (e) -> startEditing() );
		prevButton.addActionListener( (e) -> loadCount( editIdx-1 ) );
		nextButton.addActionListener( (e) -> loadCount( editIdx+1 ) );

		// Choosers are filled once here; layers added to the model later do not appear.
		for( CarCountsLayer layer : this.model.getAllLayers(CarCountsLayer.class) ){
			countsChooser.addItem( new CarCountsLayerWrapper(layer) );
		}
		for( NetworkLayerImpl layer : this.model.getAllLayers(NetworkLayerImpl.class) ){
			networkChooser.addItem( new NetworkLayerWrapper(layer) );
		}
		// Text set by typing, by the link query or by loadCount all lands here and refreshes the
		// highlights.
		this.infoLink.getDocument().addDocumentListener(new DocumentListener(){
			@Override
			public void insertUpdate( DocumentEvent e ){
				update();
			}

			@Override
			public void removeUpdate( DocumentEvent e ){
				update();
			}

			@Override
			public void changedUpdate( DocumentEvent e ){
				update();
			}

			private void update(){
				updateHighlights();
			}

		});
	}

	/**
	 * With no network selected nothing happens. With a network but no counts layer, only
	 * referenceNetwork and the parent's network are set.
	 */
	private void startEditing() {
		Object o = networkChooser.getSelectedItem();
		if( o instanceof NetworkLayerWrapper ){
			this.referenceNetwork = ((NetworkLayerWrapper)o).layer;
			this.layer.network = this.referenceNetwork;

			o = countsChooser.getSelectedItem();
			if( o instanceof CarCountsLayerWrapper ){
				//disable the selectors
				lblCounts.setEnabled(false);
				lblNetwork.setEnabled(false);
				countsChooser.setEnabled(false);
				networkChooser.setEnabled(false);
				btnStart.setEnabled(false);
				chckbxClearLinks.setEnabled(false);
				//enable the navigation buttons
				nextButton.setEnabled(true);
				prevButton.setEnabled(true);
				//get the selected layer
				CarCountsLayer layer = ((CarCountsLayerWrapper)o).layer;
				this.editingCounts = new ArrayList<>();
				// Matched by dataset identity, so a null result leaves the original-link highlight
				// empty.
				this.oldNetwork = findNetworkLayer(layer.getNetworkDataSet());
				boolean clearLinks = chckbxClearLinks.isSelected();

				//collect all real volume data
				for( CarCountsLayer.CountStationData data : layer.getCountData().values() ){
					// With Clear links ticked each station starts with an empty new id; otherwise
					// it keeps its original link id.
					String id = clearLinks ? "" : data.linkId.toString();
					TmpCountData c = new TmpCountData( data.linkId, data.coordinate, data.name, data.realVolumes );
					c.newLinkId = id;
					this.editingCounts.add(c);
					// The initial entry in newCounts is filed under that starting id with all
					// hourly volumes, so loadCount can later remove it by the same id.
					CountImpl cntImpl = new CountImpl( IdCache.get(Id.create(id)), data.name, data.coordinate );
					for( Entry<Integer,Double> e : data.realVolumes.entrySet() ){
						cntImpl.addVolume( e.getKey(), e.getValue() );
					}
					this.newCounts.addCount( cntImpl );
				}

				//setup link query and chart - sets up this.dataset
				LinkQuery queryHandler = new LinkQuery( infoLink, this.referenceNetwork );
				DefaultQueryMouseHandler qml = new DefaultQueryMouseHandler( this.model, queryHandler );
				qml.setAllowDrag(false);
				model.registry().register( new QueryMouseButton(qml,btnQuery) );
				this.dataset = new DefaultCategoryDataset();
				JFreeChart chart = ChartFactory.createBarChart(
					"", // chart title
					"Hour", // domain axis label
					"# vehicles", // range axis label
					this.dataset, // data
					PlotOrientation.VERTICAL, // orientation
					false, // include legend
					false, // include tooltips?
					false // include URLs?
				);
				CategoryPlot plot = chart.getCategoryPlot();
				CategoryAxis  catAxis = new CategoryAxis("Hour");
				catAxis.setTickLabelFont(new Font("SansSerif", Font.PLAIN, 9));
				catAxis.setCategoryMargin( 0.2D );
				plot.setDomainAxis(catAxis);
				ValueAxis  errorAxis = new NumberAxis("# vehicles");
				// The range is fixed rather than auto-scaled, so bars keep the same scale from
				// station to station; hours above 7000 are cut at the top.
				errorAxis.setRange(0, 7000);
				plot.setRangeAxis(0, errorAxis);

				// set background
				chart.setBackgroundPaint(new Color(1f, 1f, 1f, 1f));
				chartPanel.setChart(chart);


				//setup renderer
				BarRenderer renderer = (BarRenderer) plot.getRenderer();
				renderer.setItemMargin( 0.10D );
				renderer.setShadowVisible(false);
				renderer.setBarPainter(new StandardBarPainter());

				//load first item
				loadCount( 0 );
			}
		}
	}

	/**
	 * Saves the station on screen, then moves to idx if it is in range. At the last of 5 stations
	 * (editIdx 4), pressing > saves the edit, finds idx 5 out of range and stays on station 5.
	 */
	private void loadCount( int idx ){
		//store the edited link of the current count
		if( editIdx >= 0 ){
			// The station is taken out under its previous new id and stored again under the
			// field's current text, so each station keeps one entry that follows the edits.
			TmpCountData c = editingCounts.get(this.editIdx);
			Count count = this.newCounts.getCounts().remove( Id.create(c.newLinkId) );
			// An empty previous id skips the error.
			if( count == null && !c.newLinkId.isEmpty() ){
				log.error( "Could not replace count data with old-link " + c.newLinkId );
			}
			// Whatever the field holds becomes the new id; it is not checked against the network
			// here.
			c.newLinkId = infoLink.getText();
			CountImpl cntImpl = new CountImpl( IdCache.get(Id.create(c.newLinkId)), c.name, c.coord );
			for( Entry<Integer,Double> e : c.volumes.entrySet() ){
				cntImpl.addVolume( e.getKey(), e.getValue() );
			}
			this.newCounts.addCount( cntImpl );
		}
		// The save above runs before this check, so the bound-hitting button still commits the
		// edit.
		if( idx < 0 || idx >= this.editingCounts.size() ){
			return;
		}
		//update model state
		this.editIdx = idx;

		this.lblCnt.setText( (this.editIdx+1) + "/" + this.editingCounts.size() );
		TmpCountData c = this.editingCounts.get( this.editIdx );

		//update display
		this.infoName.setText( c.name );
		this.infoLink.setText( c.newLinkId );
		updateHighlights();

		//zoom to the count location
		if( c.coord != null ){
			float x = (float)c.coord.getX();
			float y = (float)c.coord.getY();
			// The zoom box half-size is 1/500 of the network width: a network 50000 units wide
			// gives d = 100 and a 200 by 200 box around the station.
			float d = (this.referenceNetwork.getExtent().maxX - this.referenceNetwork.getExtent().minX)/500.F;
			model.getView().zoomTo(x-d, y-d, x+d, y+d);
		}
		//fill chart
		populateChart( c );
	}

	/**
	 * Plots one bar per hour from 0 to 23. Hours missing from the map show as 0, and keys outside
	 * that range are not plotted.
	 */
	private void populateChart( TmpCountData c ){
		if( this.dataset == null ){
			return;
		}
		// Cleared first so bars from the previous station do not linger.
		this.dataset.clear();
		for (int hour = 0; hour < 24; hour++) {
			Double real = c.volumes.get(hour);
			double realV = 0D;
			if( real != null ){
				realV = real;
			}
			this.dataset.addValue(realV, "real", Integer.toString(hour));
		}
	}

	/**
	 * Passes three things to the parent layer: the original link from oldNetwork, the link in the
	 * reference network whose id matches the field text, and the station coordinate.
	 */
	private void updateHighlights(){
		if( this.editingCounts == null || this.editIdx < 0 ){
			return;
		}
		TmpCountData c = this.editingCounts.get(this.editIdx);
		this.layer.setHighlights(
			this.oldNetwork == null ? null : this.oldNetwork.getLink(c.originalLinkId),
			this.referenceNetwork.getLink(Id.create(infoLink.getText())),
			c.coord
		);
	}

	/**
	 * Scans the model's layers and returns the first network layer backed by exactly this dataset
	 * object, or null if there is none.
	 */
	private NetworkLayer findNetworkLayer( NetworkDataset dataset ){
		for( Layer layer : this.model.getLayers() ){
			if( layer instanceof NetworkLayerImpl ){
				NetworkLayerImpl nl = (NetworkLayerImpl)layer;
				if( nl.getNetworkDataset() == dataset ){
					return nl;
				}
			}
		}
		return null;
	}

	/**
	 * One station's data taken from the counts layer at Start; only newLinkId changes, tracking
	 * the id it is currently filed under in newCounts.
	 */
	private static class TmpCountData {
		private final Id originalLinkId;
		private final Coord coord;
		private final String name;
		private final Map<Integer,Double> volumes;
		/**
		 * Set in startEditing before the first loadCount, so loadCount never reads it as null.
		 */
		String newLinkId = null;
		TmpCountData( Id originalLinkId, Coord coord, String name, Map<Integer,Double> volumes ){
			this.originalLinkId = originalLinkId;
			this.coord = coord;
			this.name = name;
			this.volumes = volumes;
		}
	}

	/**
	 * Lets the counts chooser list layers by their names through toString.
	 */
	private static class CarCountsLayerWrapper {
		private final CarCountsLayer layer;
		CarCountsLayerWrapper( CarCountsLayer layer ){
			this.layer = layer;
		}
		@Override
		public String toString(){
			return layer.getName();
		}
	}

	/**
	 * Same as the counts wrapper, for the network chooser.
	 */
	private static class NetworkLayerWrapper {
		private final NetworkLayer layer;
		NetworkLayerWrapper( NetworkLayer layer ){
			this.layer = layer;
		}
		@Override
		public String toString(){
			return layer.getName();
		}
	}
}
