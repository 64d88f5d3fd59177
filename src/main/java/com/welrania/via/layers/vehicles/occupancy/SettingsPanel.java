/*
 * Builds the Swing panel that turns a loaded events dataset into a vehicle occupancy attribute.
 * The constructor lays out a label, a dataset combo box and a button, then setupComponents fills
 * the combo and wires the button. Clicking runs createAttributes, which loads the selected dataset
 * through three handlers in turn: a progress handler, the occupancy collector, and a final handler
 * that registers the new attribute. When no events dataset is loaded, a placeholder entry is shown
 * and both controls are disabled.
 */
package com.welrania.via.layers.vehicles.occupancy;

import com.welrania.mistam.events.FinalEventHandler;
import com.welrania.mistam.events.FirstEventHandler;
import com.welrania.utils.swing.lists.NameListCellRenderer;
import com.welrania.via.ViaModel;
import com.welrania.via.data.EventsDataset;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.data.events.EventsDatasetImpl;
import com.welrania.via.gui.loading.LoadingIndicator;
import com.welrania.via.layers.Layer;

import java.util.List;
import java.util.UUID;

class SettingsPanel extends javax.swing.JPanel {
    
    private javax.swing.JButton btnCreateAttributes;
    private javax.swing.JComboBox<EventsDataset> eventsChooser;
    
    public SettingsPanel(final ViaModel model, VehicleOccupancyAttributeFactory factory,
            AttributesManager<?> attributes, Layer.LayerGuiDelegate guiDelegate) {
        javax.swing.JLabel lblVehiclesDataSource = new javax.swing.JLabel("Events:");
        eventsChooser = new javax.swing.JComboBox<EventsDataset>();
        btnCreateAttributes = new javax.swing.JButton("Create Attribute");
        
        // The horizontal group lets the combo stretch from width 0 up to any width, preferring
        // 298. The vertical group stacks label, combo and button, with the combo held at its
        // preferred height.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        layout.setHorizontalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addComponent(lblVehiclesDataSource)
                    .addContainerGap(1, Short.MAX_VALUE)
                )
                .addComponent(eventsChooser, 0, 298, Short.MAX_VALUE)
                .addGroup(layout.createSequentialGroup()
                    .addComponent(btnCreateAttributes)
                    .addContainerGap()
                )
        );
        layout.setVerticalGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addComponent(lblVehiclesDataSource)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(eventsChooser, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnCreateAttributes))
        );
        setLayout(layout);
        
        // Runs after the layout is set, so the components it fills are already placed.
        setupComponents(model, factory, attributes, guiDelegate);
    }
    
    private void setupComponents(ViaModel model, final VehicleOccupancyAttributeFactory factory,
            final AttributesManager<?> attributes, final Layer.LayerGuiDelegate guiDelegate) {
        
        // Shows each dataset by its name. The cast holds because only EventsDataset items are ever
        // added to this combo.
        eventsChooser.setRenderer(new NameListCellRenderer(
                item -> ((EventsDataset) item).getName()
        ));
        
        // The count decides below whether the placeholder entry is needed.
        int datasourceCount = 0;
        for (EventsDataset eventsDS : model.getDataManager().getAllDataSetsForClass(EventsDataset.class)) {
            eventsChooser.addItem(eventsDS);
            datasourceCount++;
        }
        
        // The selection is read when the button is clicked, not when the listener is attached.
        btnCreateAttributes.addActionListener(
                (e) -> createAttributes(factory, (EventsDataset) eventsChooser.getSelectedItem(), attributes, guiDelegate)
        );
        
        // The controls are disabled, so the placeholder dataset cannot be passed on to
        // createAttributes by a click.
        if (datasourceCount == 0) {
            eventsChooser.addItem(new EventsDatasetImpl("No Dataset loaded", model));
            eventsChooser.setEnabled(false);
            btnCreateAttributes.setEnabled(false);
        }
    }
    
    private void createAttributes(VehicleOccupancyAttributeFactory factory,
            EventsDataset dataset, AttributesManager<?> attributes, Layer.LayerGuiDelegate guiDelegate) {
        // The indicator is marked finished in the final handler.
        LoadingIndicator indicator = guiDelegate.addLoadingAction("Calculate Vehicle Occupancy");
        
        // The collector fills this data object when the final event arrives, and the attribute
        // built in lastHandler wraps the same object.
        VehicleOccupancyData data = new VehicleOccupancyData();
        VehicleOccupancyDataCollector collector = new VehicleOccupancyDataCollector(data);
        
        // Progress is the file position against the file length, as the first event's position
        // reporter reports it.
        FirstEventHandler firstHandler = (firstEvent) -> {
            firstEvent.getFilePositionReporter().addObserver(
                    (position, fileLength, isOpen) -> indicator.setProgress(position, fileLength)
            );
        };
        
        FinalEventHandler lastHandler = (lastEvent) -> {
            indicator.finishedLoading();
            // A random UUID gives each click its own attribute, so repeated runs add separate
            // attributes rather than replacing one.
            VehicleOccupancyAttribute attribute = new VehicleOccupancyAttribute(factory, UUID.randomUUID().toString(), data);
            attributes.addAttribute(attribute);
        };
        
        // The list puts the collector before lastHandler, so the collector handles the final event
        // before the attribute wrapping its data is added.
        dataset.load(List.of(firstHandler, collector, lastHandler));
    }
}
