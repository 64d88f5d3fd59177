package com.welrania.via.io.config;

import com.welrania.via.mapping.color.ColorMapping;
import com.welrania.via.mapping.color.DiscreteColorMapping;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.DiscreteFloatMapping;
import com.welrania.via.mapping.floatnumber.FloatMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;
import com.welrania.via.mapping.option.DiscreteOptionMapping;
import com.welrania.via.mapping.option.NumericOptionMapping;
import com.welrania.via.mapping.option.Option;
import com.welrania.via.mapping.option.OptionMapping;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Copies configuration groups and stores mappings in them.
 * <p>
 * A mapping is stored as one param per entry, in the mapping's order: the param name is the
 * entry's key (a rule for discrete mappings, the number for numeric ones) and its value the mapped
 * item. A numeric color or float mapping adds a param "interpolating". A map of mappings by
 * attribute name gets one group per attribute, holding a param "type" ("discrete" or "numeric")
 * and the mapping in a group "values".
 * <p>
 * Loading a mapping replaces its entries by the stored ones; a null group leaves it unchanged.
 */
public final class ConfigUtils {

	private static final Logger log = LogManager.getLogger(ConfigUtils.class);

	/**
	 * These strings are the stored format; renaming one means groups written earlier no longer
	 * load, e.g. an old "interpolating" param would be parsed as a number.
	 */
	private static final String INTERPOLATING = "interpolating";
	private static final String TYPE = "type";
	private static final String VALUES = "values";
	private static final String DISCRETE = "discrete";
	private static final String NUMERIC = "numeric";

	/**
	 * Finds the option a stored identifier stands for.
	 */
	@FunctionalInterface
	public interface OptionFinder<E> {
		Option<E> getOption(String identifier);
	}

	/**
	 * Gives the identifier under which an option is stored.
	 */
	@FunctionalInterface
	public interface OptionIdentifier<E> {
		/**
		 * Its result is the param value that OptionFinder gets back on load, so an option only
		 * round-trips if the finder maps this identifier back to it.
		 */
		String getIdentifier(Option<E> option);
	}

	/** Prevent Instantiation */
	private ConfigUtils() {
	}

	/**
	 * Adds copies of all groups and params of src, recursively, to dest.
	 */
	public static void deepCopy(Group src, Group dest) {
		// A name already in dest is replaced at its old position, as Group does for any repeated
		// name; other entries of dest stay.
		for (Element e : src.getAllElements()) {
			if (e instanceof Group) {
				deepCopy((Group) e, dest.addGroup(e.name));
			} else if (e instanceof Param) {
				dest.addParam(e.name, ((Param) e).value);
			}
		}
	}

	// color mappings

	public static void storeColorRamp(Group group, NumericColorMapping ramp) {
		// Added first and told apart from the entries by name only, so no entry key may read
		// "interpolating".
		group.addParam(INTERPOLATING, ramp.isInterpolating());
		for (NumericColorMapping.Entry e : ramp.getEntries()) {
			// The int goes through Integer.toString, so an opaque ARGB color such as 0xFF000000 is
			// stored as "-16777216", which Integer.parseInt reads back.
			group.addParam(Double.toString(e.value), e.argb);
		}
	}

	public static void loadColorRamp(Group group, NumericColorMapping ramp) {
		if (group == null) {
			return;
		}
		// Cleared only after the null check, so a missing group keeps the ramp as it was.
		ramp.removeAllEntries();
		for (Element e : group.getAllElements()) {
			if (e instanceof Param) {
				String value = ((Param) e).value;
				if (INTERPOLATING.equals(e.name)) {
					ramp.setInterpolating(Boolean.parseBoolean(value));
				} else {
					// A param name that is not a number throws NumberFormatException, leaving the
					// ramp with only the entries read so far.
					ramp.addColor(Double.parseDouble(e.name), Integer.parseInt(value));
				}
			}
		}
	}

	public static void storeColorRules(Group group, DiscreteColorMapping rules) {
		for (DiscreteColorMapping.Entry e : rules.getMappings()) {
			// Rule names become param names, so two rules with the same name collide: the later
			// one replaces the earlier one at its position.
			group.addParam(e.value, e.argb);
		}
	}

