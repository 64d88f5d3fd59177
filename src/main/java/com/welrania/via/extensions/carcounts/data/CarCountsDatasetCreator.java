package com.welrania.via.extensions.carcounts.data;

import com.welrania.via.data.Dataset;
import com.welrania.via.data.DatasetCreator;
import com.welrania.via.data.FileType;

/**
 * A DatasetCreator for all files in the MATSim counts xml format.
 *
 * Files in this format will be recognized as car count data files by Via
 * automatically.
 *
 */
public class CarCountsDatasetCreator extends DatasetCreator
{

	/* (non-Javadoc)
	 * @see com.welrania.via.data.DatasetCreator#createDatasetFromFile(com.welrania.via.data.FileType)
	 */
	@Override
	public Dataset createDatasetFromFile(FileType info)
	{
		// Only XML files whose system id is exactly "counts_v1.xsd" are claimed; returning null
		// leaves the file to other creators.
		if (info.isXml && "counts_v1.xsd".equals(info.xmlSystemId))
		{
			return new CarCountsDataset(info.filename);
		}
		else
		{
			return null;
		}
	}

  /* (non-Javadoc)
   * @see com.welrania.via.data.DatasetCreator#getDatasetForReader(java.lang.String, long)
   */
  @Override
  public Dataset getDatasetForReader(String classname, long readerVersion)
  {
    // Always null, so this creator never supplies a dataset for a stored reader class name.
    return null;
  }

}
