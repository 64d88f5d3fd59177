/*
 * Lets the user build a vehicle Id set: createIdSet opens a RegexIdSetEditor fed by a supplier
 * that walks the scenario's vehicle tracks and yields their Ids, then returns the editor's set on
 * OK or null on cancel.
 */
package com.welrania.via.data.idsets.agentregex;

import com.welrania.utils.data.Id;
import com.welrania.via.data.idSets.IdSet;
import com.welrania.via.data.idSets.IdSetFactory;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.data.scenario.VehicleTrack;

import java.util.Iterator;
import java.util.function.Supplier;

/**
 * Creates an {@link IdSet} for vehicles by using regular expressions.
 */
public class VehicleRegexIdSetFactory implements IdSetFactory {
	
	private final Scenario scenario;
	
	/**
	 * Creates a new {@link VehicleRegexIdSetFactory} for the specified {@link Scenario}
	 */
	public VehicleRegexIdSetFactory(final Scenario scenario) {
		this.scenario = scenario;
	}
	
	@Override
	public IdSet createIdSet() {
		RegexIdSetEditor editor = new RegexIdSetEditor("Filtered Vehicles Id Set", new VehicleIdSupplier(this.scenario));
		if (RegexIdSetEditor.UserAction.OK == editor.showCreateDialog()) {
			return editor.getIdSet();
		} else {
			return null;
		}
	}
	
	@Override
	public String getName() {
		return "Filtered Vehicles Id Set";
	}
	
	/**
	 * Supplies vehicle {@link Id}s based on the current {@link Scenario}
	 */
	private static class VehicleIdSupplier implements Supplier<Iterator<Id>> {
		private final Scenario scenario;
		
		VehicleIdSupplier(final Scenario scenario) {
			this.scenario = scenario;
		}
		
		@Override
		public Iterator<Id> get() {
			return new Iterator<Id>() {
				// The iterator is taken when get is called, so each filter evaluation sees the
				// tracks present at that moment; remove is not overridden, so Iterator's default
				// remove throws UnsupportedOperationException.
				private final Iterator<? extends VehicleTrack> iter = scenario.vehicleTracks().values().iterator();
				
				@Override
				public boolean hasNext() {
					return this.iter.hasNext();
				}
				
				@Override
				public Id next() {
					return this.iter.next().getId();
				}
			};
		}
	}
}
