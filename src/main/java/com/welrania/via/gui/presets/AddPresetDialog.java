/*
 * Captures the current state of the ViaModel as a new named preset and adds it to the model's
 * preset collection. The constructor builds a name field, seven checkboxes and a speed spinner,
 * and lays them out with GroupLayout; it then wires the buttons, packs, centres the dialog and
 * applies any saved window state. handleOk reads the checkboxes and remembers them in static
 * fields, so the next dialog opens with the same choices. It then fills a Preset from the model's
 * layers, overlays, view, time and speed, adds it, saves the window state and hides the dialog.
 * handleCancel only hides it.
 */
package com.welrania.via.gui.presets;

import com.welrania.utils.swing.EscapeDialog;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.ViaModel;
import com.welrania.via.data.presets.Preset;
import com.welrania.via.gui.WindowPosition;
import com.welrania.via.io.config.Group;
import com.welrania.via.layers.Layer;
import com.welrania.via.layers.StylesLayer;
import com.welrania.via.model.View;
import com.welrania.via.overlays.Overlay;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SpinnerNumberModel;

/**
 * A simple dialog for adding presets
 */
public class AddPresetDialog extends EscapeDialog {

    private static final long serialVersionUID = 1L;

    /**
     * Key under which this dialog's window state is kept; it is loaded in the constructor but
     * saved only in handleOk, so a cancelled dialog does not record its position.
     */
    private static final String WINDOW_IDENTIFIER = "presets:addPreset";

    /**
     * These static fields are shared by every instance of the dialog and last only for the running
     * JVM. They seed the checkboxes and change only when Add is pressed, so cancelling leaves the
     * previous choices in place.
     */
    private static boolean lastStateLayerVisibility = true;
    private static boolean lastStateLayerStyles = true;
    private static boolean lastStateOverlayVisibility = false;
    private static boolean lastStateOverlayStyles = false;
    private static boolean lastSaveView = false;
    private static boolean lastSaveTime = false;
    private static boolean lastSaveSpeed = false;

    private final ViaModel model;
    private JTextField txtName;
    private JCheckBox chckbxSaveView;
    private JCheckBox chckbxLayerStyles;
    private JCheckBox chckbxLayerVisibility;
    private JCheckBox chckbxOverlayVisibility;
    private JCheckBox chckbxOverlayStyles;
    private JCheckBox chckbxSaveTime;
    private JButton btnCancel;
    private JButton btnAdd;
    private JCheckBox chckbxSaveSpeed;
    private SpinnerNumberModel speedModel;
    private JSpinner animationSpeed;

