/*
 * Exports one saved background style and one view with exportAll, clears both stores and reads the
 * file back with importAll, calling the manager directly and opening no dialogs. An imported style
 * group equal to the saved one and a view with the same name, rectangle and angle show that
 * nothing is lost on the way.
 */
package com.welrania.via.extensions.metaDataManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.welrania.via.ViaTestSetup;
import com.welrania.via.extensions.ViaExtension;
import com.welrania.via.io.config.Group;
import com.welrania.via.layers.StylesManager;
import com.welrania.via.layers.background.BackgroundLayer;
import com.welrania.via.model.View;
import com.welrania.via.tools.views.ViewsTool;

import java.awt.geom.Rectangle2D;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The metadata manager plug-in started as {@code Via.loadPlugins} starts it: a layer's saved style
 * and a view, exported to a file and imported again, come back the same.
 */
class MetaDataManagerPluginTest {

	@Test
	void exportedStylesAndViewsImportTheSame(@TempDir Path dir) {
		ViaTestSetup s = new ViaTestSetup();
		for (ViaExtension e : new MetaDataManagerPlugin().getExtensions()) {
			e.init(s.model);
		}
		MetaDataManager manager = (MetaDataManager) s.model.registry().find(MetaDataManager.class);
		assertNotNull(manager);
		BackgroundLayer background = s.model.getLayer(BackgroundLayer.class);
		StylesManager styles = background.getStylesManager();
		// With the store cleared, "night" is the only style, so exactly one imported style is
		// expected.
		styles.clear();
		background.saveStyle("night");
		// The group is kept to compare by equals with the one imported.
		Group night = styles.get("night");
		ViewsTool views = (ViewsTool) s.model.registry().find(ViewsTool.class);
		views.removeAllViews();
		views.addView("harbour", new Rectangle2D.Double(10.5, -20, 300, 200.25), 0.25f);

		String file = dir.resolve("metadata.xml").toString();
		manager.exportAll(file);
		styles.clear();
		views.removeAllViews();
		manager.importAll(file);

		List<Group> imported = styles.getStyles();
		assertEquals(1, imported.size());
		assertEquals(night, imported.get(0));
		assertEquals(1, views.getViews().size());
		View view = views.getViews().get(0);
		assertEquals("harbour", view.name);
		assertEquals(new Rectangle2D.Double(10.5, -20, 300, 200.25), view.visRect);
		// The float angle is compared with no tolerance, so 0.25f must come back exactly.
		assertEquals(0.25f, view.angle);
	}
}
