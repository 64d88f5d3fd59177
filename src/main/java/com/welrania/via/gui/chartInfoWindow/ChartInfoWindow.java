/*
 * Frame that stacks a replaceable settings area above a display area and fills the display from
 * whichever chart and table are currently set. Callers either use the provider constructor, which
 * pulls settings, chart and table from a ViaChartProvider, or build an empty window and call
 * setGlobalSettings, setChart and setTable. Each setter stores its inputs and rebuilds the
 * display, so the order of calls only changes how many rebuilds happen, not the final view. A
 * non-null identifier or title serves as the key for loading and saving the window's position and
 * size.
 */
package com.welrania.via.gui.chartInfoWindow;

import com.welrania.scharts.api.SChart;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaResource;
import com.welrania.via.gui.ViaChartProvider;
import com.welrania.via.gui.WindowPosition;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.LayoutStyle.ComponentPlacement;

import org.jfree.chart.JFreeChart;

public class ChartInfoWindow extends JFrame {

	private static final long serialVersionUID = 1L;

	private final ViaModel model;
	private final String windowIdentifier;

	private final JPanel settingsPanel;
	private final JPanel displayPanel;

	/**
	 * At most one of chart and sChart is non-null, because each setChart overload clears the
	 * other.
	 */
	private JFreeChart chart = null;
	private SChart sChart = null;
	private JPanel chartSettings = null;
    /**
     * The JFreeChart overload of setChart does not reset this; it is only handed on when sChart is
     * set.
     */
    private AnimatedChartExporter animatedChartExporter = null;

	/**
	 * Table state is independent of the chart state; setting one leaves the other unchanged.
	 */
	private JTable table = null;
	private JPanel tableSettings = null;


	/**
	 * Window with no model and no saved-state key; content is added later through the setters.
	 */
	public ChartInfoWindow() {
		this(null, null);
	}
	
	public ChartInfoWindow(ViaModel model) {
		this(model, null);
	}
	
	/**
	 * Lays out the settings panel at its preferred height above the display panel, which takes all
	 * remaining space, with container gaps on every side.
	 */
	public ChartInfoWindow(ViaModel model, String windowIdentifier) {
		this.model = model;
		this.windowIdentifier = windowIdentifier;
		
		settingsPanel = new JPanel();
		displayPanel = new JPanel();

		GroupLayout groupLayout = new GroupLayout(this.getContentPane());
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
						.addComponent(displayPanel, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE)
						.addComponent(settingsPanel, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE))
					.addContainerGap())
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(settingsPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(displayPanel, GroupLayout.DEFAULT_SIZE, 229, Short.MAX_VALUE)
					.addContainerGap())
		);
		// BorderLayout makes the single child added by setGlobalSettings or updateDisplay fill its
		// whole panel.
		settingsPanel.setLayout(new BorderLayout(0, 0));
		displayPanel.setLayout(new BorderLayout(0, 0));
		getContentPane().setLayout(groupLayout);

		setMinimumSize(new Dimension(500, 350));
		setPreferredSize(new Dimension(800, 600));
		setSize(new Dimension(800, 600));

		SwingUtils.addCloseMenu(this, true);

		setIconImages(ViaResource.getWindowIcons());
		
		// Saved state is loaded during construction and written back when the user starts closing
		// the window.
		if (windowIdentifier != null) {
			// Set saved position and size
			WindowPosition.loadWindowState(windowIdentifier, this);
			addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					WindowPosition.saveWindowState(windowIdentifier, ChartInfoWindow.this);
				}
			});
		}
	}

	/**
	 * Only the model is passed on, so windowIdentifier is null and the title alone acts as the
	 * saved-state key.
	 */
	public ChartInfoWindow(Window parent, final String title, final ViaChartProvider provider, ViaModel model) {
		this(model);

		setTitle(title);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		setGlobalSettings(provider.getSettingsPanel());
		setChart(provider.getChart(), null);
		setTable(provider.getDataTable(), null);

		// Centring runs before the saved state is loaded below.
		if (parent != null) {
			SwingUtils.centerFrameOnParent(this, parent);
		}
		
		if (title != null) {
			// Set saved position and size
			WindowPosition.loadWindowState(title, this);
			// Because of DISPOSE_ON_CLOSE above, windowClosed fires after the frame has been
			// disposed.
			addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosed(WindowEvent e) {
					WindowPosition.saveWindowState(title, ChartInfoWindow.this);
				}
			});
		}
	}

	/**
	 * Replaces any earlier global settings panel; passing null just empties the area.
	 */
	public void setGlobalSettings(JPanel panel) {
		settingsPanel.removeAll();
		if (panel != null) {
			settingsPanel.add(panel);
		}
	}

	/**
	 * Clears sChart so that the JFreeChart branches of updateDisplay apply. A null chart together
	 * with a table falls through to the table-only view.
	 */
	public void setChart(JFreeChart chart, JPanel settings) {
		this.chart = chart;
		sChart = null;
		this.chartSettings = settings;
		updateDisplay();
	}

	public void setChart(SChart component, JPanel settings) {
        setChart(component, settings, null);
	}

    /**
     * Clears chart so that the SChart branches apply, and stores the exporter for the SChart
     * panels.
     */
    public void setChart(SChart component, JPanel settings, AnimatedChartExporter animatedChartExporter) {
        chart = null;
        sChart = component;
        chartSettings = settings;
        this.animatedChartExporter = animatedChartExporter;
        updateDisplay();
    }

	/**
	 * A null table removes the Data view on the rebuild.
	 */
	public void setTable(JTable table, JPanel settings) {
		this.table = table;
		tableSettings = settings;
		updateDisplay();
	}

	/**
	 * Takes the first matching case in this order: chart with table, sChart with table, chart,
	 * sChart, table; with nothing set the panel stays empty. For example, setChart(sChart, null)
	 * followed by setTable(t, null) builds a tabbed SChartAndDataPanel.
	 */
	private void updateDisplay() {
		displayPanel.removeAll();
		if (chart != null && table != null) {
			displayPanel.add(new ChartAndDataPanel(chartSettings, chart, tableSettings, table, model));
		} else if (sChart != null && table != null) {
            displayPanel.add(new SChartAndDataPanel(chartSettings, sChart, animatedChartExporter, tableSettings, table, model));
		} else if (chart != null) {
			displayPanel.add(new ChartOnlyPanel(chartSettings, chart, model));
		} else if (sChart != null) {
            displayPanel.add(new SChartOnlyPanel(chartSettings, sChart, animatedChartExporter, model));
		} else if (table != null) {
			displayPanel.add(new DataOnlyPanel(tableSettings, table, model));
		}
		// Lays out the freshly added child right away, since this can run after the window is
		// already on screen.
		displayPanel.invalidate();
		displayPanel.validate();
	}

}
