/*
 * Checks that a license written to XML reads back with every field, and that the license manager
 * refuses a license whose signature does not verify or whose date is past or not in year-month-day
 * form. The signature tests make a DSA key pair just for the test. They sign the bytes that
 * LicenseValidator.signedData gives for a license, so the manager, built with that pair's public
 * key, checks against the same content.
 */
package com.welrania.via.licenses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseTest {

	@TempDir
	File dir;

	@Test
	void writtenLicenseReadsBackWithEveryField() throws Exception {
		// The name and organisation hold <, &, > and double quotes, so the round trip also checks
		// that XML escaping survives writing and reading.
		License l = new License("Ann <&> \"B\"", "Org & Co", "2030-01-31", List.of("Via1", "Transit"), "c2ln", "K-1");
		String file = new File(dir, "l.xml").getPath();
		new LicenseWriter(file).write(l);
		LicenseReader r = new LicenseReader();
		r.parse(file);
		License b = r.getLicense();
		assertEquals(l.getName(), b.getName());
		assertEquals(l.getOrganisation(), b.getOrganisation());
		assertEquals(l.getValidUntil(), b.getValidUntil());
		assertEquals(l.getFeatures(), b.getFeatures());
		assertEquals(l.getSignature(), b.getSignature());
		assertEquals(l.getKey(), b.getKey());
	}

	/** The key pair lives only in this test; the program's own public key is not shipped. */
	private static KeyPair testKeys() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("DSA", "SUN");
		g.initialize(2048);
		return g.generateKeyPair();
	}

	/**
	 * Signs exactly the bytes the validator checks. A signature made here therefore verifies only
	 * on a license whose signed content equals the one passed in. It is Base64 text because the
	 * license keeps its signature as a string.
	 */
	private static String sign(License l, KeyPair keys) throws Exception {
		Signature s = Signature.getInstance("SHA256withDSA", "SUN");
		s.initSign(keys.getPrivate());
		s.update(LicenseValidator.signedData(l));
		return Base64.getEncoder().encodeToString(s.sign());
	}

	@Test
	void signatureThatDoesNotVerifyGrantsNoFeature() throws Exception {
		KeyPair keys = testKeys();
		License other = new License("A", "O", "2999-12-31", List.of("Via1"), "", "K");
		// signed for other content: the name differs from the license it is attached to
		License l = new License("B", "O", "2999-12-31", List.of("Via1"), sign(other, keys), "K");
		LicenseManager m = new LicenseManager(keys.getPublic(), null);
		assertFalse(m.validateAndAddLicense(l));
		assertFalse(m.hasFeature("Via1"));
		assertNull(m.getLicenseForFeature("Via1"));
		// A signature string that is not valid Base64 is refused with false as well, not with an
		// exception.
		assertFalse(m.validateAndAddLicense(new License("B", "O", "2999-12-31", List.of("Via1"), "not base64!", "K")));
	}

	@Test
	void expiredOrMalformedDateIsRefused() throws Exception {
		KeyPair keys = testKeys();
		LicenseManager m = new LicenseManager(keys.getPublic(), null);
		// Each license is correctly signed for its own date, so only the date can cause the
		// refusal: the first is in the past, the second is in day.month.year form.
		for (String date : new String[] { "2020-01-31", "31.01.2999" }) {
			License unsigned = new License("A", "O", date, List.of("Via1"), "", "K");
			License l = new License("A", "O", date, List.of("Via1"), sign(unsigned, keys), "K");
			assertFalse(m.validateAndAddLicense(l), date);
		}
		assertFalse(m.hasFeature("Via1"));
	}
}
