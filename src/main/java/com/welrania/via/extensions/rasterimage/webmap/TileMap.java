package com.welrania.via.extensions.rasterimage.webmap;

import com.welrania.utils.data.Tuple;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaPainter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import processing.core.PApplet;
import processing.core.PImage;

/**
 * A class responsible for the drawing of the map tiles on the PGraphics instance of the ViaPainter
 */
public class TileMap {

    /**
     * The ViaPainter instance to which we will draw the map
     */
    private final ViaPainter p;

    /**
     * The center longitude
     */
    private double centerLon;

    /**
     * The center latitude
     */
    private double centerLat;

    /**
     * The rotation angle
     */
    private float angle;

    /**
     * The currently used style for drawing the map
     */
    private final WebMapStyle style;

    /**
     * The cache managing the loaded images
     */
    private final TileCache tileCache;

    /**
     * The zoom of the currently displayed image tiles
     */
    private int tileZoom = 1;

    /**
     * The pixel size of a single tile
     */
    private float tileSize = 256;

    /**
     * The crs information of the current image tile set
     */
    private TileCRS crs = null;

    /**
     * The list of image tiles required for the currently requested screen location
     */
    private List<Tile> tiles = Collections.emptyList();

    /**
     * Whether the last time we tried to draw the map, we had missing image tiles which might be accessible now
     */
    private boolean hadMissingTiles = true;

    /**
     * Creates a new TileMap instance for drawing map tiles
     *
     * @param p The ViaPainter instance to which we will draw the map
     * @param model The associated model
     * @param style The style we are using to display the map
     * @param imageModifier An image modifier for processing images after having loaded them
     */
    TileMap(ViaPainter p, ViaModel model, WebMapStyle style, ImageModifier imageModifier) {
        this.p = p;
        this.style = style;
        tileCache = new TileCache(model, style, imageModifier);
        // Tiles finish loading on worker threads, so a redraw is requested whenever one arrives to
        // show it on screen.
        tileCache.addLoadingListener((tile, img) -> {
            p.requestRedraw();
        });
    }

    /**
     * Sets the rotation angle of the map
     * @param angle The new angle
     */
    void setRotation(float angle) {
        this.angle = angle;
    }

    /**
     * Set the new zoom factor, zoom = 5.65 means that the displayed map tile zoom will be 5 and the actual pixel size of the map tiles drawn is extended by the factor 2^0.65.
     * @param zoom The new zoom factor
     */
    public void setZoom(double zoom) {
        int zoomOffset = style.getZoomOffset();
        // The integer part of the zoom picks the tile level, e.g. zoom 5.65 with offset 0 gives
        // tile zoom 5.
        tileZoom = (int) (0 + zoom) + zoomOffset;
        // The fractional zoom scales the drawn tiles, e.g. 256 * 2^0.65 gives about 402 pixels per
        // tile at zoom 5.65.
        tileSize = (float) (style.getTileSize() * Math.pow(2, zoom - tileZoom + zoomOffset));
        viewChanged();
    }

    /**
     * @param longitude New center longitude
     * @param latitude New center latitude
     */
    void setCenter(double longitude, double latitude) {
        this.centerLon = longitude;
        this.centerLat = latitude;

        viewChanged();
    }

    /**
     * Updates the list of required tiles which we need to load via HTTP
     */
    private void viewChanged() {
        crs = new TileCRS(tileZoom, tileSize, centerLon, centerLat);
        tiles = calcRequiredTiles(crs);
        // After every view change the fallback pass in draw runs at least once so placeholders
        // from other zoom levels can cover tiles still loading.
        hadMissingTiles = true;
    }

    /**
     * Draws the map
     */
    void draw() {
        draw(null);
    }

    /**
     * Draws the map
     */
    void draw(ImageModifier imageModifier) {
        ImageModifier modifier;
        if (imageModifier == null) {
            // Without a modifier the image is drawn unchanged.
            modifier = (img -> img);
        } else {
            modifier = imageModifier;
        }

        p.applyScreenCrs();
        // Rotation happens about the screen centre by translating there, rotating and translating
        // back.
        p.translate(p.width / 2f, p.height / 2f);
        p.rotate(angle);
        p.translate(-p.width / 2f, -p.height / 2f);
        p.imageMode(PApplet.CORNER);
        // This is the style's nominal size, used only to build Tile keys; the scaled drawing size
        // comes from the CRS.
        int tileSize = style.getTileSize();

        // were tiles missing the last time?
        if (hadMissingTiles) {
            // check if we might already have the image of the lower zoom level or maybe even the upper zoom level
            hadMissingTiles = false;
            Set<Tile> lowerTiles = new HashSet<>();
            List<Tuple<Tile, PImage>> images = new ArrayList<>();
            List<Tile> upperTiles = new ArrayList<>();
            for (Tile tile : tiles) {
                PImage pImage = tileCache.getTile(tile);
                if (pImage == null) {
                    hadMissingTiles = true;
                    // Integer halving maps a tile to its parent, e.g. tile (5,3) at zoom 4 lies in
                    // tile (2,1) at zoom 3; parents are collected in a set because four children
                    // share one.
                    lowerTiles.add(new Tile(tile.zoom - 1, tile.x / 2, tile.y / 2, tileSize));
                    // Each missing tile has four children at the next zoom level covering the same
                    // area.
                    upperTiles.add(new Tile(tile.zoom + 1, tile.x * 2, tile.y * 2, tileSize));
                    upperTiles.add(new Tile(tile.zoom + 1, tile.x * 2 + 1, tile.y * 2, tileSize));
                    upperTiles.add(new Tile(tile.zoom + 1, tile.x * 2, tile.y * 2 + 1, tileSize));
                    upperTiles.add(new Tile(tile.zoom + 1, tile.x * 2 + 1, tile.y * 2 + 1, tileSize));
                } else {
                    images.add(new Tuple<>(tile, pImage));
                }
            }
            // One zoom level down each tile covers twice as many pixels, one level up half as
            // many.
            TileCRS lowerCrs = new TileCRS(crs.zoom - 1, crs.tileSize * 2, centerLon, centerLat);
            // Parent tiles are drawn first, then the current tiles, then children, so the most
            // detailed available image ends up on top.
            for (Tile tile : lowerTiles) {
                PImage pImage = tileCache.getTile(tile, false);
                drawTile(tile, pImage, lowerCrs, modifier);
            }
            for (Tuple<Tile, PImage> t : images) {
                PImage pImage = t.getSecond();
                drawTile(t.getFirst(), pImage, crs, modifier);
            }
            TileCRS upperCrs = new TileCRS(crs.zoom + 1, crs.tileSize / 2, centerLon, centerLat);
            for (Tile tile : upperTiles) {
                PImage pImage = tileCache.getTile(tile, false);
                drawTile(tile, pImage, upperCrs, modifier);
            }
        } else {
            for (Tile tile : tiles) {
                PImage pImage = tileCache.getTile(tile);
                drawTile(tile, pImage, crs, modifier);
            }
        }
    }