    /**
     * Create the dialog.
     */
    public AddPresetDialog( ViaModel model ) {

        this.model = model;

        setTitle( "Add Preset" );

        btnAdd = new JButton( "Add" );
        btnCancel = new JButton( "Cancel" );
        JLabel lblName = new JLabel( "Name:" );

        txtName = new JTextField();
        txtName.setColumns( 10 );
        chckbxLayerVisibility = new JCheckBox( "Save Current Layer Visibility", lastStateLayerVisibility );
        chckbxOverlayVisibility = new JCheckBox( "Save Current Overlay Visibility", lastStateOverlayVisibility );
        chckbxLayerStyles = new JCheckBox( "Save Current Layer Styles", lastStateLayerStyles );
        chckbxOverlayStyles = new JCheckBox( "Save Current Overlay Styles", lastStateOverlayStyles );
        chckbxSaveView = new JCheckBox( "Save Current View", lastSaveView );
        chckbxSaveTime = new JCheckBox( "Save Current Time", lastSaveTime );
        chckbxSaveSpeed = new JCheckBox( "Set Animation Speed", lastSaveSpeed );
        // Starts at 0.0 with bounds -150 to 150 and step 1, so negative speeds are allowed. The
        // spinner value, unlike the checkboxes, is not remembered between dialogs.
        speedModel = new SpinnerNumberModel( 0.0, -150.0, 150.0, 1.0 );
        animationSpeed = new JSpinner( speedModel );

        // Horizontally, the name field stretches from 390 to unbounded width while the buttons and
        // name row align trailing. Vertically, the gap before the buttons absorbs extra height.
        GroupLayout groupLayout = new GroupLayout( getContentPane() );
        groupLayout.setHorizontalGroup(
            groupLayout.createParallelGroup( Alignment.TRAILING )
                .addGroup( groupLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup( groupLayout.createParallelGroup( Alignment.LEADING )
                        .addGroup( Alignment.TRAILING, groupLayout.createSequentialGroup()
                            .addComponent( btnCancel )
                            .addPreferredGap( ComponentPlacement.RELATED )
                            .addComponent( btnAdd ) )
                        .addGroup( Alignment.TRAILING, groupLayout.createSequentialGroup()
                            .addComponent( lblName )
                            .addPreferredGap( ComponentPlacement.UNRELATED )
                            .addComponent( txtName, GroupLayout.DEFAULT_SIZE, 390, Short.MAX_VALUE ) )
                        .addGroup( groupLayout.createSequentialGroup()
                            .addComponent( chckbxSaveSpeed )
                            .addPreferredGap( ComponentPlacement.RELATED )
                            .addComponent( animationSpeed, GroupLayout.PREFERRED_SIZE, 73, GroupLayout.PREFERRED_SIZE ) )
                        .addComponent( chckbxLayerVisibility )
                        .addComponent( chckbxLayerStyles )
                        .addComponent( chckbxOverlayVisibility )
                        .addComponent( chckbxOverlayStyles )
                        .addComponent( chckbxSaveView )
                        .addComponent( chckbxSaveTime ) )
                    .addContainerGap() )
        );
        groupLayout.setVerticalGroup(
            groupLayout.createParallelGroup( Alignment.TRAILING )
                .addGroup( groupLayout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup( groupLayout.createParallelGroup( Alignment.BASELINE )
                        .addComponent( lblName )
                        .addComponent( txtName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE ) )
                    .addPreferredGap( ComponentPlacement.RELATED )
                    .addComponent( chckbxLayerVisibility )
                    .addPreferredGap( ComponentPlacement.RELATED )
                    .addComponent( chckbxLayerStyles )
                    .addPreferredGap( ComponentPlacement.RELATED )
                    .addComponent( chckbxOverlayVisibility )
                    .addPreferredGap( ComponentPlacement.RELATED )
                    .addComponent( chckbxOverlayStyles )
                    .addPreferredGap( ComponentPlacement.RELATED )
                    .addComponent( chckbxSaveView )
                    .addPreferredGap( ComponentPlacement.RELATED )
                    .addComponent( chckbxSaveTime )
                    .addPreferredGap( ComponentPlacement.RELATED )
                    .addGroup( groupLayout.createParallelGroup( Alignment.BASELINE )
                        .addComponent( chckbxSaveSpeed )
                        .addComponent( animationSpeed, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE ) )
                    .addPreferredGap( ComponentPlacement.UNRELATED, 10, Short.MAX_VALUE )
                    .addGroup( groupLayout.createParallelGroup( Alignment.BASELINE )
                        .addComponent( btnAdd )
                        .addComponent( btnCancel ) )
                    .addContainerGap() )
        );
        getContentPane().setLayout( groupLayout );

        // Must run after the buttons are created above, since it hands them to the base class.
        setupComponents();

        // pack() comes before centring so the dialog's size is known. loadWindowState runs last,
        // so any saved state it applies takes precedence over the centred position.
        pack();

        SwingUtils.centerFrameOnScreen( this );
        WindowPosition.loadWindowState( WINDOW_IDENTIFIER, this );

    }

    private void setupComponents() {

        // handleCancel and handleOk below override the base class's cancel and ok handlers for
        // these buttons.
        setCancelButton( btnCancel );
        setOkButton( btnAdd );

    }

    @Override
    public void handleCancel() {
        // Only hides the dialog; it is not disposed, and neither the remembered checkbox states
        // nor the window state are updated.
        setVisible( false );
    }

