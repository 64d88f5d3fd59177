package com.welrania.via.utils;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Optional;
import java.util.OptionalInt;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Util class for managing SQLite connections.
 *
 */
public class SQLiteUtil {

	/** Log4j2 logger. */
	private static final Logger log = LogManager.getLogger(SQLiteUtil.class);

	/**
	 * Returns a {@link PreparedStatement} object created by given connection or
	 * {@link Optional#empty()} if something fails.
	 *
	 * @param c     the connection to create statement from.
	 * @param query the query to prepare.
	 *
	 * @return the {@link PreparedStatement} object wrapped in an {@link Optional}.
	 */
	public static Optional<PreparedStatement> createPreparedStatement(Connection c, String query) {
		try {
			return Optional.of(c.prepareStatement(query));
		} catch (SQLException e) {
			log.error("Could not create prepared statement.", e);
		}

		return Optional.empty();
	}

	/**
	 * Ensures a table exists.
	 *
	 * @param connection the sql connection.
	 * @param table      the name of the table.
	 * @param schema     the sql create table statement.
	 * @param indices    the sql create index statement.
	 *
	 * @return optional with {@code true} if the table exists. {@link Optional#empty()} if
	 *         something goes wrong.
	 */
	public static synchronized Optional<Boolean> ensureTableExists(Connection connection, String table, String schema,
			String... indices) {
		// Runs under a class-wide lock, so two threads cannot both see the table as missing and
		// create it twice.
		final Optional<Boolean> optional = tableExists(connection, table);

		if (optional.isPresent()) {
			final boolean exists = optional.get();
			if (exists) {
				return Optional.of(true);
			} else {
				return createTable(connection, table, schema, indices);
			}
		}

		return Optional.empty();
	}

	/**
	 * Check if table exists.
	 *
	 * @param connection the connection to the SQLite database file.
	 * @param table      the name of the table.
	 *
	 * @return an optional with the result.
	 */
	private static Optional<Boolean> tableExists(Connection connection, String table) {
		final String sql = "SELECT name FROM sqlite_master WHERE type='table' AND name=?";
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			statement.setString(1, table);

			try (ResultSet resultSet = statement.executeQuery()) {
				final boolean tableExists = resultSet.next();
				return Optional.of(tableExists);
			}
		} catch (SQLException e) {
			log.error("Could not fetch data from resultSet.", e);
		}

		return Optional.empty();
	}

	/**
	 * Creates a table and its indices.
	 *
	 * @param connection the database connection.
	 * @param tableName  the name of the table.
	 * @param schema     the schema.
	 * @param indices    the list of indices.
	 *
	 * @return optional with {@code true} if the table exists afterwards and {@link Optional#empty()} if
	 *         checking fails.
	 */
	private static Optional<Boolean> createTable(Connection connection, String tableName, String schema,
			String... indices) {
		// Create the table.
		final String query = "CREATE TABLE '" + tableName.replace("'", "''") + "' " + schema;
		execute(connection, query);

		// Create the indices.
		for (String indexQuery : indices) {
			// get() throws NoSuchElementException if an index statement fails, ending the call
			// before the final check.
			execute(connection, indexQuery).get();
		}

		// Ensure that the table exist.
		return tableExists(connection, tableName);
	}

	/**
	 * Deletes the Datastore from filesystem.
	 *
	 * @param file the database file.
	 *
	 * @return a boolean indicating success.
	 */
	public static Optional<Boolean> deleteDatabase(File file) {
		if (file.exists() && file.isFile()) {
			return Optional.of(file.delete());
		} else {
			return Optional.of(false);
		}
	}

	/**
	 * Clears all rows from the table.
	 *
	 * @param connection the connection.
	 * @param tableName  the name of the table.
	 *
	 * @return optional with boolean indicating success.
	 */
	public static Optional<Boolean> clearTable(Connection connection, String tableName) {
		final String query = "DELETE FROM '" + tableName.replace("'", "''") + "'";
		final Optional<Boolean> optional = SQLiteUtil.execute(connection, query);

		// execute returns false for statements with no result set, so any present value counts as
		// success.
		if (optional.isPresent()) {
			return Optional.of(true);
		}

		return optional;
	}

	/**
	 * Execute a SQL query.
	 *
	 * @param connection the SQL connection.
	 * @param query      the SQL query.
	 *
	 * @return a boolean wrapped in an {@link Optional}.
	 */
	public static Optional<Boolean> execute(Connection connection, String query) {
		// Execute query.
		try (final Statement statement = connection.createStatement()) {
			// Execute query.
			return Optional.of(statement.execute(query));
		} catch (SQLException e) {
			log.error("Could not execute statement (" + query + ").", e);
		}

		return Optional.empty();
	}

	/**
	 * Execute a SQL query.
	 *
	 * @param connection the SQL connection.
	 * @param query      the SQL query.
	 *
	 * @return a {@link ResultSet} object if the query was successful.
	 */
	public static Optional<ResultSet> executeQuery(Connection connection, String query) {
		try {
			// Create the statement; it closes with its result set.
			final Statement statement = connection.createStatement();
			statement.closeOnCompletion();

			// Execute query.
			return Optional.of(statement.executeQuery(query));
		} catch (SQLException e) {
			log.error("Could not execute statement (" + query + ").", e);
		}

		return Optional.empty();
	}

	/**
	 * Execute a prepared statement.
	 *
	 * @param statement the prepared statement.
	 *
	 * @return optional with boolean if prepared statement was successful.
	 */
	public static Optional<Boolean> executeStatement(PreparedStatement statement) {
		try {
			return Optional.of(statement.execute());
		} catch (SQLException e) {
			log.error("Could not execute statement.", e);
		}

		return Optional.empty();
	}

	/**
	 * Returns the row count of the given table.
	 *
	 * @param connection the sql connection.
	 * @param tableName  the name of the table.
	 *
	 * @return the row count.
	 */
	public static OptionalInt getRowCount(Connection connection, String tableName) {
		try {
			// The table name is inserted unquoted, unlike in clearTable and createTable.
			final Optional<ResultSet> optional = executeQuery(connection, "SELECT COUNT (*) FROM " + tableName);

			if (optional.isPresent()) {
				final ResultSet resultSet = optional.get();

				if (resultSet.next()) {
					final int count = resultSet.getInt(1);
					// The result set, and with it its statement, is closed only when a row was
					// read.
					resultSet.close();
					return OptionalInt.of(count);
				}
			}
		} catch (SQLException e) {
			log.error("Could not determine table row count.", e);
		}

		return OptionalInt.empty();
	}
}
