/*
 * Collects the settings for a CSV export of vehicle trajectories and hands them to a caller as a
 * TrajectoriesExportConfig plus a target file. The constructor builds the controls and their
 * GroupLayout. It then calls setupComponents, which registers the Export and Cancel buttons, adds
 * the listener that enables controls, and fills the attribute table from the layer's vehicle
 * tracks. handleOk first asks for a file. Only when one is chosen does it turn the radio buttons,
 * text fields, resolution and checked attributes into a config, store config and file, and hide
 * the dialog. handleCancel clears both. A caller reads getExportConfig and getExportFile once the
 * dialog is hidden, and a null result means nothing was confirmed.
 */
package com.welrania.via.layers.vehicles.trajectoryexport;

import com.welrania.utils.data.Time;
import com.welrania.utils.swing.EscapeDialog;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.utils.swing.lists.NameListCellRenderer;
import com.welrania.utils.swing.tables.CustomTableModel;
import com.welrania.utils.swing.tables.NameTableCellRenderer;
import com.welrania.utils.swing.textfields.DecimalField;
import com.welrania.via.ViaModel;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.idSets.IdSet;
import com.welrania.via.gui.ViaFileChooser;
import com.welrania.via.gui.WindowPosition;
import com.welrania.via.layers.vehicles.VehiclesLayer;

import java.awt.geom.Path2D;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.event.ChangeListener;

@SuppressWarnings("serial")
public class TrajectoriesExportDialog extends EscapeDialog {
    private final VehiclesLayer layer;
    private final ViaModel model;
    /**
     * Default choice for the region group; when it stays selected, the config gets no region
     * polygon.
     */
    private final JRadioButton rdbtnRegionAll;
    /**
     * Default choice for the time group; when it stays selected, the config gets infinite time
     * bounds.
     */
    private final JRadioButton rdbtnTimeAll;
    /**
     * Default choice for the vehicle group; when it stays selected, the config gets neither an
     * IdSet nor a filter text.
     */
    private final JRadioButton rdbtnVehiclesAll;
    /**
     * Sampling step in seconds, passed on as everyNSeconds; it starts at 60.
     */
    private final DecimalField secondsResolution;
    /**
     * Column 0 holds an editable Boolean that JTable shows as a checkbox, and column 1 holds a
     * read-only Attribute; handleOk reads column 0 to decide which attributes to export.
     */
    private final CustomTableModel attributesTableModel;
    private final JTable attributesTable;
    /**
     * Stays null until handleOk completes with a chosen file, and handleCancel resets it to null.
     */
    private TrajectoriesExportConfig exportConfig = null;
    /**
     * Set together with exportConfig in handleOk and cleared together with it in handleCancel, so
     * the two are either both set or both null.
     */
    private File exportFile = null;
    private final JRadioButton rdbtnVehiclesIdSet;
    private final JRadioButton rdbtnVehiclesFilter;
    /**
     * Holds the IdSets found in the model registry when the dialog was built; its selected item is
     * only used when the IdSet radio button is selected.
     */
    private final JComboBox<IdSet> idSetChooser;
    /**
     * Wildcard text for vehicle ids; it is passed on as typed, and TrajectoriesExporter turns it
     * into a pattern.
     */
    private final JTextField filterText;
    private final JRadioButton rdbtnTimeRange;
    private final JRadioButton rdbtnRegionVisible;
    /**
     * Start of the time range as text, parsed with Time.parseTime only when Range is selected.
     */
    private final JTextField lowerTimeLimit;
    /**
     * End of the time range, parsed the same way as lowerTimeLimit.
     */
    private final JTextField upperTimeLimit;
    private final JButton btnCancel;
    private final JButton btnExport;

