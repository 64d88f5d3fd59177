/*
 * Wraps a painter as a selectable option. The icon and name overrides query the painter on every
 * call rather than returning the values handed to the superclass constructor.
 */
package com.welrania.via.data.painter;

import com.welrania.via.mapping.option.Option;

import javax.swing.Icon;

public class PainterOption<P extends Painter> extends Option<P> {

	private final P painter;

	public PainterOption(P painter) {
		super(painter.getIcon(), painter.getName(), painter);
		this.painter = painter;
	}

	@Override
	public Icon getIcon() {
		return painter.getIcon();
	}

	@Override
	public String getName() {
		return painter.getName();
	}

}
