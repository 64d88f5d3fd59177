/*
 * Settings strip for a transit route analysis result. It shows a label naming the analysed routes,
 * a button that makes the analysis charts visible and a button that opens the display setup
 * dialog. The label text is rebuilt from the charts' analysis data on every repaint, so it follows
 * changes in that data. The setup dialog is created on first use and reused afterwards, working on
 * the same model and charts as the result.
 */
package com.welrania.via.extensions.transit.queries.transitLine.load;

import com.welrania.utils.swing.JIconButton;
import com.welrania.via.ViaResource;
import com.welrania.via.extensions.transit.layers.transitschedule.AnalyzedTransitRoutesSetupDialog;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitRouteAnalysisDataUtils;
import com.welrania.via.gui.icons.DefaultViaIcons;
import com.welrania.via.queries.QueryResultSettingsPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;

public class TransitRouteChartsQueryResultPanel extends QueryResultSettingsPanel {
	private static final long serialVersionUID = 1L;

	private final TransitRouteChartsQueryResult detail;

	/**
	 * Stays null until the settings button is first pressed.
	 */
	private AnalyzedTransitRoutesSetupDialog setupDialog;

	private final JButton btnAnalysis;
	private final JButton btnSettings;
	private final JLabel lblRoutes;

	TransitRouteChartsQueryResultPanel(final TransitRouteChartsQueryResult detail){
		this.detail = detail;
		btnAnalysis = new JIconButton(ViaResource.getIcon("images/charts_24.png"));
		btnSettings = new JIconButton(DefaultViaIcons.GEAR_24);
		// This sets the initial text; updateLabel recomputes it the same way on each repaint.
		lblRoutes = new JLabel(TransitRouteAnalysisDataUtils.getTransitRoutesLabel(detail.charts.getTransitRouteAnalysisData()));
		lblRoutes.setFont(UIManager.getFont("ToolTip.font"));
		GroupLayout groupLayout = new GroupLayout(this);
		// The label may stretch up to Short.MAX_VALUE and takes all spare width, while both
		// buttons stay at their preferred size, which pushes them to the right edge.
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(lblRoutes, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(btnAnalysis, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(btnSettings, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addContainerGap())
		);
		// All three components share one row between container gaps, aligned at their tops.
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(lblRoutes)
						.addComponent(btnAnalysis, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(btnSettings, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addContainerGap())
		);
		setLayout(groupLayout);
		setupComponents();
	}

	private void updateLabel() {
		// The null checks let this run even when the fields are not yet assigned, for example if
		// repaint is called while the panel is still being constructed.
		if (lblRoutes != null && detail != null && detail.charts != null)
			lblRoutes.setText(TransitRouteAnalysisDataUtils.getTransitRoutesLabel(detail.charts.getTransitRouteAnalysisData()));
	}

	@Override
	public void repaint() {
		updateLabel();
		super.repaint();
	}

	private void setupComponents(){
		btnAnalysis.setToolTipText("Transit route analysis…");
		btnAnalysis.setBorder(null);
		btnAnalysis.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Makes the result's charts visible directly; no dialog is involved for this
				// button.
				detail.charts.setVisible(true);
			}
		});
		btnSettings.setToolTipText("Configure display settings");
		btnSettings.setBorder(null);
		btnSettings.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				// The dialog is built on the first press and reused by every later press, with the
				// result's model and charts.
				if (setupDialog == null) {
					setupDialog = new AnalyzedTransitRoutesSetupDialog(detail.model, detail.charts);
				}
				setupDialog.show();
			}
		});
	}
}
