/*
 * Picks out events files for the dataset factory and returns an EventsDatasetImpl for three forms:
 * XML whose root element is "events", .ndjson files whose first line contains the keys "time" and
 * "type", and .txt files whose first line contains T_GBL and VEH_ID. Any other file returns null.
 */
package com.welrania.via.data.events;

import com.welrania.utils.data.IOUtils;
import com.welrania.via.ViaModel;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.DatasetCreator;
import com.welrania.via.data.FileType;

/**
 * Creates objects of type {@link EventsDatasetImpl}.
 *
 */
public class MatsimEventsDatasetCreator extends DatasetCreator
{

	private final ViaModel model;


	public MatsimEventsDatasetCreator(ViaModel model)
	{
		this.model = model;
	}


	@Override
	public Dataset createDatasetFromFile(FileType info)
	{
		if (info.isXml && "events".equals(info.xmlRootElement))
		{
			return new EventsDatasetImpl(info.filename, model);
		}
		else if (IOUtils.hasFileEnding(info.filename, ".ndjson"))
		{
			// Only the first line is examined. A file with no lines falls through to null.
			String[] lines = info.getFirstLines();
			if (lines.length > 0 && lines[0].contains("\"time\"") && lines[0].contains("\"type\""))
			{
				return new EventsDatasetImpl(info.filename, model);
			}
		}
		else if (IOUtils.hasFileEnding(info.filename, ".txt"))
		{
			String[] lines = info.getFirstLines();
			if (lines.length > 0 && lines[0].contains("T_GBL") && lines[0].contains("VEH_ID"))
			{
				return new EventsDatasetImpl(info.filename, model);
			}
		}
		// Null signals that this creator does not recognize the file.
		return null;
	}
	
	@Override
	public Dataset getDatasetForReader(String classname, long readerVersion) {
		// Returns null for every class name and reader version.
		return null;
	}


	
}
