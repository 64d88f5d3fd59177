package com.welrania.via.gui.setupdialog.providers;

import com.welrania.utils.data.DoubleUtils;
import com.welrania.utils.data.Id;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.gui.setupdialog.group.LabelGroup;
import com.welrania.via.gui.setupdialog.panels.text.LabelPart;

import java.util.List;

/**
 * Builds the label text of an object from the {@link LabelPart}s of a {@link LabelGroup}: for each
 * part its prefix, the value of its attribute for the object, and its postfix. The attributes are
 * looked up by name once, when the provider is made.
 */
public class LabelProvider
{
	private final List<LabelPart> parts;
	private final Attribute[] labelAttributes;

	public LabelProvider(final LabelGroup group, final AttributesManager<? extends Attribute> attributes)
	{
		// Keeps the group's own list; labelAttributes is sized from it once, here.
		this.parts = group.parts;
		// Index-aligned with parts, so get() pairs each attribute with its prefix and postfix.
		this.labelAttributes = new Attribute[parts.size()];
		int i = 0;
		for (final LabelPart part : parts)
		{
			// The lookup happens only here, so the attribute found now is used for the provider's
			// whole lifetime.
			labelAttributes[i] = attributes.getAttributeByName(part.attributeName);
			i++;
		}
	}

	/**
	 * A part whose attribute is missing, or neither numeric nor discrete, adds only its prefix and
	 * postfix; with no parts the label is the empty string.
	 */
	public String get(final Id id, final float time)
	{
		// Initial capacity of 20 characters per part, for example 60 for three parts; longer
		// labels just grow the builder.
		final StringBuilder label = new StringBuilder(20 * labelAttributes.length);
		for (int i = 0; i < labelAttributes.length; i++)
		{
			final Attribute attr = labelAttributes[i];
			final LabelPart part = parts.get(i);
			if (part.prefix != null)
				label.append(part.prefix);
			if (attr instanceof NumericAttribute)
				label.append(DoubleUtils.format(((NumericAttribute) attr).getValue(id, time)));
			else if (attr instanceof DiscreteAttribute)
				label.append(((DiscreteAttribute) attr).getValue(id, time));
			if (part.postfix != null)
				label.append(part.postfix);
		}
		return label.toString();
	}
}
