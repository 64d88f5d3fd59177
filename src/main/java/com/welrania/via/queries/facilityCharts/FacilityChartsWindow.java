/*
 * Builds the Facilities Analysis frame: checkable lists of facilities, activity types and discrete
 * agent attributes on the left, and on the right one analysis, chosen from those registered in the
 * model, showing its panel in a card layout. Every change to the chooser, the checkbox or the
 * lists, and every new facility, asks the SingleThreadUpdater to rerun one runnable that passes
 * the current facilities and checked values to the selected analysis. setFacility replaces the
 * facility set and rebuilds the facility and activity type lists, keeping earlier activity type
 * choices where possible. Attribute names are loaded at setup and then kept in step with the
 * scenario's attribute change events.
 */
package com.welrania.via.queries.facilityCharts;

import com.welrania.utils.data.NamedObject;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.utils.swing.lists.CheckBoxList;
import com.welrania.via.ViaModel;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesChangeEvent;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.facilities.ActivityOption;
import com.welrania.via.data.facilities.Facility;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.data.scenario.ScenarioDataset;
import com.welrania.via.queries.facilities.FacilityObject;
import com.welrania.via.utils.SingleThreadUpdater;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class FacilityChartsWindow extends JFrame {

	private static final long serialVersionUID = 1L;

	private final ViaModel model;

	private final CheckBoxList<FacilityWrapper> facilitiesList;

	private final CheckBoxList<String> activitytypesList;

	private final JCheckBox chckbxShowActtypesSeparately;

	private final CheckBoxList<String> attributesList;

	private final CardLayout analysisPanelLayout;

	private final JPanel analysisPanel;

	private final JComboBox<NamedObject<FacilitiesAnalysis>> analysisChooser;

	/**
	 * Facilities passed to the analysis; starts as an empty array rather than null so the refresh
	 * runnable and facilitiesChanged can loop over it before setFacility is first called.
	 */
	private Facility[] facilities = new Facility[0];

	/**
	 * Panels already obtained from each analysis, so getAnalysisPanel is called and the panel
	 * added to the card layout only the first time that analysis is chosen.
	 */
	private final Map<FacilitiesAnalysis, JPanel> loadedPanels = new HashMap<>();

	/**
	 * Stays null until the chooser selects an item; while null the refresh runnable does nothing.
	 */
	private FacilitiesAnalysis selectedAnalysis = null;

	/**
	 * Runs the refresh runnable built in the constructor; every listener in this class goes
	 * through callRunnable instead of calling the analysis directly.
	 */
	private final SingleThreadUpdater updater;

	/**
	 * Creates a new facilities analysis window for the given model.
	 *
	 * @param model the ViaModel whose facilities and agents are analysed
	 */
	FacilityChartsWindow(ViaModel model) {
		this.model = model;

		// The runnable reads the checked activity types and attributes when it executes, not when
		// the triggering change happened, so the analysis receives whatever is checked at that
		// moment.
		updater = new SingleThreadUpdater(new Runnable() {

			@Override
			public void run() {
				if (selectedAnalysis != null) {
					List<String> selectedActTypes = activitytypesList.getCheckedValues();
					String[] selActs = selectedActTypes.toArray(new String[0]);

					List<String> selectedAttributes = attributesList.getCheckedValues();
					String[] selAttrs = selectedAttributes.toArray(new String[0]);

					// The whole facilities array is passed along with the Show separately state;
					// when nothing is checked the two string arrays are empty, not null.
					selectedAnalysis.update(FacilityChartsWindow.this.facilities, selActs,
							chckbxShowActtypesSeparately.isSelected(), selAttrs);
				}
			}
		});

		setTitle("Facilities Analysis");

		SwingUtils.addCloseMenu(this);

		JPanel facilitiesPanel = new JPanel();
		facilitiesPanel.setBorder(new TitledBorder("Facilities"));

		JPanel activitytypesPanel = new JPanel();
		activitytypesPanel.setBorder(new TitledBorder("Filter by Activity Types"));

		JSplitPane splitPane = new JSplitPane();
		splitPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		// When the frame is resized, the left column of lists gets 30 percent of any extra width
		// and the analysis side gets the rest.
		splitPane.setResizeWeight(0.3);
		splitPane.setContinuousLayout(true);

		JPanel attributesPanel = new JPanel();
		attributesPanel.setBorder(new TitledBorder("Differentiate by Attributes"));
		GroupLayout groupLayout = new GroupLayout(getContentPane());
		groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
						.addContainerGap()
						.addComponent(splitPane, GroupLayout.PREFERRED_SIZE, 624, Short.MAX_VALUE)
						.addContainerGap()));
		groupLayout.setVerticalGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
				.addGroup(groupLayout.createSequentialGroup()
						.addContainerGap()
						.addComponent(splitPane, GroupLayout.DEFAULT_SIZE, 516, Short.MAX_VALUE)
						.addContainerGap()));

		JPanel rightPane = new JPanel();
		splitPane.setRightComponent(rightPane);

		JLabel lblAnalysis = new JLabel("Analysis:");

		analysisChooser = new JComboBox<>();

		JPanel genericSettings = new JPanel();
		GroupLayout gl_genericSettings = new GroupLayout(genericSettings);
		gl_genericSettings.setHorizontalGroup(
			gl_genericSettings.createParallelGroup(Alignment.LEADING)
				.addGap(0, 195, Short.MAX_VALUE)
		);
		gl_genericSettings.setVerticalGroup(
			gl_genericSettings.createParallelGroup(Alignment.LEADING)
				.addGap(0, 0, Short.MAX_VALUE)
		);
		genericSettings.setLayout(gl_genericSettings);
		// Each analysis panel becomes one card keyed by the analysis name, and only the card of
		// the selected analysis is visible.
		analysisPanelLayout = new CardLayout(0, 0);
		analysisPanel = new JPanel(analysisPanelLayout);
		GroupLayout gl_rightPanel = new GroupLayout(rightPane);
		gl_rightPanel.setHorizontalGroup(
			gl_rightPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_rightPanel.createSequentialGroup()
					.addContainerGap()
					.addGroup(gl_rightPanel.createParallelGroup(Alignment.LEADING)
						.addComponent(analysisPanel, GroupLayout.DEFAULT_SIZE, 507, Short.MAX_VALUE)
						.addGroup(gl_rightPanel.createSequentialGroup()
							.addComponent(lblAnalysis)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(analysisChooser, GroupLayout.PREFERRED_SIZE, 301, GroupLayout.PREFERRED_SIZE))
						.addComponent(genericSettings, GroupLayout.DEFAULT_SIZE, 550, Short.MAX_VALUE))
					.addContainerGap())
		);
		gl_rightPanel.setVerticalGroup(
			gl_rightPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_rightPanel.createSequentialGroup()
					.addContainerGap()
					.addGroup(gl_rightPanel.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblAnalysis)
						.addComponent(analysisChooser, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(genericSettings, GroupLayout.PREFERRED_SIZE, 0, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(analysisPanel, GroupLayout.DEFAULT_SIZE, 427, Short.MAX_VALUE)
					.addContainerGap())
		);
		rightPane.setLayout(gl_rightPanel);

		JSplitPane leftMajorPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		splitPane.setLeftComponent(leftMajorPane);

		JSplitPane leftMinorPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		leftMajorPane.setTopComponent(facilitiesPanel);
		leftMajorPane.setBottomComponent(leftMinorPane);
		leftMinorPane.setTopComponent(activitytypesPanel);
		leftMinorPane.setBottomComponent(attributesPanel);
		leftMajorPane.setContinuousLayout(true);
		leftMinorPane.setContinuousLayout(true);
		leftMajorPane.setBorder(BorderFactory.createEmptyBorder());
		leftMinorPane.setBorder(BorderFactory.createEmptyBorder());
		// Extra height goes 40 percent to the facilities list and 60 percent to the lower split,
		// which shares its part equally between activity types and attributes.
		leftMajorPane.setResizeWeight(0.4);
		leftMinorPane.setResizeWeight(0.5);
		leftMajorPane.setDividerLocation(0.5);
		leftMinorPane.setDividerLocation(0.5);

		chckbxShowActtypesSeparately = new JCheckBox("Show separately");

		JScrollPane activitytypesScroller = new JScrollPane();

		GroupLayout gl_activitytypesPanel = new GroupLayout(activitytypesPanel);
		gl_activitytypesPanel.setHorizontalGroup(
			gl_activitytypesPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_activitytypesPanel.createSequentialGroup()
					.addContainerGap()
					.addGroup(gl_activitytypesPanel.createParallelGroup(Alignment.LEADING)
						.addComponent(activitytypesScroller, GroupLayout.DEFAULT_SIZE, 206, Short.MAX_VALUE)
						.addComponent(chckbxShowActtypesSeparately))
					.addContainerGap())
		);
		gl_activitytypesPanel.setVerticalGroup(
			gl_activitytypesPanel.createParallelGroup(Alignment.TRAILING)
				.addGroup(gl_activitytypesPanel.createSequentialGroup()
					.addContainerGap()
					.addComponent(activitytypesScroller, GroupLayout.DEFAULT_SIZE, 90, Short.MAX_VALUE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(chckbxShowActtypesSeparately)
					.addContainerGap())
		);

		activitytypesList = new CheckBoxList<>(new DefaultListModel<>());
		activitytypesScroller.setViewportView(activitytypesList);
		activitytypesPanel.setLayout(gl_activitytypesPanel);

		JScrollPane attributesScroller = new JScrollPane();
		GroupLayout gl_attributesPanel = new GroupLayout(attributesPanel);
		gl_attributesPanel.setHorizontalGroup(gl_attributesPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_attributesPanel.createSequentialGroup()
						.addContainerGap()
						.addComponent(attributesScroller, GroupLayout.DEFAULT_SIZE, 206,
								Short.MAX_VALUE)
						.addContainerGap()));
		gl_attributesPanel.setVerticalGroup(gl_attributesPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_attributesPanel.createSequentialGroup()
						.addContainerGap()
						.addComponent(attributesScroller, GroupLayout.DEFAULT_SIZE,
								185, Short.MAX_VALUE)
						.addContainerGap()));

		attributesList = new CheckBoxList<>(new DefaultListModel<>());
		attributesScroller.setViewportView(attributesList);
		attributesPanel.setLayout(gl_attributesPanel);

		JScrollPane facilitiesScroller = new JScrollPane();

		GroupLayout gl_facilitiesPanel = new GroupLayout(facilitiesPanel);
		gl_facilitiesPanel.setHorizontalGroup(
			gl_facilitiesPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_facilitiesPanel.createSequentialGroup()
					.addContainerGap()
					.addComponent(facilitiesScroller, GroupLayout.DEFAULT_SIZE, 206, Short.MAX_VALUE)
					.addContainerGap())
		);
		gl_facilitiesPanel.setVerticalGroup(
			gl_facilitiesPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_facilitiesPanel.createSequentialGroup()
					.addContainerGap()
					.addComponent(facilitiesScroller, GroupLayout.DEFAULT_SIZE, 92, Short.MAX_VALUE)
					.addContainerGap())
		);

		facilitiesList = new CheckBoxList<>(new DefaultListModel<>());
		facilitiesScroller.setViewportView(facilitiesList);
		facilitiesPanel.setLayout(gl_facilitiesPanel);
		getContentPane().setLayout(groupLayout);

		// Listeners and list contents are set up only after every field is assigned, because the
		// listeners refer to the lists and to the updater.
		setupComponents();
	}

	private void setupComponents() {
		// analysis chooser
		analysisChooser.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				Object o = analysisChooser.getSelectedItem();
				if (o instanceof NamedObject) {
					@SuppressWarnings("unchecked")
					FacilitiesAnalysis a = ((NamedObject<FacilitiesAnalysis>) o).get();
					// The panel is built lazily and cached, so switching back to an earlier
					// analysis reuses the same panel object.
					if (!loadedPanels.containsKey(a)) {
						JPanel panel = a.getAnalysisPanel();
						loadedPanels.put(a, panel);
						analysisPanel.add(panel, a.getName());
					}
					analysisPanelLayout.show(analysisPanel, a.getName());
					selectedAnalysis = a;
					// Switching analysis triggers a refresh, so the newly shown panel receives the
					// current selection at once.
					FacilityChartsWindow.this.updater.callRunnable();
				}
			}
		});
		// The listener is registered before items are added: when the first item goes into the
		// empty combo box it becomes the selected item, and the resulting action event loads and
		// shows that analysis without any user action.
		for (FacilitiesAnalysis a : this.model.registry().findAll(FacilitiesAnalysis.class)) {
			analysisChooser.addItem(new NamedObject<>(a, a.getName()));
		}

		// activity types
		chckbxShowActtypesSeparately.addActionListener(e -> FacilityChartsWindow.this.updater.callRunnable());
		// Checking or unchecking activity types, like toggling Show separately, only requests a
		// refresh; the runnable reads the lists later.
		activitytypesList.addChangeListener(e -> FacilityChartsWindow.this.updater.callRunnable());

		// attributes
		Scenario agents = model.getDataManager().getDataSet(ScenarioDataset.class)
				.getScenario();
		// From here on the name model refers to the attributes list model, hiding the ViaModel
		// field for the rest of this method.
		@SuppressWarnings("unchecked")
		DefaultListModel<String> model = (DefaultListModel<String>) attributesList.getModel();
		// Only discrete attributes are listed; other attribute kinds are skipped here and also in
		// attributesChanged.
		for (Attribute attr : agents.agents().getAttributes().getAttributes()) {
			if (attr instanceof DiscreteAttribute) {
				model.addElement(attr.getName());
			}
		}
		// Keeps the attribute list in step with later additions and removals among the scenario's
		// agent attributes.
		agents.agents().getAttributes().addAttributesChangeListener(this::attributesChanged);

		attributesList.addChangeListener(e -> FacilityChartsWindow.this.updater.callRunnable());
	}

	/**
	 * Replaces the facilities shown so far with just the facility of the given object, then
	 * rebuilds the lists, which also requests a refresh.
	 */
	public void setFacility(FacilityObject object) {
		facilities = new Facility[1];
		facilities[0] = object.getFacility();
		facilitiesChanged();
	}

	/**
	 * Rebuilds the facilities and activity type lists from the facilities field and then requests
	 * a refresh, so it must run after that field has been replaced.
	 */
	private void facilitiesChanged() {
		// Captures the activity types checked before the list is rebuilt, so they can be checked
		// again afterwards.
		Set<String> selectedActTypes = new HashSet<>();
		for (Object o : activitytypesList.getCheckedValues()) {
			if (o instanceof String) {
				selectedActTypes.add((String) o);
			}
		}

		// facilities
		facilitiesList.clearSelection();
		((DefaultListModel<?>) facilitiesList.getModel()).removeAllElements();

		@SuppressWarnings("unchecked")
		DefaultListModel<FacilityWrapper> model = (DefaultListModel<FacilityWrapper>) facilitiesList.getModel();

		model.clear();
		for (Facility f : facilities) {
			model.addElement(new FacilityWrapper(f));
		}
		// After every rebuild, all facilities start out checked.
		facilitiesList.checkAll();

		// activity types
		activitytypesList.clearSelection();
		((DefaultListModel<?>) activitytypesList.getModel()).removeAllElements();
		// A TreeSet removes repeated types and sorts them; facilities offering work, home and work
		// again give the list home, work.
		Set<String> availableActTypes = new TreeSet<>();
		for (Facility f : facilities) {
			for (ActivityOption ao : f.getActivityOptions()) {
				availableActTypes.add(ao.getType());
			}
		}
		@SuppressWarnings("unchecked")
		DefaultListModel<String> activityTypesModel = (DefaultListModel<String>) activitytypesList.getModel();
		List<String> selected = new ArrayList<>();
		for (String acttype : availableActTypes) {
			activityTypesModel.addElement(acttype);
			if (selectedActTypes.contains(acttype)) {
				selected.add(acttype);
			}
		}
		// Earlier choices are kept where the type still exists, and if none survive all types are
		// checked. With shop and work checked before and a new facility offering home and shop,
		// only shop stays checked; if it offers only home, home is checked because nothing
		// matched.
		if (selected.isEmpty()) {
			activitytypesList.checkAll();
		} else {
			activitytypesList.setCheckedValues(selected);
		}

		// The rebuild ends by requesting a refresh so the analysis sees the new facilities.
		FacilityChartsWindow.this.updater.callRunnable();
	}

	/**
	 * Mirrors one scenario attribute change in the list: for a discrete attribute an ADD appends
	 * its name, and any other change type removes the first entry with that name; non-discrete
	 * attributes are ignored.
	 */
	private void attributesChanged(AttributesChangeEvent event) {
		@SuppressWarnings("unchecked")
		DefaultListModel<String> listModel = (DefaultListModel<String>) attributesList.getModel();
		Attribute attribute = event.attribute;

		if (attribute instanceof DiscreteAttribute) {
			String attrName = attribute.getName();
			if (event.changeType == AttributesChangeEvent.ChangeType.ADD) {
				listModel.addElement(attrName);
			} else {
				listModel.removeElement(attrName);
			}
		}
	}

	/**
	 * Supplies each facility's display text; the facilities list holds these wrappers, not the
	 * facilities themselves.
	 */
	private static class FacilityWrapper {

		final Facility f;

		FacilityWrapper(Facility f) {
			this.f = f;
		}

		@Override
		public String toString() {
			// Shows the name followed by the id in brackets, or only the id when the name is null;
			// a facility named Depot with id 42 appears as Depot (42).
			return f.getName() != null ? f.getName() + " (" + f.getId().toString() + ")" : f.getId().toString();
		}
	}
}
