package com.welrania.via.utils;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class for storing and providing database connections.
 *
 */
public class DatabaseConnectionProvider {

	/** The Log4j2 logger. */
	private static final Logger log = LogManager.getLogger(DatabaseConnectionProvider.class);

	/** The sqlite connections. */
	private final HashMap<String, Connection> sqliteConnections = new HashMap<>();

	/**
	 * Returns an {@link Connection} object or empty if something went wrong.
	 *
	 * @param file the SQLite database file.
	 *
	 * @return optional.
	 */
	public synchronized Optional<Connection> getSQLiteConnection(File file) {
		Optional<Connection> connection = Optional.empty();

		// Connections are cached per absolute path, so relative and absolute paths to the same
		// file share one connection.
		Connection existingConnection = sqliteConnections.get(file.getAbsolutePath());

		try {
			// A closed cached connection is replaced by a new one; isClosed can throw
			// SQLException, which also gives an empty result.
			if (existingConnection == null || existingConnection.isClosed()) {
				try {
					// Loads the SQLite JDBC driver so DriverManager can find it for the
					// "jdbc:sqlite:" URL.
					Class.forName("org.sqlite.JDBC");

					final Connection newConnection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());

					sqliteConnections.put(file.getAbsolutePath(), newConnection);

					connection = Optional.of(newConnection);
				} catch (ClassNotFoundException e) {
					log.error("No driver was found for SQLite connection.", e);
				}
			} else {
				connection = Optional.of(existingConnection);
			}
		} catch (SQLException e) {
			log.error("Establish database connection failed.", e);
		}

		return connection;
	}
}
