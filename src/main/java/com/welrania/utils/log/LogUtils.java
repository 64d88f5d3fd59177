/*
 * Sets up and feeds logging. initLogging adds a file appender to the running log4j configuration,
 * and redirectStdOutToLog routes console output through a logger named stdout. The other methods
 * log facts about the JVM, the working directory and the class path at INFO.
 */
package com.welrania.utils.log;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.Charset;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Sets up logging to a file and logs facts about the running program.
 */
public final class LogUtils {

	private static final Logger log = LogManager.getLogger(LogUtils.class);

	private LogUtils() {
	}

	/**
	 * Adds a file appender writing every log message of the root logger to the file, besides the
	 * configured appenders.
	 */
	public static void initLogging(final String filename) {
		final LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		final Configuration config = ctx.getConfiguration();
		final PatternLayout layout = PatternLayout.newBuilder()
				.withConfiguration(config)
				.withPattern("%d{ISO8601} %-5p %c{1}:%L %m%n")
				.build();
		// withAppend(false) empties an existing file when the appender starts.
		final Appender appender = FileAppender.newBuilder()
				.setName("logfile")
				.withFileName(filename)
				.withAppend(false)
				.setLayout(layout)
				.setConfiguration(config)
				.build();
		appender.start();
		config.addAppender(appender);
		// Level.ALL on the reference passes everything the root logger lets through, so the root
		// level alone does the filtering.
		config.getRootLogger().addAppender(appender, Level.ALL, null);
		// Lowers a stricter root level such as WARN to INFO, so the file gets INFO messages; DEBUG
		// or finer stays as it is.
		if (!config.getRootLogger().getLevel().isLessSpecificThan(Level.INFO)) {
			config.getRootLogger().setLevel(Level.INFO);
		}
		// Loggers pick up the changed configuration only after this call.
		ctx.updateLoggers();
	}

	/**
	 * From now on, each line written to System.out is logged at level INFO.
	 */
	public static void redirectStdOutToLog() {
		final Logger stdout = LogManager.getLogger("stdout");
		final Charset charset = Charset.defaultCharset();
		System.setOut(new PrintStream(new OutputStream() {
			// Bytes are collected until a line ends and then decoded as a whole, so multi-byte
			// characters are not split.
			private final java.io.ByteArrayOutputStream line = new java.io.ByteArrayOutputStream();

			@Override
			public synchronized void write(final int b) {
				if (b == '\n') {
					flushLine();
				} else if (b != '\r') {
					this.line.write(b);
				}
			}

			@Override
			public synchronized void flush() {
				if (this.line.size() > 0) {
					flushLine();
				}
			}

			private void flushLine() {
				stdout.info(this.line.toString(charset));
				this.line.reset();
			}
		}, true, charset));
	}

	public static void logJVM() {
		log.info("JVM: " + System.getProperty("java.vm.name") + " " + System.getProperty("java.version") + " ("
				+ System.getProperty("java.vendor") + ")");
		log.info("OS: " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " ("
				+ System.getProperty("os.arch") + ")");
		// Uses integer division, e.g. 4294967296 bytes gives 4096 MB.
		log.info("max memory: " + Runtime.getRuntime().maxMemory() / 1024 / 1024 + " MB, processors: "
				+ Runtime.getRuntime().availableProcessors());
		log.info("JVM arguments: " + ManagementFactory.getRuntimeMXBean().getInputArguments());
	}

	public static void logWorkingDirectory() {
		log.info("working directory: " + new File("").getAbsolutePath());
	}

	public static void logClasspath() {
		// An unset class path gives one empty entry.
		for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
			log.info("classpath: " + entry);
		}
	}

}
