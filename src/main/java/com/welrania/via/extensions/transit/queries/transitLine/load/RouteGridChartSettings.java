/*
 * Builds a settings panel for a grid chart. One combo box picks which measure the analysis shows,
 * another picks a colour gradient for the chart, and two checkboxes toggle the legend and the
 * stop-id sub-labels. The constructor creates and adds the components, then setupComponents
 * attaches listeners and fills the gradient list. The measure choice goes to the analysis through
 * setDataShown, while gradient, legend and sub-label changes go to the chart. Only the two
 * checkbox listeners also run the inherited updateChart.
 */
package com.welrania.via.extensions.transit.queries.transitLine.load;

import com.welrania.utils.swing.gradients.Gradient;
import com.welrania.utils.swing.gradients.GradientCellRenderer;
import com.welrania.via.extensions.transit.queries.transitLine.load.RouteGridAnalysis.GridChart;
import com.welrania.via.extensions.transit.queries.transitLine.load.RouteGridAnalysis.GridData;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * Tab Settings for RouteGridAnalysis
 *
 */
public class RouteGridChartSettings extends TransitRouteAnalysisSettings {
	private static final long serialVersionUID = 1L;

	/**
	 * Held as fields so that setupComponents, which runs after the constructor has built them, can
	 * attach listeners to them.
	 */
	private final JCheckBox chckbxShowLegend;
	private final JCheckBox chckbxShowIds;
	private final RouteGridAnalysis analysis;
	private final GridChart chart;
	private final JComboBox<String> dataChooser;
	private final JComboBox<Gradient> colorsChooser;
	
	/**
	 * Create the panel.
	 */
	public RouteGridChartSettings(RouteGridAnalysis analysis, GridChart chart) {
		this.analysis = analysis;
		this.chart = chart;

		JLabel lblShow = new JLabel("Show:");
		add(lblShow);
		dataChooser = new JComboBox<>();
		lblShow.setLabelFor(dataChooser);
		dataChooser.setModel(new DefaultComboBoxModel<>(new String[]{	"# Entering",
																		"# Leaving",
																		"# Departing",
																		"% Capacity used"}));
		add(dataChooser);
		
		JLabel lblColorScheme = new JLabel("Color Scheme:");
		add(lblColorScheme);
		colorsChooser = new JComboBox<>();
		lblColorScheme.setLabelFor(colorsChooser);
		
		add(colorsChooser);
		
		chckbxShowLegend = new JCheckBox("Show Legend", true);
		chckbxShowLegend.setOpaque(false);
		add(chckbxShowLegend);
		
		chckbxShowIds = new JCheckBox("Show Stop Ids", true);
		chckbxShowIds.setOpaque(false);
		add(chckbxShowIds);
		
		// Must run last, because its listeners read dataChooser, colorsChooser and the checkboxes,
		// which are all assigned above.
		setupComponents();
	}
	
	private void setupComponents() {
		dataChooser.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// The index follows the model order: 0 "# Entering" maps to COUNT_BOARDING, 1 "#
				// Leaving" to COUNT_ALIGHTING, 2 to COUNT_DEPARTURE and 3 "% Capacity used" to
				// DEPARTURE_LOAD. Any other index changes nothing.
				switch (dataChooser.getSelectedIndex()) {
					case 0:
						analysis.setDataShown(GridData.COUNT_BOARDING);
						break;
					case 1:
						analysis.setDataShown(GridData.COUNT_ALIGHTING);
						break;
					case 2:
						analysis.setDataShown(GridData.COUNT_DEPARTURE);
						break;
					case 3:
						analysis.setDataShown(GridData.DEPARTURE_LOAD);
						break;
				}					
			}
		});
		
		chckbxShowLegend.addActionListener(e -> {
			chart.setShowLegend(chckbxShowLegend.isSelected());
			updateChart.run();
		});
		chckbxShowIds.addActionListener(e -> {
			chart.setShowSublabels(chckbxShowIds.isSelected());
			updateChart.run();
		});
		
		colorsChooser.setRenderer(new GradientCellRenderer());
		// Registered before any item is added. With the default model, adding the first item to an
		// empty combo box selects it and fires this listener, so the chart receives the first
		// gradient during construction.
		colorsChooser.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Gradient gradient = (Gradient) colorsChooser.getSelectedItem();
				chart.setColors(gradient.getColors(),
								gradient.getFractions());
			}
		});
		// Each Gradient pairs colours with fractions of the same length, rising from 0 to 1. Here
		// blue sits at 0, red at 0.5 and yellow at 1.
		colorsChooser.addItem(new Gradient(new Color[] {Color.blue, Color.red, Color.yellow},
													   new double[] {0,0.5,1}));
		colorsChooser.addItem(new Gradient(new Color[] {Color.green, Color.yellow, Color.red},
													   new double[] {0,0.5,1}));
		colorsChooser.addItem(new Gradient(new Color[] {Color.blue, Color.white, Color.red},
													   new double[] {0,0.5,1}));
		// Five stops: blue at 0, red at 0.3, yellow at 0.6, green at 0.9 and white at 1.0. The
		// last band, from 0.9 to 1.0, is narrower than the others.
		colorsChooser.addItem(new Gradient(new Color[] {Color.blue, Color.red, Color.yellow, Color.green, Color.white},
													   new double[] {0,0.3,0.6, 0.9, 1.0}));
		colorsChooser.addItem(new Gradient(new Color[] {Color.white, Color.black},
													   new double[] {0,1.0}));
		
	}
	
}
