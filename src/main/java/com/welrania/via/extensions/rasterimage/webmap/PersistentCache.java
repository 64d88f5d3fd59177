/*
 * Keeps downloaded map tiles in a SQLite table on disk so they can be reused across runs, keyed by
 * map key, zoom level and tile x/y. The constructor runs init, which checks the size settings,
 * opens the database, makes sure the table and indexes exist and prepares the shared REPLACE
 * statement. If any of that fails, loadTile and saveTile do nothing. loadTile queries on the
 * caller's thread and treats rows past the age limit as misses. saveTile encodes on a thread pool,
 * then writes on one insert thread that periodically trims the oldest rows.
 */
package com.welrania.via.extensions.rasterimage.webmap;

import com.welrania.via.ViaModel;
import com.welrania.via.app.OSHelper;
import com.welrania.via.utils.DatabaseConnectionProvider;
import com.welrania.via.utils.SQLiteUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PersistentCache 
{
	private static final Logger log = LogManager.getLogger(PersistentCache.class);
	
	/**
	 * Upper bound on stored rows; init rejects values <= 0 or values smaller than the check rate.
	 */
	static final int MAX_TILES_COUNT = Integer.parseInt(System.getProperty("via.webmap.cache.tilescount", "7000"));
	/**
	 * Number of inserts between size checks, and also the slack left below MAX_TILES_COUNT after
	 * trimming.
	 */
	static final int MAX_TILE_LIMIT_CHECK_RATE = Integer.parseInt(System.getProperty("via.webmap.cache.tilescount.checkrate", "200"));
	/**
	 * The property is in seconds and is converted to milliseconds: the default 604800 s gives
	 * 604,800,000 ms.
	 */
	static final int MAX_TILE_AGE = 1000 * Integer.parseInt(System.getProperty("via.webmap.cache.tilesage", "604800")); // 7 days
	
	/**
	 * When true, getConnection removes the database file before opening it.
	 */
	static final boolean DELETE_DATABASE_ON_STARTUP = Boolean.parseBoolean(System.getProperty("via.webmap.cache.startup.deletedatabase", "false"));
	/**
	 * When true, init empties the table once it is known to exist.
	 */
	static final boolean CLEAR_CACHE_ON_STARTUP = Boolean.parseBoolean(System.getProperty("via.webmap.cache.startup.clearcache", "false"));

	static final String DB_FILE = "TilesCache.sqlite";
	static final String TABLE_NAME = "tiles_cache";

	static final String SCHEMA = "(id INTEGER PRIMARY KEY AUTOINCREMENT, " +
	        "timestamp INTEGER NOT NULL, " +
	        "map_key TEXT NOT NULL, " +
	        "zoom_level INTEGER NOT NULL, " +
	        "x INTEGER NOT NULL, " +
	        "y INTEGER NOT NULL, " +
	        "data BLOB NOT NULL)";
	
	/**
	 * The unique index makes REPLACE overwrite the row for the same map key, zoom and tile instead
	 * of adding a duplicate; SQLite's REPLACE deletes the old row and inserts a new one, so the
	 * rewritten tile gets a fresh, higher id.
	 */
	static final String INDEX_PK = 
			"CREATE UNIQUE INDEX 'primary_key' ON 'tiles_cache' ('map_key', 'zoom_level', 'x', 'y')";
	
	static final String INDEX_ID =
			"CREATE INDEX 'id' ON 'tiles_cache' ('id')";

	static final String INDEX_TIMESTAMP = 
			"CREATE INDEX 'timestamp' ON 'tiles_cache' ('timestamp')";
	
	static final String REPLACE = "REPLACE INTO tiles_cache (timestamp, map_key, zoom_level, x, y, data) VALUES (?, ?, ?, ?, ?, ?)";
	static final String SELECT = "SELECT * FROM tiles_cache WHERE map_key = ? AND zoom_level = ? AND x = ? AND y = ?";
	/**
	 * Filled in with the id found by FIND_ID_FOR_DELETE; removes that row and every lower id.
	 */
	static final String DELETE = "DELETE FROM tiles_cache WHERE id <= %d";
	static final String COUNT = "SELECT COUNT (*) FROM tiles_cache";
	
	/**
	 * With the defaults the inner query keeps the 6800 (7000 - 200) highest ids and the outer one
	 * picks the lowest of them; with ids 1 to 7000 that is 201, so DELETE removes ids 1 to 201 and
	 * 6799 rows remain. Because AUTOINCREMENT ids only grow and REPLACE re-inserts, the removed
	 * rows are the ones saved least recently.
	 */
	static final String FIND_ID_FOR_DELETE = "SELECT * FROM ("
			+ "SELECT id FROM tiles_cache ORDER BY id DESC LIMIT " + (MAX_TILES_COUNT - MAX_TILE_LIMIT_CHECK_RATE)
			+ ") ORDER BY id ASC LIMIT 1";

	/**
	 * Encodes images to PNG off the caller's thread, up to five at a time.
	 */
	private final ExecutorService prepareExecutor = Executors.newFixedThreadPool(5);
	/**
	 * All database writes run on this one thread, so two saves never use insertOrReplaceStatement
	 * at the same time, and trimming runs between inserts.
	 */
	private final ExecutorService insertExecutor = Executors.newSingleThreadExecutor();
	
	/**
	 * Counts inserts since construction; every MAX_TILE_LIMIT_CHECK_RATE-th value triggers a size
	 * check.
	 */
	private final AtomicInteger insertCounter = new AtomicInteger(0);

	/**
	 * Set once from init; false turns loadTile and saveTile into no-ops.
	 */
	private final boolean isInitialized;
	
	private Connection connection = null;
	private PreparedStatement insertOrReplaceStatement = null;
	
	public PersistentCache(ViaModel model) {
		this.isInitialized = init(model);
		if (!this.isInitialized) {
			log.error("Could not initialize PersistentCache!");
		}
	}
	
	/**
	 * Returns true only when the settings are valid, the connection opened, the table exists and
	 * the REPLACE statement was prepared. The settings are checked before any file is touched, so
	 * a bad configuration leaves the database alone.
	 */
	private boolean init(ViaModel model) {
		if (MAX_TILES_COUNT <= 0) {
			log.error("Configuration error: 'via.webmap.cache.tilescount' cannot be <= 0. PersistentCache will be disabled!");
			return false;
		} else if (MAX_TILE_LIMIT_CHECK_RATE <= 0) {
			log.error("Configuration error: 'via.webmap.cache.tilescount.checkrate' cannot be <= 0. PersistentCache will be disabled!");
			return false;
		} else if (MAX_TILES_COUNT < MAX_TILE_LIMIT_CHECK_RATE) {
			log.error("Configuration error: 'via.webmap.cache.tilescount' cannot be < than 'via.webmap.cache.tilescount.checkrate'. PersistentCache will be disabled!");
			return false;
		}
		OSHelper osHelper = model.registry().find(OSHelper.class);
		DatabaseConnectionProvider connectionProvider = model.registry().find(DatabaseConnectionProvider.class);
		
		// An empty Optional leaves connection null, which makes init return false.
		getConnection(osHelper, connectionProvider).ifPresent(c -> this.connection = c);
		if (connection != null) {
			// An empty result from ensureTableExists counts as failure.
			boolean tableExists = SQLiteUtil.ensureTableExists(connection, TABLE_NAME, SCHEMA, INDEX_PK, INDEX_ID, INDEX_TIMESTAMP).orElse(false);
			if (tableExists && CLEAR_CACHE_ON_STARTUP) {
				SQLiteUtil.clearTable(connection, TABLE_NAME);
			}
			
			boolean createdPreparedStatement = createSavePeparedStatement();
			return tableExists && createdPreparedStatement;
		}
		return false;
	}

	/**
	 * Creates the caches directory under the application data directory if needed and, when
	 * configured, deletes the database file first so the provider opens a fresh one.
	 */
	private Optional<Connection> getConnection(OSHelper osHelper, DatabaseConnectionProvider connectionProvider) {
		File cacheDir = new File(osHelper.getApplicationDataDirectory(), "caches");
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		
		File file = new File(cacheDir, DB_FILE);
		if (DELETE_DATABASE_ON_STARTUP) {
			Optional<Boolean> deleted = SQLiteUtil.deleteDatabase(file);
			if (deleted.get()) {
				log.info("Deleted database file: " + file.toString());
			} else {
				log.error("Could not deleted database file: " + file.toString());
			}
		}
		return connectionProvider.getSQLiteConnection(file);
	}

	private boolean createSavePeparedStatement() {
		Optional<PreparedStatement> optional = SQLiteUtil.createPreparedStatement(connection, REPLACE);
		if (optional.isPresent()) {
			this.insertOrReplaceStatement = optional.get();
			return true;
		}
		return false;
	}
	
	/**
	 * Re-prepares the REPLACE statement only if it has been closed; a null statement or a failed
	 * check leaves it as it is.
	 */
	private void checkSavePreparedStatement() {
		if (insertOrReplaceStatement != null) {
			try {
				if (insertOrReplaceStatement.isClosed()) {
					createSavePeparedStatement();
				}
			} catch (SQLException e) {
				log.debug("Could not verify that PreparedStatement is still open.");
			}
		}
	}

	/**
	 * Prepares a new SELECT on each call instead of using insertOrReplaceStatement, which belongs
	 * to the insert thread. Returns empty when the cache is disabled, the tile is absent or
	 * expired, or an SQL step fails.
	 */
	public Optional<BufferedImage> loadTile(String key, Tile tile) {
		if (!isInitialized) {
			return Optional.empty();
		}
		Optional<PreparedStatement> optional = SQLiteUtil.createPreparedStatement(connection, SELECT);
		if (optional.isPresent()) {
			try {
				PreparedStatement preparedStatement = optional.get();
				preparedStatement.setString(1, key);
				preparedStatement.setInt(2, tile.zoom);
				preparedStatement.setInt(3, tile.x);
				preparedStatement.setInt(4, tile.y);
				Optional<Boolean> executed = SQLiteUtil.executeStatement(preparedStatement);
				if (executed.isPresent() && executed.get()) {
					ResultSet resultSet = preparedStatement.getResultSet();
					Optional<BufferedImage> result = getTileFromResultSet(resultSet);
					preparedStatement.close();
					return result;
				}
				// Reached only when execution produced no result set; when a result set is
				// returned, the statement is closed above, which also closes the result set.
				preparedStatement.close();
			} catch (SQLException e) {
				log.error("Could not load tile.", e);
				return Optional.empty();
			}
		}
		return Optional.empty();
	}

	/**
	 * Reads only the first row; the unique index allows at most one row per map key, zoom and
	 * tile.
	 */
	private Optional<BufferedImage> getTileFromResultSet(ResultSet resultSet) {
		try {
			boolean foundTile = resultSet.next();
			if (foundTile) {
				long timestamp = resultSet.getLong("timestamp");
				// Age counts from the last save, because REPLACE rewrites the timestamp. A tile
				// saved 8 days ago is 691,200,000 ms old, which is above the 604,800,000 ms
				// default, so it is reported missing. Its row stays until it is overwritten or
				// trimmed.
				long age = Instant.now().toEpochMilli() - timestamp;
				if (age > MAX_TILE_AGE) {
					return Optional.empty();
				}
				
				byte[] bytes = resultSet.getBytes("data");
				resultSet.close();
				
				if (bytes != null) {
					ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
					BufferedImage image = ImageIO.read(bis);
					return Optional.of(image);
				}
			}
		} catch (SQLException | IOException e) {
			log.error("Could not load tile.", e);
			return Optional.empty();
		}
		return Optional.empty();
	}
	
	/**
	 * Returns at once; encoding and writing happen later on the executors, so a loadTile right
	 * afterwards may not find the tile yet.
	 */
	public void saveTile(String key, Tile tile, BufferedImage image) {
		if (!isInitialized) {
			return;
		}
		prepareExecutor.execute(() -> {
			try {
				// Encoding before the hand-off keeps image work off the single insert thread.
				byte[] bytes = getBytes(image);
				insertExecutor.execute(() -> {
					try {
						checkSavePreparedStatement();
						
						insertOrReplaceStatement.setLong(1, Instant.now().toEpochMilli());
						insertOrReplaceStatement.setString(2, key);
						insertOrReplaceStatement.setInt(3, tile.zoom);
						insertOrReplaceStatement.setInt(4, tile.x);
						insertOrReplaceStatement.setInt(5, tile.y);
						insertOrReplaceStatement.setBytes(6, bytes);
						SQLiteUtil.executeStatement(insertOrReplaceStatement);
						// incrementAndGet yields 1, 2, 3 and so on; with the default rate of 200
						// the check runs after the 200th insert, the 400th, and so on.
						if (checkTileLimit(insertCounter.incrementAndGet())) {
							ensureTileLimitNotExceeded();
						}
					} catch (SQLException e) {
						log.error("Could not save tile.", e);
					}
				});
			} catch (IOException e) {
				log.error("Could not save tile.", e);
			}
		});
	}

	/**
	 * Tiles are always stored as PNG, whatever format they were downloaded in.
	 */
	private static byte[] getBytes(BufferedImage image) throws IOException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		ImageIO.write(image, "PNG", outputStream);
		return outputStream.toByteArray();
	}
	
	/**
	 * Fires when insertCount is a multiple of the rate, e.g. 400 % 200 == 0.
	 */
	private boolean checkTileLimit(int insertCount) {
		if (MAX_TILE_LIMIT_CHECK_RATE == 0) {
			return false;
		}
		return insertCount % MAX_TILE_LIMIT_CHECK_RATE == 0;
	}
	
	/**
	 * Trims only when the row count exceeds MAX_TILES_COUNT minus the check rate (6800 by
	 * default), which leaves room for another batch of inserts before the next check.
	 */
	private synchronized void ensureTileLimitNotExceeded() {
		OptionalInt optional = SQLiteUtil.getRowCount(connection, TABLE_NAME);
		if (optional.isPresent()) {
			log.debug("Current tiles = " + optional.getAsInt());
		}
		if (optional.isPresent() && optional.getAsInt() > MAX_TILES_COUNT - MAX_TILE_LIMIT_CHECK_RATE) {
			log.debug("Deleting tiles...");
			Optional<ResultSet> optionalResult = SQLiteUtil.executeQuery(connection, FIND_ID_FOR_DELETE);
			if (optionalResult.isPresent()) {
				try {
					ResultSet resultSet = optionalResult.get();
					if (resultSet.next()) {
						int id = resultSet.getInt(1);
						resultSet.close();
						
						String query = String.format(DELETE, id);
						Optional<Boolean> deleted = SQLiteUtil.execute(connection, query);
						// Control reaches the remaining-row count below when no id is found, when
						// the delete gives no result, or when an SQLException occurs.
						if (deleted.isPresent()) {
							return;
						}
					}
				} catch (SQLException e) {
					log.error("Could not reduce the number of tiles below the limit.", e);
				}
				
				OptionalInt remainingTiles = SQLiteUtil.getRowCount(connection, TABLE_NAME);
				if (remainingTiles.isPresent()) {
					System.out.println("Remaining tiles = " + remainingTiles.getAsInt());
				}
			} else {
				log.error("Could not determine id for delete query.");
			}
		}
	}
	
}
