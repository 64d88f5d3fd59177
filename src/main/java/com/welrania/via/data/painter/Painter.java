/*
 * Exposes a painter's display name, identifier and icon.
 */
package com.welrania.via.data.painter;

import javax.swing.Icon;

public interface Painter {

	public abstract String getName();

	public abstract String getIdentifier();

	public abstract Icon getIcon();

}
