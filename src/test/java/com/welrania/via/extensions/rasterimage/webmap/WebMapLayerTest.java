package com.welrania.via.extensions.rasterimage.webmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.welrania.via.TestDialogs;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaView;
import com.welrania.via.app.LinuxHelper;
import com.welrania.via.app.OSHelper;
import com.welrania.via.app.preferences.Preferences.KnownCrs;
import com.welrania.via.extensions.rasterimage.RasterTestSupport;
import com.welrania.via.gui.setupdialog.SetupDialog;
import com.welrania.via.io.config.Element;
import com.welrania.via.io.config.Group;
import com.welrania.via.utils.DatabaseConnectionProvider;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The web map layer with a custom TMS URL pointing at a tile server the test runs on this
 * machine: tiles for the view are fetched once, kept in memory and in the SQLite tile cache, and
 * drawn; a failing server leaves the map empty without errors and without asking again.
 */
class WebMapLayerTest {

	private static final int RED = 0xdd2222;
	private static final int GREY = 0x999999;
	// the view: longitude 8.50 to 8.60, latitude 47.35 to 47.40 (WGS84)
	private static final double LON = 8.55;
	private static final double LAT = 47.375;

	private ViaTestSetup s;
	private HttpServer server;
	/** the tile requests the server got, by path */
	private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();

	@AfterEach
	void close() {
		if (server != null) {
			server.stop(0);
		}
		if (s != null) {
			RasterTestSupport.close(s);
		}
	}

