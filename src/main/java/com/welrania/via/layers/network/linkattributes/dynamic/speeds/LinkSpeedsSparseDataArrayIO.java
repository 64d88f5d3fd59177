/*
 * Writes and reads a LinkSpeedsSparseDataArray as a count followed by one record per entry: an int
 * position, a double volume and a double travel-time sum. DataOutputStream uses big-endian order.
 * It works directly on the array's package-private fields.
 */
package com.welrania.via.layers.network.linkattributes.dynamic.speeds;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class LinkSpeedsSparseDataArrayIO {

	private LinkSpeedsSparseDataArrayIO() {}

	public static void save(DataOutputStream out, LinkSpeedsSparseDataArray array) throws IOException {

		int size = array.numberOfEntries();
		int[] positions = array.positions;
		double[] volumes = array.volumes;
		double[] traveltimeSums = array.traveltimeSums;

		// The count comes first, so load can size its arrays before reading the records.
		out.writeInt(size);
		for (int i = 0; i < size; i++) {
			out.writeInt(positions[i]);
			out.writeDouble(volumes[i]);
			out.writeDouble(traveltimeSums[i]);
		}
	}

	public static void load(DataInputStream in, LinkSpeedsSparseDataArray array) throws IOException {

		int size = in.readInt();
		int[] positions = new int[size];
		double[] volumes = new double[size];
		double[] traveltimeSums = new double[size];

		for (int i = 0; i < size; i++) {
			positions[i] = in.readInt();
			volumes[i] = in.readDouble();
			traveltimeSums[i] = in.readDouble();
		}

		// Loading replaces all existing contents. Positions are kept in the order they are read,
		// and lookups only work if that order is ascending, which save produces.
		array.positions = positions;
		array.volumes = volumes;
		array.traveltimeSums = traveltimeSums;
	}

}
