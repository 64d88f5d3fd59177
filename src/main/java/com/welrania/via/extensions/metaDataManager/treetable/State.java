/*
 * Check states of a cell; INTERMEDIATE marks a group whose children disagree.
 */
package com.welrania.via.extensions.metaDataManager.treetable;

public enum State {
	CHECKED, INTERMEDIATE, UNCHECKED
}
