package com.welrania.via.layers.labels.data;

import com.welrania.utils.data.Id;
import com.welrania.via.data.Dataset;
import com.welrania.via.io.DataReader;
import com.welrania.via.io.DataWriter;
import com.welrania.via.scripting.ScriptContext;
import com.welrania.via.scripting.ScriptDataset;

import gnu.trove.map.hash.TObjectDoubleHashMap;

import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.JPanel;

/**
 * Holds labels plus named numeric and discrete attributes keyed by label id. Attribute names are
 * shared between both kinds, so one name is numeric or discrete, never both.
 */
public class LabelDataset implements Dataset {

    public static final String xAttributeName = "x";
    public static final String yAttributeName = "y";
    public static final String valueAttributeName = "value";

    /**
     * Public and mutable; changing it only affects numeric attribute maps created afterwards,
     * because each map captures the value on construction.
     */
    public static double defaultNumericValue = Double.NaN;
    public static String defaultDiscreteValue = "";

    private final Map<Id, Label> labels; // id to label (using a LinkedHash reflects the order in which a label was added)

    private final Set<String> attributeNames; // unique names of all discrete and numeric attributes
    private final Map<String, TObjectDoubleHashMap<Id>> numericAttributes; // name to id to numeric attribute value
    private final Map<String, Map<Id, String>> discreteAttributes; // name to id to discrete attribute value

    /**
     * Starts at -1 and is never changed by the code here, so getDataVersion always reports -1.
     */
    private int version; // version of the data
    /**
     * Only advanced by createLabel(double, double, String), which skips ids the dataset already
     * holds, such as those of labels loaded from a stream.
     */
    private long idCnt; // internal counter to create unique label IDs

    public LabelDataset() {
        this.labels = new LinkedHashMap<>();
        this.attributeNames = new LinkedHashSet<>();
        this.numericAttributes = new HashMap<>();
        this.discreteAttributes = new HashMap<>();
        this.version = -1;
        this.idCnt = 0;
    }

    /**
     * Retrieve a specific label.
     * @param id label id
     * @return label with passed id, or null if it does not exist
     */
    public Label getLabel(Id id) {
        return labels.get(id);
    }

    /**
     * Return all labels.
     * @return map of label IDs to labels
     */
    public Map<Id, Label> getLabels() {
        // The live map is returned, so callers that modify it change the dataset directly.
        return labels;
    }

    /**
     * Create a label instance.
     * <p>
     * The created label is <em>not</em> added to the dataset. No ID is generated.
     * Used when reading labels from a stream.
     * </p>
     * @param id label ID
     * @param x label x location
     * @param y label y location
     * @param value label text
     * @return label instance
     */
    Label createLabel(Id id, double x, double y, String value) {
        // Package-private so that only the reader can create labels with arbitrary ids.
        return new Label(id, x, y, value);
    }

    /**
     * Create a new label object with a unique ID.
     * <p>
     * After creation, {@link #addLabel(Label)} must be called in order to add the label to the dataset.
     * </p>
     * @param x label x location
     * @param y label y location
     * @param value label text
     * @return label instance
     */
    public Label createLabel(double x, double y, String value) {
        // Post-increment: the first free id from 0 on, then the next free one, and so on.
        Id id;
        do { id = Id.create(idCnt++); } while (labels.containsKey(id));
        return new Label(id, x, y, value);
    }

    /**
     * Add the passed label to the dataset.
     * <p>
     * Labels should only be created by {@link #createLabel(double, double, String)} in order to ensure ID uniqueness.
     * </p>
     * <p>
     * This is also the method to call when loading data from disk.
     * </p>
     * @param label label object
     */
    public void addLabel(Label label) {
        // A label with an id already present replaces the earlier one but keeps its original
        // insertion position in the linked map.
        labels.put(label.getId(), label);
    }

    /**
     * Remove the passed label from the dataset.
     * @param label label object
     */
    public void removeLabel(Label label) {
        // Attribute values stored for the label's id are removed as well.
        labels.remove(label.getId());
        for (TObjectDoubleHashMap<Id> map : numericAttributes.values()) {
            map.remove(label.getId());
        }
        for (Map<Id, String> map : discreteAttributes.values()) {
            map.remove(label.getId());
        }
    }

    /**
     * Retrieve all attribute names.
     * @return set of attribute names
     */
    public Set<String> getAttributeNames() {
        return attributeNames;
    }

