/*
 * Builds a setup dialog for a shape-file layer and copies the user's panel choices back into the
 * layer's display settings. When `show` runs, it calls `construct` if `constructed` is false. It
 * then shows the dialog and either applies or cancels depending on how it closed. Which style
 * panels appear depends on the layer's geometry type. The id selector pushes its choice into the
 * layer as soon as it changes, so cancelling restores the id attribute remembered at construction
 * or at the last apply. Every apply ends by rebuilding the layer's display cache.
 */
package com.welrania.via.extensions.shapeFile.layer;

import com.welrania.via.data.attributefactories.AttributeFactory;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.data.symbols.painters.SymbolPainterOptions;
import com.welrania.via.extensions.shapeFile.data.Shape;
import com.welrania.via.extensions.shapeFile.layer.attributes.ShapeAttribute;
import com.welrania.via.gui.setupdialog.ApplyVariantPanelSettings;
import com.welrania.via.gui.setupdialog.PropertyPanel;
import com.welrania.via.gui.setupdialog.SetupDialog;
import com.welrania.via.gui.setupdialog.VariantPanel;
import com.welrania.via.gui.setupdialog.VariantsPanel;
import com.welrania.via.gui.setupdialog.VariantsPanelCreator;
import com.welrania.via.gui.setupdialog.panels.attributes.AddAttributesVariant;
import com.welrania.via.gui.setupdialog.panels.attributes.AttributesManagerVariant;
import com.welrania.via.gui.setupdialog.panels.attributes.IdSelectorVariant;
import com.welrania.via.utils.colors.ColorGradients;

import java.util.ArrayList;
import java.util.List;

public class ShapeSetupDialog {

  private final ShapeFileLayer layer;
  private boolean constructed = false;

  /**
   * Stays null until `construct` has added every panel, because it is only assigned at the end of
   * that method.
   */
  private SetupDialog dlg = null;

  /**
   * Only created for point and multi-point layers; `apply` skips both while they are null.
   */
  private VariantsPanel pointSymbol = null;
  private VariantsPanel pointSize = null;

  /**
   * Created for every geometry type, even when not added to the dialog, so `apply` can always read
   * them without null checks.
   */
  private VariantsPanel lineColor = null;
  private VariantsPanel fillColor = null;
  private VariantsPanel lineTransparency = null;
  private VariantsPanel fillTransparency = null;
  private VariantsPanel lineSize = null;

  private PropertyPanel label = null;
  private VariantsPanel labelValue = null;
  private VariantsPanel labelColor = null;
  private VariantsPanel labelTransparency = null;
  private VariantsPanel labelStyle = null;

  private SetupTimeOptions timeVariant = null;
  private AttributesManagerVariant attributesVariant;
  private IdSelectorVariant<ShapeAttribute> idPanel;

  /**
   * Restore point used by `cancel`. It is taken from the layer in the constructor and replaced on
   * each `apply`, so a cancel after an earlier Apply click keeps that applied id.
   */
  private ShapeAttribute originalIdAttribute;

  public ShapeSetupDialog(ShapeFileLayer layer) {
    this.layer = layer;
    this.originalIdAttribute = layer.getIdAttribute();
  }

  /**
   * The Apply button can also run `apply` while the dialog is open, so `apply` may run several
   * times before the final OK or cancel.
   */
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
    // This local shadows the field. The field only sees the finished dialog when it is assigned at
    // the end of `construct`.
    SetupDialog dlg = new SetupDialog("Shape Layer", true, "shapelayer:setup");
    // Apply commits the current panel state without closing the dialog.
    dlg.getApplyButton().addActionListener(e -> apply());

    ShapeDisplaySettingsData displaySettingsData = layer.getDisplaySettingsData();

    AttributesManager<ShapeAttribute> attributes = layer.attributes();

