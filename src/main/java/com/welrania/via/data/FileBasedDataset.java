/*
 * Base for datasets read from one file. It derives a display name from the file path, reports the
 * path as its description, and notifies property change listeners when the name changes. Most
 * other Dataset methods are empty or return null until a subclass overrides them, and scripting
 * gets a ScriptDataset wrapping this instance.
 */
package com.welrania.via.data;

import com.welrania.via.io.DataReader;
import com.welrania.via.io.DataWriter;
import com.welrania.via.scripting.ScriptContext;
import com.welrania.via.scripting.ScriptDataset;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JPanel;

/**
 * General class that uses a single file as input and thus can maintain a filename String variable.
 */
public abstract class FileBasedDataset implements Dataset {

	protected final String filename;
	/**
	 * Stays "unnamed" only when the filename is null.
	 */
	private String datasetName = "unnamed";

	/**
	 * Copy-on-write, so listeners may be added or removed while firePropertyChange iterates.
	 */
	protected List<PropertyChangeListener> changeListeners = new CopyOnWriteArrayList<>();

	public FileBasedDataset(final String filename) {
		this.filename = filename;
		if (filename != null) {
			// Both separator styles count: for "C:\data\plans.xml" the normalised path has its
			// last '/' at index 7, giving "plans.xml". With no separator the index is -1, and
			// substring(0) keeps the whole string.
			final int index = this.filename.replace('\\', '/').lastIndexOf("/");
			this.datasetName = this.filename.substring(index + 1);
		}
	}

	@Override
	public String getName() {
		return datasetName;
	}

	@Override
	public void setName(final String name) {
		final String oldName = this.datasetName;
		this.datasetName = name;

		// Fires even when the new name equals the old one, because listeners are called directly
		// and not through a support class that filters equal values.
		firePropertyChange(this, "name", oldName, name);
	}

	@Override
	public String getDescription() {
		return filename;
	}

	@Override
	public Class<? extends Dataset> getCharacteristicClass() {
		return FileBasedDataset.class;
	}

  @Override
  public void load () {
  }

  @Override
  public void remove () {
	}

	@Override
	public JPanel getSettingsPanel() {
		return null;
	}

	@Override
	public DataReader getDataReader(final long readerVersion) {
		return null;
	}

	@Override
	public DataWriter getDataWriter() {
		return null;
	}

	public String getFilename() {
		return this.filename;
	}

	@Override
	public ScriptDataset getScriptingDataset(final ScriptContext context) {
		return new ScriptDataset(this, context);
	}

	// property change listening for any kind of Datasets

	@Override
	public void addPropertyChangeListener(final PropertyChangeListener l) {
		changeListeners.add(l);
	}

	@Override
	public void removePropertyChangeListener(final PropertyChangeListener l) {
		changeListeners.remove(l);
	}

	// Subclasses that change their properties need to call firePropertyChange to notify the listeners.

	protected void firePropertyChange (final FileBasedDataset dataset, final String propertyName,
			final Object oldValue, final Object newValue) {
		// The event source is the dataset argument, which subclasses pass as themselves.
		final PropertyChangeEvent event = new PropertyChangeEvent(dataset, propertyName, oldValue, newValue);

		for (final PropertyChangeListener l : changeListeners) {
			l.propertyChange(event);
		}
	}
}
