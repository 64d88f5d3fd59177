/*
 * Combo box listing a manager's attributes, filtered to numeric and/or discrete ones, and kept in
 * step through a change listener registered at construction. New attributes that pass the filter
 * are appended, and removed ones are dropped. dispose must be called to unregister; until then the
 * manager holds the box and keeps updating it.
 */
package com.welrania.via.data.attributes;

import com.welrania.utils.swing.lists.NameListCellRenderer;

import javax.swing.JComboBox;

public class AttributesComboBox<A extends Attribute> extends JComboBox<Attribute>
{
	private final boolean useNumericalOnes;
	private final boolean useDiscreteOnes;
	private final AttributesManager<? extends A> attributesManager;
	private final AttributesChangeListener listener;

	public AttributesComboBox(AttributesManager<? extends A> attributesManager)
	{
		this(attributesManager, true, true);
	}

	public AttributesComboBox(AttributesManager<? extends A> attributesManager, boolean useNumericalOnes, boolean useDiscreteOnes)
	{
		this.attributesManager = attributesManager;
		this.useNumericalOnes = useNumericalOnes;
		this.useDiscreteOnes = useDiscreteOnes;

		for(Attribute attribute : attributesManager.getAttributes())
		{
			if(canUseAttribute(attribute))
				addItem(attribute);
		}

		// The listener instance is kept in a field so dispose can remove the same object; a second
		// this::attributesChanged would be a different instance.
		listener = this::attributesChanged;
		this.attributesManager.addAttributesChangeListener(listener);

		setRenderer(new NameListCellRenderer(a -> ((Attribute) a).getName()));
	}

	private void attributesChanged(AttributesChangeEvent event)
	{
		switch(event.changeType)
		{
			case ADD:
				if(canUseAttribute(event.attribute))
					addItem(event.attribute);
				break;
			case REMOVE:
				// No filter is needed here; removing an item the box never held leaves it
				// unchanged.
				removeItem(event.attribute);
				break;
		}
	}

	private boolean canUseAttribute(Attribute attribute)
	{
		// An attribute that implements both interfaces is shown if either flag is set.
		return (useNumericalOnes && attribute instanceof NumericAttribute) || (useDiscreteOnes && (attribute instanceof DiscreteAttribute));
	}

	public void dispose()
	{
		attributesManager.removeAttributesChangeListener(listener);
	}
}
