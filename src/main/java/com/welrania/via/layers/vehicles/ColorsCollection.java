/*
 * Per-group store of color schemes keyed by attribute name, plus the name of the currently chosen
 * attribute; schemes are stored as untyped Objects.
 */
package com.welrania.via.layers.vehicles;

import java.util.HashMap;

public class ColorsCollection
{
	private final HashMap<String,Object> colorSchemesByAttribute = new HashMap<>(12);
	private String attributeName=null;

	public String getAttributeName() {
		return attributeName;
	}

	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}
	
	public void setColorSchemeForAttribute( String attribute , Object colorScheme ){
		colorSchemesByAttribute.put( attribute, colorScheme );
	}
	
	public Object getColorSchemeForAttribute( String attribute ){
		return colorSchemesByAttribute.get( attribute );
	}
	
	/**
	 * Resets both the stored schemes and the chosen attribute name.
	 */
	public void clear(){
		colorSchemesByAttribute.clear();
		attributeName = null;
	}
	
}
