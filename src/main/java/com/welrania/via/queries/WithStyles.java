/*
 * Saves and restores an object's style through a config Group.
 */
package com.welrania.via.queries;

import com.welrania.via.io.config.Group;

public interface WithStyles {

	public void saveStyle(Group group);

	public void loadStyle(Group group);
}
