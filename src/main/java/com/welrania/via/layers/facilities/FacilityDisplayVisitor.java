/*
 * Draws one map symbol for each facility at a given time. The constructor reads the layer's
 * display settings once and resolves four styling groups (symbol, color, transparency, size) into
 * a fixed default plus an attribute and a numeric or discrete mapping, which the rest of the code
 * treats as possibly null. For each facility, visit first decides whether it may be shown under
 * the open-only setting, then builds the fill color, applies transparency, computes a size divided
 * by the zoom level, picks a painter, reprojects the coordinates when ct is set, and draws.
 * Because the settings are copied in the constructor, a change to them reaches the drawing only
 * through a newly built visitor.
 */
package com.welrania.via.layers.facilities;

import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.via.ViaDrawer;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.data.facilities.ActivityOption;
import com.welrania.via.data.facilities.Facility;
import com.welrania.via.data.symbols.painters.SymbolPainter;
import com.welrania.via.gui.setupdialog.group.ColorGroup;
import com.welrania.via.gui.setupdialog.group.FloatGroup;
import com.welrania.via.gui.setupdialog.group.OptionGroup;
import com.welrania.via.layers.AbstractDisplayVisitor;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;
import com.welrania.via.mapping.option.DiscreteOptionMapping;
import com.welrania.via.mapping.option.NumericOptionMapping;
import com.welrania.via.mapping.option.Option;
import com.welrania.via.utils.colors.ColorUtils;

import java.util.Iterator;
import java.util.Set;

class FacilityDisplayVisitor extends DisplayVisitor {

	private final FacilitiesDisplaySettingsData.FilterType filterType;
	private final boolean showWhenOpen;
	private final Set<String> shownActivityTypes;

	/**
	 * scale is not applied to size until the draw call, where it multiplies the zoom-adjusted
	 * size.
	 */
	private final float scale, defaultFacilitySize;
	private final double defaultFacilityTransparency;
	private final int defaultFacilityColor;
	private final SymbolPainter defaultFacilityPainter;
	/**
	 * Each attribute is later cast to NumericAttribute or DiscreteAttribute, depending on which
	 * mapping is non-null, so an attribute and its mapping must be of the same kind.
	 */
	private final Attribute optionAttribute, colorAttribute, transparencyAttribute, sizeAttribute;
	private final NumericOptionMapping<SymbolPainter> numericOptionMapping;
	private final DiscreteOptionMapping<SymbolPainter> discreteOptionMapping;
	private final DiscreteColorMapping discreteColorMapping;
    private final NumericColorMapping numericColorMapping;
    private final NumericFloatMapping numericSizeMapping;
    private final DiscreteFloatMapping discreteSizeMapping;
    private final NumericFloatMapping numericTransparencyMapping;
    private final DiscreteFloatMapping discreteTransparencyMapping;

    FacilityDisplayVisitor(ViaDrawer drawer, FacilitiesLayerImpl layer, CoordinateTransformation ct, float time) {
		super(drawer, layer, ct, time);
		this.filterType = layer.displaySettingsData.filterType;
		this.showWhenOpen = layer.displaySettingsData.showWhenOpen;
		this.scale = layer.displaySettingsData.scale;
		// In SINGLE mode this set holds plain activity types; in COMBINED mode it holds combined
		// type strings that are compared to the facility's combined value.
		this.shownActivityTypes = layer.displaySettingsData.getFilter();
		OptionGroup<SymbolPainter> optionGroup = layer.displaySettingsData.facilityOptionGroup;
		ColorGroup colorGroup = layer.displaySettingsData.facilityColorGroup;
		FloatGroup transparencyGroup = layer.displaySettingsData.facilityTransparencyGroup;
		FloatGroup sizeGroup = layer.displaySettingsData.facilitySizeGroup;

		// The default painter is used when there is no option mapping, or when the mapping yields
		// no option for a facility.
		this.defaultFacilityPainter = optionGroup.optionFixed.get();
		this.defaultFacilityColor = colorGroup.colorFixed;
		this.defaultFacilityTransparency = transparencyGroup.floatFixed;
		this.defaultFacilitySize = sizeGroup.floatFixed;

		AbstractDisplayVisitor.OptionData<Attribute,SymbolPainter> optionData = getOptionGroupData(optionGroup);
		this.optionAttribute = optionData.attribute;
		this.discreteOptionMapping = optionData.discreteOptionMapping;
		this.numericOptionMapping = optionData.numericOptionMapping;

		AbstractDisplayVisitor.ColorData<Attribute> colorData = getColorGroupData(colorGroup);
		this.colorAttribute = colorData.attribute;
		this.discreteColorMapping = colorData.discreteColorMapping;
		this.numericColorMapping = colorData.numericColorMapping;

		AbstractDisplayVisitor.FloatData<Attribute> floatData = getFloatGroupData(transparencyGroup);
		this.transparencyAttribute = floatData.attribute;
		this.discreteTransparencyMapping = floatData.discreteFloatMapping;
		this.numericTransparencyMapping = floatData.numericFloatMapping;

		// The floatData local is reused for the size group; the transparency fields were already
		// copied out, so overwriting it loses nothing.
		floatData = getFloatGroupData(sizeGroup);
		this.sizeAttribute = floatData.attribute;
		this.discreteSizeMapping = floatData.discreteFloatMapping;
		this.numericSizeMapping = floatData.numericFloatMapping;
	}

