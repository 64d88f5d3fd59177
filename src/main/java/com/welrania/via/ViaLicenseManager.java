/*
 * Wraps a LicenseManager built from a public key and a remote validation URL and forwards feature
 * and validation queries to it. It also remembers which file each added license came from, and it
 * writes imported licenses as XML files into a local directory. Feature checks pick the main
 * license and set the edition flags.
 */
package com.welrania.via;

import com.welrania.via.licenses.License;
import com.welrania.via.licenses.LicenseException;
import com.welrania.via.licenses.LicenseManager;
import com.welrania.via.licenses.LicenseWriter;

import java.io.File;
import java.io.IOException;
import java.security.PublicKey;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ViaLicenseManager
{
	private static final Logger log = LogManager.getLogger(ViaLicenseManager.class);

	private final LicenseManager licenseManager;
	/**
	 * Maps each license to the filename given to validateAndAddLicense; getFilenameForLicense
	 * returns null for any other license.
	 */
	private final Map<License, String> licenseFilenames;
	private final String localLicenseDirectory;

	public ViaLicenseManager(PublicKey publicKey, String remoteValidationUrl, String localLicenseDirectory)
	{
		this.licenseManager = new LicenseManager(publicKey, remoteValidationUrl);
		this.licenseFilenames = new HashMap<>();
		this.localLicenseDirectory = localLicenseDirectory;
	}

	public boolean hasValidMainLicense()
	{
		return getMainLicense() != null;
	}

	/**
	 * Tries features in a fixed priority, VIA_V1, then VIA_V1Edu, VIA_V0 and VIA_V1noncommercial,
	 * and returns the first license found, or null.
	 */
	public License getMainLicense()
	{
		License l = licenseManager.getLicenseForFeature(ViaLicenseKeys.VIA_V1);
		if (l == null)
			l = licenseManager.getLicenseForFeature(ViaLicenseKeys.VIA_V1Edu);
		if (l == null)
			l = licenseManager.getLicenseForFeature(ViaLicenseKeys.VIA_V0);
		if (l == null)
			l = licenseManager.getLicenseForFeature(ViaLicenseKeys.VIA_V1noncommercial);
		return l;
	}

	public boolean isEducational()
	{
		// True only when the education feature is present and neither VIA_V1 nor VIA_V0 is, so a
		// full license takes precedence.
		return hasFeature(ViaLicenseKeys.VIA_V1Edu) && !hasFeature(ViaLicenseKeys.VIA_V1) && !hasFeature(ViaLicenseKeys.VIA_V0);
	}

	public boolean isNonCommercial()
	{
		// True whenever none of the three features is present, which includes having no license at
		// all; the non-commercial key itself is not checked.
		return !hasFeature(ViaLicenseKeys.VIA_V1) && !hasFeature(ViaLicenseKeys.VIA_V0) && !hasFeature(ViaLicenseKeys.VIA_V1Edu);
	}

	public boolean hasFeature(String feature)
	{
		return licenseManager.hasFeature(feature);
	}

	public boolean hasOneFeatureOf(String... feature)
	{
		for (String f : feature)
			if (licenseManager.hasFeature(f))
				return true;
		return false;
	}

	public License getLicenseForFeature(String feature)
	{
		return licenseManager.getLicenseForFeature(feature);
	}

	public boolean validateAndAddLicense(License l, String filename) throws LicenseException
	{
		// The filename is recorded before validation, so it stays whatever the result.
		licenseFilenames.put(l, filename);
		return licenseManager.validateAndAddLicense(l);
	}

	public boolean isLicenseValid(License l) throws LicenseException
	{
		return licenseManager.isLicenseValid(l);
	}

	public String getFilenameForLicense(License l)
	{
		return licenseFilenames.get(l);
	}

	public Collection<License> getLicenses()
	{
		return licenseManager.getLicenses();
	}
	
	public String importLicense(License l) throws IOException
	{
		File dir = new File(localLicenseDirectory);
		if (!dir.exists())
			dir.mkdir();
		
		StringBuilder features = new StringBuilder(32);
		for (String f : l.getFeatures())
		{
			if (features.length() > 0)
				features.append("-");
			features.append(f);
		}
		
		// For features Via1 and 3D, the base name is Via1-3D_ followed by the validity's string
		// form; the loop then tries base.xml, base.1.xml, and so on up to base.999.xml, and writes
		// to the first name that is not on disk.
		String baseFilename = features.toString() + "_" + l.getValidUntil();
		String base = localLicenseDirectory + "/" + baseFilename;
		for (int idx = 0; idx < 1000; idx++)
		{
			StringBuilder filenameb = new StringBuilder(base);
			if (idx > 0)
			{
				filenameb.append('.');
				filenameb.append(idx);
			}
			filenameb.append(".xml");
			String filename = filenameb.toString();
			if (!(new File(filename)).exists())
			{
				(new LicenseWriter(filename)).write(l);
				return filename;
			}
		}
		// Reached only when all 1000 candidate names already exist, in which case nothing is
		// written.
		return null;
	}
}
