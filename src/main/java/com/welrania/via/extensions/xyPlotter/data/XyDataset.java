/*
 * Loads a text file, split into fields by a pluggable parser, into an in-memory item container of
 * double and string attributes, and exposes the points through a data provider registered with the
 * model. load guesses import settings from the first ten lines if none are set, skips oversized
 * files on its first call, and hands the read to a background Loader. The Loader rebuilds the
 * attribute lists, map and container from the settings and parses every line; a parsing error
 * dialog can make it restart or abort. finishedLoading then registers the provider once and raises
 * the version that consumers poll. A copy-on-write list of coordinate infos is kept beside the
 * data.
 */
package com.welrania.via.extensions.xyPlotter.data;

import com.welrania.utils.data.FilePositionReporter;
import com.welrania.utils.data.IOUtils;
import com.welrania.via.ViaBackgroundWorker;
import com.welrania.via.ViaModel;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.FileBasedDataset;
import com.welrania.via.data.xyt.XytAttribute;
import com.welrania.via.data.xyt.XytContainer;
import com.welrania.via.data.xyt.XytDoubleAttribute;
import com.welrania.via.data.xyt.XytFloatAttribute;
import com.welrania.via.data.xyt.XytItem;
import com.welrania.via.data.xyt.XytItemBuilder;
import com.welrania.via.data.xyt.XytStringAttribute;
import com.welrania.via.io.DataReader;
import com.welrania.via.io.DataWriter;
import com.welrania.via.utils.DataUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class XyDataset extends FileBasedDataset {
    private static final Logger log = LogManager.getLogger(XyDataset.class);

    private final DataParser parser;
    private final ViaModel model;

    /**
     * attributeNames and attributeTypes are parallel lists with one entry per created attribute in
     * column order; the Loader and the builder append to both together, so index i in one matches
     * index i in the other, and getAttributeIndex relies on that.
     */
    final List<String> attributeNames = new ArrayList<String>();
    final List<Class<?>> attributeTypes = new ArrayList<Class<?>>();
    final XytContainer dataContainer = new XytContainer();
    /**
     * Maps column name to its container attribute in insertion order; if two columns share a name,
     * the later one replaces the map entry while both lists keep two entries.
     */
    final Map<String, XytAttribute> attributes = new LinkedHashMap<String, XytAttribute>();

    private final SettingsPanel settingsPanel;

    /**
     * Null until load guesses it or other code assigns it; the Loader may swap it for a new
     * instance when the x or y column is changed to text.
     */
    ImportDialog.ImportSettings settings = null;
    /**
     * -1 means no load has finished; each finishedLoading adds one, so the first completed load
     * yields 0.
     */
    private int version = -1;
    XyPointDataProvider xyDataProvider = null;
    /**
     * Keeps the provider registered at most once; remove clears it so a later finishedLoading
     * creates and registers a fresh provider.
     */
    private boolean rasterDataProviderRegistered = false;
    private boolean isFirstLoad = true;

    /**
     * Copy-on-write so the background Loader can add or replace the default entry while other
     * threads iterate over the list.
     */
    private List<XyCoordinateInfo> coordinateInfos = new CopyOnWriteArrayList<>();

    public XyDataset(String filename, DataParser parser, ViaModel model) {
        super(filename);
        this.parser = parser;
        this.model = model;
        if(filename == null) { //no filename -> load is not possible so no need for settings window
            settingsPanel = null;
        } else {
            setName(new File(filename).getName());
            settingsPanel = new SettingsPanel(this, model);
        }
    }

    public JPanel getSettingsPanel() {
        return settingsPanel;
    }

    /**
     * Reads at most ten parsed lines with the given charset for settings detection; on an
     * IOException the stack trace is printed and the lines read so far are returned, possibly
     * none.
     */
    String[][] getFirstLines(Charset charset) {
        int lineCnt = 0;
        List<String[]> firstLines = new ArrayList<>();

        try (BufferedReader reader = IOUtils.getBufferedReader(super.filename, charset)) {
            for (String[] parts : parser.getParts(reader)) {
                firstLines.add(parts);
                lineCnt++;
                if(lineCnt >= 10) {
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return firstLines.toArray(new String[firstLines.size()][]);
    }

    /**
     * Requires a dataset made with a filename, since it reads the file and updates the settings
     * panel, which is null otherwise.
     */
    public void load() {
        if(settings == null) {
            // Settings are guessed only once; later calls reuse whatever is stored, including
            // changes made after the guess.
            settings = ImportDialog.guessSettings(getFirstLines(StandardCharsets.UTF_8));
        }

        // The size check guards only the first call: the flag is cleared before the check, so a
        // file skipped here loads when load is called again.
        if(isFirstLoad) {
            isFirstLoad = false;

            File file = new File(super.getFilename());
            long filesize = file.length();
            boolean dontLoad = false;

            if(IOUtils.isFileCompressed(super.getFilename())) {
                // The compressed limit 500*1024*1024 is 524,288,000 bytes; the uncompressed limit
                // 2L*1000*1024*1024 is 2,097,152,000 bytes, computed as a long.
                dontLoad = filesize > 500*1024*1024;
            } else {
                dontLoad = filesize > 2L*1000*1024*1024;
            }

            if(dontLoad) {
                log.info("do not automatically load xy dataset due to file size."+super.getFilename());
                return;
            }
        }


        settingsPanel.busyLabel.setBusy(true);
        settingsPanel.busyLabel.setVisible(true);
        settingsPanel.lblProgress.setText("");
        settingsPanel.lblProgress.setVisible(true);

        // load in an independent background thread
        ViaBackgroundWorker.runIndependentInBackground(new Loader(this));
    }

    /**
     * Unregisters the provider if this dataset registered one; the data container and attributes
     * are left as they are.
     */
    public void remove() {
        if(rasterDataProviderRegistered) {
            model.registry().remove(xyDataProvider);
            rasterDataProviderRegistered = false;
        }
    }

    public List<XyCoordinateInfo> getCoordinateInfos() {
        // Read-only view over the live list, so later changes show through it.
        return Collections.unmodifiableList(coordinateInfos);
    }

    public void addCoordinateInfo(XyCoordinateInfo coordInfo) {
        coordinateInfos.add(coordInfo);
    }

    /**
     * Replaces the first entry with the same uuid; does nothing if no entry matches.
     */
    public void replaceCoordinateInfo(XyCoordinateInfo coordInfo) {
        for(int i=0; i<coordinateInfos.size(); i++) {
            if(coordinateInfos.get(i).uuid.equals(coordInfo.uuid)) {
                coordinateInfos.set(i, coordInfo);
                break;
            }
        }
    }

    public void removeCoordinateInfo(XyCoordinateInfo coordInfo) {
        // Removes the first element equal to the argument, as decided by the element's equals.
        coordinateInfos.remove(coordInfo);
    }

    /**
     * Linear search by uuid returning the first match or null; the Loader uses the id default for
     * the entry built from the import settings.
     */
    public XyCoordinateInfo getCoordinateInfobyId(String uuid) {
        for(XyCoordinateInfo coordInfo : coordinateInfos) {
            if(coordInfo.uuid.equals(uuid)) {
                return coordInfo;
            }
        }
        return null;
    }

    public XyCoordinateInfo getCoordinateInfobyName(String name) {
        for(XyCoordinateInfo coordInfo : coordinateInfos) {
            if(coordInfo.name.equals(name)) {
                return coordInfo;
            }
        }
        return null;
    }

    /**
     * Runs a full parse of the file on a background thread, repeating it when the user changes a
     * column's type from the error dialog.
     */
    private static class Loader implements Runnable {
        private final XyDataset dataset;

        public Loader(XyDataset dataset) {
            this.dataset = dataset;
        }

        @Override
        public void run() {
            boolean abort = false;

            /*
             * restart is set when the user changes an attribute's type
             * to string in the parsing error dialog; loading then
             * starts over with the updated settings.
             */
            boolean restart = false;
            boolean finished = false;

      // Runs once normally; a restart reruns the pass with the changed settings, while abort or a
      // completed pass ends the loop.
      while(restart || (!abort && !finished)) {
        restart = false;

            // Counts start at zero for each pass, so the label set below first shows 0 accepted
            // and 0 ignored lines.
            int acceptedLines = 0;
            int ignoredLines = 0;

            dataset.settingsPanel.busyLabel.setBusy(true);
            dataset.settingsPanel.busyLabel.setVisible(true);
            dataset.settingsPanel.lblProgress.setText("");
            dataset.settingsPanel.lblProgress.setVisible(true);

            // A negative x or y index means no coordinate column was found; the default coordinate
            // info is then left unchanged.
            if(dataset.settings.xColumn >= 0 && dataset.settings.yColumn >= 0) {
                XyCoordinateInfo coordInfo = dataset.getCoordinateInfobyId("default");

                // Keeps the name and crs of an existing default entry while taking the columns
                // from the current settings.
                String name = coordInfo == null ? "default" : coordInfo.name;
                String xName = dataset.settings.columnNames[dataset.settings.xColumn];
                String yName = dataset.settings.columnNames[dataset.settings.yColumn];

                // create new coord info from import settings
                XyCoordinateInfo newDefaultCoordInfo = new XyCoordinateInfo("default",
                        name, xName, yName, coordInfo == null ? null : coordInfo.crs,
                                dataset.settings.xColumn, dataset.settings.yColumn);

                // replace the default coord info with updated one
                if(coordInfo == null) {
                    dataset.addCoordinateInfo(newDefaultCoordInfo);
                } else {
                    dataset.replaceCoordinateInfo(newDefaultCoordInfo);
                }
                dataset.settingsPanel.lblInfo.setText("<html>X column: " + dataset.settings.columnNames[dataset.settings.xColumn] + ", Y column: " + dataset.settings.columnNames[dataset.settings.yColumn] + "<br>accepted lines: " + acceptedLines + ", ignored lines: " + ignoredLines + "</html>");
            }
            else {
                dataset.settingsPanel.lblInfo.setText("<html>Problems detecting x or y column</html>");
            }

            dataset.dataContainer.clear();

            BufferedReader reader = null;
            try {
                FilePositionReporter reporter = new FilePositionReporter(500);
                // Progress is shown with one decimal: position 123456 of 1000000 gives 123.456,
                // rounded to 123, then 12.3%.
                reporter.addObserver((position, fileLength, isOpen) -> {
                    if(isOpen) {
                        dataset.settingsPanel.lblProgress.setText((((int) Math.round((double) position / fileLength * 1000)) / 10.0) + "%");
                    } else {
                        dataset.settingsPanel.lblProgress.setText("");
                    }
                });
                reader = IOUtils.getBufferedReader(dataset.filename, dataset.settings.charset, reporter);
                // Everything is cleared before allocating, so a restarted pass keeps no attributes
                // from the previous settings.
                dataset.attributeNames.clear();
                dataset.attributeTypes.clear();
                dataset.dataContainer.clear();
                dataset.dataContainer.clearAttributes();
                dataset.attributes.clear();

                // first allocate attributes
                List<Integer> attributeIndex = new ArrayList<Integer>();
                List<XytAttribute> attributes = new ArrayList<>();
                for(int i=0;i<dataset.settings.columnNames.length;i++) {
                    // A column becomes an attribute if selected or if it is the x or y column, so
                    // coordinates are kept even when not selected; numeric columns become double
                    // attributes, all others string attributes.
                    if(dataset.settings.selected[i] || (i == dataset.settings.xColumn) || (i == dataset.settings.yColumn)) {
                        dataset.attributeNames.add(dataset.settings.columnNames[i]);
                        dataset.attributeTypes.add(dataset.settings.isNumeric[i] ? Double.class : String.class);
                        XytAttribute o = dataset.settings.isNumeric[i] ? dataset.dataContainer.createDoubleAttribute(dataset.settings.columnNames[i]) : dataset.dataContainer.createStringAttribute(dataset.settings.columnNames[i]);
                        dataset.attributes.put(dataset.settings.columnNames[i], o);
                        attributeIndex.add(i);
                        attributes.add(o);
                    }
                }

                int nOfAttributes = attributeIndex.size();
                int line = 0;

                // Columns for which the user chose to skip further errors; lines with bad values
                // there are dropped without a dialog.
                Set<Integer> skipErrorsForAttributes = new HashSet<>();
                boolean first = true;
                for(String[] parts : dataset.parser.getParts(reader)) {

                    /*
                     * the parser is not aware of the header line,
                     * so it has to be skipped explicitly.
                     */
                    if(first && dataset.settings.firstLineHeader) {
                        first = false;
                        line++;
                        continue;
                    }
                    line++;

                    // Only the x and y columns must be present; other missing columns are filled
                    // below.
                    if(dataset.settings.xColumn >= parts.length || dataset.settings.yColumn >= parts.length) {
                        log.warn("Line does not contain values for x and/or y coordinate. Ignoring line!");
                        ignoredLines++;
                        continue;
                    }

                    // preparse all values so we can ignore a point if necessary when
                    // some value cannot be parsed
                    Object[] values = new Object[nOfAttributes];
                    boolean validLine = true;
                    for(int i=0; i<nOfAttributes; i++) {
                        int index = attributeIndex.get(i);
                        XytAttribute attr = attributes.get(i);
                        String value = null;

                        // A short line leaves value null: string attributes then get an empty
                        // string and numeric ones NaN.
                        if(index < parts.length) {
                            value = parts[index];
                        }

                        if((attr instanceof XytStringAttribute)) {
                            if(value != null) {
                                values[i] = value;
                            } else {
                                values[i] = "";
                            }
                        }

                        try {
                            if(attr instanceof XytDoubleAttribute) {
                                if(value != null && !value.isEmpty()) {
                                    // A NumberFormatException thrown while parsing is handled in
                                    // the catch below.
                                    values[i] = DataUtils.parseTimeOrDouble(value);
                                } else {
                                    values[i] = Double.NaN;
                                }
                            }
                            if(attr instanceof XytFloatAttribute) {
                                if(value != null && !value.isEmpty()) {
                                    values[i] = DataUtils.parseTimeOrFloat(value);
                                } else {
                                    values[i] = Float.NaN;
                                }
                            }
                        } catch(NumberFormatException e) {
                            // if value is null string we treat this as NaN
                            if("null".equalsIgnoreCase(value)
                                    || "<null>".equalsIgnoreCase(value)) {
                                if(attr instanceof XytDoubleAttribute) {
                                    values[i] = Double.NaN;
                                }
                                if(attr instanceof XytFloatAttribute) {
                                    values[i] = Float.NaN;
                                }
                            } else {
                                // ask user how to deal with this point
                                boolean skipAllForAttribute = skipErrorsForAttributes.contains(index);
                                if(!skipAllForAttribute) {
                                    ParsingErrorDialog dialog = new ParsingErrorDialog(line, dataset.attributeNames.get(i), value);
                                    dialog.setVisible(true);

                                    // skipAllForAttribute only records the column; the current
                                    // line is still dropped like any other unparsable one.
                                    switch(dialog.selection) {
                                    case skipAllForAttribute:
                                        skipErrorsForAttributes.add(index);
                                        break;
                                    case changeType:
                                        // The change is written into the shared isNumeric array
                                        // before new settings are built, so the next pass makes
                                        // this column a string attribute.
                                        dataset.settings.isNumeric[index] = false;
                                        // if changed type of x or y we have to update the columns
                                        if(dataset.settings.xColumn == index) {
                                            // Changing x or y to a string needs a new numeric
                                            // column for that axis; findNumericAttribute returns
                                            // -1 when none is left.
                                            dataset.settings = new ImportDialog.ImportSettings(dataset.settings.firstLineHeader
                                                    , dataset.settings.selected
                                                    , dataset.settings.columnNames
                                                    , findNumericAttribute(dataset.settings)
                                                    , dataset.settings.yColumn
                                                    , dataset.settings.isNumeric
                                                    , dataset.settings.charset);
                                        } else if(dataset.settings.yColumn == index) {
                                            dataset.settings = new ImportDialog.ImportSettings(dataset.settings.firstLineHeader
                                                    , dataset.settings.selected
                                                    , dataset.settings.columnNames
                                                    , dataset.settings.xColumn
                                                    , findNumericAttribute(dataset.settings)
                                                    , dataset.settings.isNumeric
                                                    , dataset.settings.charset);
                                        }
                                        // Restart also applies when the changed column is neither
                                        // x nor y; then only the isNumeric entry differs.
                                        restart = true;
                                        break;
                                    case abort:
                                        abort = true;
                                        break;
                                    default:
                                        break;
                                    }
                                }

                                // this line is not usable
                                validLine = false;
                                break;
                            }
                        }
                    }

                    // Stops reading at once; the finally block then discards the partial data.
                    if(restart || abort) {
                        break;
                    }

                    if(!validLine) {
                        ignoredLines++;
                        continue;
                    } else {
                        acceptedLines++;
                    }

                    // Items are added only for fully parsed lines, so each item gets a value for
                    // every attribute.
                    XytItemBuilder builder = dataset.dataContainer.addItem();

                    // Values are stored by attribute type; this loader creates only double and
                    // string attributes.
                    for(int i=0;i<nOfAttributes;i++) {
                        XytAttribute attr = attributes.get(i);
                        if(attr instanceof XytStringAttribute) {
                            XytStringAttribute strAttr = (XytStringAttribute) attr;
                            builder.with(strAttr, (String) values[i]);
                        } else if(attr instanceof XytDoubleAttribute) {
                            XytDoubleAttribute dAttr = (XytDoubleAttribute) attr;
                            builder.with(dAttr, (double) values[i]);
                        } else if(attr instanceof XytFloatAttribute) {
                            XytFloatAttribute fAttr = (XytFloatAttribute) attr;
                            builder.with(fAttr, (float) values[i]);
                        }
                    }
                }
                // Reached also after a break for restart or abort, before the finally block clears
                // the data.
                dataset.finishedLoading();
            } catch (IOException e) {
                // The finally block still runs and marks the pass finished, so the exception ends
                // the loop and leaves run.
                throw new RuntimeException(e);
            } finally {
                if(reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        log.error("Could not close reader.", e);
                    }
                }

                // reset variables and free memory again
                if(abort || restart) {
                    acceptedLines = 0;
                    ignoredLines = 0;
                    dataset.attributeNames.clear();
                    dataset.attributeTypes.clear();
                    dataset.dataContainer.clear();
                    dataset.dataContainer.clearAttributes(); // free attribute initialization memory
                    dataset.attributes.clear();
                } else {
                    finished = true;
                }

                // The label is refreshed with the final counts; after abort or restart they were
                // reset to 0.
                if(dataset.settings.xColumn >= 0 && dataset.settings.yColumn >= 0) {
                    dataset.settingsPanel.lblInfo.setText("<html>X column: " + dataset.settings.columnNames[dataset.settings.xColumn] + ", Y column: " + dataset.settings.columnNames[dataset.settings.yColumn] + "<br>accepted lines: " + acceptedLines + ", ignored lines: " + ignoredLines + "</html>");
                }
                dataset.settingsPanel.busyLabel.setVisible(false);
                dataset.settingsPanel.busyLabel.setBusy(false);
                dataset.settingsPanel.lblProgress.setVisible(false);
                // A redraw is requested after every pass, including aborted ones, so views drop
                // points that were cleared.
                dataset.model.requestRedraw();
            }
      } //end while
        }

        /**
         * Returns the first numeric column that is neither the current x nor y column, or -1; the
         * changed column is already non-numeric and so never chosen.
         */
        private int findNumericAttribute(ImportDialog.ImportSettings settings) {
            for(int i=0; i<settings.isNumeric.length; i++) {
                if(settings.isNumeric[i]
                        && i != settings.xColumn
                        && i != settings.yColumn) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * Called at the end of each loader pass and by the builder's finish; it takes the container's
     * write lock, creates and registers the provider only while none is registered, then raises
     * the version.
     */
    void finishedLoading() {
        dataContainer.writeLock();

        if(!rasterDataProviderRegistered) {
            xyDataProvider = new XyPointDataProvider(this);
            model.registry().register(xyDataProvider);
            rasterDataProviderRegistered = true;
        }
        // raised last: a layer seeing the new version reads the points through the provider
        version++;
    }

    public int getDataVersion() {
        return version;
    }

    /**
     * Always writes in the version 2 format, while getDataReader still accepts version 1 data.
     */
    public DataWriter getDataWriter() {
        return new XyIO.XyDataWriterV2(this);
    }

    @Override
    public DataReader getDataReader(long writerVersion) {
        if(writerVersion == 1L) {
            return new XyIO.XyDataReaderV1(this);
        } else if(writerVersion == 2L) {
            return new XyIO.XyDataReaderV2(model, this);
        } else {
            return super.getDataReader(writerVersion);
        }
    }

    public Class<? extends Dataset> getCharacteristicClass() {
        // this base class is serialized to disk, so its class should never be changed
        return XyDataset.class;
    }

    /**
     * Empty until the first finishedLoading creates the provider; afterwards the provider supplies
     * the points for the given coordinate info.
     */
    public Iterable<XyDataPoint> allPoints(XyCoordinateInfo coordinate) {
        if(xyDataProvider == null) {
            return Collections.emptyList();
        } else {
            return xyDataProvider.getDataPoints(coordinate);
        }
    }

    /**
     * Both names must refer to double attributes or the cast fails; an unknown name passes a null
     * attribute, since the map returns null for it.
     */
    public XyDataPoint getPoint(int index, String xAttributeName, String yAttributeName) {
        XytItem item = dataContainer.getItem(index);
        return new XyDataPoint(item,
                (XytDoubleAttribute) attributes.get(xAttributeName),
                (XytDoubleAttribute) attributes.get(yAttributeName),
                this);
    }

    public int size() {
        // The container's long size is narrowed to int.
        return (int) dataContainer.size();
    }

    /**
     * Returns the internal list itself, not a copy, so a later load changes what the caller holds.
     */
    public List<String> getAttributeNames() {
        return attributeNames;
    }

    public List<Class<?>> getAttributeTypes() {
        return attributeTypes;
    }

    /**
     * Position of the first matching name or -1; since the lists are parallel, the same index
     * selects the type in attributeTypes.
     */
    public int getAttributeIndex(String name) {
        int cnt = 0;
        for(String s : attributeNames) {
            if(s.equals(name)) {
                return cnt;
            }
            cnt++;
        }
        return -1;
    }
}
