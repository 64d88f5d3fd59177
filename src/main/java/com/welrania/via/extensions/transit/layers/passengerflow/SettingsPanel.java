/*
 * Builds the settings panel of the passenger-flow layer, where each control writes straight into
 * the layer or the passenger flow and then asks the model to redraw. A slider sets the layer's
 * size on a log scale, a color popup sets its color, a combo box picks the display mode, and a
 * checkbox with a group list sets or clears the person filter on the flow. The group list mirrors
 * the registry's IdSet entries through registryChanged and idSetsChanged, and the panel listens to
 * the registry from construction until dispose is called or a data load starts.
 */
package com.welrania.via.extensions.transit.layers.passengerflow;

import com.welrania.utils.registry.RegistryChangeEvent;
import com.welrania.utils.registry.RegistryListener;
import com.welrania.utils.swing.JIconButton;
import com.welrania.utils.swing.colors.ColorChooserMenu;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaResource;
import com.welrania.via.data.idSets.IdSet;
import com.welrania.via.gui.DataLoadPanel;
import com.welrania.via.utils.colors.ColorUtils;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SettingsPanel extends JPanel implements RegistryListener {

	private static final long serialVersionUID = 1L;

	private final PassengerFlowLayer layer;

	final DataLoadPanel dataLoadPanel;
	/**
	 * Lists one wrapper per registered IdSet; it is disabled until the restriction checkbox is
	 * ticked.
	 */
	final JComboBox personGroupSelector;

	public SettingsPanel(final PassengerFlowLayer layer, final PassengerFlow pflow) {
		this.layer = layer;
		final ViaModel model = layer.getModel();
		setLayout(new GridBagLayout());

		/*
		 * size slider
		 */
		// the slider counts by an integer; it controls the exponent of the layer's size in powers of 10.
		JSlider sizeSlider = new JSlider(0, 200, (int) (20 * (Math.log10(layer.size) + 4)));
		sizeSlider.setPreferredSize(new Dimension(150, 25));
		sizeSlider.setOpaque(false);
		sizeSlider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(final ChangeEvent e) {
				double x = ((JSlider) e.getSource()).getValue();
				// This inverts the starting value: x = 0 gives 1e-4, x = 80 gives 1 and x = 200
				// gives 1e6. The starting size must lie in that range, because the slider rejects
				// a starting value outside 0..200. The cast truncates, so a size of 0.5 gives
				// 73.98, which becomes 73 and maps back to about 0.457 on the first move.
				layer.size = (float) Math.pow(10, x / 20.0 - 4);
				model.requestRedraw();
			}
		});

		/*
		 * color
		 */
		final ColorChooserMenu cm = new ColorChooserMenu("Color",
		                                                 ColorChooserMenu.Default63ColorPalette.INSTANCE, true, false, true);
		cm.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				ColorChooserMenu m = (ColorChooserMenu) e.getSource();
				// The chosen color is stored in the layer as an int packed by ColorUtils.
				layer.color = ColorUtils.color2int(m.getColor());
				model.requestRedraw();
			}
		});
		final JButton colorButton = new JIconButton(ViaResource.getIcon("images/chooseColorPopup_24.png"));
		colorButton.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(final MouseEvent e) {
				// Opens the color menu just below the button, 30 pixels down from its top edge.
				cm.getPopupMenu().show(colorButton, -1, 30);
			}
		});

		/*
		 * persons restrict
		 */
		personGroupSelector = new JComboBox();
		personGroupSelector.setEnabled(false);
		personGroupSelector.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				// The selection can be null while idSetsChanged empties and refills the list, so
				// the filter is only set for a real entry, and only while the group restriction is on.
				final IdSetWrapper wrapper = (IdSetWrapper) personGroupSelector.getSelectedItem();
				if (wrapper != null && personGroupSelector.isEnabled()) {
					pflow.setPersonFilter(wrapper.idSet);
				}
			}
		});
		// Listening starts before the first fill, so later IdSet additions or removals rebuild the
		// list; dispose, or starting a load, removes this listener again.
		model.registry().addRegistryListener(this, IdSet.class);
		idSetsChanged();

		final JCheckBox restrictPersons = new JCheckBox("restrict to person group", false);
		restrictPersons.setOpaque(false);
		restrictPersons.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				boolean on = restrictPersons.isSelected();
				personGroupSelector.setEnabled(on);
				if (!on) {
					// Unticking clears the filter, and ticking applies whatever group is selected
					// now, if the list is not empty.
					pflow.setPersonFilter(null);
				} else {
					final IdSetWrapper wrapper = (IdSetWrapper) personGroupSelector.getSelectedItem();
					if (wrapper != null) {
						pflow.setPersonFilter(wrapper.idSet);
					}
				}
			}
		});

		/*
		 * display mode
		 */
		final JComboBox displaySelector = new JComboBox();
		// The listener is added before the items, so adding the first item selects it and runs the
		// listener, which sets displayMode to 0 during construction.
		displaySelector.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent e) {
				layer.displayMode = displaySelector.getSelectedIndex();
				model.requestRedraw();
			}
		});
		// The stored mode is the item's position: 0 and 1 are enter counts and 2 and 3 are exit
		// counts, so the order of these lines fixes the numbers the layer sees.
		displaySelector.addItem("enter, absolute");
		displaySelector.addItem("enter, relative at stop");
		displaySelector.addItem("exit, absolute");
		displaySelector.addItem("exit, relative at stop");

		/*
		 * data loading
		 */
		this.dataLoadPanel = new DataLoadPanel();
		this.dataLoadPanel.addLoadActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Once a load starts, the group controls are disabled and the panel stops
				// following IdSet changes; this class never re-enables them or re-registers the
				// listener.
				restrictPersons.setEnabled(false);
				personGroupSelector.setEnabled(false);
				model.registry().removeRegistryListener(SettingsPanel.this, IdSet.class);
				layer.events.load();
			}
		});

		// One constraints object is reused: row 0 holds the slider and color button side by side,
		// and rows 1 to 4 each span both columns.
		GridBagConstraints c = new GridBagConstraints();
		this.add(sizeSlider, c);
		c.gridx = 1;
		this.add(colorButton, c);
		c.gridy = 1;
		c.gridx = 0;
		c.gridwidth = 2;
		this.add(restrictPersons, c);
		c.gridwidth = 2;
		c.gridy = 2;
		c.gridx = 0;
		this.add(personGroupSelector, c);
		c.gridwidth = 2;
		c.gridy = 3;
		c.gridx = 0;
		this.add(displaySelector, c);
		c.gridwidth = 2;
		c.gridy = 4;
		c.gridx = 0;
		this.add(this.dataLoadPanel, c);
}

	void dispose() {
		// Removes the registry listener so that the registry no longer calls this panel; call it
		// when the panel is discarded.
		this.layer.getModel().registry().removeRegistryListener(this, IdSet.class);
	}

	void showDataLoadPanel() {
		this.dataLoadPanel.showLoadButton();
	}

	void hideDataLoadPanel() {
		this.dataLoadPanel.hidePanel();
	}

	@Override
	public void registryChanged(RegistryChangeEvent event) {
		// Any IdSet registry change, whatever its kind, rebuilds the whole list.
		this.idSetsChanged();
	}

	public void idSetsChanged() {
		// Emptying the list first keeps removed groups out of it; the refill follows the order
		// that findAll returns.
		this.personGroupSelector.removeAllItems();
		for (IdSet idSet : this.layer.getModel().registry().findAll(IdSet.class)) {
			this.personGroupSelector.addItem(new IdSetWrapper(idSet));
		}
	}

	/**
	 * Wraps an IdSet so the combo box shows the set's name through toString, while the listeners
	 * read the set itself.
	 */
	private static class IdSetWrapper {
		private final IdSet idSet;

		public IdSetWrapper(final IdSet idSet) {
			this.idSet = idSet;
		}

		@Override
		public String toString() {
			return this.idSet.getName();
		}
	}
}
