package com.welrania.via.extensions.rasterimage;

import com.welrania.via.ViaModel;
import com.welrania.via.extensions.ViaExtension;
import com.welrania.via.extensions.rasterimage.georeference.GeoReferenceLayerFactory;
import com.welrania.via.extensions.rasterimage.webmap.DefaultMapStyles;
import com.welrania.via.extensions.rasterimage.webmap.WebMapLayerFactory;
import com.welrania.via.extensions.rasterimage.webmap.WebMapUtils;
import com.welrania.via.extensions.rasterimage.webmap.WelraniaMapStyles;

/**
 * Registers the map background layers: raster images (with the dataset creator for TIFF images),
 * images to be geo-referenced, and web maps with their map styles, including the custom styles
 * the user stored in the preferences.
 */
public class RasterImageExtension extends ViaExtension {

	@Override
	public void init(ViaModel model) {
		// The creator turns TIFF files into the RasterImageDataset that RasterImageLayerFactory
		// requires.
		model.registry().register(new RasterImageDatasetCreator());
		model.registry().register(new RasterImageLayerFactory(model));
		model.registry().register(new GeoReferenceLayerFactory(model));
		model.registry().register(new WebMapLayerFactory(model));

		// The web map layer offers the registered styles; scripts and stored layers find a style
		// by its key among them.
		model.registry().register(new DefaultMapStyles.OSMDefault());
		model.registry().register(new WelraniaMapStyles.MapTilerBasic());
		model.registry().register(new WelraniaMapStyles.MapTilerStreets());
		model.registry().register(new WelraniaMapStyles.MapTilerBright());
		model.registry().register(new WelraniaMapStyles.MapTilerPastel());
		model.registry().register(new WelraniaMapStyles.MapTilerSatellite());
		model.registry().register(new WelraniaMapStyles.MapTilerTopo());
		model.registry().register(new WelraniaMapStyles.MapTilerTopographique());
		model.registry().register(new WelraniaMapStyles.MapTilerVoyager());
		model.registry().register(new WelraniaMapStyles.MapTilerDarkMatter());
		model.registry().register(new WelraniaMapStyles.MapTilerPositron());
		// Custom styles are loaded after all built-in styles are registered.
		WebMapUtils.loadCustomStyles(model);
	}
}
