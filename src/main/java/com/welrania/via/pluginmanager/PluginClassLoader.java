/*
 * Loads plugin classes from the files in a directory and its immediate subdirectories. Each file
 * gets its own class loader, and the managing loader also lists every file so that resources can
 * be found across all of them. A class is looked up in the parent first, then in each per-file
 * loader in the order the files were added. A per-file loader that misses asks its siblings, which
 * search only their parent and their own file, so lookups never bounce between plugins.
 */
package com.welrania.via.pluginmanager;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class PluginClassLoader extends URLClassLoader {
    private static final Logger log = Logger.getLogger(PluginClassLoader.class);

    /**
     * One loader per file, in directory-listing order; when two files hold the same class, this
     * order decides which one wins.
     */
    private final ArrayList<SinglePluginClassLoader> loaders = new ArrayList<SinglePluginClassLoader>();

    private static final boolean DEBUG = false;
    
    public PluginClassLoader() {
        super(new URL[0]);
    }

    public void addPluginDirectory(String directory) throws IOException {
        addPluginDirectory(new File(directory));
    }

    public void addPluginDirectory(File directory) throws IOException {
        addJarsInDirectory(directory, true);
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        throw new ClassNotFoundException(name);
    }

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        Class<?> klass = null;

        // parent
        try {
            klass = super.loadClass(name);
        } catch (ClassNotFoundException e) {
        }
        if (klass != null) {
            return klass;
        }

        // every plugin
        for (URLClassLoader cl : loaders) {
            try {
                klass = cl.loadClass(name);
            } catch (ClassNotFoundException e) {
            }
            if (klass != null) {
                return klass;
            }
        }

        // all parents
        return super.loadClass(name);
    }

    /**
     * Calls loadClassSingleOnly so that a sibling never asks the other siblings in turn, which
     * would loop between plugins; returns the first match in list order, or null.
     */
    private Class<?> loadClassFromSiblings(String name, SinglePluginClassLoader child) {
        Class<?> klass = null;
        for (SinglePluginClassLoader cl : loaders) {
            if (cl != child) {
                try {
                    klass = cl.loadClassSingleOnly(name);
                } catch (ClassNotFoundException e) {
                }
                if (klass != null) {
                    return klass;
                }
            }
        }
        return null;
    }

    private void addJarsInDirectory(File dir, boolean inspectSubDiretory)
            throws IOException {
        if (!dir.isDirectory()) {
            throw new IOException(dir.getName() + " must be a directory.");
        }

        for (File file : dir.listFiles()) {
            if (file.isFile() && file.canRead()) {
                URL url = file.toURI().toURL();
                // Any readable file gets a loader, not only jars. The loader's parent is this
                // loader's parent rather than this loader, so it sees other plugins only through
                // loadClassFromSiblings.
                loaders.add(new SinglePluginClassLoader(new URL[] { url }, getParent(), this));
                // Listing the file here as well lets resource lookups on this loader, such as
                // service files, see every plugin.
                super.addURL(url);
            } else if (file.isDirectory() && file.canRead()
                    && inspectSubDiretory) {
                // The recursive call passes false, so scanning stops one level down: plugins/a.jar
                // and plugins/x/b.jar are added, but plugins/x/y/c.jar is not.
                addJarsInDirectory(file, false);
            }
        }
    }

    @SuppressWarnings("unused")
    private static class SinglePluginClassLoader extends URLClassLoader {
        private final PluginClassLoader managingClassLoader;

        public SinglePluginClassLoader(URL[] urls, ClassLoader parent, PluginClassLoader managingClassLoader) {
            super(urls, parent);
            this.managingClassLoader = managingClassLoader;
        }

        @Override
        public Class<?> loadClass(String name) throws ClassNotFoundException {
            Class<?> clz = null;
            try {
                clz = super.loadClass(name);
            } catch (ClassNotFoundException e) {
            }

            // A miss falls back to the other plugin loaders; if they also miss, null is returned
            // rather than an exception.
            if (clz == null) {
                clz = managingClassLoader.loadClassFromSiblings(name, this);
            }
            return clz;
        }

        public Class<?> loadClassSingleOnly(String name) throws ClassNotFoundException {
            return super.loadClass(name);
        }
    }

    /**
     * Logs each lookup before delegating; "not found" is logged when the inherited loadClass
     * returns null.
     */
    @SuppressWarnings("unused")
    private static class LoggingClassLoader extends SinglePluginClassLoader {
        public LoggingClassLoader(URL[] urls, ClassLoader parent, PluginClassLoader managingClassLoader) {
            super(urls, parent, managingClassLoader);
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            log.info("   findClass: " + name + " in " + Arrays.toString(getURLs()));
            return super.findClass(name);
        }

        @Override
        public Class<?> loadClass(String name) throws ClassNotFoundException {
            log.info("   loadClass: " + name + " in " + Arrays.toString(getURLs()));
            Class<?> clz = super.loadClass(name);
            if (clz != null) {
                log.info(" -found " + name + " in " + Arrays.toString(getURLs()));
            } else {
                log.info(" -not found " + name + " in " + Arrays.toString(getURLs()));
            }
            return clz;
        }

        @Override
        public Class<?> loadClassSingleOnly(String name) throws ClassNotFoundException {
            log.info("   loadClassSingleOnly: " + name + " in " + Arrays.toString(getURLs()));
            return super.loadClassSingleOnly(name);
        }
    }
}
