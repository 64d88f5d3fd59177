/*
 * Exposes the Via model to scripts: it creates and looks up datasets, layers, overlays, analyses
 * and queries, moves the time model, opens and saves model files, and writes screenshots and PDFs.
 * Most calls start with checkForInterrupt, so once the script thread is interrupted, its next call
 * ends the script with a RuntimeException. Analysis factories and queries are mirrored into maps
 * keyed by identifier; registry listeners keep them current after the maps are seeded at
 * construction. Layer factories, in contrast, are searched in the registry on each call. Unknown
 * layer types, analyses and overlays are reported on context.out and answered with null rather
 * than thrown.
 */
package com.welrania.via.extensions.scripting.app;

import com.welrania.utils.data.Time;
import com.welrania.utils.registry.RegistryChangeEvent;
import com.welrania.utils.registry.RegistryListener;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaModelImpl;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.FileBasedDataSetCreator;
import com.welrania.via.data.scenario.ScenarioDataset;
import com.welrania.via.gui.ViaFileChooser;
import com.welrania.via.io.ViaFileImpl;
import com.welrania.via.layers.AbstractLayer;
import com.welrania.via.layers.Layer;
import com.welrania.via.layers.LayerFactory;
import com.welrania.via.overlays.Overlay;
import com.welrania.via.scripting.ScriptAnalysis;
import com.welrania.via.scripting.ScriptAnalysisFactory;
import com.welrania.via.scripting.ScriptContext;
import com.welrania.via.scripting.ScriptDataset;
import com.welrania.via.scripting.ScriptLayer;
import com.welrania.via.scripting.ScriptOverlay;
import com.welrania.via.scripting.ScriptQuery;
import com.welrania.via.scripting.ScriptUtils;
import com.welrania.via.tools.PdfExport;
import com.welrania.via.tools.ScreenshotRecorder;
import com.welrania.via.tools.views.ViewsTool;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ScriptAppImpl implements ScriptApp {
    private final ViaModel model;
    protected final ScriptContext context;
    private final ScriptView view;
    private final ScriptAgents agents;
    private final ScriptParameters parameters;
    private final ScriptMetaData metadata;
    /**
     * Keyed by factory identifier and filled by the constructor and its registry listener; a
     * factory with an identifier already present replaces the earlier one.
     */
    private final Map<String, ScriptAnalysisFactory> analysisFactories = new ConcurrentHashMap<>();
    /**
     * Filled and updated the same way as analysisFactories, keyed by query identifier.
     */
    private final Map<String, ScriptQuery> queries = new ConcurrentHashMap<>();
    /**
     * One recorder is shared by the view, getRecorder and saveScreenshot, so they all see the same
     * recording state.
     */
    private final Recorder recorder;

    public ScriptAppImpl(ViaModel model, ScriptContext context) {
        this.model = model;
        this.context = context;

        // Built before the view because the view takes it as a constructor argument.
        this.recorder = new Recorder(this.model);
        this.view = new ScriptView(this.model, recorder);
        // Assumes a ScenarioDataset is already registered in the data manager; the
        // getScenario call fails at construction otherwise.
        this.agents = new ScriptAgents(this.model, model.getDataManager().getDataSet(ScenarioDataset.class).getScenario());
        this.parameters = new ScriptParameters(context);
        this.metadata = new ScriptMetaData(this.model);

        // An event that adds objects puts each one by identifier, and any other event removes each
        // one by identifier; the cast relies on the listener being registered for
        // ScriptAnalysisFactory only.
        this.model.registry().addRegistryListener(new RegistryListener() {
            @Override
            public void registryChanged(RegistryChangeEvent event) {
                if (event.objectsAreAdded()) {
                    for (Object o : event.getChangedObjects()) {
                        ScriptAnalysisFactory f = (ScriptAnalysisFactory) o;
                        analysisFactories.put(f.getIdentifier(), f);
                    }
                } else {
                    for (Object o : event.getChangedObjects()) {
                        ScriptAnalysisFactory f = (ScriptAnalysisFactory) o;
                        analysisFactories.remove(f.getIdentifier());
                    }
                }
            }
        }, ScriptAnalysisFactory.class);
        // The listener is added before the registry is read, so a factory registered between the
        // two steps is still picked up; a factory seen by both only overwrites its own key.
        for (ScriptAnalysisFactory f : this.model.registry().findAll(ScriptAnalysisFactory.class)) {
            this.analysisFactories.put(f.getIdentifier(), f);
        }

        this.model.registry().addRegistryListener(new RegistryListener() {
            @Override
            public void registryChanged(RegistryChangeEvent event) {
                if (event.objectsAreAdded()) {
                    for (Object o : event.getChangedObjects()) {
                        ScriptQuery q = (ScriptQuery) o;
                        queries.put(q.getIdentifier(), q);
                    }
                } else {
                    for (Object o : event.getChangedObjects()) {
                        ScriptQuery q = (ScriptQuery) o;
                        queries.remove(q.getIdentifier());
                    }
                }
            }
        }, ScriptQuery.class);
        // Seeded after the listener is added, in the same order as the analysis factories above.
        for (ScriptQuery q : this.model.registry().findAll(ScriptQuery.class)) {
            this.queries.put(q.getIdentifier(), q);
        }
    }

    @Override
    public ScriptDataset createDataset(String filename) {
        checkForInterrupt();
        // When the creator returns null, nothing is added to the model and the script receives
        // null.
        Dataset ds = FileBasedDataSetCreator.createDataSetFromFilename(model, filename);
        if (ds != null) {
            // The dataset joins the model before it is loaded, and the script gets its scripting
            // wrapper rather than the dataset itself.
            model.addDataSource(ds, false);
            ds.load();
            return ds.getScriptingDataset(context);
        }
        return null;
    }

    @Override
    public ScriptDataset getDataset(String name) {
        checkForInterrupt();
        // The first dataset whose name matches exactly, with case counting, wins; no match gives
        // null with no message, and a null name throws NullPointerException.
        for (Dataset ds : model.getDataSources()) {
            if (name.equals(ds.getName()))
                return ds.getScriptingDataset(context);
        }
        return null;
    }

    @Override
    public ScriptLayer createLayer(String layerType, ScriptDataset ... datasets) {
        checkForInterrupt();
        LayerFactory factory = getLayerFactory(layerType);
        if (factory == null) {
            context.out.writeln("Layer of type \"" + layerType + "\" is not known.");
            return null;
        }

        // A LinkedHashSet keeps the argument order, so earlier datasets are tried first. It also
        // drops repeats, so a dataset passed twice can fill at most one slot.
        Set<ScriptDataset> availableDatasets = new LinkedHashSet<>();
        Collections.addAll(availableDatasets, datasets);

        Map<String, Class<? extends Dataset>> reqTemplate = factory.getRequiredDataSets();
        Map<String, Dataset> matchedDatasets = new HashMap<>();
        if (reqTemplate != null) {
            // Slots are visited in the template map's iteration order, and each one greedily takes
            // the first remaining dataset that fits, with no backtracking.
            for (Map.Entry<String, Class<? extends Dataset>> e : reqTemplate.entrySet()) {
                String name = e.getKey();
                Class<? extends Dataset> type = e.getValue();

                ScriptDataset dsToRemove = null;
                for (ScriptDataset ds : availableDatasets) {
                    // The check runs on the unwrapped dataset's runtime class, so a subclass of
                    // the slot type also fits.
                    if (type.isAssignableFrom(ScriptUtils.unwrap(ds).getClass())) {
                        matchedDatasets.put(name, ScriptUtils.unwrap(ds));
                        dsToRemove = ds;
                        break;
                    }
                }
                // Removed after the inner loop, not inside it, so the set is not changed while it
                // is being iterated; a used dataset then cannot fill a second slot.
                if (dsToRemove != null)
                    availableDatasets.remove(dsToRemove);
            }
        }
        // A null template means the factory requires nothing. Example: two required slots with
        // only one matching dataset passed gives sizes 2 and 1, so the slot names are printed and
        // no layer is made.
        if (reqTemplate != null && reqTemplate.size() != matchedDatasets.size()) {
            context.out.writeln("Not all required datasets founds for layer of type \"" + layerType + "\":");
            context.out.write("Required datasets: ");
            boolean isFirst = true;
            for (String type : reqTemplate.keySet()) {
                if (!isFirst)
                    context.out.write(", ");
                isFirst = false;
                context.out.write(type);
            }
            context.out.writeln();
            return null;
        }

        // Optional slots are filled the same way from the datasets left over after the required
        // ones; an unfilled optional slot is simply missing from the map, and any datasets still
        // left are ignored.
        Map<String, Class<? extends Dataset>> optTemplate = factory.getOptionalDataSets();
        if (optTemplate != null) {
            for (Map.Entry<String, Class<? extends Dataset>> e : optTemplate.entrySet()) {
                String name = e.getKey();
                Class<? extends Dataset> type = e.getValue();

                ScriptDataset dsToRemove = null;
                for (ScriptDataset ds : availableDatasets) {
                    if (type.isAssignableFrom(ScriptUtils.unwrap(ds).getClass())) {
                        matchedDatasets.put(name, ScriptUtils.unwrap(ds));
                        dsToRemove = ds;
                        break;
                    }
                }
                if (dsToRemove != null)
                    availableDatasets.remove(dsToRemove);
            }
        }

        // The layer is added to the model before its scripting wrapper is returned.
        AbstractLayer layer = factory.createLayer(matchedDatasets);
        model.addLayer(layer);
        return layer.getScriptingLayer(context);
    }

    private LayerFactory getLayerFactory(String key) {
        checkForInterrupt();
        // A linear search through every registered LayerFactory; the first one whose key matches
        // exactly, with case counting, is used.
        for (LayerFactory f : model.registry().findAll(LayerFactory.class)) {
            if (key.equals(f.getKey()))
                return f;
        }
        return null;
    }

    @Override
    public ScriptLayer getLayer(String name) {
        checkForInterrupt();
        // Same exact, case-sensitive first-match rule as getDataset, and likewise null with no
        // message when nothing matches.
        for (Layer layer : model.getLayers()) {
            if (name.equals(layer.getName()))
                return layer.getScriptingLayer(context);
        }
        return null;
    }

    @Override
    public void removeLayer(ScriptLayer layer) {
        // The scripting layer is unwrapped to the model layer, and removal goes through
        // ViaModelImpl, as it also does in removeAllLayers and open.
        checkForInterrupt();
        ((ViaModelImpl) model).removeLayer(ScriptUtils.unwrap(layer));
    }

    public void removeAllLayers() {
        ((ViaModelImpl) model).removeAllLayers();
    }

    @Override
    public ScriptAnalysis createAnalysis(String name, Map<String, Object> parameters) {
        checkForInterrupt();
        // Looked up in the mirrored map, so only factories currently in the registry are found;
        // the parameters map and the context go to the factory unchanged.
        ScriptAnalysisFactory factory = analysisFactories.get(name);
        if (factory == null) {
            context.out.writeln("Analysis " + name + " is not known!");
            return null;
        }
        return factory.createAnalysis(parameters, context);
    }

    @Override
    public ScriptQuery getQuery(String name) {
        checkForInterrupt();
        // Unlike createAnalysis, an unknown name gives null with no message.
        return queries.get(name);
    }

    @Override
    public ScriptOverlay getOverlay(String name) {
        checkForInterrupt();
        for (Overlay o : model.getOverlays()) {
            // Unlike the dataset and layer lookups, overlay names match without regard to case, so
            // "Grid" finds an overlay named "grid".
            if (name.equalsIgnoreCase(o.getName()))
                return o.getScriptingOverlay(context);
        }
        context.out.writeln("Overlay with name " + name + " does not exist!");
        return null;
    }

    @Override
    public ScriptView getView() {
        checkForInterrupt();
        return view;
    }

    @Override
    public void setTime(double seconds) {
        checkForInterrupt();
        // The seconds are narrowed to float. Near one day the step between floats is 0.0078125 s,
        // so 86400.1 becomes 86400.1015625.
        model.timeModel().jumpToTime((float) seconds);
    }

    @Override
    public double getTime() {
        checkForInterrupt();
        return model.timeModel().getCurrentTime();
    }

    @Override
    public void setTime(String time) {
        checkForInterrupt();
        // The string is parsed by Time.parseTime and narrowed to float, as in the double overload.
        model.timeModel().jumpToTime(Time.parseTime(time).floatValue());
    }

    @Override
    public String getTimeHHMMSS() {
        checkForInterrupt();
        return Time.writeTime(model.timeModel().getCurrentTime());
    }

    @Override
    public void setTimeIncrement(double increment) {
        checkForInterrupt();
        // Narrowed to float like the time itself.
        model.timeModel().setTimeIncrement((float) increment);
    }

    @Override
    public double getTimeIncrement() {
        checkForInterrupt();
        return model.timeModel().getTimeIncrement();
    }

    @Override
    public Recorder getRecorder() {
        checkForInterrupt();
        return recorder;
    }

    @Override
    public ScriptMetaData metadata() {
        return metadata;
    }

    @Override
    public void open(String filename) {
        checkForInterrupt();
        ((ViaModelImpl) model).removeAllLayers();
        // A copy is iterated because removeDataSource changes the model's own collection of data
        // sources.
        List<Dataset> sources = new ArrayList<>(model.getDataSources());
        for (Dataset ds : sources) {
            ((ViaModelImpl) model).removeDataSource(ds);
        }

        ViewsTool views = model.registry().find(ViewsTool.class);
        if (views != null)
            views.removeAllViews();

        try {
            // join blocks until loading finishes, so the script's next command sees the loaded
            // model.
            new ViaFileImpl(filename, null).loadModel(model).join();
        } catch (IOException e) {
            // After a read error the model stays emptied and the script carries on.
            context.out.writeln("Problem loading file " + filename + ": " + e.getMessage());
        } catch (InterruptedException e) {
            context.out.writeln("Got interrupted while opening file: " + e.getMessage());
            // The interrupt flag is set again so that code further up still sees the interrupt;
            // the exception then ends the script.
            Thread.currentThread().interrupt();
            throw new RuntimeException("got interrupted.");
        }
    }

    @Override
    public void saveAs(String filename) {
        checkForInterrupt();
        try {
            // Blocks until the save completes, in the same way open blocks on loading.
            new ViaFileImpl(filename, null).saveModel(model).join();
        } catch (InterruptedException e) {
            context.out.writeln("Got interrupted while saving file: " + e.getMessage());
            // Restores the flag before ending the script, as open does.
            Thread.currentThread().interrupt();
            throw new RuntimeException("got interrupted.");
        }
    }

    @Override
    public void saveScreenshot(String filename) {
        checkForInterrupt();
        // Without a registered ScreenshotRecorder the call does nothing and reports nothing.
        ScreenshotRecorder pngRecorder = model.registry().find(ScreenshotRecorder.class);
        if (pngRecorder != null) {
            // Screen recording wraps the single frame so the screenshot recorder receives exactly
            // one frame before recording stops. A recording the script runs is left to it, as
            // ScriptView.flyTo leaves it.
            boolean recording = recorder.isRecording();
            if (!recording) recorder.startScreenRecording();
            pngRecorder.saveSingleFrame(filename);
            recorder.recordNFrames(1);
            if (!recording) recorder.stopRecording();
        }
    }

    @Override
    public void savePDF(String filename) {
        checkForInterrupt();
        PdfExport pdf = model.registry().find(PdfExport.class);
        // Without a registered PdfExport nothing is written and nothing is reported.
        if (pdf != null)
            pdf.doRecord(filename);
    }

    @Override
    public void sleep(long milliseconds) {
        checkForInterrupt();
        try {
            // sleep is static, so this pauses the calling script thread.
            Thread.currentThread().sleep(milliseconds);
        } catch (InterruptedException e) {
            // An interrupt during sleep ends the script as checkForInterrupt does.
            throw new RuntimeException("got interrupted.");
        }
    }

    @Override
    public ScriptAgents getAgents() {
        return agents;
    }

    @Override
    public String selectDirectory() {
        // Opens a chooser dialog starting at the last directory remembered under
        // "scriptSelectDir"; cancelling leaves the stored path unchanged and returns null.
        ViaFileChooser chooser = new ViaFileChooser();
        String recentPath = model.getPreferences().getRecentPath("scriptSelectDir");
        if (recentPath != null)
            chooser.setInitialDirectory(recentPath);
        File file = chooser.selectDirectory();
        if (file != null) {
            String path = file.getAbsolutePath();
            // The chosen absolute path is stored, so the next call opens there.
            model.getPreferences().setRecentPath("scriptSelectDir", path);
            return path;
        }
        return null;
    }

    @Override
    public ScriptParameters getParameters() {
        return this.parameters;
    }

    @Override
    public String selectFile() {
        // Works like selectDirectory but keeps its own key, "scriptSelectFile", so file and
        // directory choices are remembered separately; the stored file path is later given as the
        // initial directory.
        ViaFileChooser chooser = new ViaFileChooser();
        String recentPath = model.getPreferences().getRecentPath("scriptSelectFile");
        if (recentPath != null)
            chooser.setInitialDirectory(recentPath);
        File file = chooser.openFile();
        if (file != null) {
            String path = file.getAbsolutePath();
            model.getPreferences().setRecentPath("scriptSelectFile", path);
            return path;
        }
        return null;
    }

    @Override
    public void quit() {
        // Without a mainApp in the context nothing quits; only a message is written.
        if (this.context.mainApp != null)
            this.context.mainApp.quit();
        else
            context.out.writeln("In an automated script, the application would now close.");
    }

    @Override
    public void help() {
        context.out.writeln("Available commands:");
        context.out.writeln(" - createDataset(filename)");
        context.out.writeln("   creates a dataset based on the specified file and loads it");
        context.out.writeln(" - getDataset(name)");
        context.out.writeln("   returns the dataset with the specified name");
        context.out.writeln(" - createLayer(type, datasets)");
        context.out.writeln("   creates a new layer of the specified type with the given datasets.");
        context.out.writeln("   The following layer types are currently supported:");
        // Layer types and their required and optional slot names are read live from the registry,
        // so the list shows the factories registered at the time of the call.
        for (LayerFactory factory : model.registry().findAll(LayerFactory.class)) {
            context.out.writeln("    - " + factory.getKey());

            Map<String, Class<? extends Dataset>> ds = factory.getRequiredDataSets();
            if (ds != null && !ds.isEmpty()) {
                context.out.write("      Requires datasets: ");
                boolean isFirst = true;
                for (String str : ds.keySet()) {
                    if (!isFirst)
                        context.out.write(", ");
                    isFirst = false;
                    context.out.write(str);
                }
                context.out.writeln();
            }
            ds = factory.getOptionalDataSets();
            if (ds != null && !ds.isEmpty()) {
                context.out.write("      Can optionally use:");
                boolean isFirst = true;
                for (String str : ds.keySet()) {
                    if (!isFirst)
                        context.out.write(", ");
                    isFirst = false;
                    context.out.write(str);
                }
                context.out.writeln();
            }
        }
        context.out.writeln(" - getLayer(name)");
        context.out.writeln("   returns the layer with the specified name");
        context.out.writeln(" - getOverlay(name)");
        context.out.writeln("   returns the overlay with the specified name");
        context.out.writeln(" - createAnalysis(name, parameters)");
        context.out.writeln("   creates the specified analysis, given the parameters.");
        context.out.writeln("   supported analyses:");
        // Identifiers are copied and sorted so the output is alphabetical whatever the map's
        // order.
        List<String> analysisIds = new ArrayList<>(analysisFactories.keySet());
        Collections.sort(analysisIds);
        for (String id : analysisIds)
            context.out.writeln("    - " + id);
        context.out.writeln(" - getQuery(name)");
        context.out.writeln("   returns a query object to perform queries of the requested type.");
        context.out.writeln("   supported queries:");
        List<String> queryIds = new ArrayList<>(queries.keySet());
        Collections.sort(queryIds);
        for (String id : queryIds)
            context.out.writeln("    - " + id);
        context.out.writeln(" - getView()");
        context.out.writeln(" - sleep(milliseconds)");
        context.out.writeln("   pauses the script execution for the specified amount of time.");
        context.out.writeln(" - open(filename)");
        context.out.writeln(" - saveAs(filename)");
        context.out.writeln(" - quit()");
        context.out.writeln("   ends the script execution and quits Via.");
        context.out.writeln("   This is not available when running from the Scripting window.");
    }

    private void checkForInterrupt() {
        // isInterrupted does not clear the flag, so each later check throws again until someone
        // clears it.
        if (Thread.currentThread().isInterrupted())
            throw new RuntimeException("got interrupted.");
    }
}
