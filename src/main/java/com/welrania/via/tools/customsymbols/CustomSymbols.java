/*
 * Keeps the list of custom symbols and, for each symbol added, a symbol painter and a vehicle
 * painter that draw its image. Both painters are registered with the model's registry and kept in
 * maps keyed by the symbol, so removeSymbol and clear can find them and unregister them. Each
 * painter turns the symbol's BufferedImage into a Processing PImage when needed and rebuilds it
 * when the symbol holds a different image object. When the symbol allows tinting, each painter
 * also caches a tinted copy per colour. Change listeners are handed straight to the observable
 * list that holds the symbols.
 */
package com.welrania.via.tools.customsymbols;

import com.welrania.utils.collections.ObservableList;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaPainter;
import com.welrania.via.data.scenario.VehicleTrack;
import com.welrania.via.data.symbols.painters.SymbolPainter;
import com.welrania.via.layers.vehicles.VehiclePainter;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import processing.core.PApplet;
import processing.core.PImage;

/**
 * Container for the custom symbol data structures.
 *
 */
public class CustomSymbols {

    /**
     * Used only for its registry, where painters are registered and removed.
     */
    private final ViaModel model;

    private final ObservableList<CustomSymbol> symbols = new ObservableList<>();

    /**
     * Keyed by the symbol object, and CustomSymbol defines no equals, so a lookup matches only the
     * same instance; two symbols with equal identifiers get separate painters.
     */
    private final Map<CustomSymbol, CustomSymbolPainter> customSymbolPainters =
            new ConcurrentHashMap<>();

    private final Map<CustomSymbol, CustomSymbolVehiclePainter> customVehiclePainters =
            new ConcurrentHashMap<>();

    CustomSymbols(ViaModel model) {
        this.model = model;

    }

    /**
     * Adding the same symbol twice registers a second pair of painters, and each map then keeps
     * only the newer pair.
     */
    void addSymbol(CustomSymbol symbol) {
        this.symbols.add(symbol);
        registerPainters(symbol);
    }

    /**
     * Unregisters the painters found in the maps but leaves the map entries in place; only clear
     * empties the maps.
     */
    void removeSymbol(CustomSymbol symbol) {
        this.symbols.remove(symbol);
        removePainters(symbol);
    }

    public void clear() {
        // The painters of every symbol are removed from the registry and the maps, then the list
        // is emptied.
        for (CustomSymbol symbol : this.symbols.getElements()) {
            removePainters(symbol);
        }
        customSymbolPainters.clear();
        customVehiclePainters.clear();
        this.symbols.clear();
    }

    Iterable<CustomSymbol> getAllSymbols() {
        return this.symbols.getElements();
    }

    public void addChangeListener(ObservableList.ListChangeListener<CustomSymbol> listener) {
        this.symbols.addChangeListener(listener);
    }

    /**
     * Both painters read the symbol each time they draw, so later changes to its name, image or
     * tint flag show without registering again.
     */
    private void registerPainters(CustomSymbol symbol) {

        CustomSymbolPainter xyPainter = new CustomSymbolPainter(symbol);
        model.registry().register(xyPainter);
        customSymbolPainters.put(symbol, xyPainter);

        CustomSymbolVehiclePainter vehPainter = new CustomSymbolVehiclePainter(symbol);
        model.registry().register(vehPainter);
        customVehiclePainters.put(symbol, vehPainter);

    }

    /**
     * For a symbol that was never added, both lookups give null, and null is what gets passed to
     * the registry's remove.
     */
    private void removePainters(CustomSymbol symbol) {

        CustomSymbolPainter symbolPainter = customSymbolPainters.get(symbol);
        model.registry().remove(symbolPainter);

        CustomSymbolVehiclePainter vehiclePainter = customVehiclePainters.get(symbol);
        model.registry().remove(vehiclePainter);
    }

    /**
     * Represents a {@link CustomSymbolPainter} for xy coordinate painting.
     *
     */
    private static class CustomSymbolPainter implements SymbolPainter {

        private final CustomSymbol symbol;

        private BufferedImage image = null;
        private PImage pImage = null;

        /**
         * Tinted copies of pImage keyed by the packed colour int; they are valid only for the
         * current image, so an image change empties this map.
         */
        private final HashMap<Integer, PImage> tintedImages = new HashMap<>();
        /**
         * Sets the bound for the tint cache: a miss that finds more than 2 * 10 = 20 entries
         * empties it first, so it never holds more than 21 images.
         */
        private static final int nOfColors = 10;

        /**
         * Create a new {@link CustomSymbolPainter}
         *
         * @param symbol the custom symbol to paint
         */
        CustomSymbolPainter(CustomSymbol symbol) {
            this.symbol = symbol;
        }

