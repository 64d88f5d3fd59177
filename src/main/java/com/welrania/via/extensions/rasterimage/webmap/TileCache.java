package com.welrania.via.extensions.rasterimage.webmap;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.welrania.via.ViaModel;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import processing.core.PImage;

/**
 * A class managing the caching of map tile image
 */
class TileCache {

    /**
     * The default logger
     */
    private static final Logger log = LogManager.getLogger(TileCache.class);

    /**
     * The thread pool for the asynchronous loading of the tile image files
     */
    private ExecutorService executor = Executors.newFixedThreadPool(5);

    /**
     * The style to be used for loading the tile images
     */
    private final WebMapStyle style;

    /**
     * The image modifier for processing images before displaying them on the map
     */
    private final TileMap.ImageModifier imageModifier;

    /**
     * The listeners which will be informed when an image tile finished loading
     */
    private final List<LoadingListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * The cache for unprocessed tile images
     */
    private final LoadingCache<Tile, CompletableFuture<PImage>> cache;

    /**
     * The cache for already processed images
     */
    private final LoadingCache<Tile, CompletableFuture<PImage>> displayCache;

    /**
     * The instance of the persistent cache keeping the tile image files on disk
     */
    private final PersistentCache persistentCache;

    /**
     * Creates a new tile cache
     * @param model The associated model
     * @param style The style to be used for loading the tile images
     * @param imageModifier The image modifier for processing images before displaying them on the map
     */
    TileCache(ViaModel model, WebMapStyle style, TileMap.ImageModifier imageModifier) {
        // The raw cache holds up to 400 downloaded tiles while the display cache below holds only
        // 100 modified ones, so a change of display settings can be reapplied without downloading
        // again.
        this.cache = Caffeine.newBuilder()
                .maximumSize(400)
                .build(this::loadTile);
        this.displayCache = Caffeine.newBuilder()
                .maximumSize(100)
                .build(this::modifyImage);

        this.style = style;
        this.imageModifier = imageModifier;

        // The pool created at field initialisation is shut down and replaced here; tasks are only
        // ever submitted to the replacement.
        executor.shutdown();
        executor = Executors.newFixedThreadPool(5);

        persistentCache = new PersistentCache(model);
    }

    /**
     * Returns the tile image for the given tile if already loaded. If the image is not yet in the cache, loading it is requested.
     * @param tile The tile number
     * @return The image for the given tile number or null if this image has not already been loaded
     */
    PImage getTile(Tile tile) {
        return getTile(tile, true);
    }

