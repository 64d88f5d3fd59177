/*
 * Text-valued label attribute built from two functions: one reads a value from a Label, the other
 * reports values to a DiscreteValueListener. Lookups by id first ask the layer for the Label and
 * ignore the time argument. The static fromMap helpers build the reporting function, either from
 * the labels current at call time or from an id-to-value map. Each value is reported with count 1
 * until the listener returns false. The default mappings each hold a single "*" entry, with 1.0
 * for floats and opaque red for color.
 */
package com.welrania.via.layers.labels.attributes;

import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.data.attributes.DiscreteValueListener;
import com.welrania.via.layers.labels.LabelLayer;
import com.welrania.via.layers.labels.data.Label;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;

import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class DiscreteLabelAttributeImpl extends AbstractAttribute implements DiscreteLabelAttribute {

    private final LabelLayer layer;
    private final Function<Label, String> valueProvider;
    private final Consumer<DiscreteValueListener> listValues;
    /**
     * Not final because setName can rename the attribute.
     */
    private String attributeName;
    
    public DiscreteLabelAttributeImpl(AttributeFactory factory, String key, LabelLayer layer, String name, Function<Label, String> valueProvider, Consumer<DiscreteValueListener> listValues) {
        super(factory, key);
        this.layer = layer;
        this.attributeName = name;
        this.valueProvider = valueProvider;
        this.listValues = listValues;
    }
    
    @Override
    public String getValue(Id objectId, float time) {
        return valueProvider.apply(layer.getLabel(objectId));
    }

    @Override
    public void listValues(DiscreteValueListener listener) {
        listValues.accept(listener);
    }

    @Override
    public DiscreteFloatMapping getDefaultFloatMapping() {
        DiscreteFloatMapping ramps = new DiscreteFloatMapping();
        ramps.addMapping("*", 1.0f);
        return ramps;
    }

    @Override
    public DiscreteColorMapping getDefaultColorRules() {
        DiscreteColorMapping ramps = new DiscreteColorMapping();
        ramps.addMapping("*", 0xffff0000);
        return ramps;
    }

    @Override
    public boolean hasNewData(float newTime) {
        // Values are read from the labels with no time involved, so there is never new data for a
        // later time.
        return false;
    }

    @Override
    public String getName() {
        return attributeName;
    }

    @Override
    public void setName(String name) {
        attributeName = name;
    }

    @Override
    public String getValue(Label label) {
        return valueProvider.apply(label);
    }
    
    /**
     * The supplier is called on every listing, so labels added after construction are included.
     */
    public static Consumer<DiscreteValueListener> fromMap(Supplier<Map<Id, Label>> labelSupplier, Function<Label, String> valueFunction) {
        return (listener) -> {
            for (Label label : labelSupplier.get().values()) {
                // Duplicate values are reported separately, each with count 1; a false return from
                // the listener ends the listing early.
                if (!listener.addValue(valueFunction.apply(label), 1)) {
                    break;
                }
            }
        };
    }
    
    /**
     * The lambda iterates the map passed in, so later changes to that map appear in later
     * listings.
     */
    public static Consumer<DiscreteValueListener> fromMap(Map<Id, String> labelValueMap) {
       return (listener) -> {
          for (String value : labelValueMap.values()) {
             if (!listener.addValue(value, 1)) {
                break;
             }
          }
       };
    }

    @Override
    public void remove() {
        // do nothing
    }
}
