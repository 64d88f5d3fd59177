package com.welrania.via.layers.labels.attributes;

import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.data.attributes.NumericValueListener;
import com.welrania.via.layers.labels.LabelLayer;
import com.welrania.via.layers.labels.data.Label;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;

import gnu.trove.iterator.TDoubleIterator;
import gnu.trove.map.TObjectDoubleMap;

import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;

public class NumericLabelAttributeImpl extends AbstractAttribute implements NumericLabelAttribute {
    
    private final LabelLayer layer;
    private final ToDoubleFunction<Label> valueProvider;
    private final Consumer<NumericValueListener> listValues;
    /**
     * Not final because setName can rename the attribute.
     */
    private String attributeName;
    
    public NumericLabelAttributeImpl(AttributeFactory factory, String key, LabelLayer layer, String name, ToDoubleFunction<Label> valueProvider, Consumer<NumericValueListener> listValues) {
        super(factory, key);
        this.layer = layer;
        this.attributeName = name;
        this.valueProvider = valueProvider;
        this.listValues = listValues;
    }
    
    @Override
    public double getValue(Id objectId, float time) {
        // The label comes from the layer by id, so the result depends only on the id and not on
        // time.
        return valueProvider.applyAsDouble(layer.getLabel(objectId));
    }

    @Override
    public void listValues(NumericValueListener listener) {
        this.listValues.accept(listener);
    }

    @Override
    public NumericFloatMapping getDefaultFloatMapping() {
        NumericFloatMapping ramps = new NumericFloatMapping();
        ramps.addMapping(0.0, 1.0f);
        ramps.addMapping(10.0, 3.0f);
        return ramps;
    }

    @Override
    public NumericColorMapping getDefaultColorRamp() {
        NumericColorMapping ramp = new NumericColorMapping();
        ramp.addColor(0.0, 0xffff0000);
        ramp.addColor(10.0, 0xff00ff00);
        return ramp;
    }

    @Override
    public boolean hasNewData(float newTime) {
        // Always false, because the values do not depend on time.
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
    public double getValue(Label label) {
        return valueProvider.applyAsDouble(label);
    }
    
    /**
     * The supplier is called on every listing, so the current set of labels is used each time.
     */
    public static Consumer<NumericValueListener> fromMap(Supplier<Map<Id, Label>> labelSupplier, ToDoubleFunction<Label> valueFunction) {
        return (listener) -> {
            for (Label label : labelSupplier.get().values()) {
                if (!listener.addValue(valueFunction.applyAsDouble(label), 1)) {
                    break;
                }
            }
        };
    }
    
    public static Consumer<NumericValueListener> fromTMap(TObjectDoubleMap<Id> labelValueMap) {
        return (listener) -> {
            // Trove's primitive iterator returns plain doubles, so no boxing happens while values
            // are reported.
            TDoubleIterator valueIterator = labelValueMap.valueCollection().iterator();
            while (valueIterator.hasNext()) {
                // Each value is reported with count 1; a false return from the listener stops the
                // iteration early.
                if (!listener.addValue(valueIterator.next(), 1)) {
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
