/*
 * Holds the fields of one license as read-only values. The feature list is copied when the object
 * is built and wrapped so that it cannot be changed.
 */
package com.welrania.via.licenses;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable value object representing a license
 *
 */
public class License {
	private final String name;
	private final String organisation;
	private final String validUntil;
	private final List<String> features;
	/** signature */
	private final String signature;
	private final String key;

	public License(String name, String organisation, String validUntil,
			List<String> features, String signature, String key) {
		super();
		this.name = name;
		this.organisation = organisation;
		this.validUntil = validUntil;
		// Copying first means later changes to the caller's list do not show here. A null features
		// argument throws NullPointerException at this line.
		List<String> f = new ArrayList<>(features);
		this.features = Collections.unmodifiableList(f);
		this.signature = signature;
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public String getOrganisation() {
		return organisation;
	}

	public String getValidUntil() {
		return validUntil;
	}

	/**
	 * The returned list throws UnsupportedOperationException on any attempt to change it.
	 */
	public List<String> getFeatures() {
		return features;
	}

	public String getSignature() {
		return signature;
	}

	public String getKey() {
		return key;
	}
}
