/*
 * Places a component under a header row whose toggle button collapses or expands it through a
 * JXCollapsiblePane. Callers can add extra widgets to a group at the header's right end through
 * addHeaderComponent. With a null component, neither the toggle nor the collapsible body is added,
 * leaving a header alone.
 */
package com.welrania.via.gui;

import com.welrania.utils.swing.Colors;
import com.welrania.utils.swing.JIconButton;
import com.welrania.via.gui.icons.DefaultViaIcons;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import org.jdesktop.swingx.JXCollapsiblePane;
import org.jdesktop.swingx.border.DropShadowBorder;

public class CollapsiblePanel extends JPanel {
  private static final long serialVersionUID = 1L;
  private static final String TOOLTIP_MINIMIZE = "Minimize";
  private static final String TOOLTIP_REMINIMIZE = "Show details";
  private final JXCollapsiblePane collapsePane;
  private static final Icon openedIcon = DefaultViaIcons.TRIANGLE_DOWN_16;
  private static final Icon closedIcon = DefaultViaIcons.TRIANGLE_RIGHT_16;

  private final JPanel header;
  private final JPanel headerIcons;

  public CollapsiblePanel(String title, JComponent component) {
    this(new JLabel(title), component);
  }

  public CollapsiblePanel(JComponent title, JComponent component) {
    setLayout(new BorderLayout(0,0));

    // A shadow of size 3 and opacity 0.5 on the bottom and right edges only, around a rounded
    // 1-pixel gray line.
    setBorder(new CompoundBorder(new DropShadowBorder(Color.BLACK, 3, 0.5f, 3, false, false, true, true), new LineBorder(Color.GRAY, 1, true)));

    collapsePane = new JXCollapsiblePane();

    headerIcons = new JPanel();
    headerIcons.setLayout(new BoxLayout(headerIcons, BoxLayout.X_AXIS));
    headerIcons.setOpaque(false);

    header = new JPanel();
    // The header background is derived from the panel's default background with a factor of 0.9,
    // so it stands apart from the body.
    header.setBackground(Colors.darker(header.getBackground(), 0.9));
    header.setLayout(new BoxLayout(header, BoxLayout.X_AXIS));
    if (component != null) {
      JButton openCloseButton = new JIconButton(openedIcon);
      openCloseButton.setBorder(new EmptyBorder(2, 2, 2, 2));
      openCloseButton.setToolTipText(TOOLTIP_MINIMIZE);
      openCloseButton.addActionListener(new OpenCloseListener());
      header.add(openCloseButton);
    }
    header.add(title);
    // The glue pushes headerIcons to the right edge, and the strut keeps a 5-pixel gap after them.
    header.add(Box.createHorizontalGlue());
    header.add(headerIcons);
    header.add(Box.createHorizontalStrut(5));

    // Left alignment matters when this panel is placed in a BoxLayout parent.
    header.setAlignmentX(LEFT_ALIGNMENT);

    add(header, BorderLayout.NORTH);
    if (component != null) {
      collapsePane.setContentPane(component);
      add(collapsePane, BorderLayout.CENTER);
    }

    setMinimumSize(new Dimension(200, 50));
  }

  public void addHeaderComponent(final Component component) {
    headerIcons.add(component);
    // Only marks the group for layout; the caller must validate a visible panel for the new
    // component to appear.
    headerIcons.invalidate();
  }

  private class OpenCloseListener implements ActionListener {
    /**
     * Starts false to match the pane and the opened icon as set up in the constructor; each click
     * flips it.
     */
    private boolean isCollapsed = false;

    @Override
    public void actionPerformed(ActionEvent e) {
      isCollapsed = !isCollapsed;
      collapsePane.setCollapsed(isCollapsed);
      if (isCollapsed) {
        ((JButton) e.getSource()).setIcon(closedIcon);
        ((JButton) e.getSource()).setToolTipText(TOOLTIP_REMINIMIZE);
      } else {
        ((JButton) e.getSource()).setIcon(openedIcon);
        ((JButton) e.getSource()).setToolTipText(TOOLTIP_MINIMIZE);
      }
    }
  }

  public JPanel getHeader() {
    return header;
  }

}
