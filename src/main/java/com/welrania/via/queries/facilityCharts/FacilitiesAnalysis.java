package com.welrania.via.queries.facilityCharts;

import com.welrania.via.data.facilities.Facility;

import javax.swing.JPanel;

/**
 * Interface for an extension to the Facilities Analysis window.
 *
 */
public interface FacilitiesAnalysis {

	public String getName();

	public JPanel getAnalysisPanel();

	/**
	 * Receives the facilities currently shown, the checked activity types, the "Show separately"
	 * flag and the checked discrete attribute names; the arrays may be empty.
	 */
	public void update(Facility[] facilities, String[] activityTypes, boolean separateActTypes, String[] demography);

}
