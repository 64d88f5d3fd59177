/*
 * Connects load events to a DataLoadPanel: the first event shows loading progress and the final
 * event hides the panel.
 */
package com.welrania.via.gui;

import com.welrania.mistam.events.FinalEvent;
import com.welrania.mistam.events.FinalEventHandler;
import com.welrania.mistam.events.FirstEvent;
import com.welrania.mistam.events.FirstEventHandler;

public class DataLoadPanelEventHandler implements FirstEventHandler, FinalEventHandler {

   private final DataLoadPanel dataLoadPanel;

   public DataLoadPanelEventHandler(final DataLoadPanel dataLoadPanel) {
      this.dataLoadPanel = dataLoadPanel;
   }

   /**
    * @see com.welrania.mistam.events.FirstEventHandler#handleEvent(com.welrania.mistam.events.FirstEvent)
    */
   @Override
   public void handleEvent(FirstEvent event) {
      this.dataLoadPanel.showLoading(event);
   }

   @Override
   public void handleEvent(FinalEvent e) {
      dataLoadPanel.hidePanel();
   }

   /**
    * Holds no state besides the panel, so there is nothing to reset.
    */
   @Override
   public void reset() {
   }
}
