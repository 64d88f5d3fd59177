/*
 * Hosts the transit route analysis editor, where three panels for analyzed stops, analyzed routes
 * and suggested additional routes share one TransitRouteAnalysisData and one display settings
 * object. Each panel is handed a callback to update, so an edit in any of them rebuilds stop areas
 * when enabled and refreshes all three. Buttons open save, load and manage dialogs on the same
 * data, and each of those dialogs keeps its window state under its own key. OK and Cancel hide the
 * dialog and record the outcome, which callers read through isOk.
 */
package com.welrania.via.extensions.transit.layers.transitschedule;

import com.welrania.utils.swing.EscapeDialog;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.gui.WindowPosition;

import java.awt.Frame;
import java.util.stream.Collectors;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.LayoutStyle;

public class TransitRouteAnalysisDialog extends EscapeDialog
{
	private static final long serialVersionUID = 1L;

    /**
     * Starts false and is set only by handleOk and handleCancel, so callers read it through isOk
     * after the dialog is hidden.
     */
    private boolean ok = false;

    private final AnalyzedTransitStopsPanel analyzedTransitStopsPanel;
    private final AnalyzedTransitRoutesPanel analyzedTransitRoutesPanel;
    private final AdditionalTransitRoutesPanel suggestedAdditionalTransitRoutesPanel;

