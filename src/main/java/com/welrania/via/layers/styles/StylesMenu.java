/*
 * Builds a Swing menu of style choices for one layer and keeps it in step with two style sources.
 * Index 0 applies the default style, followed by a separator, one entry per document style from
 * the layer's styles manager (or a disabled placeholder), a second separator, then one entry per
 * global style registered for the layer's class (or a placeholder). Both listener methods edit
 * items by position, so they rely on the document block starting at index 2 and on documentCount
 * and globalCount matching the entries shown. dispose removes both listeners added in the
 * constructor.
 */
package com.welrania.via.layers.styles;

import com.welrania.via.io.config.Element;
import com.welrania.via.io.config.Group;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.StylesLayer;
import com.welrania.via.layers.StylesManager;
import com.welrania.via.styles.GlobalStyles;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class StylesMenu extends JMenu implements StylesManager.StylesChangeListener,
		GlobalStyles.GlobalStylesChangeListener {

	/**
	 * Menu action that loads one style Group into the layer through a StylesLayer cast and redraws
	 * only while the layer is active; the listeners find entries by comparing style by identity.
	 */
	static class StyleAction extends AbstractAction {
		private static final long serialVersionUID = 1L;

		final AbstractLayer layer;
		final Group style;

		public StyleAction(final AbstractLayer layer, final Group style) {
			super(style.name);
			this.layer = layer;
			this.style = style;
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			((StylesLayer) layer).loadStyle(style);
			if (layer.isActive()) {
				layer.getModel().requestRedraw();
			}
		}
	}

	private static final long serialVersionUID = 1L;

	private AbstractLayer layer;
	/**
	 * Number of document style entries; when zero, a single disabled placeholder sits at index 2
	 * instead, which is why index arithmetic uses 1 for a count of 0.
	 */
	private int documentCount = 0;
	private int globalCount = 0;

	private final GlobalStyles globalStyles;

	public StylesMenu(final AbstractLayer layer, final GlobalStyles globalStyles) {
		super("Use Style");
		this.layer = layer;
		this.globalStyles = globalStyles;
		JMenuItem item = new JMenuItem("Default Style");
		item.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				globalStyles.applyDefaultStyle((StylesLayer) layer);
				if (layer.isActive()) {
					layer.getModel().requestRedraw();
				}
			}
		});
		add(item);

		addSeparator();

		// add styles from project
		for (final Group style : this.layer.getStylesManager().getStyles()) {
			add(new StyleAction(layer, style));
			documentCount++;
		}
		if (documentCount == 0) {
			item = new JMenuItem("No Custom Document Styles");
			add(item);
			item.setEnabled(false);
		}

		addSeparator();

		// add styles from global config
		for (final Element e : globalStyles.getGlobalStyles(this.layer.getClass()).getAllElements()) {
			final Group style = (Group) e;
			add(new StyleAction(layer, style));
			globalCount++;
		}
		if (globalCount == 0) {
			item = new JMenuItem("No Custom Global Styles");
			add(item);
			item.setEnabled(false);
		}

		// Listeners are registered only after every item exists, so index-based updates always
		// start from the complete layout.
		this.layer.getStylesManager().addStylesChangeListener(this);
		globalStyles.addGlobalStylesChangeListener(this);
	}

	public void dispose() {
		globalStyles.removeGlobalStylesChangeListener(this);
		layer.getStylesManager().removeStylesChangeListener(this);
		layer = null;
	}

	@Override
	public void stylesChanged(final StylesManager.StylesEvent event) {
		// The offset of 2 skips the default item and the first separator, so event position 0
		// lands at index 2; the placeholder there is removed first when no document styles are
		// listed.
		if (event.added) {
			if (documentCount == 0) {
				remove(2);
			}
			insert(new StyleAction(layer, event.style), event.position + 2);
			documentCount++;
		} else {
			// Removal first checks whether the item at the expected index carries this exact
			// style; otherwise it falls back to searching from index 2 by identity and removing
			// the first match.
			JMenuItem item = getItem(event.position + 2);
			Action action = item.getAction();
			if (!(action instanceof StyleAction)
					|| ((StyleAction) action).style != event.style) {
				final int count = getItemCount();
				for (int i = 0; i < count; i++) {
					item = getItem(i + 2);
					action = item.getAction();
					if (action instanceof StyleAction
							&& ((StyleAction) action).style == event.style) {
						remove(i + 2);
						documentCount--;
						break;
					}
				}
			} else {
				remove(event.position + 2);
				documentCount--;
			}
			// Restores the placeholder at index 2 once the last document style is gone.
			if (documentCount == 0) {
				item = new JMenuItem("No Custom Document Styles");
				insert(item, 2);
				item.setEnabled(false);
			}
		}
	}

	@Override
	public void stylesChanged(final GlobalStyles.GlobalStylesEvent event) {
		// Events for other layer classes are ignored; the comparison is by Class identity.
		if (event.layerClass != layer.getClass()) {
			return;
		}
		if (!event.added) {
			final int count = getItemCount();
			// 2 separators, first, + max between
			for (int i = 2 + (documentCount==0?1:documentCount) + 1; i < count; i++) {
				final JMenuItem item = getItem(i);
				final Action action = item.getAction();
				if (action instanceof StyleAction
						&& ((StyleAction) action).style == event.style) {
					remove(i);
					globalCount--;
					break;
				}
			}
			// The global block is the end of the menu, so its placeholder is appended.
			if (globalCount == 0) {
				final JMenuItem item = new JMenuItem("No Custom Global Styles");
				add(item);
				item.setEnabled(false);
			}
		} else {
			if (globalCount == 0) {
				// With no global styles the placeholder sits right after the second separator and
				// is removed before the new entry is appended at the end.
				remove(2 + (documentCount==0?1:documentCount) + 1);
			}
			add(new StyleAction(layer, event.style));
			globalCount++;
		}
	}

}
