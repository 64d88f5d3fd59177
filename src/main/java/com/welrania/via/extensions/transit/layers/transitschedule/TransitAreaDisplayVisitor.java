/*
 * Draws each stop area as a filled circle and then its label. Once per visitor, the constructor
 * turns the stop color, transparency and size settings into fixed defaults plus optional attribute
 * and mapping pairs. For one area, visit evaluates these at the visitor's time, preferring a
 * numeric mapping over a discrete one and falling back to the default. It scales the size by the
 * global displayed size and reprojects the position when a transformation is given.
 */
package com.welrania.via.extensions.transit.layers.transitschedule;

import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.symbols.painters.SymbolPainter;
import com.welrania.via.extensions.transit.layers.transitschedule.attributes.DiscreteTransitAreaAttribute;
import com.welrania.via.extensions.transit.layers.transitschedule.attributes.NumericTransitAreaAttribute;
import com.welrania.via.extensions.transit.layers.transitschedule.stopareas.StopArea;
import com.welrania.via.gui.setupdialog.group.ColorGroup;
import com.welrania.via.gui.setupdialog.group.FloatGroup;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;
import com.welrania.via.utils.colors.ColorUtils;

class TransitAreaDisplayVisitor extends AreaDisplayVisitor<SymbolPainter> {

	/**
	 * Draws each area's label after its circle, using the circle's scaled size.
	 */
	private final TransitAreaLabelDisplayVisitor lavelDisplayVisitor;

    // Global size of the stop symbol
  	private final float displayedSize;

    // stop default style
    private final float defaultStopSize;
  	/**
  	 * Kept as a double and narrowed to float when applied.
  	 */
  	private final double defaultStopTransparency;
    private final int defaultStopColor;

    // Attributes and mappings for the stop style
  	private final Attribute colorAttribute;
  	private final Attribute transparencyAttribute;
  	private final Attribute sizeAttribute;

  	private final DiscreteColorMapping discreteColorMapping;
  	private final NumericColorMapping  numericColorMapping;
  	private final NumericFloatMapping numericSizeMapping;
  	private final DiscreteFloatMapping discreteSizeMapping;

  	private final NumericFloatMapping numericTransparencyMapping;
  	private final DiscreteFloatMapping  discreteTransparencyMapping;

  	TransitAreaDisplayVisitor(final ViaDrawer drawer, final TransitScheduleLayer layer,
  							final CoordinateTransformation ct, final float time) {
  		super(drawer, layer, ct, time);
  		this.displayedSize = layer.getDisplayedSize(drawer,
                  layer.getDisplaySettingsData().stopGlobalSize,
                  layer.getDisplaySettingsData().stopSizeScaleFactor,
                  layer.getDisplaySettingsData().stopAbsoluteSize);

        ColorGroup colorGroup = layer.displaySettingsData.stopColorGroup;
        FloatGroup transparencyGroup = layer.displaySettingsData.stopTransparencyGroup;
        FloatGroup sizeGroup = layer.displaySettingsData.stopSizeGroup;

        this.defaultStopColor = colorGroup.colorFixed;
        this.defaultStopTransparency = transparencyGroup.floatFixed;
        this.defaultStopSize = sizeGroup.floatFixed;

  	    ColorData<Attribute> colorData = getColorGroupData(colorGroup);
        this.colorAttribute = colorData.attribute;
        this.discreteColorMapping = colorData.discreteColorMapping;
        this.numericColorMapping = colorData.numericColorMapping;

        FloatData<Attribute> floatData = getFloatGroupData(transparencyGroup);
        this.transparencyAttribute = floatData.attribute;
        this.discreteTransparencyMapping = floatData.discreteFloatMapping;
        this.numericTransparencyMapping = floatData.numericFloatMapping;

        floatData = getFloatGroupData(sizeGroup);
        this.sizeAttribute = floatData.attribute;
        this.discreteSizeMapping = floatData.discreteFloatMapping;
        this.numericSizeMapping = floatData.numericFloatMapping;

        this.lavelDisplayVisitor = new TransitAreaLabelDisplayVisitor(drawer, layer, ct, time);
  	}


  	@Override
  	public void visit(final StopArea area) {
  	    // Color comes from the numeric mapping, else the discrete mapping, else the fixed stop
  	    // color.
  	    int c = defaultStopColor;
  	    if(numericColorMapping != null) {
            c = numericColorMapping.getColor(((NumericTransitAreaAttribute)colorAttribute).getValue(area, time));
        } else if(discreteColorMapping != null ) {
            c = discreteColorMapping.getColor(((DiscreteTransitAreaAttribute)colorAttribute).getValue(area, time));
        }

        // Transparency is applied in every case, including to the fixed color; the fixed
        // transparency is used only when neither mapping is set.
        if(numericTransparencyMapping != null) {
            float t = numericTransparencyMapping.getValue(((NumericTransitAreaAttribute)transparencyAttribute).getValue(area, time));
            c = ColorUtils.applyTransparency(c, t);
        } else if(discreteTransparencyMapping != null) {
            float t = discreteTransparencyMapping.getValue(((DiscreteTransitAreaAttribute) transparencyAttribute).getValue(area, time));
            c = ColorUtils.applyTransparency(c, t);
        } else {
            c = ColorUtils.applyTransparency(c, (float) defaultStopTransparency);
        }

		// The fill is set on the drawer's graphics before the circle is drawn.
		drawer.getPGraphics().fill(c);

		float size = defaultStopSize;
  		// Chosen by the attribute's type, so a numeric attribute needs numericSizeMapping and a
  		// discrete one needs discreteSizeMapping; any other attribute, or none, keeps the fixed
  		// size.
  		if (sizeAttribute instanceof NumericTransitAreaAttribute) {
            size = numericSizeMapping.getValue(((NumericTransitAreaAttribute) sizeAttribute).getValue(area, time));
        } else if (sizeAttribute instanceof DiscreteTransitAreaAttribute) {
            size = discreteSizeMapping.getValue(((DiscreteTransitAreaAttribute) sizeAttribute).getValue(area, time));
        }
  		// Example: a mapped size of 4 with displayedSize 0.5 gives width and height 2 below.
  		size *= displayedSize;

  		float x = (float)area.getX();
  		float y = (float)area.getY();

		// With no transformation the area's coordinates are drawn as they are; otherwise the
		// shared coordinate holds the reprojected point.
		if (ct != null) {
			ct.reproject(x, y, coordinate);
			x = (float)coordinate.x;
			y = (float)coordinate.y;
		}

		// Width and height are both size, so the shape is a circle.
		p.ellipse(x, y,	size, size);

  		// Runs after the circle is drawn, so the label is painted over it.
  		lavelDisplayVisitor.visit(area, size);
  	}
  }