	@Override
	public void visit(Facility facility) {
		// 1. check if is open and should be visible
		boolean isOpen = false;
		// When showWhenOpen is false, isOpen stays false but is never consulted, so every facility
		// is drawn.
		if (showWhenOpen) {
			if (filterType == FacilitiesDisplaySettingsData.FilterType.SINGLE) {
				// check if any of the selected activities is open at the facility
				ActivityOption ao = null;
				// The loop skips selected activities that the facility does not offer and stops at
				// the first offered one that is open at time. For example, with selection {work,
				// shop} and only shop open, isOpen becomes true. An empty selection leaves isOpen
				// false, which hides the facility.
				for (String activity : shownActivityTypes) {
					ao = facility.getActivityOption(activity);
					if (ao != null) {
						isOpen = ao.isOpen(time);
						if (isOpen) {
							break;
						}
					}
				}
			} else if (filterType == FacilitiesDisplaySettingsData.FilterType.COMBINED) {
				// check if the facility's combined activity types are selected and it is open
				for (ActivityOption ao : facility.getActivityOptions()) {
					// In COMBINED mode the selection holds combined types (e.g. "home, work") and
					// only decides whether the facility qualifies; openness then comes from the
					// facility as a whole, not from one option.
					if (shownActivityTypes.contains(facility.getCombinedActivtyOptions())) {
						isOpen = facility.isOpen(time);
						break;
					}
				}
			} else {
				// Any other filter type ignores the selection and uses only the facility's own
				// opening state.
				isOpen = facility.isOpen(time);
			}
		}

		// The early return skips all styling work for hidden facilities.
		if (showWhenOpen && !isOpen) {
			return;
		}

		// 2. if so determine color
        int c = defaultFacilityColor;
        // A numeric mapping takes precedence over a discrete one. With neither, the fixed color
        // stays.
        if (numericColorMapping != null) {
            c = numericColorMapping.getColor(((NumericAttribute) colorAttribute).getValue(facility.getId(), 0.0f));
        } else if (discreteColorMapping != null) {
            c = discreteColorMapping.getColor(((DiscreteAttribute) colorAttribute).getValue(facility.getId(), 0.0f));
        }

        // 2.1 if so determine color + transparency
        if (numericTransparencyMapping != null) {
            float t = numericTransparencyMapping.getValue(((NumericAttribute) transparencyAttribute).getValue(facility.getId(), 0.0f));
            c = ColorUtils.applyTransparency(c, t);
        } else if (discreteTransparencyMapping != null) {
            float t = discreteTransparencyMapping.getValue(((DiscreteAttribute) transparencyAttribute).getValue(facility.getId(), 0.0f));
            c = ColorUtils.applyTransparency(c, t);
        } else {
            c = ColorUtils.applyTransparency(c, (float) defaultFacilityTransparency);
        }
        // The fill is set here before drawing, and the same color c is also handed to the painter.
        drawer.getPGraphics().fill(c);

        // 2.2 determine size
        float size = defaultFacilitySize;
        // Size is chosen by the attribute's runtime type rather than by a null check on the
        // mapping. A null attribute fails both instanceof tests and keeps the fixed size.
        if (sizeAttribute instanceof NumericAttribute) {
            size = numericSizeMapping.getValue(((NumericAttribute) sizeAttribute).getValue(facility.getId(), 0.0f));
        } else if (sizeAttribute instanceof DiscreteAttribute) {
            size = discreteSizeMapping.getValue(((DiscreteAttribute) sizeAttribute).getValue(facility.getId(), 0.0f));
        }
        // Size is divided by zoom here and multiplied by scale at the draw call. For example, size
        // 10, zoom 2 and scale 1.5 give 10 / 2 * 1.5 = 7.5.
        size /= zoomLevel;

		// 3. determine option
		SymbolPainter painter = defaultFacilityPainter;
		// A null option from either mapping leaves the default painter in place.
		if (numericOptionMapping != null) {
			Option<SymbolPainter> option = numericOptionMapping.getValue(((NumericAttribute) optionAttribute).getValue(facility.getId(), 0.0f));
			if (option != null) {
				painter = option.get();
			}
		} else if (discreteOptionMapping != null) {
			Option<SymbolPainter> option = discreteOptionMapping.getValue(((DiscreteAttribute) optionAttribute).getValue(facility.getId(), 0.0f));
			if (option != null) {
				painter = option.get();
			}
		}

		// 4. draw symbol
		float x = (float)facility.getX();
		float y = (float)facility.getY();
		if (ct != null) {
			ct.reproject(x, y, coordinate);
			x = (float)coordinate.x;
			y = (float)coordinate.y;
		}
		painter.displaySymbol(drawer, x, y, size * scale, c, false, 0.0f);
	}

}
