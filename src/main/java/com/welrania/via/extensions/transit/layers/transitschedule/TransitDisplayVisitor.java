/*
 * Draws each visited stop as a filled circle and records the size it used, so a later label pass
 * can place text clear of the circle. The constructor reads the color, transparency and size
 * groups from the display settings once. It keeps their fixed defaults and any attribute mappings.
 * For each stop, visit builds a color, applies transparency, scales the size, reprojects the
 * position when a transformation is set, draws, and stores the final size. getLabelSize only
 * returns a real size for stops that visit has already drawn.
 */
package com.welrania.via.extensions.transit.layers.transitschedule;

import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.data.symbols.painters.SymbolPainter;
import com.welrania.via.gui.setupdialog.group.ColorGroup;
import com.welrania.via.gui.setupdialog.group.FloatGroup;
import com.welrania.via.layers.AbstractDisplayVisitor;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;
import com.welrania.via.utils.colors.ColorUtils;

import it.unimi.dsi.fastutil.objects.Object2FloatLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2FloatMap;

import java.util.function.ToDoubleFunction;

/**
 * Renders a stop as a circle of configurable size at the stops coordinates and keeps track of the label size that is used,
 * allowing to draw a label above the stop, separated by the correct distance.
 *
 * @param <S> A stop.
 */
public class TransitDisplayVisitor<S> extends AbstractTransitDisplayVisitor<SymbolPainter, S> {

	/**
	 * Final drawn diameter per stop, read back by getLabelSize; visiting the same stop again
	 * overwrites its entry.
	 */
	private final Object2FloatMap<S> labelSizes = new Object2FloatLinkedOpenHashMap<>();

	/**
	 * Multiplier applied to every per-stop size, whether it comes from the fixed default or from a
	 * mapping.
	 */
	private final float displayedSize;

	private final float defaultStopSize;
	private final double defaultStopTransparency;
	private final int defaultStopColor;

	private final Attribute colorAttribute;
	private final Attribute transparencyAttribute;
	private final Attribute sizeAttribute;

	private final DiscreteColorMapping discreteColorMapping;
	private final NumericColorMapping numericColorMapping;
	private final NumericFloatMapping numericSizeMapping;
	private final DiscreteFloatMapping discreteSizeMapping;
	private final NumericFloatMapping numericTransparencyMapping;
	private final DiscreteFloatMapping discreteTransparencyMapping;

	/**
	 * Constructor.
	 *
	 * @param drawer                        The drawer.
	 * @param ct                            The coordinate transformation.
	 * @param time                          The time for which the values are taken.
	 * @param displaySettingsData           The display settings.
	 * @param attributesManager             The attributes manager.
	 * @param xCoordinateProvider           The x coordinate provider.
	 * @param yCoordinateProvider           The y coordinate provider.
	 * @param numericValueProvider          The numeric value provider.
	 * @param discreteValueProvider         The discrete value provider.
	 */
	public TransitDisplayVisitor(final ViaDrawer drawer, final CoordinateTransformation ct, final float time,
			final AbstractDisplaySettingsData displaySettingsData, final AttributesManager<?> attributesManager,
			final ToDoubleFunction<S> xCoordinateProvider, final ToDoubleFunction<S> yCoordinateProvider,
			final AbstractDisplaySettingsData.AttributeDoubleValueProviderFunction<S> numericValueProvider,
			final AbstractDisplaySettingsData.AttributeStringValueProviderFunction<S> discreteValueProvider) {

		super(drawer, ct, time, displaySettingsData, attributesManager, xCoordinateProvider,
				yCoordinateProvider, numericValueProvider, discreteValueProvider);

		// Computed once from the drawer and the global, scale-factor and absolute stop size
		// settings, so it stays constant for all stops visited by this instance.
		this.displayedSize = TransitScheduleLayer.getDisplayedSize(drawer, displaySettingsData.stopGlobalSize, displaySettingsData.stopSizeScaleFactor,
				displaySettingsData.stopAbsoluteSize);

		final ColorGroup colorGroup = displaySettingsData.stopColorGroup;
		final FloatGroup transparencyGroup = displaySettingsData.stopTransparencyGroup;
		final FloatGroup sizeGroup = displaySettingsData.stopSizeGroup;

		this.defaultStopColor = colorGroup.colorFixed;
		this.defaultStopTransparency = transparencyGroup.floatFixed;
		this.defaultStopSize = sizeGroup.floatFixed;

		// Whichever mappings are present here decide in visit how the color is chosen; the stored
		// default is used when both are null.
		final AbstractDisplayVisitor.ColorData<Attribute> colorData = super.getColorGroupData(colorGroup);
		this.colorAttribute = colorData.attribute;
		this.discreteColorMapping = colorData.discreteColorMapping;
		this.numericColorMapping = colorData.numericColorMapping;

		// transparency and size are given as float values, not as colors
		final AbstractDisplayVisitor.FloatData<Attribute> transparencyData = super.getFloatGroupData(transparencyGroup);
		this.transparencyAttribute = transparencyData.attribute;
		this.discreteTransparencyMapping = transparencyData.discreteFloatMapping;
		this.numericTransparencyMapping = transparencyData.numericFloatMapping;

		final AbstractDisplayVisitor.FloatData<Attribute> sizeData = super.getFloatGroupData(sizeGroup);
		this.sizeAttribute = sizeData.attribute;
		this.discreteSizeMapping = sizeData.discreteFloatMapping;
		this.numericSizeMapping = sizeData.numericFloatMapping;
	}

