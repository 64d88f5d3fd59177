/*
 * Keeps a static list of selectable options, one for each SymbolPainter in the model's registry,
 * and follows registry changes. `init` wraps every registered painter, makes the first one the
 * default, and subscribes to add and remove events. `version` is raised after `init` and after
 * each change, so callers can tell when their copy is stale. `optionFinder` turns a stored
 * identifier back into an option and `optionIdentifier` does the reverse. Until `init` runs, the
 * list is empty and the finder returns null.
 */
package com.welrania.via.data.symbols.painters;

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

public class SymbolPainterOptions {
	private static AtomicLong version = new AtomicLong(0);
	/**
	 * Links each painter to its wrapper, so a removal event can find the exact option object to
	 * drop from the list.
	 */
	private static final Map<SymbolPainter, Option<SymbolPainter>> optionMapping = new HashMap<SymbolPainter, Option<SymbolPainter>>();
	/**
	 * A copy-on-write list lets callers iterate over a snapshot while the listener adds or removes
	 * entries.
	 */
	private static final List<Option<SymbolPainter>> options = new CopyOnWriteArrayList<Option<SymbolPainter>>();

	private static final ConfigUtils.OptionFinder<SymbolPainter> optionFinder = new ConfigUtils.OptionFinder<SymbolPainter>() 	{
		@Override
		public Option<SymbolPainter> getOption(String identifier)
		{
			for (Option<SymbolPainter> option : options) {
			  if (option.get().getIdentifier().equals(identifier)) {
				return option;
			  }
			}
			// An unknown identifier falls back to the default, which is null if the registry had
			// no painters when `init` ran.
			return defaultPainter;
		}
	};
	private static final ConfigUtils.OptionIdentifier<SymbolPainter> optionIdentifier = new ConfigUtils.OptionIdentifier<SymbolPainter>() {

		@Override
		public String getIdentifier(Option<SymbolPainter> option) {
			return option.get().getIdentifier();
		}
	};

	private static Option<SymbolPainter> defaultPainter = null;

	public static void init(ViaModel model) {
		for(SymbolPainter painter: model.registry().findAll(SymbolPainter.class)) {
			Option<SymbolPainter> opt = new SymbolOption(painter);
			optionMapping.put(painter, opt);
			options.add(opt);
		}
		if ( !options.isEmpty() ) {
			// The default is the first painter in the order `findAll` returns.
			defaultPainter = options.get(0);
		}
		version.incrementAndGet();

		model.registry().addRegistryListener(new RegistryListener() {
			@Override
			public void registryChanged(RegistryChangeEvent event) {
				if (event.objectsAreAdded()) {
					for( Object o: event.getChangedObjects() ) {
						// The cast holds because the listener is registered only for the
						// SymbolPainter class.
						SymbolPainter painter = (SymbolPainter)o;
						Option<SymbolPainter> opt = new SymbolOption(painter);
						options.add(opt);
						optionMapping.put(painter, opt);
					}
				} else {
					for( Object o: event.getChangedObjects() ) {
						SymbolPainter painter = (SymbolPainter)o;
						// A painter that was never wrapped has no mapping and is skipped.
						Option<SymbolPainter> opt = optionMapping.get(painter);
						if ( opt != null ) {
							options.remove(opt);
						}
					}
				}
				version.incrementAndGet();
			}
		}, new Class[]{SymbolPainter.class});
	}

	public static long getVersion() {
		return version.get();
	}

	public static ConfigUtils.OptionFinder<SymbolPainter> getOptionFinder() {
		return optionFinder;
	}

	public static ConfigUtils.OptionIdentifier<SymbolPainter> getOptionIdentifier() {
		return optionIdentifier;
	}

	public static Collection<Option<SymbolPainter>> getAllAsOptions() {
		// This returns the live list, so later registry changes show up in it.
		return options;
	}

	/**
	 * Asks the painter for its icon and name on each call, instead of keeping the values passed to
	 * the superclass.
	 */
	private static class SymbolOption extends Option<SymbolPainter> {
		private final SymbolPainter symbol;
		public SymbolOption(SymbolPainter symbol) {
			super(symbol.getIcon(), symbol.getName(), symbol);
			this.symbol = symbol;
		}

		@Override
		public Icon getIcon() {
			return this.symbol.getIcon();
		}

		@Override
		public String getName() {
			return this.symbol.getName();
		}
	}
}