        /**
         * Get the name of the symbol.
         *
         * @return the name
         */
        public String getName() {
            return this.symbol.getName();
        }

        /**
         * Get the identifier of the symbol
         *
         * @return the identifier
         */
        public String getIdentifier() {
            return this.symbol.getIdentifier();
        }

        public void displaySymbol(ViaDrawer drawer, float x, float y, float size, int color, boolean outline,
                                  float angle) {

            // The image is fetched first so that a symbol with no image draws nothing and leaves
            // the matrix stack untouched.
            PImage pImage = getPImage(color);
            if (pImage == null) {
                return;
            }

            // Get applet handle
            PApplet p = drawer.getPGraphics();
            p.pushMatrix();
            // screenX and screenY send the model point through the current matrix; the matrix is
            // then reset so the image is drawn in screen pixels, free of the view's own scale, and
            // the zoom level is applied to the size by hand.
            float xx = p.screenX(x, y);
            float yy = p.screenY(x, y);
            float ss = size * drawer.getPainter().getZoomLevel();
            p.resetMatrix();
            p.translate(xx, yy);
            p.rotate(angle);
            p.imageMode(PApplet.CENTER);

            // Scale whole image to match the requested size
            float max = Math.max(pImage.width, pImage.height);
            // The longer side becomes ss and the other keeps the aspect ratio: a 200x100 image
            // with ss 20 is drawn 20 by 10.
            float width = pImage.width * ss / max;
            float height = pImage.height * ss / max;
            p.image(pImage, 0, 0, width, height);
            p.popMatrix();
        }

        private PImage getPImage(int color) {
            // Check if our symbol image has changed.
            BufferedImage img = symbol.getImage();
            // Compared by identity: a new image object set on the symbol rebuilds the PImage and
            // empties the tint cache, whose images were made from the old one.
            if (img != image) {
                image = img;
                tintedImages.clear();
                if (img == null) {
                    pImage = null;
                } else {
                    pImage = new PImage(img.getWidth(), img.getHeight(), PImage.ARGB);
                    // getRGB writes ARGB ints row by row into the pixel array with a stride equal
                    // to the width, which matches the PImage layout; updatePixels then marks the
                    // pixels as changed.
                    image.getRGB(0, 0, img.getWidth(), img.getHeight(), pImage.pixels, 0, img.getWidth());
                    pImage.updatePixels();
                }
            }

            PImage resultImage = pImage;
            if (resultImage != null && symbol.isAllowTinting()) {
                // check the tinted images cache
                PImage pImg = tintedImages.get(color);
                if (pImg == null) {
                    // "garbage collect" the HashMap every now and
                    // then
                    if (tintedImages.size() > 2 * nOfColors) {
                        // Trace: once 21 colours are cached, the 22nd new colour finds 21 entries,
                        // clears them, and is left as the only entry.
                        tintedImages.clear();
                    }
                    pImg = ViaPainter.tintImage(pImage, color);
                    tintedImages.put(color, pImg);
                }
                // Without tinting, every colour gets the same shared untinted image.
                resultImage = pImg;
            }
            return resultImage;
        }

        public Icon getIcon() {
            // The default icon is 16 by 16 pixels.
            return getIcon(16, 16, Color.RED.getRGB(), 1, true, 0);
        }

        public Icon getIcon(int width, int height, int color, float size, boolean fill) {
            return getIcon(width, height, color, size, fill, 0);
        }

        public Icon getIcon(int width, int height, int color, float size, boolean fill, float angle) {
            // Returns null until an image has been set on the symbol.
            if (symbol == null || symbol.getImage() == null) {
                return null;
            }

            // Scale the image to fit the icon, keeping its aspect ratio
            BufferedImage img = symbol.getImage();

            // Example: a 64x32 image in a 16x16 icon gives scaleX 0.25, scaleY 0.5 and scale 0.25,
            // so it is drawn 16 by 8 at (0, 4), centred between transparent bands.
            float scaleX = width / (float) img.getWidth();
            float scaleY = height / (float) img.getHeight();
            float scale = Math.min(scaleX, scaleY);

            int scaledW = (int) (img.getWidth() * scale);
            int scaledH = (int) (img.getHeight() * scale);

            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

            Graphics g = image.getGraphics();
            g.drawImage(img, (width - scaledW) / 2, (height - scaledH) / 2, scaledW, scaledH, null);
            g.dispose();

            return new ImageIcon(image);
        }
    }

    /**
     * Represents a {@link CustomSymbolVehiclePainter} that paints vehicles with a custom symbol image.
     *
     */
    private static class CustomSymbolVehiclePainter implements VehiclePainter {

        private final CustomSymbol symbol;

        private BufferedImage image = null;

        /**
         * Set by setPainter and read by displayVehicle, so setPainter has to run before the first
         * vehicle is drawn.
         */
        private ViaDrawer drawer = null;

