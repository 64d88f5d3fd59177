/*
 * Saves and restores the agent attributes of a Scenario in a versioned binary format.
 * getDataWriter always returns the version 2 writer, while getDataReader picks the version 1 or
 * version 2 parser from the stored writer version. The writer emits the agent ids in sorted order,
 * then each removable agent attribute as a column of per-agent values in that same order. The
 * readers turn such columns into file-based attributes backed by one ObjectAttributes store per
 * load, and register them on the scenario's agents. Most other Dataset methods are empty or return
 * fixed values.
 */
package com.welrania.via.data.scenario;

import com.welrania.utils.data.Id;
import com.welrania.utils.data.IdCache;
import com.welrania.utils.data.StringCache;
import com.welrania.utils.data.objectAttributes.ObjectAttributes;
import com.welrania.utils.progress.ProgressObserver;
import com.welrania.via.ViaModel;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.attributefactories.BuiltinAttributesFactory;
import com.welrania.via.data.attributefactories.filebased.FilebasedAttributeFactory;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.io.DataReader;
import com.welrania.via.io.DataWriter;
import com.welrania.via.scripting.ScriptContext;
import com.welrania.via.scripting.ScriptDataset;

import java.beans.PropertyChangeListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScenarioDataset implements Dataset {

	private static final Logger log = LogManager.getLogger(ScenarioDataset.class);

	private final ViaModel model;
	
	
	private final Scenario scenario;
	private final BuiltinAttributesFactory builtinAttributeFactory = new BuiltinAttributesFactory();


	public ScenarioDataset(ViaModel model, Scenario scenario) {
		this.model = model;
		this.scenario = scenario;
	}
	
	@Override
	public Class<?extends Dataset> getCharacteristicClass() {
		return ScenarioDataset.class;
	}

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	public String getName() {
		return "Agents";
	}

	@Override
	public void setName(String name) {
	}

	@Override
	public void load() {
	}

	@Override
	public void remove() {
	}

	public Scenario getScenario() {
		return scenario;
	}

	@Override
	public JPanel getSettingsPanel() {
		return null;
	}

	@Override
	public ScriptDataset getScriptingDataset(ScriptContext context) {
		return new ScriptDataset(this, context);
	}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener) {
	}

	@Override
	public void removePropertyChangeListener(PropertyChangeListener listener) {
	}

	@Override
	public DataReader getDataReader(long writerVersion) {
		if (writerVersion == 1) {
			return new DataReader_v1(model, scenario);
		} else if (writerVersion == 2) {
			return new DataReader_v2(model, scenario);
		}
		return null;
	}

	@Override
	public DataWriter getDataWriter() {
		return new DataWriter_v2(scenario);
	}
	
	/**
	 * Type tags the version 1 reader uses to choose how each attribute value is decoded.
	 */
	private enum AttributeTypes {
		STRING_CONVERTED, STRING, INTEGER, LONG, DOUBLE, FLOAT, BOOLEAN
	}
	
	private static class DataWriter_v1 implements DataWriter {
		private final Scenario scenario;
		
		public DataWriter_v1(Scenario scenario) {
			this.scenario = scenario;
		}
		
		@Override
		public long getVersion() {
			return 1L;
		}

		@Override
		public void writeData(DataOutputStream stream, ProgressObserver progress)
				throws IOException {
			// Version 1 layout: the agent count, an attribute count written as zero, then one UTF
			// id per agent with no attribute values.
			int nOfAgents = scenario.agents().size();
			stream.writeInt(nOfAgents);
			int nOfAttributes = 0;
			stream.writeInt(nOfAttributes);
			for (Agent agent : scenario.agents().values()) {
				stream.writeUTF(agent.getId().toString());
			}
		}
		
	}
	
	private static class DataWriter_v2 implements DataWriter {
		private final Scenario scenario;
		
		public DataWriter_v2(Scenario scenario) {
			this.scenario = scenario;
		}
		
		@Override
		public long getVersion() {
			return 2L;
		}

		@Override
		public void writeData(DataOutputStream stream, ProgressObserver progress)
				throws IOException {
			Collection<? extends Attribute> all =
					scenario.agents().getAttributes().getAttributes();
			// Two passes over the attributes: the first counts the removable ones to size the
			// array, the second fills it. Only removable attributes are written.
			int cnt = 0;
			for (Attribute attribute : all) {
				if (attribute.isRemovable()) {
					cnt++;
				}
			}
			Attribute[] customAttributes = new Attribute[cnt];
			cnt = 0;
			for (Attribute attribute : all) {
				if (attribute.isRemovable()) {
					customAttributes[cnt] = attribute;
					cnt++;
				}
			}
			List<Id> agentIds = new ArrayList<>(scenario.agents().size());
			agentIds.addAll(scenario.agents().keySet());
			// Sorting fixes the agent order. Every attribute column below is written in this same
			// order, and the reader matches values to ids purely by position.
			Collections.sort(agentIds);
			int nOfAgents = scenario.agents().size();
			
			double progressCnt = 0;
			// There is one progress step per id plus one per id for each attribute, so 100 agents
			// with 2 attributes give 300 steps. Attributes with tag 0 write no values and add no
			// steps.
			double progressMax = nOfAgents * (cnt + 1);
			
			stream.writeInt(nOfAgents);
			for (Id id : agentIds) {
				if (progress != null) { progress.statusUpdate(progressCnt++, progressMax); }
				// A null id is written as an empty string, so the number of ids written still
				// equals nOfAgents.
				if (id == null) {
					stream.writeUTF("");
					continue;
				}
				stream.writeUTF(id.toString());
			}
			stream.writeInt(cnt);
			for (Attribute attribute : customAttributes) {
				stream.writeUTF(attribute.getName());
				// Tag 1 marks a numeric column: one double per agent, read at time 0.
				if (attribute instanceof NumericAttribute) {
					stream.writeInt(1);
					for (Id id : agentIds) {
						if (progress != null) { progress.statusUpdate(progressCnt++, progressMax); }
						double value = ((NumericAttribute) attribute).getValue(id, 0f);
						stream.writeDouble(value);
					}
				} else if (attribute instanceof DiscreteAttribute) {
					// Tag 2 marks a discrete column: for each agent a presence flag, followed by
					// the string only when it is non-null.
					stream.writeInt(2);
					for (Id id : agentIds) {
						if (progress != null) { progress.statusUpdate(progressCnt++, progressMax); }
						String value = ((DiscreteAttribute) attribute).getValue(id, 0f);
						stream.writeBoolean(value != null);
						if (value != null) {
							stream.writeUTF(value);
						}
					}
				} else {
					// Tag 0 keeps the attribute's name in the stream but writes no values, so a
					// reader only has to read the name and the tag.
					stream.writeInt(0);
				}
			}
		}
		
	}
	
	private static class DataReader_v1 implements DataReader {
		
		private final ViaModel model;
		private final Scenario scenario;
		
		DataReader_v1(ViaModel model, Scenario scenario) {
			this.model = model;
			this.scenario = scenario;
		}
		
		@Override
		public void loadData(DataInputStream stream, ProgressObserver progress)
				throws IOException {
			// Version 1 layout: agent count, attribute count, a name and a type name for each
			// attribute, then for each agent its id followed, per attribute, by a presence flag
			// and, when set, a typed value.
			int nOfAgents = stream.readInt();
			int nOfAttributes = stream.readInt();
			FilebasedAttributeFactory factory = 
					model.registry().find(FilebasedAttributeFactory.class);
			ObjectAttributes oa = new ObjectAttributes();
			AttributeTypes[] attributeTypes = new AttributeTypes[nOfAttributes];
			String[] names = new String[nOfAttributes];
			for (int attrIdx = 0; attrIdx < nOfAttributes; attrIdx++) {
				String name = stream.readUTF();
				names[attrIdx] = name;
				String type = stream.readUTF();
				// String and Boolean types become discrete attributes, and Integer, Long, Double
				// and Float become numeric ones; all of them read from the shared store oa.
				if ("String".equals(type)) {
					scenario.agents().getAttributes()
						.addAttribute(factory.createDiscreteAttribute(oa, name));
					attributeTypes[attrIdx] = AttributeTypes.STRING;
				} else if ("Integer".equals(type)) {
					scenario.agents().getAttributes()
					.addAttribute(factory.createNumericAttribute(oa, name));
					attributeTypes[attrIdx] = AttributeTypes.INTEGER;
				} else if ("Long".equals(type)) {
					scenario.agents().getAttributes()
					.addAttribute(factory.createNumericAttribute(oa, name));
					attributeTypes[attrIdx] = AttributeTypes.LONG;
				} else if ("Double".equals(type)) {
					scenario.agents().getAttributes()
					.addAttribute(factory.createNumericAttribute(oa, name));
					attributeTypes[attrIdx] = AttributeTypes.DOUBLE;
				} else if ("Float".equals(type)) {
					scenario.agents().getAttributes()
					.addAttribute(factory.createNumericAttribute(oa, name));
					attributeTypes[attrIdx] = AttributeTypes.FLOAT;
				} else if ("Boolean".equals(type)) {
					scenario.agents().getAttributes()
						.addAttribute(factory.createDiscreteAttribute(oa, name));
					attributeTypes[attrIdx] = AttributeTypes.BOOLEAN;
				} else {
					// An unknown type name stops the load; attributes registered before it remain
					// registered.
					log.error("Unsupported attribute type: " + type);
					return;
				}
			}
			for (int agentIdx = 0; agentIdx < nOfAgents; agentIdx++) {
				String idString = StringCache.get(stream.readUTF());
				for (int attrIdx = 0; attrIdx < nOfAttributes; attrIdx++) {
					boolean hasValue = stream.readBoolean();
					if (hasValue) {
						// The tag recorded for the attribute selects the read call (UTF string,
						// int, long, double, float or boolean), so it must match the type name
						// that was read.
						switch (attributeTypes[attrIdx]) {
						case STRING_CONVERTED:
							oa.putAttribute(idString, names[attrIdx],
									StringCache.get(stream.readUTF()));
							break;
						case STRING:
							oa.putAttribute(idString, names[attrIdx],
									StringCache.get(stream.readUTF()));
							break;
						case INTEGER:
							oa.putAttribute(idString, names[attrIdx],
									stream.readInt());
							break;
						case LONG:
							oa.putAttribute(idString, names[attrIdx],
									stream.readLong());
							break;
						case DOUBLE:
							oa.putAttribute(idString, names[attrIdx],
									stream.readDouble());
							break;
						case FLOAT:
							oa.putAttribute(idString, names[attrIdx],
									stream.readFloat());
							break;
						case BOOLEAN:
							oa.putAttribute(idString, names[attrIdx],
									stream.readBoolean());
							break;
						}
					}
				}
			}
		}
		
	}
	
	private static class DataReader_v2 implements DataReader {
		
		private final ViaModel model;
		private final Scenario scenario;
		
		DataReader_v2(ViaModel model, Scenario scenario) {
			this.model = model;
			this.scenario = scenario;
		}
		
		@Override
		public void loadData(DataInputStream stream, ProgressObserver progress)
				throws IOException {
			FilebasedAttributeFactory factory = 
					model.registry().find(FilebasedAttributeFactory.class);
			// Version 2 layout, matching DataWriter_v2: the ids first, then for each attribute a
			// name, a type tag and a column of values in id order.
			int nOfAgents = stream.readInt();
			Id[] agentIds = new Id[nOfAgents];
			for (int i = 0; i < nOfAgents; i++) {
				agentIds[i] = IdCache.get(stream.readUTF());
			}
			int nOfAttributes = stream.readInt();
			ObjectAttributes oa = new ObjectAttributes();
			double current = 0;
			// Progress counts only attribute values, not ids: 3 attributes over 100 agents give
			// 300 steps.
			double max = nOfAttributes * nOfAgents;
			for (int i = 0; i < nOfAttributes; i++) {
				String name = stream.readUTF();
				int type = stream.readInt();
				switch (type) {
				// Attributes with tag 0 carry no values in the stream and are not registered.
				case 0:
					// nothing to read
					continue;
				case 1:
					// The attribute is created over oa before its values are stored there, and it
					// is added to the agents only after its whole column has been read.
					Attribute attribute = factory.createNumericAttribute(oa, name);
					for (Id id : agentIds) {
						if (progress != null) { progress.statusUpdate(current++, max); }
						double value = stream.readDouble();
						// A NaN value marks a missing entry, so that agent gets no value for this
						// attribute.
						if (!Double.isNaN(value)) {
							oa.putAttribute(id.toString(), name, value);
						}
					}
					scenario.agents().getAttributes().addAttribute(attribute);
					break;
				case 2:
					attribute = factory.createDiscreteAttribute(oa, name);
					for (Id id : agentIds) {
						if (progress != null) { progress.statusUpdate(current++, max); }
						// A false presence flag means the agent has no value, and no string
						// follows it.
						if (stream.readBoolean()) {
							String value = stream.readUTF();
							oa.putAttribute(id.toString(), name, value);
						}
					}
					scenario.agents().getAttributes().addAttribute(attribute);
					break;
				}
			}
		}
	}
	
}
