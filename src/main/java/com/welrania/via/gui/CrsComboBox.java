/*
 * Provides a separator combo box listing the known coordinate reference systems from the
 * preferences, and it keeps that list in step with preference changes. The layout is an optional
 * "Unspecified" entry and a separator, then the known systems, then a separator and a final
 * "other…" entry. Choosing "other…" opens the General preference panel instead of selecting it.
 * Callers must call dispose to remove the change listener.
 */
package com.welrania.via.gui;

import com.welrania.utils.swing.combobox.SeparatorComboBox;
import com.welrania.via.ViaModel;
import com.welrania.via.app.preferences.Preferences;
import com.welrania.via.appevents.ShowPrefPanel;

import java.util.HashSet;

public class CrsComboBox extends SeparatorComboBox<Preferences.KnownCrs>
                         implements Preferences.KnownCrsChangeListener {

   private static final long serialVersionUID = 1L;

   /**
    * Both sentinels are compared by identity, not by name.
    */
   private static final Preferences.KnownCrs otherCrs = new Preferences.KnownCrs("other…", "");
   private static final Preferences.KnownCrs unspecifiedCrs = new Preferences.KnownCrs("Unspecified", "");

   private final ViaModel model;

   public CrsComboBox(ViaModel model) {
      this(model, false);
   }

   public CrsComboBox(ViaModel model, boolean allowUnspecified) {
      this.model = model;
      if (allowUnspecified) {
         addItem(unspecifiedCrs);
         addSeparator();
      }
      for (var crs: model.getPreferences().getAllKnownCrs()) {
         addItem(crs);
      }
      model.getPreferences().addKnownCrsChangeListener(this);
      addSeparator();
      addItem(otherCrs);
   }

   @Override
   public void setSelectedItem(Object anObject) {
      // The selection stays unchanged when "other…" is chosen; only the preference panel is
      // requested.
      if (anObject == otherCrs) {
         model.sendAppEvent(new ShowPrefPanel("General"));
      } else {
         super.setSelectedItem(anObject);
      }
   }

   @Override
   public void knownCrsChanged(Preferences.KnownCrsChangedEvent event) {
      // Get rid of extra items
      for (int i = getItemCount()-2;i>=0;i--) {
         // Only known systems are removed; the unspecified entry and the separators stay.
         Object item = getItemAt(i);
         // The loop runs backward so removals do not shift indices still to visit, and it starts
         // at count−2 so "other…" is never touched.
         if (item instanceof Preferences.KnownCrs && item != unspecifiedCrs && !event.getKnownCrs().contains(item)) {
            removeItemAt(i);
         }
      }
      // Collects what survived the removal, again excluding the last item.
      var existing = new HashSet<Object>();
      for (int i = getItemCount()-2;i>=0;i--) {
         existing.add(getItemAt(i));
      }
      for (var c: event.getKnownCrs()) {
         if (!existing.contains(c)) {
            // Index count−1 is the slot of "other…", so new systems land directly before it, e.g.
            // with 6 items at index 5.
            insertItemAt(c, getItemCount()-1);
         }
      }

   }

   public void dispose() {
      this.model.getPreferences().removeKnownCrsChangeListener(this);
   }

   public Preferences.KnownCrs getCrs() {
      var crs = (Preferences.KnownCrs)getSelectedItem();
      // The Unspecified sentinel is reported as null.
      if (crs == unspecifiedCrs) {
         return null;
      } else {
         return crs;
      }
   }

   public void setCrs(Preferences.KnownCrs crs) {
      if (crs == null) {
         setSelectedItem(unspecifiedCrs);
      } else {
         setSelectedItem(crs);
         // Could not set item, because its not known
         if (getSelectedItem() != crs) {
            // Inserted before "other…" and then selected again, so the combo box accepts it this
            // time.
            insertItemAt(crs, getItemCount()-1);
            setSelectedItem(crs);
         }
      }
   }
}
