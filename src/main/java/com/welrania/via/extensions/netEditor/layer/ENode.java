/*
 * Network node with a position and in and out link lists that callers fill as links are created
 * and the chain searches walk.
 */
package com.welrania.via.extensions.netEditor.layer;

import com.welrania.utils.data.Id;

import java.util.ArrayList;

public class ENode {

	public Id id;
	public double x;
	public double y;
	public final ArrayList<ELink> outLinks = new ArrayList<ELink>();
	public final ArrayList<ELink> inLinks = new ArrayList<ELink>();

	public ENode(Id id, double x, double y) {
		this.id = id;
		this.x = x;
		this.y = y;
	}
}
