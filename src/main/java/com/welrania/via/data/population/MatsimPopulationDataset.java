/*
 * Provides a population file as a dataset whose person attributes are read on request rather than
 * when the dataset is loaded. loadAttributes marks the chosen rows as loading in the settings
 * panel, which also returns a progress observer. It then builds an AttributeLoader that owns a
 * file position reporter, attaches the observers, and hands the loader to the background worker.
 * The loader parses the file into the shared Scenario, marks the rows as loaded and may request a
 * redraw. The streamPopulation methods skip the Scenario and pass each parsed Person straight to a
 * consumer.
 */
package com.welrania.via.data.population;

import com.welrania.mistam.population.MatsimPopulationReader;
import com.welrania.mistam.population.Person;
import com.welrania.utils.data.FilePositionObserver;
import com.welrania.utils.data.FilePositionReporter;
import com.welrania.utils.progress.ProgressListener;
import com.welrania.via.ViaBackgroundWorker;
import com.welrania.via.ViaModel;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.FileBasedDataset;
import com.welrania.via.data.scenario.Scenario;

import java.util.Set;
import java.util.function.Consumer;

import javax.swing.JPanel;

public class MatsimPopulationDataset extends FileBasedDataset {

	private final ViaModel model;
	private final SettingsPanel settingsPanel;
	private final Scenario agents;

	/**
	 * Each display name must equal a row label in SettingsPanel, because findByName maps the table
	 * text back to a constant.
	 */
	public static enum Attribute {
		age("Age"), gender("Gender"), employed("Employed"), activityLocations(
				"Activity Locations");

		private final String name;

		private Attribute(final String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		/**
		 * Linear, case-sensitive search over all constants; returns null when no display name
		 * matches.
		 */
		public static Attribute findByName(String name) {
			for (Attribute attr : values()) {
				if (attr.getName().equals(name))
					return attr;
			}
			return null;
		}
	}

	/**
	 * The settings panel is built last and receives this dataset, so its button can call back into
	 * loadAttributes.
	 */
	public MatsimPopulationDataset(ViaModel model, String filename,
			Scenario agents) {
		super(filename);
		this.model = model;
		this.agents = agents;

		settingsPanel = new SettingsPanel(this);
	}

	/**
	 * Deliberately empty, because nothing is read until loadAttributes is called.
	 */
	@Override
	public void load() {
		// loaded on demand by AttributeLoader
	}

	/**
	 * Same as the full overload, with no progress listener and no extra file position observer.
	 */
	public void loadAttributes(Set<Attribute> attributes,
			boolean addMissingAgents) {
		loadAttributes(attributes, addMissingAgents, null, null);
	}

	/**
	 * showLoading runs before the loader is created, so the chosen rows read "loading" as soon as
	 * the work is handed over. A null observer or listener is skipped. Both observers hear the
	 * same reporter.
	 */
	public void loadAttributes(Set<Attribute> attributes,
			boolean addMissingAgents, ProgressListener listener,
			FilePositionObserver observer) {
		FilePositionObserver loadingObserver = settingsPanel
				.showLoading(attributes);
		AttributeLoader loader = new AttributeLoader(settingsPanel, model,
				agents, filename, attributes, addMissingAgents, listener);
		if (observer != null)
			loader.addFilePositionObserver(observer);
		if (loadingObserver != null)
			loader.addFilePositionObserver(loadingObserver);
		ViaBackgroundWorker.runIndependentInBackground(loader);
	}

	/**
	 * Reads the whole file once and passes each Person to the consumer, with no progress
	 * reporting.
	 */
	public void streamPopulation(Consumer<Person> consumer) {
		new MatsimPopulationReader().streamFromFile(filename, consumer::accept);
	}

	/**
	 * progressListener must not be null, because the reporter's observer calls it on every update.
	 * The observer forwards position and file length and ignores isOpen.
	 */
	public void streamPopulation(Consumer<Person> consumer,
			ProgressListener progressListener) {
		FilePositionReporter reporter = new FilePositionReporter(500);
		reporter.addObserver((position, fileLength, isOpen) -> progressListener
				.statusUpdate(position, fileLength));
		new MatsimPopulationReader().streamFromFile(filename, consumer::accept,
				reporter);
	}

	/**
	 * Holds everything one load needs, so a single background run parses the file for a fixed set
	 * of attributes.
	 */
	private static class AttributeLoader implements Runnable {
		private final SettingsPanel settingsPanel;
		private final String filename;
		private final Set<Attribute> attributes;
		private final ViaModel model;
		private final Scenario agents;
		private final boolean addMissingAgents;
		private final ProgressListener listener;
		/**
		 * A new reporter is created for each loader. Observers must be added before run starts so
		 * they see the parse.
		 */
		private final FilePositionReporter reporter = new FilePositionReporter(
				500);

		public AttributeLoader(SettingsPanel settingsPanel, ViaModel model,
				Scenario agents, String filename, Set<Attribute> attributes,
				boolean addMissingAgents, ProgressListener listener) {
			this.settingsPanel = settingsPanel;
			this.filename = filename;
			this.model = model;
			this.agents = agents;
			this.attributes = attributes;
			this.addMissingAgents = addMissingAgents;
			this.listener = listener;
		}

		public void addFilePositionObserver(FilePositionObserver observer) {
			reporter.addObserver(observer);
		}

		/**
		 * Parsing runs to completion before the rows are marked loaded. A redraw is requested only
		 * when activity locations were among the requested attributes.
		 */
		@Override
		public void run() {
			PopulationAttributeLoader reader = new PopulationAttributeLoader(
					model, agents, attributes, addMissingAgents);
			if (listener != null)
				reader.getProgressObserver().addProgressListener(listener);
			reader.parse(filename, reporter);
			settingsPanel.showLoaded(attributes);
			if (attributes.contains(Attribute.activityLocations))
				model.requestRedraw();
		}

	}

	@Override
	public Class<? extends Dataset> getCharacteristicClass() {
		return MatsimPopulationDataset.class;
	}

	@Override
	public JPanel getSettingsPanel() {
		return settingsPanel;
	}
}
