/*
 * Builds a side panel that lists each overlay as a collapsible section, with a checkbox header
 * that turns the overlay on or off and the overlay's own settings panel below it. The checkbox and
 * the overlay stay in step both ways: a click calls setActive, and a "visible" property change
 * updates the checkbox. Two style sets are kept: originalDefaultStyles, a snapshot taken during
 * construction, and savedDefaultStyles, a group in the preferences' custom data. A gear button
 * offers apply, save and restore actions on these sets, and the constructor ends by applying the
 * saved defaults.
 */
package com.welrania.via.gui;

import com.welrania.utils.swing.JIconButton;
import com.welrania.utils.swing.collapsible.CollapsiblesList;
import com.welrania.via.ViaModel;
import com.welrania.via.gui.icons.DefaultViaIcons;
import com.welrania.via.io.config.ConfigUtils;
import com.welrania.via.io.config.Group;
import com.welrania.via.overlays.Overlay;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OverlayControl extends JPanel {
	private final static Logger log = LogManager.getLogger(OverlayControl.class);
	private static final long serialVersionUID = 1L;
	private final static String DEFAULT_STYLES_PREFS_NAME = "defaultOverlayStyles";

	private final List<Overlay> overlays;
	private final JPanel content = new CollapsiblesList();
	/**
	 * Keyed by overlay name and filled before saved defaults are applied, so it holds each
	 * overlay's style as constructed; Restore Default Styles copies from it.
	 */
	private final Map<String, Group> originalDefaultStyles = new HashMap<>();
	/**
	 * Holds one sub-group per overlay name; it is created if absent, so the style methods never
	 * see null.
	 */
	private final Group savedDefaultStyles;

	// Create the panel.
	public OverlayControl(ViaModel model, List<Overlay> overlays) {
		JPanel panel = new JPanel(new BorderLayout(0,0));
		panel.add(content, BorderLayout.NORTH);

		JScrollPane scrollPane = new JScrollPane(panel);
		scrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

		content.setLayout(new BoxLayout(content, BoxLayout.PAGE_AXIS));

		this.overlays = overlays;
		Group savedDefaultOverlayStyles = (Group) model.getPreferences().getCustomData().get(DEFAULT_STYLES_PREFS_NAME);
		if (savedDefaultOverlayStyles == null) {
			savedDefaultOverlayStyles = model.getPreferences().getCustomData().addGroup(DEFAULT_STYLES_PREFS_NAME);
		}
		this.savedDefaultStyles = savedDefaultOverlayStyles;
		for (Overlay overlay : this.overlays) {
			JComponent settings = overlay.getSettingsPanel();

			// Header/handle for the element, with a checkbox for enabling/disabling
			// the overlay completely.
			final JCheckBox header = new JCheckBox(overlay.getName());
			// Update checkbox to reflect changes in program state
			overlay.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					if ("visible".equals(evt.getPropertyName())) {
						// setSelected fires no action event, so this update does not loop back
						// into setActive.
						header.setSelected((Boolean) evt.getNewValue());
					}
				}
			});
			header.addActionListener(new DisplayActionListener(overlay));
			header.setSelected(overlay.isActive());
			// CollapsiblePanel shows the header together with the settings panel.
			CollapsiblePanel cp = new CollapsiblePanel(header, settings);
			cp.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.GRAY));
			content.add(cp);

			// The snapshot is taken here, before the constructor calls applyDefaultStyles, so it
			// records the overlay's own style rather than a saved one.
			Group style = new Group("style");
			overlay.saveStyle(style);
			originalDefaultStyles.put(overlay.getName(), style);
		}

		final JButton btnOptions = new JIconButton(DefaultViaIcons.GEAR_POPUP_16);
		btnOptions.setToolTipText("General options for layers");
		btnOptions.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The menu is rebuilt on each click and shown as a popup just below the gear
				// button.
				JMenu menu = new JMenu();
				JMenuItem item = new JMenuItem("Apply Default Styles");
				item.addActionListener(e1 -> { applyDefaultStyles(); });
				menu.add(item);
				item = new JMenuItem("Save current styles as Default");
				item.addActionListener(e1 -> { saveStylesAsDefault(); });
				menu.add(item);
				item = new JMenuItem("Restore Default Styles");
				item.addActionListener(e1 -> { restoreDefaultStyles(); });
				menu.add(item);
				menu.getPopupMenu().show(btnOptions, -1, 12);
			}
		});

		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setHorizontalGroup(
			groupLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(groupLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(btnOptions)
					.addContainerGap(10, Short.MAX_VALUE))
				.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 193, Short.MAX_VALUE)
		);
		groupLayout.setVerticalGroup(
			groupLayout.createParallelGroup(Alignment.TRAILING)
				.addGroup(groupLayout.createSequentialGroup()
						.addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 268, Short.MAX_VALUE)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addGroup(groupLayout.createParallelGroup(Alignment.CENTER)
								.addComponent(btnOptions))
						.addContainerGap())
		);
		setLayout(groupLayout);
		// Must follow the snapshot loop, or originalDefaultStyles would capture the saved defaults
		// instead.
		applyDefaultStyles();
	}

	/**
	 * Overlays without a saved group keep their current style, and a failing load is logged
	 * without stopping the remaining overlays.
	 */
	private void applyDefaultStyles() {
		for (Overlay overlay : overlays) {
			Group style = (Group) savedDefaultStyles.get(overlay.getName());
			if (style != null) {
				try {
					overlay.loadStyle(style);
				} catch (Exception e) {
					log.error("Could not apply style for overlay " + overlay.getName(), e);
				}
			}
		}
	}

	private void saveStylesAsDefault() {
		for (Overlay overlay : overlays) {
			String name = overlay.getName();
			// Removing first replaces the stored group, so keys that saveStyle no longer writes do
			// not linger from an earlier save.
			savedDefaultStyles.remove(name);
			Group style = savedDefaultStyles.addGroup(name);
			overlay.saveStyle(style);
		}
	}

	/**
	 * Resets the stored defaults to the constructor snapshots; the overlays' current styles change
	 * only when Apply Default Styles runs.
	 */
	private void restoreDefaultStyles() {
		for (Overlay overlay : overlays) {
			String name = overlay.getName();
			Group originalStyle = originalDefaultStyles.get(name);
			savedDefaultStyles.remove(name);
			Group style = savedDefaultStyles.addGroup(name);
			ConfigUtils.deepCopy(originalStyle, style);
		}
	}

	/**
	 * Passes each user click on a header checkbox to overlay.setActive with the new selection
	 * state.
	 */
	private static class DisplayActionListener implements ActionListener {
		final Overlay overlay;

		public DisplayActionListener(Overlay overlay) {
			this.overlay = overlay;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			overlay.setActive(((JCheckBox) e.getSource()).isSelected());
		}
	}
}
