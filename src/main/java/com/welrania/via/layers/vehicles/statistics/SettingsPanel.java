/*
 * Swing panel holding the controls for the vehicle statistics charts: an analysis chooser, a
 * vehicle filter with an exclude checkbox, and a time range slider. A chosen analysis goes
 * straight to the chart through setSelectedAnalysis. Filter and range changes are routed through
 * two SingleThreadUpdater instances, which call updateFilter or updateRange with the controls'
 * values read when they run. Analyses are added from outside with addAnalysis, and triggerUpdate
 * pushes both filter and range without any control changing.
 */
package com.welrania.via.layers.vehicles.statistics;

import com.welrania.utils.swing.lists.NameListCellRenderer;
import com.welrania.via.ViaModel;
import com.welrania.via.data.idSets.IdSet;
import com.welrania.via.data.idSets.MatchAllIdSet;
import com.welrania.via.utils.SingleThreadUpdater;
import com.welrania.via.utils.TimeRangeSlider;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle.ComponentPlacement;

class SettingsPanel extends JPanel
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Lets the combo box show each analysis by name via toString, since analysisChooser has no
	 * custom renderer.
	 */
	private static class AnalysisWrapper
	{
		VehicleStatisticAnalysis analysis;
		
		public AnalysisWrapper(VehicleStatisticAnalysis analysis)
		{
			this.analysis = analysis;
		}
		
		@Override
		public String toString()
		{
			return analysis.getName();
		}
	}
	
	private static final int TIMESTEPS_PER_HOUR = 12;
	/**
	 * Slider step in seconds: 3600 / 12 = 300, i.e. five-minute steps.
	 */
	private static final int TIME_RESOLUTION = 3600 / TIMESTEPS_PER_HOUR;
	private final VehicleStatisticCharts chart;
	private final JCheckBox chckbxExcluded;
	private final JComboBox<IdSet> filterChooser;
	private final JComboBox<AnalysisWrapper> analysisChooser;
	private TimeRangeSlider slider;
	private final SingleThreadUpdater filterUpdater;
	private final SingleThreadUpdater rangeUpdater;
	
	public SettingsPanel(VehicleStatisticCharts charts, ViaModel model)
	{
		chart = charts;
		JLabel lblTime = new JLabel("Time:");
		// Bounds are taken once from the time model's current range; this panel does not adjust
		// them later.
		slider = new TimeRangeSlider(model.timeModel().getCurrentMinTime(),
		        model.timeModel().getCurrentMaxTime(), TIME_RESOLUTION);
		
		chckbxExcluded = new JCheckBox("Exclude selected vehicles");
		chckbxExcluded.setSelected(false);
		
		filterChooser = new JComboBox<>();
		filterChooser.setRenderer(new NameListCellRenderer(item -> ((IdSet) item).getName()));
		// Added first so the combo box selects it by default; Data treats a match-all set as every
		// tracked vehicle, or as none when excluding.
		IdSet useAll = new MatchAllIdSet("All vehicles");
		filterChooser.addItem(useAll);
		// Filter sets are read from the registry once, at construction.
		for (IdSet idSet : model.registry().findAll(IdSet.class))
		{
			filterChooser.addItem(idSet);
		}
		JLabel lblFilter = new JLabel("Filter:");
		
		JLabel lblAnalysis = new JLabel("Analysis:");
		
		analysisChooser = new JComboBox<>();
		
		GroupLayout groupLayout = new GroupLayout(this);
		// Choosers and slider stretch from 0 to Short.MAX_VALUE with a preferred width of 375,
		// while the labels keep their natural size.
		groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(Alignment.LEADING)
		        .addGroup(groupLayout.createSequentialGroup()
		                .addContainerGap()
		                .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
		                        .addGroup(groupLayout.createSequentialGroup()
		                                .addComponent(lblAnalysis)
		                                .addPreferredGap(ComponentPlacement.RELATED)
		                                .addComponent(analysisChooser, 0, 375, Short.MAX_VALUE))
		                        .addGroup(groupLayout.createSequentialGroup()
		                                .addComponent(lblFilter)
		                                .addPreferredGap(ComponentPlacement.RELATED)
		                                .addComponent(filterChooser, 0, 375, Short.MAX_VALUE)
		                                .addPreferredGap(ComponentPlacement.RELATED)
		                                .addComponent(chckbxExcluded))
		                        .addGroup(groupLayout.createSequentialGroup()
		                                .addComponent(lblTime)
		                                .addPreferredGap(ComponentPlacement.RELATED)
		                                .addComponent(slider, 0, 375, Short.MAX_VALUE)))
		                .addContainerGap()));
		groupLayout.setVerticalGroup(groupLayout.createParallelGroup(Alignment.LEADING)
		        .addGroup(groupLayout.createSequentialGroup()
		                .addContainerGap()
		                .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
		                        .addComponent(lblAnalysis)
		                        .addComponent(analysisChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
		                .addPreferredGap(ComponentPlacement.RELATED)
		                .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
		                        .addComponent(lblFilter)
		                        .addComponent(filterChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
		                        .addComponent(chckbxExcluded))
		                .addPreferredGap(ComponentPlacement.RELATED)
		                .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
		                        .addComponent(lblTime)
		                        .addComponent(slider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
		                .addPreferredGap(ComponentPlacement.RELATED)
		                .addContainerGap()));
		setLayout(groupLayout);
		
		// The lambdas read the selection, checkbox and slider when they run, not when they are
		// created.
		filterUpdater = new SingleThreadUpdater(() -> chart.updateFilter((IdSet) filterChooser.getSelectedItem(), chckbxExcluded.isSelected()));
		rangeUpdater = new SingleThreadUpdater(() -> chart.updateRange(slider.getLowValue(), slider.getHighValue()));
		
		setupComponents();
	}
	
	private void setupComponents()
	{
		slider.addChangeListener(e -> rangeUpdater.callRunnable());
		
		analysisChooser.addActionListener(e -> {
			Object o = analysisChooser.getSelectedItem();
			// Skips a null selection, as when the chooser is empty.
			if (o instanceof AnalysisWrapper)
			{
				VehicleStatisticAnalysis analysis = ((AnalysisWrapper) o).analysis;
				chart.setSelectedAnalysis(analysis);
			}
		});
		
		// The checkbox and the filter chooser share one updater because updateFilter takes the set
		// and the exclude flag together.
		chckbxExcluded.addActionListener(e -> filterUpdater.callRunnable());
		
		filterChooser.addActionListener(e -> filterUpdater.callRunnable());
	}
	
	/**
	 * Compares exact runtime classes, so subclasses do not match, and with no match the selection
	 * is left unchanged. A changed selection reaches the chart through the action listener from
	 * setupComponents.
	 */
	void showAnalysis(Class<? extends VehicleStatisticAnalysis> analysisClass)
	{
		int cnt = analysisChooser.getItemCount();
		for (int i = 0; i < cnt; i++)
		{
			VehicleStatisticAnalysis analysis = analysisChooser.getItemAt(i).analysis;
			if (analysis.getClass() == analysisClass)
			{
				analysisChooser.setSelectedIndex(i);
				return;
			}
		}
	}
	
	/**
	 * The filter update is requested before the range update.
	 */
	void triggerUpdate()
	{
		filterUpdater.callRunnable();
		rangeUpdater.callRunnable();
	}
	
	public void addAnalysis(VehicleStatisticAnalysis analysis)
	{
		analysisChooser.addItem(new AnalysisWrapper(analysis));
	}
}
