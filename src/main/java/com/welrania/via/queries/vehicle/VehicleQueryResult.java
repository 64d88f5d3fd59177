/*
 * Shows one vehicle's track as a query result: display paints the route of each active trip
 * through the network layer and marks where the vehicle is at the given time. createSettingsPanel
 * builds a Swing panel with a trip table and an attribute table. The trips array, the active flags
 * and selectedRows are shared between drawing and panel: table edits and selection write into them
 * and request a redraw, and the next display call reads them. The route color and the chosen card
 * (plan or attributes) survive through saveStyle and loadStyle.
 */
package com.welrania.via.queries.vehicle;

import com.welrania.utils.data.CollectionUtils;
import com.welrania.utils.data.Id;
import com.welrania.utils.data.StringUtils;
import com.welrania.utils.geotools.CoordinateTransformation;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.utils.swing.colors.ColorButton;
import com.welrania.utils.swing.tables.ButtonCellRenderer;
import com.welrania.utils.swing.tables.CopyPasteEnabler;
import com.welrania.utils.swing.tables.CustomTableModel;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.data.FloatCoord;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.data.network.Link;
import com.welrania.via.data.scenario.Agent;
import com.welrania.via.data.scenario.AgentUtils;
import com.welrania.via.data.scenario.PlanElement;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.data.scenario.VehicleTrack;
import com.welrania.via.io.config.Group;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.layers.network.NetworkUtils;
import com.welrania.via.layers.vehicles.VehiclesLayer;
import com.welrania.via.queries.AgentQueryObject;
import com.welrania.via.queries.QueryButton;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.QueryResult;
import com.welrania.via.queries.QueryResultSettingsPanel;
import com.welrania.via.queries.VehicleQueryObject;
import com.welrania.via.queries.WithStyles;
import com.welrania.via.queries.followVehicle.VehicleFollower;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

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

class VehicleQueryResult implements QueryResult, WithStyles {

    /**
     * These names serve as combo box items, as CardLayout keys and as the stored "panel" style
     * value, so a loaded value only switches the view if it equals one of them.
     */
    private static final String ATTRIBUTES = "Attributes";
    private static final String PLAN = "Plan";

    private final Scenario scenario;
    private final VehicleTrack vehicleTrack;
    private final ViaModel model;

    private PFont font = null;
    private String fontname = null;

    /**
     * Default ARGB color for routes and the position marker; replaced by the color button or by
     * loadStyle.
     */
    private int color = 0xffff8000;
    /**
     * Row i of the plan table, active[i] and trips[i] all refer to the same trip, so the order of
     * this array must not change after construction.
     */
    private final VehicleTrack.Trip[] trips;
    private final boolean[] active;
    /**
     * Indices of the rows selected in the plan table, written by the selection listener; an empty
     * array means no trip is highlighted.
     */
    private int[] selectedRows = new int[0];
    /**
     * Reused as the output of each reprojection in drawCurrentPosition, so no new Coordinate is
     * made per frame.
     */
    private Coordinate coordinate = new Coordinate(0, 0);

    private String shownPanel = PLAN;

    VehicleQueryResult(Scenario scenario, VehicleTrack vehicleTrack, ViaModel model) {
        this.scenario = scenario;
        this.vehicleTrack = vehicleTrack;
        this.model = model;

        // Trips are copied once into an array so that a trip keeps a stable index; every trip
        // starts active.
        this.trips = this.vehicleTrack.getTrips().toArray(new VehicleTrack.Trip[0]);
        this.active = new boolean[this.trips.length];
        Arrays.fill(this.active, true);
    }

