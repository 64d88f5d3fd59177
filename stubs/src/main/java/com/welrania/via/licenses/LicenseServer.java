package com.welrania.via.licenses;

/**
 * Stand-in for the remote license server that LicenseValidator asks to confirm a license. No such
 * server can be reached from here, so this stand-in always refuses.
 */
final class LicenseServer {

	private LicenseServer() {
	}

	static boolean confirms(final String remoteValidationUrl, final License license) {
		return false;
	}
}
