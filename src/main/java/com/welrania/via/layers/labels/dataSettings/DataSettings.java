/*
 * Mutable description of one label attribute: a name, a UUID identity, a data type, and flags for
 * whether it may be edited or deleted. The copy constructor copies all five fields. equals
 * compares all five fields, but compareTo orders by uuid alone, so two settings sharing a uuid but
 * with different names compare as 0 and yet are not equal.
 */
package com.welrania.via.layers.labels.dataSettings;

import java.util.UUID;

public class DataSettings implements Comparable<DataSettings>{

	public enum DataType {
		discrete,
		numeric,
		undefined,
	}

	public String name;
	public UUID uuid;
	public DataType dataType;
	public boolean isEditable;
	public boolean isDeletable;

	/**
	 * Each instance made this way gets a new random uuid, so two default instances are never
	 * equal.
	 */
	public DataSettings() {
		name = "Attribute";
		uuid = UUID.randomUUID();
		dataType = DataType.discrete;
		isEditable = true;
		isDeletable = true;
	}

	public DataSettings(DataSettings dataSettings) {
		this.name = dataSettings.name;
		this.uuid = dataSettings.uuid;
		this.dataType = dataSettings.dataType;
		this.isEditable = dataSettings.isEditable;
		this.isDeletable = dataSettings.isDeletable;
	}

	@Override
	public boolean equals(Object o) {
		if(!(o instanceof DataSettings)) return false;
		DataSettings other = (DataSettings)o;
		if(!name.equals(other.name)) return false;
		if(!uuid.equals(other.uuid)) return false;
		if(dataType != other.dataType) return false;
		if(isEditable != other.isEditable) return false;
		if(isDeletable != other.isDeletable) return false;
		return true;
	}

	@Override
	public int compareTo(DataSettings o) {
		return uuid.compareTo(o.uuid);
	}
}