    /**
     * Add a numeric attribute to the dataset.
     * <p>
     * Returns the newly created hash map to store values in. Returns
     * <code>null</code> if the hash map was not created, e.g. because
     * an attribute with the same name already exists.
     * </p>
     * @param attributeName unique attribute name
     * @return hash map for attribute values
     */
    public TObjectDoubleHashMap<Id> addNumericAttribute(String attributeName) {
        // The add doubles as the uniqueness check: it fails if the name is taken by either a
        // numeric or a discrete attribute.
        if (attributeNames.add(attributeName)) {
            // The trove map returns defaultNumericValue (NaN by default) for ids without a value,
            // so a missing value reads as NaN instead of 0.
            TObjectDoubleHashMap<Id> map = new TObjectDoubleHashMap<>(10, 0.5f, defaultNumericValue);
            numericAttributes.put(attributeName, map);
            return map;
        }
        else {
            return null;
        }
    }

    /**
     * Remove a numeric attribute from the dataset.
     * @param attributeName attribute name
     */
    public void removeNumericAttribute(String attributeName) {
        // The name is dropped only if it belonged to a numeric attribute, so this cannot remove a
        // discrete attribute of the same name.
        if (numericAttributes.remove(attributeName) != null) {
            attributeNames.remove(attributeName);
        }
    }

    /**
     * Retrieve numeric attribute values for a given attribute.
     * @param attributeName attribute name
     * @return map of IDs to double values; null if attribute does not exist
     */
    public TObjectDoubleHashMap<Id> getNumericAttributeValues(String attributeName) {
        return numericAttributes.get(attributeName);
    }

    /**
     * Add a discrete attribute to the dataset.
     * <p>
     * Returns the newly created hash map to store values in. Returns
     * <code>null</code> if the hash map was not created, e.g. because
     * an attribute with the same name already exists.
     * </p>
     * @param attributeName unique attribute name
     * @return hash map for attribute values
     */
    public Map<Id, String> addDiscreteAttribute(String attributeName) {
        if (attributeNames.add(attributeName)) {
            Map<Id, String> map = new HashMap<>();
            discreteAttributes.put(attributeName, map);
            return map;
        }
        else {
            return null;
        }
    }

    /**
     * Remove a discrete attribute from the dataset.
     * @param attributeName attribute name
     */
    public void removeDiscreteAttribute(String attributeName) {
        // The name is dropped only if it belonged to a discrete attribute, so this cannot remove a
        // numeric attribute of the same name.
        if (discreteAttributes.remove(attributeName) != null) {
            attributeNames.remove(attributeName);
        }
    }

    /**
     * Retrieve discrete attribute values for a given attribute.
     * @param attributeName attribute name
     * @return map of IDs to value names; null if attribute does not exist
     */
    public Map<Id, String> getDiscreteAttributeValues(String attributeName) {
        return discreteAttributes.get(attributeName);
    }

    /**
     * Rename a discrete or numeric attribute of the dataset; its values stay with it. Nothing is
     * renamed if the new name is already taken (or the same).
     * @param attributeName attribute name
     * @param newName new unique attribute name
     */
    public void renameAttribute(String attributeName, String newName) {
        if (!attributeNames.contains(newName) && attributeNames.remove(attributeName)) {
            attributeNames.add(newName);
            if (numericAttributes.containsKey(attributeName)) {
                numericAttributes.put(newName, numericAttributes.remove(attributeName));
            }
            if (discreteAttributes.containsKey(attributeName)) {
                discreteAttributes.put(newName, discreteAttributes.remove(attributeName));
            }
        }
    }

    public int getDataVersion() {
        return version;
    }

    @Override
    public DataWriter getDataWriter() {
        return new LabelDatasetIO.DataWriter_V1(this);
    }

    @Override
    public DataReader getDataReader(long version) {
        // Only version 1 is readable; other versions yield null.
        if (version == 1L) {
            return new LabelDatasetIO.DataReader_V1(this);
        }
        else {
            return null;
        }
    }

    @Override
    public String getName() {
        return "Labels";
    }

    @Override
    public void setName(String name) {
        // name is fixed
    }

    public String getDescription() {
        return null;
    }

    @Override
    public Class<? extends Dataset> getCharacteristicClass() {
        return LabelDataset.class;
    }

    @Override
    public void load() {
        // nothing to load
    }

    @Override
    public void remove() {
        // nothing to do
    }

    public JPanel getSettingsPanel() {
        return null;
    }

    public ScriptDataset getScriptingDataset(ScriptContext context) {
        return new ScriptDataset(this, context);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        // no property change events are fired
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        // no property change events are fired
    }

}
