/*
 * A thin script-facing wrapper that passes each export or import call, with its filename, to the
 * MetaDataManager that the model registry held when this object was built.
 */
package com.welrania.via.extensions.scripting.app;

import com.welrania.via.ViaModel;
import com.welrania.via.extensions.metaDataManager.MetaDataManager;

public class ScriptMetaData {
    private final MetaDataManager metadata;

    public ScriptMetaData(ViaModel model) {
        // Looked up only once, so a manager registered later is never used.
        this.metadata = model.registry().find(MetaDataManager.class);
    }

    public void exportAll(String filename) {
        this.metadata.exportAll(filename);
    }

    public void exportStyles(String filename) {
        this.metadata.exportAllStyles(filename);
    }

    public void exportGlobalStyles(String filename) {
        this.metadata.exportGlobalStyles(filename);
    }

    public void exportViews(String filename) {
        this.metadata.exportAllViews(filename);
    }

    public void importAll(String filename) {
        this.metadata.importAll(filename);
    }

    public void importStyles(String filename) {
        this.metadata.importAllStyles(filename);
    }

    public void importViews(String filename) {
        this.metadata.importAllViews(filename);
    }
}