	private static byte[] png(int rgb) throws Exception {
		BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 256; x++) {
			for (int y = 0; y < 256; y++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** Serves the tile at the path centreTile in red and all others in grey, or fails with the status. */
	private String startServer(String centreTile, int status) throws Exception {
		byte[] red = png(RED);
		byte[] grey = png(GREY);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// A ConcurrentHashMap, as the test reads the counts while the server's thread writes
			// them.
			requests.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
			if (status != 200) {
				// A length of -1 sends the status with no body.
				exchange.sendResponseHeaders(status, -1);
			} else {
				byte[] body = path.equals(centreTile) ? red : grey;
				exchange.getResponseHeaders().set("Content-Type", "image/png");
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/{z}/{x}/{y}.png";
	}

	/**
	 * The model as the program sets it up with the plug-in, the tile cache database put into the
	 * directory through the application data directory of the registered OS helper.
	 */
	private void setup(Path dir) {
		s = RasterTestSupport.setupWithPlugin();
		s.model.registry().register(new LinuxHelper() {
			@Override
			public String getApplicationDataDirectory() {
				return dir.toString();
			}
		}, OSHelper.class);
		s.model.registry().register(new DatabaseConnectionProvider(), DatabaseConnectionProvider.class);
		s.model.getView().zoomTo(8.50f, 47.35f, 8.60f, 47.40f);
	}

	/**
	 * Adds a web map layer and, as the user does in its settings, chooses a custom map style with
	 * the URL and then the CRS of the view. The layer draws nothing before it has a CRS, so no tile
	 * of the default style is asked for.
	 */
	private WebMapLayer addWebMapLayer(String url) {
		WebMapLayer layer = (WebMapLayer) RasterTestSupport.createLayer(s, "webmap", Collections.emptyMap());
		s.model.addLayer(layer);
		CustomMapStyle style = new CustomMapStyle(url);
		s.model.registry().register(style);
		layer.setMapStyle(style);
		layer.setCRS(new KnownCrs("WGS84", "EPSG:4326"));
		return layer;
	}

	/** The OpenStreetMap tile number ("/z/x/y.png") holding the view's centre at the layer's zoom. */
	private String centreTile() {
		ViaView view = s.model.getView();
		// The largest z with 2^z at most 360 * getZoomLevel() / 256; a value of 6000 gives log2 ≈
		// 12.55, so z = 12. If the layer picks another zoom, no request matches this path and the
		// centre never turns red.
		int z = (int) Math.floor(Math.log(360 * view.getZoomLevel() / 256) / Math.log(2));
		// At z = 12: (8.55 + 180) / 360 * 4096 = 2145.28, so x = 2145.
		int x = (int) Math.floor((LON + 180) / 360 * (1 << z));
		double lat = Math.toRadians(LAT);
		// Web Mercator row counted from the north edge; at z = 12 latitude 47.375 gives 1434.4, so
		// y = 1434 and the path is "/12/2145/1434.png".
		int y = (int) Math.floor((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * (1 << z));
		return "/" + z + "/" + x + "/" + y + ".png";
	}

	private boolean centreIs(BufferedImage frame, int rgb) {
		ViaView view = s.model.getView();
		return RasterTestSupport.near(frame, view.getWidth() / 2.0, view.getHeight() / 2.0, rgb);
	}

	@Test
	void tilesAreFetchedOnceCachedAndDrawn(@TempDir Path dir) throws Exception {
		setup(dir);
		// Worked out from the view's zoom before the server starts, because the server needs the
		// path it serves in red.
		String centre = centreTile();
		String url = startServer(centre, 200);
		WebMapLayer layer = addWebMapLayer(url);

		BufferedImage frame = RasterTestSupport.frameWhere(s, dir, f -> centreIs(f, RED) && RasterTestSupport.near(f, 5, 5, GREY));
		assertTrue(centreIs(frame, RED), "the tile at the centre of the view is drawn there");
		assertTrue(RasterTestSupport.near(frame, 5, 5, GREY), "the tiles around it are drawn");
		// more frames ask the memory cache, not the server
		RasterTestSupport.frameWhere(s, dir, f -> true);
		RasterTestSupport.frameWhere(s, dir, f -> true);
		// More than one tile, so the check below covers the neighbours too and not only the
		// centre.
		assertTrue(requests.size() > 1);
		requests.forEach((path, n) -> assertEquals(1, n.get(), path + " was fetched more than once"));

		// each tile is stored in the SQLite cache under the style's key and its number
		String key = layer.getMapStyle().getKey();
		// Strips the leading "/" and the 4 characters of ".png": "/12/2145/1434.png" gives "12",
		// "2145" and "1434".
		String[] zxy = centre.substring(1, centre.length() - 4).split("/");
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("caches").resolve("TilesCache.sqlite"))) {
			// Tiles reach the database apart from the drawing, so this polls up to 500 × 10 ms = 5
			// s until there is one row per fetched tile.
			for (int i = 0; i < 500 && count(c, key) < requests.size(); i++) {
				Thread.sleep(10);
			}
			// One row per requested path: a tile is stored once, not once per frame.
			assertEquals(requests.size(), count(c, key));
			try (PreparedStatement st = c.prepareStatement("SELECT data FROM tiles_cache WHERE map_key = ? AND zoom_level = ? AND x = ? AND y = ?")) {
				st.setString(1, key);
				st.setInt(2, Integer.parseInt(zxy[0]));
				st.setInt(3, Integer.parseInt(zxy[1]));
				st.setInt(4, Integer.parseInt(zxy[2]));
				try (ResultSet rs = st.executeQuery()) {
					assertTrue(rs.next(), "the centre tile is stored");
					BufferedImage stored = ImageIO.read(new ByteArrayInputStream(rs.getBytes(1)));
					// getRGB includes the alpha byte; the mask keeps only the RGB that RED holds.
					assertEquals(RED, stored.getRGB(128, 128) & 0xffffff);
				}
			}
		}

		// with the server gone, a new tile map of the style draws the tiles from the SQLite cache
		server.stop(0);
		server = null;
		// The same style object, so the key the rows were stored under is unchanged.
		layer.setMapStyle(layer.getMapStyle());
		// a frame begun before the change may still show the old tile map
		RasterTestSupport.frameWhere(s, dir, f -> true);
		frame = RasterTestSupport.frameWhere(s, dir, f -> centreIs(f, RED));
		assertTrue(centreIs(frame, RED), "the stored tile is drawn");
	}

	@Test
	void usingASavedStyleBringsBackItsMap(@TempDir Path dir) throws Exception {
		setup(dir);
		// the style's URL serves the red centre tile, the other URL only grey tiles
		String url = startServer(centreTile(), 200);
		WebMapLayer layer = addWebMapLayer(url);
		try {
			layer.saveStyle("red centre");
			// The "/grey" prefix makes every path differ from the centre tile's, so all tiles of
			// this map are grey.
			layer.setMapStyle(new CustomMapStyle(url.replace("/{z}", "/grey/{z}")));
			BufferedImage frame = RasterTestSupport.frameWhere(s, dir, f -> centreIs(f, GREY));
			assertTrue(centreIs(frame, GREY), "the other map is drawn");

			// "Use Style" of the layer's menu
			layer.loadStyle("red centre");
			RasterTestSupport.frameWhere(s, dir, f -> true);
			frame = RasterTestSupport.frameWhere(s, dir, f -> centreIs(f, RED));
			assertTrue(centreIs(frame, RED), "the map of the style is drawn");
		} finally {
			for (Group style : layer.getStylesManager().getStyles()) {
				layer.getStylesManager().remove(style);
			}
		}
	}

	@Test
	void customMapEditedInTheLayerSetupIsKeptInThePreferences(@TempDir Path dir) throws Exception {
		setup(dir);
		WebMapLayer layer = (WebMapLayer) RasterTestSupport.createLayer(s, "webmap", Collections.emptyMap());
		// invokeLater leaves this thread free to find and drive the dialog while it shows.
		SwingUtilities.invokeLater(() -> new WebMapSetupDialog(layer).show());
		SetupDialog dialog = TestDialogs.showing(SetupDialog.class);
		TestDialogs.click(dialog, "Add TMS");
		JTextField[] url = new JTextField[1];
		// The field of the new map holds the default template; polls up to 5 s for it.
		for (int i = 0; i < 500 && url[0] == null; i++) {
			Thread.sleep(10);
			url[0] = TestDialogs.find(dialog, JTextField.class, f -> f.getText().endsWith("/{z}/{x}/{y}.png"));
		}
		SwingUtilities.invokeAndWait(() -> url[0].setText("http://tiles.example.org/{z}/{x}/{y}.png"));
		TestDialogs.click(dialog, "OK");
		for (int i = 0; i < 500 && dialog.isShowing(); i++) {
			Thread.sleep(10);
		}
		// An empty task on the event thread returns only after the events queued before it, so
		// whatever OK set is in the preferences before they are read.
		SwingUtilities.invokeAndWait(() -> { });

		// the styles list the program reads at the next start
		Group list = (Group) ((Group) s.model.getPreferences().getCustomData().get("webmap.customMaps")).get("list");
		boolean kept = false;
		for (Element e : list.getAllElements()) {
			// |= keeps true once any entry matches; the list may hold other maps too.
			kept |= "http://tiles.example.org/{z}/{x}/{y}.png".equals(((Group) e).getParamValue("url"));
		}
		assertTrue(kept, "the edited URL is stored");
	}

	private static int count(Connection c, String key) throws Exception {
		try (PreparedStatement st = c.prepareStatement("SELECT COUNT(*) FROM tiles_cache WHERE map_key = ?")) {
			st.setString(1, key);
			try (ResultSet rs = st.executeQuery()) {
				return rs.next() ? rs.getInt(1) : 0;
			}
		}
	}

	@Test
	void failingTileServerLeavesTheMapEmptyAndIsNotAskedAgain(@TempDir Path dir) throws Exception {
		setup(dir);
		// A frame with no layer gives the background colour the failed map must leave at the
		// centre.
		BufferedImage empty = RasterTestSupport.frameWhere(s, dir, f -> true);
		int background = empty.getRGB(empty.getWidth() / 2, empty.getHeight() / 2) & 0xffffff;

		// a server answering every tile with an error
		String url = startServer("", 500);
		WebMapLayer layer = addWebMapLayer(url);
		// Waits up to 5 s for the first failed request, so the frames below are drawn after a
		// failure.
		for (int i = 0; i < 500 && requests.isEmpty(); i++) {
			Thread.sleep(10);
		}
		// Several frames after the failure: drawing again must neither draw a tile nor ask the
		// server again.
		for (int i = 0; i < 4; i++) {
			BufferedImage frame = RasterTestSupport.frameWhere(s, dir, f -> true);
			assertTrue(centreIs(frame, background), "no tile is drawn");
		}
		assertFalse(requests.isEmpty());
		requests.forEach((path, n) -> assertEquals(1, n.get(), path + " was asked for again"));

		// a server that is gone
		server.stop(0);
		server = null;
		// A new style object with the same URL; with the server stopped the requests fail to
		// connect instead of getting a status.
		layer.setMapStyle(new CustomMapStyle(url));
		for (int i = 0; i < 4; i++) {
			BufferedImage frame = RasterTestSupport.frameWhere(s, dir, f -> true);
			assertTrue(centreIs(frame, background), "no tile is drawn");
		}
	}
}
