package com.welrania.via.overlays;

import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.io.LoadHelper;
import com.welrania.via.io.SaveHelper;
import com.welrania.via.io.config.Group;
import com.welrania.via.scripting.ScriptContext;
import com.welrania.via.scripting.ScriptOverlay;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JPanel;

/**
 * This class enables display Overlay of additional specific information
 *
 */
public abstract class Overlay {

   /**
    * Public key constant for overlay activity; setActive below fires under the name "visible"
    * instead.
    */
   public static final String OVERLAY_IS_ACTIVE = "overlayIsActive";
   /** the model */
   protected final ViaModel model;

   /** the list of property change listeners */
   protected List<PropertyChangeListener> changeListeners = new CopyOnWriteArrayList<PropertyChangeListener>();

   /** the name of the overlay */
   private final String name;

   /** activeness of overlay */
   private boolean isActive = true;

   /**
    * Constructor
    *
    * @param model the view model
    * @param name the name of the overlay
    */
   public Overlay(ViaModel model, String name) {
      this.model = model;
      this.name = name;
   }

   /**
    * Get the overlay name
    *
    * @return the name
    */
   public String getName() {
      return name;
   }

   /**
    * Draw the overlay
    */
   public abstract void display(ViaDrawer drawer);

   /**
    * Get a settings panel to configure the overlay
    *
    * @return the panel
    */
   public JPanel getSettingsPanel() {
      // Returns null by default to mean the overlay has no settings panel; subclasses override
      // this to supply one.
      return null;
   }

   /**
    * Return the overlay active status
    *
    * @return true if active
    */
   public boolean isActive() {
      return isActive;
   }

   /**
    * Display / hide overlay
    *
    * @param visible
    */
   public void setActive(boolean visible) {
      boolean oldVisible = isActive;
      // Nothing is redrawn and no event is fired when the state does not change, so calling this
      // repeatedly with the same value is harmless.
      if (visible != oldVisible) {
         isActive = visible;
         // The redraw is requested before the listeners run, so a listener that throws does not
         // stop the view from updating.
         model.getView().requestRedraw();
         firePropertyChange(this, "visible", oldVisible, visible);
      }
   }

   /**
    * Get a ScriptOverlay wrapping this overlay
    *
    * @return the overlay
    */
   public ScriptOverlay getScriptingOverlay(ScriptContext scripting) {
      return new ScriptOverlay(this, scripting);
   }

   /**
    * Save your state to the provided SaveHelper
    *
    */
   public void save(SaveHelper helper){

   }

   /**
    * Load your state from the provided LoadHelper
    *
    */
   public void load(LoadHelper helper){

   }

   /**
    * Save your style to the provided Group
    *
    */
   public abstract void saveStyle(Group group);

   /**
    * Load your style from the provided Group
    *
    */
   public abstract void loadStyle(Group group);

   /**
    * Add a property change listener
    *
    * @param listener the listener
    */
   public void addPropertyChangeListener(PropertyChangeListener listener) {
      changeListeners.add(listener);
   }

   /**
    * Remove a property change listener
    *
    * @param listener the listener
    */
   public void removePropertyChangeListener(PropertyChangeListener listener) {
      changeListeners.remove(listener);
   }

   /**
    * Fire a property change
    *
    * @param source the source of the change
    * @param property the property which changed
    * @param oldValue the previous value
    * @param newValue the new value
    */
   protected void firePropertyChange(Overlay source, String property,
         Object oldValue, Object newValue) {
      PropertyChangeEvent event = new PropertyChangeEvent(source,
            property, oldValue, newValue);
      // Listeners are notified in the order they were added, and each one sees the same event
      // object.
      for (PropertyChangeListener l : changeListeners) {
         l.propertyChange(event);
      }
   }
}
