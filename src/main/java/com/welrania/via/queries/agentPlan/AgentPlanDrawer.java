/*
 * Draws one agent's plan on the map and builds a Swing panel to control that drawing. The
 * constructor flattens the plan's activities and legs into the parallel arrays actions and active.
 * display paints the active, unselected legs and activities in the chosen color, then repaints the
 * selected ones in red, and marks where the agent is now. The plan table in the settings panel has
 * one row per array index: its checkboxes write active[i] and its row selection writes
 * selectedRows, and both request a redraw. The color and the visible card are kept through
 * saveStyle and loadStyle.
 */
package com.welrania.via.queries.agentPlan;

import com.welrania.utils.data.CollectionUtils;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.StringUtils;
import com.welrania.utils.data.Tuple;
import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.utils.swing.colors.ColorButton;
import com.welrania.utils.swing.tables.CopyPasteEnabler;
import com.welrania.utils.swing.tables.CustomTableModel;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.data.FloatCoord;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.data.network.Link;
import com.welrania.via.data.scenario.Activity;
import com.welrania.via.data.scenario.Agent;
import com.welrania.via.data.scenario.AgentUtils;
import com.welrania.via.data.scenario.Leg;
import com.welrania.via.data.scenario.PlanElement;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.data.scenario.VehicleTrack;
import com.welrania.via.io.config.Group;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.layers.network.NetworkUtils;
import com.welrania.via.layers.vehicles.VehiclesLayer;
import com.welrania.via.queries.AgentQueryObject;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.QueryResultSettingsPanel;
import com.welrania.via.queries.WithStyles;
import com.welrania.via.utils.TimeUtils;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.locationtech.jts.geom.Coordinate;

import processing.core.PApplet;
import processing.core.PFont;

/**
 * A query result that renders a single agent's plan and exposes its color and visible panel as a
 * savable style.
 */
class AgentPlanDrawer implements QueryResult, WithStyles {

	private static final String ATTRIBUTES = "Attributes";

	private static final String PLAN = "Plan";

	private final Scenario scenario;
	private final Agent highlightAgent;
	private final ViaModel model;
	/**
	 * Holds every Activity and Leg of the plan in plan order; its index is also the row index of
	 * the plan table.
	 */
	private final PlanElement[] actions;
	/**
	 * Same length as actions; false hides that element from drawing, and the table's checkbox
	 * column edits it.
	 */
	private final boolean[] active;

	private PFont font = null;
	private String fontname = null;
	/**
	 * Indexes into actions of the rows selected in the plan table; an empty array means nothing is
	 * drawn in the selection color.
	 */
	private int[] selectedRows = new int[0];
	/**
	 * ARGB color for unselected elements; saved and loaded under the key "color".
	 */
	private int color = 0xffff8000;
	/**
	 * Scratch target for ct.reproject, shared by all drawing methods; each caller reads x and y
	 * right after reprojecting, before the next call overwrites them.
	 */
	private Coordinate coordinate = new Coordinate(.0, .0);
	/**
	 * Name of the card shown in the settings panel, either PLAN or ATTRIBUTES.
	 */
	private String shownPanel = PLAN;

	/**
	 * Two passes over the plan: the first counts activities and legs to size both arrays, the
	 * second fills them, so plan elements of any other type are left out.
	 */
	AgentPlanDrawer(Scenario scenario, Agent highlightAgent, ViaModel model) {
		this.scenario = scenario;
		this.highlightAgent = highlightAgent;
		this.model = model;
		int cnt = 0;
		for (PlanElement pe : this.highlightAgent.getPlanElements()) {
			if (pe instanceof Activity) {
				cnt++;
			}
			if (pe instanceof Leg) {
				cnt++;
			}
		}
		actions = new PlanElement[cnt];
		active = new boolean[cnt];

		int idx = 0;
		for (PlanElement pe : this.highlightAgent.getPlanElements()) {
			if (pe instanceof Activity) {
				// Activities whose type contains "interaction" start hidden, while every leg
				// starts visible.
				active[idx] = !((Activity) pe).getActivityType().contains("interaction");
				actions[idx++] = pe;
			}
			if (pe instanceof Leg) {
				active[idx] = true;
				actions[idx++] = pe;
			}
		}
	}

