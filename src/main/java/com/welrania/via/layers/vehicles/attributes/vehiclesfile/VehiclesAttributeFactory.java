/*
 * Creates, saves and reloads the attributes that read vehicle type data from a vehicles dataset.
 * New attributes come from createAttributes, driven by the SettingsPanel's CreateSettings; stored
 * ones come back through load from what save wrote. save writes a four-character tag per attribute
 * class followed by the dataset's name, and load reads the tag, looks the dataset up by name among
 * the model's loaded datasets and rebuilds the matching class. Only the name is stored, so a
 * reloaded attribute is bound to whichever loaded dataset carries that name.
 */
package com.welrania.via.layers.vehicles.attributes.vehiclesfile;

import com.welrania.utils.data.Id;
import com.welrania.via.ViaModel;
import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.data.vehicles.VehiclesDataset;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class can create attributes that copy vehicle data from a vehicles file.
 * <p>
 * These attributes only exist if a vehicles dataset was loaded.
 * 
 *
 */
public class VehiclesAttributeFactory implements AttributeFactory {
    private static final Logger log = LogManager.getLogger(VehiclesAttributeFactory.class);

    /**
     * Source of the loaded vehicles datasets, used both by the settings panel and by findDataset.
     */
    private final ViaModel model;

    public VehiclesAttributeFactory(ViaModel model) {
        this.model = model;
    }

    public String getName() {
        return "From Vehicles file";
    }

    @Override
    public String getKey() {
        return "vehiclesfile";
    }

    /**
     * Each call builds a new panel bound to this factory and the given manager, so attributes
     * created from it are added to that manager.
     */
    public JPanel getSettingsPanel(AttributesManager<?> attributesManager) {
        return new SettingsPanel(model, this, attributesManager);
    }

    /**
     * Each branch writes a tag and then the dataset name; the tags must match those in load, e.g.
     * a WidthAttribute on dataset "A" writes "VWi1" then "A". The ids list is not used.
     */
    @SuppressWarnings("javadoc")
    @Override
    public void save(Attribute attribute, DataOutputStream os, List<Id> ids) throws IOException {
        if (attribute instanceof CapacityFreightAttribute) {
            os.writeUTF("VCF1");
            os.writeUTF(((CapacityFreightAttribute) attribute).getDataset().getName());
        } else if (attribute instanceof CapacitySeatsAttribute) {
            os.writeUTF("VCS1");
            os.writeUTF(((CapacitySeatsAttribute) attribute).getDataset().getName());
        } else if (attribute instanceof CapacityStandingroomAttribute) {
            os.writeUTF("VCR1");
            os.writeUTF(((CapacityStandingroomAttribute) attribute).getDataset().getName());
        } else if (attribute instanceof CapacityTotalAttribute) {
            os.writeUTF("VCT1");
            os.writeUTF(((CapacityTotalAttribute) attribute).getDataset().getName());
        } else if (attribute instanceof LengthAttribute) {
            os.writeUTF("VLe1");
            os.writeUTF(((LengthAttribute) attribute).getDataset().getName());
        } else if (attribute instanceof WidthAttribute) {
            os.writeUTF("VWi1");
            os.writeUTF(((WidthAttribute) attribute).getDataset().getName());
        } else if (attribute instanceof MaxVelocityAttribute) {
            os.writeUTF("VMV1");
            os.writeUTF(((MaxVelocityAttribute) attribute).getDataset().getName());
        } else if (attribute instanceof PceSizeAttribute) {
            os.writeUTF("VPc1");
            os.writeUTF(((PceSizeAttribute) attribute).getDataset().getName());
        } else if (attribute instanceof VehicleTypeAttribute) {
            os.writeUTF("VTy1");
            os.writeUTF(((VehicleTypeAttribute) attribute).getDataset().getName());
        } else if (attribute instanceof VehicleTypeDescriptionAttribute) {
            os.writeUTF("VTD1");
            os.writeUTF(((VehicleTypeDescriptionAttribute) attribute).getDataset().getName());
        } else {
            // We are silently dropping unsupported attributes
            os.writeUTF("Unsupported");
        }
    }

