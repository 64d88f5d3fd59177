package com.welrania.via.extensions.xyPlotter.layer;

import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.gui.setupdialog.VariantPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.UIManager;

/**
 * Provides a View for the Complex Options settings for a {@link PlotterLayer}
 */
class SetupComplexOptions
    extends VariantPanel
{

    private static final long serialVersionUID = 1L;

    /**
     * The attribute manager to use
     */
    private final AttributesManager<?> attributes;

    /**
     * Should the data set/shown elements be grouped?
     */
    private JCheckBox chckbxGroupPoints;
    /**
     * Label marking the group attribute chooser
     */
    private JLabel lblGroupAttribute;
    /**
     * Sets the attribute to use for grouping
     */
    private JComboBox<String> groupAttributeChooser;
    /**
     * Is the dataset time dependent/should it be shown time dependent?
     */
    private JCheckBox chckbxTimeDependentDisplay;
    /**
     * Label marking the start time attribute chooser
     */
    private JLabel lblStartTime;
    /**
     * Sets the attribute to use for the start time
     */
    private JComboBox<String> startTimeAttributeChooser;
    /**
     * Sets whether an end time or a duration is used
     */
    private JComboBox<String> endTimeDurationChooser;
    /**
     * Sets the attribute or type to use for the end time/duration
     */
    private JComboBox<String> endTimeAttributeChooser;
    /**
     * Label denoting the duration setting
     */
    private JLabel lblDurationInSeconds;
    /**
     * Sets a fixed duration in seconds
     */
    private JSpinner secondsSpinner;
    /**
     * Should the time dependent data points be interpolated?
     */
    private JCheckBox chckbxInterpolateLocation;
    /**
     * Sets how lines should be drawn
     */
    private JComboBox<String> drawLineTypeChooser;
    /**
     * Label to show hints to configure the visualization
     */
    private JLabel lblInfoInterpolate;

    /**
     * Holds the information when the end time duration chooser shows an end time
     * or a duration. <code>false</code> means the chooser is displaying a
     * duration.
     */
    private boolean endTimeDurationChooserShowsEndTime = true;

    /**
     * Creates a new {@link SetupComplexOptions} panel
     * 
     * @param attributes
     *            The attributes to use for this {@link SetupComplexOptions}
     *            panel
     */
    @SuppressWarnings("javadoc")
    SetupComplexOptions( AttributesManager<?> attributes )
    {
        this.attributes = attributes;

        this.chckbxGroupPoints = new JCheckBox( "Group Points" );

        this.lblGroupAttribute = new JLabel( "Group Attribute:" );

        this.groupAttributeChooser = new JComboBox<String>();

        this.chckbxTimeDependentDisplay = new JCheckBox( "Time dependent display" );

        this.lblStartTime = new JLabel( "Start time" );

        this.startTimeAttributeChooser = new JComboBox<String>();

        this.endTimeAttributeChooser = new JComboBox<String>();

        this.endTimeDurationChooser = new JComboBox<String>();

        this.secondsSpinner = new JSpinner();

        this.lblDurationInSeconds = new JLabel( "Duration in seconds:" );

        this.chckbxInterpolateLocation = new JCheckBox( "Interpolate" );

        this.drawLineTypeChooser = new JComboBox<String>();

        this.lblInfoInterpolate = new JLabel(
            "Requires time dependent display and grouping" );
        // The hint label uses the smaller tooltip font so it reads as a hint rather than an
        // option.
        this.lblInfoInterpolate.setFont( UIManager.getFont( "ToolTip.font" ) );

        // The duration and attribute controls are indented by 29 pixels to show that they belong
        // to the check box above them.
        GroupLayout groupLayout = new GroupLayout( this );
        groupLayout.setHorizontalGroup( groupLayout
            .createParallelGroup( Alignment.LEADING )
            .addGroup(
                groupLayout
                    .createSequentialGroup()
                    .addContainerGap()
                    .addGroup(
                        groupLayout
                            .createParallelGroup( Alignment.LEADING )
                            .addGroup(
                                groupLayout
                                    .createSequentialGroup()
                                    .addGroup(
                                        groupLayout
                                            .createParallelGroup(
                                                Alignment.TRAILING )
                                            .addGroup(
                                                groupLayout
                                                    .createSequentialGroup()
                                                    .addGroup(
                                                        groupLayout
                                                            .createParallelGroup(
                                                                Alignment.LEADING )
                                                            .addGroup(
                                                                groupLayout
                                                                    .createSequentialGroup()
                                                                    .addGap( 29 )
                                                                    .addComponent(
                                                                        endTimeDurationChooser,
                                                                        GroupLayout.PREFERRED_SIZE,
                                                                        GroupLayout.DEFAULT_SIZE,
                                                                        GroupLayout.PREFERRED_SIZE ) )
                                                            .addGroup(
                                                                groupLayout
                                                                    .createSequentialGroup()
                                                                    .addGap( 29 )
                                                                    .addComponent(
                                                                        lblStartTime ) )
                                                            .addGroup(
                                                                groupLayout
                                                                    .createSequentialGroup()
                                                                    .addGap( 29 )
                                                                    .addComponent(
                                                                        lblGroupAttribute ) ) )
                                                    .addPreferredGap(
                                                        ComponentPlacement.RELATED )
                                                    .addGroup(
                                                        groupLayout
                                                            .createParallelGroup(
                                                                Alignment.LEADING )
                                                            .addGroup(
                                                                groupLayout
                                                                    .createSequentialGroup()
                                                                    .addGap( 6 )
                                                                    .addComponent(
                                                                        lblDurationInSeconds )
                                                                    .addPreferredGap(
                                                                        ComponentPlacement.UNRELATED )
                                                                    .addComponent(
                                                                        secondsSpinner,
                                                                        GroupLayout.PREFERRED_SIZE,
                                                                        70,
                                                                        GroupLayout.PREFERRED_SIZE ) )
                                                            .addComponent(
                                                                startTimeAttributeChooser,
                                                                0,
                                                                245,
                                                                Short.MAX_VALUE )
                                                            .addComponent(
                                                                endTimeAttributeChooser,
                                                                0,
                                                                245,
                                                                Short.MAX_VALUE )
                                                            .addComponent(
                                                                groupAttributeChooser,
                                                                0,
                                                                245,
                                                                Short.MAX_VALUE ) ) )
                                            .addComponent(
                                                drawLineTypeChooser,
                                                Alignment.LEADING,
                                                GroupLayout.PREFERRED_SIZE,
                                                GroupLayout.DEFAULT_SIZE,
                                                GroupLayout.PREFERRED_SIZE ) ) )
                            .addComponent( chckbxInterpolateLocation )
                            .addComponent( chckbxTimeDependentDisplay )
                            .addComponent( chckbxGroupPoints )
                            .addGroup(
                                groupLayout.createSequentialGroup().addGap( 29 )
                                    .addComponent( lblInfoInterpolate,
                                        GroupLayout.DEFAULT_SIZE, 353,
                                        Short.MAX_VALUE ) ) )
                    .addContainerGap() ) );
        groupLayout.setVerticalGroup( groupLayout
            .createParallelGroup( Alignment.LEADING )
            .addGroup(
                groupLayout
                    .createSequentialGroup()
                    .addContainerGap()
                    .addComponent( chckbxGroupPoints )
                    .addGroup(
                        groupLayout
                            .createParallelGroup( Alignment.BASELINE )
                            .addComponent( lblGroupAttribute )
                            .addComponent( groupAttributeChooser,
                                GroupLayout.PREFERRED_SIZE,
                                GroupLayout.DEFAULT_SIZE,
                                GroupLayout.PREFERRED_SIZE ) )
                    .addPreferredGap( ComponentPlacement.RELATED )
                    .addComponent( chckbxTimeDependentDisplay )
                    .addGroup(
                        groupLayout
                            .createParallelGroup( Alignment.BASELINE )
                            .addComponent( lblStartTime )
                            .addComponent( startTimeAttributeChooser,
                                GroupLayout.PREFERRED_SIZE,
                                GroupLayout.DEFAULT_SIZE,
                                GroupLayout.PREFERRED_SIZE ) )
                    .addGroup(
                        groupLayout
                            .createParallelGroup( Alignment.BASELINE )
                            .addComponent( endTimeAttributeChooser,
                                GroupLayout.PREFERRED_SIZE,
                                GroupLayout.DEFAULT_SIZE,
                                GroupLayout.PREFERRED_SIZE )
                            .addComponent( endTimeDurationChooser,
                                GroupLayout.PREFERRED_SIZE,
                                GroupLayout.DEFAULT_SIZE,
                                GroupLayout.PREFERRED_SIZE ) )
                    .addGroup(
                        groupLayout
                            .createParallelGroup( Alignment.BASELINE )
                            .addComponent( secondsSpinner,
                                GroupLayout.PREFERRED_SIZE,
                                GroupLayout.DEFAULT_SIZE,
                                GroupLayout.PREFERRED_SIZE )
                            .addComponent( lblDurationInSeconds ) )
                    .addPreferredGap( ComponentPlacement.RELATED )
                    .addComponent( chckbxInterpolateLocation )
                    .addComponent( drawLineTypeChooser,
                        GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                        GroupLayout.PREFERRED_SIZE )
                    .addComponent( lblInfoInterpolate ).addContainerGap() ) );
        this.setLayout( groupLayout );

        // Runs after the layout is built because it fills and wires the components placed there.
        setupComponents();
    }

    /**
     * Initializes the components for this {@link SetupComplexOptions} panel
     */
    private void setupComponents()
    {
        // initialize end time duration chooser
        this.endTimeDurationChooser.addItem( "End Time" );
        this.endTimeDurationChooser.addItem( "Duration" );
        // initialize end time chooser
        this.endTimeAttributeChooser.addItem( "Until next start time" );
        this.endTimeAttributeChooser.addItem( "Until next / minimum duration" );
        this.endTimeAttributeChooser.addItem( "Until next / maximum duration" );
        // initialize draw line type chooser
        this.drawLineTypeChooser.addItem( "Do not draw connecting lines" );
        this.drawLineTypeChooser.addItem( "Draw lines connecting current points" );
        this.drawLineTypeChooser.addItem( "Draw lines connecting all points" );

        // listen for changes in the end time/duration chooser
        this.endTimeDurationChooser.addActionListener( new ActionListener()
        {

            @Override
            public void actionPerformed( ActionEvent e )
            {
                // Index 0 is "End Time" and index 1 is "Duration", as added above.
                int index = endTimeDurationChooser.getSelectedIndex();
                if( index == 0 )
                {
                    adaptEndTimeDurationChooser( true );
                }
                else if( index == 1 )
                {
                    adaptEndTimeDurationChooser( false );
                }
                // This runs after the list has been rebuilt, so the duration controls reflect the
                // new mode.
                updateComponentStates();
            }
        } );

        // listen for changes in the end time attribute chooser
        this.endTimeAttributeChooser.addActionListener( e -> {
            updateComponentStates();
        } );

        // group attribute choser
        this.groupAttributeChooser.addItem( "Data set is a single group" );

        // iterate over the attributes of the data set
        for( Attribute attribute : this.attributes.getAttributes() )
        {
            this.groupAttributeChooser.addItem( attribute.getName() );
            // Only numeric attributes can serve as times, so only they appear in the start and end
            // choosers. Every attribute can be used for grouping.
            if( attribute instanceof NumericAttribute )
            {
                this.startTimeAttributeChooser.addItem( attribute.getName() );
                this.endTimeAttributeChooser.addItem( attribute.getName() );
            }
        }

        this.chckbxGroupPoints.addActionListener( e -> updateComponentStates() );
        this.chckbxTimeDependentDisplay
            .addActionListener( e -> updateComponentStates() );
        this.drawLineTypeChooser.addActionListener( e -> updateComponentStates() );

        // Sets the initial enabled states to match the default, unselected check boxes.
        updateComponentStates();
    }

    public String getTitle()
    {
        return "Options";
    }

    /**
     * Enables or disables components for this {@link SetupComplexOptions} panel
     */
    private void updateComponentStates()
    {
        // check for group attribute
        boolean groupingPoints = this.chckbxGroupPoints.isSelected();
        this.lblGroupAttribute.setEnabled( groupingPoints );
        this.groupAttributeChooser.setEnabled( groupingPoints );

        // check for time dependent display
        boolean timeDependent = this.chckbxTimeDependentDisplay.isSelected();
        this.lblStartTime.setEnabled( timeDependent );
        this.startTimeAttributeChooser.setEnabled( timeDependent );
        this.endTimeDurationChooser.setEnabled( timeDependent );
        this.endTimeAttributeChooser.setEnabled( timeDependent );
        // Interpolation and connecting lines need both grouping and time dependence, as the info
        // label says.
        this.chckbxInterpolateLocation.setEnabled( groupingPoints && timeDependent );
        this.drawLineTypeChooser.setEnabled( groupingPoints && timeDependent );

        // This index is read against whichever item list is active, so its meaning depends on
        // endTimeDurationChooserShowsEndTime. For example, index 1 is "minimum duration" in end
        // time mode but the first attribute in duration mode.
        int index = this.endTimeAttributeChooser.getSelectedIndex();
        // The spinner is needed for a fixed duration (duration mode, index 0) and for the
        // minimum/maximum variants (end time mode, indices 1 and 2). Index -1, which means no
        // selection, also counts in duration mode because the test is "<= 0". Attribute entries
        // never need it.
        boolean enableDuration = timeDependent && ((endTimeIsDuration() && index <= 0)
            || (!endTimeIsDuration() && index >= 1 && index <= 2));
        this.lblDurationInSeconds.setEnabled( enableDuration );
        this.secondsSpinner.setEnabled( enableDuration );
    }

    /**
     * Sets/unsets grouping the points in the view for this
     * {@link SetupComplexOptions} panel
     * 
     * @param groupingPoints
     *            true for grouping the points, false otherwise
     * @see #isGroupingPoints()
     */
    void setGroupingPoints( boolean groupingPoints )
    {
        this.chckbxGroupPoints.setSelected( groupingPoints );
        // Refreshes the enabled states, since grouping gates the attribute chooser, interpolation
        // and line drawing.
        updateComponentStates();
    }

    /**
     * Returns grouping the points in the view for this
     * {@link SetupComplexOptions} panel
     * 
     * @return true if points should be grouped in this panel and the
     *         visualization
     * @see #setGroupingPoints(boolean)
     */
    boolean isGroupingPoints()
    {
        return this.chckbxGroupPoints.isSelected();
    }

    /**
     * Sets the attribute to use for grouping the points in the view of this
     * {@link SetupComplexOptions} panel
     * 
     * @param attribute
     *            The name of the attribute to use
     * @see #getGroupingAttributeName()
     */
    void setGroupingAttributeName( String attribute )
    {
        // A null argument keeps the current selection. A name not in the list leaves the selection
        // unchanged as well.
        if( attribute != null )
        {
            this.groupAttributeChooser.setSelectedItem( attribute );
        }
        updateComponentStates();
    }

    /**
     * Returns the name of the attribute used for grouping the points in the view
     * for this {@link SetupComplexOptions} panel
     * 
     * @return The name of the attribute used for grouping or null
     * @see #setGroupingAttributeName(String)
     */
    String getGroupingAttributeName()
    {
        // This returns the displayed text, which is the single-group entry when index 0 is
        // selected.
        return (String)this.groupAttributeChooser.getSelectedItem();
    }

    /**
     * Sets/unsets if the data of the current dataset is time dependent or the
     * time dependent display is selected for this {@link SetupComplexOptions}
     * panel
     * 
     * @param timeDependent
     *            true if the data is time dependent or the time dependent
     *            display is selected
     * @see #isTimeDependent()
     */
    void setTimeDependent( boolean timeDependent )
    {
        this.chckbxTimeDependentDisplay.setSelected( timeDependent );
        // Refreshes the enabled states, since time dependence gates all time controls.
        updateComponentStates();
    }

    /**
     * Returns the current settings of this {@link SetupComplexOptions} panel for
     * time dependent data displays
     * 
     * @return true if time dependent display is selected
     * @see #setTimeDependent(boolean)
     */
    public boolean isTimeDependent()
    {
        return this.chckbxTimeDependentDisplay.isSelected();
    }

    /**
     * Sets the attribute for the start time of time dependent data for this
     * {@link SetupComplexOptions} panel
     * 
     * @param attribute
     *            The name of the attribute to use
     * @see #getStartTimeAttributeName()
     */
    void setStartTimeAttributeName( String attribute )
    {
        // A null argument keeps the current selection.
        if( attribute != null )
        {
            this.startTimeAttributeChooser.setSelectedItem( attribute );
        }
        updateComponentStates();
    }

    /**
     * Returns the name of the attribute for the start time of time dependent
     * data for this {@link SetupComplexOptions} panel
     * 
     * @return The name of the attribute
     * @see #setStartTimeAttributeName(String)
     */
    String getStartTimeAttributeName()
    {
        return (String)this.startTimeAttributeChooser.getSelectedItem();
    }

    /**
     * Sets the attribute for the end time of time dependent data for this
     * {@link SetupComplexOptions} panel
     * 
     * @param attribute
     *            The name of the attribute or null to keep the current selection
     * @see #getEndTimeAttributeName()
     */
    void setEndTimeAttribute( String attribute )
    {
        // A null argument keeps the current selection. The name must be a numeric attribute to be
        // found in this list.
        if( attribute != null )
        {
            this.endTimeAttributeChooser.setSelectedItem( attribute );
        }
        updateComponentStates();
    }

    /**
     * Returns the name of the attribute to use for the end time of time
     * dependent data or null if the end time is the next start time entry
     * 
     * @return The name of the attribute or null if the end time is a fixed
     *         duration or the end point is the next start time entry
     * @see #setEndTimeAttribute(String)
     */
    String getEndTimeAttributeName()
    {
        int index = this.endTimeAttributeChooser.getSelectedIndex();
        // In end time mode the first three entries are the built-in "Until next" options, so only
        // indices 3 and above name an attribute and anything below yields null.
        if( this.endTimeDurationChooserShowsEndTime && index < 3 ) // fix index
                                                                   // for end
                                                                   // time points
            return null;
        // In duration mode only index 0 is built in ("Fixed duration…"), so attribute names start
        // at index 1.
        if( this.endTimeDurationChooserShowsEndTime == false && index < 1 ) // fix
                                                                            // index
                                                                            // for
                                                                            // duration
            return null;
        // The returned text is the selected attribute name, because built-in entries were filtered
        // out above.
        return (String)this.endTimeAttributeChooser.getSelectedItem();
    }

    /**
     * Set if the end time of time dependent data should be calculated as a
     * duration from sart time
     * 
     * @param isDuration
     *            true if the end time should be calculated as a duration
     * @see #endTimeIsDuration()
     */
    void setEndTimeIsDuration( boolean isDuration )
    {
        // Index 1 is "Duration". Setting it fires the mode listener, which rebuilds the end time
        // list.
        this.endTimeDurationChooser.setSelectedIndex( isDuration ? 1 : 0 );
        updateComponentStates();
    }

    /**
     * Returns true if the end time of time dependent data is set to be
     * calculated as a duration from sart time
     * 
     * @return true if the end time is set to use a duration
     * @see #setEndTimeIsDuration(boolean)
     */
    boolean endTimeIsDuration()
    {
        return this.endTimeDurationChooser.getSelectedIndex() == 1;
    }

    /**
     * Sets fixed duration value to use if a duration is used for the end time
     * 
     * @param duration
     *            The duration in seconds
     * @see #getFixedDuration()
     */
    void setFixedDuration( int duration )
    {
        // The value is boxed as an Integer, which keeps it consistent with the cast in
        // getFixedDuration.
        this.secondsSpinner.setValue( duration );
        updateComponentStates();
    }

    /**
     * Returns the fixed duration value if a duration is used for the end time
     * 
     * @return The duration value in seconds
     * @see #setFixedDuration(int)
     */
    int getFixedDuration()
    {
        // This assumes the spinner's default number model, which holds Integer values.
        return (int)this.secondsSpinner.getValue();
    }

    /**
     * Returns which type of lines to draw between the different group points in
     * the view
     * 
     * @return The selected line type
     * @see #setDrawLineType(DrawLineType)
     */
    XyDisplaySettingsData.DrawLineType getDrawLineType()
    {
        // Indices follow the order the items were added: 0 none, 1 current, 2 all. Any other index
        // maps to NONE.
        int index = this.drawLineTypeChooser.getSelectedIndex();
        if( index == 1 )
            return XyDisplaySettingsData.DrawLineType.CURRENT;
        if( index == 2 )
            return XyDisplaySettingsData.DrawLineType.ALL;
        return XyDisplaySettingsData.DrawLineType.NONE;
    }

    /**
     * Sets which type of lines to draw between the different group points in the
     * view
     * 
     * @param type
     *            The selected line type
     * @see #getDrawLineType()
     */
    void setDrawLineType( XyDisplaySettingsData.DrawLineType type )
    {
        // These indices must stay aligned with getDrawLineType and with the item order in
        // setupComponents.
        switch(type)
        {
        case CURRENT:
            this.drawLineTypeChooser.setSelectedIndex( 1 );
            break;
        case ALL:
            this.drawLineTypeChooser.setSelectedIndex( 2 );
            break;
        case NONE:
        default:
            this.drawLineTypeChooser.setSelectedIndex( 0 );
            break;
        }
        updateComponentStates();
    }

    /**
     * Returns which type of duration to use for this panel
     * 
     * @return The selected duration type
     * @see #setDurationType(DurationType)
     */
    XyDisplaySettingsData.DurationType getDurationType()
    {
        // This maps the index back in the order the built-in entries were inserted. Any index past
        // the built-ins, including -1 in end time mode, falls through to ATTRIBUTE.
        int index = this.endTimeAttributeChooser.getSelectedIndex();
        if( this.endTimeDurationChooserShowsEndTime )
        {
            if( index == 0 )
                return XyDisplaySettingsData.DurationType.NEXT;
            if( index == 1 )
                return XyDisplaySettingsData.DurationType.MINIMAL;
            if( index == 2 )
                return XyDisplaySettingsData.DurationType.MAXIMAL;
        }
        else
        {
            // In duration mode only index 0 is the fixed duration. Every other index selects an
            // attribute.
            if( index == 0 )
                return XyDisplaySettingsData.DurationType.FIXED;
        }
        return XyDisplaySettingsData.DurationType.ATTRIBUTE;
    }

    /**
     * Sets the selected type of duration to use for this panel
     * 
     * @param type
     *            The duration type to use
     * @see #getDurationType()
     */
    void setDurationType( XyDisplaySettingsData.DurationType type )
    {
        // The mode is captured before the switch. MINIMAL and MAXIMAL only exist in end time mode,
        // so in duration mode they leave the selection unchanged.
        boolean endTime = !endTimeIsDuration();
        switch(type)
        {
        case FIXED:
            // Switching the mode chooser first fires its action listener, which rebuilds the
            // attribute list. Only after that does index 0 mean "Fixed duration…". Reversing these
            // two lines would select the wrong entry.
            this.endTimeDurationChooser.setSelectedIndex( 1 );
            this.endTimeAttributeChooser.setSelectedIndex( 0 );
            break;
        case NEXT:
            // As with FIXED, the mode switch comes first so that index 0 refers to "Until next
            // start time".
            this.endTimeDurationChooser.setSelectedIndex( 0 );
            this.endTimeAttributeChooser.setSelectedIndex( 0 );
            break;
        case MINIMAL:
            if( endTime )
            {
                this.endTimeDurationChooser.setSelectedIndex( 0 );
                this.endTimeAttributeChooser.setSelectedIndex( 1 );
            }
            break;
        case MAXIMAL:
            if( endTime )
            {
                this.endTimeDurationChooser.setSelectedIndex( 0 );
                this.endTimeAttributeChooser.setSelectedIndex( 2 );
            }
            break;
        // ATTRIBUTE leaves both choosers as they are, because the attribute is chosen by name
        // through setEndTimeAttribute.
        case ATTRIBUTE:
        default:
            break;
        }

        updateComponentStates();
    }

    /**
     * Sets/unsets to interpolate locations between given points
     * 
     * @param interpolate
     *            interpolate/don't interpolate locations between given points
     * @see #isInterpolate()
     */
    void setInterpolate( boolean interpolate )
    {
        this.chckbxInterpolateLocation.setSelected( interpolate );
        updateComponentStates();
    }

    /**
     * Returns if locations should be interpolated between given points and time
     * dependency and grouping points are enabled
     * 
     * @return interpolate
     * @see #setInterpolate(boolean)
     */
    boolean isInterpolate()
    {
        // Interpolation is reported only when both prerequisites are selected, even if its box is
        // still ticked from earlier.
        boolean groupingPoints = this.chckbxGroupPoints.isSelected();
        boolean timeDependent = this.chckbxTimeDependentDisplay.isSelected();
        return (chckbxInterpolateLocation.isSelected() && groupingPoints
            && timeDependent);
    }

    
    /**
     * Adapts the end time duration chooser to select between end time and
     * duration values
     * 
     * @param useEndTime
     *            Use the end time chooser mode or the duration chooser mode
     */
    private void adaptEndTimeDurationChooser( boolean useEndTime )
    {
        // If the mode is unchanged, do nothing. Removing and re-inserting here would strip entries
        // that are already correct.
        if( useEndTime == this.endTimeDurationChooserShowsEndTime )
            return;
        
        // Remove exactly the built-in entries of the current mode: three for end time, one for
        // duration. The numeric attribute names after them stay in place and keep their order.
        if( endTimeDurationChooserShowsEndTime )
        {
            ((DefaultComboBoxModel<?>)this.endTimeAttributeChooser.getModel())
                .removeElementAt( 0 );
            ((DefaultComboBoxModel<?>)this.endTimeAttributeChooser.getModel())
                .removeElementAt( 0 );
            ((DefaultComboBoxModel<?>)this.endTimeAttributeChooser.getModel())
                .removeElementAt( 0 );
        }
        else
        {
            ((DefaultComboBoxModel<?>)this.endTimeAttributeChooser.getModel())
                .removeElementAt( 0 );
        }

        addEndTimeDurationChooserOptions( useEndTime );
    }

    /**
     * Add the options into the end time and duration chooser
     * 
     * @param useEndTime
     *            use the end time chooser or the duration chooser mode
     */
    private void addEndTimeDurationChooserOptions( boolean useEndTime )
    {
        // The flag must be set before inserting, because getEndTimeAttributeName and
        // getDurationType read it to interpret indices.
        this.endTimeDurationChooserShowsEndTime = useEndTime;
        if( endTimeDurationChooserShowsEndTime )
        {
            ((DefaultComboBoxModel<String>)this.endTimeAttributeChooser.getModel())
                .insertElementAt( "Until next start time", 0 );
            ((DefaultComboBoxModel<String>)this.endTimeAttributeChooser.getModel())
                .insertElementAt( "Until next / minimum duration", 1 );
            ((DefaultComboBoxModel<String>)this.endTimeAttributeChooser.getModel())
                .insertElementAt( "Until next / maximum duration", 2 );
        }
        else
        {
            ((DefaultComboBoxModel<String>)this.endTimeAttributeChooser.getModel())
                .insertElementAt( "Fixed duration\u2026", 0 );
        }
    }
}