    @Override
    public void display(ViaDrawer drawer, float time) {
        PApplet p = drawer.getPGraphics();

        // The font is rebuilt only when none exists yet or when the preferred font name has
        // changed since the last frame.
        if (font == null || !StringUtils.equal(fontname, drawer.getPainter().getPreferences().getFontname())) {
            fontname = drawer.getPainter().getPreferences().getFontname();
            font = drawer.getPainter().createFont(fontname, 12);
        }

        // get network objects
        float offset = 0.0f;
        NetworkLayer nl = scenario.getNetworkLayer();
        if (nl != null) {
            offset = NetworkUtils.getAdjustedOffset(nl.getOffset(), model.isWgs84());
        }
        // With a target transformation, the painter is switched to the target CRS and ct is kept
        // so the position marker can be reprojected too.
        boolean useTargetCrs = drawer.getPainter().getTargetTransformation() != null;
        CoordinateTransformation ct = null;
        if (useTargetCrs) {
            drawer.getPainter().applyTargetCrs();
            ct = drawer.getPainter().getTargetCoordinateTransformation();
        }

        float strokeWeight = 3.0f;
        p.noFill();
        p.stroke(color);
        int idx = 0;
        for (VehicleTrack.Trip trip : trips) {
            // The first pass draws active, unselected trips in the route color; selected trips are
            // skipped here so the second pass can draw them in red on top. With three active trips
            // and selectedRows {1}, this pass draws trips 0 and 2 and the next draws trip 1.
            boolean paintIt = !CollectionUtils.arrayContains(selectedRows, idx) && active[idx];
            if (paintIt) {
                drawVehicleRoute(drawer, trip, strokeWeight);
            }
            idx++;
        }

        // The red highlight pass runs only while rows are selected; inactive trips stay hidden
        // even when selected.
        if (selectedRows.length > 0) {
            p.noFill();
            p.stroke(255f, 0f, 0f);

            idx = 0;
            for (VehicleTrack.Trip trip : trips) {
                boolean paintIt = CollectionUtils.arrayContains(selectedRows, idx) && active[idx];
                if (paintIt) {
                    drawVehicleRoute(drawer, trip, strokeWeight);
                }
                idx++;
            }
        }

        // The marker uses the route color, not the red highlight, and is drawn after both route
        // passes so it stays on top.
        drawCurrentPosition(drawer, time, color, offset, ct);
    }

    /**
     * Draws one trip link by link through the network layer, using whatever stroke the caller set;
     * without a network layer nothing is drawn.
     */
    private void drawVehicleRoute(ViaDrawer drawer, VehicleTrack.Trip trip, float width) {
        NetworkLayer nl = scenario.getNetworkLayer();
        if (nl == null) {
            return;
        }
        VehicleTrack.LinkIterator li = trip.getLinksIterator();
        while (li.hasNext()) {
            // next() advances the iterator; link() then returns the link at the new position.
            li.next();

            Link link = li.link();
            if (link != null) {
                // The trip's link is matched by id to the network layer's own link object, which
                // is what drawLink expects.
                com.welrania.via.layers.network.Link viaLink = nl.getLink(link.getId());
                nl.drawLink(drawer, viaLink, width, false);
            }
        }
    }

    /**
     * Draws a circle at the vehicle's interpolated position at the given time, or nothing when no
     * position is returned.
     */
    private void drawCurrentPosition(ViaDrawer drawer, float time, int color, float networkOffset, CoordinateTransformation ct) {
        PApplet g = drawer.getPGraphics();

        g.noFill();
        g.stroke(color);

        float offset = networkOffset;
        VehiclesLayer vl = scenario.getVehiclesLayer();
        // A vehicles layer offset replaces the network offset passed in, since the vehicle sits on
        // the vehicles layer.
        if (vl != null) {
            int o = vl.getOffset();
            offset = NetworkUtils.getAdjustedOffset(o, model.isWgs84());
        }

        FloatCoord pos = AgentUtils.getVehiclePosition(vehicleTrack, time, scenario, offset);
        if (pos != null) {
            float posX = pos.x;
            float posY = pos.y;
            if (ct != null) {
                // Positions are in the scenario's coordinates and must be reprojected when the
                // painter draws in a target CRS.
                ct.reproject(posX, posY, coordinate);
                posX = (float) coordinate.x;
                posY = (float) coordinate.y;
            }
            // Dividing by the zoom level keeps the marker a constant size on screen; at zoom 2 the
            // diameter is 5 map units.
            g.ellipse(posX, posY, 10/drawer.getPainter().getZoomLevel(), 10/drawer.getPainter().getZoomLevel());
        }
    }

