/*
 * Draws a map scale bar in screen space. display picks a segment length in map units from baseSize
 * and unitMultiplier, then rescales it by powers of ten until one segment is 20 to 200 pixels wide
 * at the current zoom. It then draws shownUnits segments in the chosen style, with a value label
 * at every tick and an optional unit label. The fields are package-private so SettingsPanel writes
 * them directly, while the setters used by the scripting inner class store the same fields and
 * call model.requestRedraw. saveStyle and loadStyle persist those fields under matching parameter
 * names; offsetX and offsetY are not persisted.
 */
package com.welrania.via.overlay.scalebar;

import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.io.config.Group;
import com.welrania.via.overlays.Overlay;
import com.welrania.via.scripting.ScriptContext;
import com.welrania.via.scripting.ScriptOverlay;

import javax.swing.JPanel;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PFont;

public class ScalebarOverlay extends Overlay {

    /**
     * Drawing styles. label is the text shown in the settings list and accepted by the scripting
     * setStyle, while saved styles store the constant name.
     */
    public enum ScalebarStyle {
        SINGLE_BOXES ("Boxes"),
        TICKS_UP ("Ticks Up"),
        TICKS_DOWN ("Ticks Down"),
        TICKS_MIDDLE ("Ticks Middle");
        final String label;
        ScalebarStyle (String label) {
            this.label = label;
        }
        /**
         * Exact, case-sensitive match on label, so "Ticks Up" resolves but "TICKS_UP" returns
         * null.
         */
        static ScalebarStyle fromLabel (String label) {
            for (ScalebarStyle style : ScalebarStyle.values()) {
                if (style.label.equals(label))
                    return style;
            }
            return null;
        }
    }
    
    /**
     * Cached font, rebuilt by display whenever fontNeedsUpdating reports that it no longer matches
     * fontName and fontSize.
     */
    private PFont font = null;
    /**
     * Length of the first candidate segment in display units; the settings spinner keeps it
     * between 1 and 20.
     */
    int					baseSize = 1;
	/**
	 * Null means the model's preference font name is used instead.
	 */
	String fontName = null;
	float fontSize = 11;
    int color = 0xFFFFFFFF;
    String unit = "";
    /**
     * Factor from map units to display units: a segment of amount map units is labelled amount *
     * unitMultiplier.
     */
    double unitMultiplier = 1;
    /**
     * Number of segments drawn; there is one more tick and one more label than this.
     */
    int shownUnits = 5;
    ScalebarStyle style = ScalebarStyle.SINGLE_BOXES;
    private SettingsPanel settingsPanel = null;
    /**
     * Pixel offset applied with translate around all drawing; set through the scripting setOffset.
     */
    double offsetX = 0;
    double offsetY = 0;

    /**
     * Starts inactive, so the bar is drawn only after it is switched on.
     */
    public ScalebarOverlay(ViaModel model) {
        super(model, "Scale Bar");
        setActive(false);
    }

    ViaModel getModel() {
        return model;
    }