        /**
         * Overall scale from setSize, multiplied by the size passed with each vehicle.
         */
        private float size = 1;

        private PImage pImage;

        private Icon icon;

        private final HashMap<Integer, PImage> tintedImages = new HashMap<>();
        private static final int nOfColors = 10;

        /**
         * Create a new {@link CustomSymbolVehiclePainter}
         *
         * @param customSymbol the custom symbol to paint
         */
        CustomSymbolVehiclePainter(CustomSymbol customSymbol) {
            this.symbol = customSymbol;
        }

        public void setPainter(ViaDrawer drawer) {
            this.drawer = drawer;
        }

        public String getIdentifier() {
            return this.symbol.getIdentifier();
        }

        public String getName() {
            return this.symbol.getName();
        }

        public void setSize(float size) {
            this.size = size;
        }

        public void displayVehicle(VehicleTrack vehicle, float x, float y, float dx, float dy, int color, float size) {
            PImage pImage = getPImage(color);
            if (pImage == null) {
                return;
            }
            // Get applet handle
            PApplet p = drawer.getPGraphics();
            p.pushMatrix();

            // The heading comes from the movement vector, so the image turns to face the direction
            // of travel: dx 0 and dy 1 give pi/2.
            float rad = (float) Math.atan2(dy, dx);
            p.translate(x, y);
            p.rotate(rad);
            p.imageMode(PApplet.CENTER);
            // The drawn width is 4 * this.size * size, and the height keeps the aspect ratio: with
            // this.size 1, size 2 and a 100x50 image the result is 8 by 4. Unlike displaySymbol,
            // the current matrix is kept, so the view's transform applies.
            p.image(pImage, 0, 0, this.size * size * 4, this.size * size * pImage.height / pImage.width * 4);
            p.popMatrix();
        }

        private PImage getPImage(int color) {
            // Check if our symbol image has changed.
            BufferedImage img = symbol.getImage();
            if (img != image) {
                image = img;
                tintedImages.clear();
                if (img == null) {
                    pImage = null;
                } else {
                    pImage = new PImage(img.getWidth(), img.getHeight(), PImage.ARGB);
                    image.getRGB(0, 0, img.getWidth(), img.getHeight(), pImage.pixels, 0, img.getWidth());
                    pImage.updatePixels();
                }
            }

            PImage resultImage = pImage;
            if (resultImage != null && symbol.isAllowTinting()) {
                // check the tinted images cache
                PImage pImg = tintedImages.get(color);
                if (pImg == null) {
                    // "garbage collect" the HashMap every now and
                    // then
                    if (tintedImages.size() > 2 * nOfColors) {
                        tintedImages.clear();
                    }
                    pImg = ViaPainter.tintImage(pImage, color);
                    tintedImages.put(color, pImg);
                }
                resultImage = pImg;
            }
            return resultImage;
        }

        /**
         * Goes through checkCaches, which rebuilds pImage and icon from scratch whenever the
         * symbol has an image, so nothing is reused between calls. This path is separate from the
         * per-colour cache in getPImage(int).
         */
        private PImage getPImage() {

            // Load cache if needed
            checkCaches();

            return pImage;
        }

        /**
         * Builds a new 16 by 16 icon on each call while the symbol has an image.
         */
        public Icon getIcon() {

            // Load cache if needed
            checkCaches();

            return icon;
        }

        private void checkCaches() {

            if (symbol == null) {
                return;
            }

            updateCaches();

        }

        private void updateCaches() {

            // Get custom symbol image
            // Needs to be converted to a PImage
            BufferedImage img = symbol.getImage();

            // With no image, the earlier pImage and icon are kept, so a previously built icon is
            // still returned; if none was ever built, getIcon returns null.
            if (img == null) {
                return;
            }

            pImage = new PImage(img.getWidth(), img.getHeight(), PImage.ARGB);
            img.getRGB(0, 0, img.getWidth(), img.getHeight(), pImage.pixels, 0, img.getWidth());
            pImage.updatePixels();

            // The icon size is fixed, so the same aspect-preserving fit as the other painter's
            // getIcon gives at most 16 by 16.
            int width = 16;
            int height = 16;

            // Scale the image to fit the icon, keeping its aspect ratio
            float scaleX = width / (float) img.getWidth();
            float scaleY = width / (float) img.getHeight();
            float scale = Math.min(scaleX, scaleY);

            int scaledW = (int) (img.getWidth() * scale);
            int scaledH = (int) (img.getHeight() * scale);

            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

            Graphics g = image.getGraphics();
            g.drawImage(img, (width - scaledW) / 2, (height - scaledH) / 2, scaledW, scaledH, null);
            g.dispose();

            icon = new ImageIcon(image);
        }

    }
}
