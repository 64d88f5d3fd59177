/*
 * Stores a scenario's agents by id and creates them on demand up to a fixed limit. Reaching the
 * limit adds a warning label to the model's registry once. It also keeps a change counter that
 * modified() raises, with a redraw request when a model is set. It owns an attribute manager that
 * starts with the agent id attribute, and a reference to the activities layer.
 */
package com.welrania.via.data.scenario;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.IdCache;
import com.welrania.via.ViaModel;
import com.welrania.via.data.attributefactories.BuiltinAttributesFactory;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.DefaultAttributesManager;
import com.welrania.via.gui.ViewerHeaderElement;
import com.welrania.via.layers.activities.ActivitiesLayer;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.awt.Color;
import java.util.Collection;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Agents
{
	private static final Logger log = LogManager.getLogger(Agents.class);

	private final long agentLimit;

	private AgentLimitLabel agentWarning = null;

	private final ViaModel model;

	/**
	 * Readers compare this counter to spot changes since they last looked.
	 */
	private long modCount = 0;

	/**
	 * Keyed by ids interned through IdCache in getOrCreate.
	 */
	private final Map<Id, AgentImpl> agents = new Object2ObjectOpenHashMap<>();

	private final DefaultAttributesManager attributes = new DefaultAttributesManager();

	private ActivitiesLayer layer = null;
	private final BuiltinAttributesFactory builtinAttributesFactory;

	public Agents(ViaModel model, long agentLimit)
	{
		this.builtinAttributesFactory = new BuiltinAttributesFactory();
		this.agentLimit = agentLimit;
		this.model = model;
		// The id attribute is registered at construction, so it exists before any agent is added.
		this.attributes.addAttribute(new AgentIdAttribute(builtinAttributesFactory, "agents:id", this));
	}

	public int size()
	{
		return this.agents.size();
	}

	public Collection<? extends Agent> values()
	{
		return this.agents.values();
	}

	public Collection<? extends Id> keySet()
	{
		return this.agents.keySet();
	}

	public AgentImpl get(Id agentId)
	{
		return this.agents.get(agentId);
	}

	public AgentImpl getOrCreate(Id id)
	{
		// A null id is only logged with a stack trace; the method then carries on.
		if (id == null)
		{
			try
			{
				throw new Exception();
			}
			catch (Exception e)
			{
				log.error("AGENT ID == null!", e);
			}
		}

		AgentImpl a = this.agents.get(id);

		if (a == null)
		{
			// Interns the id so that every agent shares one id instance per value.
			id = IdCache.get(id);
			a = new AgentImpl(id);
			// Once the map size equals the limit, the new agent is still returned but never
			// stored. Later calls with the same id therefore create a fresh one each time.
			if (this.agents.size() != this.agentLimit)
				this.agents.put(id, a);
			else if (this.agentWarning == null)
			{
				this.agentWarning = new AgentLimitLabel(this.agentLimit);
				this.model.registry().register(this.agentWarning);
			}
		}

		return a;
	}

	public long getModificationCount()
	{
		return this.modCount;
	}

	public void modified()
	{
		this.modCount++;
		// The redraw request is skipped when there is no model.
		if (this.model != null)
			this.model.getView().requestRedraw();
	}

	public void setLayer(final ActivitiesLayer layer)
	{
		this.layer = layer;
	}

	public ActivitiesLayer getLayer()
	{
		return this.layer;
	}

	public DefaultAttributesManager getAttributes()
	{
		return this.attributes;
	}

	public Attribute getAttributeByName(String attributeName)
	{
		return this.attributes.getAttributeByName(attributeName);
	}

	/**
	 * Red header label telling the user how many agents were loaded at most.
	 */
	private static class AgentLimitLabel extends JLabel implements ViewerHeaderElement
	{
		private static final long serialVersionUID = 1L;

		AgentLimitLabel(long agentLimit)
		{
			super("Only " + agentLimit + " agents loaded.");
			setToolTipText("The free version only loads at most " + agentLimit + " agents.");
			setForeground(Color.RED);
			setFont(UIManager.getFont("DockViewTitleBar.titleFont"));
			setBorder(new EmptyBorder(0, 10, 0, 10));
		}
	}
}
