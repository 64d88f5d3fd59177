/*
 * Draws a clock over the view on each frame, either as an analog dial with ticks and hands or as
 * right-aligned digital text, based on the current time from the model's time model. Settings
 * arrive through package-level setters, called from the settings panel and from the ClockScripting
 * wrapper given to scripts. Each setter stores the value and asks the model to redraw when the
 * overlay is active, and several of them also push the new state back into the settings panel.
 * Fonts are created lazily in display and cached; changing the size or the painter's font name
 * clears the cache. The same fields are written to and read back from config groups by save/load
 * and saveStyle/loadStyle, with enums stored as ordinals.
 */
package com.welrania.via.overlay.time;

import com.welrania.utils.data.StringUtils;
import com.welrania.utils.data.Time;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModelImpl;
import com.welrania.via.io.LoadHelper;
import com.welrania.via.io.SaveHelper;
import com.welrania.via.io.config.Group;
import com.welrania.via.overlays.Overlay;
import com.welrania.via.scripting.ScriptContext;
import com.welrania.via.scripting.ScriptOverlay;
import com.welrania.via.utils.colors.ColorUtils;

import javax.swing.JPanel;

import processing.core.PApplet;
import processing.core.PFont;

public class ClockOverlay extends Overlay {

    /**
     * Corner values put the dial centre size + 20 pixels in from two canvas edges, while CUSTOM
     * uses positionX/positionY as read by positionType. Ordinals are persisted, so reordering
     * these constants changes the meaning of saved configs.
     */
    public static enum ClockPosition {
        CUSTOM, CORNER_TOPRIGHT, CORNER_TOPLEFT, CORNER_BOTTOMLEFT, CORNER_BOTTOMRIGHT
    }

    /**
     * ABSOLUTE reads positionX/positionY as pixels, and RELATIVE reads them as thousandths of the
     * canvas size. This enum's ordinal is persisted as well.
     */
    public static enum ClockPositionType {
        ABSOLUTE, RELATIVE
    }

    final ViaModelImpl model;

    /**
     * Cached fonts: null means display builds a new font the next time that font is needed.
     */
    private PFont ampmFont = null;
    private PFont timeFont = null;
    /**
     * The painter's font name as of the last frame; when it differs, both cached fonts are
     * dropped.
     */
    private String fontName = null;
    private boolean isAnalog = true;
    private boolean showAmPm = true;
    private boolean useAutoColor = true;
    /**
     * Radius of the analog dial in pixels; the digital font is half of this value.
     */
    private float size = 60;
    /**
     * ARGB colours with alpha in the top byte; they are drawn only when useAutoColor is false.
     */
    private int fgColor = 0xFFC8C8C8;
    private int bgColor = 0xC8000000;

    private final SettingsPanel settingsPanel;

    /**
     * Lookup tables for the 60 dial positions, 6 degrees apart, used to draw the ticks.
     */
    private final double cos[];
    private final double sin[];

    private ClockPosition position = ClockPosition.CORNER_TOPRIGHT;
    private ClockPositionType positionType = ClockPositionType.RELATIVE;
    /**
     * Used only for CUSTOM; the default of 500 is the canvas centre under RELATIVE.
     */
    private int positionX = 500;
    private int positionY = 500;
    /**
     * Set only through scripting and never saved; added after placement in both analog and digital
     * modes.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    /**
     * Degrees; turns the whole analog dial, including the hands and the AM/PM text.
     */
    private int rotation = 0;

    public ClockOverlay(ViaModelImpl model) {
        super(model, "Clock");
        this.model = model;

        settingsPanel = new SettingsPanel(this);

        cos = new double[60];
        sin = new double[60];

        for (int i = 0; i < 60; i++) {
            // Angle of position i in radians, e.g. i = 15 gives pi/2, so sin = 1 and cos ≈ 0,
            // which display turns into the 3 o'clock direction.
            double r = i * 2 * Math.PI / 60;

            cos[i] = Math.cos(r);
            sin[i] = Math.sin(r);
        }

    }

