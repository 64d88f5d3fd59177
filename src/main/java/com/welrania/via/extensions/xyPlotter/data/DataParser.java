/*
 * Contract for turning a character stream into records of string fields.
 */
package com.welrania.via.extensions.xyPlotter.data;

import java.io.BufferedReader;

interface DataParser {

	Iterable<String[]> getParts(BufferedReader data);

}
