/*
 * Switches a transparent panel between three states: hidden, a "Load Data" button, and a busy
 * indicator with info and progress labels. Each show method clears the panel and rebuilds it for
 * its state. External code registers the actual loading through addLoadActionListener.
 * showLoading(FirstEvent) attaches listeners that keep the labels updated from the event's
 * progress and file-position sources.
 */
package com.welrania.via.gui;

import com.welrania.mistam.events.FirstEvent;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jdesktop.swingx.JXBusyLabel;

/**
 * Panel offering a "Load Data" button and showing the loading progress.
 */
public class DataLoadPanel extends JPanel {

   private static final long serialVersionUID = 1L;

   private final JButton loadButton;

   private final JLabel infoLabel = new JLabel("");
   private final JLabel progressLabel = new JLabel("");

   public DataLoadPanel() {

      setOpaque(false);

      loadButton = new JButton("Load Data");
      loadButton.setOpaque(false);

      // This listener only disables the button and shows "Waiting..."; listeners from
      // addLoadActionListener do the loading, and startLoading's doClick fires all of them.
      loadButton.addActionListener(new ActionListener() {

                                      @Override
                                      public void actionPerformed(ActionEvent e) {
                                         loadButton.setEnabled(false);
                                         loadButton.setText("Waiting...");
                                      }
                                   });

      // The panel starts hidden until a show method is called.
      hidePanel();
   }

   public void showLoadButton() {

      // Clearing first keeps components from the previous state from piling up.
      removeAll();
      loadButton.setText("Load Data");
      loadButton.setEnabled(true);
      add(loadButton);
      setVisible(true);
      validate();
      invalidate();
   }

   public void startLoading() {
      loadButton.doClick();
   }

   public void showLoading() {

      removeAll();
      var busyLabel = new JXBusyLabel(new Dimension(16, 16));

      add(busyLabel);
      busyLabel.setBusy(true);
      add(new JLabel("Loading..."));

      add(infoLabel);
      add(progressLabel);

      setVisible(true);
      validate();
      invalidate();
   }

   public void showLoading(FirstEvent event) {
      // Unless both sources are present, nothing changes, not even the busy display.
      if (event.getFilePositionReporter() == null || event.getProgressObserver() == null) {
         return;
      }

      showLoading();

      // Add progress listener
      event.getProgressObserver().addProgressListener((current, max) -> {
         // Updates on every 100th count of the int-cast value, shown in millions, e.g. 2500000
         // shows "#2.5m".
         if ((int)current % 100 == 0) {
            setInfo("#" + (current / 1_000_000d) + "m");
         }
      });

      event.getFilePositionReporter().addObserver((position, fileLength, isOpen) -> {
         if (isOpen) {
            // One decimal place, e.g. position 123456 of 1000000: 0.123456 × 1000 = 123.456, which
            // rounds to 123, and /10 gives "(12.3%)"; a closed file clears the text.
            setProgress("("
                            + ((double)Math.round((double)position / fileLength * 1000d)) / 10d
                            + "%)");
         } else {
            setProgress("");
         }
      });
   }

   public void hidePanel() {

      setVisible(false);
      validate();
      invalidate();
   }

   public void addLoadActionListener(ActionListener listener) {
      loadButton.addActionListener(listener);
   }

   public void setInfo(String info) {
      infoLabel.setText(info);
   }

   public void setProgress(String progress) {
      progressLabel.setText(progress);
   }
}
