package com.welrania.via.data.presets;

import com.welrania.via.ViaModel;
import com.welrania.via.io.config.ConfigUtils;
import com.welrania.via.io.config.Element;
import com.welrania.via.io.config.Group;
import com.welrania.via.layers.Layer;
import com.welrania.via.layers.StylesLayer;
import com.welrania.via.model.View;
import com.welrania.via.overlays.Overlay;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A preset manager stores and manages several presets.
 */
public class PresetManager
{
	

	private final ViaModel model;
	/**
	 * Order of this list gives the numbered group names written by save.
	 */
	private final List<Preset> presets;
	private final List<PresetChangeListener> changeListeners;
	
	

	/**
	 * Constructor.
	 * 
	 * @param model the VIA application model
	 */
	public PresetManager(ViaModel model)
	{
		this.model = model;
		
		this.presets = new ArrayList<>();
		// Copy-on-write lets a listener add or remove listeners while fireChange is iterating.
		changeListeners = new CopyOnWriteArrayList<>();
	}
	
	
	
	/**
	 * Adds a new preset.
	 * 
	 * @param preset the new preset to add
	 */
	public void addPreset(Preset preset)
	{
		presets.add(preset);
		// Duplicates are not rejected; adding the same preset twice stores it twice and fires two
		// events.
		fireChange(new PresetChangeEvent(preset, true, false));
	}
	

	
	/**
	 * Removes an existing preset.
	 * 
	 * @param preset the existing preset to remove
	 */
	public void removePreset(Preset preset)
	{
		// Only fires an event when something was removed; removes the first equal entry only.
		if (presets.remove(preset))
		{ // preset found
			fireChange(new PresetChangeEvent(preset, false, true));
		}
	}
	
	
	
	/**
	 * Returns the presets.
	 * 
	 * @return the presets
	 */
	public List<Preset> getPresets()
	{
		// Returns the live list, so direct edits bypass the change events.
		return presets;
	}
	
	
	
	/**
	 * Removes all presets.
	 */
	public void reset()
	{
		// Iterates over a copy because removePreset alters this.presets during the loop, which
		// would otherwise throw ConcurrentModificationException.
		List<Preset> presets = new ArrayList<>(this.presets);
		for(Preset preset : presets)
		{
			removePreset(preset);
		}
	}
	
	
	
	
	/**
	 * Applies the given preset to the model.
	 * 
	 * @param preset the preset to apply
	 */
	public void applyPreset(Preset preset)
	{
		if (preset.isRestoreLayerStyles())
		{
			for (Map.Entry<String, Group> e : preset.getLayerStyles().entrySet())
			{
				// UUIDs with no matching layer, or layers that are not StylesLayer, are skipped
				// silently.
				Layer layer = model.getLayerByUUID(e.getKey());
				if (layer instanceof StylesLayer)
				{ // found
					((StylesLayer) layer).loadStyle(e.getValue());
				}
			}
		}
		
		if (preset.isRestoreLayerVisibility())
		{

			for(Layer layer : model.getLayers())
			{
				// Any layer not in the stored set is switched off, including layers added after
				// the preset was made.
				layer.setActive(preset.getVisibleLayerUUIDs().contains(layer.getUUID()));
			}
		}
		
		// Overlays without a stored style keep their current style.
		if (preset.isRestoreOverlayStyles())
		{
			for (Overlay overlay : model.getOverlays())
			{
				Group style = preset.getOverlayStyles().get(overlay.getName());
				if (style != null)
				{
					overlay.loadStyle(style);
				}
			}
		}
		
		if (preset.isRestoreOverlayVisibility())
		{
			for(Overlay overlay : model.getOverlays())
			{
				// Overlays not named in the set are switched off.
				overlay.setActive(preset.getVisibleOverlays().contains(overlay.getName()));
			}
		}
		
		if (preset.isRestoreView())
		{
			// Needs a non-null view on the preset; converts the stored rectangle to min/max
			// corners, e.g. x=10, width=5 gives 10 and 15.
			model.getView().zoomTo(preset.getView().visRect.getMinX(),
					preset.getView().visRect.getMinY(),
					preset.getView().visRect.getMaxX(), 
					preset.getView().visRect.getMaxY(),
					preset.getView().angle);
		}
		
		if (preset.isRestoreTime())
		{
			// Double time is narrowed to float, so large values lose precision.
			model.timeModel().jumpToTime((float) preset.getTime());
		}
		
		if (preset.isRestoreSpeed())
		{
			model.timeModel().setTimeIncrement((float) preset.getAnimationSpeed());
		}
		
	}
	
	
	
