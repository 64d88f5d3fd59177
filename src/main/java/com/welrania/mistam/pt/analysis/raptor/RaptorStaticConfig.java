package com.welrania.mistam.pt.analysis.raptor;

/**
 * Settings that are fixed when the router data is built with {@link RaptorData#create}.
 */
public class RaptorStaticConfig {

	/** Seconds a passenger needs at least to change from one vehicle to another, also at the same stop. */
	public double minimalTransferTime = 60;

	/** Stops at most this far apart (metres, beeline) are connected by walking transfers. */
	public double beelineWalkConnectionDistance = 200;

	/** Stops within this distance (metres, beeline) of a start or end point are used to enter or leave the network. */
	public double accessEgressSearchRadius = 1000;

	/** Walking speed along the beeline, metres per second. */
	public double beelineWalkSpeed = 3.0 / 3.6 / 1.3;

}
