/*
 * Loads and saves a label's list of LabelParts as numbered child groups under "parts", each
 * holding a prefix, an attribute name and a postfix.
 */
package com.welrania.via.gui.setupdialog.group;

import com.welrania.via.gui.setupdialog.panels.text.LabelPart;
import com.welrania.via.io.config.Element;
import com.welrania.via.io.config.Group;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides means of saving/loading settings for the {@link LabelPart}s of a
 * label.
 *
 */
public class LabelGroup implements SetupDialogGroup {

	public List<LabelPart> parts = new ArrayList<>(2);

	@Override
	public void loadStyle(Group style) {
		parts.clear();
		// A plain "attributeName" param takes precedence: it yields a single part with empty
		// prefix and postfix, and "parts" is not read.
		String s = style.getParamValue("attributeName", null);
		if (s != null) {
			parts.add(new LabelPart("", s, ""));
			return;
		}
		Group g = (Group) style.get("parts");
		if (g == null) {
			// With neither setting present, the label still gets one part with no attribute.
			parts.add(new LabelPart("", null, ""));
			return;
		}
		for (Element e : g.getAllElements()) {
			Group g2 = (Group) e;
			parts.add(new LabelPart(
					g2.getParamValue("prefix"),
					g2.getParamValue("attributeName"),
					g2.getParamValue("postfix")));
		}
	}

	@Override
	public void saveStyle(Group style) {
		Group g = style.addGroup("parts");
		int i = 0;
		for (LabelPart p : parts) {
			// Child groups are named 0, 1, 2 and so on in list order.
			Group g2 = g.addGroup(Integer.toString(i));
			g2.addParam("prefix", p.prefix);
			g2.addParam("attributeName", p.attributeName);
			g2.addParam("postfix", p.postfix);
			i++;
		}
	}

}