    /**
     * Draws a single tile on the canvas
     * @param tile The tile number
     * @param pImage the image to draw
     * @param crs the CRS to use
     * @param modifier a modifier to be used for drawing the tile
     */
    private void drawTile(Tile tile, PImage pImage, TileCRS crs, ImageModifier modifier) {
        if (pImage != null) {
            PImage image = modifier.modifyImage(pImage);
            // The integer part of the centre tile coordinate anchors the screen centre and the
            // fractional part is the offset; a centre of 10.25 with 256 pixel tiles draws tile 10
            // starting 64 pixels left of the centre.
            float screenX = p.width / 2f + crs.offsetX + crs.tileSize * (tile.x - (int) crs.centerTileX);
            float screenY = p.height / 2f + crs.offsetY + crs.tileSize * (tile.y - (int) crs.centerTileY);
            p.image(image, screenX, screenY, crs.tileSize, crs.tileSize);
        } else {
            // apparently we have not yet loaded all required pictures. We must
            // take some detour.
            hadMissingTiles = true;
        }
    }

    /**
     * A class holding the required information for the CRS of a map with a specific tile zoom and pixel zoom
     */
    private static class TileCRS {
        final int zoom;
        final float tileSize;
        final double centerTileX;
        final double centerTileY;
        final float offsetX;
        final float offsetY;

        TileCRS(int zoom, float tileSize, double centerLon, double centerLat) {
            this.zoom = zoom;
            this.tileSize = tileSize;
            centerTileX = TileUtils.lon2tile(centerLon, zoom);
            centerTileY = TileUtils.lat2tile(centerLat, zoom);
            double x = centerTileX;
            double y = centerTileY;
            // The offset is the negative pixel distance from the centre tile's left or top edge to
            // the map centre.
            offsetX = -(float) (tileSize * (x - (int) x));
            offsetY = -(float) (tileSize * (y - (int) y));
        }
    }

    /**
     * Calculates the required map tiles on screen
     * @param crs The current CRS (coordinate reference system)
     * @return The list of tiles required
     */
    private List<Tile> calcRequiredTiles(TileCRS crs) {
        List<Tile> list = new ArrayList<>();
        int tileSize = style.getTileSize();
        // The screen half-diagonal in tiles is used as the radius, so the tiles still cover the
        // screen at any rotation; e.g. a 800x600 screen with 256 pixel tiles gives ceil(500/256) =
        // 2.
        int addMax = (int) Math.ceil(Math.sqrt(p.width / 2 * p.width / 2 + p.height / 2 * p.height / 2) / crs.tileSize);
        int baseX = (int) crs.centerTileX;
        int baseY = (int) crs.centerTileY;
        int zoomOffset = 0;
        // Tiles are added from the centre outward, centre row first, so the most central ones are
        // requested before the outer ones.
        list.add(new Tile(crs.zoom + zoomOffset, baseX, baseY, tileSize));
        for (int i = 1; i <= addMax; i++) {
            list.add(new Tile(crs.zoom + zoomOffset, baseX - i, baseY, tileSize));
        }
        for (int i = 1; i <= addMax; i++) {
            list.add(new Tile(crs.zoom + zoomOffset, baseX + i, baseY, tileSize));
        }
        // Rows above and below span the full width, forming a square of (2*addMax+1)^2 tiles.
        for (int i = 1; i <= addMax; i++) {
            for (int x = baseX - addMax; x <= baseX + addMax; x++) {
                list.add(new Tile(crs.zoom + zoomOffset, x, baseY - i, tileSize));
            }
        }
        for (int i = 1; i <= addMax; i++) {
            for (int x = baseX - addMax; x <= baseX + addMax; x++) {
                list.add(new Tile(crs.zoom + zoomOffset, x, baseY + i, tileSize));
            }
        }
        return list;
    }

    /**
     * A callback interface for loaded image tiles have to provide an image modifier
     */
    public interface ImageModifier {
        /**
         * Modifies the given image
         * @param image the input image
         * @return the modified output image
         */
        PImage modifyImage(PImage image);
    }
}
