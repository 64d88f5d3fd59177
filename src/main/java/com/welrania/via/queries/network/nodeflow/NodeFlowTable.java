/*
 * Shows the turn counts of a NodeFlow as a Swing table, either as one row per in/out link pair or
 * as a matrix with in-links as rows and out-links as columns. Every setter stores its value and
 * calls update, which rebuilds the whole model from the connections, counting only vehicles whose
 * time lies in the current range and multiplying the count by the scaling factor.
 */
package com.welrania.via.queries.network.nodeflow;

import com.welrania.utils.swing.tables.CustomTableModel;
import com.welrania.via.data.network.Link;
import com.welrania.via.queries.network.nodeflow.NodeFlow.AgentTime;
import com.welrania.via.queries.network.nodeflow.NodeFlow.Connection;
import com.welrania.via.queries.network.nodeflow.NodeFlow.Direction;

import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JTable;

class NodeFlowTable {

	enum Format {
		Table, Matrix
	}

	private final NodeFlow nf;
	private final CustomTableModel model;
	private final JTable table;
	private final NodeFlowTableSettings settings;
	/**
	 * The infinite defaults count every recorded passage until setRange is called.
	 */
	private double fromTime = Double.NEGATIVE_INFINITY;
	private double toTime = Double.POSITIVE_INFINITY;
	private double scalingFactor = 1.;
	private Format format = Format.Table;

	public NodeFlowTable(NodeFlow nf) {
		this.nf = nf;
		this.model = new CustomTableModel(0, 3);
		this.table = new JTable(model);
		this.settings = new NodeFlowTableSettings(this);
		update();
	}

	public JTable getTable() {
		return table;
	}

	public JPanel getSettingsPanel() {
		return settings;
	}

	void setFormat(Format format) {
		this.format = format;
		update();
	}

	public void setRange(double startTime, double endTime) {
		fromTime = startTime;
		toTime = endTime;
		update();
	}

	public void setScalingFactor(double factor) {
		scalingFactor = factor;
		update();
	}

	/**
	 * The model is rebuilt from scratch on every call, using the sorted link order from NodeFlow.
	 */
	private void update() {
		if (format == Format.Table) {
			this.model.columnNames(new String[] { "From Link", "To Link", "# Vehicles" });
			this.model.setRowCount(0);
			this.model.setColumnCount(3);
			for (Direction inDir : nf.inLinks) {
				for (Direction outDir : nf.outLinks) {
					Connection c = getConnection(inDir.link, outDir.link);
					if (c != null) {
						int count = 0;
						for (AgentTime at : c.agents) {
							// The range is half-open, so a vehicle entering at exactly 3600 counts
							// in 3600–7200 and not in 0–3600. For example, 4 matches with a
							// scaling factor of 2.5 give 10.0.
							if (at.time >= fromTime && at.time < toTime) {
								count++;
							}
						}
						this.model.addRow(new Object[] { inDir.link.getId().toString(),
								outDir.link.getId().toString(), count * scalingFactor });
					}
				}
			}
		}
		if (format == Format.Matrix) {
			this.model.columnNames(new String[] {});
			// One extra row and one extra column hold the link ids, so 2 in-links and 3 out-links
			// give a 3×4 grid with an empty top-left cell.
			this.model.setRowCount(nf.inLinks.size() + 1);
			this.model.setColumnCount(nf.outLinks.size() + 1);
			int row = 0;
			int col = 0;
			this.model.setValueAt("", row, col);
			for (Direction outDir : nf.outLinks) {
				col++;
				this.model.setValueAt(outDir.link.getId().toString(), row, col);
			}
			for (Direction inDir : nf.inLinks) {
				col = 0;
				row++;
				this.model.setValueAt(inDir.link.getId().toString(), row, col);
				for (Direction outDir : nf.outLinks) {
					col++;
					Connection c = getConnection(inDir.link, outDir.link);
					if (c != null) {
						int count = 0;
						for (AgentTime at : c.agents) {
							if (at.time >= fromTime && at.time < toTime) {
								count++;
							}
						}
						this.model.setValueAt(count * scalingFactor, row, col);
					} else {
						// A missing connection shows as an integer 0, while found counts are
						// stored as doubles.
						this.model.setValueAt(0, row, col);
					}
				}
			}

		}
	}

	private Connection getConnection(Link inLink, Link outLink) {
		Map<Link, Connection> map = nf.flows.get(inLink);
		if (map != null) {
			return map.get(outLink);
		}
		return null;
	}
}
