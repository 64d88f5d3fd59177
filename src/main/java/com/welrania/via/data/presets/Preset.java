package com.welrania.via.data.presets;

import com.welrania.via.io.config.Group;
import com.welrania.via.model.View;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A preset stores a specific set of visible layers, and their styles.
 */
public class Preset
{
	
	/**
	 * All restore flags start false, so a new preset changes nothing when applied until a flag is
	 * set.
	 */
	private boolean restoreLayerVisibility = false;
	private boolean restoreLayerStyles = false;
	private boolean restoreView = false;
	private boolean restoreOverlayVisibility = false;
	private boolean restoreOverlayStyles = false;
	private boolean restoreTime = false;
	private boolean restoreSpeed = false;

	/**
	 * Name is not checked; load passes whatever the "name" parameter returns, including null.
	 */
	private String name;
	/**
	 * The sets and maps below start empty so save and apply can iterate them without null checks;
	 * the setters replace them with the caller's collection as is.
	 */
	private Set<String> visibleLayers = new HashSet<>();
	private Set<String> visibleOverlays = new HashSet<>();
	private Map<String, Group> layerStyles = new HashMap<>();
	private Map<String, Group> overlayStyles = new HashMap<>();
	/**
	 * Stays null until set; applyPreset dereferences it when restoreView is true, so a preset with
	 * that flag needs a view.
	 */
	private View view = null;
	/**
	 * Stored as double but narrowed to float when applied to the time model.
	 */
	private double time = 0.0;
	private double speed = 0.0;
	

	
	/**
	 * Constructor.
	 * 
	 * @param name The preset name
	 */
	public Preset(String name)
	{
		this.name = name;
	}
	

	
	/**
	 * Sets the name of this preset.
	 * 
	 * @param name the name of this preset
	 */
	public void setName(String name)
	{
		this.name = name;
	}
	
	
	
	/**
	 * Returns the name of this preset.
	 * 
	 * @return the name of this preset
	 */
	public String getName()
	{
		return name;
	}
	
	
	
	/**
	 * Sets whether to restore layer visibility when applying this preset or
	 * not.
	 * 
	 * @param restoreLayerVisibility true to restore layer visibility, false
	 * otherwise
	 */
	public void setRestoreLayerVisibility(boolean restoreLayerVisibility)
	{
		this.restoreLayerVisibility = restoreLayerVisibility;
	}
	
	
	
	/**
	 * Returns true if layer visibility should be restored, false otherwise.
	 * 
	 * @return true if layer visibility should be restored, false otherwise
	 */
	public boolean isRestoreLayerVisibility()
	{
		return restoreLayerVisibility;
	}
	
	
	
	/**
	 * Sets whether to restore layer styles when applying this preset or not.
	 * 
	 * @param restoreLayerStyles true to restore layer styles, false otherwise
	 */
	public void setRestoreLayerStyles(boolean restoreLayerStyles)
	{
		this.restoreLayerStyles = restoreLayerStyles;
	}
	
	
	
	/**
	 * Returns true if the presets layer styles are to be restored, false
	 * otherwise.
	 * 
	 * @return true if layer styles need to be restored, false otherwise
	 */
	public boolean isRestoreLayerStyles()
	{
		return restoreLayerStyles;
	}
	
	
	
	/**
	 * Sets whether to restore overlay styles when applying this preset or not.
	 * 
	 * @param restoreOverlayStyles true to restore overlay styles, false
	 * otherwise
	 */
	public void setRestoreOverlayStyles(boolean restoreOverlayStyles)
	{
		this.restoreOverlayStyles = restoreOverlayStyles;
	}
	
	
	
	/**
	 * Returns true if the presets overlay styles are to be restored, false
	 * otherwise.
	 * 
	 * @return true if overlay styles need to be restored, false otherwise
	 */
	public boolean isRestoreOverlayStyles()
	{
		return restoreOverlayStyles;
	}
	
	
	
	/**
	 * Sets whether to restore the view when applying this preset or not.
	 * 
	 * @param restoreView true to restore the view, false otherwise
	 */
	public void setRestoreView(boolean restoreView)
	{
		this.restoreView = restoreView;
	}
	
	
	
	/**
	 * Returns true if the view is to be restored, false otherwise.
	 * 
	 * @return true if the view is to be restored, false otherwise
	 */
	public boolean isRestoreView()
	{
		return restoreView;
	}
	
	
	
	/**
	 * Sets whether to restore overlay visibility when applying this preset or
	 * not.
	 * 
	 * @param restoreOverlayVisibility true to restore overlay visibility, false
	 * otherwise
	 */
	public void setRestoreOverlayVisibility(boolean restoreOverlayVisibility)
	{
		this.restoreOverlayVisibility = restoreOverlayVisibility;
	}
	
	
	
