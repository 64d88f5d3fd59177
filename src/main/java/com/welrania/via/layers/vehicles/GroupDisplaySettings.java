/*
 * Holds one vehicle group's display settings for the setup dialog: which vehicles the group
 * covers, whether it is active, and its symbol and label property groups. Each property group
 * resolves attribute names through getAttributeByyName, which caches the scenario's vehicle-track
 * attributes by name and reloads them on a miss. Symbol styles come from the VehiclePainterOptions
 * registry and are copied into a local set that is rebuilt whenever the registry's version
 * changes. Unknown style identifiers fall back to the triangle style.
 */
package com.welrania.via.layers.vehicles;

import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.idSets.IdSet;
import com.welrania.via.data.scenario.VehicleTrack;
import com.welrania.via.gui.setupdialog.GroupSetupDialog;
import com.welrania.via.gui.setupdialog.group.ColorGroup;
import com.welrania.via.gui.setupdialog.group.FloatGroup;
import com.welrania.via.gui.setupdialog.group.FontGroup;
import com.welrania.via.gui.setupdialog.group.LabelGroup;
import com.welrania.via.gui.setupdialog.group.OptionGroup;
import com.welrania.via.gui.setupdialog.group.SelectorGroup;
import com.welrania.via.io.config.ConfigUtils;
import com.welrania.via.mapping.option.Option;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class GroupDisplaySettings
{
	/**
	 * Looked up once, when the class loads; findVehiclePainter returns it for any identifier it
	 * cannot find.
	 */
	private static final Option<VehiclePainter> defaultVehicleStyle = VehiclePainterOptions.getOptionFinder().getOption( "triangle" );

	public final VehiclesLayerImpl layer;
	private final Map<String,Attribute> attributes;
	private GroupSetupDialog.Group group;
	private IdSet idSet = null;
	private boolean active = true;
	public final OptionGroup<VehiclePainter> symbolOptionGroup;
	public final ColorGroup symbolColorGroup;
	public final FloatGroup symbolSizeGroup;
	private final Set<Option<VehiclePainter>> allVehicleStyles = new LinkedHashSet<>();
	/**
	 * Starts at -1 so the first getAllVehicleStyles call rebuilds the set, unless the registry's
	 * version is itself -1.
	 */
	private long allVehiclePaintersVersion = -1L;
	public boolean showLabels = false;
	public final LabelGroup labelTextGroup;
	public final ColorGroup labelColorGroup;
	public final FontGroup labelFontGroup;
	public final ColorGroup labelBackgroundColorGroup;

	public GroupDisplaySettings( VehiclesLayerImpl layer , GroupSetupDialog.Group group ){
		this.layer = layer;
		// These two functions let the symbol option group turn a saved identifier back into an
		// option, and an option into its identifier; a null option maps to null.
		ConfigUtils.OptionFinder<VehiclePainter> optionFinder = identifier -> findVehiclePainter( identifier );
		ConfigUtils.OptionIdentifier<VehiclePainter> optionIdentifier = option -> option == null ? null : option.get().getIdentifier();
		attributes = new HashMap<>();
		Collection<? extends Attribute> providers = this.layer.scenario.vehicleTracks().getAttributes().getAttributes();
		for( Attribute p : providers ){
			attributes.put( p.getName() , p );
		}
		this.group = group;

		symbolOptionGroup = new OptionGroup<>( this::getAttributeByyName , optionFinder , optionIdentifier , defaultVehicleStyle );
		symbolColorGroup = new ColorGroup( this::getAttributeByyName );
		symbolSizeGroup = new FloatGroup( this::getAttributeByyName );
		labelTextGroup = new LabelGroup();
		labelColorGroup = new ColorGroup( this::getAttributeByyName );
		labelBackgroundColorGroup = new ColorGroup( this::getAttributeByyName );
		labelFontGroup = new FontGroup();
		// The label background group starts with property type NONE; the other groups keep their
		// own defaults.
		labelBackgroundColorGroup.type = SelectorGroup.PropertyType.NONE;
	}

	public GroupSetupDialog.Group getGroup(){
		return group;
	}

	public IdSet getIdSet(){
		return idSet;
	}
	
	public void setIdSet( IdSet idSet ){
		this.idSet = idSet;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive( boolean active ) {
		this.active = active;
	}

	private Option<VehiclePainter> findVehiclePainter( String identifier ){

		for( Option<VehiclePainter> option : getAllVehicleStyles() ){
			if( option.get().getIdentifier().equals( identifier ) ){
				return option;
			}
		}
		return defaultVehicleStyle;
	}
	

	private Attribute getAttributeByyName( String attributeName ){
		Attribute attribute = attributes.get( attributeName );

		// Any miss rebuilds the whole cache, so a name that never exists causes a full reload on
		// every lookup and still returns null.
		if( attribute == null ){
			// unknown attribute: reload all currently available attributes.
			attributes.clear();
			Collection<? extends Attribute> providers = layer.scenario.vehicleTracks().getAttributes().getAttributes();
			for( Attribute p : providers ){
				attributes.put( p.getName() , p );
			}
			attribute = attributes.get( attributeName );
		}
		return attribute;
	}
	
	public Collection<Option<VehiclePainter>> getAllVehicleStyles(){
		// The LinkedHashSet keeps the registry's order and drops duplicates; the same set instance
		// is returned each time, so callers see later refreshes.
		if( allVehiclePaintersVersion != VehiclePainterOptions.getVersion() ){
			allVehiclePaintersVersion = VehiclePainterOptions.getVersion();
			allVehicleStyles.clear();
			allVehicleStyles.addAll( VehiclePainterOptions.getAllAsOptions() );
		}
		return allVehicleStyles;
	}

	public boolean appliesToVehicle( final VehicleTrack vehicle ){
		// A null id set means the group applies to every vehicle.
		return idSet == null || idSet.containsId( vehicle.getId() );
	}

	public void replaceVehiclePainter( VehiclePainter oldPainter , VehiclePainter defaultPainter ){
	}
}
