/*
 * Adapts a general discrete attribute so it can serve as a link attribute, passing every call on
 * to the wrapped attribute unchanged. The only link-specific method reduces a link to its id, so
 * lookups by link and by id agree. The wrapper holds no state of its own: time updates, value
 * lists, removal and saving all act on the wrapped attribute, and two wrappers around the same
 * attribute share its data.
 */
package com.welrania.via.layers.network.linkattributes;

import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.DiscreteValueListener;
import com.welrania.via.layers.network.Link;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Exposes a general discrete attribute as a link attribute.
 * <p/>
 * Link values are looked up in the wrapped attribute by the link's ID.
 */
public class DiscreteLinkAttributeWrapper implements DiscreteLinkAttribute {
	
	/**
	 * Every method dereferences this field and the constructor does not check it, so a null
	 * attribute only fails, with NullPointerException, at the first call.
	 */
	private final DiscreteAttribute delegate;
	
	public DiscreteLinkAttributeWrapper(DiscreteAttribute delegate)
	{
		this.delegate = delegate;
	}
	
	@Override
	public String getName() {
	    return delegate.getName();
	}
	
	@Override
	public String getUUID() {
	    return delegate.getUUID();
	}
	
	@Override
	public AttributeFactory getFactory() {
	    return delegate.getFactory();
	}
	
	@Override
	public boolean hasNewData(float newTime) {
	    return delegate.hasNewData(newTime);
	}
	
	@Override
	public String getValue(Link link, float time) {
		// Values are keyed by link ID, so a link and its ID give the same result.
		return delegate.getValue(link.getId(), time);
	}
	
	@Override
	public String getValue(Id id, float time) {
		return delegate.getValue(id, time);
	}
	
	@Override
	public void listValues(DiscreteValueListener listener) {
		delegate.listValues(listener);
	}
	
	@Override
	public float getMinTime() {
		return delegate.getMinTime();
	}
	
	@Override
	public float getMaxTime() {
		return delegate.getMaxTime();
	}
	
	@Override
	public DiscreteColorMapping getDefaultColorRules() {
		return delegate.getDefaultColorRules();
	}
	
	@Override
	public DiscreteFloatMapping getDefaultFloatMapping() {
		return delegate.getDefaultFloatMapping();
	}
	
	/**
	 * Acts on the wrapped attribute itself, so the removal also affects any other holder of that
	 * attribute.
	 */
	@Override
	public void remove() {
		delegate.remove();
	}
	
	/**
	 * The vehicle ids are passed on untouched, so what is written is exactly what the wrapped
	 * attribute writes.
	 */
	@Override
	public void save(DataOutputStream out, List<Id> vehicleIds) throws IOException {
		delegate.save(out, vehicleIds);
	}
}