    public void display(ViaDrawer drawer) {
        int bgColor = this.bgColor;
        int fgColor = this.fgColor;

        // Auto colours replace only these local copies, so the stored colours still get saved
        // unchanged.
        if (useAutoColor) {
            if (model.getView().isDarkBackground()) {
                fgColor = 0xFFCCCCCC;
                bgColor = 0xBB000000;
            } else {
                fgColor = 0xFF444444;
                bgColor = 0xBBFFFFFF;
            }
        }

        PApplet p = drawer.getPGraphics();

        if (!StringUtils.equal(fontName, drawer.getPainter().getPreferences().getFontname())) {
            fontName = drawer.getPainter().getPreferences().getFontname();
            ampmFont = null;
            timeFont = null;
        }

        // Local copies let display build a missing font once, then write it back into the cache
        // field.
        PFont ampmF = ampmFont;
        PFont timeF = timeFont;

        if (isAnalog) {
            // Small dials (size 40 or less) use half-width strokes.
            float majorStrokeWidth = size > 40 ? 3f : 1.5f;
            float minorStrokeWidth = size > 40 ? 1.0f : 0.5f;

            float centerX = 0;
            float centerY = 0;

            switch (position) {
                case CORNER_TOPRIGHT:
                    // For example, an 800-wide canvas with size 60 gives centre (720, 80), so the
                    // dial edge sits 20 pixels from the top and right.
                    centerX = p.width - size - 20;
                    centerY = size + 20;
                    break;
                case CORNER_TOPLEFT:
                    centerX = size + 20;
                    centerY = size + 20;
                    break;
                case CORNER_BOTTOMLEFT:
                    centerX = size + 20;
                    centerY = p.height - size - 20;
                    break;
                case CORNER_BOTTOMRIGHT:
                    centerX = p.width - size - 20;
                    centerY = p.height - size - 20;
                    break;
                case CUSTOM:
                    switch (positionType) {
                        case ABSOLUTE:
                            centerX = positionX;
                            centerY = positionY;
                            break;
                        // For example, positionX 500 on an 800-wide canvas gives centerX 400.
                        case RELATIVE:
                            // custom position is given in thousandths of the canvas size
                            centerX = p.width * (positionX / 1000f);
                            centerY = p.height * (positionY / 1000f);
                            break;
                    }
                    break;
            }

            // The offsets are added after every placement mode, so scripts can nudge corner
            // positions as well as custom ones.
            centerX += offsetX;
            centerY += offsetY;

            // pushMatrix/popMatrix confine the translate and rotate to the clock, so drawing done
            // after it is unaffected.
            p.pushMatrix();
            p.translate(centerX, centerY);
            // Converts degrees to radians, e.g. 90 becomes pi/2, applied around the dial centre.
            p.rotate((float) (rotation / 360.0 * 2 * Math.PI));

            p.noStroke();
            p.fill(bgColor, ColorUtils.getAlpha(bgColor));
            p.ellipse(0, 0, size * 2, size * 2);

            // outer ring
            p.stroke(fgColor, ColorUtils.getAlpha(fgColor));
            p.strokeWeight(majorStrokeWidth);
            p.noFill();
            // A second ellipse with no fill strokes only the rim over the filled disc.
            p.ellipse(0, 0, size * 2, size * 2);

            float smallRadius = 0.9f * size;
            float bigRadius = size;

            // x = r·sin and y = -r·cos put index 0 at 12 o'clock and move clockwise, because
            // screen y grows downward. Every fifth index gets a thick hour tick; the loop below
            // then redraws all 60 ticks thinner over them.
            for (int i = 0; i < 60; i += 5) {
                p.line((float) (smallRadius * sin[i]), (float) (-smallRadius * cos[i]), (float) (bigRadius * sin[i]), (float) (-bigRadius * cos[i]));
            }

            // minute ticks
            p.strokeWeight(minorStrokeWidth);

            for (int i = 0; i < 60; i++) {
                p.line((float) (smallRadius * sin[i]), (float) (-smallRadius * cos[i]), (float) (bigRadius * sin[i]), (float) (-bigRadius * cos[i]));
            }

            if (showAmPm) {
                if (ampmF == null) {
                    // Font size is 9 when size is below 30, 15 when size is above 70, and 12
                    // otherwise.
                    float fontSize = size < 30 ? 9 : size > 70 ? 15 : 12;
                    ampmF = drawer.getPainter().createFont(fontName, fontSize);
                    ampmFont = ampmF;
                }

                p.fill(fgColor, ColorUtils.getAlpha(fgColor));
                p.textAlign(PApplet.CENTER);
                p.textFont(ampmF);

                // Reduces the time to seconds within the day; below 43200 shows AM, e.g. 50400
                // (14:00) shows PM. Java's % keeps the sign, so a negative time also falls below
                // 43200 and shows AM.
                String amPm = model.timeModel().getCurrentTime() % (3600 * 24) < 3600 * 12 ? "AM" : "PM";
                // Sits just above the centre, 0.15 of the radius up.
                p.text(amPm, 0, -size * 0.15f);
            }

            // hours and minutes
            float s = model.timeModel().getCurrentTime();
            // h is total hours and is not wrapped, since h * 30 degrees is periodic, e.g. s =
            // 50400 gives 420 degrees, the 2 o'clock direction. Both h and m are fractional, so
            // the hands move smoothly between marks.
            float h = s / 3600;
            float m = (s % 3600) / 60;

            p.strokeWeight(2.0f);
            // 6 degrees per minute; the minute hand reuses the tick's inner radius, 0.9 of size.
            float r = PApplet.radians(m * 6);
            p.line(0f, 0f, (float) (smallRadius * Math.sin(r)), (float) (-smallRadius * Math.cos(r)));

            // The hour hand is shorter, 0.5 of size, and is drawn thicker.
            smallRadius = 0.5f * size;

            p.strokeWeight(4.0f);
            r = PApplet.radians(h * 30);
            p.line(0f, 0f, (float) (smallRadius * Math.sin(r)), (float) (-smallRadius * Math.cos(r)));

            p.popMatrix();
        } else {
            if (timeF == null) {
                // For example, size 60 gives a 30-point font.
                float fontSize = size / 2;
                timeF = drawer.getPainter().createFont(fontName, fontSize);
                timeFont = timeF;
            }

            p.fill(fgColor, ColorUtils.getAlpha(fgColor));
            p.textFont(timeF);
            String time = Time.writeTime(model.timeModel().getCurrentTime());
            float width = p.textWidth(time);
            // Right-aligned 20 pixels from the view width using the measured text width, with the
            // baseline one leading down from the top. Position and rotation are ignored in this
            // mode; only the offsets apply.
            p.text(time, offsetX + model.getView().getWidth() - 20 - width, offsetY + p.g.textLeading);
        }

    }

