/*
 * A file-based dataset whose content is one image loaded from its filename, with writing and
 * reading handled by the ImageLayerIO version 1 writer and reader.
 */
package com.welrania.via.layers.image;

import com.welrania.via.data.Dataset;
import com.welrania.via.data.FileBasedDataset;
import com.welrania.via.io.DataReader;
import com.welrania.via.io.DataWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ImageDataset extends FileBasedDataset {

	private static final Logger log = LogManager.getLogger(ImageDataset.class);

	BufferedImage img=null;
	
	public ImageDataset(String filename) {
		super(filename);
	}
	
	public void setImage(BufferedImage image) {
		this.img=image;
	}
	
	public BufferedImage getImage() {
		return img;
	}

	@Override
	public void load() {
		try {
			// ImageIO.read returns null when no installed reader recognises the format, so img can
			// be null without an exception.
			img = ImageIO.read(new File(this.filename));
		} catch (IOException e) {
			// A failed read leaves img null and only logs a warning instead of propagating the
			// error.
			img = null;
			log.warn(e);
		}
	}

	@Override
	public Class<? extends Dataset> getCharacteristicClass() {
		return ImageDataset.class;
	}
	
	@Override
	public DataWriter getDataWriter() {
		return new ImageLayerIO.ImageDatasetWriter_V1(this);
	}

	/**
	 * Only writer version 1 is handled here; other versions fall back to the superclass.
	 */
	@Override
	public DataReader getDataReader(long writerVersion) {
		if(writerVersion==1) {
			return new ImageLayerIO.ImageDatasetReader_V1(this);
		}
		return super.getDataReader(writerVersion);
	}

}
