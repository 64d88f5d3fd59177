/*
 * Renders one row of a plan table as a panel with two labels. The first label names an activity's
 * type, or a leg's mode and its vehicles. The second label shows the start and end time. A single
 * panel and its labels serve every cell, so each call to getTableCellRendererComponent overwrites
 * both texts and all colours before returning that same panel. The scenario is used only to find
 * the transit line for a leg that has exactly one vehicle.
 */
package com.welrania.via.queries.agentPlan;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.Time;
import com.welrania.via.data.scenario.Activity;
import com.welrania.via.data.scenario.Leg;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.data.scenario.TransitAssignment;

import java.awt.Component;
import java.awt.Font;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

public class PlanElementCellRenderer implements TableCellRenderer {

    private final Scenario scenario;
    /**
     * One panel is shared by all cells; the table paints it and then it is refilled for the next
     * row.
     */
    private final JPanel component = new JPanel();
    private final JLabel lblTypeInfo;
    private final JLabel lblTimeInfo;

    PlanElementCellRenderer(Scenario scenario) {
        this.scenario = scenario;

        // Both labels take the font the look-and-feel sets for tables, so cell text matches the
        // rest of the table.
        final Font tableFont = UIManager.getFont("Table.font");
        lblTypeInfo = new JLabel("type: ");
        lblTypeInfo.setFont(tableFont);

        lblTimeInfo = new JLabel("from – to");
        lblTimeInfo.setFont(tableFont);

        // Stacks the type label above the time label, with a stretchable container gap after each
        // label that takes up the spare width.
        GroupLayout gl_component = new GroupLayout(component);
        gl_component.setHorizontalGroup(
                gl_component.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(gl_component.createSequentialGroup()
                                .addComponent(lblTypeInfo)
                                .addContainerGap(1, Short.MAX_VALUE)
                        )
                        .addGroup(GroupLayout.Alignment.TRAILING,
                                gl_component.createSequentialGroup()
                                        .addComponent(lblTimeInfo)
                                        .addContainerGap(1, Short.MAX_VALUE)
                        )
        );
        gl_component.setVerticalGroup(
                gl_component.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(gl_component.createSequentialGroup()
                                .addComponent(lblTypeInfo)
                                .addComponent(lblTimeInfo)
                                .addContainerGap()
                        )
        );
        component.setLayout(gl_component);
    }

    /**
     * The preferred height comes from the layout and the labels' current text, so callers can size
     * rows to fit both lines.
     */
    public int getHeight() {
        return component.getPreferredSize().height;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        if (value instanceof Activity) {
            Activity activity = (Activity) value;
            lblTypeInfo.setText("Activity: " + activity.getActivityType());
            setTimeInfo(activity.getStartTime(), activity.getEndTime());
        } else if (value instanceof Leg) {
            Leg leg = (Leg) value;

            StringBuilder typeInfo = new StringBuilder("Leg: " + leg.getLegMode());
            // With exactly one vehicle, a transit assignment is looked up for that vehicle at its
            // usage start time; if one is found the line id is shown, otherwise the vehicle id.
            if (leg.getVehicleUsages().size() == 1) {
                Leg.VehicleUsage vehUsage = leg.getVehicleUsages().get(0);
                Id vehicleId = vehUsage.getVehicleId();
                TransitAssignment assignment = null;
                // Without a scenario no lookup is possible, so the vehicle id is always shown.
                if (scenario != null)
                    assignment = scenario.transit().getTransitAssignmentForVehicle(vehicleId, vehUsage.getStartTime());
                if (assignment == null) {
                    typeInfo.append(", using vehicle ");
                    typeInfo.append(vehicleId.toString());
                } else {
                    typeInfo.append(", line: " + assignment.lineId.toString());
                }
            } else if (leg.getVehicleUsages().size() > 1) {
                typeInfo.append(", using vehicles ");
                // The flag puts a separator only between ids, so vehicles a and b give ", using
                // vehicles a, b".
                boolean isFirst = true;
                for (Leg.VehicleUsage vu : leg.getVehicleUsages()) {
                    if (!isFirst)
                        typeInfo.append(", ");
                    typeInfo.append(vu.getVehicleId().toString());
                    isFirst = false;
                }
            }
            lblTypeInfo.setText(typeInfo.toString());
            setTimeInfo(leg.getStartTime(), leg.getEndTime());
        } else {
            lblTypeInfo.setText("unknown type");
            lblTimeInfo.setText("");
        }

        // Colours are set on every call because the panel is shared; otherwise a selected row's
        // colours would carry over into later rows.
        if (isSelected) {
            component.setBackground(table.getSelectionBackground());
            lblTypeInfo.setForeground(table.getSelectionForeground());
            lblTimeInfo.setForeground(table.getSelectionForeground());
        } else {
            component.setBackground(table.getBackground());
            lblTypeInfo.setForeground(table.getForeground());
            lblTimeInfo.setForeground(table.getForeground());
        }

        return component;
    }

    /**
     * Infinite or NaN times become empty strings, so a finite start with an infinite end shows the
     * start text, the dash, and nothing after it.
     */
    private void setTimeInfo(float startTime, float endTime) {
        String fromTime = "";
        String toTime = "";
        if (Float.isFinite(startTime)) {
            fromTime = Time.writeTime(startTime);
        }
        if (Float.isFinite(endTime)) {
            toTime = Time.writeTime(endTime);
        }
        lblTimeInfo.setText(fromTime + " – " + toTime);
    }
}