    @Override
    public JPanel getSettingsPanel() {
        return settingsPanel;
    }

    public ScriptOverlay getScriptingOverlay(ScriptContext context) {
        return new ClockScripting(context);
    }

    /**
     * Unlike the colour setters, this one does not refresh the settings panel.
     */
    void setUseAutoColor(boolean useAutoColor) {
        this.useAutoColor = useAutoColor;

        if (isActive()) {
            model.requestRedraw();
        }
    }

    boolean isUseAutoColor() {
        return useAutoColor;
    }

    void setFgColor(int fgColor) {
        this.fgColor = fgColor;

        if (isActive()) {
            model.requestRedraw();
        }

        settingsPanel.updateControls(this);
    }

    int getFgColor() {
        return fgColor;
    }

    void setBgColor(int bgColor) {
        this.bgColor = bgColor;

        if (isActive()) {
            model.requestRedraw();
        }

        settingsPanel.updateControls(this);
    }

    int getBgColor() {
        return bgColor;
    }

    ClockPosition getPosition() {
        return position;
    }

    void setPosition(ClockPosition position) {
        this.position = position;

        if (isActive()) {
            model.requestRedraw();
        }
    }

    ClockPositionType getPositionType() {
        return positionType;
    }

    void setPositionType(ClockPositionType positionType) {
        this.positionType = positionType;

        if (isActive()) {
            model.requestRedraw();
        }
    }

