/*
 * Supplies the data-source rows of the OD layer's setup dialog table. A new row gets a fresh UUID,
 * the COUNT method and the first provider the model registry offers. Rows are copied through the
 * ODDataSettings copy constructor. Removing a row takes its OD attribute and the three attributes
 * derived from it out of the layer's managers. Row and attribute are linked only through the UUID
 * string.
 */
package com.welrania.via.extensions.aggregator.odLayer.dataSettings;

import com.welrania.via.data.points.PointDataProvider;
import com.welrania.via.data.relations.RelationDataProvider;
import com.welrania.via.extensions.aggregator.common.Method;
import com.welrania.via.extensions.aggregator.common.datasettings.AbstractAttributesTablePanel;
import com.welrania.via.extensions.aggregator.odLayer.ODAggregatorLayer;
import com.welrania.via.extensions.aggregator.odLayer.attributes.ODAggregatorAttribute;

import java.util.UUID;

/**
 * The data sources of the OD layer in its setup dialog.
 */
public class ODAttributesTablePanel extends AbstractAttributesTablePanel<ODDataSettings> {
	private static final long serialVersionUID = 1L;

	/**
	 * Typed as ODAggregatorLayer so the OD-specific managers used during removal are reachable,
	 * while the inherited layer field serves the model registry lookups.
	 */
	private final ODAggregatorLayer odLayer;

	public ODAttributesTablePanel(ODAggregatorLayer layer) {
		super(layer);
		this.odLayer = layer;
	}

	/**
	 * Relations are preferred; points need destination attributes, guessed by name.
	 */
	@Override
	protected ODDataSettings createDataSettings() {
		ODDataSettings settings = new ODDataSettings();
		// The random UUID is what removeAggregatorAttribute later looks up, in its string form, to
		// find the attribute built for this row.
		settings.uuid = UUID.randomUUID();
		settings.name = newName("Count");
		settings.method = Method.COUNT;
		// If the registry has no relation provider, the point provider is tried. If neither
		// exists, the provider stays null and guessDestinationAttributes returns at once, leaving
		// both destination indices at -1.
		settings.provider = layer.getModel().registry().find(RelationDataProvider.class);
		if (settings.provider == null) {
			settings.provider = layer.getModel().registry().find(PointDataProvider.class);
		}
		settings.guessDestinationAttributes();
		return settings;
	}

	@Override
	protected ODDataSettings copy(ODDataSettings dataSettings) {
		return new ODDataSettings(dataSettings);
	}

	@Override
	protected void removeAggregatorAttribute(ODDataSettings dataSettings) {
		ODAggregatorAttribute attribute = odLayer.getODAttributesManager().getAttributeByUUID(dataSettings.uuid.toString());
		// No attribute under this UUID means nothing was registered for the row, so there is
		// nothing to remove.
		if (attribute != null) {
			// the OD attribute goes first, so the relation styling moves on to a remaining one
			odLayer.getODAttributesManager().removeAttribute(attribute);
			// Each derived attribute goes back to the manager that holds it: incoming and outgoing
			// to the general attributes manager, the relation one to the relation attributes
			// manager.
			odLayer.getAttributesManager().removeAttribute(attribute.getIncomingAttribute());
			odLayer.getAttributesManager().removeAttribute(attribute.getOutgoingAttribute());
			odLayer.getRelationAttributesManager().removeAttribute(attribute.getRelationAttribute());
		}
	}
}
