package com.welrania.via.licenses;

/**
 * Thrown when a license or the key to validate it cannot be read or checked.
 *
 */
public class LicenseException extends Exception {
	/**
	 * Fixed serial version for the Serializable contract inherited from Throwable.
	 */
	private static final long serialVersionUID = 1L;

	public LicenseException(final String message) {
		super(message);
	}

	public LicenseException(final Throwable cause) {
		super(cause);
	}
}
