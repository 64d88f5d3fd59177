/*
 * Collects a layer's symbol and label properties and uses them to turn each added point into a
 * record of a StaticVisCache. Each property setter creates a provider that derives that value per
 * point from the attributes. When the property type is not FIXED, the setter turns on the matching
 * settings flag so the value is stored in every record; fixed values go into the settings defaults
 * instead. The settings and cache are created on the first add, so every setter must be called
 * before it. Points get indices 0, 1, 2 and so on in the order they are added.
 */
package com.welrania.via.layers.households.visCache;

import com.welrania.utils.data.Id;
import com.welrania.via.app.preferences.Preferences;
import com.welrania.via.data.attributes.Attribute;
import com.welrania.via.data.attributes.AttributesManager;
import com.welrania.via.data.symbols.painters.SymbolPainter;
import com.welrania.via.gui.setupdialog.group.ColorGroup;
import com.welrania.via.gui.setupdialog.group.FloatGroup;
import com.welrania.via.gui.setupdialog.group.LabelGroup;
import com.welrania.via.gui.setupdialog.group.OptionGroup;
import com.welrania.via.gui.setupdialog.group.SelectorGroup;
import com.welrania.via.gui.setupdialog.panels.text.LabelPosition;
import com.welrania.via.gui.setupdialog.providers.LabelProvider;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.utils.colors.ColorUtils;

public class StaticVisCacheBuilder {

    /**
     * Stays null until the first add creates it, so get returns null before then.
     */
    private StaticVisCache cache;
    private int size;
    private AbstractLayer.Extent extent;
    /**
     * Next point index; it must stay below size, the number of slots the cache allocates for
     * record offsets.
     */
    private int index = 0;
    /**
     * A single scratch point is reused for every add. Fields that an add does not set keep the
     * previous point's values, but write only stores the fields whose flags are on.
     */
    private VisPoint pt;
    private final Preferences.KnownCrs targetCrs;
    private final long version;

    // common props
    private VisCacheSettings settings;
    private VisCacheSettings.SettingsBuilder settingsBuilder;
    private AttributesManager<?> attributes;

    // symbol and label props
    private SymbolPainter defaultPainter;
    private OptionProvider<SymbolPainter> symbolOptionProvider;
    private FloatProvider symbolSizeProvider;
    private ColorProvider symbolColorProvider;
    private FloatProvider symbolTransparencyProvider;
    private FloatProvider symbolRotationProvider;
    private ColorProvider labelColorProvider;
    private FloatProvider labelTransparencyProvider;
    private FloatProvider labelSizeProvider;
    private OptionProvider<LabelPosition> labelPositionProvider;
    private LabelProvider labelProvider;

    StaticVisCacheBuilder(int size, AbstractLayer.Extent extent, AttributesManager<?> attributes,
            Preferences.KnownCrs targetCrs, long version) {
        this.size = size;
        this.extent = extent;
        this.attributes = attributes;
        this.settingsBuilder = new VisCacheSettings.SettingsBuilder();
        this.targetCrs = targetCrs;
        this.version = version;
    }

    /**
     * The fixed option becomes the default painter even when the type is not FIXED; getCache
     * registers it before any per-point painter.
     */
    public void setSymbolOption(OptionGroup<SymbolPainter> props) {
        this.symbolOptionProvider = new OptionProvider<>(props, (AttributesManager<? extends Attribute>) this.attributes);
        this.defaultPainter = props.optionFixed.get();
        if (props.type != SelectorGroup.PropertyType.FIXED) {
            this.settingsBuilder.setHasPainter(true);
        }
    }

    public void setSymbolSize(FloatGroup props) {
        this.symbolSizeProvider = new FloatProvider(props, (AttributesManager<? extends Attribute>) this.attributes);
        if (props.type != SelectorGroup.PropertyType.FIXED) {
            this.settingsBuilder.setHasSize(true);
        }
        this.settingsBuilder.setDefaultSymbolSize(props.floatFixed);
    }

    public void setSymbolColor(ColorGroup props) {
        this.symbolColorProvider = new ColorProvider(props, (AttributesManager<? extends Attribute>) this.attributes);
        if (props.type != SelectorGroup.PropertyType.FIXED) {
            this.settingsBuilder.setHasColor(true);
        }
        this.settingsBuilder.setDefaultSymbolColor(props.colorFixed);
    }

    /**
     * Transparency is folded into the stored color int, so a non-fixed transparency turns on color
     * storage, just as a non-fixed color does.
     */
    public void setSymbolTransparency(FloatGroup props) {
        this.symbolTransparencyProvider = new FloatProvider(props, (AttributesManager<? extends Attribute>) attributes);
        if (props.type != SelectorGroup.PropertyType.FIXED) {
            this.settingsBuilder.setHasColor(true);
        }
        this.settingsBuilder.setDefaultSymbolTransparency(props.floatFixed);
    }

    public void setSymbolRotation(FloatGroup props) {
        this.symbolRotationProvider = new FloatProvider(props, (AttributesManager<? extends Attribute>) this.attributes);
        if (props.type != SelectorGroup.PropertyType.FIXED) {
            this.settingsBuilder.setHasRotation(true);
        }
        this.settingsBuilder.setDefaultSymbolRotation(props.floatFixed);
    }

    public void setHasLabels(boolean value) {
        this.settingsBuilder.setHasLabel(value);
    }

