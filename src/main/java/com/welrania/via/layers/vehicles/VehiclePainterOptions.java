package com.welrania.via.layers.vehicles;

import com.welrania.utils.registry.RegistryChangeEvent;
import com.welrania.utils.registry.RegistryListener;
import com.welrania.via.ViaModel;
import com.welrania.via.io.config.ConfigUtils;
import com.welrania.via.mapping.option.Option;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.Icon;

/**
 * Contains the options for all VehiclePainters
 */
public class VehiclePainterOptions {

    /**
     * The version of the options
     */
    private static AtomicLong version = new AtomicLong(0);

    /**
     * Map from a SymbolPainter to its option
     */
    private static final Map<VehiclePainter, Option<VehiclePainter>>
        optionMapping = new HashMap<>();

    /**
     * The default list of options
     */
    private static final List<Option<VehiclePainter>>
        options = new CopyOnWriteArrayList<>();

    /**
     * The finder for {@link VehiclePainter}
     */
    private static final ConfigUtils.OptionFinder<VehiclePainter> optionFinder = identifier -> {

        // The lookup is linear and returns the first painter with a matching identifier, so
        // duplicate identifiers shadow each other.
        for (Option<VehiclePainter> option : options)
        {
            // getIdentifier must not return null, or equals throws here.
            if (option.get().getIdentifier().equals(identifier))
            {
                return option;
            }
        }
        // An unknown identifier falls back to the default. This is null when no painter was
        // registered at init.
        return VehiclePainterOptions.defaultPainter;
    };

    /**
     * The identifier for {@link VehiclePainter}
     */
    private static final ConfigUtils.OptionIdentifier<VehiclePainter> optionIdentifier = option ->
        option.get().getIdentifier();

    /**
     * The default {@link VehiclePainter}
     */
    private static Option<VehiclePainter> defaultPainter = null;

    /**
     * Initializes the {@link VehiclePainterOptions}
     *
     * @param model The model
     */
    public static void init(ViaModel model)
    {
        for (VehiclePainter vehiclePainter :
            model.registry().findAll(VehiclePainter.class))
        {
            SymbolOption opt = new SymbolOption(vehiclePainter);
            optionMapping.put(vehiclePainter, opt);
            options.add(opt);
        }
        // The first registered painter becomes the default. Painters added later by the listener
        // never replace it, even when the default is removed.
        if (!options.isEmpty())
        {
            defaultPainter = options.get(0);
        }
        // The version is bumped on every change so callers can detect that the option list must be
        // reloaded.
        version.incrementAndGet();

        model.registry().addRegistryListener(new RegistryListener()
        {
            @Override
            public void registryChanged(RegistryChangeEvent event)
            {
                // Every changed object is cast to VehiclePainter, which relies on the listener
                // being registered for VehiclePainter.class only.
                if (event.objectsAreAdded())
                {
                    for (Object o: event.getChangedObjects())
                    {
                        VehiclePainter vehiclePainter = (VehiclePainter) o;
                        SymbolOption opt = new SymbolOption(vehiclePainter);
                        options.add(opt);
                        optionMapping.put(vehiclePainter, opt);
                    }
                }
                else
                {
                    for (Object o: event.getChangedObjects())
                    {
                        VehiclePainter vehiclePainter = (VehiclePainter) o;
                        Option<VehiclePainter> opt =
                            optionMapping.get(vehiclePainter);
                        if (opt != null)
                        {
                            // The removed entry stays in optionMapping. Only the visible option
                            // list shrinks.
                            options.remove(opt);
                        }
                    }
                }
                version.incrementAndGet();
            }
        }, VehiclePainter.class);
    }

    /**
     * Returns the version of the options
     *
     * @return The version
     */
    public static long getVersion()
    {
        return version.get();
    }

    /**
     * @return the optionFinder
     */
    static ConfigUtils.OptionFinder<VehiclePainter> getOptionFinder()
    {
        return optionFinder;
    }

    /**
     * @return the optionIdentifier
     */
    public static ConfigUtils.OptionIdentifier<VehiclePainter> getOptionIdentifier()
    {
        return optionIdentifier;
    }

    /**
     * @return All options as a copy-on-write option list
     */
    static Collection<Option<VehiclePainter>> getAllAsOptions()
    {
        // The live copy-on-write list is returned, so callers can iterate it while the listener
        // modifies it, but each iterator sees a snapshot.
        return options;
    }

    /**
     * A simple {@link Option} to hold the {@link VehiclePainter}
     */
    private static class SymbolOption extends Option<VehiclePainter> {

        /**
         * The symbol.
         */
        private final VehiclePainter symbol;

        /**
         * Creates a new SymbolOption with the given symbol and the given
         * name
         *
         * @param symbol The symbol
         */
        SymbolOption(VehiclePainter symbol)
        {
            // The icon and identifier are read once for the superclass, while getIcon and getName
            // below always ask the painter.
            super(symbol.getIcon(),
                symbol.getIdentifier(), symbol);
            this.symbol = symbol;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Icon getIcon()
        {
            return symbol.getIcon();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getName()
        {
            return symbol.getName();
        }

    }

}
