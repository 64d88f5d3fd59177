package com.welrania.via.licenses;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Utility methods to read and write public keys for this project.
 * 
 *
 */
public abstract class PublicKeyUtils {
	
	/**
	 * Helper method to write a public key to a file.
	 * 
	 * @param pubKey
	 * @param filename
	 * @throws IOException
	 */
	public static void writePublicKey(final PublicKey pubKey,
			final String filename) throws IOException {
		System.out.println("public key: algorithm = " + pubKey.getAlgorithm());
		System.out.println("public key: format = " + pubKey.getFormat());
		final byte[] puKey = pubKey.getEncoded();
		// The stream is closed in finally, even if the write fails.
		final FileOutputStream puKeyfos = new FileOutputStream(filename);
		try {
			puKeyfos.write(puKey);
		} finally {
			puKeyfos.close();
		}
	}

	/**
	 * Reads a public key from a file.
	 * 
	 * @param filename
	 * @throws LicenseException 
	 * @throws FileNotFoundException 
	 */
	public static PublicKey readPublicKey(final String filename) throws LicenseException, FileNotFoundException {
		final InputStream keyIn = new BufferedInputStream(new FileInputStream(filename));
		// On success, the stream is closed inside readPublicKey(InputStream).
		return readPublicKey(keyIn);
	}
	
	/**
	 * Reads a public key from the resources folder
	 * @param filename
	 * @throws LicenseException
	 */
	public static PublicKey readPublicKeyFromResources(final String filename) throws LicenseException {
		// The path resolves relative to the package of LicenseValidator unless it starts with "/".
		final InputStream keyIn = LicenseValidator.class.getResourceAsStream(filename);
		if (keyIn == null) {
			throw new LicenseException("Could not find key as resource at " + filename);
		}
		return readPublicKey(keyIn);
	}

	
	/**
	 * Reads a public key from the given stream.
	 * 
	 * @param stream to read from 
	 * @throws LicenseException 
	 */
	public static PublicKey readPublicKey(InputStream stream) throws LicenseException {
		try {
			// The buffer size is taken from available(), and exactly that many bytes form the key.
			final byte[] encKey = new byte[stream.available()];
			int offset = 0;
			int numRead = 0;
			while (offset < encKey.length
					&& (numRead = stream.read(encKey, offset, encKey.length - offset)) >= 0) {
				offset += numRead;
			}
			// A short read fails here, so a partial key never reaches the key factory.
			if (offset < encKey.length) {
				throw new LicenseException("Could not completely read file");
			}
			
			// A failure to close is only printed, because the key bytes are already read in full.
			try {
				stream.close();
			} catch (IOException e) {
				System.err.println("Could not close stream. ");
				e.printStackTrace();
			}

			final X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(encKey); 
			// Keys must be X.509 encoded DSA keys, loaded through the SUN provider.
			final KeyFactory keyFactory = KeyFactory.getInstance("DSA", "SUN");
			final PublicKey pubKey = keyFactory.generatePublic(pubKeySpec);
			return pubKey;
		} catch (IOException| InvalidKeySpecException | NoSuchProviderException | NoSuchAlgorithmException e) {
			// All checked failures, including a missing algorithm or provider, reach callers as
			// LicenseException.
			throw new LicenseException(e);
		}
	}
	
}
