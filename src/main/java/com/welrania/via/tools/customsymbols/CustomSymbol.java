package com.welrania.via.tools.customsymbols;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * A data structure to hold all custom symbol details.
 *
 */
public class CustomSymbol {

    private final String id;

    private String name = "Custom Symbol";

    private boolean allowTinting = false;

    private byte[] data = null;

    private String originalName = null;

    private BufferedImage image = null;

    /**
     * Create a new {@link CustomSymbol}.
     */
    public CustomSymbol() {

        // Every symbol made by this constructor gets a random UUID, so two such symbols never
        // share an identifier.
        this.id = UUID.randomUUID().toString();

    }

    /**
     * Create a new {@link CustomSymbol} with a specific identifier.
     *
     * @param identifier the id to use
     */
    CustomSymbol(String identifier) {
        // The given identifier is kept as passed, so a symbol keeps the same id when it is built
        // again, for example on load.
        this.id = identifier;
    }

    /**
     * Get the internal unique identifier of the symbol.
     *
     * @return the id string
     */
    public String getIdentifier() {
        return this.id;
    }

    /**
     * Get the name of the symbol.
     *
     * @return the name of the symbol
     */
    public String getName() {
        return this.name;
    }

    /**
     * Set the name of the symbol.
     *
     * @param name the name of the symbol
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get the configured image for this {@link CustomSymbol}.
     *
     * @return the image
     */
    public BufferedImage getImage() {
        return this.image;
    }

    /**
     * Get the raw data for the configured image.
     *
     * @return the raw data
     */
    public byte[] getData() {
        return this.data;
    }

    /**
     * Get the original name of the file.
     *
     * @return the original name
     */
    public String getOriginalName() {
        return this.originalName;
    }

    /**
     * Update the image with the provided raw data.
     *
     * @param bytes        the image data
     * @param originalName an original name
     */
    public void setImage(byte[] bytes, String originalName) {

        // Image, raw bytes and original name are set together only when decoding succeeds; on
        // IOException all three keep their earlier values. ImageIO.read returns null for data it
        // cannot decode, and that null image is stored.
        InputStream in = new ByteArrayInputStream(bytes);
        try {
            this.image = ImageIO.read(in);
            this.data = bytes;
            this.originalName = originalName;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Check if tinting is allowed for this {@link CustomSymbol}
     *
     * @return <code>true</code> if allowed, <code>false</code> otherwise
     */
    public boolean isAllowTinting() {
        return this.allowTinting;
    }

    /**
     * Set the tinting flag
     *
     * @param allowTinting whether the symbol may be tinted
     */
    public void setAllowTinting(boolean allowTinting) {
        this.allowTinting = allowTinting;
    }
}
