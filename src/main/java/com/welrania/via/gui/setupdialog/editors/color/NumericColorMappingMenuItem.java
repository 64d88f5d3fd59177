/*
 * A menu item that shows a color mapping's gradient instead of text, with a fixed 24-pixel height.
 * The gradient is drawn by GradientPainter over a background that uses the look-and-feel's
 * selection color while armed.
 */
package com.welrania.via.gui.setupdialog.editors.color;

import com.welrania.via.mapping.color.NumericColorMapping;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JMenuItem;
import javax.swing.UIManager;

/**
 * provides a menu item that shows the gradient of the underlying {@link NumericColorMapping}
 * in the background.
 */
public class NumericColorMappingMenuItem extends JMenuItem {
    private final NumericColorMapping mapping;

    public NumericColorMappingMenuItem(NumericColorMapping mapping) {
        super();
        this.mapping = mapping;

        setMinimumSize(new Dimension(90, 24));
        setPreferredSize(new Dimension(100, 24));
        setOpaque(false);
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Sets the background color on every repaint before GradientPainter draws, so hovering
        // changes the color.
        if (isArmed()) {
            setBackground(UIManager.getColor("Menu.selectionBackground"));
        } else {
            setBackground(UIManager.getColor("Menu.background"));
        }

        GradientPainter.paintComponent(this, g, mapping, false);
    }
}