    int getRotation() {
        return rotation;
    }

    void setRotation(int rotation) {
        this.rotation = rotation;

        if (isActive()) {
            model.requestRedraw();
        }
    }

    void setCustomPosition(int x, int y) {
        this.positionX = x;
        this.positionY = y;

        if (isActive()) {
            model.requestRedraw();
        }
    }

    void setAnalog(boolean isAnalog) {
        this.isAnalog = isAnalog;

        if (isActive()) {
            model.requestRedraw();
        }

        settingsPanel.updateControls(this);
    }

    boolean isAnalog() {
        return isAnalog;
    }

    /**
     * Both cached fonts take their size from this value, so they are rebuilt on the next frame.
     */
    void setSize(float size) {
        this.size = size;
        this.ampmFont = null;
        this.timeFont = null;

        if (isActive()) {
            model.requestRedraw();
        }

        settingsPanel.updateControls(this);
    }

    float getSize() {
        return size;
    }

    public void setShowAmPm(boolean show) {
        this.showAmPm = show;

        if (isActive()) {
            model.requestRedraw();
        }

        settingsPanel.updateControls(this);
    }

    public boolean isShowAmPm() {
        return showAmPm;
    }

    @Override
    public void save(SaveHelper saveHelper) {
        super.save(saveHelper);

        Group cfg = saveHelper.getConfigGroup();
        cfg.addParam("analog", Boolean.toString(isAnalog));
        cfg.addParam("size", Float.toString(size));
        cfg.addParam("fgColor", Integer.toString(fgColor));
        cfg.addParam("bgColor", Integer.toString(bgColor));

        cfg.addParam("ampm", Boolean.toString(showAmPm));

        cfg.addParam("pos", Integer.toString(position.ordinal()));
        cfg.addParam("posType", Integer.toString(positionType.ordinal()));
        cfg.addParam("posY", Integer.toString(positionY));
        cfg.addParam("posX", Integer.toString(positionX));
        cfg.addParam("rotation", Integer.toString(rotation));
    }

    @Override
    public void load(LoadHelper loadHelper) {
        super.load(loadHelper);

        Group cfg = loadHelper.getConfigGroup();
        String val = cfg.getParamValue("analog");

        if (val != null) {
            isAnalog = Boolean.parseBoolean(val);
        }

        val = cfg.getParamValue("size");

        // A new size invalidates the cached fonts, as in setSize.
        if (val != null) {
            size = Float.parseFloat(val);
            ampmFont = null;
            timeFont = null;
        }

        val = cfg.getParamValue("fgColor");

        if (val != null) {
            fgColor = Integer.parseInt(val);
        }

        val = cfg.getParamValue("bgColor");

        if (val != null) {
            bgColor = Integer.parseInt(val);
        }

        val = cfg.getParamValue("ampm");

        if (val != null) {
            showAmPm = Boolean.parseBoolean(val);
        }

        val = cfg.getParamValue("pos");

        if (val != null) {
            position = ClockPosition.values()[Integer.parseInt(val)];
        }

        val = cfg.getParamValue("posType");

        if (val != null) {
            positionType = ClockPositionType.values()[Integer.parseInt(val)];
        }

        val = cfg.getParamValue("posX");

        if (val != null) {
            positionX = Integer.parseInt(val);
        }

        val = cfg.getParamValue("posY");

        if (val != null) {
            positionY = Integer.parseInt(val);
        }

        val = cfg.getParamValue("rotation");

        if (val != null) {
            rotation = Integer.parseInt(val);
        }

        // Pushes the loaded values into the settings panel once, after all fields are set.
        settingsPanel.updateControls(this);
    }