	@Override
	public void display(ViaDrawer drawer, float time) {
		PApplet painter = drawer.getPGraphics();

		// The font is created on the first call and again only when the preferred font name
		// changes, not on every frame.
		if (font == null || !StringUtils.equal(fontname, drawer.getPainter().getPreferences().getFontname())) {
			fontname = drawer.getPainter().getPreferences().getFontname();
			font = drawer.getPainter().createFont(fontname, 12);
		}
		
		float offset = 0;
		NetworkLayer networkLayer = scenario.getNetworkLayer();
		if (networkLayer != null) {
			// This network offset is the fallback for drawCurrentLeg when the scenario has no
			// vehicles layer.
			offset = NetworkUtils.getAdjustedOffset(networkLayer.getOffset(), model.isWgs84());
		}

		// With a target transformation, the painter switches to the target CRS and ct reprojects
		// each coordinate; otherwise ct stays null and coordinates are drawn as stored.
		boolean useTargetCrs = drawer.getPainter().getTargetTransformation() != null;
		CoordinateTransformation ct = null;
		if (useTargetCrs) {
			drawer.getPainter().applyTargetCrs();
			ct = drawer.getPainter().getTargetCoordinateTransformation();
		}

		float strokeWeight = 3;
		painter.noFill();
		painter.stroke(color);
		
		int idx = 0;
		Leg currentLeg = null;
		boolean currentLegIsActive = false;
		boolean currentLegIsSelected = false;
		Activity previousActivity = null;
		Activity nextActivity = null;
		
		for (PlanElement te : actions) {
			// An element is painted in this pass only if it is active and not selected; selected
			// ones are painted later so they overlay the rest.
			boolean paintIt = !CollectionUtils.arrayContains(selectedRows, idx) && active[idx];
			if (te instanceof Leg) {
				Leg leg = (Leg) te;
				// The leg whose time window contains time becomes the current leg; if two windows
				// share a boundary, the later leg wins, e.g. legs ending and starting at 3600 with
				// time 3600 pick the second.
				if (time >= leg.getStartTime() && time <= leg.getEndTime()) {
					currentLeg = leg;
					currentLegIsActive = active[idx];
					currentLegIsSelected = CollectionUtils.arrayContains(selectedRows, idx);
				}
				if (paintIt) {
					drawTrip(drawer, highlightAgent, leg, color, strokeWeight, ct);
				}
			}
			// previousActivity ends as the last activity seen before the current leg, and
			// nextActivity as the first activity after it.
			if (te instanceof Activity) {
				if (currentLeg == null) {
					previousActivity = (Activity) te;
				} else if (nextActivity == null) {
					nextActivity = (Activity) te;
				}
			}
			idx++;
		}

		// currentLegIsActive is only true once a current leg was found, so drawCurrentLeg never
		// receives a null leg here.
		if (currentLegIsActive && !currentLegIsSelected) {
			drawCurrentLeg(drawer, currentLeg, previousActivity, nextActivity, time, color, offset, ct);
		}

		// Draw the active, unselected activities
		painter.strokeWeight(1 / drawer.getPainter().getZoomLevel());
		painter.textFont(font);
		painter.textSize(drawer.getPainter().getPreferences().getFontsize() / drawer.getPainter().getZoomLevel());
		painter.noStroke();
		
		idx = 0;
		for (PlanElement te : actions) {
			if (!CollectionUtils.arrayContains(selectedRows, idx) 
					&& active[idx] 
					&& te instanceof Activity) {
				drawActivity(drawer, (Activity) te, time, color, ct);
			}
			idx++;
		}

		// Show path and behavior for selected elements in other color
		if (selectedRows.length > 0) {
			int selectColor = 0xffff0000;

			painter.noFill();
			painter.stroke(255, 0, 0);
			
			idx = 0;
			for (PlanElement te : actions) {
				if (CollectionUtils.arrayContains(selectedRows, idx) 
						&& active[idx] 
						&& te instanceof Leg) {
					drawTrip(drawer, highlightAgent, (Leg) te, selectColor, strokeWeight, ct);
				}
				idx++;
			}

			painter.noStroke();

			idx = 0;
			for (PlanElement te : actions) {
				if (CollectionUtils.arrayContains(selectedRows, idx) 
						&& active[idx] && te instanceof Activity) {
					drawActivity(drawer, (Activity) te, time, selectColor, ct);
				}
				idx++;
			}
			
			if (currentLegIsActive && currentLegIsSelected) {
				drawCurrentLeg(drawer, currentLeg, previousActivity, nextActivity, time, selectColor, offset, ct);
			}
		}
	}

