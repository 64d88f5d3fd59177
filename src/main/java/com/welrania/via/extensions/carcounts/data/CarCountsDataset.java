package com.welrania.via.extensions.carcounts.data;

import com.welrania.utils.UncheckedIOException;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.FileBasedDataset;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * A data set to read and hold car count data in the MATSim counts xml format.
 *
 * A file in this format will be recognized as a car count file by Via
 * automatically.
 *
 * A car count is a counting station with a traffic count for every hour of the
 * day.
 */
public class CarCountsDataset extends FileBasedDataset
{
	private static final Logger log = Logger.getLogger(CarCountsDataset.class);
	private final CountsImpl counts= new CountsImpl();
	
	/**
	 * Creates a new car counting station data set for the given file.
	 * 
	 * @param filename	the name of the file to read from
	 */
	public CarCountsDataset(String filename)
	{
		super(filename);
	}

	/**
	 * Loads the car count data from the file
	 */
	
  public void load()
  {
    try
    {
      // The reader adds into the existing counts object, so calling load twice merges a second
      // read over the first, keyed by link id.
      new MatsimCountsReader(counts).readFile(filename);
    }
    catch(IOException e)
    {
    	// The failure is logged here and rethrown unchecked, since load declares no checked
    	// exception.
    	log.error("Could not read counts from " + filename, e);
      throw new UncheckedIOException(e);
    }
  }


	/**
	 * @return Returns the car count data for further processing
	 */
  public Counts getCounts()
  {
  	return counts;
  }
  
  
  @Override
  public Class<? extends Dataset> getCharacteristicClass()
  {
  	// All instances report this class as their characteristic class, which is what the layer
  	// factory's required dataset map matches against.
  	return CarCountsDataset.class;
  }
}