    @Override
    public void display(ViaDrawer drawer) {
        PApplet applet = drawer.getPGraphics();

        double zoom = drawer.getPainter().getZoomLevel();

        // Segment length in map units; scaled by powers of ten until it is 20 to 200 pixels wide
        double amount = baseSize / unitMultiplier;
        // A zero or negative baseSize, or a multiplier of zero (which makes amount infinite),
        // would keep the rescaling loop below from ever ending, so drawing is skipped.
        if (amount <= 0 || Double.isInfinite(amount))
            return;
        double size = amount * zoom;

        // Example: baseSize 1, unitMultiplier 1 and zoom 0.5 give size 0.5, then 5, then 50 once
        // amount has grown to 100, so each segment is 50 pixels wide and stands for 100 map units.
        while (size < 20 || size > 200) {
            if (size < 20)
                amount *= 10;
            if (size > 200)
                amount /= 10;
            size = amount * zoom;
        }

        if (fontNeedsUpdating()) {
            font = drawer.getPainter().createFont(fontName == null ? model.getPreferences().getFontname() : fontName, this.fontSize);
        }
        
        // The bar's baseline is 25 pixels above the bottom edge, moved further up by the painter
        // metadata value "webmap.attribution.height" when that value is a Number.
        float customTextPos = ((float)applet.height) - 25;
        final Object shift_y = drawer.getPainter().getMetadata().getOrDefault("webmap.attribution.height", 0);
        if (shift_y instanceof Number)
            customTextPos -= ((Number) shift_y).intValue();
        // The push/pop pair keeps the offset translation from affecting anything drawn after this
        // overlay.
        applet.pushMatrix();
        applet.translate((float) this.offsetX, (float) offsetY);
        final int left = 0;
        switch (style) {
        case SINGLE_BOXES:
            applet.rectMode(PConstants.CORNER);
            applet.noFill();
            applet.stroke(color);
            applet.strokeWeight(1);
            // Outline around the whole bar, 10 pixels high, starting 15 pixels from the left.
            applet.rect(left+15, customTextPos - 10, (float) (size * shownUnits), 10);
            applet.noStroke();
            applet.fill(color);
            // Fills every other segment, starting with the first: with 5 segments, segments 0, 2
            // and 4 are filled.
            for (int i = 0; i < shownUnits; i+=2) {
                applet.rect((float)(left+15) + (float)(i * size), customTextPos - 9, (float) size, 9);
            }
            break;
        case TICKS_UP:
        {
            applet.strokeWeight(1);
            applet.stroke(color);
            final float x = left + 15;
            final float y = customTextPos;
            applet.line(x, y, x + (float)(size * shownUnits), y);
            // Ticks run from 0 to shownUnits inclusive, one at each segment boundary.
            for (int i = 0; i <= shownUnits; i++) {
                final float xx = x + (float)(i * size);
                applet.line(xx, y, xx, y - 10);
            }
        }
            break;
        case TICKS_DOWN:
        {
            applet.strokeWeight(1);
            applet.stroke(color);
            final float x = left + 15;
            final float y = customTextPos - 10;
            applet.line(x, y, x + (float)(size * shownUnits), y);
            for (int i = 0; i <= shownUnits; i++) {
                final float xx = x + (float)(i * size);
                applet.line(xx, y, xx, y + 10);
            }
        }            
            break;
        case TICKS_MIDDLE:
        {
            applet.strokeWeight(1);
            applet.stroke(color);
            final float x = left + 15;
            final float y = customTextPos - 5;
            applet.line(x, y, x + (float)(size * shownUnits), y);
            for (int i = 0; i <= shownUnits; i++) {
                final float xx = x + (float)(i * size);
                applet.line(xx, y - 5, xx, y + 5);
            }
        }            
            break;
        }
        // Labels are centred over each tick, 14 pixels above the baseline. i*amount*unitMultiplier
        // converts map units back to display units, so amount 100 with multiplier 1 gives 0, 100,
        // 200 and so on.
        applet.fill(color);
        applet.textAlign(PConstants.CENTER);
        applet.textFont(font);
        applet.textSize(fontSize);
        for (int i = 0; i <= shownUnits; i++) {
            final String text = formatValue(i*amount*unitMultiplier);
            applet.text(text, (float)(left+15) + (float)(i*size), customTextPos-14);
        }

        applet.textAlign(PConstants.LEFT);
        // The unit follows the last label. That label is centred on the final tick, so half its
        // width is added to start just past its right edge, and a leading space separates the two.
        if (!unit.isEmpty()) {
            String amountText = formatValue(shownUnits*amount*unitMultiplier);
            double width = applet.textWidth(amountText);
            
            applet.text(" " + unit, (float)(left+15) + (float)(shownUnits*size + width/2), customTextPos-14);
        }
        
        applet.popMatrix();
    }

    /**
     * The size check compares only the whole-number part of fontSize with the font's integer size,
     * so a change such as 11 to 11.5 does not rebuild the font.
     */
    private boolean fontNeedsUpdating() {
        if (font == null)
            return true;
        if (font.getSize() != (int) fontSize)
            return true;
        if (fontName == null)
            return !font.getName().equals(model.getPreferences().getFontname());
        return !font.getName().equals(fontName);
    }

    private String formatValue(double d) {
        // Whole values print without a decimal point; others go through float, and a float string
        // ending in ".0" is trimmed. For example, 2.0000000001 becomes "2.0" as a float and is
        // shown as "2".
        String out = (int) d == d ? Integer.toString((int) d) : Float.toString((float) d);
        if (out.endsWith(".0"))
            return out.substring(0, out.length() - 2);
        return out;
    }

    @Override
    public JPanel getSettingsPanel() {
        // Built on first request and then reused, so its controls start from the field values at
        // that moment.
        if (this.settingsPanel == null) {
            this.settingsPanel = new SettingsPanel(this);
        }
        return this.settingsPanel;
    }
    
    @Override
    public void saveStyle(Group style) {
        // Two parameter names differ from their fields: shownUnits is saved as "segments" and
        // baseSize as "segmentSize". loadStyle reads the same names.
        style.addParam("color", color);
        style.addParam("style", this.style.name());
        style.addParam("unit", unit);
        style.addParam("unitMultiplier", unitMultiplier);
        style.addParam("fontName", fontName);
        style.addParam("fontSize", fontSize);
        style.addParam("segments", shownUnits);
        style.addParam("segmentSize", baseSize);
    }
    
