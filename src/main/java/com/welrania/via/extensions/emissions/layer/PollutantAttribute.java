/*
 * Exposes one pollutant of an EmissionsLayer as a numeric link attribute. A value is the cold,
 * warm or combined total from the layer's two stores for the query bin at a time. It is optionally
 * divided by link length or converted to an amount per vehicle-km, and otherwise scaled by the
 * multiplicator. hasNewData copies the layer's multiplicator and emission type into this object,
 * and the value methods use these copies, so layer changes reach the values only after hasNewData
 * has seen them.
 */
package com.welrania.via.extensions.emissions.layer;

import com.welrania.mistam.emissions.Pollutant;
import com.welrania.utils.data.Id;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.AbstractAttribute;
import com.welrania.via.data.attributes.NumericValueListener;
import com.welrania.via.extensions.emissions.layer.EmissionsLayer.EmissionType;
import com.welrania.via.layers.network.Link;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.layers.network.linkattributes.NumericLinkAttribute;
import com.welrania.via.mapping.color.NumericColorMapping;
import com.welrania.via.mapping.floatnumber.NumericFloatMapping;

public class PollutantAttribute extends AbstractAttribute implements NumericLinkAttribute {
	private final EmissionsLayer layer;
	/**
	 * -1 is below any slot index of a non-negative time, so the first hasNewData call reports new
	 * data.
	 */
	private int lastTimeSlot = -1;
	/**
	 * Cached copies of the layer settings; getValue reads these, not the layer.
	 */
	private double multiplicator = -1;
	private Pollutant pollutant;
	private String name;
    private boolean isPerMeter = false;
    private boolean isPerVehicleKilometer = false;
    private EmissionType emissionType;

	PollutantAttribute(AttributeFactory factory, String uuid, EmissionsLayer layer, Pollutant pollutant,
			String name) {
		super(factory, uuid);
		this.layer = layer;
		this.multiplicator = layer.getMultiplicator();
		this.pollutant = pollutant;
		this.name = name;
		this.emissionType = layer.getEmissionType();
	}

    /**
     * The per-meter and per vehicle-km forms exclude each other: enabling one clears the other.
     */
    void setPerMeter(boolean isPerMeter) {
        this.isPerMeter = isPerMeter;
        if (isPerMeter) {
            this.isPerVehicleKilometer = false;
        }
    }

	public boolean isPerMeter() {
	    return this.isPerMeter;
    }

    void setPerVehicleKilometer(boolean isPerVehicleKilometer) {
		this.isPerVehicleKilometer = isPerVehicleKilometer;
		if (isPerVehicleKilometer) {
		    this.isPerMeter = false;
        }
	}

	public boolean isPerVehicleKilometer() {
		return this.isPerVehicleKilometer;
	}

    @Override
    public boolean hasNewData(float newTime) {
        final int timeSlot = this.layer.getColdEmissionData().getTimeSlotIndex(newTime);
        if (timeSlot != lastTimeSlot || this.layer.getMultiplicator() != multiplicator || this.layer.getEmissionType() != this.emissionType) {
            this.lastTimeSlot = timeSlot;
            this.multiplicator = layer.getMultiplicator();
            this.emissionType = layer.getEmissionType();
            return true;
        } else {
            return false;
        }
    }

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public void remove() {
	}

	@Override
	public double getValue(Id linkId, float time) {
		Link link = layer.getNetworkLayer().getLink(linkId);
		if (link == null) {
			return Double.NaN;
		} else {
			return getValue(link, time);
		}
	}

	@Override
	public double getValue(Link link, float time) {
	    return getValue(link, this.emissionType, time);
    }

    public double getValue(Link link, EmissionsLayer.EmissionType emissionType, double time) {
		final Id id = link.getId();
		double value = 0.0;
		// COLD_ONLY and WARM_ONLY each read one store; COLD_AND_WARM assigns the cold value and
		// then adds the warm one.
		if (emissionType == EmissionType.COLD_AND_WARM || emissionType == EmissionType.COLD_ONLY) {
            value = this.layer.getColdEmissionData().getPollutant(id, time, this.pollutant);
        }
        if (emissionType == EmissionType.COLD_AND_WARM || emissionType == EmissionType.WARM_ONLY) {
            value += this.layer.getWarmEmissionData().getPollutant(id, time, this.pollutant);
        }

		// Divides the bin total by link length, giving an amount per meter of link.
		if (this.isPerMeter) {
		    value /= link.getLength();
        }

		if (this.isPerVehicleKilometer) {
            // Distance uses the same stores and window as the pollutant, so the ratio stays within
            // one bin. With 50 units over 2000 meters the result is 50 / 2000 * 1000 = 25; zero
            // distance gives NaN or infinity under double division.
            double dist = 0;
            if (emissionType == EmissionType.COLD_AND_WARM || emissionType == EmissionType.COLD_ONLY) {
                dist += this.layer.getColdEmissionData().getDistance(id, time);
            }
            if (emissionType == EmissionType.COLD_AND_WARM || emissionType == EmissionType.WARM_ONLY) {
                dist += this.layer.getWarmEmissionData().getDistance(id, time);
            }

            // divide the value by the traveled distance and multiply it by 1000 to get it per vehicle-km
            value = (value / dist) * 1000;
        }

		// The multiplicator scales sums and per-meter values only, never per vehicle-km values.
		if (!this.isPerVehicleKilometer) {
            value = value * this.multiplicator;
        }

		return value;
	}

	/**
	 * Walks every link and, for each, every bin start from the layer's minimum to maximum time in
	 * steps of the bin size. A false return from the listener stops the whole walk, and each value
	 * has weight 1.0.
	 */
	public void listValues(NumericValueListener listener) {
		final NetworkLayer.LinkIterator linkIter = this.layer.getNetworkLayer().linkIterator();
		while (linkIter.hasNext()) {
			final Link link = linkIter.next();

			for (float time = this.layer.getMinTime(); time <= this.layer.getMaxTime();
                 time += this.layer.getTimebinSize().binSize) {
				if (!listener.addValue(getValue(link, this.emissionType, time), 1.0)) {
					return;
				}
			}
		}
	}

	/**
	 * Three stops a factor of ten apart, at 0.001, 0.01 and 0.1.
	 */
	public NumericColorMapping getDefaultColorRamp() {
		NumericColorMapping ramp = new NumericColorMapping();
		ramp.addColor(0.001f, 0xFF00FF00 );
		ramp.addColor(0.01f, 0xFFFFFF00 );
		ramp.addColor(0.1f, 0xFFFF0000 );
		return ramp;
	}

	/**
	 * Values 0.001, 0.01 and 0.1 map to 1, 2 and 4.
	 */
	public NumericFloatMapping getDefaultFloatMapping() {
		NumericFloatMapping map = new NumericFloatMapping();
		map.addMapping(0.001, 1);
		map.addMapping(0.01, 2);
		map.addMapping(0.1, 4);
		return map;
	}
}
