/*
 * Saves and loads indirect shape attributes, each of which pairs a shape id column with an
 * attribute from another factory. A record starts with a boolean that says whether an indirect
 * attribute follows. If one does, the record holds the id column name, then the count and text of
 * the distinct id values in the layer's shapes, then the delegate factory's key, and last whatever
 * the delegate factory writes for those ids. Load reads these back in the same order, finds the
 * delegate factory on the layer by its key, and wraps the result in the discrete or numeric
 * wrapper.
 */
package com.welrania.via.extensions.shapeFile.layer.attributes;

import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.extensions.shapeFile.data.Shape;
import com.welrania.via.extensions.shapeFile.layer.ShapeFileLayer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IndirectAttributeFactory implements AttributeFactory {
	
	private static final Logger log = LogManager.getLogger(IndirectAttributeFactory.class);

	private final ShapeFileLayer layer;
	
	public IndirectAttributeFactory(ShapeFileLayer layer) {
		this.layer = layer;
	}

	public String getName() {
		return "Indirect Shape Attributes";
	}
	
	@Override
	public String getKey() {
		return "indirectShapes";
	}

	public JPanel getSettingsPanel(AttributesManager<?> manager) {
		return null;
	}
	
	@Override
	public void save(Attribute attribute, DataOutputStream out, List<Id> ids) throws IOException {
		if (attribute instanceof DiscreteIndirectShapeAttribute) {
			DiscreteIndirectShapeAttribute attr = (DiscreteIndirectShapeAttribute)attribute;
			out.writeBoolean(true);
			String idAttribute = attr.getIdAttribute();
			out.writeUTF(idAttribute);
			// The TreeSet drops duplicates and sorts by text; for example, shape values 7, 7.0 and
			// 10 give the two ids "10" and "7", in that order. Shapes with no value are skipped.
			Set<String> indirectIdValues = new TreeSet<String>();
			for (Shape shape : layer.getShapes().getAllShapes()) {
				Object val = shape.getAttribute(idAttribute);
				if (val != null) {
					// The ids as getValue looks them up, so a value stored as 42.0 is saved as "42".
					indirectIdValues.add(lookupId(val));
				}
			}
			out.writeInt(indirectIdValues.size());
			List<Id> indirectIds = new ArrayList<Id>();
			for (String idValue : indirectIdValues) {
				Id id = Id.create(idValue);
				indirectIds.add(id);
				out.writeUTF(idValue);
			}
			final DiscreteAttribute delegate = ((DiscreteIndirectShapeAttribute)attribute).getDelegate();
			out.writeUTF(delegate.getFactory().getKey());
			// The delegate writes its own data after its key, and load relies on the key coming
			// first to pick the factory that reads the rest.
			delegate.getFactory().save(delegate, out, indirectIds);
		} else if (attribute instanceof NumericIndirectShapeAttribute) {
			NumericIndirectShapeAttribute attr = (NumericIndirectShapeAttribute)attribute;
			out.writeBoolean(true);
			String idAttribute = attr.getIdAttribute();
			out.writeUTF(idAttribute);
			Set<String> indirectIdValues = new TreeSet<String>();
			for (Shape shape : layer.getShapes().getAllShapes()) {
				Object val = shape.getAttribute(idAttribute);
				if (val != null) {
					indirectIdValues.add(lookupId(val));
				}
			}
			out.writeInt(indirectIdValues.size());
			List<Id> indirectIds = new ArrayList<Id>();
			for (String idValue : indirectIdValues) {
				Id id = Id.create(idValue);
				indirectIds.add(id);
				out.writeUTF(idValue);
			}
			final NumericAttribute delegate = ((NumericIndirectShapeAttribute)attribute).getDelegate();
			out.writeUTF(delegate.getFactory().getKey());
			delegate.getFactory().save(delegate, out, indirectIds);
		} else {
			// Any other attribute writes only false, which load reads as "no attribute" and
			// answers with null.
			out.writeBoolean(false);
		}
	}
	
	/** The id text the indirect attributes look a shape's id value up by: whole numbers without ".0". */
	private static String lookupId(Object val) {
		// Integer and Long already print without a fraction. Other numbers drop a zero fraction,
		// and everything else, such as 2.5 or a string, falls through to toString.
		if (val instanceof Number && !(val instanceof Integer || val instanceof Long)) {
			double d = ((Number) val).doubleValue();
			if ((long) d == d) {
				return Long.toString((long) d);
			}
		}
		return val.toString();
	}

	@Override
	public Attribute load(DataInputStream in, List<Id> ids, String name, String uuid) throws IOException {
		if (in.readBoolean()) {
			String idAttribute = in.readUTF();
			int idCount = in.readInt();
			List<Id> indirectIds = new ArrayList<Id>(idCount);
			// The ids are read back in their saved sorted order and are handed to the delegate
			// factory in place of the list passed in.
			for (int i=0; i<idCount; i++) {
				String idValue = in.readUTF();
				Id id = Id.create(idValue);
				indirectIds.add(id);
			}
			String delegateFactoryKey = in.readUTF();
			AttributeFactory delegateFactory = layer.getAttributeFactories().get(delegateFactoryKey);
			if (delegateFactory == null) {
				log.warn("Could not find attribute factory with key = " + delegateFactoryKey);
				return null;
			}
			final Attribute attribute = delegateFactory.load(in, indirectIds, name, uuid);
			// The discrete check comes first, so an attribute that is both discrete and numeric
			// gets the discrete wrapper. An attribute that is neither, or a null from the delegate
			// factory, yields null.
			if (attribute instanceof DiscreteAttribute) {
				return new DiscreteIndirectShapeAttribute(this, idAttribute, (DiscreteAttribute)attribute);
			}
			if (attribute instanceof NumericAttribute) {
				return new NumericIndirectShapeAttribute(this, idAttribute, (NumericAttribute)attribute);
			}
		}
		return null;
	}
	
}