	@Override
	public void visit(final S stop) {

		int c = this.defaultStopColor;

		// The numeric mapping takes precedence over the discrete one, and both read the same color
		// attribute at the visitor's time.
		if (this.numericColorMapping != null) {

			c = this.numericColorMapping.getColor(super.numericValueProvider.apply(this.colorAttribute, stop, time));

		} else if (this.discreteColorMapping != null) {

			c = this.discreteColorMapping.getColor(super.discreteValueProvider.apply(this.colorAttribute, stop, time));
		}

		// Transparency is applied in every branch, so the fill always gets an explicit
		// transparency even when no attribute drives it.
		if (this.numericTransparencyMapping != null) {

			final float t = this.numericTransparencyMapping.getValue(super.numericValueProvider.apply(this.transparencyAttribute, stop, time));
			c = ColorUtils.applyTransparency(c, t);

		} else if (this.discreteTransparencyMapping != null) {

			final float t = this.discreteTransparencyMapping
					.getValue(super.discreteValueProvider.apply(this.transparencyAttribute, stop, time));
			c = ColorUtils.applyTransparency(c, t);

		} else {

			// The fixed transparency is stored as a double and narrowed here to the float that
			// applyTransparency takes.
			c = ColorUtils.applyTransparency(c, (float) this.defaultStopTransparency);
		}

		drawer.getPGraphics().fill(c);

		float size = this.defaultStopSize;

		// Unlike color and transparency, the size branch is chosen by the attribute's type rather
		// than by which mapping is non-null; any other attribute keeps the fixed default.
		if (sizeAttribute instanceof NumericAttribute) {

			size = this.numericSizeMapping.getValue(super.numericValueProvider.apply(this.sizeAttribute, stop, time));

		} else if (sizeAttribute instanceof DiscreteAttribute) {

			size = this.discreteSizeMapping.getValue(super.discreteValueProvider.apply(this.sizeAttribute, stop, time));
		}

		// For example, a mapped size of 1.5 with a displayed size of 4 gives a circle 6 units
		// across.
		size *= displayedSize;

		float x = (float) xCoordinateProvider.applyAsDouble(stop);
		float y = (float) yCoordinateProvider.applyAsDouble(stop);

		// Without a transformation, the provider coordinates are drawn as given; otherwise the
		// shared coordinate field receives the reprojected point.
		if (ct != null) {

			ct.reproject(x, y, coordinate);

			x = (float) coordinate.x;
			y = (float) coordinate.y;
		}

		// Width and height are equal, so the shape is a circle centered on the stop.
		p.ellipse(x, y, size, size);

		// Stores the size after scaling, so labels are offset by the diameter actually drawn.
		labelSizes.put(stop, size);
	}

	/**
	 * @param stop The stop.
	 *
	 * @return the label size of the given stop
	 */
	public float getLabelSize(final S stop) {

		// A stop that has not been visited yet yields 0, so its label is placed with no offset for
		// the circle.
		return labelSizes.getOrDefault(stop, 0f);
	}
}
