package com.welrania.via.extensions.transit.layers.transitschedule;

import com.welrania.utils.data.DoubleUtils;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.gui.setupdialog.group.LabelGroup;
import com.welrania.via.gui.setupdialog.panels.text.LabelPart;

import java.util.List;

/**
 * A class to get label, that represents contents of multiple attributes in a single text label.
 *
 * @param <S> stop.
 */
public class TransitLabelProvider<S> {

	private final List<LabelPart> parts;
	private final Attribute[] labelAttributes;

	private final AbstractDisplaySettingsData.AttributeDoubleValueProviderFunction<S> numericValueProvider;
	private final AbstractDisplaySettingsData.AttributeStringValueProviderFunction<S> discreteValueProvider;

	/**
	 * Constructor.
	 *
	 * @param group                 The LabelGroup.
	 * @param attributes            The attributes manager.
	 * @param numericValueProvider  A numeric value provider that returns the value of a given attribute at a given time for a given stop.
	 * @param discreteValueProvider A discrete value provider that returns the value of a given attribute at a given time for a given stop.
	 */
	public TransitLabelProvider(final LabelGroup group, final AttributesManager<?> attributes,
			final AbstractDisplaySettingsData.AttributeDoubleValueProviderFunction<S> numericValueProvider,
			final AbstractDisplaySettingsData.AttributeStringValueProviderFunction<S> discreteValueProvider) {

		this.parts = group.parts;
		// One resolved attribute per label part, at the same index, so get can pair them by
		// position; an unknown name leaves null and that part shows only its prefix and postfix.
		this.labelAttributes = new Attribute[parts.size()];

		int i = 0;
		for (final LabelPart part : parts) {

			this.labelAttributes[i] = attributes.getAttributeByName(part.attributeName);
			i++;
		}

		this.numericValueProvider = numericValueProvider;
		this.discreteValueProvider = discreteValueProvider;
	}

	/**
	 * @param stop The stop for which to get the label.
	 * @param time The time for which the attribute values are taken.
	 *
	 * @return the label for the given stop.
	 */
	public String get(final S stop, final float time) {

		// use a string builder to create the label
		final StringBuilder label = new StringBuilder(20 * labelAttributes.length);

		for (int i = 0; i < labelAttributes.length; i++) {

			final Attribute attr = labelAttributes[i];
			final LabelPart part = parts.get(i);

			if (part.prefix != null) {

				label.append(part.prefix);
			}

			// An attribute of neither type adds no value, only the surrounding text.
			if (attr instanceof NumericAttribute) {

				// Numeric values go through the shared formatter so labels match number formatting
				// elsewhere.
				label.append(DoubleUtils.format(numericValueProvider.apply(attr, stop, time)));
			}

			if (attr instanceof DiscreteAttribute) {

				label.append(discreteValueProvider.apply(attr, stop, time));
			}

			if (part.postfix != null) {

				label.append(part.postfix);
			}
		}

		return label.toString();
	}
}
