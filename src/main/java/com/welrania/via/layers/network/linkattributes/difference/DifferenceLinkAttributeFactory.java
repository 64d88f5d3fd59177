/*
 * Factory for difference link attributes. It supplies the settings panel, builds an absolute and a
 * relative attribute from one AttributeDifference, and persists them. The stored form is a type
 * byte, followed for known types by each side's network UUID, attribute UUID and factor. Loading
 * reads the same fields in the same order and rebuilds an AttributeDifference that resolves its
 * objects only when they are first asked for.
 */
package com.welrania.via.layers.network.linkattributes.difference;

import com.welrania.utils.data.Id;
import com.welrania.via.ViaModel;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.layers.network.linkattributes.LinkAttributeFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import javax.swing.JPanel;

public class DifferenceLinkAttributeFactory implements LinkAttributeFactory {

	private final ViaModel model;

	public DifferenceLinkAttributeFactory(ViaModel model) {
		this.model = model;
	}

	public String getName() {
		return "Attribute Difference";
	}

	@Override
	public String getKey() {
		return "network:difference";
	}

	public JPanel getSettingsPanel(AttributesManager manager) {
		return new FactorySettingsPanel(model, manager, this);
	}

	/**
	 * Both attributes share one AttributeDifference instance and each gets a fresh random UUID.
	 * The given name is suffixed with (abs.) or (rel.) to tell them apart.
	 */
	void createAttribute(AttributeDifference difference, String name,
			AttributesManager manager) {
		AbsoluteDifferenceAttribute absDiffAttribute = new AbsoluteDifferenceAttribute(
				this, UUID.randomUUID().toString(), difference, name
						+ " (abs.)");
		RelativeDifferenceAttribute relDiffAttribute = new RelativeDifferenceAttribute(
				this, UUID.randomUUID().toString(), difference, name
						+ " (rel.)");

		manager.addAttribute(absDiffAttribute);
		manager.addAttribute(relDiffAttribute);
	}

	@Override
	public void save(Attribute attribute, DataOutputStream out, List<Id> ids)
			throws IOException {
		// Type 0 marks an attribute of neither class, and only the type byte is written for it.
		int type = 0;
		AttributeDifference difference = null;
		if (attribute instanceof AbsoluteDifferenceAttribute) {
			type = 1;
			difference = ((AbsoluteDifferenceAttribute) attribute)
					.getDifference();
		} else if (attribute instanceof RelativeDifferenceAttribute) {
			type = 2;
			difference = ((RelativeDifferenceAttribute) attribute)
					.getDifference();
		}

		out.writeByte(type);

		// The order of these writes must match the reads in load, since the stream holds no field
		// markers.
		if (type > 0) {
			out.writeUTF(difference.getNetworkA_uuid());
			out.writeUTF(difference.getAttributeA_uuid());
			out.writeDouble(difference.getFactorA());

			out.writeUTF(difference.getNetworkB_uuid());
			out.writeUTF(difference.getAttributeB_uuid());
			out.writeDouble(difference.getFactorB());
		}
	}

	@Override
	public Attribute load(DataInputStream in, List<Id> ids, String name,
			String uuid) throws IOException {
		// The six fields are read for any positive type, but only types 1 and 2 produce an
		// attribute. Type 0 and any other value return null.
		int type = in.readByte();

		if (type > 0) {
			String networkAUuid = in.readUTF();
			String attributeAUuid = in.readUTF();
			double factorA = in.readDouble();
			String networkBUuid = in.readUTF();
			String attributeBUuid = in.readUTF();
			double factorB = in.readDouble();

			AttributeDifference difference = new AttributeDifference(model,
					networkAUuid, attributeAUuid, factorA, networkBUuid,
					attributeBUuid, factorB);

			if (type == 1) {
				return new AbsoluteDifferenceAttribute(this, uuid, difference,
						name);
			} else if (type == 2) {
				return new RelativeDifferenceAttribute(this, uuid, difference,
						name);
			}
		}

		return null;
	}

	@Override
	public Attribute load(NetworkLayer layer, DataInputStream in,
			List<Id> ids, String name, String uuid) throws IOException {
		// The layer is not needed, because the AttributeDifference finds its networks by UUID in
		// the model.
		return load(in, ids, name, uuid);
	}

}
