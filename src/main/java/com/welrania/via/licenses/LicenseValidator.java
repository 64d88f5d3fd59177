package com.welrania.via.licenses;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Base64;

/**
 * Checks a license: its signature must verify against the public key, its validUntil day
 * (yyyy-MM-dd, valid through that whole day) must not have passed, and where a remote
 * validation URL is given, the license server there must confirm it.
 *
 */
public final class LicenseValidator {

	private LicenseValidator() {
	}

	public static boolean isValid(final License l, final PublicKey publicKey, final String remoteValidationUrl) throws LicenseException {
		// A license that lacks a signature or end day cannot be checked and counts as invalid, not
		// as an error.
		if (l == null || l.getSignature() == null || l.getValidUntil() == null) {
			return false;
		}
		if (!verifySignature(l, publicKey)) {
			return false;
		}
		try {
			// isBefore keeps the end day itself valid; today is taken in the default time zone.
			if (LocalDate.parse(l.getValidUntil()).isBefore(LocalDate.now())) {
				return false;
			}
		} catch (DateTimeParseException e) {
			return false;
		}
		// The remote check runs only for a license that passed every local check; a null URL skips
		// it.
		return remoteValidationUrl == null || LicenseServer.confirms(remoteValidationUrl, l);
	}

	/** The signed text: name, organisation, validUntil, every feature and the key, one per line. */
	static byte[] signedData(final License l) {
		final StringBuilder sb = new StringBuilder();
		// Any change to the order or separators changes the bytes, so signatures made over the old
		// text stop verifying.
		sb.append(l.getName()).append('\n').append(l.getOrganisation()).append('\n').append(l.getValidUntil()).append('\n');
		for (String f : l.getFeatures()) {
			sb.append(f).append('\n');
		}
		// The key ends the text without a trailing line break.
		sb.append(l.getKey());
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static boolean verifySignature(final License l, final PublicKey publicKey) throws LicenseException {
		final byte[] sig;
		try {
			// Whitespace around the Base64 text, as an xml value may carry, is trimmed; text that
			// does not decode means an invalid license.
			sig = Base64.getDecoder().decode(l.getSignature().trim());
		} catch (IllegalArgumentException e) {
			return false;
		}
		try {
			final Signature dsa = Signature.getInstance("SHA256withDSA", "SUN");
			dsa.initVerify(publicKey);
			dsa.update(signedData(l));
			return dsa.verify(sig);
		} catch (java.security.SignatureException e) {
			return false;
		} catch (GeneralSecurityException e) {
			throw new LicenseException(e);
		}
	}
}