    // Point and multi-point layers get symbol and size panels. For example, a POLYGON layer leaves
    // both null.
    if (layer.shapes.getType() == Shape.ShapeType.POINT || layer.shapes.getType() == Shape.ShapeType.MULTI_POINT) {
      pointSymbol = VariantsPanelCreator.createSymbolVariantsPanel("Style", displaySettingsData.pointOptionGroup, attributes, SymbolPainterOptions.getAllAsOptions(), true, true);
      pointSize = VariantsPanelCreator.createFloatVariantsPanel("Size", displaySettingsData.pointSizeGroup, attributes, true, true, true);
    } else {
      pointSymbol = null;
      pointSize = null;
    }

    // Line and fill colour panels share the `ColorGradients` instance found in the model registry.
    lineColor = VariantsPanelCreator.createColorVariantsPanel("Color", displaySettingsData.lineColorGroup, attributes, layer.getModel().registry().find(ColorGradients.class), false, true, true, true);
    fillColor = VariantsPanelCreator.createColorVariantsPanel("Color", displaySettingsData.fillColorGroup, attributes, layer.getModel().registry().find(ColorGradients.class), false, true, true, true);

    lineTransparency = VariantsPanelCreator.createTransparencyVariantsPanel("Transparency", displaySettingsData.lineTransparencyGroup, attributes, true, true, true);
    fillTransparency = VariantsPanelCreator.createTransparencyVariantsPanel("Transparency", displaySettingsData.fillTransparencyGroup, attributes, true, true, true);

    lineSize = VariantsPanelCreator.createFloatVariantsPanel("Width", displaySettingsData.lineWidthGroup, attributes, true, true, true);

    // Point layers show Point and Fill, multi-linestrings show Line, and polygons show Fill and
    // Line. Any other type gets no geometry panels but still gets labels, attributes and time
    // dependency.
    if (layer.shapes.getType() == Shape.ShapeType.POINT || layer.shapes.getType() == Shape.ShapeType.MULTI_POINT) {
      dlg.addProperty("Point", pointSymbol, pointSize);
      dlg.addProperty("Fill", fillColor, fillTransparency);
    } else if (layer.shapes.getType() == Shape.ShapeType.MULTI_LINESTRING) {
      dlg.addProperty("Line", lineColor, lineTransparency, lineSize);
    } else if (layer.shapes.getType() == Shape.ShapeType.POLYGON || layer.shapes.getType() == Shape.ShapeType.MULTI_POLYGON) {
      dlg.addProperty("Fill", fillColor, fillTransparency);
      dlg.addProperty("Line", lineColor, lineTransparency, lineSize);
    }

    labelValue = VariantsPanelCreator.crateLabelVariantsPanel("Text", displaySettingsData.labelTextGroup, attributes);
    labelColor = VariantsPanelCreator.createColorVariantsPanel("Color", displaySettingsData.labelColorGroup, attributes, layer.getModel().registry().find(ColorGradients.class), false, true, false, true);
    labelTransparency = VariantsPanelCreator.createTransparencyVariantsPanel("Transparency", displaySettingsData.labelTransparencyGroup, attributes, true, false, true);
    labelStyle = VariantsPanelCreator.createFontVariantsPanel("Font", displaySettingsData.labelFontGroup, attributes, true);

    // The checkbox starts from the layer's current `showLabel` flag, and `apply` writes `useIt()`
    // back to it.
    label = dlg.addOptionalProperty("Labels", layer.displaySettingsData.showLabel, labelValue, labelColor, labelTransparency, labelStyle).setCheckboxTitle("Show Labels");

    attributesVariant = new AttributesManagerVariant(attributes);
    VariantsPanel attributesPanel = new VariantsPanel("Manage", attributesVariant);
    idPanel = new IdSelectorVariant<>(attributes);
    VariantsPanel idAttributesPanel = new VariantsPanel("Id", idPanel);
    // Writes the chosen id attribute into the layer immediately, before OK or Apply, which is why
    // `cancel` has to put the original back.
    idPanel.addChangeListener(attribute -> {
      layer.setIdAttribute(attribute);
    });

    // Copies the factory map's values into a list for the add-attributes panel.
    List<AttributeFactory> attributeFactories = new ArrayList<>(layer.getAttributeFactories().values());
    final AddAttributesVariant<? extends Attribute> addPanel = new AddAttributesVariant(attributeFactories, attributes);
    VariantsPanel addAttributesPanel = new VariantsPanel("Add…", addPanel);