	/**
	 * Saves the presets to the given group.
	 * 
	 * @param config the group to save the presets to
	 */
	public void save(Group config)
	{

		// Each preset is written to a group named by its index, "0", "1", and so on; load reads
		// them back in element order.
		int cnt = 0;
		for (Preset preset : presets)
		{
			Group group = config.addGroup(Integer.toString(cnt++));
			group.addParam("name", preset.getName());
			group.addParam("restoreLayerVisibility", preset.isRestoreLayerVisibility());
			group.addParam("restoreLayerStyles", preset.isRestoreLayerStyles());
			group.addParam("restoreView", preset.isRestoreView());
			// The key "restoreOverlays" holds overlay visibility; load reads the same key, so both
			// sides must change together.
			group.addParam("restoreOverlays", preset.isRestoreOverlayVisibility());
			group.addParam("restoreOverlayStyles", preset.isRestoreOverlayStyles());
			group.addParam("restoreTime", preset.isRestoreTime());
			group.addParam("restoreSpeed", preset.isRestoreSpeed());
			group.addParam("time", preset.getTime());
			group.addParam("speed", preset.getAnimationSpeed());
			
			View view = preset.getView();
			// The view group is written only when a view exists; load treats its absence as no
			// view.
			if (view != null)
			{
				Group viewGrp = group.addGroup("view");
				// The rectangle is stored as origin and size, not as the min/max pair used by
				// applyPreset.
				viewGrp.addParam("x", Double.toString(view.visRect.getX()));
				viewGrp.addParam("y", Double.toString(view.visRect.getY()));
				viewGrp.addParam("width", Double.toString(view.visRect.getWidth()));
				viewGrp.addParam("height", Double.toString(view.visRect.getHeight()));
				viewGrp.addParam("angle", Float.toString(view.angle));
			}
			
			// The four groups below are always written, even when empty, because load casts and
			// iterates them without null checks.
			Group visibleGrp = group.addGroup("visible");
			for (String uuid : preset.getVisibleLayerUUIDs())
			{
				// Only the parameter name carries the UUID; the true value is never read back.
				visibleGrp.addParam(uuid, true);
			}
			
			Group visibleOverlaysGrp = group.addGroup("visibleOverlays");
			for (String name : preset.getVisibleOverlays())
			{
				visibleOverlaysGrp.addParam(name, true);
			}
			
			Group styles = group.addGroup("styles");
			for (Map.Entry<String, Group> entry : preset.getLayerStyles().entrySet())
			{
				Group g = styles.addGroup(entry.getKey());
				// Styles are deep-copied so the written config does not share groups with the
				// preset.
				ConfigUtils.deepCopy(entry.getValue(), g);
			}
			
			Group overlayStyles = group.addGroup("overlayStyles");
			for (Map.Entry<String, Group> entry : preset.getOverlayStyles().entrySet())
			{
				Group g = overlayStyles.addGroup(entry.getKey());
				ConfigUtils.deepCopy(entry.getValue(), g);
			}
		}
	}
	
	
	
