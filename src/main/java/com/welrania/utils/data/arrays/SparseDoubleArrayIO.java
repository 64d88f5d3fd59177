package com.welrania.utils.data.arrays;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Binary format: int count, then for each entry an int position and a double value.
 */
public final class SparseDoubleArrayIO {

	private SparseDoubleArrayIO() {
	}

	public static void save(final DataOutputStream out, final SparseDoubleArray array) throws IOException {
		// Reads the package fields directly, in ascending position order.
		final int[] positions = array.positions;
		final double[] values = array.values;
		out.writeInt(positions.length);
		for (int i = 0; i < positions.length; i++) {
			out.writeInt(positions[i]);
			out.writeDouble(values[i]);
		}
	}

	/**
	 * The loaded entries replace the array's contents; they are taken in the order written.
	 */
	public static void load(final DataInputStream in, final SparseDoubleArray array) throws IOException {
		// Positions are taken as written, without checks or sorting. get and set need them
		// ascending and unique, as save writes them. A negative size throws
		// NegativeArraySizeException.
		final int size = in.readInt();
		final int[] positions = new int[size];
		final double[] values = new double[size];
		for (int i = 0; i < size; i++) {
			positions[i] = in.readInt();
			values[i] = in.readDouble();
		}
		// Both arrays are replaced together, so their lengths stay equal.
		array.positions = positions;
		array.values = values;
	}

}