	public static void loadColorRules(Group group, DiscreteColorMapping rules) {
		if (group == null) {
			return;
		}
		rules.removeAllMappings();
		for (Element e : group.getAllElements()) {
			if (e instanceof Param) {
				rules.addMapping(e.name, Integer.parseInt(((Param) e).value));
			}
		}
	}

	/**
	 * Stores each mapping under the name of its attribute.
	 */
	public static void storeColorMappings(Group group, Map<String, ColorMapping> mappings) {
		// Mappings that are neither discrete nor numeric are not stored.
		for (Map.Entry<String, ColorMapping> entry : mappings.entrySet()) {
			ColorMapping mapping = entry.getValue();
			if (mapping instanceof DiscreteColorMapping) {
				Group g = group.addGroup(entry.getKey());
				g.addParam(TYPE, DISCRETE);
				storeColorRules(g.addGroup(VALUES), (DiscreteColorMapping) mapping);
			} else if (mapping instanceof NumericColorMapping) {
				Group g = group.addGroup(entry.getKey());
				g.addParam(TYPE, NUMERIC);
				storeColorRamp(g.addGroup(VALUES), (NumericColorMapping) mapping);
			}
		}
	}

	/**
	 * Puts the stored mappings into the map, replacing those of the same attributes; mappings of
	 * other attributes stay.
	 */
	public static void loadColorMappings(Group group, Map<String, ColorMapping> mappings) {
		// Unlike the single-mapping loaders, group must not be null here. Params directly in group
		// are ignored; each child group is one attribute.
		for (Element e : group.getAllElements()) {
			if (e instanceof Group) {
				Group g = (Group) e;
				String type = g.getParamValue(TYPE);
				if (DISCRETE.equals(type)) {
					DiscreteColorMapping m = new DiscreteColorMapping();
					// A missing "values" group still gives an empty mapping that replaces the
					// attribute's current one.
					loadColorRules(g.get(VALUES), m);
					mappings.put(g.name, m);
				} else if (NUMERIC.equals(type)) {
					NumericColorMapping m = new NumericColorMapping();
					loadColorRamp(g.get(VALUES), m);
					mappings.put(g.name, m);
				} else {
					// A missing type reads as null and lands here too; the attribute is skipped
					// and its current mapping kept.
					log.warn("Unknown color mapping type " + type + " for " + g.name);
				}
			}
		}
	}

	// float mappings

	public static void storeDoubleToFloatMapping(Group group, NumericFloatMapping mapping) {
		// Same layout as storeColorRamp; Float.toString gives text that Float.parseFloat reads
		// back to the same float.
		group.addParam(INTERPOLATING, mapping.isInterpolating());
		for (NumericFloatMapping.Entry e : mapping.getEntries()) {
			group.addParam(Double.toString(e.key), Float.toString(e.value));
		}
	}

	public static void loadDoubleToFloatMapping(Group group, NumericFloatMapping mapping) {
		if (group == null) {
			return;
		}
		mapping.removeAllMappings();
		for (Element e : group.getAllElements()) {
			if (e instanceof Param) {
				String value = ((Param) e).value;
				if (INTERPOLATING.equals(e.name)) {
					mapping.setInterpolating(Boolean.parseBoolean(value));
				} else {
					mapping.addMapping(Double.parseDouble(e.name), Float.parseFloat(value));
				}
			}
		}
	}

	private static void storeDiscreteFloatMapping(Group group, DiscreteFloatMapping mapping) {
		for (DiscreteFloatMapping.Entry e : mapping.getMappings()) {
			group.addParam(e.key, Float.toString(e.value));
		}
	}

	public static void loadDiscreteFloatMapping(Group group, DiscreteFloatMapping mapping) {
		if (group == null) {
			return;
		}
		mapping.removeAllMappings();
		for (Element e : group.getAllElements()) {
			if (e instanceof Param) {
				mapping.addMapping(e.name, Float.parseFloat(((Param) e).value));
			}
		}
	}

	/**
	 * Stores each mapping under the name of its attribute.
	 */
	public static void storeFloatMappings(Group group, Map<String, FloatMapping> mappings) {
		for (Map.Entry<String, FloatMapping> entry : mappings.entrySet()) {
			FloatMapping mapping = entry.getValue();
			if (mapping instanceof DiscreteFloatMapping) {
				Group g = group.addGroup(entry.getKey());
				g.addParam(TYPE, DISCRETE);
				storeDiscreteFloatMapping(g.addGroup(VALUES), (DiscreteFloatMapping) mapping);
			} else if (mapping instanceof NumericFloatMapping) {
				Group g = group.addGroup(entry.getKey());
				g.addParam(TYPE, NUMERIC);
				storeDoubleToFloatMapping(g.addGroup(VALUES), (NumericFloatMapping) mapping);
			}
		}
	}

