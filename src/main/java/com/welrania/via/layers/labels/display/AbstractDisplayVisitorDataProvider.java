/*
 * Base for per-label display visitors that turn attribute values into drawing properties: an
 * option of type T, a color with transparency, a size and a rotation. A subclass constructor calls
 * the fetch methods for the groups it needs. Each fetch caches the group's fixed default together
 * with the attribute and its discrete and numeric mappings. The getters then evaluate those for
 * each Label at the time passed to the constructor. Subclasses write the results into a
 * LabelDisplayVisitorData in provideData and draw from it in visit. A getter whose fetch was never
 * called returns the field's zero or null default.
 */
package com.welrania.via.layers.labels.display;

import com.welrania.utils.data.quadtree.VisualQuadTree;
import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.gui.setupdialog.group.ColorGroup;
import com.welrania.via.gui.setupdialog.group.FloatGroup;
import com.welrania.via.gui.setupdialog.group.OptionGroup;
import com.welrania.via.layers.AbstractDisplayVisitor;
import com.welrania.via.layers.labels.LabelDisplaySettingsData;
import com.welrania.via.layers.labels.LabelLayer;
import com.welrania.via.layers.labels.data.Label;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;
import com.welrania.via.mapping.option.DiscreteOptionMapping;
import com.welrania.via.mapping.option.NumericOptionMapping;
import com.welrania.via.mapping.option.Option;
import com.welrania.via.utils.colors.ColorUtils;

import org.locationtech.jts.geom.Coordinate;

public abstract class AbstractDisplayVisitorDataProvider<T> extends AbstractDisplayVisitor<Attribute, T> implements DisplayVisitorDataProvider, VisualQuadTree.Visitor<LabelDisplayVisitorData> {

	protected final CoordinateTransformation ct;
	/**
	 * Reused as the output of each reprojection, so no Coordinate is created per label.
	 */
	protected final Coordinate coordinate = new Coordinate(0, 0);
	protected final LabelDisplayVisitorData visitorData = new LabelDisplayVisitorData();

	protected float usedZoomLevel;
	protected boolean scaleWithZoom;
	protected boolean scaleWithZoomUseLowerLimit;
	/**
	 * Compared against the size after multiplying by zoomLevel, not against the raw mapped size.
	 */
	protected float scaleWithZoomLowerLimit;

	private T defaultOption;
	private int defaultColor;
	private double defaultTransparency;
	private float defaultSize;
	private float defaultRotation;

	private Attribute optionAttribute;
	private Attribute colorAttribute;
	private Attribute transparencyAttribute;
	private Attribute sizeAttribute;
	private Attribute rotationAttribute;

	private DiscreteOptionMapping<T> discreteOptionMapping;
	private NumericOptionMapping<T> numericOptionMapping;
	private DiscreteColorMapping discreteColorMapping;
	private NumericColorMapping numericColorMapping;
	private NumericFloatMapping numericTransparencyMapping;
	private DiscreteFloatMapping discreteTransparencyMapping;
	private NumericFloatMapping numericSizeMapping;
	private DiscreteFloatMapping discreteSizeMapping;
	private NumericFloatMapping numericRotationMapping;
	private DiscreteFloatMapping discreteRotationMapping;

	public AbstractDisplayVisitorDataProvider(ViaDrawer drawer, LabelLayer layer, float time, CoordinateTransformation ct) {
		super(drawer, layer, time);
		this.ct = ct;
	}

	@Override
	public Attribute getAttributeByName(String attributeName) {
		return ((LabelLayer)layer).getDisplaySettingsData().getAttributeByName(attributeName);
	}

	/**
	 * The fixed option is the fallback. getOption uses the numeric mapping whenever it is set and
	 * the discrete mapping only otherwise.
	 */
	protected void fetchOptionData(OptionGroup<T> optionGroup) {
		defaultOption = optionGroup.optionFixed.get();
		OptionData<Attribute,T> optionData = getOptionGroupData(optionGroup);
		optionAttribute = optionData.attribute;
		discreteOptionMapping = optionData.discreteOptionMapping;
		numericOptionMapping = optionData.numericOptionMapping;
	}

	protected void fetchColorData(ColorGroup colorGroup) {
		defaultColor = colorGroup.colorFixed;
		ColorData<Attribute> colorData = getColorGroupData(colorGroup);
		colorAttribute = colorData.attribute;
		discreteColorMapping = colorData.discreteColorMapping;
		numericColorMapping = colorData.numericColorMapping;
	}

	/**
	 * The fixed transparency is kept as a double and cast to float when it is applied in getColor.
	 */
	protected void fetchTransparencyData(FloatGroup transparencyGroup) {
		defaultTransparency = transparencyGroup.floatFixed;
		FloatData<Attribute> transparencyData = getFloatGroupData(transparencyGroup);
		transparencyAttribute = transparencyData.attribute;
		discreteTransparencyMapping = transparencyData.discreteFloatMapping;
		numericTransparencyMapping = transparencyData.numericFloatMapping;
	}

	protected void fetchSizeData(FloatGroup sizeGroup) {
		defaultSize = sizeGroup.floatFixed;
		FloatData<Attribute> sizeData = getFloatGroupData(sizeGroup);
		sizeAttribute = sizeData.attribute;
		discreteSizeMapping = sizeData.discreteFloatMapping;
		numericSizeMapping = sizeData.numericFloatMapping;
	}

