package com.welrania.via.data.idsets.agentregex;

import com.welrania.utils.data.Id;
import com.welrania.via.data.idSets.IdSet;
import com.welrania.via.data.idSets.IdSetFactory;
import com.welrania.via.data.scenario.Agent;
import com.welrania.via.data.scenario.Scenario;

import java.util.Iterator;
import java.util.function.Supplier;

/**
 * A factory to create an {@link IdSet} for agents by using regular expressions.
 */
public class AgentRegexIdSetFactory implements IdSetFactory {
	private final Scenario scenario;
	
	/**
	 * Creates a new {@link AgentRegexIdSetFactory} for the specified {@link Scenario}
	 */
	public AgentRegexIdSetFactory(final Scenario scenario) {
		this.scenario = scenario;
	}
	
	@Override
	public IdSet createIdSet() {
		// A new editor is built on each call; the supplier reads the scenario's agents at each
		// evaluation, so later scenario changes are seen.
		RegexIdSetEditor editor = new RegexIdSetEditor("Filtered Agents Id Set", new AgentIdSupplier(this.scenario));
		if (RegexIdSetEditor.UserAction.OK == editor.showCreateDialog()) {
			return editor.getIdSet();
		} else {
			return null;
		}
	}
	
	@Override
	public String getName() {
		return "Filtered Agents Id Set";
	}
	
	/**
	 * Supplies {@link Id}s based on the current {@link Scenario}
	 */
	private static class AgentIdSupplier implements Supplier<Iterator<Id>> {
		private final Scenario scenario;
		
		AgentIdSupplier(final Scenario scenario) {
			this.scenario = scenario;
		}
		
		@Override
		public Iterator<Id> get() {
			return new Iterator<Id>() {
				private final Iterator<? extends Agent> iter = scenario.agents().values().iterator();
				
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
