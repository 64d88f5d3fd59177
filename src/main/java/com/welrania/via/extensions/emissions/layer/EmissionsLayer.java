/*
 * Keeps cold and warm emission totals per link, filled from an events dataset, and exposes them as
 * one numeric link attribute per pollutant in three forms: sum per link, per meter and per
 * vehicle-km. setEventsDataset registers a collector that writes into the two LinkEmissionData
 * stores. When the final event arrives, the attributes are attached to the current network layer's
 * attribute manager, and setNetworkLayer moves them between network layers. Time-bin size,
 * multiplicator and emission type are the shared settings the attributes read, and they are saved
 * to and loaded from the style group.
 */
package com.welrania.via.extensions.emissions.layer;

import com.welrania.mistam.emissions.Pollutant;
import com.welrania.mistam.events.EventHandler;
import com.welrania.mistam.events.FinalEvent;
import com.welrania.mistam.events.FinalEventHandler;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.data.EventsDataset;
import com.welrania.via.data.NetworkDataset;
import com.welrania.via.data.TimeBinSize;
import com.welrania.via.data.attributefactories.BuiltinAttributesFactory;
import com.welrania.via.extensions.emissions.queries.linkemissions.LinkEmissionsAction;
import com.welrania.via.gui.DataLoadPanelEventHandler;
import com.welrania.via.io.config.Element;
import com.welrania.via.io.config.Group;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.LayerDataReader;
import com.welrania.via.layers.LayerDataWriter;
import com.welrania.via.layers.StylesLayer;
import com.welrania.via.layers.network.NetworkLayer;
import com.welrania.via.layers.network.NetworkLinkObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.swing.JPanel;

public class EmissionsLayer extends AbstractLayer implements StylesLayer {
    public static final String LAYER_TYPE_NAME = "Emissions";

    /**
     * Chooses which stores PollutantAttribute sums: COLD_AND_WARM adds both, and the other two
     * read only one.
     */
    public static enum EmissionType {
        COLD_AND_WARM,
        COLD_ONLY,
        WARM_ONLY
    }

	private final ViaModel model;
    /**
     * Kept so removeData can unregister handlers from the dataset; stays null until
     * setEventsDataset runs.
     */
    EventsDataset eventsDataset = null;
    private final NetworkDataset networkDS;
    private NetworkLayer network = null;
    private double multiplicator = 1.0;
    /**
     * Gate for attaching the attributes in setNetworkLayer; false from setEventsDataset until the
     * final event of loading, so the attributes stay detached while the stores are still filling.
     */
    private boolean dataLoaded = true;

    /**
     * One attribute per pollutant for each form; the linked maps keep Pollutant.values() order,
     * which is also the order they are added to a network layer.
     */
    private Map<Pollutant, PollutantAttribute> emissionsPerLinkProvider = new LinkedHashMap<Pollutant, PollutantAttribute>();
    private Map<Pollutant, PollutantAttribute> emissionsPerMeterProvider = new LinkedHashMap<Pollutant, PollutantAttribute>();
    private Map<Pollutant, PollutantAttribute> emissionsPerVehiclekmProvider = new LinkedHashMap<Pollutant, PollutantAttribute>();

    /**
     * Handlers added to the events dataset; emptied at the final event, so removeData only has
     * handlers to remove when loading did not finish.
     */
    private List<EventHandler> registeredEventHandlers = new ArrayList<EventHandler>();

    private TimeBinSize timebinSize = TimeBinSize.MINUTES_15;

    private final SettingsPanel settingsPanel;
    private final LinkEmissionData coldData;
    private final LinkEmissionData warmData;
    private EmissionType emissionType = EmissionType.COLD_AND_WARM;

    private final LinkEmissionsAction linkEmissionsAction;

	/**
	 * network may be null, as when the factory restores a saved layer. Field initializers run
	 * before this body, so each PollutantAttribute built here copies a multiplicator of 1.0 and
	 * COLD_AND_WARM from the layer. Every attribute gets a fresh random UUID, so ids differ
	 * between layer instances.
	 */
	EmissionsLayer(ViaModel model, NetworkDataset network) {
		super(model, LAYER_TYPE_NAME, "Emissions");
		this.model = model;
        this.networkDS = network;
        this.coldData = new LinkEmissionData();
        this.warmData = new LinkEmissionData();
		settingsPanel = new SettingsPanel(this, this.model);

		final BuiltinAttributesFactory defaultEmissionsAttributesFactory = new BuiltinAttributesFactory();

		for (Pollutant p : Pollutant.values()) {
            PollutantAttribute vp = new PollutantAttribute(defaultEmissionsAttributesFactory, UUID.randomUUID().toString(), this, p, p.getText()+" (sum per link)");
		    emissionsPerLinkProvider.put(p, vp);
        }

		for (Pollutant p : Pollutant.values()) {
            PollutantAttribute vp = new PollutantAttribute(defaultEmissionsAttributesFactory, UUID.randomUUID().toString(), this, p, p.getText()+" (per meter)");
            vp.setPerMeter(true);
            emissionsPerMeterProvider.put(p, vp);
        }

        for (Pollutant p : Pollutant.values()) {
            PollutantAttribute vp = new PollutantAttribute(defaultEmissionsAttributesFactory, UUID.randomUUID().toString(), this, p, p.getText()+" (per vehicle-km)");
            vp.setPerVehicleKilometer(true);
            emissionsPerVehiclekmProvider.put(p, vp);
        }

        this.linkEmissionsAction = new LinkEmissionsAction(this.model, this);

		// Makes the link emissions query available on network link objects; removeData takes it
		// off again.
		this.model.getQueryManager().registerObjectAction(NetworkLinkObject.class, this.linkEmissionsAction);
	}

