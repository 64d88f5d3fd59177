/*
 * Lets the user edit the point filters, the any/all matching rule and the time-dependent filter
 * options held in a DataSettings object. The constructor builds a name-to-type map from the
 * settings' provider, lays out the widgets and then fills them from the settings. The same map
 * instance is handed to every FilterAttributePanel. The filter list keeps an AddFilterPanel as its
 * last item, with filter panels inserted ahead of it. Edits stay in the widgets until saveFilters
 * copies them back, except the any/all choice, which is written to the settings at once.
 */
package com.welrania.via.extensions.aggregator.layer.dataSettings;

import com.welrania.utils.swing.lists.JPanelList;
import com.welrania.via.ViaModel;
import com.welrania.via.extensions.aggregator.common.AbstractFilterPanel;
import com.welrania.via.extensions.aggregator.common.AttributeHelper;
import com.welrania.via.extensions.aggregator.common.AttributeHelper.AttributeType;
import com.welrania.via.extensions.aggregator.common.Filter;
import com.welrania.via.extensions.aggregator.common.FilterAttributePanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashMap;
import java.util.Map.Entry;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle.ComponentPlacement;

class FilterPanel extends AbstractFilterPanel {
	private static final long serialVersionUID = 1L;

	private final JPanelList list;
	/**
	 * Index 0 is "any" and index 1 is "all"; the listener and setupComponents both rely on this
	 * order.
	 */
	private final JComboBox<String> allAnyChooser;
	private final DataSettings settings;
	/**
	 * Attribute name to type, in the provider's order. A repeated name keeps its first position
	 * but takes the last type, since a LinkedHashMap keeps insertion order when a key is put
	 * again.
	 */
	private final LinkedHashMap<String, AttributeType> attributes = new LinkedHashMap<>();
	private final ViaModel model;
	private JCheckBox chckbxTimedependent;
	private JComboBox<String> timeAttributeChooser;
	private JComboBox<String> timeWindowChooser;
	private JLabel lblTimeAttribute;
	private JLabel lblTimeWindow;

