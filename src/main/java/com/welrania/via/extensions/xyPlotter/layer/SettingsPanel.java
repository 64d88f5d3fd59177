/*
 * Compact control strip for an XyLayer. A slider and a checkbox control symbol size, and a query
 * button is bound to an identifier through the model registry. A timeline button opens timeline
 * analysis. A settings button either pops a background color menu or opens a setup dialog that is
 * created on first use. Control changes write straight into the layer's displaySettingsData and
 * request a redraw, while updateForm pushes the layer's values back into the controls. A
 * SymbolPainter registry listener drops the cached dialog, and dispose removes that listener.
 */
package com.welrania.via.extensions.xyPlotter.layer;

import com.welrania.utils.registry.RegistryListener;
import com.welrania.utils.swing.JIconButton;
import com.welrania.utils.swing.colors.ColorChooserMenu;
import com.welrania.via.ViaResource;
import com.welrania.via.data.symbols.painters.SymbolPainter;
import com.welrania.via.extensions.xyPlotter.XyPlotterExtension;
import com.welrania.via.extensions.xyPlotter.query.identifier.XyIdentificator;
import com.welrania.via.extensions.xyPlotter.query.timeline.TimelineWindow;
import com.welrania.via.gui.QueryMouseButton;
import com.welrania.via.gui.QueryMouseListener;
import com.welrania.via.gui.SmallToolbarButtonUI;
import com.welrania.via.gui.icons.DefaultViaIcons;
import com.welrania.via.queries.DefaultQueryMouseHandler;
import com.welrania.via.queries.QueryHandler;
import com.welrania.via.utils.colors.ColorUtils;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.border.EmptyBorder;

/**
 * Custom settings panel for the chart layer.
 */
class SettingsPanel extends JPanel {
  
  private static final long serialVersionUID = 1L;

  /**
   * Built on the first click and reused after that. The registry listener resets it to null, so
   * the next click builds a new one.
   */
  private ComplexXySetupDialog complexSetupDialog = null;
  private final XyLayer layer;
  private final JSlider symbolSizeSlider;
  private final JCheckBox symbolZoomCheckbox;
	private RegistryListener registryListener = null;
  
