/*
 * Describes the car counts plugin to the host and supplies the one extension that does the
 * registration. The name, description and version numbers are fixed values. hasValidLicense
 * decides whether the plugin may load: it needs a license manager holding at least one of two
 * feature keys, and with a null manager it returns false instead of throwing.
 */
package com.welrania.via.extensions.carcounts;

import com.welrania.via.ViaLicenseManager;
import com.welrania.via.extensions.ViaExtension;
import com.welrania.via.plugins.LicensedPlugin;

import java.util.ArrayList;
import java.util.List;

public class CarCountsPlugin implements LicensedPlugin
{
	@Override
	public String getName()
	{
		return "Car Counts";
	}

	@Override
	public String getVersion()
	{
		return "1.2.0";
	}

	@Override
	public String getDescription()
	{
		return "Allows loading, display of and comparison with counting station data";
	}

    @Override
    public int getMajorVersion()
    {
        return 1;
    }

    @Override
    public int getMinorVersion()
    {
        return 2;
    }

    @Override
    public String getCopyright()
    {
        return "\u00a9 2018 Example Corp, \u00a9 2011-2017 Sample Corp";
    }

	@Override
	public List<ViaExtension> getExtensions()
	{
		// Each call builds a new list holding a new extension, so callers never share an instance.
		List<ViaExtension> exts = new ArrayList<ViaExtension>(1);
		exts.add(new CarCountsExtension());
		return exts;
	}

	@Override
	public boolean hasValidLicense(ViaLicenseManager licenseManager)
	{
		return (licenseManager != null) && licenseManager.hasOneFeatureOf(new String[]{"CARCOUNTS", "Via1Edu"});
	}

}