	/**
	 * Puts the stored mappings into the map, replacing those of the same attributes; mappings of
	 * other attributes stay.
	 */
	public static void loadFloatMappings(Group group, Map<String, FloatMapping> mappings) {
		// Same rules as loadColorMappings: group must not be null, and an unknown type keeps the
		// current mapping.
		for (Element e : group.getAllElements()) {
			if (e instanceof Group) {
				Group g = (Group) e;
				String type = g.getParamValue(TYPE);
				if (DISCRETE.equals(type)) {
					DiscreteFloatMapping m = new DiscreteFloatMapping();
					loadDiscreteFloatMapping(g.get(VALUES), m);
					mappings.put(g.name, m);
				} else if (NUMERIC.equals(type)) {
					NumericFloatMapping m = new NumericFloatMapping();
					loadDoubleToFloatMapping(g.get(VALUES), m);
					mappings.put(g.name, m);
				} else {
					log.warn("Unknown float mapping type " + type + " for " + g.name);
				}
			}
		}
	}

	// option mappings

	/**
	 * Stores each mapping under the name of its attribute, each option by its identifier.
	 */
	public static <E> void storeOptionMappings(Group group, Map<String, OptionMapping<E>> mappings,
			OptionIdentifier<E> identifier) {
		for (Map.Entry<String, OptionMapping<E>> entry : mappings.entrySet()) {
			OptionMapping<E> mapping = entry.getValue();
			if (mapping instanceof DiscreteOptionMapping) {
				Group g = group.addGroup(entry.getKey());
				g.addParam(TYPE, DISCRETE);
				Group values = g.addGroup(VALUES);
				for (DiscreteOptionMapping.Entry<E> e : ((DiscreteOptionMapping<E>) mapping).getMappings()) {
					// A null identifier gives an empty param element, which reads back as ""
					// rather than null.
					values.addParam(e.key, identifier.getIdentifier(e.value));
				}
			} else if (mapping instanceof NumericOptionMapping) {
				Group g = group.addGroup(entry.getKey());
				g.addParam(TYPE, NUMERIC);
				Group values = g.addGroup(VALUES);
				for (NumericOptionMapping.Entry<E> e : ((NumericOptionMapping<E>) mapping).getEntries()) {
					values.addParam(Double.toString(e.key), identifier.getIdentifier(e.value));
				}
			}
		}
	}

	/**
	 * Puts the stored mappings into the map, replacing those of the same attributes; mappings of
	 * other attributes stay. Options are looked up by their stored identifier.
	 */
	public static <E> void loadOptionMappings(Group group, Map<String, OptionMapping<E>> mappings,
			OptionFinder<E> finder) {
		for (Element e : group.getAllElements()) {
			if (e instanceof Group) {
				Group g = (Group) e;
				String type = g.getParamValue(TYPE);
				// A missing "values" group gives an empty mapping, which still replaces the
				// attribute's current one.
				Group values = g.get(VALUES);
				if (DISCRETE.equals(type)) {
					DiscreteOptionMapping<E> m = new DiscreteOptionMapping<>();
					if (values != null) {
						for (Element v : values.getAllElements()) {
							if (v instanceof Param) {
								// The finder's result is added as it is, including whatever it
								// returns for an identifier it does not know.
								m.addMapping(v.name, finder.getOption(((Param) v).value));
							}
						}
					}
					mappings.put(g.name, m);
				} else if (NUMERIC.equals(type)) {
					NumericOptionMapping<E> m = new NumericOptionMapping<>();
					if (values != null) {
						for (Element v : values.getAllElements()) {
							if (v instanceof Param) {
								m.addMapping(Double.parseDouble(v.name), finder.getOption(((Param) v).value));
							}
						}
					}
					mappings.put(g.name, m);
				} else {
					log.warn("Unknown option mapping type " + type + " for " + g.name);
				}
			}
		}
	}

}
