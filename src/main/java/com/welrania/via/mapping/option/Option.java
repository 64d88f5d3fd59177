package com.welrania.via.mapping.option;

import javax.swing.Icon;

/**
 * One choice of a setting, such as a symbol painter: the value itself with the name and icon the
 * setup dialogs show for it.
 */
public class Option<T>
{
	private final Icon icon;
	/**
	 * Not final, unlike icon and value, so that the option can be renamed.
	 */
	private String name;
	private final T value;

	/**
	 * @param icon may be null
	 */
	public Option(final Icon icon, final String name, final T value)
	{
		this.icon = icon;
		this.name = name;
		this.value = value;
	}

	public Icon getIcon()
	{
		return icon;
	}

	public String getName()
	{
		return name;
	}

	/** Renames the option; lists showing it show the new name when they are next painted. */
	public void setName(final String name)
	{
		this.name = name;
	}

	/** The value this option stands for. */
	public T get()
	{
		return value;
	}

	/** The name, which is what a combo box without a renderer shows. */
	@Override
	public String toString()
	{
		// Null when the option was made without a name.
		return getName();
	}
}
