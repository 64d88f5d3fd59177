package com.welrania.via.data.attributes;

import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import javax.swing.JPanel;

/**
 * <p>
 * An Attribute is dynamic data that is attached to the virtual or real world and is somehow visible
 * in the VIA application. Examples include vehicle speed, an air temperature measurement or
 * something else.
 * </p>
 * <p>
 * Each Attribute belongs to an {@link AttributeFactory attribute factory} which also deals with its
 * data.
 * </p>
 */
public interface Attribute
{
	/**
	 * Name shown to the user, for example in combo boxes.
	 */
	String getName();

	/**
	 * @return an identifier that is unique inside an {@link AttributesManager} implementation
	 */
	String getUUID();

	/**
	 * @return the {@link AttributeFactory factory} that deals with this attribute's data
	 */
	AttributeFactory getFactory();

	/**
	 * @return true if there have been data value changes since the last time this method has been
	 *         called
	 */
	boolean hasNewData(float newTime);

	/**
	 * Settings panel; dispose and apply do nothing unless overridden.
	 */
	abstract class AttributePanel extends JPanel
	{
		public void dispose()
		{
		}

		public void apply()
		{
		}
	}

	default boolean isRemovable()
	{
		return true;
	}

	default float getMinTime()
	{
		return Float.NaN;
	}

	default float getMaxTime()
	{
		return Float.NaN;
	}

	void remove();

	/**
	 * Saving is handed to the factory that owns this attribute's data.
	 */
	default void save(DataOutputStream out, List<Id> ids) throws IOException
	{
		getFactory().save(this, out, ids);
	}

	default AttributePanel createSettingsPanel()
	{
		return null;
	}
}