    @Override
    public void handleOk() {

        boolean saveTime = chckbxSaveTime.isSelected();
        boolean saveView = chckbxSaveView.isSelected();
        boolean saveSpeed = chckbxSaveSpeed.isSelected();
        boolean saveStyles = chckbxLayerStyles.isSelected();
        boolean saveVisibility = chckbxLayerVisibility.isSelected();
        boolean saveOverlayVisibility = chckbxOverlayVisibility.isSelected();
        boolean saveOverlayStyles = chckbxOverlayStyles.isSelected();

        // Stored before the preset is built, so they persist even though the rest of the method
        // does not depend on them.
        lastStateLayerVisibility = saveVisibility;
        lastStateLayerStyles = saveStyles;
        lastStateOverlayVisibility = saveOverlayVisibility;
        lastStateOverlayStyles = saveOverlayStyles;
        lastSaveView = saveView;
        lastSaveTime = saveTime;
        lastSaveSpeed = saveSpeed;

        String title = txtName.getText();
        // Only a truly empty field triggers a generated name; a whitespace-only name is used as
        // typed, and a non-empty name that matches an existing preset is not checked.
        if ( title.isEmpty() ) {
            // add a untitled non-conflicting preset name
            // find a title that does not yet exist
            Set<String> titles = new HashSet<>();
            for ( Preset p : model.presets().getPresets() ) {
                titles.add( p.getName() );
            }
            // Counts up from 1 until the title is unused. For example, with "Untitled Preset #1"
            // and "#2" already present, it tries 1 and 2 and settles on "Untitled Preset #3". The
            // match is exact and case-sensitive.
            int cnt = 0;
            do {
                cnt += 1;
                title = "Untitled Preset #" + cnt;
            }
            while ( titles.contains( title ) );
        }

        // The restore flags record which parts to apply later. Layer visibility, layer styles,
        // overlay visibility, overlay styles and the view are captured below whatever the flags
        // say; only time and speed are stored conditionally.
        Preset preset = new Preset( title );
        preset.setRestoreLayerVisibility( saveVisibility );
        preset.setRestoreLayerStyles( saveStyles );
        preset.setRestoreOverlayVisibility( saveOverlayVisibility );
        preset.setRestoreOverlayStyles( saveOverlayStyles );
        preset.setRestoreView( saveView );
        preset.setRestoreTime( saveTime );
        preset.setRestoreSpeed( saveSpeed );

        // Active layers are recorded by UUID, so the set holds each layer once even if the model
        // lists it again.
        Set<String> visibleLayers = new HashSet<>();
        for ( Layer layer : model.getLayers() ) {
            if ( layer.isActive() ) {
                visibleLayers.add( layer.getUUID() );
            }
        }
        preset.setVisibleLayerUUIDs( visibleLayers );

        Map<String, Group> styles = new HashMap<>();
        for ( Layer layer : model.getLayers() ) {
            // Only StylesLayer instances carry savable styles. Each style Group is named by, and
            // keyed under, the layer's UUID.
            if ( layer instanceof StylesLayer ) {
                final StylesLayer sl = (StylesLayer) layer;
                final Group style = new Group( layer.getUUID() );
                sl.saveStyle( style );
                styles.put( layer.getUUID(), style );
            }
        }
        preset.setLayerStyles( styles );

        // Overlays are keyed by name rather than UUID, so active overlays sharing a name collapse
        // into one entry.
        Set<String> visibleOverlays = new HashSet<>();
        for ( Overlay overlay : model.getOverlays() ) {
            if ( overlay.isActive() ) {
                visibleOverlays.add( overlay.getName() );
            }
        }
        preset.setVisibleOverlays( visibleOverlays );

        Map<String, Group> overlayStyles = new HashMap<>();
        // Every overlay's style is saved, not just the active ones. If two overlays share a name,
        // the later one in the model's order replaces the earlier in the map.
        for ( Overlay overlay : model.getOverlays() ) {
            Group style = new Group( overlay.getName() );
            overlay.saveStyle( style );
            overlayStyles.put( overlay.getName(), style );
        }
        preset.setOverlayStyles( overlayStyles );

        // The view is taken from View.getRectangleForView on the model plus the current view
        // angle.
        preset.setView( new View( txtName.getText(), View.getRectangleForView( model ), model.getView().getAngle() ) );

        if ( saveTime ) {
            preset.setTime( model.timeModel().getCurrentTime() );
        }

        if ( saveSpeed ) {
            // The spinner model's value is already clamped to -150..150 and is converted to double
            // here.
            preset.setAnimationSpeed( speedModel.getNumber().doubleValue() );
        }

        // Added only after every field of the preset is set, so the collection never sees a
        // partially filled preset.
        model.presets().addPreset( preset );

        // Saved before hiding, while the dialog still reflects its on-screen position and size.
        WindowPosition.saveWindowState( WINDOW_IDENTIFIER, this );

        setVisible( false );

    }

}