    @Override
    public Attribute load(DataInputStream is, List<Id> ids, String name, String uuid) throws IOException {
        // The tag decides what follows: every tag except "Unsupported" is followed by exactly one
        // UTF dataset name.
        String type = is.readUTF();
        if (type.equals("VCF1")) {
            String datasetName = is.readUTF();
            // findDataset returns null when no loaded dataset has this name; the attribute is
            // still built, holding that null.
            VehiclesDataset dataset = findDataset(datasetName);
            return new CapacityFreightAttribute(name, uuid, this, dataset);
        } else if (type.equals("VCS1")) {
            String datasetName = is.readUTF();
            VehiclesDataset dataset = findDataset(datasetName);
            return new CapacitySeatsAttribute(name, uuid, this, dataset);
        } else if (type.equals("VCR1")) {
            String datasetName = is.readUTF();
            VehiclesDataset dataset = findDataset(datasetName);
            return new CapacityStandingroomAttribute(name, uuid, this, dataset);
        } else if (type.equals("VCT1")) {
            String datasetName = is.readUTF();
            VehiclesDataset dataset = findDataset(datasetName);
            return new CapacityTotalAttribute(name, uuid, this, dataset);
        } else if (type.equals("VLe1")) {
            String datasetName = is.readUTF();
            VehiclesDataset dataset = findDataset(datasetName);
            return new LengthAttribute(name, uuid, this, dataset);
        } else if (type.equals("VWi1")) {
            String datasetName = is.readUTF();
            VehiclesDataset dataset = findDataset(datasetName);
            return new WidthAttribute(name, uuid, this, dataset);
        } else if (type.equals("VMV1")) {
            String datasetName = is.readUTF();
            VehiclesDataset dataset = findDataset(datasetName);
            return new MaxVelocityAttribute(name, uuid, this, dataset);
        } else if (type.equals("VPc1")) {
            String datasetName = is.readUTF();
            VehiclesDataset dataset = findDataset(datasetName);
            return new PceSizeAttribute(name, uuid, this, dataset);
        } else if (type.equals("VTy1")) {
            String datasetName = is.readUTF();
            VehiclesDataset dataset = findDataset(datasetName);
            return new VehicleTypeAttribute(name, uuid, this, dataset);
        } else if (type.equals("VTD1")) {
            String datasetName = is.readUTF();
            VehiclesDataset dataset = findDataset(datasetName);
            return new VehicleTypeDescriptionAttribute(name, uuid, this, dataset);
        } else if (type.equals("Unsupported")) {
            return null;
        } else {
            log.error("Found unknown attribute type: " + type);
            return null;
        }
    }

    /**
     * Linear search with exact, case-sensitive name matching; the first dataset with the name wins
     * when names repeat, and null is returned when none matches.
     */
    private VehiclesDataset findDataset(String name) {
        for (VehiclesDataset dataset : model.getDataManager()
                .getAllDataSetsForClass(VehiclesDataset.class)) {
            if (dataset.getName().equals(name)) {
                return dataset;
            }
        }
        return null;
    }

    /**
     * A null dataset ends the call with nothing added. Each true flag adds one attribute with a
     * fixed display name and a fresh random UUID, so repeated calls add duplicates with distinct
     * UUIDs.
     */
    void createAttributes(CreateSettings settings, AttributesManager<?> attributesManager) {
        if (settings.dataset == null) {
            return;
        }

        if (settings.createVehicleType) {
            attributesManager.addAttribute(new VehicleTypeAttribute("Vehicle Type", UUID.randomUUID().toString(), this, settings.dataset));
        }
        if (settings.createTypeDescription) {
            attributesManager.addAttribute(new VehicleTypeDescriptionAttribute("Vehicle Type Description", UUID.randomUUID().toString(), this, settings.dataset));
        }
        if (settings.createCapacitySeats) {
            attributesManager.addAttribute(new CapacitySeatsAttribute("Seats", UUID.randomUUID().toString(), this, settings.dataset));
        }
        if (settings.createCapacityStanding) {
            attributesManager.addAttribute(new CapacityStandingroomAttribute("Standing room", UUID.randomUUID().toString(), this, settings.dataset));
        }
        if (settings.createCapacityTotal) {
            attributesManager.addAttribute(new CapacityTotalAttribute("Seats + Standing room", UUID.randomUUID().toString(), this, settings.dataset));
        }
        if (settings.createCapacityFreight) {
            attributesManager.addAttribute(new CapacityFreightAttribute("Freight volume", UUID.randomUUID().toString(), this, settings.dataset));
        }
        if (settings.createLength) {
            attributesManager.addAttribute(new LengthAttribute("Length", UUID.randomUUID().toString(), this, settings.dataset));
        }
        if (settings.createWidth) {
            attributesManager.addAttribute(new WidthAttribute("Width", UUID.randomUUID().toString(), this, settings.dataset));
        }
        if (settings.createMaxVelocity) {
            attributesManager.addAttribute(new MaxVelocityAttribute("Maximum velocity", UUID.randomUUID().toString(), this, settings.dataset));
        }
        if (settings.createPceSize) {
            attributesManager.addAttribute(new PceSizeAttribute("Size in PCE", UUID.randomUUID().toString(), this, settings.dataset));
        }
    }

    /**
     * Flag holder filled by SettingsPanel; every flag defaults to false, and the dataset is fixed
     * at construction and may be null.
     */
    static class CreateSettings {
        final VehiclesDataset dataset;
        boolean createVehicleType = false;
        boolean createTypeDescription = false;
        boolean createCapacitySeats = false;
        boolean createCapacityStanding = false;
        boolean createCapacityTotal = false;
        boolean createCapacityFreight = false;
        boolean createLength = false;
        boolean createWidth = false;
        boolean createMaxVelocity = false;
        boolean createPceSize = false;
        
        public CreateSettings(VehiclesDataset dataset) {
            this.dataset = dataset;
        }
    }
}
