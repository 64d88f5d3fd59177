/*
 * Lets the user pick an attribute file and loads its attributes on a separate thread, passing each
 * one to the AttributeHandler. perform stores the directory and filter under "loadAttributes" keys
 * and dispatches on the filter id. Object Attributes XML is parsed in full, and each distinct
 * attribute name becomes one numeric or discrete attribute. Tab- or comma/semicolon-separated text
 * is sampled (up to 20 rows) to guess the columns. A dialog then picks the id column and the
 * attributes, and the file is read again in full into a shared ObjectAttributes.
 */
package com.welrania.via.data.attributeLoader;

import com.welrania.utils.UncheckedIOException;
import com.welrania.utils.data.DoubleUtils;
import com.welrania.utils.data.FileTypeGuesser;
import com.welrania.utils.data.csv.CsvReader;
import com.welrania.utils.data.csv.CsvUtils;
import com.welrania.utils.data.objectAttributes.ObjectAttributes;
import com.welrania.utils.data.objectAttributes.ObjectAttributesXmlReader;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.ViaModel;
import com.welrania.via.data.FileType;
import com.welrania.via.data.attributefactories.filebased.FilebasedAttributeFactory;
import com.welrania.via.gui.ViaFileChooser;
import com.welrania.via.gui.setupdialog.panels.attributes.AttributeImportChooser;
import com.welrania.via.utils.DataUtils;
import com.welrania.via.utils.TableDataFormatGuesser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AttributeLoader {

    private final ViaModel model;
    private final AttributeHandler handler;

    public AttributeLoader(ViaModel model, AttributeHandler handler) {
        this.model = model;
        this.handler = handler;
    }

    public void perform() {
        ViaFileChooser fileChooser = new ViaFileChooser();

        String dir = model.getPreferences().getRecentPath("loadAttributes");
        if (dir != null && new File(dir).exists()) {
            fileChooser.setInitialDirectory(new File(dir));
        }
        fileChooser.setSupportedCompressions(ViaFileChooser.DEFAULT_COMRESSIONS);
        fileChooser.addFileFilter("oa", "MATSim Object Attributes, *.xml", "*.xml");
        fileChooser.addFileFilter("txt", "Tab-separated text file, *.txt", "*.txt", "*.tab", "*.tsv");
        fileChooser.addFileFilter("csv", "Comma-separated text file, *.csv", "*.csv");

        // The last used filter id, if one was stored, is preselected in the dialog.
        if (model.getPreferences().getRecentPath("loadAttributes:filter") != null) {
            fileChooser.setInitialFileFilter(model.getPreferences().getRecentPath("loadAttributes:filter"));
        }

        File f = fileChooser.openFile();
        if (f != null) {
            // The filter id picked in the dialog ("oa", "txt" or "csv"), not the file's extension,
            // decides how the file is parsed.
            String ff = fileChooser.getSelectedFileFilter();
            model.getPreferences().setRecentPath("loadAttributes", f.getParent());
            model.getPreferences().setRecentPath("loadAttributes:filter", ff);
            loadAttributesFromFile(f.getAbsolutePath(), ff);

        }
    }

    /**
     * Any other filter id, including none, loads nothing, though the handler is still told that
     * loading started and stopped.
     */
    private void loadAttributesFromFile(final String filename, final String filter) {
        // Loading runs off the calling thread; startLoading and stopLoading always bracket it,
        // even when loading fails.
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.startLoading();
                try {
                    if ("oa".equals(filter)) {
                        loadObjectAttributes(filename);
                    } else if ("txt".equals(filter)) {
                        loadText(filename);
                    } else if ("csv".equals(filter)) {
                        loadCsv(filename);
                    }
                } finally {
                    handler.stopLoading();
                }
            }
        }, "NetworkAttributeLoader").start();
    }

    /**
     * The whole XML is parsed before any attribute is reported, so a parse error, which arrives as
     * UncheckedIOException and is printed, reports nothing.
     */
    private void loadObjectAttributes(String filename) {
        ObjectAttributes oa = new ObjectAttributes();
        FilebasedAttributeFactory factory = model.registry().find(FilebasedAttributeFactory.class);
        try {
            new ObjectAttributesXmlReader(oa).parse(filename);

            Set<String> foundAttributes = new HashSet<>();
            // Object ids are scanned in the order getObjectIds yields them, so an attribute's type
            // is judged from the first object that has it.
            for (String id : oa.getObjectIds()) {
                for (String attribute : oa.getAttributes(id).keySet()) {
                    if (!foundAttributes.contains(attribute)) {
                        // must check first, otherwise we get duplicate entries in the list!
                        foundAttributes.add(attribute);
                        Object o = oa.getAttribute(id, attribute);
                        // For example, if that first value is a number, the attribute is numeric
                        // even if later objects hold text.
                        if (DoubleUtils.isDoubleCompatible(o)) {
                            handler.handleLoadedAttribute(factory.createNumericAttribute(oa, attribute));
                        } else {
                            handler.handleLoadedAttribute(factory.createDiscreteAttribute(oa, attribute));
                        }
                    }
                }
            }
        } catch (UncheckedIOException e) {
            e.printStackTrace();
        }
    }

    private void loadText(String filename) {
        try {
            CsvReader reader = new CsvReader(filename);
            // Tab-separated files use a fixed separator instead of guessing one.
            char separator = '\t';
            reader.setFieldSeparator(separator);
            List<String[]> firstRows = new ArrayList<>();
            // At most 20 records are sampled for format guessing; the reader is then closed and
            // the file is read again from the start later.
            for (int i = 0; i < 20; i++) {
                String[] row = reader.readRecord();
                if (row == null) break;
                firstRows.add(row);
            }

            reader.close();

            loadCsv(filename, separator, firstRows);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void loadCsv(String filename) {
        // get file type
        try {
            FileTypeGuesser guesser = new FileTypeGuesser(filename);
            FileType info = new FileType(filename, guesser.isXml(), guesser.getXmlSystemId(), guesser.getXmlRootElement());

            // get the first lines
            String[] lines = info.getFirstLines();

            // create a csv reader, and try to find out what the proper separator is
            CsvReader reader = new CsvReader(filename);
            // Semicolon when CsvUtils judges the first lines likely semicolon-separated, comma
            // otherwise.
            char separator = CsvUtils.isLikelySemicolonSeparated(lines) ? ';' : ',';
            reader.setFieldSeparator(separator);

            List<String[]> firstRows = new ArrayList<>();
            for (int i = 0; i < 20; i++) {
                String[] row = reader.readRecord();
                if (row == null) break;
                firstRows.add(row);
            }

            reader.close();

            loadCsv(filename, separator, firstRows);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void loadCsv(String filename, char separator, List<String[]> firstRows) throws FileNotFoundException, IOException {
        // Column count, names, numeric types and whether the first row is a header are all guessed
        // from the sampled rows only.
        TableDataFormatGuesser data = TableDataFormatGuesser.guess(firstRows.toArray(new String[firstRows.size()][]));
        String[] headers = new String[data.getColumnCount()];
        for (int i = 0; i < headers.length; i++) {
            headers[i] = data.getColumnName(i);
        }

        // Open a dialog with AttributeImportChooser to select the attributes to load and the id column.
        AttributeImportChooser chooser = new AttributeImportChooser(null, handler.getMainIdName(), headers);
        SwingUtils.centerFrameOnScreen(chooser);
        chooser.setVisible(true);

        int idIdx = chooser.getIdAttributeIndex();
        Set<String> selectedAttributes = chooser.getSelectedAttributes();

        // The id column is never loaded as an attribute, even if it was also selected.
        if (idIdx >= 0)
            selectedAttributes.remove(headers[idIdx]);

        // Nothing is loaded when no id column was chosen (negative index) or no attribute remains
        // after removing the id.
        if (idIdx >= 0 && selectedAttributes != null && !selectedAttributes.isEmpty()) {
            loadCsv(filename, separator, data, idIdx, selectedAttributes);
        }

    }

    /**
     * Reads the whole file again with the same separator, skipping the first row only if the
     * guesser judged it a header.
     */
    private void loadCsv(String filename, char separator, TableDataFormatGuesser data, int idIdx, Set<String> attributesToLoad) throws IOException {
        ObjectAttributes oa = new ObjectAttributes();
        FilebasedAttributeFactory factory = model.registry().find(FilebasedAttributeFactory.class);

        // read all attributes
        CsvReader reader = new CsvReader(filename);
        reader.setFieldSeparator(separator);
        if (data.isFirstLineContainingHeader()) {
            reader.readHeader();
        }

        String[] row = null;
        int attrCount = data.getColumnCount();

        String[] names = new String[attrCount];
        for (int i = 0; i < attrCount; i++) {
            names[i] = data.getColumnName(i);
        }

        // start loading the attributes from the file
        for (int i = 0; i < attrCount; i++) {
            if (i != idIdx && attributesToLoad.contains(names[i])) {
                if (data.isColumnNumeric(i)) {
                    handler.handleLoadedAttribute(factory.createNumericAttribute(oa, names[i]));
                } else {
                    handler.handleLoadedAttribute(factory.createDiscreteAttribute(oa, names[i]));
                }
            }
        }

        while ((row = reader.readRecord()) != null) {
            String id = row[idIdx];
            for (int i = 0; i < attrCount; i++) {
                if (i != idIdx) {
                    // Rows shorter than the header skip their missing columns instead of storing a
                    // value for them.
                    if (i < row.length && attributesToLoad.contains(names[i])) {
                        if (data.isColumnNumeric(i)) {
                            // A numeric cell that DataUtils.parseTimeOrDouble cannot parse is
                            // stored as null rather than stopping the load.
                            Double val = null;

                            try {
                                val = DataUtils.parseTimeOrDouble(row[i]);
                            } catch (NumberFormatException e) {
                                // ignore value
                            }
                            oa.putAttribute(id, names[i], val);
                        } else {
                            // Discrete columns keep the raw cell text.
                            oa.putAttribute(id, names[i], row[i]);
                        }
                    }
                }
            }
        }

        reader.close();
    }

}