    public TransitRouteAnalysisDialog(Frame owner, TransitScheduleLayer layer, AbstractDisplaySettingsData displaySettingsData, TransitRouteAnalysisData data)
    {
        super(owner);
        this.setTitle("Transit Route Analysis");

        JButton btnOk = new JButton("OK");
        JButton btnCancel = new JButton("Cancel");

        // Every panel receives the same update callback, so a change in one refreshes all three.
        // The callback reads all three panel fields, so it must not run while a panel is still
        // being constructed, before the later fields are assigned.
        analyzedTransitStopsPanel = new AnalyzedTransitStopsPanel(layer, displaySettingsData, data, () -> update(displaySettingsData, data));
		analyzedTransitRoutesPanel = new AnalyzedTransitRoutesPanel(displaySettingsData, data, () -> update(displaySettingsData, data));
		suggestedAdditionalTransitRoutesPanel = new AdditionalTransitRoutesPanel(layer, displaySettingsData, data, () -> update(displaySettingsData, data));
		
		JLabel lblStops = new JLabel("Analyzed Transit Stops");
		JLabel lblRoutes = new JLabel("Analyzed Transit Routes");
		JLabel lblSuggestions = new JLabel("Suggested additional Transit Routes");
		JLabel lblSameDirection = new JLabel("Only add routes running in the same direction.");
		
		JButton btnSaveConfiguration = new JButton("Save Route Configuration...");
		btnSaveConfiguration.addActionListener(e ->
		{
			// The save dialog works on the live data, and no update follows here, unlike the load
			// and manage handlers.
			TransitRouteAnalysisSaveDialog dlg = new TransitRouteAnalysisSaveDialog(SwingUtils.getOwningFrame(this), layer, data);

			// loadWindowState returns false when no state is stored under this key, and the dialog
			// is then centered on the owning frame instead. The state is written back under the
			// same key after setVisible returns.
			if(!WindowPosition.loadWindowState("TransitScheduleLayer/TransitRouteAnalysisSave", dlg))
				SwingUtils.centerFrameOnParent(dlg, SwingUtils.getOwningFrame(this));
			
			dlg.setVisible(true);
			
			WindowPosition.saveWindowState("TransitScheduleLayer/TransitRouteAnalysisSave", dlg);
		});
		// Save and Load stay in the layout but are hidden, so only Manage Configurations is shown
		// of the three.
		btnSaveConfiguration.setVisible(false);
		JButton btnLoadConfiguration = new JButton("Load Route Configuration...");
		btnLoadConfiguration.addActionListener(e ->
		{
			TransitRouteAnalysisLoadDialog dlg = new TransitRouteAnalysisLoadDialog(SwingUtils.getOwningFrame(this), layer, data);

			if(!WindowPosition.loadWindowState("TransitScheduleLayer/TransitRouteAnalysisLoad", dlg))
				SwingUtils.centerFrameOnParent(dlg, SwingUtils.getOwningFrame(this));
			
			dlg.setVisible(true);
			
			// The load dialog may have applied a stored configuration to data, so stop areas and
			// panels are refreshed once setVisible returns.
			update(displaySettingsData, data);
			
			WindowPosition.saveWindowState("TransitScheduleLayer/TransitRouteAnalysisLoad", dlg);

		});
		btnLoadConfiguration.setVisible(false);

		JButton btnManageConfigurations = new JButton("Manage Configurations...");
		btnManageConfigurations.addActionListener(e ->
		{
			TransitRouteAnalysisManageDialog dlg = new TransitRouteAnalysisManageDialog(SwingUtils.getOwningFrame(this), layer, data);

			if(!WindowPosition.loadWindowState("TransitScheduleLayer/TransitRouteAnalysisManage", dlg))
				SwingUtils.centerFrameOnParent(dlg, SwingUtils.getOwningFrame(this));
			
			dlg.setVisible(true);
			
			// Loading from or saving in the manage dialog can change data, so the same refresh
			// runs here.
			update(displaySettingsData, data);
			
			WindowPosition.saveWindowState("TransitScheduleLayer/TransitRouteAnalysisManage", dlg);
		});
		
		GroupLayout groupLayout = new GroupLayout(this.getContentPane());
		// Horizontally the stops panel keeps a fixed 335-pixel width on the left, while the routes
		// and suggestions column starts at 647 and grows. The stretchable gap of at least 355
		// pixels pushes Cancel and OK to the right edge.
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(btnSaveConfiguration)
							.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
							.addComponent(btnLoadConfiguration)
							.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
							.addComponent(btnManageConfigurations, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
							.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 355, Short.MAX_VALUE)
							.addComponent(btnCancel)
							.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
							.addComponent(btnOk))
						.addGroup(groupLayout.createSequentialGroup()
							.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
								.addComponent(lblStops, GroupLayout.Alignment.LEADING)
								.addComponent(analyzedTransitStopsPanel, GroupLayout.PREFERRED_SIZE, 335, GroupLayout.PREFERRED_SIZE))
							.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
							.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
								.addGroup(groupLayout.createSequentialGroup()
									.addComponent(lblRoutes)
									.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED, 10, Short.MAX_VALUE)
									.addComponent(lblSameDirection))
								.addComponent(suggestedAdditionalTransitRoutesPanel, GroupLayout.DEFAULT_SIZE, 647, Short.MAX_VALUE)
								.addComponent(lblSuggestions, GroupLayout.Alignment.LEADING)
								.addComponent(analyzedTransitRoutesPanel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 647, Short.MAX_VALUE))))
					.addContainerGap())
		);
		// Vertically the stops panel spans the full height, 400 by default, beside the routes and
		// suggestions panels at 200 each. All buttons share one baseline row underneath.
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(lblStops)
							.addComponent(analyzedTransitStopsPanel, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE))
						.addGroup(groupLayout.createSequentialGroup()
							.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(lblRoutes)
								.addComponent(lblSameDirection))
							.addComponent(analyzedTransitRoutesPanel, GroupLayout.PREFERRED_SIZE, 200, Short.MAX_VALUE)
							.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
							.addComponent(lblSuggestions)
							.addComponent(suggestedAdditionalTransitRoutesPanel, GroupLayout.PREFERRED_SIZE, 200, Short.MAX_VALUE)
							))
					.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
					.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(btnOk)
						.addComponent(btnCancel)
						.addComponent(btnSaveConfiguration)
						.addComponent(btnLoadConfiguration)
						.addComponent(btnManageConfigurations))
					.addContainerGap())
		);
		this.getContentPane().setLayout(groupLayout);

        // These hand the buttons to EscapeDialog, and the handleOk and handleCancel overrides
        // below set ok and hide the dialog.
        this.setOkButton(btnOk);
        this.setCancelButton(btnCancel);

        // A fixed starting size is set after the layout, and pack is not called here.
        this.setSize(1024, 768);
    }

	@Override
	public void handleCancel()
	{
		ok = false;
		this.setVisible(false);
	}

	@Override
	public void handleOk()
	{
		ok = true;
		this.setVisible(false);
	}
	
	public boolean isOk()
	{
		return ok;
	}
	
	/**
	 * Runs after any panel edit and after the load or manage dialog returns. When useStopAreas is
	 * on, stop areas are rebuilt from the transitStopFacility of every analyzed stop whose
	 * isSelected is set, before the three panels refresh. With no stop selected, an empty list is
	 * passed.
	 */
	private void update(AbstractDisplaySettingsData displaySettingsData, TransitRouteAnalysisData data)
	{
		if(displaySettingsData.useStopAreas)
			displaySettingsData.createStopAreas(data.analyzedTransitStops.stream().filter(a -> a.isSelected).map(a -> a.transitStopFacility).collect(Collectors.toList()));
		
		analyzedTransitStopsPanel.update();
		analyzedTransitRoutesPanel.update();
		suggestedAdditionalTransitRoutesPanel.update();	
	}
}
