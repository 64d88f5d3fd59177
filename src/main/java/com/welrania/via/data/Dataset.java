package com.welrania.via.data;

import com.welrania.via.io.DataReader;
import com.welrania.via.io.DataWriter;
import com.welrania.via.scripting.ScriptContext;
import com.welrania.via.scripting.ScriptDataset;

import java.beans.PropertyChangeListener;

import javax.swing.JPanel;

/**
 * A generic dataset contained in the active datamanager.
 */
public interface Dataset  {

  String getName ();

  void setName (String name);

  String getDescription ();

    /**
     * Returns the class identifying the kind of this dataset.
     */
  Class<? extends Dataset> getCharacteristicClass();

  void load();

  void remove();

  JPanel getSettingsPanel();

  DataWriter getDataWriter();
  /**
   * The writer version lets a reader handle data written by older writers.
   */
  DataReader getDataReader(long writerVersion);

  ScriptDataset getScriptingDataset(final ScriptContext context);

  // property change listening for any kind of Datasets

  /**
   * @see PropertyChangeListener
   */
  void addPropertyChangeListener(PropertyChangeListener l);

    /**
     * @see PropertyChangeListener
     */
  void removePropertyChangeListener(PropertyChangeListener l);

}
