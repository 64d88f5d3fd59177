package com.welrania.via.utils;

import com.welrania.via.gui.chartInfoWindow.Swing2PDF;

import java.awt.geom.Rectangle2D;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.jfree.chart.JFreeChart;
import org.jfree.data.time.Second;

/**
 * Utility class for JFreeChart deals with some things.
 *
 */
public abstract class JFreeChartUtils {

	/** The UTC time zone. */
	public static final TimeZone UTC = TimeZone.getTimeZone("Etc/UTC");

	/**
	 * Converts simulation time in seconds to a {@link Second} object.
	 *
	 * @param seconds the seconds to convert.
	 *
	 * @return a {@link Second} object.
	 */
	public static Second timeToSecond(double seconds) {
		// Days past 24 hours are added to today's UTC date; the time of day comes only from the
		// seconds.
		final GregorianCalendar c = new GregorianCalendar(UTC);

		double s = seconds;
		// Example: 90061.5 s gives h=25, m=1, s=1.5; then days=1, hours=1, and the second is cut
		// to 1.
		final int h = (int) (s / (60.0 * 60.0));
		s = s % (60.0 * 60.0);
		final int m = (int) (s / 60.0);
		s = s % 60.0;

		final int days = h / 24;
		final int hours = h % 24;

		c.add(Calendar.DAY_OF_MONTH, days);
		final Second sec = new Second((int) s, m, hours, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1,
				c.get(Calendar.YEAR));
		return sec;
	}

	/**
	 * Converts simulation time in seconds to a {@link Date} object.
	 *
	 * @param seconds the seconds to convert.
	 *
	 * @return a {@link Date} object.
	 */
	public static Date timeToDate(double seconds) {
		return timeToCalendar(seconds).getTime();
	}

	/**
	 * Converts simulation time in seconds to epoch milliseconds on the current day.
	 *
	 * @param seconds the time in seconds.
	 *
	 * @return the time in milliseconds.
	 */
	public static long timeToMillis(double seconds) {
		return timeToCalendar(seconds).getTimeInMillis();
	}

	/**
	 * Converts simulation time in seconds to a {@link GregorianCalendar} on the current day.
	 *
	 * @param seconds the seconds to convert.
	 *
	 * @return a {@link GregorianCalendar} object.
	 */
	private static GregorianCalendar timeToCalendar(double seconds) {
		// Unlike timeToSecond, hours are not wrapped, so h above 23 is handed to the lenient
		// calendar and rolls over into later days.
		double s = seconds;
		final int h = (int) (s / (60.0 * 60.0));
		s = s % (60.0 * 60.0);
		final int m = (int) (s / 60.0);
		s = s % 60.0;

		final GregorianCalendar c = new GregorianCalendar(UTC);
		c.set(Calendar.HOUR_OF_DAY, h);
		c.set(Calendar.MINUTE, m);
		c.set(Calendar.SECOND, (int) s);
		// Date fields stay at today's UTC date; only the time of day is replaced.
		c.set(Calendar.MILLISECOND, 0);

		return c;
	}

	/**
	 * Save a {@link JFreeChart} in pdf format.
	 *
	 * @param file   the file to save the chart in.
	 * @param chart  the chart.
	 * @param width  the with of the chart.
	 * @param height the height of the chart.
	 * @throws IOException if there is an exception during some writing-operation.
	 */
	public static void saveChartAsPDF(File file, JFreeChart chart, int width, int height) throws IOException {

		// A null chart writes nothing and creates no file.
		if (chart != null) {
			BufferedOutputStream out = null;

			out = new BufferedOutputStream(new FileOutputStream(file));

			final Swing2PDF pdf = new Swing2PDF(out, width, height);
			final Rectangle2D r2D = new Rectangle2D.Double(0, 0, width, height);

			chart.draw(pdf.getGraphics2D(), r2D, null);
			// The output streams are only released through pdf.close(); an exception from draw
			// leaves them open.
			pdf.close();
		}
	}
}
