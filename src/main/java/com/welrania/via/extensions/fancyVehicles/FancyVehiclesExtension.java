/*
 * Registers, when the extension is initialised, the style tool and a fixed set of vehicle painters
 * with the model's registry. These are the FancyVehiclesTool, an image-based IconVehiclePainter, a
 * ShinyVehiclePainter and a series of SymbolVehiclePainters. Each symbol painter is built from a
 * symbol constant, a camelCase key and a readable label. Painters reach the registry in the order
 * the calls appear.
 */
package com.welrania.via.extensions.fancyVehicles;

import com.welrania.utils.symbols.Symbols;
import com.welrania.via.ViaModel;
import com.welrania.via.extensions.ViaExtension;
import com.welrania.via.layers.vehicles.ShinyVehiclePainter;
import com.welrania.via.layers.vehicles.SymbolVehiclePainter;

public class FancyVehiclesExtension extends ViaExtension {

	@Override
	public void init(ViaModel model) {
		// The tool's constructor registers its default style through addPainter, so that style is
		// registered before the painters below.
		model.registry().register(new FancyVehiclesTool(model));
		
		// The same string serves as this painter's identifier and its display name.
		model.registry().register(new IconVehiclePainter("night car"));
		model.registry().register(new ShinyVehiclePainter());
		
		// Each of these calls pairs one symbol constant with its own key and label string.
		model.registry().register(new SymbolVehiclePainter(Symbols.AIRPLANE_2,  "airplane2", "Airplane 2"));
		model.registry().register(new SymbolVehiclePainter(Symbols.SHIP_LARGE,  "shipLarge", "Ship Large"));
		model.registry().register(new SymbolVehiclePainter(Symbols.SHIP_CARGO,  "shipCargo", "Ship Cargo"));
		model.registry().register(new SymbolVehiclePainter(Symbols.SHIP_SAIL,   "shipSail",  "Ship (Sail)"));
		model.registry().register(new SymbolVehiclePainter(Symbols.SHIP_TOURIST,"shipTourist",  "Ship (Tourist)"));
		model.registry().register(new SymbolVehiclePainter(Symbols.SHIP_TOP,    "shipTop",  "Ship (Top View)"));
		model.registry().register(new SymbolVehiclePainter(Symbols.CROSS,       "cross",    "Cross"));
		model.registry().register(new SymbolVehiclePainter(Symbols.DIAMOND,     "diamond",  "Diamond"));
		model.registry().register(new SymbolVehiclePainter(Symbols.QUAD_STAR,  "quadStar",  "Quad-Star"));
		model.registry().register(new SymbolVehiclePainter(Symbols.PENTA_STAR,  "pentaStar",  "Penta-Star"));
		model.registry().register(new SymbolVehiclePainter(Symbols.HEXA_STAR,  "hexaStar",  "Hexa-Star"));
		model.registry().register(new SymbolVehiclePainter(Symbols.BICYCLE_THICK,"bicycle",  "Bicycle"));
		model.registry().register(new SymbolVehiclePainter(Symbols.MOTORBIKE,    "motorbike",  "Motorbike"));
		model.registry().register(new SymbolVehiclePainter(Symbols.FOOT_RIGHT,    "footright",  "Foor (Right)"));
		model.registry().register(new SymbolVehiclePainter(Symbols.FOOT_LEFT,    "footleft",  "Foot (Left)"));
		model.registry().register(new SymbolVehiclePainter(Symbols.FEET,    "feet",  "Feet"));
		model.registry().register(new SymbolVehiclePainter(Symbols.CAR_SIDE,    "carSide",  "Car (Side)"));

	}

}