	/**
	 * Draws one leg: without vehicle usages it draws a dashed straight line between the activities
	 * around the leg, and with usages it draws each vehicle's links for the usage's time span.
	 */
	private void drawTrip(ViaDrawer drawer, Agent agent, Leg leg, int color, float width, CoordinateTransformation ct) {
		PApplet painter = drawer.getPGraphics();
		painter.noFill();
		painter.stroke(color);
		List<Leg.VehicleUsage> vehUsages = leg.getVehicleUsages();
		if (vehUsages.isEmpty()) {
			Tuple<Activity, Activity> fromToActs = getSurroundingActivities(agent, leg);
			Activity fromAct = fromToActs.getFirst();
			Activity toAct = fromToActs.getSecond();
			if (fromAct != null && toAct != null) {
				float zoomLevel = drawer.getPainter().getZoomLevel();
				// In the dashed case the width parameter is not used; the line is two screen units
				// wide at any zoom.
				painter.strokeWeight(2 / zoomLevel);
				float fromX = fromAct.getX();
				float fromY = fromAct.getY();
				float toX = toAct.getX();
				float toY = toAct.getY();
				if (ct != null) {
					ct.reproject(fromX, fromY, coordinate);
					fromX = (float) coordinate.x;
					fromY = (float) coordinate.y;
					ct.reproject(toX, toY, coordinate);
					toX = (float) coordinate.x;
					toY = (float) coordinate.y;
				}
				ProcessingUtils.dashline(painter, fromX, fromY, toX, toY, 4 / zoomLevel, 10 / zoomLevel);
			}
		} else {
			for (Leg.VehicleUsage vehUsage : vehUsages) {
				// Usages whose vehicle has no track in the scenario are skipped.
				VehicleTrack vehicle = scenario.vehicleTracks().get(vehUsage.getVehicleId());
				if (vehicle != null) {
					drawVehicleRoute(drawer, vehicle, vehUsage.getStartTime(), vehUsage.getEndTime(), width);
				}
			}
		}
	}

	/**
	 * Finds the leg by identity in the agent's plan and returns the last activity before it and
	 * the first one after it; for A1 L1 A2 L2 A3 and L2 this gives (A2, A3). If no activity
	 * follows the leg, both values are null.
	 */
	private Tuple<Activity, Activity> getSurroundingActivities(Agent agent, Leg leg) {
		Activity prevActivity = null;
		boolean foundLeg = false;
		for (PlanElement pe : agent.getPlanElements()) {
			if (pe == leg) {
				foundLeg = true;
			}
			if (pe instanceof Activity) {
				Activity act = (Activity) pe;
				if (foundLeg) {
					return new Tuple<Activity, Activity>(prevActivity, act);
				}
				prevActivity = act;
			}
		}
		return new Tuple<Activity, Activity>(null, null);
	}

	/**
	 * Draws nothing without a network layer, because links are painted through that layer.
	 */
	private void drawVehicleRoute(ViaDrawer drawer, VehicleTrack vehicle, float startTime, float endTime, float width) {
		NetworkLayer networkLayer = scenario.getNetworkLayer();
		if (networkLayer == null) {
			return;
		}
		for (VehicleTrack.Trip trip : vehicle.getTrips()) {
			// Only trips that overlap the usage window are walked, link by link.
			if (TimeUtils.hasOverlap(startTime, endTime, trip.getStartTime(), trip.getEndTime())) {
				VehicleTrack.LinkIterator li = trip.getLinksIterator();
				while (li.hasNext()) {
					li.next();
					Link link = li.link();
					if (link != null) {
						float linkEnterTime = li.linkEnterTime();
						// The upper bound is pulled back by .01, so a link entered exactly at the
						// usage's end time falls outside the window and is not drawn.
						if (TimeUtils.isTimeInTimewindow(startTime, linkEnterTime, endTime - .01f)) {
							// The track's link only supplies the id; drawing needs the network
							// layer's own link object.
							com.welrania.via.layers.network.Link networkLink = networkLayer.getLink(link.getId());
							networkLayer.drawLink(drawer, networkLink, width, false);
						}
					}
				}
			}
		}
	}

