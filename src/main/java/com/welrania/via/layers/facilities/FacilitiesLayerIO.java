/*
 * Saves and restores a facilities layer in two format versions. Version 1 writes nothing to the
 * stream and relies only on the "facilities" dataset dependency, which the readers hand back to
 * the layer through loadFacilities. Version 2 also streams the removable attributes not made by
 * the integrated attribute factory: a count, then per attribute its name, a type code and one
 * value per facility. Values carry no facility ids, so writer and reader both walk the layer's
 * facilities sorted by id. Loading is only correct when the layer holds the same facilities as
 * when the data was written.
 */
package com.welrania.via.layers.facilities;

import com.welrania.utils.data.objectAttributes.ObjectAttributes;
import com.welrania.utils.progress.ProgressObserver;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.attributefactories.filebased.FilebasedAttributeFactory;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.DiscreteAttribute;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.data.facilities.FacilitiesDataset;
import com.welrania.via.data.facilities.Facility;
import com.welrania.via.layers.LayerDataReader;
import com.welrania.via.layers.LayerDataWriter;
import com.welrania.via.layers.facilities.actions.attributeManager.DiscreteFacilityObjectAttribute;
import com.welrania.via.layers.facilities.actions.attributeManager.NumericFacilityObjectAttribute;
import com.welrania.via.layers.facilities.attributes.IntegratedAttributeFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class FacilitiesLayerIO {

	/**
	 * Format version 1: the stream part stays empty and all state lives in the facilities dataset.
	 */
	static class DataWriter_V1 implements LayerDataWriter {
		private final FacilitiesLayerImpl layer;

		public DataWriter_V1(final FacilitiesLayerImpl layer) {
			this.layer = layer;
		}

		@Override
		public long getVersion() {
			return 1;
		}

		@Override
		public void writeData(final DataOutputStream stream, final ProgressObserver progress) throws IOException {
			// there is no additional data to store here
			// use getDataDependencies() to store the facilities dataset on disk
		}

		@Override
		public Map<String, Dataset> getDataDependencies() {
			final Map<String, Dataset> map = new HashMap<>();
			// The key "facilities" must match the key both readers look up in setDataDependencies.
			map.put("facilities", this.layer.getFacilitiesDataset());
			return map;
		}

	}

	static class DataWriter_V2 implements LayerDataWriter {
		private final FacilitiesLayerImpl layer;

		public DataWriter_V2(final FacilitiesLayerImpl layer) {
			this.layer = layer;
		}

		@Override
		public long getVersion() {
			return 2;
		}

		@Override
		public void writeData(final DataOutputStream stream, final ProgressObserver progress) throws IOException {
			final Collection<? extends Attribute> allAttributes = this.layer.attributes().getAttributes();
			// The facilities' own attributes are saved with the dataset and made again from it.
			final IntegratedAttributeFactory integratedFactory = this.layer.getModel().registry().find(IntegratedAttributeFactory.class);

			// Two passes over the same collection: the first counts matches so the array gets its
			// exact size, the second fills it with the same condition.
			int cntAttributes = 0;
			for(final Attribute attribute : allAttributes) {
				if(attribute.isRemovable() && attribute.getFactory() != integratedFactory) {
					cntAttributes++;
				}
			}

			final Attribute[] customFacilityAttributes = new Attribute[cntAttributes];
			cntAttributes = 0;
			for(final Attribute attribute : allAttributes) {
				if(attribute.isRemovable() && attribute.getFactory() != integratedFactory) {
					customFacilityAttributes[cntAttributes] = attribute;
					cntAttributes++;
				}
			}

			// Sorting by id gives a fixed order that DataReader_V2 rebuilds, since each value's
			// position alone ties it to its facility.
			final List<Facility> sortedFacilities = new ArrayList<>();
			for(final Facility f : this.layer.getFacilities()) {
				sortedFacilities.add(f);
			}
			sortedFacilities.sort(new Comparator<Facility>() {
				@Override
				public int compare(final Facility o1, final Facility o2) {
					return o1.getId().compareTo(o2.getId());
				}
			});

			double progressCnt = 0.0;
			// Each numeric or discrete attribute reports one update per facility, e.g. 2
			// attributes over 50 facilities give a maximum of 100, with post-increment reporting 0
			// through 99.
			final double progressMax = cntAttributes * this.layer.getFacilitiesDataset().getFacilities().size();

			// attribute data
			stream.writeInt(cntAttributes);
			// Per attribute the layout is name, type code (1 numeric, 2 discrete, 0 other) and
			// then values in sorted facility order.
			for(final Attribute attribute : customFacilityAttributes) {
				stream.writeUTF(attribute.getName());

				if(attribute instanceof NumericAttribute) {
					stream.writeInt(1); // indicating this is a numeric attribute
					final NumericAttribute numericAttribute = (NumericAttribute)attribute;

					for(final Facility facility : sortedFacilities) {
						if(progress != null) {
							progress.statusUpdate(progressCnt++, progressMax);
						}

						stream.writeDouble(numericAttribute.getValue(facility.getId(), 0.0F));
					}
				} else if(attribute instanceof DiscreteAttribute) {
					stream.writeInt(2); // indicating this is a categorical attribute
					final DiscreteAttribute discreteAttribute = (DiscreteAttribute)attribute;

					for(final Facility facility : sortedFacilities) {
						if(progress != null) {
							progress.statusUpdate(progressCnt++, progressMax);
						}

						String value = discreteAttribute.getValue(facility.getId(), 0.0F);
						// A presence flag comes before each discrete value because writeUTF cannot
						// take null; a false flag means no string follows.
						stream.writeBoolean(value != null);
						if(value != null) {
							stream.writeUTF(value);
						}
					}
				} else {
					// No values follow code 0, so the reader moves straight on to the next
					// attribute name.
					stream.writeInt(0); // indicating that this attribute is neither numeric nor categorical
				}
			}
		}

		@Override
		public Map<String, Dataset> getDataDependencies() {
			final Map<String, Dataset> map = new HashMap<>();
			map.put("facilities", this.layer.getFacilitiesDataset());
			return map;
		}

	}

	static class DataReader_V1 implements LayerDataReader {
		private final FacilitiesLayerImpl layer;

		public DataReader_V1(final FacilitiesLayerImpl layer) {
			this.layer = layer;
		}

		/**
		 * A version 1 stream holds no bytes, so there is nothing to read.
		 */
		@Override
		public void loadData(final DataInputStream stream, final ProgressObserver progress) throws IOException {
		}

		@Override
		public void setDataDependencies(final Map<String, Dataset> dependencies) {
			// A missing key yields null, which fails the instanceof check just as a dataset of
			// another type does, so both throw.
			final Dataset fds = dependencies.get("facilities");
			if (fds instanceof FacilitiesDataset) {
				this.layer.loadFacilities((FacilitiesDataset) fds);
			} else {
				throw new IllegalArgumentException("missing or wrong dataset given for facilities");
			}
		}

	}

	static class DataReader_V2 implements LayerDataReader {
		private final FacilitiesLayerImpl layer;

		public DataReader_V2(final FacilitiesLayerImpl layer) {
			this.layer = layer;
		}

		@Override
		public void loadData(final DataInputStream stream, final ProgressObserver progress) throws IOException {
			// With zero attributes the method returns before building the sorted list or touching
			// the registry.
			final int cnt = stream.readInt();
			if (cnt == 0) {
				return;
			}

			// This must give the same id order as DataWriter_V2 used, or values would land on the
			// wrong facilities.
			final List<Facility> sortedFacilities = new ArrayList<>();
			for (final Facility f : this.layer.getFacilities()) {
				sortedFacilities.add(f);
			}
			sortedFacilities.sort((o1, o2) -> {
				return o1.getId().compareTo(o2.getId());
			});

			// One store is shared by every attribute restored here, keyed by facility id string
			// and attribute name.
			final ObjectAttributes objectAttributes = new ObjectAttributes();
			final FilebasedAttributeFactory staticAttributesFactory = this.layer.getModel().registry().find(FilebasedAttributeFactory.class);

			double progressCnt = 0;
			// Same progress scheme as the writer: attribute count times facility count.
			final double progressMax = cnt * sortedFacilities.size();

			attributeLoop : for (int i = 0; i < cnt; i++) {
				final String attrName = stream.readUTF();
				final int type = stream.readInt();

				// A type code other than 0, 1 or 2 matches no case, and no values are read for
				// that attribute.
				switch (type) {
				case 0:
					continue attributeLoop;

				case 1: {
					// Each restored attribute gets a fresh random id; only its name comes from the
					// stream.
					final NumericAttribute np = new NumericFacilityObjectAttribute(staticAttributesFactory,
							UUID.randomUUID().toString(), this.layer, objectAttributes, attrName);

					for (final Facility facility : sortedFacilities) {
						if (progress != null) {
							progress.statusUpdate(progressCnt++, progressMax);
						}

						final double v = stream.readDouble();
						// NaN values are not stored, so that facility simply has no entry for this
						// attribute name.
						if (!Double.isNaN(v)) {
							objectAttributes.putAttribute(facility.getId().toString(), attrName, v);
						}
					}
					// The attribute is registered only after all its values sit in the shared
					// store.
					this.layer.getAttributesManager().addAttribute(np);
					break;
				}

				case 2: {
					final DiscreteAttribute dp = new DiscreteFacilityObjectAttribute(staticAttributesFactory,
							UUID.randomUUID().toString(), this.layer, objectAttributes, attrName);

					for (final Facility facility : sortedFacilities) {
						if (progress != null) {
							progress.statusUpdate(progressCnt++, progressMax);
						}

						// Only a true flag means a string follows; otherwise the facility gets no
						// entry.
						if (stream.readBoolean()) {
							String v = stream.readUTF();
							objectAttributes.putAttribute(facility.getId().toString(), attrName, v);
						}
					}
					this.layer.getAttributesManager().addAttribute(dp);
					break;
				}

				}
			}
		}

		@Override
		public void setDataDependencies(final Map<String, Dataset> dependencies) {
			// Same dependency check as DataReader_V1: facilities are loaded from the dataset, and
			// a missing or wrong entry throws IllegalArgumentException.
			final Dataset fds = dependencies.get("facilities");
			if (fds instanceof FacilitiesDataset) {
				this.layer.loadFacilities((FacilitiesDataset) fds);
			} else {
				throw new IllegalArgumentException("missing or wrong dataset given for facilities");
			}
		}

	}

}
