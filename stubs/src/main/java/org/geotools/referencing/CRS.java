package org.geotools.referencing;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.geotools.api.referencing.FactoryException;
import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.geotools.api.referencing.operation.MathTransform;
import org.geotools.referencing.operation.transform.AffineTransform2D;
import org.locationtech.proj4j.BasicCoordinateTransform;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.Proj4jException;

/**
 * Stand-in for GeoTools' {@code org.geotools.referencing.CRS} (GeoTools is served by no registry
 * here). Coordinate reference systems are decoded from the EPSG tables shipped with proj4j-epsg
 * ({@code proj4/nad/epsg} for the names and proj.4 definitions, {@code proj4/wkt/epsg.properties}
 * for the Well Known Text) and built and transformed by proj4j; a system is transformed to itself
 * by the identity. EPSG is the only authority.
 */
public final class CRS {

	static final String EPSG = "EPSG";

	private static final CRSFactory FACTORY = new CRSFactory();

	/** code -> { name, proj.4 definition }, read once from proj4j-epsg */
	private static Map<String, String[]> definitions = null;

	/** code -> WKT, read once from proj4j-epsg when first asked for */
	private static Properties wkts = null;

	private static final Map<String, CoordinateReferenceSystem> DECODED = new ConcurrentHashMap<>();

	/** the AUTHORITY["EPSG","nnnn"] elements of a WKT; the last one names the whole system */
	private static final Pattern WKT_AUTHORITY = Pattern.compile("AUTHORITY\\s*\\[\\s*\"EPSG\"\\s*,\\s*\"(\\d+)\"\\s*\\]", Pattern.CASE_INSENSITIVE);

	private CRS() {
	}

	public static Set<String> getSupportedAuthorities(boolean returnAliases) {
		return Collections.singleton(EPSG);
	}

	/**
	 * @return the codes, without the authority prefix, the given authority defines
	 */
	public static Set<String> getSupportedCodes(String authority) {
		if (!EPSG.equalsIgnoreCase(authority)) {
			return Collections.emptySet();
		}
		return Collections.unmodifiableSet(definitions().keySet());
	}

	/**
	 * @param code an authority code such as {@code EPSG:2056}
	 */
	public static CoordinateReferenceSystem decode(String code) throws FactoryException {
		String trimmed = code.trim();
		int colon = trimmed.indexOf(':');
		if (colon < 0 || !EPSG.equalsIgnoreCase(trimmed.substring(0, colon).trim())) {
			throw new FactoryException("Unknown authority in \"" + code + "\"; only EPSG is supported.");
		}
		String number = trimmed.substring(colon + 1).trim();
		CoordinateReferenceSystem crs = DECODED.get(number);
		if (crs != null) {
			return crs;
		}
		String[] definition = definitions().get(number);
		if (definition == null) {
			throw new FactoryException("No code \"EPSG:" + number + "\" is known.");
		}
		try {
			crs = new EpsgCRS(number, definition[0], FACTORY.createFromParameters(EPSG + ":" + number, definition[1]));
		} catch (Proj4jException | IllegalArgumentException e) {
			throw new FactoryException("EPSG:" + number + " cannot be built: " + e.getMessage(), e);
		}
		DECODED.put(number, crs);
		return crs;
	}

	/**
	 * Reads a WKT by the EPSG code it names in its outermost AUTHORITY element; a WKT without one
	 * cannot be read.
	 */
	public static CoordinateReferenceSystem parseWKT(String wkt) throws FactoryException {
		Matcher m = WKT_AUTHORITY.matcher(wkt);
		String code = null;
		while (m.find()) {
			code = m.group(1);
		}
		if (code == null) {
			throw new FactoryException("The WKT names no EPSG authority code.");
		}
		return decode(EPSG + ":" + code);
	}

	/**
	 * Between a system and itself the transform is the identity; any other keeps state between
	 * calls, so one thread at a time may use it.
	 */
	public static MathTransform findMathTransform(CoordinateReferenceSystem sourceCRS, CoordinateReferenceSystem targetCRS, boolean lenient)
			throws FactoryException {
		if (!(sourceCRS instanceof EpsgCRS) || !(targetCRS instanceof EpsgCRS)) {
			throw new FactoryException("Only systems decoded by CRS can be transformed.");
		}
		if (sourceCRS.equals(targetCRS)) {
			return new AffineTransform2D(1, 0, 0, 1, 0, 0);
		}
		try {
			return new Proj4MathTransform(new BasicCoordinateTransform(((EpsgCRS) sourceCRS).proj4, ((EpsgCRS) targetCRS).proj4));
		} catch (Proj4jException e) {
			throw new FactoryException("No transformation from " + sourceCRS.getName() + " to " + targetCRS.getName() + ": " + e.getMessage(), e);
		}
	}

	static String wkt(String code) {
		synchronized (CRS.class) {
			if (wkts == null) {
				Properties p = new Properties();
				try (InputStream in = resource("/proj4/wkt/epsg.properties")) {
					p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
				} catch (IOException e) {
					throw new IllegalStateException("Cannot read the EPSG WKT table", e);
				}
				wkts = p;
			}
		}
		return wkts.getProperty(code);
	}

	/**
	 * Reads proj4j-epsg's {@code nad/epsg}: each definition line {@code <code> +proj=... <>} follows a
	 * comment line {@code # name}.
	 */
	private static synchronized Map<String, String[]> definitions() {
		if (definitions == null) {
			Map<String, String[]> map = new LinkedHashMap<>();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(resource("/proj4/nad/epsg"), StandardCharsets.UTF_8))) {
				String name = null;
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (line.startsWith("#")) {
						name = line.substring(1).trim();
					} else if (line.startsWith("<")) {
						int close = line.indexOf('>');
						int end = line.lastIndexOf("<>");
						if (close > 1 && end > close) {
							String code = line.substring(1, close).trim();
							String params = line.substring(close + 1, end).trim();
							map.put(code, new String[] { name == null ? EPSG + ":" + code : name, params });
						}
						name = null;
					}
				}
			} catch (IOException e) {
				throw new IllegalStateException("Cannot read the EPSG table", e);
			}
			definitions = map;
		}
		return definitions;
	}

	private static InputStream resource(String name) throws IOException {
		InputStream in = CRS.class.getResourceAsStream(name);
		if (in == null) {
			throw new IOException(name + " is missing from the class path (proj4j-epsg)");
		}
		return in;
	}

}