    dlg.addProperty("Attributes", attributesPanel, idAttributesPanel, addAttributesPanel);

    timeVariant = new SetupTimeOptions(attributes);
    VariantsPanel timeDependencyPanel = new VariantsPanel("Time Dependency", timeVariant);
    dlg.addProperty("Time Dependency", timeDependencyPanel);

    // Seeds the time panel from the stored time group. `apply` copies the same six values back in
    // the same order.
    timeVariant.setUseStartTime(displaySettingsData.timeGroup.useStartTime);
    timeVariant.setUseEndTime(displaySettingsData.timeGroup.useEndTime);
    timeVariant.setUseDuration(displaySettingsData.timeGroup.useDuration);
    timeVariant.setStartTimeAttribute(displaySettingsData.timeGroup.startTimeAttribute);
    timeVariant.setEndTimeAttribute(displaySettingsData.timeGroup.endTimeAttribute);
    timeVariant.setDurationAttribute(displaySettingsData.timeGroup.durationAttribute);

    this.dlg = dlg;
  }

  /**
   * Pushes each panel's state into its matching group in the display settings. Panels created with
   * null because of the layer type are skipped.
   */
  private void apply() {
    ShapeDisplaySettingsData displaySettingsData = layer.getDisplaySettingsData();

    if (pointSymbol != null) {
      ApplyVariantPanelSettings.applySymbolVariantSettings(pointSymbol, displaySettingsData.pointOptionGroup);
    }
    if (pointSize != null) {
      ApplyVariantPanelSettings.applyFloatVariantSettings(pointSize, displaySettingsData.pointSizeGroup);
    }

    ApplyVariantPanelSettings.applyColorVariantSettings(lineColor, displaySettingsData.lineColorGroup);
    ApplyVariantPanelSettings.applyColorVariantSettings(fillColor, displaySettingsData.fillColorGroup);

    ApplyVariantPanelSettings.applyFloatVariantSettings(lineTransparency, displaySettingsData.lineTransparencyGroup);
    ApplyVariantPanelSettings.applyFloatVariantSettings(fillTransparency, displaySettingsData.fillTransparencyGroup);

    ApplyVariantPanelSettings.applyFloatVariantSettings(lineSize, displaySettingsData.lineWidthGroup);

    // Label visibility comes from the optional property's checkbox rather than from a variants
    // panel.
    layer.displaySettingsData.showLabel = label.useIt();
    ApplyVariantPanelSettings.applyLabelVariantSettings(labelValue, displaySettingsData.labelTextGroup);
    ApplyVariantPanelSettings.applyColorVariantSettings(labelColor, displaySettingsData.labelColorGroup);
    ApplyVariantPanelSettings.applyFloatVariantSettings(labelTransparency, displaySettingsData.labelTransparencyGroup);
    ApplyVariantPanelSettings.applyFontVariantSettings(labelStyle, displaySettingsData.labelFontGroup);

    displaySettingsData.timeGroup.useStartTime = timeVariant.isUseStartTime();
    displaySettingsData.timeGroup.useEndTime = timeVariant.isUseEndTime();
    displaySettingsData.timeGroup.useDuration = timeVariant.isUseDuration();
    displaySettingsData.timeGroup.startTimeAttribute = timeVariant.getStartTimeAttribute();
    displaySettingsData.timeGroup.endTimeAttribute = timeVariant.getEndTimeAttribute();
    displaySettingsData.timeGroup.durationAttribute = timeVariant.getDurationAttribute();

    // The applied id becomes the new restore point, so a later cancel reverts only changes made
    // after this apply.
    originalIdAttribute = idPanel.getIdAttribute();
    layer.setIdAttribute(originalIdAttribute);

    // Runs last so the rebuilt cache reflects every setting written above.
    layer.rebuildDisplayCache();
  }

  /**
   * Only the id attribute needs reverting, because the selector's listener changed it live. Other
   * panel values reach the layer only through `apply`.
   */
  private void cancel() {
    layer.setIdAttribute(originalIdAttribute);
  }

}