    /**
     * Returns the tile image for the given tile if already loaded or tries to load and process if requested.
     * @param tile The tile number
     * @param requestIfMissing Whether we should load the images if not already in cache.
     * @return The image for the given tile number or null if this image has not already been loaded
     */
    PImage getTile(Tile tile, boolean requestIfMissing) {
        // A tile zoom z has 2^z tiles per axis, e.g. zoom 3 gives indices 0 to 7; anything outside
        // that range has no image and is never requested.
        int maxTileIndex = (int) Math.pow(2,tile.zoom);
        if (tile.x < 0 || tile.y < 0 || tile.zoom < 0 || tile.x >= maxTileIndex || tile.y >= maxTileIndex) {
            return null;
        }
        CompletableFuture<PImage> pImg;
        if (requestIfMissing) {
            // Calling get on the display cache starts the raw download through modifyImage if the
            // tile is not cached yet; the future it returns may still be pending.
            pImg = displayCache.get(tile);
        } else {
            // getIfPresent never starts a download, so neighbouring zoom levels can be drawn as
            // placeholders without filling the caches with requests.
            pImg = displayCache.getIfPresent(tile);
        }
        // Only a finished future is read, so this call never blocks the drawing thread; a pending
        // or absent tile yields null and is asked for again on a later frame.
        if (pImg != null && pImg.isDone()) {
            // we already loaded this image and applied the desired effects
            try {
                return pImg.get();
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Loads the given tile image.
     * @param tile The tile number
     * @return A completable future providing the loaded image
     */
    private CompletableFuture<PImage> loadTile(Tile tile) {
        String url = style.getTileUrl(tile.zoom, tile.x, tile.y);

        CompletableFuture<PImage> future = new CompletableFuture<>();

        executor.execute(() -> {
            try {
                BufferedImage img;
                // The disk cache is checked before the network, and a downloaded tile is written
                // back under the style key so it is shared between sessions of that style.
                Optional<BufferedImage> optional = persistentCache.loadTile(style.getKey(), tile);
                if (optional.isPresent()) {
                    img = optional.get();
                } else {
                    img = loadImageFromURL(new URL(url));
                    persistentCache.saveTile(style.getKey(), tile, img);
                }

                if (img != null) {
                    // The image is redrawn into an ARGB buffer so that every source format,
                    // including indexed or greyscale tiles, ends up with the same pixel layout
                    // before being handed to Processing.
                    BufferedImage argbImage = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
                    Graphics2D g2 = (Graphics2D) argbImage.getGraphics();
                    g2.drawImage(img, 0,0, img.getWidth(), img.getHeight(), null);
                    g2.dispose();
                    PImage pImage = new PImage(argbImage);
                    img.getRGB(0, 0, img.getWidth(), img.getHeight(), pImage.pixels, 0, img.getWidth());
                    pImage.updatePixels();
                    // The future is completed before listeners are told, so a redraw they trigger
                    // finds the image already available in the cache.
                    future.complete(pImage);
                    informListeners(tile, pImage);
                } else {
                    // When ImageIO cannot decode the data it returns null; in that case the future
                    // is left incomplete and the tile stays in the cache as permanently missing.
                    log.warn("Could not load image from " + url);
                }
            } catch (UncheckedIOException | IOException e) {
                // Completing exceptionally keeps a failed tile in the cache as a done future, so
                // getTile reports the error each time it is read instead of retrying the download.
                future.completeExceptionally(e);
            }
        });
        return future;
    }

    /**
     * Loads an image from the given URL
     * @param url The url from which to load the image
     * @return The loaded image
     */
    private static BufferedImage loadImageFromURL(URL url) {
        try {
            return loadImageFromURL(url, 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Loads an image from the given URL, following redirects
     * @param url The url from which to load the image
     * @param redirectCount How many times we were already redirected
     * @return The loaded image
     * @throws IOException If an error occured while loading the image
     */
    private static BufferedImage loadImageFromURL(URL url, final int redirectCount) throws IOException {
        // Recursion depth is bounded so a redirect loop fails with an exception instead of
        // overflowing the stack.
        if (redirectCount > 50) {
            throw new RuntimeException("Too many redirects. Cannot load " + url.toString());
        }
        HttpURLConnection uc = (HttpURLConnection) url.openConnection();

        uc.setRequestProperty("User-Agent", "Via/1.9.3");

        uc.connect();
        int code = uc.getResponseCode();

        // Redirects are followed by hand, which also allows a change of protocol such as from http
        // to https that HttpURLConnection does not follow by itself.
        if (code >= 300 && code < 400) {
            String newLocation = uc.getHeaderField("Location");
            // recursion to load the URL from its new location
            return loadImageFromURL(new URL(newLocation), redirectCount + 1);
        }
        if (code >= 200 && code < 300) {
            InputStream urlStream = uc.getInputStream();
            return javax.imageio.ImageIO.read(urlStream);
        }
        throw new IOException("Could not load image from " + url + ". status=" + code);
    }

    /**
     * Applies the image modifier on the provided image to modify it according to the display settings
     * @param tile The tile number
     * @return an image with the display configurations applied
     */
    private CompletableFuture<PImage> modifyImage(Tile tile) {
        // The display image is derived from the raw cache entry, so evicting a display entry only
        // repeats the modification, not the download.
        return cache.get(tile).thenApply(image -> imageModifier.modifyImage(image));
    }

    /**
     * Notifies all registered listeners that a new image was just finished loading
     * @param tile The tile number for which the image has finished loading
     * @param img The loaded image
     */
    private void informListeners(Tile tile, PImage img) {
        for (LoadingListener l : listeners) {
            l.tileLoaded(tile, img);
        }
    }

    /**
     * @param listener A listener which will be informed about new images being loaded
     */
    void addLoadingListener(LoadingListener listener) {
        // The copy-on-write list lets loader threads iterate listeners while another thread adds
        // one without a concurrent modification error.
        listeners.add(listener);
    }

    /**
     * An interface to listen to tile images being loaded
     */
    public interface LoadingListener {
        /**
         * Called when a new image having been loaded
         * @param tile The tile number for which an image has been loaded
         * @param img The loaded image
         */
        void tileLoaded(Tile tile, PImage img);
    }

}
