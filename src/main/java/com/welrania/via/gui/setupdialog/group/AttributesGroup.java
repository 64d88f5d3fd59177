/*
 * Stores a list of per-attribute chart settings (uuid, name, selection, color) in a config Group.
 * Saving writes one child group per entry. Loading rebuilds the list from each child group and
 * skips elements that are not groups.
 */
package com.welrania.via.gui.setupdialog.group;

import com.welrania.via.io.config.Element;
import com.welrania.via.io.config.Group;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Provides means of saving/loading settings for multiple attributes used by
 * charts.
 *
 */
public class AttributesGroup implements SetupDialogGroup {

	public static class ChartAttributeData {
		public String uuid;
		public String name;
		public boolean isSelected;
		public int color;

		public ChartAttributeData(ChartAttributeData d) {
			uuid = d.uuid;
			name = d.name;
			isSelected = d.isSelected;
			color = d.color;
		}

		public ChartAttributeData(String uuid, String name, boolean isSelected, int color) {
			this.uuid = uuid;
			this.name = name;
			this.isSelected = isSelected;
			this.color = color;
		}
	}

	public List<ChartAttributeData> attributeSettings = new ArrayList<>();

	@Override
	public void loadStyle(Group style) {
		// Clearing first makes a load replace the list rather than append to it.
		attributeSettings.clear();
		for (Element e : style.getAllElements()) {
			if (e instanceof Group) {
				Group g = (Group) e;
				attributeSettings.add(loadDataSettings(g));
			}
		}
	}

	@Override
	public void saveStyle(Group style) {
		for (ChartAttributeData d : attributeSettings) {
			saveDataSettings(d, style);
		}
	}

	private static void saveDataSettings(ChartAttributeData d, Group g) {
		// Child groups are named after d.name. On load the "name" param is read first, and the
		// group name is only the fallback.
		Group g2 = g.addGroup(d.name);
		g2.addParam("uuid", d.uuid);
		g2.addParam("name", d.name);
		g2.addParam("isSelected", Boolean.toString(d.isSelected));
		g2.addParam("color", Integer.toString(d.color));
	}

	private static ChartAttributeData loadDataSettings(Group g) {
		// These are the defaults for missing params: a fresh random UUID, the group's own name,
		// unselected, and color -1. Each param that is present overrides its default.
		ChartAttributeData d = new ChartAttributeData(UUID.randomUUID().toString(), g.name, false, -1);
		String s;
		s = g.getParamValue("uuid");
		if (s != null) {
			d.uuid = s;
		}
		s = g.getParamValue("name");
		if (s != null) {
			d.name = s;
		}
		s = g.getParamValue("isSelected");
		if (s != null) {
			d.isSelected = Boolean.parseBoolean(s);
		}
		s = g.getParamValue("color");
		if (s != null) {
			// A non-numeric color string throws NumberFormatException out of loadStyle, with
			// entries loaded so far already in attributeSettings.
			d.color = Integer.parseInt(s);
		}
		return d;
	}
}
