/*
 * Collects plugin implementations from added directories, using one PluginClassLoader for every
 * lookup so that classes and service files in all added files are visible.
 */
package com.welrania.via.pluginmanager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

public class PluginManager {
    private final PluginClassLoader classloader;

    public PluginManager() {
        classloader = new PluginClassLoader();
    }

    public void addPluginDirectory(File dir) throws IOException {
        classloader.addPluginDirectory(dir);
    }

    public <T> List<T> findPlugins(Class<T> pluginType) {
        List<T> plugins = new ArrayList<T>();
        // A fresh ServiceLoader on each call creates new plugin instances each time.
        ServiceLoader<T> pluginLoader = ServiceLoader.load(pluginType, classloader);
        for (T plugin : pluginLoader) {
            plugins.add(plugin);
        }
        return plugins;
    }
}
