/*
 * Callback notified with a DatasourceChangeEvent when the data sources change.
 */
package com.welrania.via.data;

public interface DatasourceChangeListener {

	void datasourceChanged(final DatasourceChangeEvent e);
}
