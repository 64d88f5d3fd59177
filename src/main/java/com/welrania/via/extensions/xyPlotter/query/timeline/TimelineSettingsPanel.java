/*
 * Builds a Swing panel whose controls edit a TimelineSettings object in place. The constructor
 * lays out the widgets with GroupLayout and then calls setupComponents, which fills the choices
 * and registers listeners; every listener writes the user's choice straight into the shared
 * settings. The id filter row appears only when the settings name an id attribute whose values can
 * be listed. Those distinct values are collected on a background thread, sorted, and then added to
 * the suggestion box on the Swing event thread.
 */
package com.welrania.via.extensions.xyPlotter.query.timeline;

import com.welrania.utils.swing.AutoSuggest;
import com.welrania.utils.swing.colors.ColorButton;
import com.welrania.utils.swing.colors.SizeButton;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.DiscreteValueEnumerator;
import com.welrania.via.data.attributes.NumericAttribute;
import com.welrania.via.extensions.xyPlotter.layer.XyLayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

/**
 * A settings panel for controlling a {@link TimelineSettings}-object. 
 * 
 */
class TimelineSettingsPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Shared with the chart that TimelineWindow builds from the same object, so changes made here
	 * reach that chart through this instance.
	 */
	private final TimelineSettings settings;
    private final JComboBox<String> attributeChooser;
    private JCheckBox chckbxFilterById;
    private AutoSuggest idChooser;
    private JPanel idFilterPanel;
    private ColorButton btnPtStyle;
    private SizeButton btnPtSize;

    /**
     * Creates the settings panel.
     * 
     * @param settings the settings to control
     */
    TimelineSettingsPanel(TimelineSettings settings) {
        this.settings = settings;

        JLabel lblAttribute = new JLabel("Attribute:");
        // Holds attribute names rather than attribute objects, so the listener has to look each
        // choice up again by name.
        attributeChooser = new JComboBox<String>();
        // Created before the outer layout because that layout places it; its own inner layout is
        // built further down.
        idFilterPanel = new JPanel();
        JLabel lblPointStyle = new JLabel("Point Style:");
        btnPtStyle = new ColorButton("Points", settings.getPointColor(), true);
        btnPtSize = new SizeButton("size", settings.getPointSize(), false, 0.0F);
        GroupLayout groupLayout = new GroupLayout(this);
        // In GroupLayout, -2 is PREFERRED_SIZE and -1 is DEFAULT_SIZE, so (-2, -1, -2) keeps a
        // widget at its preferred width; the id filter row spans the full width under the top row.
        groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                        .addComponent(lblAttribute)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(attributeChooser, -2, -1, -2)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(lblPointStyle)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnPtStyle, -2, 65, -2)
                        .addComponent(btnPtSize, -2, 50, -2)
                        .addContainerGap(200, Short.MAX_VALUE))
                .addComponent(idFilterPanel, -1, 639, Short.MAX_VALUE));
        // The top row is aligned on text baselines, and the id filter row sits below it at its
        // preferred height.
        groupLayout.setVerticalGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                        .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(groupLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(lblAttribute)
                                        .addComponent(attributeChooser, -2, -1, -2)
                                        .addComponent(lblPointStyle)
                                        .addComponent(btnPtStyle, -2, -1, -2)
                                        .addComponent(btnPtSize, -2, -1, -2)))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(idFilterPanel, -2, -2, -2))
        );

        chckbxFilterById = new JCheckBox("Filter by Id:");
        idChooser = new AutoSuggest();
        GroupLayout gl_idFilterPanel = new GroupLayout(idFilterPanel);
        gl_idFilterPanel.setHorizontalGroup(
        	gl_idFilterPanel.createParallelGroup(GroupLayout.Alignment.LEADING)
        		.addGroup(gl_idFilterPanel.createSequentialGroup()
    				.addComponent(chckbxFilterById)
    				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
    				.addComponent(idChooser, GroupLayout.PREFERRED_SIZE, 307, GroupLayout.PREFERRED_SIZE)
    				.addContainerGap(0, Short.MAX_VALUE))
        	);
        gl_idFilterPanel.setVerticalGroup(
        	gl_idFilterPanel.createParallelGroup(GroupLayout.Alignment.LEADING)
        		.addGroup(gl_idFilterPanel.createSequentialGroup()
    				.addGroup(gl_idFilterPanel.createParallelGroup(GroupLayout.Alignment.BASELINE)
    					.addComponent(chckbxFilterById)
    					.addComponent(idChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				)
        	);
        idFilterPanel.setLayout(gl_idFilterPanel);
        setLayout(groupLayout);
                
        // Runs last, so every field it fills or wires is already assigned.
        setupComponents();
        
    }

    /**
     * Fills the components with their choices and registers their listeners. 
     */
    private void setupComponents() {
    	XyLayer layer = settings.getLayer();
    	List<? extends Attribute> attributes = layer.attributes().getAttributes();
    	for(Attribute attribute : attributes) {
    		// Only numeric attributes are offered, because the listener below casts the looked-up
    		// attribute to NumericAttribute.
    		if(attribute instanceof NumericAttribute) {
    			attributeChooser.addItem(attribute.getName());
    		}
    	}
    	// With no numeric attribute, a disabled placeholder is shown so the user cannot pick it.
    	if(attributeChooser.getItemCount() == 0) {
    		attributeChooser.addItem("No numeric attributes available");
    		attributeChooser.setEnabled(false);
    	}
    	// Registered after filling, so adding the items cannot trigger setAttribute.
    	attributeChooser.addActionListener(e->{
    		String attrName = (String)attributeChooser.getSelectedItem();
    		settings.setAttribute((NumericAttribute)layer.attributes().getAttributeByName(attrName));
    	});
    	
    	String idAttribute = settings.getIdAttribute();
    	idFilterPanel.setVisible(idAttribute != null);
    	if(idAttribute != null) {
    		// The id attribute is looked up in the layer's display settings data, not in
    		// layer.attributes().
    		Attribute attribute = layer.getDisplaySettingsData().getAttributeByName(idAttribute);
    		if(attribute instanceof DiscreteValueEnumerator) {
    			final DiscreteValueEnumerator iter = (DiscreteValueEnumerator)attribute;
    			// Listing the values runs off the event thread so the dialog can open before they
    			// are all read.
    			new Thread(new Runnable() {
					@Override
					public void run() {
						// A set drops duplicates, so an id that occurs many times is suggested
						// only once.
						final HashSet<String> idValues = new HashSet<>();
						iter.listValues((value,weight)->{
							idValues.add(value);
							return true;
						});//runs in background
						List<String> ids = new ArrayList<>(idValues);
						// Plain string order, so "10" sorts before "9".
						Collections.sort(ids);
						
						// The collected ids are handed back to the event thread, because Swing
						// components must be changed there.
						SwingUtilities.invokeLater(()->{
							for(String id : ids){
								idChooser.addItem(id);
							}
						});
					}
				},"Id-Value-Finder").start();
    		}
    		else {
    			// The filter is hidden and also switched off, so an id value chosen earlier cannot
    			// filter the chart.
    			idFilterPanel.setVisible(false); //no discrete values -> hide panel
    			settings.setIdFiltering(false);
    		}
    		
    		// Registered even when the panel is hidden, but hidden controls cannot fire them.
    		chckbxFilterById.addActionListener(e->{
    			settings.setIdFiltering(chckbxFilterById.isSelected());
    		});
    		idChooser.addActionListener(e->{
    			// Takes whatever text the box holds, whether or not it is one of the suggested
    			// ids.
    			settings.setIdValue(idChooser.getText());
    		});
    	}
    	
        btnPtStyle.addActionListener(e->{
        	settings.setPointColor(btnPtStyle.getColor());
        });
        
        btnPtSize.addActionListener(e->{
        	settings.setPointSize(btnPtSize.getChosenSize());
        });
    }
}