    @Override
    public void loadStyle(Group style) {
        color = style.getIntParamValue("color", color);
        // Reads the constant name as written by saveStyle, not the label; a missing parameter
        // keeps the current value.
        this.style = ScalebarStyle.valueOf(style.getParamValue("style", this.style.name()));
        unit = style.getParamValue("unit", unit);
        // display calls unit.isEmpty(), so a null unit is normalised to an empty string here.
        if (unit == null)
            unit = "";
        unitMultiplier = style.getDoubleParamValue("unitMultiplier", unitMultiplier);
        fontName = style.getParamValue("fontName", fontName);
        fontSize = style.getFloatParamValue("fontSize", fontSize);
        shownUnits = style.getIntParamValue("segments", shownUnits);
        baseSize = style.getIntParamValue("segmentSize", baseSize);
    }
    
    /**
     * Each setter stores its value and asks the model to redraw. All of them except setColor and
     * setStyle are private and are reached through the scripting wrapper.
     */
    public void setColor (int color) {
        this.color = color;
        model.requestRedraw();
    }
    
    public void setStyle (ScalebarStyle style) {
        this.style = style;
        model.requestRedraw();
    }
    
    private void setFontSize (float fontSize) {
        this.fontSize = fontSize;
        model.requestRedraw();
    }
    
    private void setUnit (String unit) {
        this.unit = unit;
        model.requestRedraw();
    }
    private void setUnitMultiplier (double multiplier) {
        this.unitMultiplier = multiplier;
        model.requestRedraw();
    }
    private void setSegments (int segments) {
        this.shownUnits = segments;
        model.requestRedraw();
    }
    private void setBaseSize (int baseSize) {
        this.baseSize = baseSize;
        model.requestRedraw();
    }

    @Override
    public ScriptOverlay getScriptingOverlay(ScriptContext context) {
        return new ScalebarOverlayScripting (context);
    }
    
    /**
     * Script-facing wrapper. Each setter forwards to the enclosing overlay, which requests the
     * redraw, and each getter reads the overlay's field directly.
     */
    public class ScalebarOverlayScripting extends ScriptOverlay {

        ScalebarOverlayScripting(final ScriptContext context) {
            super(ScalebarOverlay.this, context);
        }

        public void setColor (long color) {
            // The value is first cut to 32 bits. For example, 0xFF0000 has alpha 0 and becomes
            // 0xFFFF0000, while 0x80FF0000 keeps its alpha.
            int c = (int) (0xFFFFFFFFL & color);
            // a color without alpha is made fully opaque
            int b = c & 0xFF000000;
            if (b == 0)
                c |= 0xFF000000;
            ScalebarOverlay.this.setColor(c);
        }
        
        public long getColor () {
            // The int is widened to long, so an opaque colour reads back negative; 0xFFFFFFFF
            // gives -1.
            return ScalebarOverlay.this.color;
        }
        
        public void setSize (double fontSize) {
            ScalebarOverlay.this.setFontSize((float)fontSize);
        }
        
        public float getSize () {
            return ScalebarOverlay.this.fontSize;
        }
        
        /**
         * Takes a display label such as "Ticks Middle". An unknown label prints a message to the
         * script output and leaves the style as it is.
         */
        public void setStyle (String style) {
            try {
                ScalebarStyle st = ScalebarStyle.fromLabel(style);
                if (st == null)
                    throw new IllegalArgumentException(style);
                ScalebarOverlay.this.setStyle(st);
            }
            catch (IllegalArgumentException e) {
                this.context.out.writeln("Unrecognized style: " + style);
            }
        }
        
        public String getStyle () {
            return ScalebarOverlay.this.style.label;
        }
        
        public void setUnit (String unit) {
            ScalebarOverlay.this.setUnit(unit);
        }
        
        public String getUnit () {
            return ScalebarOverlay.this.unit;
        }
        
        public void setUnitMultiplier (double multiplier) {
            ScalebarOverlay.this.setUnitMultiplier(multiplier);
        }
        
        public double getUnitMultiplier () {
            return ScalebarOverlay.this.unitMultiplier;
        }
        
        public void setSegemnts (int segments) {
            ScalebarOverlay.this.setSegments(segments);
        }
        
        public int getSegments () {
            return ScalebarOverlay.this.shownUnits;
        }
        
        public void setBaseSegment (int baseSegment) {
            ScalebarOverlay.this.setBaseSize(baseSegment);
        }
        
        public int getBaseSegment () {
            return ScalebarOverlay.this.baseSize;
        }
        
        /**
         * Offsets are truncated to whole pixels before they are stored.
         */
        public void setOffset (double offsetX, double offsetY) {
            ScalebarOverlay.this.offsetX = (int) offsetX;
            ScalebarOverlay.this.offsetY = (int) offsetY;
            ScalebarOverlay.this.model.requestRedraw();
        }
    }
}