    public void setLabelColor(ColorGroup props) {
        this.labelColorProvider = new ColorProvider(props, (AttributesManager<? extends Attribute>) this.attributes);
        if (props.type != SelectorGroup.PropertyType.FIXED) {
            this.settingsBuilder.setHasLabelColor(true);
        }
        this.settingsBuilder.setDefaultLabelColor(props.colorFixed);
    }

    /**
     * Unlike the other setters, this one also turns on label color storage for a fixed non-zero
     * transparency, because the default label color is stored without any transparency. For
     * example, a fixed value of 0.5 makes add store each label color with 0.5 applied.
     */
    public void setLabelTransparency(FloatGroup props) {
        this.labelTransparencyProvider = new FloatProvider(props, (AttributesManager<? extends Attribute>) this.attributes);
        if (props.type != SelectorGroup.PropertyType.FIXED || props.floatFixed != 0) {
            this.settingsBuilder.setHasLabelColor(true);
        }
    }

    /**
     * Here the background flag is on exactly when the type is FIXED; add then copies the default
     * background color into each point.
     */
    public void setLabelBackground(ColorGroup props) {
        this.settingsBuilder.setHasLabelBackground(props.type == SelectorGroup.PropertyType.FIXED);
        this.settingsBuilder.setDefaultLabelBackgroundColor(props.colorFixed);
    }

    public void setLabelSize(FloatGroup props) {
        this.labelSizeProvider = new FloatProvider(props, (AttributesManager<? extends Attribute>) this.attributes);
        if (props.type != SelectorGroup.PropertyType.FIXED) {
            this.settingsBuilder.setHasLabelSize(true);
        }
        this.settingsBuilder.setDefaultLabelSize(props.floatFixed);
    }

    public void setLabelPosition(OptionGroup<LabelPosition> props) {
        this.labelPositionProvider = new OptionProvider<>(props, (AttributesManager<? extends Attribute>) this.attributes);
        if (props.type != SelectorGroup.PropertyType.FIXED) {
            this.settingsBuilder.setHasLabelPosition(true);
        }
        this.settingsBuilder.setDefaultLabelPosition(props.optionFixed.get());
    }

    /**
     * Only sets up the provider; whether labels are stored is decided separately by setHasLabels.
     */
    public void setLabel(LabelGroup props) {
        this.labelProvider = new LabelProvider(props, (AttributesManager) this.attributes);
    }

    public StaticVisCache get() {
        return this.cache;
    }

    /**
     * Settings are frozen here on the first call, so setter calls made after the first add no
     * longer change the flags or defaults.
     */
    private StaticVisCache getCache() {
        if (this.cache == null) {
            settings = settingsBuilder.get();
            cache = new StaticVisCache(size, settings, extent, targetCrs, version);
            // Registers the default painter before any point's painter, so it comes first in the
            // enumerator; setDefaults in the cache reads the painter at index 0.
            cache.painters.get(defaultPainter);
            pt = new VisPoint(settings);
        }
        return cache;
    }

    /**
     * Every property is evaluated at time 0. Each optional property is computed only when its flag
     * is on and its provider is set. The symbol color is computed for every point, so
     * setSymbolColor must be called before any add.
     */
    public void add(Id id, double x, double y) {
        StaticVisCache cache = getCache();
        pt.id = id;
        pt.x = (float) x;
        pt.y = (float) y;
        // Registers the id in the cache's id enumerator; the record stores only the resulting
        // index.
        pt.idIndex = this.cache.ids.get(pt.id);
        if (settings.hasPainter && symbolOptionProvider != null) {
            pt.painter = this.symbolOptionProvider.getOption(pt, 0f).get();
            pt.painterIndex = cache.painters.get(pt.painter);
        }
        if (settings.hasSize && symbolSizeProvider != null) {
            pt.size = this.symbolSizeProvider.getFloat(pt, 0);
        }
        pt.color = this.symbolColorProvider.getColor(pt, 0);
        if (symbolTransparencyProvider != null) {
            // Applies the transparency to the computed color, so a single int carries both the
            // color and its transparency.
            pt.color = ColorUtils.applyTransparency(pt.color, symbolTransparencyProvider.getFloat(pt, 0));

        }
        if (settings.hasRotation && symbolRotationProvider != null) {
            pt.rotation = this.symbolRotationProvider.getFloat(pt, 0);
        }
        if (settings.hasLabel && labelProvider != null){
            // The label text is turned into an index in cache.labels, and only that index goes
            // into the record.
            pt.labelIndex = cache.labels.get(this.labelProvider.get(pt.id, 0));
        } 
        if (settings.hasLabelColor && labelColorProvider != null) {
            pt.labelColor = this.labelColorProvider.getColor(pt, 0);
            if (labelTransparencyProvider != null) {
                pt.labelColor = ColorUtils.applyTransparency(pt.labelColor, labelTransparencyProvider.getFloat(pt, 0));
            }
        }
        if (settings.hasLabelBackgroundColor) {
            pt.labelBackgroundColor = settings.defaultLabelBackgroundColor;
        }
        if (settings.hasLabelSize && labelSizeProvider != null) {
            pt.labelSize = this.labelSizeProvider.getFloat(pt, 0);
        }
        if (settings.hasLabelPosition && labelPositionProvider != null) {
            pt.labelPosition = this.labelPositionProvider.getOption(pt, 0).get();
        }
        // The point is written under the current index before the index is incremented, so the
        // first point goes to slot 0.
        cache.add(index, pt);
        index++;
    }
}
