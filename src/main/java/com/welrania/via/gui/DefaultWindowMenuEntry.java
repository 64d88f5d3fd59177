/*
 * Holds a window menu entry's name, temporary flag and frame, all fixed at construction and
 * returned as given.
 */
package com.welrania.via.gui;

import javax.swing.JFrame;

public class DefaultWindowMenuEntry implements WindowMenuEntry {

   private final String name;
   private final boolean temporary;
   private final JFrame frame;

   public DefaultWindowMenuEntry(final String name,
         final boolean temporary,
         final JFrame frame) {
      this.name = name;
      this.temporary = temporary;
      this.frame = frame;
   }

   @Override
   public String getName() {
      return this.name;
   }

   @Override
   public boolean isTemporary() {
      return this.temporary;
   }

   @Override
   public JFrame getFrame() {
      return this.frame;
   }
}