	/**
	 * Loads the presets from the given group.
	 * 
	 * @param config the group to load the presets from
	 */
	public void load(Group config)
	{

		// Every element of config is expected to be a group written by save; any other element
		// fails the cast.
		for (Element e : config.getAllElements())
		{
			// Loaded presets are appended to the existing ones; call reset first to replace them.
			Group group = (Group) e;
			String name = group.getParamValue("name");
			
			Preset preset = new Preset(name);
			preset.setRestoreLayerVisibility(group.getBooleanParamValue("restoreLayerVisibility"));
			preset.setRestoreLayerStyles(group.getBooleanParamValue("restoreLayerStyles"));
			preset.setRestoreView(group.getBooleanParamValue("restoreView"));
			preset.setRestoreOverlayVisibility(group.getBooleanParamValue("restoreOverlays"));
			preset.setRestoreOverlayStyles(group.getBooleanParamValue("restoreOverlayStyles"));
			preset.setRestoreTime(group.getBooleanParamValue("restoreTime"));
			preset.setRestoreSpeed(group.getBooleanParamValue("restoreSpeed"));
			preset.setTime(group.getDoubleParamValue("time"));
			preset.setAnimationSpeed(group.getDoubleParamValue("speed"));
			
			// Views are optional, so this is checked with instanceof rather than cast directly.
			Element g = group.get("view");
			if (g instanceof Group)
			{
				Group viewGrp = (Group) g;
				double x = viewGrp.getDoubleParamValue("x");
				double y = viewGrp.getDoubleParamValue("y");
				double width = viewGrp.getDoubleParamValue("width");
				double height = viewGrp.getDoubleParamValue("height");
				double angle = viewGrp.getDoubleParamValue("angle");
				Rectangle2D rect = new Rectangle2D.Double(x, y, width, height);
				// The view is given the preset name; the angle was saved as float and is narrowed
				// back to float.
				View view = new View(name, rect, (float) angle);
				preset.setView(view);
			}

			// A missing "visible" group leads to a NullPointerException below.
			Group visibleGrp = (Group) group.get("visible");
			Set<String> visibleLayers = new HashSet<>();
			for (Element el : visibleGrp.getAllElements())
			{
				String uuid = el.name;
				visibleLayers.add(uuid);
			}
			preset.setVisibleLayerUUIDs(visibleLayers);
			
			Group visibleOverlaysGrp = (Group) group.get("visibleOverlays");
			Set<String> visibleOverlays = new HashSet<>();
			for (Element el : visibleOverlaysGrp.getAllElements())
			{
				String uuid = el.name;
				visibleOverlays.add(uuid);
			}
			preset.setVisibleOverlays(visibleOverlays);
			
			Group stylesGrp = (Group) group.get("styles");
			Map<String, Group> layerStyles = new HashMap<>();
			for (Element el : stylesGrp.getAllElements())
			{
				Group styleGrp = (Group) el;
				// Styles are copied into fresh groups so the preset does not share them with the
				// config tree.
				Group style = new Group(styleGrp.name);
				ConfigUtils.deepCopy(styleGrp, style);
				layerStyles.put(styleGrp.name, style);
			}
			preset.setLayerStyles(layerStyles);
			
			Group overlayStylesGrp = (Group) group.get("overlayStyles");
			Map<String, Group> overlayStyles = new HashMap<>();
			for (Element el : overlayStylesGrp.getAllElements())
			{
				Group styleGrp = (Group) el;
				Group style = new Group(styleGrp.name);
				ConfigUtils.deepCopy(styleGrp, style);
				overlayStyles.put(styleGrp.name, style);
			}
			preset.setOverlayStyles(overlayStyles);
			// Fires an add event for each loaded preset.
			addPreset(preset);			
		}
	}
	
	
	
	/**
	 * Adds the given change listener.
	 * 
	 * @param l the change listener to add
	 */
	public void addChangeListener(PresetChangeListener l)
	{
		this.changeListeners.add(l);
	}
	
	
	
	/**
	 * Removes the given change listener.
	 * 
	 * @param l the change listener to remove
	 */
	public void removeChangeListener(PresetChangeListener l)
	{
		this.changeListeners.remove(l);
	}
	
	
	
	/**
	 * Notifies all change listeners of the given event.
	 * 
	 * @param e the preset change event
	 */
	private void fireChange(PresetChangeEvent e)
	{
		// Listeners run synchronously in registration order; an exception from one stops the rest.
		for (PresetChangeListener l : changeListeners)
		{
			l.presetsChanged(e);
		}
	}
	
	
	
	/**
	 * A class implementing this interface can receive notifications when
	 * presets are added or removed from the preset manager.
	 */
	public static interface PresetChangeListener
	{

		
		
		/**
		 * The preset change listener gets notified when a preset has been
		 * added or removed.
		 * 
		 * @param e the preset change event
		 */
		public void presetsChanged(PresetChangeEvent e);
	}

	
	
	/**
	 * A preset change event indicates when a preset has been added or removed.
	 */
	public static class PresetChangeEvent
	{
		
		
		
		/**
		 * Constructor
		 * 
		 * @param preset the preset that has been added or removed
		 * @param presetAdded if the preset has been added
		 * @param presetRemoved if the preset has been removed
		 */
		public PresetChangeEvent(Preset preset, boolean presetAdded, boolean presetRemoved)
		{
			// Callers in this class always set exactly one of presetAdded and presetRemoved.
			this.preset = preset;
			this.presetAdded = presetAdded;
			this.presetRemoved = presetRemoved;
		}
		
		
		
		
		public final Preset preset;
		public final boolean presetAdded;
		public final boolean presetRemoved;
	}
	
}
