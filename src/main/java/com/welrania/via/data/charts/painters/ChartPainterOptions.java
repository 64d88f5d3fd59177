/*
 * Keeps a static list of selectable chart painter options, filled from the model registry by init
 * and kept in step by a registry listener. Each change bumps a version counter so callers can tell
 * when their cached view is stale. Config code resolves painters by identifier through the finder,
 * which falls back to the first painter found at init.
 */
package com.welrania.via.data.charts.painters;

import com.welrania.utils.registry.RegistryChangeEvent;
import com.welrania.utils.registry.RegistryListener;
import com.welrania.via.ViaModel;
import com.welrania.via.data.painter.PainterOption;
import com.welrania.via.io.config.ConfigUtils;
import com.welrania.via.mapping.option.Option;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class ChartPainterOptions {

	/**
	 * Incremented once by init and again on each registry event.
	 */
	private static AtomicLong version = new AtomicLong(0);
	
	private static final Map<ChartPainter, PainterOption<ChartPainter>> optionMapping = new HashMap<ChartPainter, PainterOption<ChartPainter>>();
	
	/**
	 * Copy-on-write, so the finder's loop and callers of getAllAsOptions iterate a snapshot while
	 * the listener adds or removes entries.
	 */
	private static final List<PainterOption<ChartPainter>> options = new CopyOnWriteArrayList<PainterOption<ChartPainter>>();
	
	private static final ConfigUtils.OptionFinder<ChartPainter> optionFinder = new ConfigUtils.OptionFinder<ChartPainter>() {
		@Override
		public Option<ChartPainter> getOption(String identifier) {
			for (PainterOption<ChartPainter> option: options) {
				// Linear scan; an unknown or null identifier falls through to the default, which
				// stays null if init found no painters.
				if (option.get().getIdentifier().equals(identifier)) {
					return option;
				}
			}
			return defaultPainter; 
		}
	};
	
	private static final ConfigUtils.OptionIdentifier<ChartPainter> optionIdentifier = new ConfigUtils.OptionIdentifier<ChartPainter>() {
		@Override
		public String getIdentifier(Option<ChartPainter> option) {
			return option.get().getIdentifier();
		}
	};
	
	private static PainterOption<ChartPainter> defaultPainter = null;
	
	public static void init(ViaModel model) {
		// Registry order decides which painter becomes the default.
		for (ChartPainter painter: model.registry().findAll(ChartPainter.class)) {
			PainterOption<ChartPainter> opt = new PainterOption<ChartPainter>(painter);
			optionMapping.put(painter, opt);
			options.add(opt);
		}
		if (!options.isEmpty()) {
			defaultPainter = options.get(0);
		}
		
		version.incrementAndGet();
		
		model.registry().addRegistryListener(new RegistryListener() { 
			@SuppressWarnings("unchecked")
			@Override
			public void registryChanged(RegistryChangeEvent event) {
				if (event.objectsAreAdded()) {
					for (Object o: event.getChangedObjects()) {
						// The listener is registered for ChartPainter.class, so the casts expect
						// only painters.
						ChartPainter painter = (ChartPainter) o;
						PainterOption<ChartPainter> opt = new PainterOption<ChartPainter>(painter);
						options.add(opt);
						optionMapping.put(painter, opt);
					}
				} else {
					for (Object o: event.getChangedObjects()) {
						ChartPainter painter = (ChartPainter) o;
						// Looks up the exact option created for this painter; painters that were
						// never added are ignored.
						Option<ChartPainter> opt = optionMapping.get(painter);
						if (opt != null) {
							options.remove(opt);
						}
					}
				}			
				version.incrementAndGet();
			} 
		}, ChartPainter.class);
	}
	
	public static long getVersion() {
		return version.get();
	}
	
	public static ConfigUtils.OptionFinder<ChartPainter> getOptionFinder() {
		return optionFinder;
	}
	
	public static ConfigUtils.OptionIdentifier<ChartPainter> getOptionIdentifier() {
		return optionIdentifier;
	}
	
	/**
	 * Returns the live list, not a copy.
	 */
	public static Collection<PainterOption<ChartPainter>> getAllAsOptions() {
		return options;
	}

}
