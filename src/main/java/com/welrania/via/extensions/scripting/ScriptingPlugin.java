package com.welrania.via.extensions.scripting;

import com.welrania.via.ViaLicenseManager;
import com.welrania.via.extensions.ViaExtension;
import com.welrania.via.plugins.LicensedPlugin;

import java.util.ArrayList;
import java.util.List;

public class ScriptingPlugin implements LicensedPlugin {

	private static final String LICENSE_KEY = "viaScripting1";

	@Override
	public String getName() {
		return "Scripting";
	}

	@Override
	public String getVersion() {
		return "1.0";
	}

	@Override
	public String getDescription() {
		return null;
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
		return "© 2018 Example Vendor GmbH, © 2016-2017 Sample Partner AG"
		+ "<br>RSyntaxTextArea & AutoComplete: © fifesoft.com, licensed under the modified BSD license"
		+ "<br>Jython 2.7.0 Copyright (c) 2007 Python Software Foundation; All Rights Reserved, licensed under PYTHON SOFTWARE FOUNDATION LICENSE VERSION 2";
	}

	@Override
	public List<ViaExtension> getExtensions() {
		// A new list and a new extension instance are built on each call.
		List<ViaExtension> ext= new ArrayList<>();
		ext.add(new ScriptingExtension());
		return ext;
	}

	@Override
	public boolean hasValidLicense(ViaLicenseManager licenseManager) {
		// A null license manager counts as unlicensed rather than causing an error.
		return (licenseManager != null) && (licenseManager.hasOneFeatureOf(LICENSE_KEY, "Via1Edu"));
	}

}