    /**
     * Draws nothing itself; its values are offered as link attributes of the network layer.
     */
    @Override
    public void display(ViaDrawer drawer, float time) {
    }

    public JPanel getSettingsPanel() {
        return settingsPanel;
    }

    public Extent getExtent() {
        return null;
    }

    /**
     * Falls back to the superclass range while both data sets are still empty. An empty set keeps
     * its infinite initial minimum.
     */
    @Override
    public float getMinTime() {
        // One of cold and warm data needs at least one event before their combined range is used.
        final double minCold = coldData.getMinTime();
        final double minWarm = warmData.getMinTime();
        if (!Double.isInfinite(minCold) || !Double.isInfinite(minWarm)) {
            return (float) Math.min(minCold, minWarm);
        }
        return super.getMinTime();
    }

    /**
     * Mirror of getMinTime: an empty store keeps negative infinity, so with a cold maximum of 3600
     * and no warm events the result is 3600, and with both stores empty the superclass range is
     * used.
     */
    @Override
    public float getMaxTime() {
        final double maxCold = coldData.getMaxTime();
        final double maxWarm = warmData.getMaxTime();
        if (!Double.isInfinite(maxCold) || !Double.isInfinite(maxWarm)) {
            return (float) Math.max(maxCold, maxWarm);
        }
        return super.getMaxTime();
    }

    /**
     * Handler order matters: the collector fills coldData and warmData, the panel handler follows
     * loading progress, and the final handler marks the data loaded, drops the handler list and
     * attaches the attributes. The network dataset must be set, since its network is read here.
     */
    public void setEventsDataset(EventsDataset dataset) {
        this.settingsPanel.dataLoadPanel.showLoadButton();
	    EmissionsDataCollector dataCollector = new EmissionsDataCollector(this.networkDS.getNetwork(), this.coldData, this.warmData);

        this.registeredEventHandlers.add(dataCollector);
        this.registeredEventHandlers.add(new DataLoadPanelEventHandler(this.settingsPanel.dataLoadPanel));
        this.registeredEventHandlers.add(new FinalEventHandler() {
            public void reset() {
            }

            @Override
            public void handleEvent(FinalEvent event) {
                settingsPanel.infoLabel.setVisible(true);
                EmissionsLayer.this.dataLoaded = true;
                // The dataset still holds these handlers; clearing only the list means removeData
                // will not try to remove them afterwards.
                EmissionsLayer.this.registeredEventHandlers.clear();
                setNetworkLayer(EmissionsLayer.this.network);
            }
        });

        for (EventHandler eh : this.registeredEventHandlers) {
            dataset.addEventHandler(eh);
        }
        this.settingsPanel.infoLabel.setVisible(false);
        // Set after registration and before setNetworkLayer, so that call only detaches the
        // attributes from the current network layer until the final event attaches them again.
        this.dataLoaded = false;

        setNetworkLayer(this.network);
        this.eventsDataset = dataset;
	}

	/**
	 * Detaches every attribute from the old network layer before switching, so moving between
	 * layers leaves no copies behind; null just detaches. Passing the same layer removes and then
	 * adds the attributes again.
	 */
	public void setNetworkLayer(NetworkLayer network) {
        if (this.network != null) {
            for (PollutantAttribute p : this.emissionsPerLinkProvider.values()) {
                this.network.getLinkAttributesManager().removeAttribute(p);
            }
            for (PollutantAttribute p : this.emissionsPerMeterProvider.values()) {
                this.network.getLinkAttributesManager().removeAttribute(p);
            }
            for (PollutantAttribute p : this.emissionsPerVehiclekmProvider.values()) {
                this.network.getLinkAttributesManager().removeAttribute(p);
            }
        }

        this.network = network;

        if (this.network != null && this.dataLoaded) {
            for (PollutantAttribute p : this.emissionsPerLinkProvider.values()) {
                this.network.getLinkAttributesManager().addAttribute(p);
            }
            for (PollutantAttribute p : this.emissionsPerMeterProvider.values()) {
                this.network.getLinkAttributesManager().addAttribute(p);
            }
            for (PollutantAttribute p : this.emissionsPerVehiclekmProvider.values()) {
                this.network.getLinkAttributesManager().addAttribute(p);
            }
        }
    }

