package com.welrania.via.extensions.netEditor;

import com.welrania.via.ViaLicenseManager;
import com.welrania.via.extensions.ViaExtension;
import com.welrania.via.plugins.LicensedPlugin;

import java.util.ArrayList;
import java.util.List;

public class EditorPlugin implements LicensedPlugin {

	private static final String LICENSE_KEY = "viaNetworkEditor1";

	public EditorPlugin() {
	}

	@Override
	public String getName() {
		return "Network Editor";
	}

	@Override
	public String getVersion() {
		return "0.1.0";
	}

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public int getMajorVersion() {
		return 0;
	}

	@Override
	public int getMinorVersion() {
		return 1;
	}

	@Override
	public String getCopyright() {
		return "© 2018 Example Software, © 2012 - 2017 Sample Systems";
	}

	/**
	 * Builds a fresh list on each call, holding one new EditorExtension.
	 */
	public List<ViaExtension> getExtensions() {
		List<ViaExtension> extensions = new ArrayList<>();
		extensions.add(new EditorExtension());
		return extensions;
	}

	/**
	 * Returns false for a null manager; otherwise it passes both feature names in one array to
	 * hasOneFeatureOf.
	 */
	public boolean hasValidLicense(ViaLicenseManager licenseManager) {
		return licenseManager != null && 
				licenseManager.hasOneFeatureOf(new String[] {LICENSE_KEY, "Via1SI"});
	}
	
}