	protected void fetchRotationData(FloatGroup rotationGroup) {
		defaultRotation = rotationGroup.floatFixed;
		FloatData<Attribute> rotationData = getFloatGroupData(rotationGroup);
		rotationAttribute = rotationData.attribute;
		discreteRotationMapping = rotationData.discreteFloatMapping;
		numericRotationMapping = rotationData.numericFloatMapping;
	}

	/**
	 * The attribute is cast according to which mapping is non-null, so the cached attribute must
	 * be of the matching kind. A mapping that returns null for a value leaves the fixed default in
	 * place.
	 */
	protected T getOption(Label label) {
		T option = defaultOption;
		if(numericOptionMapping != null) {
			Option<T> o = numericOptionMapping.getValue(((NumericAttribute)optionAttribute).getValue(label.getId(), time));
			if(o != null) {
				option = o.get();
			}
		}
		else if(discreteOptionMapping != null) {
			Option<T> o = discreteOptionMapping.getValue(((DiscreteAttribute)optionAttribute).getValue(label.getId(), time));
			if(o != null) {
				option = o.get();
			}
		}
		return option;
	}

	/**
	 * The base color comes from the numeric mapping, the discrete mapping or the fixed color, in
	 * that order. Transparency is then always applied through ColorUtils.applyTransparency, using
	 * the fixed transparency when no transparency mapping is set.
	 */
	protected int getColor(Label label) {
		int c = defaultColor;
		if(numericColorMapping != null) {
			c = numericColorMapping.getColor(((NumericAttribute)colorAttribute).getValue(label.getId(), time));
		}
		else if(discreteColorMapping != null) {
			c = discreteColorMapping.getColor(((DiscreteAttribute)colorAttribute).getValue(label.getId(), time));
		}

		float t;
		if(numericTransparencyMapping != null) {
			t = numericTransparencyMapping.getValue(((NumericAttribute)transparencyAttribute).getValue(label.getId(), time));
			c = ColorUtils.applyTransparency(c, t);
		}
		else if(discreteTransparencyMapping != null) {
			t = discreteTransparencyMapping.getValue(((DiscreteAttribute)transparencyAttribute).getValue(label.getId(), time));
			c = ColorUtils.applyTransparency(c, t);
		}
		else {
			c = ColorUtils.applyTransparency(c, (float)defaultTransparency);
		}
		return c;
	}

	protected float getSize(Label label) {
		float size;
		size = defaultSize;
		// Unlike the other getters, the mapping is chosen by the attribute's runtime type, so a
		// null attribute keeps defaultSize.
		if(sizeAttribute instanceof NumericAttribute) {
			size = numericSizeMapping.getValue(((NumericAttribute)sizeAttribute).getValue(label.getId(), time));
		}
		else if(sizeAttribute instanceof DiscreteAttribute) {
			size = discreteSizeMapping.getValue(((DiscreteAttribute)sizeAttribute).getValue(label.getId(), time));
		}

		if(scaleWithZoom) {
			// With a lower limit, labels whose size at the current zoom falls below it are hidden
			// by returning 0.
			if(scaleWithZoomUseLowerLimit && size * zoomLevel < scaleWithZoomLowerLimit) {
				size = 0;
			}
			// For example, with size 10, zoomLevel 0.5 and a lower limit of 6, the check sees 5 <
			// 6 and 0 is returned. Without the limit, 5 is returned.
			size *= zoomLevel;
		}
		return size;
	}

	/**
	 * Returns the raw mapped value. Unit conversion and direction are left to transformAngle.
	 */
	protected float getAngle(Label label) {

		float angle = defaultRotation;
		if(numericRotationMapping != null) {
			angle = numericRotationMapping.getValue(((NumericAttribute)rotationAttribute).getValue(label.getId(), time));
		}
		else if (discreteRotationMapping != null) {
			angle = discreteRotationMapping.getValue(((DiscreteAttribute)rotationAttribute).getValue(label.getId(), time));
		}
		return angle;
	}

	/**
	 * Converts a mapped rotation into radians for drawing. It applies the degree conversion, the
	 * clock direction and the orientation offset: THREE adds PI/2, SIX adds PI, NINE adds 3PI/2,
	 * and any other orientation adds nothing.
	 */
	protected float transformAngle(float rotation, LabelDisplaySettingsData.RotationSettings rotationSettings) {
		if (rotationSettings.angleType == LabelDisplaySettingsData.AngleType.DEGREE) {
			rotation = (float)(rotation * (Math.PI / 180.0));
		}
		if(Double.isNaN(rotation)) rotation = 0;
		// Clearing infinity here matters, because subtracting 2PI from an infinite value leaves it
		// infinite and the wrap loop below would never end.
		if(Double.isInfinite(rotation)) rotation = 0;
		if (rotationSettings.clockDirectionType == LabelDisplaySettingsData.ClockDirectionType.COUNTERCLOCKWISE) {
			rotation = rotation*-1;
		}
		if (rotationSettings.orientationType == LabelDisplaySettingsData.OrientationType.THREE) {
			rotation = (float)(rotation + Math.PI/2);
		}
		else if (rotationSettings.orientationType == LabelDisplaySettingsData.OrientationType.SIX) {
			rotation = (float)(rotation + Math.PI);
		}
		else if (rotationSettings.orientationType == LabelDisplaySettingsData.OrientationType.NINE) {
			rotation = (float)(rotation + 3*Math.PI/2);
		}
		//Wrap into the range between -PI and PI
		while(rotation >= Math.PI) {
			rotation -= Math.PI*2;
		}
		while(rotation <= -Math.PI) {
			rotation += Math.PI*2;
		}
		return rotation;
	}

}