    /**
     * Returns the layer's own map; changes to it affect what setNetworkLayer attaches and
     * detaches.
     */
    public Map<Pollutant, PollutantAttribute> getEmissionsPerLink() {
        return this.emissionsPerLinkProvider;
    }

    public Map<Pollutant, PollutantAttribute> getEmissionsPerMeter() {
        return this.emissionsPerMeterProvider;
    }

    public Map<Pollutant, PollutantAttribute> getEmissionsPerVehiclekm() {
        return this.emissionsPerVehiclekmProvider;
    }

    public NetworkLayer getNetworkLayer() {
        return this.network;
    }

    /**
     * Attributes pick up the new type when their hasNewData next runs, which updates their cached
     * copy.
     */
    void setEmissionType(EmissionType emissionType) {
        this.emissionType = emissionType;
        this.model.requestRedraw();
    }

    EmissionType getEmissionType() {
        return emissionType;
    }

    /**
     * Reaches attributes through hasNewData, like the emission type; per vehicle-km values ignore
     * it.
     */
    void setMultiplicator(double multiplicator) {
        this.multiplicator = multiplicator;
        this.model.requestRedraw();
    }

    double getMultiplicator() {
        return this.multiplicator;
    }

    /**
     * Both stores must share the size, since PollutantAttribute derives its time slot from
     * coldData alone and sums from both. No redraw is requested here.
     */
    public void setTimebinSize(TimeBinSize timebinSize) {
        this.timebinSize = timebinSize;
        this.coldData.setTimeBinSize(timebinSize);
        this.warmData.setTimeBinSize(timebinSize);
    }

    public TimeBinSize getTimebinSize() {
        return timebinSize;
    }

    LinkEmissionData getColdEmissionData() {
        return coldData;
    }

    LinkEmissionData getWarmEmissionData() {
        return warmData;
    }

    /**
     * Unregisters the handlers if loading never reached the final event, then removes the query
     * action and the settings panel's layer listener (which would otherwise attach the attributes
     * again when the network layers change) and detaches the attributes before the superclass
     * cleanup.
     */
    @Override
    public void removeData() {
        if (this.eventsDataset != null) {
            for (EventHandler eh : this.registeredEventHandlers) {
                this.eventsDataset.removeEventHandler(eh);
            }
        }

        this.model.getQueryManager().removeObjectAction(linkEmissionsAction);
        this.model.registry().remove(this.settingsPanel);

        setNetworkLayer(null);
        super.removeData();
    }

	@Override
	public LayerDataWriter getDataWriter() {
		// Writes always use format version 2.
		return new EmissionsIO.DataWriter_V2(this);
	}

	@Override
	public LayerDataReader getDataReader(long version) {
		// Versions 2 and 1 have their own readers; any other version goes to the superclass.
		if (version == 2L) {
			return new EmissionsIO.DataReader_V2(this);
		}
		if (version == 1L) {
			return new EmissionsIO.DataReader_V1(this);
		}
		return super.getDataReader(version);
	}

	@Override
	public void storeConfiguration(Group config) {
		Group style = config.addGroup("style");
		saveStyle(style);
		super.storeConfiguration(config);
	}

	@Override
	public void loadConfiguration(Group config) {
		// A missing style entry, or one that is not a group, leaves the current settings
		// unchanged.
		Element style = config.get("style");
		if (style instanceof Group) {
			loadStyle((Group) style);
		}
		super.loadConfiguration(config);
	}

	@Override
	public void saveStyle(Group style) {
		// loadStyle parses these with valueOf and Double.parseDouble, so the stored text must stay
		// the constant names and a decimal number.
		style.addParam("timeBinSize", this.timebinSize.toString());
		style.addParam("multiplicator", Double.toString(this.multiplicator));
		style.addParam("emissiontype", this.emissionType.toString());
	}

	@Override
	public void loadStyle(Group style) {
		// Each parameter is optional and applied on its own; an unknown constant name makes
		// valueOf throw IllegalArgumentException. The settings panel is updated after each value
		// so it shows what was loaded.
		String val = style.getParamValue("timeBinSize");
		if (val != null) {
			this.setTimebinSize(TimeBinSize.valueOf(val));
			this.settingsPanel.setTimeBinSize(this.getTimebinSize());
		}
		val = style.getParamValue("multiplicator");
		if (val != null) {
			// Assigned directly, so unlike setMultiplicator no redraw is requested.
			this.multiplicator = Double.parseDouble(val);
			this.settingsPanel.setMultiplicator(this.multiplicator);
		}
		val = style.getParamValue("emissiontype");
		if (val != null) {
			this.setEmissionType(EmissionType.valueOf(val));
			this.settingsPanel.setEmissionType(this.getEmissionType());
		}
	}
}
