package com.welrania.via.layers.facilities;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.welrania.utils.data.objectAttributes.ObjectAttributes;
import com.welrania.via.ViaBackgroundWorker;
import com.welrania.via.ViaTestSetup;
import com.welrania.via.data.DataLoading;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.facilities.FacilitiesDataset;
import com.welrania.via.layers.facilities.actions.attributeManager.DiscreteFacilityObjectAttribute;
import com.welrania.via.layers.facilities.actions.attributeManager.NumericFacilityObjectAttribute;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A facilities layer made by its registered factory takes the facilities' own attributes from the
 * file; they belong to the integrated facility attribute factory {@code Via} registers, which saves
 * them.
 */
class FacilityAttributesTest {

	@Test
	void fileAttributeOfFacilitiesSavesThroughTheIntegratedFactory(@TempDir Path dir) throws Exception {
		ViaTestSetup s = new ViaTestSetup();
		FacilitiesDataset facilities = DataLoading.load(s.model, dir.resolve("facilities.xml"), """
				<?xml version="1.0" encoding="UTF-8"?>
				<!DOCTYPE facilities SYSTEM "http://www.matsim.org/files/dtd/facilities_v1.dtd">
				<facilities>
				<facility id="f1" x="200" y="100" z="4"><activity type="shop"/></facility>
				<facility id="f2" x="800" y="900" z="7"><activity type="home"/></facility>
				</facilities>
				""", FacilitiesDataset.class);
		FacilitiesLayerImpl layer = (FacilitiesLayerImpl) DataLoading.layerFactory(s.model, "facilities")
				.createLayer(Map.of("Facilities", facilities));
		s.model.addLayer(layer);
		ViaBackgroundWorker.waitUntilFinished();

		Attribute z = layer.attributes().getAttributes().stream()
				.filter(a -> "z".equals(a.getName())).findFirst().orElseThrow();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		z.save(new DataOutputStream(bytes), List.of());
		// the integrated factory keeps only the kind of the attribute: 2 for numeric
		assertArrayEquals(new byte[] { 2 }, bytes.toByteArray());
	}

	/**
	 * A stored discrete attribute that one facility has no value for (that facility has only
	 * another attribute): listing its values lists those of the others.
	 */
	@Test
	void discreteAttributeListsTheValuesOfTheFacilitiesThatHaveOne() {
		ObjectAttributes stored = new ObjectAttributes();
		stored.putAttribute("f1", "size", 4.0);
		stored.putAttribute("f1", "owner", "city");
		stored.putAttribute("f2", "size", 7.0);
		DiscreteFacilityObjectAttribute owner = new DiscreteFacilityObjectAttribute(null, "uuid-owner", null, stored, "owner");

		List<String> values = new ArrayList<>();
		owner.listValues((value, weight) -> values.add(value));
		assertEquals(List.of("city"), values);
	}

	/** Removing an attribute that hands on to another removes the other's values. */
	@Test
	void removingADelegatingAttributeRemovesTheDelegatesValues() {
		ObjectAttributes stored = new ObjectAttributes();
		stored.putAttribute("f1", "size", 4.0);
		stored.putAttribute("f1", "owner", "city");
		new DiscreteFacilityObjectAttribute(null, new DiscreteFacilityObjectAttribute(null, "uuid-owner", null, stored, "owner")).remove();
		new NumericFacilityObjectAttribute(null, new NumericFacilityObjectAttribute(null, "uuid-size", null, stored, "size")).remove();
		assertNull(stored.getAttribute("f1", "owner"));
		assertNull(stored.getAttribute("f1", "size"));
	}
}
