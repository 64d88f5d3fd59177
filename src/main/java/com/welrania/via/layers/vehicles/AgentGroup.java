/*
 * Mutable settings record for one group of agents. It holds a display name, the id set that
 * selects the group's members, the painter that draws them, per-group color and style collections,
 * and label settings. The class only stores state: each setter assigns its field and nothing else.
 */
package com.welrania.via.layers.vehicles;

import com.welrania.via.data.idSets.IdSet;

public class AgentGroup
{
	private String name;
	/**
	 * Defaults are active, constant style, no label attribute or font (null), and label font size
	 * 12.
	 */
	private boolean isActive = true;
	private IdSet idSet;
	private VehiclePainter painter;
	/**
	 * Both collections are created with the group and have no setters, so callers change their
	 * contents rather than replace them.
	 */
	private final ColorsCollection colorsCollection = new ColorsCollection();
	private final StylesCollection stylesCollection = new StylesCollection();
	private boolean useConstantStyle = true;
	private String labelAttributeName = null;
	private int labelColor = 0xff888888;
	private String labelFont = null;
	private double labelFontsize = 12;

	public AgentGroup( String name , IdSet idSet , VehiclePainter painter ){
		this.name = name;
		this.idSet = idSet;
		this.painter = painter;
	}

	public boolean isActive() {
		return isActive;
	}

	public void setActive( boolean isActive ) {
		this.isActive = isActive;
	}

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public void setIdSet( IdSet idSet ){
		this.idSet = idSet;
	}

	public IdSet getIdSet(){
		return idSet;
	}
	
	public void setVehiclePainter( VehiclePainter painter ){
		this.painter = painter;
	}
	
	public VehiclePainter getVehiclePainter(){
		return painter;
	}
	
	public ColorsCollection getColorsCollection(){
		return colorsCollection;
	}
	
	public StylesCollection getStylesCollection(){
		return stylesCollection;
	}

	public void setUseConstantStyle( boolean useConstant ){
		this.useConstantStyle = useConstant;
	}

	public boolean isUseConstantStyle() {
		return useConstantStyle;
	}

	public void setLabelAttributeName(String labelAttributeName) {
		this.labelAttributeName = labelAttributeName;
	}

	public String getLabelAttributeName() {
		return labelAttributeName;
	}

	public void setLabelColor(int labelColor) {
		this.labelColor = labelColor;
	}

	public int getLabelColor() {
		return labelColor;
	}

	public void setLabelFont(String labelFont) {
		this.labelFont = labelFont;
	}

	public String getLabelFont() {
		return labelFont;
	}

	public void setLabelFontsize(double labelFontsize) {
		this.labelFontsize = labelFontsize;
	}

	public double getLabelFontsize() {
		return labelFontsize;
	}
}
