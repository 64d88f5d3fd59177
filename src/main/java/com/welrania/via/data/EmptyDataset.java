/*
 * Dataset that does nothing. Its name and description are empty strings. setName, load, remove and
 * listener registration have no effect, and every accessor that returns an object yields null.
 */
package com.welrania.via.data;

import com.welrania.via.io.DataReader;
import com.welrania.via.io.DataWriter;
import com.welrania.via.scripting.ScriptContext;
import com.welrania.via.scripting.ScriptDataset;

import java.beans.PropertyChangeListener;

import javax.swing.JPanel;

public class EmptyDataset implements Dataset{
  @Override
  public String getName () {
    return "";
  }

  @Override
  public void setName (final String name) {

  }

  @Override
  public String getDescription () {
    return "";
  }

  @Override
  public Class<? extends Dataset> getCharacteristicClass() {
    // Returns null instead of a class, so code that groups datasets by this value must handle
    // null.
    return null;
  }

  @Override
  public void load () {
  }

  @Override
  public void remove () {

  }

  @Override
  public JPanel getSettingsPanel () {
    return null;
  }

  @Override
  public DataWriter getDataWriter () {
    return null;
  }

  /**
   * Returns null for any version.
   */
  @Override
  public DataReader getDataReader (final long readerVersion) {
    return null;
  }

  @Override
  public ScriptDataset getScriptingDataset (final ScriptContext context) {
    return null;
  }

  /**
   * Listeners are dropped; none could ever fire anyway, because setName changes nothing.
   */
  @Override
  public void addPropertyChangeListener (final PropertyChangeListener l) {

  }

  @Override
  public void removePropertyChangeListener (final PropertyChangeListener l) {

  }
}
