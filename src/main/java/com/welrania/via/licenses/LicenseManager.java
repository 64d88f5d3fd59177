package com.welrania.via.licenses;

import java.security.PublicKey;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The license manager can be used to validate the licenses of the program at runtime.
 * 
 *
 */
public final class LicenseManager {
	/** Map from feature activated by licenses to the license that grants the feature */
	private final Map<String, License> features = new HashMap<>();
	/** The key to use for validating the licenses */
	private final PublicKey publicKey;
	/** The URL passed to the validator for remote validation of licenses */
	private final String remoteValidationUrl;
	/** This mapping associates known licenses to their validity status */
	private final Map<License, Boolean> licenses = new LinkedHashMap<>();
	
	/**
	 * Create a new license manager. A license manager is bound to hold the licenses for a specific public key.
	 * 
	 * @param publicKey
	 * @param remoteValidationUrl 
	 */
	public LicenseManager(final PublicKey publicKey, final String remoteValidationUrl) {
		this.publicKey = publicKey;
		this.remoteValidationUrl = remoteValidationUrl;
	}
	
	/**
	 * Validates the given license using the public key and remote validation URL of this license manager.
	 * The license and its validity status are remembered; if the license is valid, its features are registered.
	 * @param l
	 * @return true if the license is valid.
	 * @throws LicenseException 
	 */
	public boolean validateAndAddLicense(final License l) throws LicenseException {
		// Validation runs before anything is recorded. A LicenseException leaves both maps
		// unchanged.
		final boolean valid = LicenseValidator.isValid(l, publicKey, remoteValidationUrl);
		// Invalid licenses are remembered too, so isLicenseValid() returns the cached false
		// without validating again.
		licenses.put(l, valid);
		if (valid) {
			for ( final String f : l.getFeatures()) {
				// If several valid licenses grant the same feature, the last one added replaces
				// the earlier one in this map.
				features.put(f, l);
			}
		}
		return valid;
	}
	
	/**
	 * Check if the set of currently valid licenses contains the given feature.
	 * The complete set of valid licenses is the set for which
	 * validateAndAddLicense() was called with a valid license.
	 * 
	 * @param feature
	 * @return true if the feature is provided by any of the valid licenses
	 */
	public boolean hasFeature(final String feature) {
		return features.containsKey(feature);
	}
	
	/**
	 * @return null if there is no license for the requested feature
	 */
	public License getLicenseForFeature(final String feature) {
		// Returns the most recently added valid license for the feature.
		return features.get(feature);
	}
	
	/**
	 * @return live view to the known licenses. Calling {@link Collection#toArray()} may be advisable to keep a static copy.
	 */
	public Collection<License> getLicenses() {
		// Iterates in the order licenses were first added, because the map is a LinkedHashMap.
		return licenses.keySet();
	}
	
	public boolean isLicenseValid(final License l) throws LicenseException {
		// A null entry means the license was never seen. It is then validated once, and the result
		// is cached even if false.
		final Boolean valid = licenses.get(l);
		if (valid == null) {
			boolean v = LicenseValidator.isValid(l, publicKey, remoteValidationUrl);
			licenses.put(l, v);
			return v;
		}
		else {
			return valid.booleanValue();
		}
	}
}