	public FilterPanel(DataSettings settings, ViaModel model) {
		this.settings = settings;
		this.model = model;
		String[] attrNames = this.settings.provider.getAttributeNames();
		Class<?>[] attrClasses = this.settings.provider.getAttributeTypes();
		for (int i = 0, n = attrNames.length; i < n; i++) {
			attributes.put(attrNames[i], AttributeHelper.getType(attrClasses[i]));
		}

		JLabel lblFilterByAttributes = new JLabel("Use points matching");

		JScrollPane scrollPane = new JScrollPane();

		allAnyChooser = new JComboBox<>(new String[] { "any", "all" });
		allAnyChooser.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Written straight into the settings on each selection event, so unlike the rest
				// of the panel this choice does not wait for saveFilters.
				FilterPanel.this.settings.matchAllFilter = (allAnyChooser.getSelectedIndex() == 1);
			}
		});
		JLabel lblFilters = new JLabel("filter");
		
		chckbxTimedependent = new JCheckBox("Enable time-dependent filter");
		
		lblTimeAttribute = new JLabel("Time attribute:");
		
		timeAttributeChooser = new JComboBox<>();
		
		lblTimeWindow = new JLabel("Time window:");
		
		timeWindowChooser = new JComboBox<>();
		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addComponent(lblFilterByAttributes)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(allAnyChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(lblFilters)
					.addContainerGap(200, Short.MAX_VALUE))
				.addGroup(groupLayout.createSequentialGroup()
					.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(groupLayout.createSequentialGroup()
							.addComponent(chckbxTimedependent)
							.addPreferredGap(ComponentPlacement.RELATED, 71, GroupLayout.PREFERRED_SIZE))
						.addGroup(groupLayout.createSequentialGroup()
							.addGap(29)
							.addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
								.addComponent(lblTimeWindow)
								.addComponent(lblTimeAttribute))
							.addPreferredGap(ComponentPlacement.RELATED)
							.addGroup(groupLayout.createParallelGroup(Alignment.LEADING, false)
								.addComponent(timeWindowChooser, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(timeAttributeChooser, GroupLayout.PREFERRED_SIZE, 156, GroupLayout.PREFERRED_SIZE))))
					.addContainerGap())
				.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 450, Short.MAX_VALUE)
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblFilterByAttributes)
						.addComponent(allAnyChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(lblFilters))
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 172, Short.MAX_VALUE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(chckbxTimedependent)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblTimeAttribute)
						.addComponent(timeAttributeChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
						.addComponent(lblTimeWindow)
						.addComponent(timeWindowChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
		);
		list = new JPanelList();
		scrollPane.setViewportView(list.getComponent());
		setLayout(groupLayout);

		setupComponents();
	}

	private void setupComponents() {
		// The add-filter panel goes in first, and each filter is inserted at count minus one. With
		// one item the first filter lands at 0 and the add panel moves to 1, the next filter lands
		// at 1, and so on. Filters therefore keep settings order ahead of the add panel.
		list.addItem(new AddFilterPanel(this), 0);
		for (Filter filter : settings.filters) {
			list.addItem(new FilterAttributePanel(attributes, this, filter, model), list.getItemCount() - 1);
		}
		allAnyChooser.setSelectedIndex(settings.matchAllFilter ? 1 : 0);
		// Only numeric attributes are offered as the time attribute.
		for (Entry<String, AttributeType> e : attributes.entrySet()) {
			if (e.getValue().equals(AttributeType.NUMERIC)) {
				timeAttributeChooser.addItem(e.getKey());
			}
		}
		timeWindowChooser.addItem("15 minutes");
		timeWindowChooser.addItem("20 minutes");
		timeWindowChooser.addItem("30 minutes");
		timeWindowChooser.addItem("60 minutes");
		
		chckbxTimedependent.setSelected(settings.useTimedependentFiltering);
		// On a non-editable combo box, setSelectedItem with a name not in the list leaves the
		// current selection unchanged.
		if (settings.timedependentAttributeName != null) timeAttributeChooser.setSelectedItem(settings.timedependentAttributeName);
		// Rounds the stored minutes up to the nearest offered window: 15 or less gives 15, 25
		// gives the 30-minute entry, and anything above 30, such as 45, gives 60. saveFilters maps
		// the index back, so a stored 25 is saved as 30.
		if (settings.timedependentTimeWindowSizeMinutes <= 15) timeWindowChooser.setSelectedIndex(0);
		else if (settings.timedependentTimeWindowSizeMinutes <= 20) timeWindowChooser.setSelectedIndex(1);
		else if (settings.timedependentTimeWindowSizeMinutes <= 30) timeWindowChooser.setSelectedIndex(2);
		else timeWindowChooser.setSelectedIndex(3);
		
		// The initial enabled state follows the stored flag; the listener below keeps it in step
		// with the checkbox after that.
		lblTimeAttribute.setEnabled(settings.useTimedependentFiltering);
		timeAttributeChooser.setEnabled(settings.useTimedependentFiltering);
		lblTimeWindow.setEnabled(settings.useTimedependentFiltering);
		timeWindowChooser.setEnabled(settings.useTimedependentFiltering);
		
		chckbxTimedependent.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				boolean enabled = chckbxTimedependent.isSelected();
				lblTimeAttribute.setEnabled(enabled);
				timeAttributeChooser.setEnabled(enabled);
				lblTimeWindow.setEnabled(enabled);
				timeWindowChooser.setEnabled(enabled);
			}
		});
	}

	void addFilter() {
		// A null filter is passed for a new filter panel, which is inserted just ahead of the
		// add-filter panel so that panel stays last.
		list.addItem(new FilterAttributePanel(attributes, this, null, model), list.getItemCount() - 1);
	}

	@Override
	protected void removeFilter(JPanel panel) {
		list.removeItem(panel);
	}

	void clearFilters() {
		// removeAllItems also drops the add-filter panel, so it is put back as the only item.
		list.removeAllItems();
		list.addItem(new AddFilterPanel(this), 0);
	}

	void reloadAttributes() {
		// Existing filter panels hold the same attributes map instance that is cleared and
		// refilled below, so they are discarded first.
		clearFilters();
		attributes.clear();
		String[] attrNames = settings.provider.getAttributeNames();
		Class<?>[] attrClasses = settings.provider.getAttributeTypes();
		for (int i = 0, n = attrNames.length; i < n; i++) {
			attributes.put(attrNames[i], AttributeHelper.getType(attrClasses[i]));
		}
		// The time attribute list is rebuilt from the new numeric attributes; the checkbox and the
		// time window keep their state.
		timeAttributeChooser.removeAllItems();
		for (Entry<String, AttributeType> e : attributes.entrySet()) {
			if (e.getValue().equals(AttributeType.NUMERIC)) {
				timeAttributeChooser.addItem(e.getKey());
			}
		}
	}

	void saveFilters() {
		// Rebuilt from scratch in list order; the instanceof test skips the add-filter panel.
		settings.filters.clear();
		for (JPanel panel : list.getItems()) {
			if (panel instanceof FilterAttributePanel) {
				Filter filter = ((FilterAttributePanel) panel).getFilter();
				settings.filters.add(filter);
			}
		}
		settings.useTimedependentFiltering = chckbxTimedependent.isSelected();
		// Null when the chooser is empty, for instance when the provider has no numeric attribute.
		settings.timedependentAttributeName = (String) timeAttributeChooser.getSelectedItem();
		// Index to minutes, the inverse of the mapping in setupComponents: 0 gives 15, 1 gives 20,
		// 2 gives 30 and 3 gives 60. With no selection (index -1) the stored value is left as it
		// was.
		switch (timeWindowChooser.getSelectedIndex()) {
		case 0:
			settings.timedependentTimeWindowSizeMinutes = 15;
			break;
		case 1:
			settings.timedependentTimeWindowSizeMinutes = 20;
			break;
		case 2:
			settings.timedependentTimeWindowSizeMinutes = 30;
			break;
		case 3:
			settings.timedependentTimeWindowSizeMinutes = 60;
			break;
		default:
			break;
		}
	}
}
