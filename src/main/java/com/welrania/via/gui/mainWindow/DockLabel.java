/*
 * Provides a label styled like docking title text that sends both real mouse clicks and
 * programmatic doClick calls to one handleClick hook, which subclasses override to open their
 * editors.
 */
package com.welrania.via.gui.mainWindow;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/** Custom JLabel for docking-widget */
public class DockLabel extends JLabel {
	public DockLabel(String text) {
		super(text);
		setFont(UIManager.getFont("DockViewTitleBar.titleFont"));
		setBorder(new EmptyBorder(0, 5, 0, 5));
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				handleClick();
			}
		});
	}

	public void doClick() {
		handleClick();
	}

	/**
	 * Does nothing by default; subclasses override it to react to clicks.
	 */
	public void handleClick() {
	}

}
