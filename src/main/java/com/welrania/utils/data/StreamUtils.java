package com.welrania.utils.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes and reads arrays of numbers in binary streams.
 */
public final class StreamUtils {

	private StreamUtils() {
	}

	/**
	 * @param writeLength true writes the array's length first, as {@link #readIntArray} expects
	 */
	public static void writeIntArray(final DataOutputStream stream, final int[] array, final boolean writeLength)
			throws IOException {
		if (writeLength) {
			// The length goes before the values as one int, which is what readIntArray reads
			// first.
			stream.writeInt(array.length);
		}
		for (int value : array) {
			stream.writeInt(value);
		}
	}

	/**
	 * @param writeLength true writes the array's length first; without it the reader must know the
	 *        length, see {@link #readDoubleArray(DataInputStream, int)}
	 */
	public static void writeDoubleArray(final DataOutputStream stream, final double[] array, final boolean writeLength)
			throws IOException {
		if (writeLength) {
			stream.writeInt(array.length);
		}
		for (double value : array) {
			stream.writeDouble(value);
		}
	}

	/**
	 * Reads an array written with its length.
	 */
	public static int[] readIntArray(final DataInputStream stream) throws IOException {
		// The length is read first, so this reads only arrays written with writeLength true. A
		// negative length throws NegativeArraySizeException.
		final int[] array = new int[stream.readInt()];
		for (int i = 0; i < array.length; i++) {
			array[i] = stream.readInt();
		}
		return array;
	}

	/**
	 * Reads an array of the given length that was written without its length.
	 */
	public static double[] readDoubleArray(final DataInputStream stream, final int length) throws IOException {
		// Reads exactly length doubles. A stream that ends early throws EOFException.
		final double[] array = new double[length];
		for (int i = 0; i < length; i++) {
			array[i] = stream.readDouble();
		}
		return array;
	}

}
