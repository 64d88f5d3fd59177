/*
 * Keeps a process-wide list of selectable options, one per RelationPainter in the model's
 * registry, and keeps it in step with later registry additions and removals. init must run first:
 * it fills the list, takes the first entry as the fallback default and installs the registry
 * listener. Each change bumps a version counter that callers can poll. The finder and identifier
 * translate between options and the painters' identifier strings for configuration.
 */
package com.welrania.via.data.relations.painters;

import com.welrania.utils.registry.RegistryChangeEvent;
import com.welrania.utils.registry.RegistryListener;
import com.welrania.via.ViaModel;
import com.welrania.via.io.config.ConfigUtils;
import com.welrania.via.mapping.option.Option;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.Icon;

/**
 * Collection of the available <code>Option</code>s of
 * <code>RelationPainter</code>s.
 * 
 */
public class RelationPainterOptions {

	/**
	 * Incremented once per init call and once per registry event, however many painters the event
	 * carries.
	 */
	private static AtomicLong version = new AtomicLong(0);
	/**
	 * Lets a removal event find the option object that wraps a given painter, since the list holds
	 * wrappers and not painters.
	 */
	private static final Map<RelationPainter, Option<RelationPainter>> optionMapping = new HashMap<RelationPainter, Option<RelationPainter>>();
	/**
	 * Copy-on-write, so iteration in the finder or by callers of getAllAsOptions works on a
	 * snapshot while the registry listener changes the list.
	 */
	private static final List<Option<RelationPainter>> options = new CopyOnWriteArrayList<Option<RelationPainter>>();
	private static final ConfigUtils.OptionFinder<RelationPainter> optionFinder;
	private static final ConfigUtils.OptionIdentifier<RelationPainter> optionIdentifier;

	static {
		// Linear search by identifier; an unknown identifier yields defaultPainter, which is null
		// if init found no painters or has not run.
		optionFinder = new ConfigUtils.OptionFinder<RelationPainter>() {
			public Option<RelationPainter> getOption(String identifier) {
				for (Option<RelationPainter> option : options) {
					if (option.get().getIdentifier().equals(identifier)) {
						return option;
					}
				}
				return defaultPainter;
			}
		};
		optionIdentifier = new ConfigUtils.OptionIdentifier<RelationPainter>() {
			public String getIdentifier(Option<RelationPainter> option) {
				return option.get().getIdentifier();
			}
		};
	}

	/**
	 * Set only in init, to the first painter then registered; later registry events leave it
	 * unchanged.
	 */
	private static Option<RelationPainter> defaultPainter = null;

	public static void init(ViaModel model) {
		for (RelationPainter relation : model.registry().findAll(RelationPainter.class)) {
			RelationOption opt = new RelationOption(relation);
			optionMapping.put(relation, opt);
			options.add(opt);
		}
		if (!options.isEmpty()) {
			defaultPainter = options.get(0);
		}
		version.incrementAndGet();

		// Registered with RelationPainter as the class filter; each changed object is cast to
		// RelationPainter, so any other type would throw ClassCastException here.
		model.registry().addRegistryListener(new RegistryListener() {
			public void registryChanged(RegistryChangeEvent event) {
				if (event.objectsAreAdded()) {
					for (Object obj : event.getChangedObjects()) {
						RelationPainter painter = (RelationPainter) obj;
						RelationOption opt = new RelationOption(painter);
						options.add(opt);
						optionMapping.put(painter, opt);
					}
				} else {
					for (Object obj : event.getChangedObjects()) {
						RelationPainter painter = (RelationPainter) obj;
						Option<RelationPainter> opt = optionMapping.get(painter);
						if (opt != null) {
							options.remove(opt);
						}
					}
				}
				version.incrementAndGet();
			}
		}, new Class[] { RelationPainter.class });
	}

	/**
	 * Useful for detecting changes in the available options.
	 * 
	 * @return the version of the options collection
	 */
	public static long getVersion() {
		return version.get();
	}

	/**
	 * Returns an <code>OptionFinder</code> which can retrieve an Option
	 * according to an <code>identifier</code>.
	 */
	public static ConfigUtils.OptionFinder<RelationPainter> getOptionFinder() {
		return optionFinder;
	}

	/**
	 * Returns an <code>OptionIdentifier</code> which can retrieve an Option's
	 * identifier.
	 */
	public static ConfigUtils.OptionIdentifier<RelationPainter> getOptionIdentifier() {
		return optionIdentifier;
	}

	/**
	 * Returns the live list, not a copy: callers see later changes, and its iterators are
	 * snapshots.
	 */
	public static Collection<Option<RelationPainter>> getAllAsOptions() {
		return options;
	}

	/**
	 * Option containing a RelationPainter.
	 *
	 */
	private static class RelationOption extends Option<RelationPainter> {
		private final RelationPainter relation;

		/**
		 * Creates a fixed Option with a relation which can be retrieved by
		 * using <code>get()</code>.
		 */
		public RelationOption(RelationPainter relation) {
			// The superclass receives the painter's icon and name at construction, but the
			// overrides below read both from the painter again on each call.
			super(relation.getIcon(), relation.getName(), relation);
			this.relation = relation;
		}

		@Override
		public Icon getIcon() {
			return relation.getIcon();
		}

		@Override
		public String getName() {
			return relation.getName();
		}

	}

}