	/**
	 * Returns true if the presets overlay visibility is to be restored, false
	 * otherwise.
	 * 
	 * @return true if overlay visibility needs to be restored, false otherwise
	 */
	public boolean isRestoreOverlayVisibility()
	{
		return restoreOverlayVisibility;
	}
	
	
	
	/**
	 * Sets whether to restore the model time when applying this preset or not.
	 * 
	 * @param restoreTime true to restore the model time, false otherwise
	 */
	public void setRestoreTime(boolean restoreTime)
	{
		this.restoreTime = restoreTime;
	}
	
	
	
	/**
	 * Returns true if the model time is to be restored, false otherwise.
	 * 
	 * @return true if the model time is to be restored, false otherwise
	 */
	public boolean isRestoreTime()
	{
		return restoreTime;
	}
	
	
	
	/**
	 * Sets whether to restore the animation speed when applying this preset or not.
	 * 
	 * @param restoreSpeed true to restore the animation speed, false otherwise
	 */
	public void setRestoreSpeed(boolean restoreSpeed)
	{
		this.restoreSpeed = restoreSpeed;
	}
	
	
	
	/**
	 * Returns true if the animation speed is to be restored, false otherwise.
	 * 
	 * @return true if the animation speed is to be restored, false otherwise
	 */
	public boolean isRestoreSpeed()
	{
		return restoreSpeed;
	}
	
	
	
	/**
	 * Sets the view to store in this preset.
	 * 
	 * @param view the view to store
	 */
	public void setView(View view)
	{
		this.view = view;
	}
	
	
	
	/**
	 * Returns the view stored in this preset.
	 * 
	 * @return the view stored in this preset
	 */
	public View getView()
	{
		return view;
	}
	
	
	
	/**
	 * Sets the animation speed of this preset.
	 * 
	 * @param speed the animation speed of this preset
	 */
	public void setAnimationSpeed(double speed)
	{
		this.speed = speed;
	}
	
	
	
	/**
	 * Returns the animation speed of this preset.
	 * 
	 * @return the animation speed of this preset
	 */
	public double getAnimationSpeed()
	{
		return speed;
	}
	
	
	
	/**
	 * Sets the time of this preset.
	 * 
	 * @param time the animation time of this preset
	 */
	public void setTime(double time)
	{
		this.time = time;
	}
	
	
	
	/**
	 * Returns the time of this preset.
	 * 
	 * @return the animation time of this preset
	 */
	public double getTime()
	{
		return time;
	}
	
	
	
	/**
	 * Sets the UUIDs of the visible layers of this preset.
	 * 
	 * @param visibleLayerUUIDs the UUIDs of the visible layers of this preset
	 */
	public void setVisibleLayerUUIDs(Set<String> visibleLayerUUIDs)
	{
		// Keeps the given set itself, so later changes by the caller show up here; passing null
		// breaks save and apply.
		this.visibleLayers = visibleLayerUUIDs;
	}
		
	
	
	/**
	 * Returns the UUIDs of the visible layers of this preset
	 * 
	 * @return the UUIDs of the visible layers of this preset
	 */
	public Set<String> getVisibleLayerUUIDs()
	{
		// Returns the live set; changes by the caller alter what this preset restores and saves.
		return visibleLayers;
	}
	
	
	
	/**
	 * Sets the names of the visible overlays of this preset.
	 * 
	 * @param visibleOverlays the names of the visible overlays of this preset
	 */
	public void setVisibleOverlays(Set<String> visibleOverlays)
	{
		// Keeps the given set itself; overlays are matched by name, not UUID.
		this.visibleOverlays = visibleOverlays;
	}
	
	
	
	/**
	 * Returns the names of the visible overlays of this preset
	 * 
	 * @return the names of the visible overlays of this preset
	 */
	public Set<String> getVisibleOverlays()
	{
		return visibleOverlays;
	}

	
	
	/**
	 * Sets the styles of this preset.
	 * 
	 * @param styles map of UUIDs and corresponding styles
	 */
	public void setLayerStyles(Map<String, Group> styles)
	{
		// Keys are layer UUIDs; the map is kept as given, not copied.
		this.layerStyles = styles;
	}
	
	
	
	/**
	 * Returns the styles of this preset.
	 * 
	 * @return map of UUIDs and corresponding styles
	 */
	public Map<String, Group> getLayerStyles()
	{
		return layerStyles;
	}
	
	
	
	/**
	 * Sets the styles of this presets overlays.
	 * 
	 * @param styles map of names and corresponding styles
	 */
	public void setOverlayStyles(Map<String, Group> styles)
	{
		// Keys are overlay names, matching Overlay.getName() in applyPreset.
		this.overlayStyles = styles;
	}
	
	
	
	/**
	 * Returns the overlay styles of this preset.
	 * 
	 * @return map of names and corresponding styles
	 */
	public Map<String, Group> getOverlayStyles()
	{
		// Returns the live map; callers share it with this preset.
		return overlayStyles;
	}
		
	
}
