/*
 * Builds a setup dialog with attribution, image-operation and custom-map pages on first show, then
 * reuses it afterwards. When the dialog closes with OK, the panel values are copied into the
 * layer's display settings and a redraw is requested. The Apply button runs the same copy while
 * the dialog is open. Cancel does nothing, so values already applied stay in effect.
 */
package com.welrania.via.extensions.rasterimage.webmap;

import com.welrania.via.gui.setupdialog.SetupDialog;
import com.welrania.via.gui.setupdialog.VariantPanel;
import com.welrania.via.gui.setupdialog.VariantsPanel;
import com.welrania.via.gui.setupdialog.group.SelectorGroup;

/**
 * Shows a dialog for editing the web map layer properties.
 */
public class WebMapSetupDialog {
	private final WebMapLayer layer;
	/**
	 * Set only at the end of construct, together with dlg, so a later show reuses the built
	 * dialog.
	 */
	private boolean constructed = false;
	private SetupDialog dlg = null;

	private AttributionPanel attributionPanel;
	private ImageOperationsPanel imageOperationsPanel;
	private CustomMapsPanel customMapsPanel;

    public WebMapSetupDialog(WebMapLayer layer) {
		this.layer = layer;
	}
	
	public void show() {
		if (!constructed) {
			construct();
		}
		dlg.showDialog();
		if (dlg.isOk()) {
			apply();
		} else {
			cancel();
		}
	}

	private void construct() {
		// Built in a local variable and stored in the field only after all pages are added.
		SetupDialog dlg = new SetupDialog("WebMap Layer", true, "shapelayer:setup");
		dlg.getApplyButton().addActionListener(e -> apply());

		this.attributionPanel = new AttributionPanel(layer);
		dlg.addProperty("Attribution", new VariantsPanel[] {
			new VariantsPanel("Attribution", new VariantPanel[] {
				attributionPanel
			})
		});

		this.imageOperationsPanel = new ImageOperationsPanel(layer);
		dlg.addProperty("Image Operations", new VariantsPanel[] {
			new VariantsPanel("", new VariantPanel[] {
				imageOperationsPanel
			})
		});

		// This page works on the model, which is also where apply saves the custom styles.
		this.customMapsPanel = new CustomMapsPanel(layer.getModel());
		dlg.addProperty("Custom Maps", new VariantsPanel[] {
			new VariantsPanel("Custom Maps", new VariantPanel[] {
				customMapsPanel
			})
		});
		
		constructed = true;
		this.dlg = dlg;
	}

	private void apply() {
		WebMapDisplaySettingsData settings = layer.getDisplaySettingsData();
		settings.showAttribution = attributionPanel.isShowAttribution();
		settings.attributionBgColor = attributionPanel.getBackgroundColor();
		settings.attributionFgColor = attributionPanel.getForegroundColor();
		settings.useGrayScale = imageOperationsPanel.isGrayscale();
		settings.useBrightness = imageOperationsPanel.isBrightness();
		// Each value group is marked FIXED so that its floatFixed value is the one the layer's
		// tile transformation reads.
		settings.brightnessGroup.type = SelectorGroup.PropertyType.FIXED;
		settings.brightnessGroup.floatFixed = imageOperationsPanel.getBrightness();
		settings.useContrast = imageOperationsPanel.isContrast();
		settings.contrastGroup.type = SelectorGroup.PropertyType.FIXED;
		settings.contrastGroup.floatFixed = imageOperationsPanel.getContrast();
		settings.useTransparency = imageOperationsPanel.isTransparency();
		settings.transparencyGroup.type = SelectorGroup.PropertyType.FIXED;
		settings.transparencyGroup.floatFixed = imageOperationsPanel.getTransparency();
		// the custom maps edited or removed on their page are stored as the add buttons store them
		WebMapUtils.saveCustomStyles(layer.getModel());
		
		// The settings were written straight into the layer's data object, so the redraw has to be
		// requested explicitly.
		layer.requestRedraw();
	}

	private void cancel() {
	}
}
