/*
 * Abstract factory for datasets, built either from a detected file type or from a reader name and
 * version.
 */
package com.welrania.via.data;

public abstract class DatasetCreator {

  public abstract Dataset createDatasetFromFile (FileType types);
  public abstract Dataset getDatasetForReader (String readerName, long readerVersion);
}
