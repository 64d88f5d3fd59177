package com.welrania.mistam.pt.analysis.raptor;

/**
 * Settings of a single routing request.
 */
public class RaptorParameters {

	/**
	 * With 0, connections are compared by arrival alone; on a tie the one with fewer transfers is
	 * kept.
	 */
	private double transferPenalty = 0;

	/**
	 * @return the seconds added per transfer when connections with different numbers of transfers are
	 *         compared
	 */
	public double getTransferPenalty() {
		return this.transferPenalty;
	}

	/**
	 * Sets the seconds added per transfer when connections are compared: a connection with one transfer
	 * more is only chosen if it arrives more than this earlier.
	 */
	public void setTransferPenalty(final double transferPenalty) {
		this.transferPenalty = transferPenalty;
	}

}
