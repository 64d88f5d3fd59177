/*
 * Describes an exporter by a format description and file extensions for a file chooser, takes a
 * target path and optional region through configure, and writes a Network while reporting
 * progress.
 */
package com.welrania.via.layers.network.actions.netExporter;

import com.welrania.utils.progress.ProgressListener;
import com.welrania.via.data.network.Network;

import java.awt.geom.Path2D;

/**
 * Exports a Network into a file.
 */
public interface NetworkFileExporter {

	String getFileFormatDescription();

	String[] getFileExtensions();

	void configure(String absolutePath, Path2D region);

	void writeNetwork(Network network, ProgressListener reporter);
}