  public SettingsPanel(XyLayer layer) {
    this.layer = layer;

    final ColorChooserMenu cm;
    
    final Icon icon;
    // Layers with limited features get a background color menu instead of the dialog. Otherwise cm
    // stays null, and the click handler branches on that.
    if (layer.limitedFeatures) {
      // Menu with a palette to choose a background color
      final boolean showAlpha = true, showRecent = false, showMore = true;
      cm = new ColorChooserMenu("Background", ColorChooserMenu.Default63ColorPalette.INSTANCE, showAlpha, showRecent, showMore);
      cm.addActionListener(e -> {
        ColorChooserMenu m = (ColorChooserMenu) e.getSource();
        // Converts the chosen color to an int and stores it as the layer color.
        layer.setColor(ColorUtils.color2int(m.getColor()));
      });
      icon = ViaResource.getIcon("images/chooseColorPopup_24.png");
    } else {
      cm = null;
      icon = DefaultViaIcons.GEAR_24;
    }

    final JButton btnQuery = new JIconButton(ViaResource.getIcon("images/query_24.png"));
    btnQuery.setUI(new SmallToolbarButtonUI());
    btnQuery.setBorder(new EmptyBorder(2, 2, 2, 2));
    final JButton timelineButton = new JIconButton(ViaResource.getIcon(XyPlotterExtension.class, 
    		"images/timelineAnalysis_24.png"));
    timelineButton.setToolTipText("Timeline Analysis");
    
		// The identifier and the mouse handler both use the layer's model, and the button is bound
		// to them through that model's registry.
		final QueryHandler queryHandler = new XyIdentificator(layer.getModel(), layer);
    final QueryMouseListener qml = new DefaultQueryMouseHandler(layer.getModel(), queryHandler);
    layer.getModel().registry().register(new QueryMouseButton(qml, btnQuery));
    
    final JButton btnSettings = new JIconButton(icon);
    btnSettings.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (cm != null) {
          // Shows the menu at offset (-1, 30) from the button's top-left corner.
          cm.getPopupMenu().show(btnSettings, -1, 30 );
        } else {
          if (complexSetupDialog == null) {
            complexSetupDialog = new ComplexXySetupDialog(layer);
          }
          complexSetupDialog.show();
        }
      }
    });
    
    
    symbolZoomCheckbox = new JCheckBox("Lock size relative to zoom");
    final JLabel lblSymbolSize = new JLabel("Size");
    // Selected means the size is locked relative to zoom; the initial state comes from
    // symbolAbsoluteSize.
    symbolZoomCheckbox.setSelected(this.layer.getDisplaySettingsData().symbolAbsoluteSize);
    symbolZoomCheckbox.setOpaque(false);
    // Range is 0 to 200, and the float size is cut to an int, so 37.9 shows as 37. A stored size
    // outside the range makes the JSlider constructor throw IllegalArgumentException.
    symbolSizeSlider = new JSlider(JSlider.HORIZONTAL, 0, 200, (int)this.layer.getDisplaySettingsData().symbolGlobalSize);
    symbolSizeSlider.setOpaque(false);
    symbolSizeSlider.setToolTipText("Chart or Symbol Size");
    
    GroupLayout groupLayout = new GroupLayout(this);
    groupLayout.setHorizontalGroup(
      groupLayout.createSequentialGroup()
      .addContainerGap()
      .addGroup(groupLayout.createParallelGroup(Alignment.TRAILING)
        .addGroup(groupLayout.createSequentialGroup()
          .addComponent(lblSymbolSize)
          .addPreferredGap(ComponentPlacement.RELATED)
          .addComponent(symbolSizeSlider, GroupLayout.DEFAULT_SIZE, 335, Short.MAX_VALUE)
          .addPreferredGap(ComponentPlacement.UNRELATED)
          .addComponent(btnSettings, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        )
        .addGroup(Alignment.LEADING, groupLayout.createSequentialGroup()
          .addComponent(symbolZoomCheckbox, GroupLayout.PREFERRED_SIZE, 125, GroupLayout.DEFAULT_SIZE)
          .addPreferredGap(ComponentPlacement.UNRELATED, 1, Short.MAX_VALUE)
          .addComponent(timelineButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .addPreferredGap(ComponentPlacement.UNRELATED)
          .addComponent(btnQuery, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        )
      )
      .addContainerGap()
    );

    groupLayout.setVerticalGroup(
      groupLayout.createSequentialGroup()
      .addContainerGap()
      .addGroup(groupLayout.createParallelGroup(Alignment.CENTER)
        .addComponent(lblSymbolSize)
        .addComponent(symbolSizeSlider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        .addComponent(btnSettings, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        .addGroup(groupLayout.createParallelGroup(Alignment.CENTER)
      .addComponent(symbolZoomCheckbox)
      .addComponent(timelineButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
      .addComponent(btnQuery, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
      .addContainerGap()
    );
    setLayout(groupLayout);

    // Listeners are attached only after the initial values are set, so the setup above triggers no
    // writes or redraws.
    setupComponents(layer, timelineButton);
  }

	private void setupComponents(XyLayer layer, final JButton timelineButton) {
		// Any SymbolPainter registry event discards the cached dialog, so the next click rebuilds
		// it.
		registryListener = event -> {
			complexSetupDialog = null;
		};
		this.layer.getModel().registry().addRegistryListener(registryListener, SymbolPainter.class);
    
    symbolSizeSlider.addChangeListener(e -> {
      // Fires on every value change, including while the slider is dragged. Each change writes the
      // size and redraws.
      layer.displaySettingsData.symbolGlobalSize = (float) symbolSizeSlider.getValue();
      layer.requestRedraw();
    });
    
    // Item events fire on both select and deselect, including programmatic setSelected calls from
    // updateForm.
    symbolZoomCheckbox.addItemListener(e -> {
      updateSymbolZoomLocked();
      layer.requestRedraw();
    });
    
    timelineButton.addActionListener(e -> {
    	// The timeline window opens only when time-dependent display is on; otherwise a message
    	// explains why.
    	if(!layer.displaySettingsData.isTimeDependent) {
    		JOptionPane.showMessageDialog(this, "Please enable time-dependent display to access the Timeline Analysis.");
    	} else {
    		new TimelineWindow(layer).show();
    	}
    });
	}

  /**
   * Disposes the dialog if one exists. The reference is kept, so a later click reuses the same
   * object.
   */
  public void display() {
    if (complexSetupDialog != null) {
      complexSetupDialog.dispose();
    }
  }
  
  /**
   * Removes the listener added in setupComponents so the model registry no longer calls into this
   * panel.
   */
  void dispose() {
		if(registryListener != null) {
			layer.getModel().registry().removeRegistryListener(registryListener, SymbolPainter.class);
		}
  }
  
  /**
   * If the checkbox value changes, its item listener recomputes the scale factor and redraws. If
   * the slider value changes, its change listener writes the truncated size back and redraws.
   */
  void updateForm() {
    symbolZoomCheckbox.setSelected(layer.displaySettingsData.symbolAbsoluteSize);
    symbolSizeSlider.setValue((int) layer.displaySettingsData.symbolGlobalSize);
    symbolSizeSlider.setEnabled(!symbolZoomCheckbox.isSelected());
  }

  /**
   * When locked, the scale factor is the inverse of the current zoom, so zoom 4 gives 0.25; a zoom
   * of 0 gives float Infinity. When unlocked, the factor is reset to 1.
   */
  private void updateSymbolZoomLocked() {
    if (symbolZoomCheckbox.isSelected()) {
      symbolSizeSlider.setEnabled(false);
      float zoomLevel =  layer.getModel().getView().getZoomLevel();
      layer.displaySettingsData.symbolSizeScaleFactor = 1f/zoomLevel;
    } else {
      symbolSizeSlider.setEnabled(true);
      layer.displaySettingsData.symbolSizeScaleFactor = 1;
    }
    // Set after the scale factor, from the same checkbox state.
    layer.displaySettingsData.symbolAbsoluteSize = symbolZoomCheckbox.isSelected();
  }
}
