/*
 * Lets a Swing file chooser show files ending in .xy, .csv, .txt or .gpx, each also allowed with
 * .gz or .bz2 added, while every directory stays visible for browsing.
 */
package com.welrania.via.data.filefilters;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

public class XyFileFilter extends FileFilter
{
	@Override
	public boolean accept(File f) {
		if(f.isFile())
		{
			// Lower-casing with Locale.ROOT makes a name such as "Track.GPX.BZ2" match ".gpx.bz2"
			// whatever the default locale is.
			String lcName = f.getName().toLowerCase(Locale.ROOT);
			return(lcName.endsWith( ".xy" ) || lcName.endsWith( ".xy.gz" ) || lcName.endsWith( ".xy.bz2" ) ||
					lcName.endsWith( ".csv" ) || lcName.endsWith( ".csv.gz" ) || lcName.endsWith( ".csv.bz2" ) ||
					lcName.endsWith( ".txt" ) || lcName.endsWith( ".txt.gz" ) || lcName.endsWith( ".txt.bz2" ) ||
					lcName.endsWith( ".gpx" ) || lcName.endsWith( ".gpx.gz" ) || lcName.endsWith( ".gpx.bz2" ));
		}
		return(true);
	}

	@Override
	public String getDescription() 
	{
		return( "XY data sets,  *.xy, *.csv, *.txt, *.gpx" );
	}

}
