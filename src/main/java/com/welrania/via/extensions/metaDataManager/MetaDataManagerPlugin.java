/*
 * Describes the Meta Data Manager plugin to the host: name, version data and description strings,
 * and a new list holding one MetaDataManagerExtension on every call. It also decides whether the
 * plugin is licensed.
 */
package com.welrania.via.extensions.metaDataManager;

import com.welrania.via.ViaLicenseManager;
import com.welrania.via.extensions.ViaExtension;
import com.welrania.via.plugins.LicensedPlugin;

import java.util.ArrayList;
import java.util.List;

public class MetaDataManagerPlugin implements LicensedPlugin {

	@Override
	public String getName() {
		return "Meta Data Manager";
	}

	@Override
	public String getVersion() {
		return "1.1.0";
	}

	@Override
	public String getDescription() {
		return "Allows to manage and exchange data between files";
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public String getCopyright() {
		return "© 2018 Example Software";
	}

	@Override
	public List<ViaExtension> getExtensions() {
		List<ViaExtension> ext = new ArrayList<>();
		ext.add(new MetaDataManagerExtension());
		return ext;
	}

	@Override
	public boolean hasValidLicense(ViaLicenseManager licenseManager) {
		// Licensed only when a manager is present and it has at least one of the two features; a
		// null manager gives false instead of throwing.
		return licenseManager != null && licenseManager.hasOneFeatureOf("Via1", "Via1Edu");
	}

}