	/**
	 * Draws the activity type as a label and, while the activity runs, a pie showing how much of
	 * it has passed.
	 */
	private void drawActivity(ViaDrawer drawer, Activity activity, float time, int color, CoordinateTransformation ct) {
		PApplet painter = drawer.getPGraphics();
		painter.pushMatrix();
		// The y axis is flipped, and the label is drawn at -y, so that the text reads upright
		// while staying at the activity's position.
		painter.scale(1, -1);
		float x = activity.posX;
		float y = activity.posY;
		if (ct != null) {
			ct.reproject(x, y, coordinate);
			x = (float) coordinate.x;
			y = (float) coordinate.y;
		}
		painter.fill(color);
		painter.text(activity.actType, x, -y);
		painter.popMatrix();
		if (time >= activity.getStartTime() && time <= activity.getEndTime()) {
			// part is the elapsed fraction, e.g. start 3600, end 7200 and time 5400 give 0.5, so
			// the arc runs from HALF_PI - PI to HALF_PI, a half circle.
			float part = (time - activity.getStartTime()) / (activity.getEndTime() - activity.getStartTime());
			float radius = 10 / drawer.getPainter().getZoomLevel();
			float end = PApplet.HALF_PI;
			// The pie has a radius of 10 screen units and sits to the left of the label, 1.5 radii
			// from its anchor.
			painter.arc(x - 1.5f * radius, y + .5f * radius, 2 * radius, 2 * radius, end - part * 2 * PApplet.PI, end);
			painter.noFill();
			painter.stroke(color);
			painter.ellipse(x - 1.5f * radius, y + .5f * radius, 2 * radius, 2 * radius);
			painter.noStroke();
			// Fill is restored to the color so that later labels drawn by the caller keep it.
			painter.fill(color);
		}
	}

	/**
	 * Marks where the agent is at time with a circle ten screen units wide.
	 */
	private void drawCurrentLeg(ViaDrawer drawer, Leg leg, Activity previousActivity, Activity nextActivity, 
			float time, int color, float networkOffset, CoordinateTransformation ct) {
		PApplet painter = drawer.getPGraphics();
		painter.noFill();
		painter.stroke(color);
		float offset = networkOffset;
		VehiclesLayer vehiclesLayer = scenario.getVehiclesLayer();
		// If the scenario has a vehicles layer, its offset replaces the network offset passed in.
		if (vehiclesLayer != null) {
			int o = vehiclesLayer.getOffset();
			offset = NetworkUtils.getAdjustedOffset(o, model.isWgs84());
		}
		FloatCoord pos = null;
		List<Leg.VehicleUsage> vehUsages = leg.getVehicleUsages();
		// A leg without vehicles is placed between the surrounding activities by interpolation;
		// otherwise the position of the vehicle in use at time is taken, and nothing is drawn if
		// no usage covers time.
		if (vehUsages.isEmpty()) {
			pos = AgentUtils.getInterpolatedLocation(previousActivity, time, nextActivity);
		} else {
			Leg.VehicleUsage vehUsage = leg.getVehicleUsage(time);
			if (vehUsage != null) {
				Id vehId = vehUsage.getVehicleId();
				pos = AgentUtils.getVehiclePosition(vehId, time, scenario, offset);
			}
		}
		if (pos != null) {
			float posX = pos.x;
			float posY = pos.y;
			if (ct != null) {
				ct.reproject(posX, posY, coordinate);
				posX = (float) coordinate.x;
				posY = (float) coordinate.y;
			}		
			painter.ellipse(posX, posY, 
					10 / drawer.getPainter().getZoomLevel(), 
					10 / drawer.getPainter().getZoomLevel());
		}
	}

