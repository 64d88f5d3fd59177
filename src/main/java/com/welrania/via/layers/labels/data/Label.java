package com.welrania.via.layers.labels.data;

import com.welrania.utils.data.Id;

/**
 * A text placed at a map location. Labels are created by {@link LabelDataset}, which keeps their ids unique.
 */
public class Label {

	/**
	 * Only the id is final, since the dataset keys its maps by it. Position and text may change.
	 */
	private final Id id;
	private double x;
	private double y;
	private String value;

	/**
	 * Package-private, so code outside this package gets labels only through LabelDataset.
	 */
	Label(Id id, double x, double y, String value) {
		this.id = id;
		this.x = x;
		this.y = y;
		this.value = value;
	}

	public Id getId() {
		return id;
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
