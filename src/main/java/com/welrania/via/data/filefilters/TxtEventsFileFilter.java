/*
 * Lets a Swing file chooser show plain, gzip or bzip2 text files by their suffix, ignoring case,
 * while still listing every directory so the user can browse.
 */
package com.welrania.via.data.filefilters;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

public class TxtEventsFileFilter extends FileFilter
{

	@Override
	public boolean accept(File f) {
		if(f.isFile())
		{
			return( f.getName().toLowerCase(Locale.ROOT).endsWith( ".txt" ) || 
					f.getName().toLowerCase(Locale.ROOT).endsWith( ".txt.gz" ) ||
					f.getName().toLowerCase(Locale.ROOT).endsWith( ".txt.bz2" ) );
		}
		return(true);
	}

	@Override
	public String getDescription() 
	{
		return( "MATSim Old Event Files,  *.txt" );
	}

}
