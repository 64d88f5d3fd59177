package com.welrania.via.extensions.movieCreator.recorder;

import com.welrania.via.ViaView;

import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Asks for a width and height in pixels and resizes the view to them, for recording in a size
 * that the resize menu does not offer.
 */
class CustomViewSizeDialog {

  void show(Component parent, ViaView view) {
    // The view's current width and height must lie between 1 and 16384, or the spinner model
    // constructor throws.
    final JSpinner width = new JSpinner(new SpinnerNumberModel(view.getWidth(), 1, 16384, 1));
    final JSpinner height = new JSpinner(new SpinnerNumberModel(view.getHeight(), 1, 16384, 1));
    final JPanel panel = new JPanel(new GridLayout(2, 2, 5, 5));
    panel.add(new JLabel("Width:"));
    panel.add(width);
    panel.add(new JLabel("Height:"));
    panel.add(height);
    final int answer = JOptionPane.showConfirmDialog(parent, panel, "Custom Size", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
    if (answer == JOptionPane.OK_OPTION) {
      // Only OK resizes the view. Cancel and closing the dialog both leave it unchanged.
      view.resizeTo(((Number) width.getValue()).intValue(), ((Number) height.getValue()).intValue());
    }
  }
}