    @Override
    public void saveStyle(Group style) {
        style.addParam("analog", Boolean.toString(isAnalog));
        style.addParam("size", Float.toString(size));
        style.addParam("fgColor", Integer.toString(fgColor));
        style.addParam("bgColor", Integer.toString(bgColor));

        style.addParam("ampm", Boolean.toString(showAmPm));

        style.addParam("pos", Integer.toString(position.ordinal()));
        style.addParam("posType", Integer.toString(positionType.ordinal()));
        style.addParam("posX", Integer.toString(positionX));
        style.addParam("posY", Integer.toString(positionY));
        style.addParam("rotation", Integer.toString(rotation));
    }

    @Override
    public void loadStyle(Group style) {
        isAnalog = style.getBooleanParamValue("analog", isAnalog);
        size = style.getFloatParamValue("size", size);
        fgColor = style.getIntParamValue("fgColor", fgColor);
        bgColor = style.getIntParamValue("bgColor", bgColor);
        showAmPm = style.getBooleanParamValue("ampm", showAmPm);

        position = ClockPosition.values()[style.getIntParamValue("pos", position.ordinal())];
        positionType = ClockPositionType.values()[style.getIntParamValue("posType", positionType.ordinal())];
        positionX = style.getIntParamValue("posX", positionX);
        positionY = style.getIntParamValue("posY", positionY);
        rotation = style.getIntParamValue("rotation", rotation);
        ampmFont = null;
        timeFont = null;
    }

    /**
     * Wrapper handed to scripts; it forwards to the outer setters, so redraw and panel updates
     * happen there.
     */
    public class ClockScripting extends ScriptOverlay {

        public ClockScripting(final ScriptContext context) {
            super(ClockOverlay.this, context);
        }

        public void setFgColor(long color) {
            // Keeps the low 32 bits, and a colour with zero alpha is treated as opaque, e.g.
            // 0x00FF0000 becomes 0xFFFF0000, so a fully transparent colour cannot be set this way.
            int c = (int) (0xFFFFFFFFL & color);

            // colors without alpha are made fully opaque
            if ((c & 0xFF000000) == 0) {
                c = c | 0xFF000000;
            }

            ClockOverlay.this.setFgColor(c);
        }

        public long getFgColor() {
            // The int is sign-extended, so opaque colours such as 0xFFC8C8C8 come back as negative
            // longs.
            return ClockOverlay.this.fgColor;
        }

        public void setBgColor(long color) {
            int c = (int) (0xFFFFFFFFL & color);

            if ((c & 0xFF000000) == 0) {
                c = c | 0xFF000000;
            }

            ClockOverlay.this.setBgColor(c);
        }

        public long getBgColor() {
            return ClockOverlay.this.bgColor;
        }

        public void setAnalog(boolean analog) {
            ClockOverlay.this.setAnalog(analog);
        }

        public boolean isAnalog() {
            return ClockOverlay.this.isAnalog();
        }

        public void setShowAmPm(boolean flag) {
            ClockOverlay.this.setShowAmPm(flag);
        }

        public boolean isShowAmPm() {
            return ClockOverlay.this.isShowAmPm();
        }

        /**
         * Fractions are truncated toward zero. The redraw is requested even when the overlay is
         * inactive, and the settings panel is not updated.
         */
        public void setOffset(double offsetX, double offsetY) {
            ClockOverlay.this.offsetX = (int) offsetX;
            ClockOverlay.this.offsetY = (int) offsetY;

            ClockOverlay.this.model.requestRedraw();
        }
    }
}