	/**
	 * Builds a panel with a combo box that switches between a plan table and an attribute table, a
	 * color button and a follow button.
	 */
	@SuppressWarnings("serial")
	public QueryResultSettingsPanel createSettingsPanel() {
		PlanElementCellRenderer planElementCellRenderer = new PlanElementCellRenderer(scenario);

		QueryResultSettingsPanel settingsPanel = new QueryResultSettingsPanel(true);

		CustomTableModel planTableModel = new CustomTableModel(actions.length, 2) //
				.columnClasses(Boolean.class, PlanElement.class) //
				.editableColumns(true, false);

		final JTable planTable = new JTable(planTableModel);
		CopyPasteEnabler.enable(planTable, true, false);

		JPopupMenu popupMenu = planTable.getComponentPopupMenu();
		popupMenu.addSeparator();
		// Select, Deselect and the space-bar toggle each set the checkbox of the selected rows and
		// then restore that same row selection, which the model listener clears when no edited row
		// is left active.
		popupMenu.add(new JMenuItem(new AbstractAction("Select") {

			@Override
			public void actionPerformed(ActionEvent e) {
				int[] rows = planTable.getSelectedRows();
				for (int row : rows) {
					Object o = planTableModel.getValueAt(row, 0);
					if (o instanceof Boolean) {
						planTableModel.setValueAt(true, row, 0);
					}
				}
				ListSelectionModel model = planTable.getSelectionModel();
				model.clearSelection();
				for (int row : rows) {
					model.addSelectionInterval(row, row);
				}
			}
		}));
		popupMenu.add(new JMenuItem(new AbstractAction("Deselect") {

			@Override
			public void actionPerformed(ActionEvent e) {
				int[] rows = planTable.getSelectedRows();
				for (int row : rows) {
					Object o = planTableModel.getValueAt(row, 0);
					if (o instanceof Boolean) {
						planTableModel.setValueAt(false, row, 0);
					}
				}
				ListSelectionModel model = planTable.getSelectionModel();
				model.clearSelection();
				for (int row : rows) {
					model.addSelectionInterval(row, row);
				}
			}
		}));

		SwingUtils.hideTableGrid(planTable);
		SwingUtils.enableOutsideClickDeselection(planTable);
		SwingUtils.hideSelectionCellBorder(planTable);

		planTable.setRowHeight(planElementCellRenderer.getHeight());
		planTable.setDefaultRenderer(PlanElement.class, planElementCellRenderer);
		planTable.getColumnModel().getColumn(0).setHeaderValue("");
		planTable.getColumnModel().getColumn(0).setPreferredWidth(25);
		planTable.getColumnModel().getColumn(0).setMaxWidth(32);
		planTable.getColumnModel().getColumn(1).setHeaderValue("");
		// No sorter is set, so selected view rows equal model rows and indexes into actions.
		planTable.getSelectionModel().addListSelectionListener(event -> {
			selectedRows = planTable.getSelectedRows();
			model.requestRedraw();
		});
		planTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "toggle");
		planTable.getActionMap().put("toggle", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int[] rows = planTable.getSelectedRows();
				for (int row : rows) {
					Object o = planTableModel.getValueAt(row, 0);
					if (o instanceof Boolean) {
						planTableModel.setValueAt(!(Boolean) o, row, 0);
					}
				}
				ListSelectionModel model = planTable.getSelectionModel();
				model.clearSelection();
				for (int row : rows) {
					model.addSelectionInterval(row, row);
				}
			}
		});
		JScrollPane planScrollTable = new JScrollPane(planTable);

		// The table is filled before the model listener is added further down, so these writes do
		// not change active or request redraws.
		int idx = 0;
		for (PlanElement te : actions) {
			planTable.setValueAt(active[idx], idx, 0);
			planTable.setValueAt(te, idx, 1);
			idx++;
		}

		ColorButton colorButton = new ColorButton("Color", color, true);
		colorButton.addActionListener(e -> {
			color = colorButton.getColor();
			model.requestRedraw();
		});

		JButton btnFollow = new JButton("Follow Agent");

		JComboBox<String> comboBox = new JComboBox<String>();
		comboBox.addItem(PLAN);
		comboBox.addItem(ATTRIBUTES);

		JPanel panel = new JPanel();
		GroupLayout gl_settingsPanel = new GroupLayout(settingsPanel);
		gl_settingsPanel.setHorizontalGroup(gl_settingsPanel.createParallelGroup(Alignment.TRAILING).addGroup(
				gl_settingsPanel.createSequentialGroup().addContainerGap().addGroup(gl_settingsPanel
						.createParallelGroup(Alignment.TRAILING)
						.addComponent(panel, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE)
						.addGroup(Alignment.LEADING, gl_settingsPanel.createSequentialGroup().addComponent(btnFollow)
								.addPreferredGap(ComponentPlacement.RELATED, 262, Short.MAX_VALUE)
								.addComponent(colorButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE))
						.addComponent(comboBox, Alignment.LEADING, 0, 438, Short.MAX_VALUE))
						.addContainerGap()));
		gl_settingsPanel
				.setVerticalGroup(gl_settingsPanel.createParallelGroup(Alignment.LEADING)
						.addGroup(Alignment.TRAILING,
								gl_settingsPanel.createSequentialGroup().addContainerGap()
										.addComponent(comboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(ComponentPlacement.RELATED)
										.addComponent(panel, GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE)
										.addPreferredGap(ComponentPlacement.RELATED).addGroup(
												gl_settingsPanel.createParallelGroup(Alignment.BASELINE)
														.addComponent(colorButton, GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
														.addComponent(btnFollow))
										.addContainerGap()));

		CardLayout panelSwitcher = new CardLayout(0, 0);
		panel.setLayout(panelSwitcher);

		panel.add(planScrollTable, PLAN);

		JScrollPane attrsScrollTable = new JScrollPane();
		panel.add(attrsScrollTable, ATTRIBUTES);

		// Attribute values are read once, at the time current when the panel is built, and are not
		// refreshed later.
		List<? extends Attribute> agentAttributes = scenario.agents().getAttributes().getAttributes();
		CustomTableModel attrsTableModel = new CustomTableModel(agentAttributes.size(), 2) //
				.columnClasses(String.class, Object.class) //
				.editableColumns(false, false);
		JTable attrsTable = new JTable(attrsTableModel);
		attrsScrollTable.setViewportView(attrsTable);
		CopyPasteEnabler.enable(attrsTable, true, false);
		SwingUtils.hideTableGrid(attrsTable);
		SwingUtils.enableOutsideClickDeselection(attrsTable);
		SwingUtils.hideSelectionCellBorder(attrsTable);
		attrsTable.getColumnModel().getColumn(0).setHeaderValue("Name");
		attrsTable.getColumnModel().getColumn(1).setHeaderValue("Value");
		
		int row = 0;
		Id agentId = highlightAgent.getId();
		float time = model.timeModel().getCurrentTime();
		for (Attribute attr : agentAttributes) {
			attrsTable.setValueAt(attr.getName(), row, 0);
			if (attr instanceof NumericAttribute) {
				attrsTable.setValueAt(((NumericAttribute) attr).getValue(agentId, time), row, 1);
			} else if (attr instanceof DiscreteAttribute) {
				attrsTable.setValueAt(((DiscreteAttribute) attr).getValue(agentId, time), row, 1);
			} else {
				attrsTable.setValueAt("n/a", row, 1);
			}
			row++;
		}

		planTable.getModel().addTableModelListener(new TableModelListener() {

			@Override
			public void tableChanged(TableModelEvent e) {
				// Only checkbox edits matter: each row in the event's range copies its checkbox
				// into active, and if none of them is left checked the selection is cleared.
				if (e.getColumn() == 0) {
					boolean hasActiveRows = false;
					for (int i = e.getFirstRow(); i <= e.getLastRow(); i++) {
						boolean isActive = (Boolean) planTable.getValueAt(i, e.getColumn());
						active[i] = isActive;
						hasActiveRows |= isActive;
					}

					if (!hasActiveRows) {
						ListSelectionModel model = planTable.getSelectionModel();
						model.clearSelection();
					}

					model.requestRedraw();
				}
			}
		});

		settingsPanel.setLayout(gl_settingsPanel);

		// The listener is added before setSelectedItem, so a shownPanel restored by loadStyle also
		// switches the card.
		comboBox.addActionListener(e -> {
			shownPanel = (String) comboBox.getSelectedItem();
			panelSwitcher.show(panel, shownPanel);
		});
		comboBox.setSelectedItem(shownPanel);

		// Each click adds a new AgentFollower for this agent to the model's query results.
		btnFollow.addActionListener(e -> {
			model.queryResults().addQueryResult(new AgentFollower(scenario, highlightAgent, model));
		});
		
		return settingsPanel;
	}

	@Override
	public String getName() {
		return "Plan of Agent " + highlightAgent.getId().toString();
	}

	@Override
	public QueryObject getQueryObject() {
		return new AgentQueryObject("Agent " + highlightAgent.getId().toString(), highlightAgent);
	}

	@Override
	public LinkedHashMap<String, QueryObject> getResultObjects() {
		return null;
	}

	@Override
	public void remove() {
	}

	@Override
	public void saveStyle(Group style) {
		// These keys must match the ones read in loadStyle.
		style.addParam("color", color);
		style.addParam("panel", shownPanel);
	}

	@Override
	public void loadStyle(Group style) {
		// Values missing from the style keep their current ones; a loaded panel name only takes
		// effect in panels built afterwards, because the combo box reads shownPanel when it is
		// created.
		color = style.getIntParamValue("color", color);
		shownPanel = style.getParamValue("panel", shownPanel);
	}
}
