/*
 * Flattens a legend into the indented rows a legend view draws. getRenderList picks the group of
 * each active layer, in reverse of the model's layer order, and walks the entry tree depth first,
 * emitting a row for each shown entry or group header.
 */
package com.welrania.via.legend;

import com.welrania.via.ViaModel;
import com.welrania.via.layers.Layer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Stack;

import javax.swing.Icon;

public class ViaLegendUtils {

	public static class RenderLegendItem {
		public final int indent;
		public final Icon icon;
		public final String label;

		public RenderLegendItem(final int indent, final Icon icon, final String label) {
			this.indent = indent;
			this.icon = icon;
			this.label = label;
		}
	}


	public static List<RenderLegendItem> getRenderList(final ViaLegend legend, final ViaModel model) {

		// If two groups share a layer, the later one in getGroups wins.
		final Map<Layer,ViaLegendGroup> map = new HashMap<Layer,ViaLegendGroup>();
		for (final ViaLegendGroup group : legend.getGroups()) {
			map.put(group.layer(), group);
		}

		// reverse sort list according to the given z-order
		final List<ViaLegendGroup> sortedGroups = new ArrayList<ViaLegendGroup>();
		// Walking from last to first puts the model's last layer first; inactive layers and layers
		// without a group are skipped.
		final ListIterator<? extends Layer> iter = model.getLayers().listIterator(model.getLayers().size());
		while (iter.hasPrevious()) {
			final Layer layer = iter.previous();
			final ViaLegendGroup group = map.get(layer);
			if (group != null && layer.isActive()) {
				sortedGroups.add(group);
			}
		}

		final List<RenderLegendItem> items = new ArrayList<RenderLegendItem>();
		final Stack<Iterator<? extends ViaLegendEntry>> stack = new Stack<Iterator<? extends ViaLegendEntry>>();
		final Stack<Integer> indents = new Stack<Integer>();
		stack.push(sortedGroups.iterator());
		indents.push(0);
		while (!stack.isEmpty()) {
			Iterator<? extends ViaLegendEntry> entryIter = stack.pop();
			int indent = indents.pop();
			while (entryIter.hasNext()) {
				final ViaLegendEntry entry = entryIter.next();
				if (entry instanceof ViaLegendGroup) {
					final ViaLegendGroup group = (ViaLegendGroup) entry;
					// The current iterator and indent are saved before descending so the walk
					// resumes after the group's children.
					indents.push(indent);
					stack.push(entryIter);
					// Stack size one means a top-level layer group; one with a single entry gets
					// no header row or extra indent, so its entry shows at indent 0. A hidden
					// group still indents its children, and they are still listed.
					if (!(stack.size() <= 1 && group.getEntries().size() == 1)) {
						if (entry.isShown()) {
							final String label = group.getCustomLabel() == null ? group.getName() : group.getCustomLabel();
							items.add(new RenderLegendItem(indent, null, label));
						}
						++indent;
					}
					entryIter = group.getEntries().iterator();
				}
				else {
					if (entry.isShown()) {
						final Icon icon = entry.getIcon();
						final String label = entry.getCustomLabel() == null ? entry.getName() : entry.getCustomLabel();
						items.add(new RenderLegendItem(indent, icon, label));
					}
				}
			}
		}

		return items;
	}

}