    @SuppressWarnings("serial")
    public QueryResultSettingsPanel createSettingsPanel() {
        final TripCellRenderer tripCellRenderer = new TripCellRenderer(scenario);
        QueryResultSettingsPanel panel = new QueryResultSettingsPanel(true);
        // Columns are the active checkbox, the trip drawn by TripCellRenderer and a query button;
        // only the trip column is read-only.
        final CustomTableModel tableModel = new CustomTableModel(trips.length, 3)
            .columnClasses(new Class<?>[] { Boolean.class, PlanElement.class, QueryButton.class })
            .editableColumns(new boolean[] { true, false, true });
        final JTable planTable = new JTable(tableModel);
		CopyPasteEnabler.enable(planTable, true, false);
		JPopupMenu popupMenu = planTable.getComponentPopupMenu();
		popupMenu.addSeparator();
		// Checks every selected row, then restores the selection because the model listener clears
		// it whenever column 0 changes.
		popupMenu.add(new JMenuItem(new AbstractAction("Select") {
			@Override
			public void actionPerformed(ActionEvent e) {
				int[] rows = planTable.getSelectedRows();
				for (int row : rows) {
					Object o = tableModel.getValueAt(row, 0);
					if (o instanceof Boolean) {
						tableModel.setValueAt(true, row, 0);
					}
				}
				ListSelectionModel model = planTable.getSelectionModel();
				model.clearSelection();
				for (int row : rows) {
					model.addSelectionInterval(row, row);
				}
			}
		}));
		// Same as "Select" but unchecks the rows, again restoring the selection afterwards.
		popupMenu.add(new JMenuItem(new AbstractAction("Deselect") {
			@Override
			public void actionPerformed(ActionEvent e) {
				int[] rows = planTable.getSelectedRows();
				for (int row : rows) {
					Object o = tableModel.getValueAt(row, 0);
					if (o instanceof Boolean) {
						tableModel.setValueAt(false, row, 0);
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
        planTable.setRowHeight(tripCellRenderer.getHeight());
        planTable.setDefaultRenderer(PlanElement.class, tripCellRenderer);
        planTable.getColumnModel().getColumn(0).setHeaderValue("");
        planTable.getColumnModel().getColumn(0).setPreferredWidth(25);
        planTable.getColumnModel().getColumn(0).setMaxWidth(32);
        planTable.getColumnModel().getColumn(1).setHeaderValue("");
        planTable.getColumnModel().getColumn(2).setHeaderValue("");
        planTable.getColumnModel().getColumn(2).setPreferredWidth(48);
        planTable.getColumnModel().getColumn(2).setMaxWidth(64);

        final ButtonCellRenderer buttonRenderer = new ButtonCellRenderer();
        planTable.setDefaultRenderer(QueryButton.class, buttonRenderer);
        planTable.setDefaultEditor(QueryButton.class, buttonRenderer);

        // Copies the selection into selectedRows and redraws, so display paints these trips in
        // red.
        planTable.getSelectionModel().addListSelectionListener(e -> {
            selectedRows = planTable.getSelectedRows();
            model.requestRedraw();
        });
        
        // space toggles the checkbox of all selected rows
        planTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "toggle");
        // Flips each selected row's checkbox on its own, so a mixed selection stays mixed with
        // every state inverted.
        planTable.getActionMap().put("toggle", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int[] rows = planTable.getSelectedRows();
				for (int row : rows) {
					Object o = tableModel.getValueAt(row, 0);
					if (o instanceof Boolean) {
						tableModel.setValueAt(!((Boolean) o).booleanValue(), row, 0);
					}
				}
				ListSelectionModel model = planTable.getSelectionModel();
				model.clearSelection();
				for (int row : rows) {
					model.addSelectionInterval(row, row);
				}
			}
		});

        // Rows are filled in trips order, keeping row index and active index aligned.
        int idx = 0;
        for (VehicleTrack.Trip trip : trips) {
            planTable.setValueAt(active[idx], idx, 0);
            planTable.setValueAt(trip, idx, 1);
            
            QueryButton queryBtn;
            // When the driver is a known agent, the button offers both the vehicle and the driver;
            // otherwise only the vehicle.
            Agent agent = scenario.agents().get(trip.getDriverId());
            if (agent != null) {
                queryBtn = new QueryButton(model.getQueryManager(), new QueryObject[] {
                        new VehicleQueryObject("Vehicle " + vehicleTrack.getId().toString(), vehicleTrack), 
                        new AgentQueryObject("Driver: " + trip.getDriverId().toString(), agent) });
            } else {
                queryBtn = new QueryButton(model.getQueryManager(), new QueryObject[] {
                        new VehicleQueryObject("Vehicle " + vehicleTrack.getId().toString(), vehicleTrack) });
            }
            planTable.setValueAt(queryBtn, idx, 2);

            idx++;
        }
        final ColorButton colorButton = new ColorButton("Color", color, true);
        // Stores the picked color in the field read by display and redraws.
        colorButton.addActionListener(e -> {
            this.color = colorButton.getColor();
            model.requestRedraw();
        });
        JButton btnFollow = new JButton("Follow Vehicle");
        JPanel panel_1 = new JPanel();
        JComboBox<String> comboBox = new JComboBox<String>();
        comboBox.addItem(PLAN);
        comboBox.addItem(ATTRIBUTES);
        // Layout: combo box on top, card panel filling the middle, follow and color buttons on a
        // shared baseline at the bottom.
        GroupLayout gl_settingsPanel = new GroupLayout(panel);
        gl_settingsPanel.setHorizontalGroup(
            gl_settingsPanel.createParallelGroup(Alignment.TRAILING)
                .addGroup(gl_settingsPanel.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(gl_settingsPanel.createParallelGroup(Alignment.TRAILING)
                        .addComponent(panel_1, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 438, Short.MAX_VALUE)
                        .addGroup(Alignment.LEADING, gl_settingsPanel.createSequentialGroup()
                            .addComponent(btnFollow)
                            .addPreferredGap(ComponentPlacement.RELATED, 254, Short.MAX_VALUE)
                            .addComponent(colorButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addComponent(comboBox, Alignment.LEADING, 0, 438, Short.MAX_VALUE))
                    .addContainerGap())
        );
        gl_settingsPanel.setVerticalGroup(
            gl_settingsPanel.createParallelGroup(Alignment.LEADING)
                .addGroup(Alignment.TRAILING, gl_settingsPanel.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(comboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(panel_1, GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(gl_settingsPanel.createParallelGroup(Alignment.BASELINE)
                        .addComponent(colorButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(btnFollow))
                    .addContainerGap())
        );

        // The card panel holds the plan table under PLAN and the attribute table under ATTRIBUTES.
        CardLayout panelSwitcher = new java.awt.CardLayout(0, 0);
        panel_1.setLayout(panelSwitcher);
        JScrollPane planScrollPane = new JScrollPane(planTable);
        panel_1.add(planScrollPane, PLAN);

        JScrollPane attrsScrollPane = new JScrollPane();
        panel_1.add(attrsScrollPane, ATTRIBUTES);
        // One row per vehicle attribute of the scenario, with values read for this vehicle at the
        // current time when the panel is built; they are not refreshed as time moves on.
        List<? extends Attribute> vehicleAttributes = scenario.vehicleTracks().getAttributes().getAttributes();
        CustomTableModel attrsTableModel = new CustomTableModel(vehicleAttributes.size(), 2)
            .columnClasses(new Class<?>[] { String.class, Object.class })
            .editableColumns(new boolean[] { false, false });
        JTable attrsTable = new JTable(attrsTableModel);
        attrsScrollPane.setViewportView(attrsTable);
		CopyPasteEnabler.enable(attrsTable, true, false);
		SwingUtils.hideTableGrid(attrsTable);
		SwingUtils.enableOutsideClickDeselection(attrsTable);
		SwingUtils.hideSelectionCellBorder(attrsTable);
        attrsTable.getColumnModel().getColumn(0).setHeaderValue("Name");
        attrsTable.getColumnModel().getColumn(1).setHeaderValue("Value");
        int row = 0;
        Id vehicleId = vehicleTrack.getId();
        float time = model.timeModel().getCurrentTime();
        for (Attribute attr : vehicleAttributes) {
            attrsTable.setValueAt(attr.getName(), row, 0);
            // Only numeric and discrete attributes can give a value; any other kind is shown as
            // "n/a".
            if (attr instanceof NumericAttribute) {
            	attrsTable.setValueAt(((NumericAttribute) attr).getValue(vehicleId, time), row, 1);
            } else if (attr instanceof DiscreteAttribute) {
            	attrsTable.setValueAt(((DiscreteAttribute) attr).getValue(vehicleId, time), row, 1);
            } else {
            	attrsTable.setValueAt("n/a", row, 1);
            }
            row++;
        }

        // Registered after the rows are filled, so filling them does not fire it. A change in
        // column 0 copies each changed row's checkbox into active, clears the selection (which
        // empties selectedRows through the selection listener) and redraws.
        planTable.getModel().addTableModelListener(new TableModelListener() {

            @Override
            public void tableChanged(TableModelEvent e) {
                if (e.getColumn() == 0) {
                    for (int i = e.getFirstRow(); i <= e.getLastRow(); i++) {
                        active[i] = (Boolean) planTable.getValueAt(i, e.getColumn());
                    }
                    ListSelectionModel model = planTable.getSelectionModel();
                    model.clearSelection();
                    VehicleQueryResult.this.model.requestRedraw();
                }
            }
            
        });

        panel.setLayout(gl_settingsPanel);

        // Switches the card and records the choice in shownPanel so saveStyle can persist it.
        comboBox.addActionListener(e -> {
        	this.shownPanel = (String) comboBox.getSelectedItem();
            panelSwitcher.show(panel_1, this.shownPanel);
        });
        // Selecting the stored name after the listener is attached lets the panel open on the card
        // last shown or loaded from style.
        comboBox.setSelectedItem(this.shownPanel);
        btnFollow.addActionListener(e -> {
            // Following adds a separate VehicleFollower result for the same vehicle to the model's
            // query results.
            model.queryResults().addQueryResult(new VehicleFollower(scenario, vehicleTrack, model));
        });

        return panel;
    }
    
    @Override
    public String getName() {
        return "Tracks of vehicle " + vehicleTrack.getId().toString();
    }

    @Override
    public QueryObject getQueryObject() {
        return null;
    }

    @Override
	public LinkedHashMap<String, QueryObject> getResultObjects() {
		LinkedHashMap<String, QueryObject> objects = new LinkedHashMap<>();

        Set<Id> driverIds = new TreeSet<>();
        for (VehicleTrack.Trip trip : this.trips) {
            driverIds.add(trip.getDriverId());
        }

		objects.put("Vehicle " + vehicleTrack.getId().toString(), new VehicleQueryObject("Vehicle " + vehicleTrack.getId().toString(), vehicleTrack));
        Agent agent;
        for (Id driverId : driverIds) {
            agent = scenario.agents().get(driverId);
            if (agent != null) {
                String name = "Driver: " + driverId.toString();
                objects.put(name, new AgentQueryObject(name, agent));
            }
        }
		return objects;
	}

    @Override
    public void remove() {
        // nothing to clean up
    }

    @Override
    public void saveStyle(Group style) {
        // Only the color and the shown card are stored; the active flags and selection are not.
        style.addParam("color", color);
        style.addParam("panel", shownPanel);
    }

    @Override
    public void loadStyle(Group style) {
        // Each value keeps its current setting when the style lacks that parameter.
        color = style.getIntParamValue("color", color);

        shownPanel = style.getParamValue("panel", shownPanel);
    }

}