    /**
     * The layer supplies the vehicle tracks and their attributes; the model supplies the IdSet
     * registry, the preferences for the recent directory and the view used for the visible region.
     */
    public TrajectoriesExportDialog(VehiclesLayer layer, ViaModel model) {
        this.layer = layer;
        this.model = model;

        setTitle("Export Network");

        btnExport = new JButton("Export\u2026");

        btnCancel = new JButton("Cancel");

        JLabel lblVehicles = new JLabel("Vehicles:");

        rdbtnVehiclesAll = new JRadioButton("All");
        rdbtnVehiclesAll.setSelected(true);

        // Putting the three vehicle options in one group makes them exclusive, so handleOk passes
        // at most one of the IdSet and the filter text into the config.
        ButtonGroup vehiclesBtnGrp = new ButtonGroup();
        vehiclesBtnGrp.add(rdbtnVehiclesAll);

        rdbtnVehiclesIdSet = new JRadioButton("IdSet");
        vehiclesBtnGrp.add(rdbtnVehiclesIdSet);

        // The registry is read once here, so the combo box keeps the list it got at construction.
        idSetChooser = new JComboBox<>(
                this.model.registry().findAll(IdSet.class).toArray(new IdSet[0]));
        // Shows each IdSet by its name in the combo box instead of by its toString.
        idSetChooser.setRenderer(new NameListCellRenderer<>(idSet -> idSet.getName()));
        rdbtnVehiclesFilter = new JRadioButton("Filter Id");
        vehiclesBtnGrp.add(rdbtnVehiclesFilter);

        filterText = new JTextField();

        JLabel lblRegion = new JLabel("Region:");

        rdbtnRegionAll = new JRadioButton("All");
        rdbtnRegionAll.setSelected(true);

        // The region options get their own group, so picking a region does not clear the vehicle
        // or time choice.
        ButtonGroup regionBtnGrp = new ButtonGroup();
        regionBtnGrp.add(rdbtnRegionAll);

        rdbtnRegionVisible = new JRadioButton("Visible Region only");
        regionBtnGrp.add(rdbtnRegionVisible);

        JLabel lblTime = new JLabel("Time:");

        rdbtnTimeAll = new JRadioButton("All");
        rdbtnTimeAll.setSelected(true);

        // The time group works the same way, keeping All and Range exclusive.
        ButtonGroup timeBtnGrp = new ButtonGroup();
        timeBtnGrp.add(rdbtnTimeAll);

        rdbtnTimeRange = new JRadioButton("Range");
        timeBtnGrp.add(rdbtnTimeRange);

        lowerTimeLimit = new JTextField();

        JLabel lblDash = new JLabel("-");

        upperTimeLimit = new JTextField();

        JLabel lblTimeResolution = new JLabel("Export vehicle positions every");

        secondsResolution = new DecimalField(60.0, 6);

        JLabel lblSeconds = new JLabel("seconds");

        JLabel lblAttributes = new JLabel("Attributes");

        JScrollPane scrollPane = new JScrollPane();

        // Starts with no rows; setupComponents adds one row per attribute.
        attributesTableModel = new CustomTableModel(0, 2)
                .columnNames(new String[] { "", "Attribute" })
                .editableColumns(new boolean[] { true, false })
                .columnClasses(new Class[] { Boolean.class, Attribute.class });

        attributesTable = new JTable(attributesTableModel);
        scrollPane.setViewportView(attributesTable);

        // Horizontally, each section is its own sequential group inside one parallel group. The
        // section rows stay left-aligned, and the buttons are pushed to the trailing edge by a gap
        // that can grow.
        GroupLayout groupLayout = new GroupLayout(getContentPane());
        groupLayout.setHorizontalGroup(
                groupLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup()
                                .addContainerGap(0, Short.MAX_VALUE)
                                .addComponent(btnCancel)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(btnExport)
                                .addContainerGap())
                        .addGroup(groupLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                                        .addComponent(lblVehicles)
                                        .addComponent(rdbtnVehiclesAll)
                                        .addGroup(groupLayout.createSequentialGroup()
                                                .addComponent(rdbtnVehiclesIdSet)
                                                .addPreferredGap(ComponentPlacement.RELATED)
                                                .addComponent(idSetChooser))
                                        .addGroup(groupLayout.createSequentialGroup()
                                                .addComponent(rdbtnVehiclesFilter)
                                                .addPreferredGap(ComponentPlacement.RELATED)
                                                .addComponent(filterText)))
                                .addContainerGap(0, Short.MAX_VALUE))
                        .addGroup(groupLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                                        .addComponent(lblRegion)
                                        .addComponent(rdbtnRegionAll)
                                        .addComponent(rdbtnRegionVisible))
                                .addContainerGap(0, Short.MAX_VALUE))
                        .addGroup(groupLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                                        .addComponent(lblTime)
                                        .addComponent(rdbtnTimeAll)
                                        .addGroup(groupLayout.createSequentialGroup()
                                                .addComponent(rdbtnTimeRange)
                                                .addPreferredGap(ComponentPlacement.RELATED)
                                                .addComponent(lowerTimeLimit)
                                                .addPreferredGap(ComponentPlacement.RELATED)
                                                .addComponent(lblDash)
                                                .addPreferredGap(ComponentPlacement.RELATED)
                                                .addComponent(upperTimeLimit)))
                                .addContainerGap(0, Short.MAX_VALUE))
                        .addGroup(groupLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(lblTimeResolution)
                                .addComponent(secondsResolution)
                                .addComponent(lblSeconds)
                                .addContainerGap(0, Short.MAX_VALUE))
                        .addGroup(groupLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(groupLayout.createParallelGroup()
                                        .addComponent(lblAttributes)
                                        .addComponent(scrollPane))
                                .addContainerGap()));
        // Vertically, the rows are stacked with UNRELATED gaps between sections. The attribute
        // scroll pane is given a minimum of 200, a preferred 300 and unlimited growth, so it takes
        // up any extra height when the dialog is resized.
        groupLayout.setVerticalGroup(groupLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(lblVehicles)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(rdbtnVehiclesAll)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(groupLayout.createParallelGroup(Alignment.CENTER)
                        .addComponent(rdbtnVehiclesIdSet, GroupLayout.PREFERRED_SIZE,
                                GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(idSetChooser, GroupLayout.PREFERRED_SIZE,
                                GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(groupLayout.createParallelGroup(Alignment.CENTER)
                        .addComponent(rdbtnVehiclesFilter)
                        .addComponent(filterText, GroupLayout.PREFERRED_SIZE,
                                GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addComponent(lblRegion)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(rdbtnRegionAll)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(rdbtnRegionVisible)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addComponent(lblTime)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(rdbtnTimeAll)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(groupLayout.createParallelGroup(Alignment.CENTER)
                        .addComponent(rdbtnTimeRange)
                        .addComponent(lowerTimeLimit, GroupLayout.PREFERRED_SIZE,
                                GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(lblDash)
                        .addComponent(upperTimeLimit, GroupLayout.PREFERRED_SIZE,
                                GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(groupLayout.createParallelGroup(Alignment.CENTER)
                        .addComponent(lblTimeResolution)
                        .addComponent(secondsResolution, GroupLayout.PREFERRED_SIZE,
                                GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(lblSeconds))
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addComponent(lblAttributes)
                .addComponent(scrollPane, 200, 300, Short.MAX_VALUE)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addGroup(groupLayout.createParallelGroup(Alignment.CENTER)
                        .addComponent(btnCancel)
                        .addComponent(btnExport))
                .addContainerGap());
        getContentPane().setLayout(groupLayout);

        // Runs after every field has been assigned, because it registers listeners on them and
        // sizes the table columns.
        setupComponents();

        pack();

        SwingUtils.centerFrameOnScreen(this);
        // Called after centering, so the centered position only remains when loadWindowState
        // applies nothing for this key.
        WindowPosition.loadWindowState("trajectoriesExport", this);
    }

    private void setupComponents() {
        // Registers the buttons with EscapeDialog, whose handleOk and handleCancel are overridden
        // below.
        setOkButton(btnExport);
        setCancelButton(btnCancel);

        // Recomputes the enabled state from the current selection each time, so the outcome does
        // not depend on which button fired. The IdSet chooser is enabled only with IdSet, the
        // filter field only with Filter Id, and both time fields only with Range.
        ChangeListener controlEnabler = e -> {
            boolean idSetEnabled = rdbtnVehiclesIdSet.isSelected();
            boolean filterEnabled = rdbtnVehiclesFilter.isSelected();
            boolean rangeEnabled = rdbtnTimeRange.isSelected();

            idSetChooser.setEnabled(idSetEnabled);
            filterText.setEnabled(filterEnabled);
            lowerTimeLimit.setEnabled(rangeEnabled);
            upperTimeLimit.setEnabled(rangeEnabled);
        };
        // Every radio button gets the same listener, including the region buttons, which change
        // none of the controls it enables.
        rdbtnVehiclesAll.addChangeListener(controlEnabler);
        rdbtnVehiclesIdSet.addChangeListener(controlEnabler);
        rdbtnVehiclesFilter.addChangeListener(controlEnabler);
        rdbtnRegionAll.addChangeListener(controlEnabler);
        rdbtnRegionVisible.addChangeListener(controlEnabler);
        rdbtnTimeAll.addChangeListener(controlEnabler);
        rdbtnTimeRange.addChangeListener(controlEnabler);

        // Fixes the checkbox column at 64 pixels so the attribute name column gets the rest of the
        // width.
        attributesTable.getColumnModel().getColumn(0).setPreferredWidth(64);
        attributesTable.getColumnModel().getColumn(0).setMaxWidth(64);
        // Renders Attribute cells by their name.
        attributesTable.setDefaultRenderer(Attribute.class,
                new NameTableCellRenderer<Attribute>(attribute -> attribute
                        .getName()));
        // Adds one unchecked row per vehicle-track attribute, in the order the attribute
        // collection returns them.
        for (Attribute attribute : layer.getScenario().vehicleTracks().getAttributes()
                .getAttributes()) {
            attributesTableModel.addRow(new Object[] { Boolean.FALSE, attribute });
        }
    }

    @Override
    public void handleOk() {
        // Asks for the target file before the dialog state is read, so nothing is stored if the
        // user backs out of the file choice.
        ViaFileChooser dlg = new ViaFileChooser();
        // Starts in the directory saved by the last successful export, when one is recorded.
        String dir = model.getPreferences().getRecentPath("trajectoriesExport");
        if (dir != null) {
            dlg.setInitialDirectory(dir);
        }
        dlg.addFileFilter("csv", "Comma-Separated Values (CSV)", new String[] { ".csv" });
        dlg.setInitialFileFilter("csv");
        // A null result means no file was chosen; the dialog then stays open and the stored config
        // and file stay as they were.
        File f = dlg.saveFile();
        if (f != null) {
            // The cast is needed because getSelectedItem returns Object.
            IdSet vehiclesIdSet = rdbtnVehiclesIdSet.isSelected()
                    ? (IdSet) idSetChooser.getSelectedItem()
                    : null;
            // The text is passed on as typed, including when it is empty.
            String vehiclesFilter = rdbtnVehiclesFilter.isSelected()
                    ? filterText.getText()
                    : null;
            // Stays null unless "Visible Region only" is selected. Each of the four view corners
            // is converted using both of its screen coordinates, so the polygon follows the view's
            // mapping instead of assuming an axis-aligned rectangle.
            Path2D region = null;
            if (rdbtnRegionVisible.isSelected()) {
                int width = model.getView().getWidth();
                int height = model.getView().getHeight();
                double x1 = model.getView().screenToModelX(0.0, 0.0);
                double x2 = model.getView().screenToModelX(width, 0.0);
                double x3 = model.getView().screenToModelX(width, height);
                double x4 = model.getView().screenToModelX(0.0, height);
                double y1 = model.getView().screenToModelY(0.0, 0.0);
                double y2 = model.getView().screenToModelY(width, 0.0);
                double y3 = model.getView().screenToModelY(width, height);
                double y4 = model.getView().screenToModelY(0.0, height);
                // The corners are joined in order: top-left, top-right, bottom-right, bottom-left.
                region = new Path2D.Double();
                region.moveTo(x1, y1);
                region.lineTo(x2, y2);
                region.lineTo(x3, y3);
                region.lineTo(x4, y4);
                // Returns to the first corner so the path is a closed outline; the exporter tests
                // sample points with region.contains.
                region.lineTo(x1, y1);
            }
            // Unbounded limits stand for "All". With negative and positive infinity, the
            // exporter's trip test always passes and its timestamp clamping is skipped.
            double lowerLimit = rdbtnTimeRange.isSelected()
                    ? Time.parseTime(lowerTimeLimit.getText()).doubleValue()
                    : Double.NEGATIVE_INFINITY;
            double upperLimit = rdbtnTimeRange.isSelected()
                    ? Time.parseTime(upperTimeLimit.getText()).doubleValue()
                    : Double.POSITIVE_INFINITY;
            // Read at confirmation time, so later edits in the field do not affect the stored
            // config.
            double everyNSeconds = secondsResolution.getValue();
            List<Attribute> selectedAttributes = new ArrayList<>();
            for (int row = 0; row < attributesTableModel.getRowCount(); row++) {
                // Using Boolean.TRUE.equals treats a null or non-Boolean cell as unchecked instead
                // of throwing.
                if (Boolean.TRUE.equals(attributesTableModel.getValueAt(row, 0))) {
                    selectedAttributes.add((Attribute) attributesTableModel.getValueAt(row, 1));
                }
            }
            // An empty array is allowed; the CSV then contains only the id, time and coordinate
            // columns.
            Attribute[] attributes = selectedAttributes.toArray(new Attribute[0]);
            exportConfig = new TrajectoriesExportConfig(vehiclesIdSet, vehiclesFilter, region,
                    lowerLimit, upperLimit, everyNSeconds, attributes);
            exportFile = f;
            // Remembers the parent directory so the next export starts there.
            model.getPreferences().setRecentPath("trajectoriesExport",
                    f.getParentFile().getAbsolutePath());
            // The window state is saved after hiding, and only on a confirmed export.
            setVisible(false);
            WindowPosition.saveWindowState("trajectoriesExport", this);
        }
    }

    @Override
    public void handleCancel() {
        // Clears any earlier confirmed result, so a caller does not reuse a previous config after
        // Cancel.
        exportConfig = null;
        exportFile = null;
        setVisible(false);
    }

    public TrajectoriesExportConfig getExportConfig() {
        return exportConfig;
    }

    public File getExportFile() {
        return exportFile;
    }

}
