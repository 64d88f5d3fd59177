package com.welrania.via.layers.network;

/**
 * Receives the links found by {@link NetworkLayerImpl#forEachLinkInRegion}.
 */
public interface LinkVisitor {

	/**
	 * Called for each link found in the region.
	 */
	public void visit(Link link);

}
