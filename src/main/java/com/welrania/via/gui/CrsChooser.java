/*
 * Provides a filterable combo box for choosing a coordinate reference system. With empty text it
 * offers the user's known systems from the preferences; otherwise it offers the search results of
 * CrsLookup.findCRS. Each offered system is wrapped with its display name and a
 * Preferences.KnownCrs, which is found or created through ViaUtils.findOrCreateCrs. The chooser
 * listens for changes to the known systems, and dispose removes that listener. An optional
 * "Unspecified" string entry is appended last, and both getters return null for it.
 */
package com.welrania.via.gui;

import com.welrania.utils.geotools.CoordinateTransformationFactory;
import com.welrania.utils.swing.FilterComboBox;
import com.welrania.via.ViaModel;
import com.welrania.via.app.preferences.Preferences;
import com.welrania.via.data.CrsLookup;
import com.welrania.via.utils.ViaUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.geotools.api.referencing.crs.CoordinateReferenceSystem;
import org.geotools.referencing.wkt.UnformattableObjectException;

@SuppressWarnings("WeakerAccess")
public class CrsChooser extends FilterComboBox<Object> implements Preferences.KnownCrsChangeListener
{
   static { CrsLookup.initialize(); }   

   private final ViaModel model;
   private final boolean allowUnspecified;

   
   /**
    * Called by the option matcher with the typed text; every known or found system is wrapped, so
    * each keystroke may create known entries through findOrCreateCrs.
    */
   private List<Object> getOptions(String text) {
      List<Object> options = new ArrayList<>();
      if (text.isEmpty()) {
         for (var crs: model.getPreferences().getAllKnownCrs()) {
            options.add(getCrsWrapper(crs));
         }
      } else {
         for (CoordinateReferenceSystem crs: CrsLookup.findCRS(text)) {
            options.add(getCrsWrapper(crs));
         }
      }
      // Added after all systems, so it is always the last option.
      if (allowUnspecified) {
         options.add(CrsChooser.UNSPECIFIED);
      }
      return options;
   }

   public CrsChooser(ViaModel model, boolean allowUnspecified) {
      this.model = model;
      this.allowUnspecified = allowUnspecified;
      setOptionMatcher(this::getOptions);
      model.getPreferences().addKnownCrsChangeListener(this);
   }

   @Override
   public void knownCrsChanged(Preferences.KnownCrsChangedEvent event) {
      // Only the empty-text list depends on the known systems, so a search the user is typing is
      // not replaced.
      if (getText().isEmpty()) {
         setOptionMatcher(this::getOptions);
      }
   }

   public void dispose(){
      this.model.getPreferences().removeKnownCrsChangeListener(this);
   }

   /**
    * Builds "name – identifiers", e.g. a system named N with identifiers A and B shows as "N – A
    * B"; the flag keeps spaces only between identifiers.
    */
   private static String crsToString(CoordinateReferenceSystem crs){
      var str = new StringBuilder();
      str.append(crs.getName().getCode());
      str.append(" \u2013 ");
      boolean needsSpace = false;
      for (var i: crs.getIdentifiers()){
         if (needsSpace) {
            str.append(" ");
         }
         str.append(i.toString());
         needsSpace = true;
      }
      return str.toString();
   }

   /**
    * Returns the first identifier in the EPSG code space (case-insensitive) as soon as it is seen;
    * otherwise the first identifier of any kind, or null when there are none.
    */
   private static String getCode(CoordinateReferenceSystem crs) {
      String code = null;
      for (var i: crs.getIdentifiers()) {
         var tmp = i.toString();
         if(i.getCodeSpace().equalsIgnoreCase("epsg"))
            return tmp;
         else if(code == null)
            code = tmp;
      }
      return code;
   }

   /**
    * @return null if UNSPECIFIED is selected
    */
   public CoordinateReferenceSystem getCrs(){
      // Any non-wrapper selection, such as the Unspecified string, yields null.
      Object crs = super.getSelectedItem();
      if (crs instanceof CrsWrapper) {
         return ((CrsWrapper)crs).crs;
      } else {
         return null;
      }
   }

   public Preferences.KnownCrs getKnownCrs(){
      Object crs = super.getSelectedItem();
      if (crs instanceof CrsWrapper) {
         return ((CrsWrapper)crs).knownCrs;
      } else {
         return null;
      }
   }

   public void setCrs(CoordinateReferenceSystem crs){
      super.setSelectedItem(getCrsWrapper(crs));
   }

   public void setCrs(Preferences.KnownCrs crs){
      super.setSelectedItem(getCrsWrapper(crs));
   }

   /**
    * The known entry's description is resolved back to a system, and its stored name becomes the
    * display name.
    */
   private CrsWrapper getCrsWrapper(Preferences.KnownCrs knownCrs){
      var crs = CoordinateTransformationFactory.findCRS(knownCrs.getDescription());
      return new CrsWrapper(crs, knownCrs.getName(), knownCrs);
   }

   private CrsWrapper getCrsWrapper(CoordinateReferenceSystem crs){
      var name = crsToString(crs);

      // Without identifiers the WKT text serves as the code; if formatting fails, the code stays
      // the empty string.
      String code = CrsChooser.getCode(crs);
      if(code == null) {
         code = "";
         try{
            code = crs.toWKT();
         } catch (UnformattableObjectException e) {
         }
      }
      var knownCrs = ViaUtils.findOrCreateCrs(this.model, name, code);
      return new CrsWrapper(crs, name, knownCrs);
   }

   private static final String UNSPECIFIED = "Unspecified";

   /**
    * Pairs a system with its display name and known entry; toString supplies the text the combo
    * box shows.
    */
   private static class CrsWrapper {
      public final Preferences.KnownCrs knownCrs;
      public final CoordinateReferenceSystem crs;
      public final String name;

      public CrsWrapper(CoordinateReferenceSystem crs, String name, Preferences.KnownCrs knownCrs) {
         this.crs = crs;
         this.name = name;
         this.knownCrs = knownCrs;
      }

      @Override
      public String toString() {
         return name;
      }

      @Override
      public boolean equals(Object o) {
         if (this == o) return true;
         if (o == null || getClass() != o.getClass()) return false;
         CrsWrapper that = (CrsWrapper) o;
         // Two wrappers are equal if either their known descriptions or their systems are equal;
         // hashCode uses only the description.
         return Objects.equals(this.knownCrs.getDescription(), that.knownCrs.getDescription()) ||
             Objects.equals(this.crs, that.crs);
      }

      @Override
      public int hashCode() {
         return this.knownCrs.getDescription().hashCode();
      }
   }
}
