package com.welrania.via.extensions.fancyVehicles;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.welrania.utils.data.Id;
import com.welrania.via.ViaPainterImpl;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.ViaTestSteps;
import com.welrania.via.data.scenario.VehicleTrack;
import com.welrania.via.extensions.ViaExtension;
import com.welrania.via.layers.vehicles.VehiclePainter;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The fancy vehicles plug-in started as {@code Via.loadPlugins} starts it: its default fancy style
 * draws a vehicle into the view's image, and the vehicle's last positions fade out as a trail; its
 * picture styles draw their car.
 */
class FancyVehiclesPluginTest {

	/**
	 * ARGB values with full alpha, as pixel() returns them.
	 */
	private static final int RED = 0xffff0000;
	private static final int WHITE = 0xffffffff;

	@Test
	void fancyStyleDrawsVehicleAndItsTrail() throws InterruptedException {
		ViaTestSetup s = new ViaTestSetup();
		for (ViaExtension e : new FancyVehiclesPlugin().getExtensions()) {
			e.init(s.model);
		}
		// If more than one painter is named "Fancy 1", the last one found is used.
		VehiclePainter fancy = null;
		for (VehiclePainter painter : s.model.registry().findAll(VehiclePainter.class)) {
			if ("Fancy 1".equals(painter.getIdentifier())) {
				fancy = painter;
			}
		}
		assertNotNull(fancy, "the tool registers its default fancy style");

		// the view's painter draws offscreen, its animation thread stopped
		ViaPainterImpl p = s.view.getPainter();
		// With the animation thread stopped, only the test draws into the painter's image between
		// beginDraw and endDraw.
		ViaTestSteps.stopAnimation(p);
		VehicleTrack vehicle = new VehicleTrack(Id.create("v1"));

		// frame 1: the vehicle at (100, 100); size 10 gives a head of 20 pixels
		p.g.beginDraw();
		p.background(WHITE);
		// The painter is handed the view before every frame it draws.
		fancy.setPainter(s.view);
		fancy.setSize(10);
		fancy.displayVehicle(vehicle, 100, 100, 1, 0, RED, 1);
		p.g.endDraw();
		p.loadPixels();
		assertEquals(RED, pixel(p, 100, 100));
		// 7 pixels right of the centre still lies within the 20-pixel head.
		assertEquals(RED, pixel(p, 107, 100));
		assertEquals(WHITE, pixel(p, 300, 100));

		// frame 2: the vehicle moved to (300, 100); its old position stays as a fading trail
		p.g.beginDraw();
		p.background(WHITE);
		// The same VehicleTrack is drawn again, so the style can keep the earlier position as its
		// trail.
		fancy.setPainter(s.view);
		fancy.displayVehicle(vehicle, 300, 100, 1, 0, RED, 1);
		p.g.endDraw();
		p.loadPixels();
		assertEquals(RED, pixel(p, 300, 100));
		int trail = pixel(p, 100, 100);
		assertNotEquals(WHITE, trail, "the old position is painted as trail");
		assertNotEquals(RED, trail, "the trail fades");
		// The point halfway between the two positions stays white: the trail marks the old
		// position, not a line to the new one.
		assertEquals(WHITE, pixel(p, 200, 100));
	}

	@Test
	void pictureStylesDrawTheirCar() throws InterruptedException {
		ViaTestSetup s = new ViaTestSetup();
		for (ViaExtension e : new FancyVehiclesPlugin().getExtensions()) {
			e.init(s.model);
		}
		ViaPainterImpl p = s.view.getPainter();
		ViaTestSteps.stopAnimation(p);
		List<String> drawn = new ArrayList<>();
		for (VehiclePainter painter : s.model.registry().findAll(VehiclePainter.class)) {
			// Only the two picture styles are drawn; other registered styles are skipped.
			if (List.of("night car", "Shiny").contains(painter.getIdentifier())) {
				// the car at (100, 100) heading right; with size 10 it covers (120, 100)
				p.g.beginDraw();
				p.background(WHITE);
				painter.setPainter(s.view);
				painter.setSize(10);
				painter.displayVehicle(new VehicleTrack(Id.create("v1")), 100, 100, 1, 0, RED, 1);
				p.g.endDraw();
				p.loadPixels();
				// (120, 100) is 20 pixels to the right of the car's position.
				assertNotEquals(WHITE, pixel(p, 120, 100), painter.getIdentifier() + " draws no car");
				drawn.add(painter.getIdentifier());
			}
		}
		// Fails when either picture style is missing from the registry.
		assertEquals(2, drawn.size(), "the plug-in registers both picture styles: " + drawn);
	}

	private static int pixel(ViaPainterImpl p, int x, int y) {
		// Pixels are stored row by row: (x, y) is at y × width + x, e.g. (100, 100) at 100 × 800 +
		// 100 = 80100 in an 800-pixel-wide image; alpha is set to 0xff so the values compare with
		// the opaque constants.
		return p.pixels[y * p.width + x] | 0xff000000;
	}
}
