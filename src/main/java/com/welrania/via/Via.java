/*
 * Starts the Via desktop application and ties its parts together. main calls runGui, which builds
 * a Via instance, chooses a Swing look and feel and, only if the constructor accepted a main
 * license, calls run() and passes the arguments to magicLoad. The constructor prepares logging,
 * the license key, preferences, licenses, model, viewer and scenario, and on any early exit leaves
 * those final fields null and hasValidLicense false. run() registers dataset creators, layer
 * factories, painters, queries, tools and plugins, then builds the menus and window and starts
 * background initialization. File requests arriving before the window is ready wait in
 * filesToOpen.
 */
package com.welrania.via;

import com.formdev.flatlaf.FlatDarculaLaf;
import com.formdev.flatlaf.FlatIntelliJLaf;
import com.formdev.flatlaf.ui.FlatTitlePaneIcon;
import com.welrania.utils.UncheckedIOException;
import com.welrania.utils.data.IOUtils;
import com.welrania.utils.data.ZipUtils;
import com.welrania.utils.log.LogUtils;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.utils.swing.colors.ColorChooserMenu;
import com.welrania.utils.swing.colors.CustomColors;
import com.welrania.utils.symbols.Symbols;
import com.welrania.utils.xml.FastAbstractXmlParser;
import com.welrania.via.analysis.stuckagents.StuckAgentsAnalysisTool;
import com.welrania.via.animations.AnimationsLayer;
import com.welrania.via.app.MainApp;
import com.welrania.via.app.MainAppImpl;
import com.welrania.via.app.OSHelper;
import com.welrania.via.app.SplashScreen;
import com.welrania.via.app.preferences.ColorsPreferencesPanel;
import com.welrania.via.app.preferences.GeneralPreferencesPanel;
import com.welrania.via.app.preferences.PreferencePanel;
import com.welrania.via.app.preferences.Preferences;
import com.welrania.via.app.preferences.PreferencesDialog;
import com.welrania.via.app.preferences.PreferencesReader;
import com.welrania.via.app.preferences.PreferencesWriter;
import com.welrania.via.app.preferences.UpdatePreferencesPanel;
import com.welrania.via.appevents.AppEvent;
import com.welrania.via.appevents.AppEventListener;
import com.welrania.via.appevents.ShowPrefPanel;
import com.welrania.via.data.CrsLookup;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.EventsDataset;
import com.welrania.via.data.FileBasedDataSetCreator;
import com.welrania.via.data.attributefactories.filebased.FilebasedAttributeFactory;
import com.welrania.via.data.charts.painters.AbsoluteBarChartPainter;
import com.welrania.via.data.charts.painters.AbsoluteStackedBarChartPainter;
import com.welrania.via.data.charts.painters.ChartPainterOptions;
import com.welrania.via.data.charts.painters.NoChartPainter;
import com.welrania.via.data.charts.painters.PieChartPainter;
import com.welrania.via.data.charts.painters.RelativeBarChartPainter;
import com.welrania.via.data.charts.painters.RelativeStackedBarChartPainter;
import com.welrania.via.data.events.MatsimEventsDatasetCreator;
import com.welrania.via.data.facilities.FacilitiesDatasetCreator;
import com.welrania.via.data.households.HouseholdsDatasetCreator;
import com.welrania.via.data.idsets.EditableIdSetFactory;
import com.welrania.via.data.idsets.FileBasedIdSetFactory;
import com.welrania.via.data.idsets.PopulationSampleIdSetFactory;
import com.welrania.via.data.idsets.agentregex.AgentRegexIdSetFactory;
import com.welrania.via.data.idsets.agentregex.VehicleRegexIdSetFactory;
import com.welrania.via.data.network.NetworkDatasetCreator;
import com.welrania.via.data.population.MatsimPopulationDatasetCreator;
import com.welrania.via.data.relations.painters.CurveRelationPainter;
import com.welrania.via.data.relations.painters.NoRelationPainter;
import com.welrania.via.data.relations.painters.RelationPainterOptions;
import com.welrania.via.data.relations.painters.StraightRelationPainter;
import com.welrania.via.data.scenario.AgentsAttributeManager;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.data.scenario.ScenarioDataset;
import com.welrania.via.data.scenario.ScenarioDatasetCreator;
import com.welrania.via.data.symbols.painters.CircleSymbolPainter;
import com.welrania.via.data.symbols.painters.NoSymbolPainter;
import com.welrania.via.data.symbols.painters.SymbolPainterImpl;
import com.welrania.via.data.symbols.painters.SymbolPainterOptions;
import com.welrania.via.data.tableexporter.CsvTableExporterFactory;
import com.welrania.via.data.tableexporter.HtmlTableExporterFactory;
import com.welrania.via.data.tableexporter.TxtTableExporterFactory;
import com.welrania.via.data.tableexporter.XlsTableExporterFactory;
import com.welrania.via.data.tableexporter.XlsxTableExporterFactory;
import com.welrania.via.data.vehicles.VehiclesDatasetCreator;
import com.welrania.via.extensions.ViaExtension;
import com.welrania.via.extensions.emissions.EmissionsPlugin;
import com.welrania.via.extensions.shapeFile.ShapeFileExtension;
import com.welrania.via.extensions.xyPlotter.XyPlotterExtension;
import com.welrania.via.gui.AboutDialog;
import com.welrania.via.gui.FeedbackDialog;
import com.welrania.via.gui.LicenseDatasetCreator;
import com.welrania.via.gui.LicenseDialog;
import com.welrania.via.gui.NewVersionDialog;
import com.welrania.via.gui.ToolsMenuManager;
import com.welrania.via.gui.UpgradeHint;
import com.welrania.via.layers.activities.ActivitiesLayerFactory;
import com.welrania.via.layers.activities.ActivitiesLayerFromPopulationFactory;
import com.welrania.via.layers.background.BackgroundLayer;
import com.welrania.via.layers.facilities.FacilitiesLayerFactory;
import com.welrania.via.layers.facilities.attributes.FacilityAttributeFactory;
import com.welrania.via.layers.facilities.attributes.IntegratedAttributeFactory;
import com.welrania.via.layers.households.HouseholdsLayerFactory;
import com.welrania.via.layers.image.ImageDatasetCreator;
import com.welrania.via.layers.image.ImageLayerFactory;
import com.welrania.via.layers.labels.LabelLayerFactory;
import com.welrania.via.layers.labels.data.LabelDatasetCreator;
import com.welrania.via.layers.linkVolumes.LinkVolumesLayerFactory;
import com.welrania.via.layers.linkVolumesDiff.LinkVolumesDiffLayerFactory;
import com.welrania.via.layers.network.NetworkLayerFactory;
import com.welrania.via.layers.network.NetworkLinkObject;
import com.welrania.via.layers.network.NetworkNodeObject;
import com.welrania.via.layers.network.actions.netExporter.NetworkExportAction;
import com.welrania.via.layers.network.actions.networkMerge.NetworkMergeAction;
import com.welrania.via.layers.network.actions.reduceNet.NetworkCutterAction;
import com.welrania.via.layers.network.linkattributes.IntegratedLinkAttributeFactory;
import com.welrania.via.layers.network.linkattributes.LinkAttributeFactory;
import com.welrania.via.layers.network.linkattributes.aggregatedvehicles.AggregatedVehicleAttributeFactory;
import com.welrania.via.layers.network.linkattributes.changeevents.ChangeEventsAttributeFactory;
import com.welrania.via.layers.network.linkattributes.difference.DifferenceLinkAttributeFactory;
import com.welrania.via.layers.network.linkattributes.dynamic.DynamicLinkAttributeFactory;
import com.welrania.via.layers.network.nodeattributes.IntegratedNodeAttributeFactory;
import com.welrania.via.layers.network.nodeattributes.NodeAttributeFactory;
import com.welrania.via.layers.networkDiff.NetworkDiffLayerFactory;
import com.welrania.via.layers.networkEditor.NetworkEditorLayerFactory;
import com.welrania.via.layers.vehicles.CircleVehiclePainter;
import com.welrania.via.layers.vehicles.EmptyVehiclePainter;
import com.welrania.via.layers.vehicles.SquareVehiclePainter;
import com.welrania.via.layers.vehicles.SymbolVehiclePainter;
import com.welrania.via.layers.vehicles.TriangleVehiclePainter;
import com.welrania.via.layers.vehicles.VehiclePainterOptions;
import com.welrania.via.layers.vehicles.VehiclesLayerFactory;
import com.welrania.via.layers.vehicles.VehiclesLayerFromPopulationFactory;
import com.welrania.via.licenses.License;
import com.welrania.via.licenses.LicenseException;
import com.welrania.via.licenses.LicenseReader;
import com.welrania.via.licenses.PublicKeyUtils;
import com.welrania.via.overlay.CustomText.CustomTextOverlay;
import com.welrania.via.overlay.FpsOverlay;
import com.welrania.via.overlay.LogoOverlay;
import com.welrania.via.overlay.legend.LegendOverlay;
import com.welrania.via.overlay.northarrow.NorthArrowOverlay;
import com.welrania.via.overlay.scalebar.ScalebarOverlay;
import com.welrania.via.overlay.time.ClockOverlay;
import com.welrania.via.pluginmanager.PluginManager;
import com.welrania.via.plugins.LicensedPlugin;
import com.welrania.via.plugins.ViaPlugin;
import com.welrania.via.queries.AgentQueryObject;
import com.welrania.via.queries.CopyIdAction;
import com.welrania.via.queries.QueryObject;
import com.welrania.via.queries.agentPlan.AgentFollowerAction;
import com.welrania.via.queries.agentPlan.AgentPlanAction;
import com.welrania.via.queries.agentPlan.ScriptAgentFollowerQuery;
import com.welrania.via.queries.agentPlan.ScriptAgentPlanQuery;
import com.welrania.via.queries.facilities.FacilityObject;
import com.welrania.via.queries.facilityCharts.FacilityChartsAction;
import com.welrania.via.queries.facilityCharts.arrival.FacilityArrivals;
import com.welrania.via.queries.facilityCharts.departure.FacilityDepartures;
import com.welrania.via.queries.facilityCharts.load.FacilityLoad;
import com.welrania.via.queries.linkvolumes.LinkVolumesScriptAnalysisFactory;
import com.welrania.via.queries.network.LinkDetailsAction;
import com.welrania.via.queries.network.nodeflow.NodeFlowAction;
import com.welrania.via.queries.network.nodeflow.NodeFlowScriptAnalysisFactory;
import com.welrania.via.queries.network.shortestpath.NetworkShortestPathsAction;
import com.welrania.via.queries.network.traveltime.NetworkTravelTimeAction;
import com.welrania.via.queries.networkEditor.add.GetLinkAttributesAction;
import com.welrania.via.queries.networkEditor.add.SelectFromNodeAction;
import com.welrania.via.queries.networkEditor.add.SelectToNodeAction;
import com.welrania.via.queries.networkEditor.move.EditLinkAttributesAction;
import com.welrania.via.queries.networkEditor.move.EditNodeCoordinateAction;
import com.welrania.via.queries.networkEditor.move.MoveNodeHereAction;
import com.welrania.via.queries.networkEditor.remove.RemoveLinkAction;
import com.welrania.via.queries.networkEditor.remove.RemoveNodeAction;
import com.welrania.via.queries.networkEditor.select.LinkQueryObject;
import com.welrania.via.queries.networkEditor.select.NodeQueryObject;
import com.welrania.via.queries.spider.SelectFacilityAnalysisAction;
import com.welrania.via.queries.spider.SelectLinkAnalysisAction;
import com.welrania.via.tools.PdfExport;
import com.welrania.via.tools.ScreenshotRecorder;
import com.welrania.via.tools.ZoomTool;
import com.welrania.via.tools.customsymbols.CustomSymbolsTool;
import com.welrania.via.tools.filetools.FileTools;
import com.welrania.via.tools.multiformat.MultiFormatExporter;
import com.welrania.via.tools.views.ViewsTool;
import com.welrania.via.utils.DatabaseConnectionProvider;
import com.welrania.via.utils.DesktopIntegrationUtils;
import com.welrania.via.utils.FontUtils;
import com.welrania.via.utils.colors.ColorGradients;
import com.welrania.via.utils.colors.DefaultNumericColorMappings;
import com.vlsolutions.swing.docking.ui.DockingUISettings;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.desktop.AboutEvent;
import java.awt.desktop.OpenFilesEvent;
import java.awt.desktop.PreferencesEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.PublicKey;
import java.time.Duration;
import java.time.Year;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.InsetsUIResource;
import javax.swing.plaf.metal.MetalIconFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Main class of the Via application
 *
 *
 */
public class Via extends MainAppImpl implements AppEventListener {
    private final static Logger log = LogManager.getLogger(Via.class);

    /**
     * Set only in the constructor's non-commercial license branch; run() shows the upgrade hint
     * only when it is true.
     */
    private boolean isFreeVersion = false;

    /**
     * True only when the constructor gets through all its license checks; runGui calls run() only
     * when it is set, so every early return in the constructor leaves it false.
     */
    private final boolean hasValidLicense;

    /**
     * model, view, scenario, licenseManager and pluginManager stay null when the constructor
     * returns early; pluginManager is also null for licenses without any of the plugin-enabling
     * features, and loadPlugins checks for that.
     */
    private final ViaModelImpl model;
    private final ViaViewer view;
    private final Scenario scenario;
    private final ViaLicenseManager licenseManager;
    private final PluginManager pluginManager;

    /**
     * Closed and set to null in run() once the window is built, or when startup fails; the null
     * checks there keep it from being closed twice.
     */
    private SplashScreen splashScreen = null;
    /**
     * Null until run() creates the window, so open, save, saveAs, savePreferences and the
     * preferences dialog all depend on run() having got that far.
     */
    private ViaWindow mainWindow = null;
    private final Preferences prefs = new Preferences();
    /**
     * Created lazily on first use in showPreferencePanel and reused for every later request.
     */
    private PreferencesDialog prefsDlg = null;

    /**
     * Empty when the constructor ends; initMenus fills it during run(), and the same bar is handed
     * to the tools menu manager and to the window.
     */
    private final JMenuBar mainMenuBar;
    private JMenu fileMenu = null;
    private JMenu toolsMenu = null;
    private JMenu helpMenu = null;

    /**
     * Becomes true in run() only after the window is displayed; until then openFile queues file
     * names in filesToOpen instead of opening them.
     */
    private boolean isAppReady = false;
    private final List<String> filesToOpen = new ArrayList<>();
    /**
     * Filled by loadPlugins with each plugin that passed its license check; exposed read-only
     * through getLoadedPlugins.
     */
    private final List<ViaPlugin> loadedPlugins = new ArrayList<>(4);

    /**
     * Normal startup path: with no test license, licenses are read from the license directories on
     * disk.
     */
    public Via() {
        this(null);
    }

    /**
     * A non-null testLicense is validated on its own and takes the place of reading license files;
     * otherwise the files in the installation and user license directories are loaded.
     */
    public Via(License testLicense) {
        this.splashScreen = new SplashScreen("images/splash.png", 3500);
        // remove existing logfile
        File f = new File(getInstallationDirectory(), "logfile.txt");
        if (f.exists()) {
            f.delete();
        }

        // remove old logfile
        f = new File(getInstallationDirectory(), "logfile.txt.1");
        if (f.exists()) {
            f.delete();
        }

        try {
            String filename = osHelper.getLogfileLocation().getAbsolutePath();
            // Printed before standard output is redirected into the log below, so this line still
            // reaches the console.
            System.out.println("Writing logfile to: "+filename);

            LogUtils.initLogging(filename);
            LogUtils.redirectStdOutToLog();

            log.info("Via version " + ViaRevision.VERSION + " / " + ViaRevision.REVISION);
            LogUtils.logJVM();
            LogUtils.logWorkingDirectory();
            LogUtils.logClasspath();

            // Reading the display scale has its own try, so a failure there only prints a stack
            // trace and is not reported as a logging failure.
            try {
                GraphicsDevice graphicsDevice = GraphicsEnvironment.getLocalGraphicsEnvironment()
                        .getDefaultScreenDevice();
                double scale = graphicsDevice.getDefaultConfiguration()
                        .getDefaultTransform().getScaleX();
                log.info("UI Scale: " + scale);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            log.error("Could not initialize logging-to-file", e);
        }

        log.info(">> [startup] loading pub key");
        // Without the public key no license can be checked, so startup stops: the splash screen
        // closes and every final field is set to null with hasValidLicense false, which makes
        // runGui skip run().
        PublicKey pubkey;
        try {
            pubkey = PublicKeyUtils.readPublicKeyFromResources("/com/welrania/via/licenses.public");
        } catch (LicenseException e) {
            log.fatal("Problems retrieving key for validating licenses.");
            this.splashScreen.close();
            this.model = null;
            this.view = null;
            this.licenseManager = null;
            this.pluginManager = null;
            this.hasValidLicense = false;
            this.mainMenuBar = null;
            this.scenario = null;
            return;
        }

        // A system clock earlier than the fixed minimum year ends startup the same way, with null
        // fields and no valid license.
        if (Year.now().isBefore(Year.of(2021))) {
            log.fatal("Invalid system date.");
            this.model = null;
            this.view = null;
            this.licenseManager = null;
            this.pluginManager = null;
            this.hasValidLicense = false;
            this.mainMenuBar = null;
            this.scenario = null;
            return;
        }

        log.info(">> [startup] set EPSG DB directory");
        // The directory is created under the application data directory if absent and published as
        // a system property before any coordinate reference system is looked up;
        // CrsLookup.initialize only runs later in DelayedInitialization.
        File epsgDir = new File(osHelper.getApplicationDataDirectory(), "epsg-db");
        if (!epsgDir.exists()) {
            epsgDir.mkdirs();
        }
        System.setProperty("EPSG-HSQL.directory", epsgDir.getAbsolutePath());

        log.info(">> [startup] load prefs");
        // The file name is appended directly to getPreferenceDirectory(). A missing file leaves
        // the defaults of new Preferences(); a read error is logged and startup continues with
        // whatever was loaded before the error.
        File prefsFile = new File(getPreferenceDirectory() + "preferences.xml");
        if (prefsFile.exists()) {
            try (BufferedReader reader = IOUtils.getBufferedReader(prefsFile.getAbsolutePath())) {
                PreferencesReader.loadPrefs(prefs, reader);
            } catch (UncheckedIOException | IOException e) {
                log.error("Could not read preferences from " + prefsFile.getAbsolutePath(), e);
            }
        }

        log.info(">> [startup] load license");
        // The manager gets the public key, a license-check endpoint and the user license
        // directory; licenses are then added either from the test license or from files.
        this.licenseManager = new ViaLicenseManager(pubkey, "http://api.northwind.example/via/licensechecker", getLicensesDirectory());
        if (testLicense != null) {
            try {
                // The empty string stands where loadLicenses passes the license file's path, since
                // a test license comes from no file.
                licenseManager.validateAndAddLicense(testLicense, "");
            } catch (LicenseException e) {
                log.error("problem adding test license: ", e);
            }
        } else {
            loadLicences();
        }

        // With no valid main license, the preference and license directories are created so the
        // dialog has somewhere to store a new license, then the splash closes and the license
        // dialog blocks in waitForClose until the user dismisses it.
        if (!this.licenseManager.hasValidMainLicense()) {

            // create the preferences and licenses directory
            File prefDir = new File(getPreferenceDirectory());
            if (!prefDir.exists()) {
                prefDir.mkdir();
            }
            File licDir = new File(getLicensesDirectory());
            if (!licDir.exists()) {
                licDir.mkdir();
            }

            this.splashScreen.close();
            LicenseDialog dlg = new LicenseDialog();
            dlg.setLicenseManager(this.licenseManager);
            dlg.setLicenseDirectory(getLicensesDirectory());
            dlg.setInfoText("Please add a valid license to use this application.");
            SwingUtils.centerFrameOnScreen(dlg);
            dlg.setVisible(true);
            dlg.toFront();
            dlg.waitForClose();
            dlg.dispose();
        }

        // Checked again after the dialog: if the user closed it without adding a valid license,
        // startup stops with an error message and hasValidLicense false.
        if (!this.licenseManager.hasValidMainLicense()) {
            this.model = null;
            this.view = null;
            this.hasValidLicense = false;
            this.pluginManager = null;
            this.mainMenuBar = null;
            this.scenario = null;
            log.fatal("No valid license found for Northwind Via");
            JOptionPane.showMessageDialog(null, "No valid license found for Northwind Via.", "via", JOptionPane.ERROR_MESSAGE);
            return;
        }

        License l = this.licenseManager.getMainLicense();
        this.hasValidLicense = true;

        // update splash screen
        this.splashScreen.name = l.getName();
        this.splashScreen.organisation = l.getOrganisation();
        this.splashScreen.validUntil = l.getValidUntil();
        this.splashScreen.isEdu = this.licenseManager.isEducational();
        this.splashScreen.isNonCommercial = this.licenseManager.isNonCommercial();
        // check license validity period
        String[] parts = l.getValidUntil().split("-");
        // validUntil is split on '-' into year, month and day; the month is reduced by one because
        // GregorianCalendar months start at 0, and the time is set to 23:59:59 so the license
        // counts for the whole of its last day.
        GregorianCalendar calL = new GregorianCalendar(Integer.parseInt(parts[0]), Integer.parseInt(parts[1])-1, Integer.parseInt(parts[2]), 23, 59, 59);
        GregorianCalendar today = new GregorianCalendar();
        long diff = calL.getTimeInMillis() - today.getTimeInMillis();
        // Milliseconds are divided down to whole days with integer division, which truncates
        // toward zero. Example: an expiry 10 days and 5 hours away gives 10, so the splash shows
        // 'Your license expires in 10 days!'; a value of 1 drops the s, and any value up to 30,
        // including 0 or negative, shows the warning.
        diff = ((((diff / 1000) / 60) / 60) / 24);
        if (diff <= 30) {
            this.splashScreen.warnMessage = "Your license expires in " + diff + " day" + (diff != 1 ? "s" : "") + "!";
        }
        // repaint(10) asks for a repaint within 10 milliseconds so the license details just set
        // appear on the splash.
        this.splashScreen.repaint(10);

        log.info(">> [startup] create via model");
        this.model = new ViaModelImpl(900, 550, prefs);
        // Registered under both AppEventListener and MainApp, so ShowPrefPanel events reach
        // handleAppEvent and other code can reach this application object through the registry.
        this.model.registry().register(this, AppEventListener.class, MainApp.class);
        this.model.registry().register(osHelper, OSHelper.class);
        this.model.registry().register(new DatabaseConnectionProvider(), DatabaseConnectionProvider.class);

        // feature switches depending on the license
        if(licenseManager.hasFeature("Via1") || licenseManager.hasFeature("Via1Edu")) {
            // The three branches differ in the second argument given to Scenario and in whether a
            // PluginManager exists: full and educational licenses first, then non-commercial ones,
            // which also set isFreeVersion; any other license gets no PluginManager, so no plugins
            // load at all.
            this.scenario = new Scenario(model,-1);
            this.pluginManager = new PluginManager();
        } else if( licenseManager.hasFeature("Via1NonCommercial")) {
			this.scenario = new Scenario(model,500);
            this.pluginManager = new PluginManager();
			this.isFreeVersion = true;
        }else {
			this.scenario = new Scenario(model,0);
            this.pluginManager = null;
        }

        log.info(">> [startup] create via viewer");
        this.view = new ViaViewer(this.model, prefs);

        this.model.setAnimations(new AnimationsLayer(model));

        // create one scenario dataset
        ScenarioDataset agentsDS = new ScenarioDataset(this.model, this.scenario);
        // The single scenario dataset is added to the data manager under ScenarioDataset.class and
        // wrapped in a registered ScenarioDatasetCreator; the id-set, query and scripting
        // factories registered in run() share this same scenario object.
        this.model.getDataManager().addDataSet(ScenarioDataset.class, agentsDS);
        this.model.registry().register(new ScenarioDatasetCreator(agentsDS));

        log.info(">> [startup] init os stuff");
        osHelper.initOsStuff();

        log.info(">> [startup] init desktop features");
        // Desktop handlers are installed here, before run(), so an open-file request from the
        // platform during startup is already caught and queued by openFile.
        this.initDesktopFeatures();

        log.info(">> [startup] create menu bar");
        this.mainMenuBar = new JMenuBar();

        // resolve DTDs from local copies first
        FastAbstractXmlParser.setDtdResolution(FastAbstractXmlParser.DtdResolution.LOCAL_FIRST);
    }

    /**
     * Installs about, preferences, quit and open-file handlers only for the actions the platform
     * reports as supported; without Desktop support nothing is installed and only the menus offer
     * these actions.
     */
    private void initDesktopFeatures() {
        if (!Desktop.isDesktopSupported()) {
            return;
        }
        Desktop desktop = Desktop.getDesktop();

        if (desktop.isSupported(Desktop.Action.APP_ABOUT)) {
            desktop.setAboutHandler((AboutEvent e) -> showAbout());
        }

        if (desktop.isSupported(Desktop.Action.APP_PREFERENCES)) {
            desktop.setPreferencesHandler((PreferencesEvent e) -> showPreferences());
        }

        if (desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
            // The quit handler must answer the response object: preferences are saved through
            // quit() and then performQuit lets the platform quit; if the user declines, cancelQuit
            // keeps the application running.
            desktop.setQuitHandler((e, r) -> {
                if (askForQuit()) {
                    quit();
                    r.performQuit();
                } else {
                    r.cancelQuit();
                }
            });
        }

        if (desktop.isSupported(Desktop.Action.APP_OPEN_FILE)) {
            // Each file goes through openFile, which queues it if the window is not ready yet.
            desktop.setOpenFileHandler((OpenFilesEvent e) -> {
                loadFiles(e.getFiles());
            });
        }
    }

    private void loadFiles(List<File> files) {
        for (File f : files) {
            openFile(f.getAbsolutePath());
        }
    }

    /**
     * Both license checks run; the educational one comes second, so when both flags hold its
     * message is the last one set.
     */
    public void showAbout() {
        License l = this.licenseManager.getMainLicense();
        AboutDialog dlg = new AboutDialog(l, this);
        if (this.licenseManager.isNonCommercial()) {
            dlg.setLicenseMessage("For non-commercial use only");
        }
        if (this.licenseManager.isEducational()) {
            dlg.setLicenseMessage("For educational / research use only");
        }
        dlg.setVisible(true);
    }

    /**
     * open, save and saveAs delegate to the main window; saveToFile(true) serves Save As and
     * saveToFile(false) plain Save.
     */
    public void open() {
        this.mainWindow.openFile();
    }

    public void save() {
        this.mainWindow.saveToFile(false);
    }

    public void saveAs() {
        this.mainWindow.saveToFile(true);
    }

    public void showPreferences() {
        showPreferencePanel(null);
    }

    /**
     * Synchronized so that requests arriving from the desktop handler, the menu or app events
     * cannot create two dialogs; showPreferences passes null as the panel name.
     */
    private synchronized void showPreferencePanel(String panel) {
        if (this.prefsDlg == null) {
            this.prefsDlg = new PreferencesDialog(this.prefs, this.model, this.mainWindow);
        }
        this.prefsDlg.show(panel);
    }

    private boolean askForQuit() {
        // Confirmation is only asked when more than one layer exists and the preference allows it.
        // loadLayers always adds the background layer, so with only that layer, as in a fresh
        // session, quitting needs no confirmation.
        if (this.model.getLayers().size() > 1 && this.prefs.isAskBeforeQuit()) {
            int option = JOptionPane.showConfirmDialog(
                this.mainWindow,
                "Do you really want to quit Via?",
                "Confirm Quit",
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE
            );
            return option == JOptionPane.YES_OPTION;
        } else {
            return true;
        }
    }

    /**
     * Preferences, including window state, are written before MainAppImpl's quit runs.
     */
    @Override
    public void quit() {
        savePreferences();
        super.quit();
    }

    private void savePreferences() {
        // Window geometry is copied into prefs first so it becomes part of the file written below.
        this.mainWindow.storeWindowState(this.prefs);

        String filename = getPreferenceDirectory() + "preferences.xml";
        String tempFilename = getPreferenceDirectory() + "preferences.xml.tmp";
        try {
            File dir = new File(getPreferenceDirectory());
             // mkdir creates only the last directory level of the path.
             if(!dir.exists()) {
                log.info("Create preferences directory at "+dir.getAbsolutePath());
                dir.mkdir();
            }

            // The preferences are written to a temporary file, and the move below replaces the
            // real file with it. A write that fails partway therefore leaves the previous
            // preferences.xml untouched. If writing throws, the error is logged here and the move
            // is skipped.
            try (BufferedWriter writer = IOUtils.getBufferedWriter(tempFilename)) {
                PreferencesWriter.writePrefs(prefs, writer);
            } catch (Exception e) {
                log.error("Could not write preferences to " + filename, e);
                return;
            }
            Files.move(new File(tempFilename).toPath(), new File(filename).toPath(), StandardCopyOption.REPLACE_EXISTING); // first write to a temporary file to reduce the chances for losing the prefs...
        } catch (Exception e) {
            log.error("Could not write preferences to " + filename, e);
        }
    }

    /**
     * Licenses are read from the installation's licenses directory and then from the user license
     * directory; both are loaded when both exist, and an error is logged only when neither is a
     * directory.
     */
    private void loadLicences() {
        String dirName1 = getInstallationDirectory() + "licenses";
        File dir1 = new File(dirName1);
        String dirName2 = getLicensesDirectory();
        File dir2 = new File(dirName2);
        boolean dir1ok = false;
        boolean dir2ok = false;
        if (dir1.exists() && dir1.isDirectory()) {
            dir1ok = true;
            loadLicenses(dir1);
        }
        if (dir2.exists() && dir2.isDirectory()) {
            dir2ok = true;
            loadLicenses(dir2);
        }
        if (!dir1ok && !dir2ok) {
            log.error("licenses directory could not be found, expected at "+dirName1+" or "+dirName2);
        }
    }

    /**
     * listFiles returns null when the path is not a readable directory, and then nothing is
     * loaded. Only regular files ending in .xml, compared in lower case with Locale.ROOT so the
     * check does not depend on the user's locale, are parsed; a parse or validation failure for
     * one file is logged and the loop goes on with the next.
     */
    private void loadLicenses(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile() && file.getName().toLowerCase(Locale.ROOT).endsWith(".xml")) {
                LicenseReader lr = new LicenseReader();
                try {
                    lr.parse(file.getAbsolutePath());
                    License l = lr.getLicense();
                    // The file path is passed along with the license; a false result means the
                    // license was read but rejected.
                    boolean valid = this.licenseManager.validateAndAddLicense(l, file.getAbsolutePath());
                    if (!valid) {
                        log.error("license is not valid. "+file.getAbsolutePath());
                    }
                } catch (IOException | LicenseException e) {
                    log.error("problems processing license file "+file.getAbsolutePath(), e);
                }
            }
        }
    }

    /**
     * Plugins from the installation's plugins directory are added only when that directory exists
     * and a PluginManager was created; with no PluginManager, even the built-in emissions plugin
     * is skipped.
     */
    private void loadPlugins(ViaModel model, ViaDrawer drawer) {
        String dirName = getInstallationDirectory() + "plugins";
        File dir = new File(dirName);
        if (dir.exists() && dir.isDirectory() && this.pluginManager != null) {
            try {
                this.pluginManager.addPluginDirectory(dir);
            } catch (IOException e) {
                log.error("problems adding plugins directory, some plugins might not be loaded. "+dir.getAbsolutePath(), e);
            }
        }
        if( this.pluginManager != null) {
            // initialize the plugins' extensions in parallel
            ExecutorService executor = Executors.newFixedThreadPool(4);
            List<ViaPlugin> plugins = this.pluginManager.findPlugins(ViaPlugin.class);
            // The emissions plugin is added to the discovered list, so it passes through the same
            // license check as the plugins found in the directory.
            plugins.add(new EmissionsPlugin(licenseManager));
            for (ViaPlugin plugin : plugins) {
                boolean validPlugin = true;
                // Plugins that are not LicensedPlugin are loaded without a check; licensed ones
                // are loaded only if they accept the current license manager.
                if (plugin instanceof LicensedPlugin) {
                    validPlugin = ((LicensedPlugin) plugin).hasValidLicense(this.licenseManager);
                }
                if (validPlugin) {
                    this.loadedPlugins.add(plugin);
                    final ViaPlugin fixedPlugin = plugin;
                    // One plugin's extensions are initialised in order on one pool thread, while
                    // different plugins run at the same time on up to four threads.
                    Runnable r = () -> {
                        for (ViaExtension ext : fixedPlugin.getExtensions()) {
                            ext.init(model);
                        }
                    };
                    executor.execute(r);
                }
            }
            // shutdown lets the queued tasks finish but does not wait for them, so loadPlugins
            // returns and run() goes on to build the window while extensions may still be
            // initialising.
            executor.shutdown();
        }
    }

    /**
     * Dataset creators are registered here during run(); magicLoad, which builds datasets from
     * file names, only runs after run() has finished these registrations.
     */
    private void loadDataSetCreators() {
        this.model.registry().register(new NetworkDatasetCreator());
        this.model.registry().register(new MatsimEventsDatasetCreator(model));
        this.model.registry().register(new MatsimPopulationDatasetCreator(model));
        this.model.registry().register(new VehiclesDatasetCreator());
        this.model.registry().register(new FacilitiesDatasetCreator());
        this.model.registry().register(new HouseholdsDatasetCreator(model));
        this.model.registry().register(new ImageDatasetCreator());
        this.model.registry().register(new LabelDatasetCreator());
        this.model.registry().register(new LicenseDatasetCreator(this.licenseManager));
    }

    /**
     * Registers layer factories, then each painter family after its options helper has been
     * initialised with the model, then network actions and attribute factories. The network editor
     * layer is offered only when the license has the Via1SI feature.
     */
    private void loadLayerFactories() {
        this.model.registry().register(new NetworkLayerFactory(this.model));

        if(licenseManager.hasOneFeatureOf("Via1SI")) {
            this.model.registry().register(new NetworkEditorLayerFactory(this.model));
        }

        this.model.registry().register(new VehiclesLayerFactory(this.model));
        this.model.registry().register(new VehiclesLayerFromPopulationFactory(this.model));
        this.model.registry().register(new ActivitiesLayerFactory(this.model));
        this.model.registry().register(new ActivitiesLayerFromPopulationFactory(this.model));
        this.model.registry().register(new HouseholdsLayerFactory(this.model));
        this.model.registry().register(new LinkVolumesLayerFactory(this.model));
        this.model.registry().register(new LinkVolumesDiffLayerFactory(this.model));
        this.model.registry().register(new NetworkDiffLayerFactory(this.model));
        this.model.registry().register(new FacilitiesLayerFactory(this.model));
        this.model.registry().register(new ImageLayerFactory(this.model));
        this.model.registry().register(new LabelLayerFactory(this.model));

        // Each Options.init call comes right before the painters of its family are registered; a
        // new painter belongs after its family's init.
        VehiclePainterOptions.init(this.model);

        this.model.registry().register(new TriangleVehiclePainter());
        this.model.registry().register(new SquareVehiclePainter());
        this.model.registry().register(new CircleVehiclePainter());
        this.model.registry().register(new EmptyVehiclePainter());
        // SymbolVehiclePainter takes a symbol, an id and a display name; these three reuse symbols
        // that are also offered as SymbolPainterImpl below.
        this.model.registry().register(new SymbolVehiclePainter(Symbols.ARROW_UP, "arrowUp", "Arrow Up"));
        this.model.registry().register(new SymbolVehiclePainter(Symbols.HEXAGON, "hexagon", "Hexagon"));
        this.model.registry().register(new SymbolVehiclePainter(Symbols.AIRPLANE_1, "airplane1", "Airplane 1"));

        SymbolPainterOptions.init(this.model);

        // SymbolPainterImpl takes the id first, then the display name, then the symbol, the
        // reverse of the SymbolVehiclePainter argument order above.
        this.model.registry().register(new CircleSymbolPainter());
        this.model.registry().register(new SymbolPainterImpl("triangle", "Triangle", Symbols.TRIANGLE));
        this.model.registry().register(new SymbolPainterImpl("diamond", "Diamond", Symbols.DIAMOND));
        this.model.registry().register(new SymbolPainterImpl("arrowUp", "Arrow Up", Symbols.ARROW_UP));
        this.model.registry().register(new SymbolPainterImpl("square", "Square", Symbols.SQUARE));
        this.model.registry().register(new SymbolPainterImpl("pentagon", "Pentagon", Symbols.PENTAGON));
        this.model.registry().register(new SymbolPainterImpl("hexagon", "Hexagon", Symbols.HEXAGON));
        this.model.registry().register(new NoSymbolPainter()); // Null pattern
        this.model.registry().register(new SymbolPainterImpl("quadStar", "4-pointed Star", Symbols.QUAD_STAR));
        this.model.registry().register(new SymbolPainterImpl("pentaStar", "5-pointed Star", Symbols.PENTA_STAR));
        this.model.registry().register(new SymbolPainterImpl("hexaStar", "6-pointed Star", Symbols.HEXA_STAR));
        this.model.registry().register(new SymbolPainterImpl("cross", "Cross", Symbols.CROSS));
        this.model.registry().register(new SymbolPainterImpl("plus", "Plus", Symbols.PLUS));
        this.model.registry().register(new SymbolPainterImpl("minus", "Minus", Symbols.MINUS));
        this.model.registry().register(new SymbolPainterImpl("bar", "Bar", Symbols.BAR));
        this.model.registry().register(new SymbolPainterImpl("arrow1", "Arrow 1", Symbols.ARROW1));
        this.model.registry().register(new SymbolPainterImpl("arrow2", "Arrow 2", Symbols.ARROW2));
        this.model.registry().register(new SymbolPainterImpl("arrow3", "Arrow 3", Symbols.ARROW4));
        this.model.registry().register(new SymbolPainterImpl("arrow4", "Arrow 4", Symbols.ARROW5));
        this.model.registry().register(new SymbolPainterImpl("man", "Person 1", Symbols.MAN));
        this.model.registry().register(new SymbolPainterImpl("woman", "Person 2", Symbols.WOMAN));
        this.model.registry().register(new SymbolPainterImpl("airplane1", "Airplane 1", Symbols.AIRPLANE_1));
        this.model.registry().register(new SymbolPainterImpl("airplane2", "Airplane 2", Symbols.AIRPLANE_2));
        this.model.registry().register(new SymbolPainterImpl("shipLarge", "Ship (Cruise)", Symbols.SHIP_LARGE));
        this.model.registry().register(new SymbolPainterImpl("shipCargo", "Ship (Cargo)", Symbols.SHIP_CARGO));
        this.model.registry().register(new SymbolPainterImpl("shipSail", "Ship (Sail)", Symbols.SHIP_SAIL));
        this.model.registry().register(new SymbolPainterImpl("shipTourist", "Ship (Tourist)", Symbols.SHIP_TOURIST));
        this.model.registry().register(new SymbolPainterImpl("shipTop", "Ship (Top View)", Symbols.SHIP_TOP));
        this.model.registry().register(new SymbolPainterImpl("footLeft", "Left Foot", Symbols.FOOT_LEFT));
        this.model.registry().register(new SymbolPainterImpl("footRight", "Right Foot", Symbols.FOOT_RIGHT));
        this.model.registry().register(new SymbolPainterImpl("feet", "Feet", Symbols.FEET));
        this.model.registry().register(new SymbolPainterImpl("carSide", "Car (Side)", Symbols.CAR_SIDE));
        this.model.registry().register(new SymbolPainterImpl("shelter", "Shelter", Symbols.SHELTER));
        this.model.registry().register(new SymbolPainterImpl("house", "House", Symbols.HOUSE));
        this.model.registry().register(new SymbolPainterImpl("factory", "Factory", Symbols.FACTORY));
        this.model.registry().register(new SymbolPainterImpl("shoppingCart", "Shopping Cart", Symbols.SHOPPING_CART));
        this.model.registry().register(new SymbolPainterImpl("tree1", "Tree 1", Symbols.TREE_1));
        this.model.registry().register(new SymbolPainterImpl("tree2", "Tree 2", Symbols.TREE_2));

        ChartPainterOptions.init(this.model);

        this.model.registry().register(new NoChartPainter());
        this.model.registry().register(new PieChartPainter());
        this.model.registry().register(new AbsoluteBarChartPainter());
        this.model.registry().register(new RelativeBarChartPainter());
        this.model.registry().register(new AbsoluteStackedBarChartPainter());
        this.model.registry().register(new RelativeStackedBarChartPainter());

        RelationPainterOptions.init(this.model);

        this.model.registry().register(new NoRelationPainter());
        this.model.registry().register(new CurveRelationPainter());
        this.model.registry().register(new StraightRelationPainter());

        this.model.registry().register(new NetworkExportAction(this.model));
        this.model.registry().register(new NetworkCutterAction(this.model));
        this.model.registry().register(new NetworkMergeAction(this.model));
        this.model.registry().register(new AgentsAttributeManager(this.model));

        this.model.registry().register(new FilebasedAttributeFactory(this.model));
        // These four are registered under LinkAttributeFactory so they can be looked up together
        // as link attribute factories.
        this.model.registry().register(new DynamicLinkAttributeFactory(this.model), LinkAttributeFactory.class);
        this.model.registry().register(new DifferenceLinkAttributeFactory(this.model), LinkAttributeFactory.class);
        this.model.registry().register(new AggregatedVehicleAttributeFactory(), LinkAttributeFactory.class);
        this.model.registry().register(new ChangeEventsAttributeFactory(this.model), LinkAttributeFactory.class);

        // The integrated factories are registered under their interface and also under their own
        // class, so they can be found either way.
        this.model.registry().register(new IntegratedLinkAttributeFactory(), LinkAttributeFactory.class, IntegratedLinkAttributeFactory.class);
        this.model.registry().register(new IntegratedNodeAttributeFactory(), NodeAttributeFactory.class, IntegratedNodeAttributeFactory.class);
        this.model.registry().register(new IntegratedAttributeFactory(), FacilityAttributeFactory.class, IntegratedAttributeFactory.class);
     }

    /**
     * The background layer is the one layer always present, which is why askForQuit only confirms
     * when there is more than one.
     */
    private void loadLayers() {
        BackgroundLayer layer = new BackgroundLayer(this.model);
        this.model.addLayer(layer);
    }

    private void loadOverlays() {
        this.model.addOverlay(new ClockOverlay(this.model));
        this.model.addOverlay(new FpsOverlay(this.model));
        this.model.addOverlay(new CustomTextOverlay(this.model));
        this.model.addOverlay(new ScalebarOverlay(this.model));
        if (FeatureSwitches.useLegend) {
            this.model.addOverlay(new LegendOverlay(this.model));
        }
        this.model.addOverlay(new NorthArrowOverlay(this.model));
        // The logo overlay also needs the viewer and is the one overlay here marked as allowed to
        // be hidden.
        LogoOverlay overlay = new LogoOverlay(this.model, this.view);
        overlay.setAllowHiding(true);
        this.model.addOverlay(overlay);
    }

    /**
     * toolsMenu is only set in createMenus, so this must run after initMenus, as it does in run().
     */
    private void initTools() {
        ToolsMenuManager.integrateMenus(this.model, this.toolsMenu, this.mainMenuBar);
    }

    private void loadTools() {
        // ZoomTool is only constructed; no reference to it is kept or registered here.
        new ZoomTool(this.model, this.model.getView());
        this.model.registry().register(new PdfExport(this.view, this.model));
        this.model.registry().register(new ScreenshotRecorder(this.view, this.model));
        this.model.registry().register(new MultiFormatExporter(this.view, this.model));
        this.model.registry().register(new ViewsTool(this.model));
        this.model.registry().register(new CustomSymbolsTool(this.model));
        this.model.registry().register(new FileTools(this.model));
        this.model.registry().register(new StuckAgentsAnalysisTool(this.model));

        this.model.registry().register(new CsvTableExporterFactory());
        this.model.registry().register(new TxtTableExporterFactory());
        this.model.registry().register(new XlsTableExporterFactory());
        this.model.registry().register(new XlsxTableExporterFactory());
        this.model.registry().register(new HtmlTableExporterFactory());
    }

    /**
     * The two regex factories receive the scenario shared with the scenario dataset; the other
     * factories take no arguments.
     */
    private void loadIdSetFactories() {
        this.model.registry().register(new EditableIdSetFactory());
        this.model.registry().register(new FileBasedIdSetFactory());
        this.model.registry().register(new PopulationSampleIdSetFactory());
        this.model.registry().register(new AgentRegexIdSetFactory(this.scenario));
        this.model.registry().register(new VehicleRegexIdSetFactory(this.scenario));
    }

    /**
     * Several actions can be registered for the same object class; each call adds one more action
     * for that class.
     */
    private void loadQueries() {

        // register link action
        this.model.getQueryManager().registerObjectAction(NetworkLinkObject.class, new LinkDetailsAction(this.model));
        this.model.getQueryManager().registerObjectAction(NetworkLinkObject.class, new SelectLinkAnalysisAction(this.model));

        // register actions on all supported objects
        CopyIdAction idAction = new CopyIdAction();
        // One CopyIdAction instance is shared by every object class it lists as supported.
        for (Class<? extends QueryObject> objectClass : CopyIdAction.getSupportedObjects()) {
            this.model.getQueryManager().registerObjectAction(objectClass, idAction);
        }

        // register node action
        this.model.getQueryManager().registerObjectAction(NetworkNodeObject.class, new NodeFlowAction(this.model, this.scenario));
        this.model.getQueryManager().registerObjectAction(NetworkNodeObject.class, new NetworkTravelTimeAction(this.model));
        this.model.getQueryManager().registerObjectAction(NetworkNodeObject.class, new NetworkShortestPathsAction(this.model));

        this.model.getQueryManager().registerObjectAction(NodeQueryObject.class, new MoveNodeHereAction());
        this.model.getQueryManager().registerObjectAction(NodeQueryObject.class, new EditNodeCoordinateAction());
        this.model.getQueryManager().registerObjectAction(NodeQueryObject.class, new SelectFromNodeAction());
        this.model.getQueryManager().registerObjectAction(NodeQueryObject.class, new SelectToNodeAction());

        this.model.getQueryManager().registerObjectAction(LinkQueryObject.class, new EditLinkAttributesAction());
        this.model.getQueryManager().registerObjectAction(LinkQueryObject.class, new GetLinkAttributesAction());

        this.model.getQueryManager().registerObjectAction(NodeQueryObject.class, new RemoveNodeAction());
        this.model.getQueryManager().registerObjectAction(LinkQueryObject.class, new RemoveLinkAction());

        this.model.getQueryManager().registerObjectAction(AgentQueryObject.class, new AgentPlanAction(this.model));
        this.model.getQueryManager().registerObjectAction(AgentQueryObject.class, new AgentFollowerAction(this.model, this.scenario));

        this.model.getQueryManager().registerObjectAction(FacilityObject.class, new SelectFacilityAnalysisAction(this.model));
        this.model.getQueryManager().registerObjectAction(FacilityObject.class, new FacilityChartsAction());

        // The facility chart providers go to the registry rather than the query manager, with
        // access to the model and the shared scenario.
        this.model.registry().register(new FacilityArrivals(this.model, this.scenario));
        this.model.registry().register(new FacilityDepartures(this.model, this.scenario));
        this.model.registry().register(new FacilityLoad(this.model, this.scenario));

    }

    /**
     * Registers the query and analysis factories used from scripts; the follower query and the two
     * analysis factories read the shared scenario.
     */
    private void loadScriptingSupport() {
        this.model.registry().register(new ScriptAgentPlanQuery(this.model));
        this.model.registry().register(new ScriptAgentFollowerQuery(this.model, this.scenario));
        this.model.registry().register(new LinkVolumesScriptAnalysisFactory(this.scenario));
        this.model.registry().register(new NodeFlowScriptAnalysisFactory(this.scenario));
    }

    /**
     * The XY plotter is told whether the license is non-commercial; the shape-file extension gets
     * no license information.
     */
    private void loadExtensions() {
        new ShapeFileExtension().init(this.model);
        new XyPlotterExtension(this.licenseManager.isNonCommercial()).init(this.model);
    }

    /**
     * Treats every argument as a property, a file to open or a dataset to load, with script
     * handling switched to EXEUCTE for the duration and reset to ASK in the finally block, even
     * when loading throws.
     */
    public void magicLoad(String[] args) {
        model.scripting().setScriptHandling(ScriptingModel.ScriptHandling.EXEUCTE);
        try {
            for (String arg : args) {
                // '-Dvia.x=y' sets system property 'via.x' to 'y', since substring(2) strips '-D'.
                // An argument with a second '=' splits into more than two parts and is ignored.
                // Properties set here come after the constructor and run(), so values those
                // already read are not affected.
                if (arg.startsWith("-Dvia")) {
                    String[] parts = arg.split("=");
                    if (parts.length == 2) {
                        System.setProperty(parts[0].substring(2), parts[1]);
                    }
                } else if (IS_MACOS && arg.startsWith("-")) {
                    // skip options passed on macOS
                } else if (arg.equals("com.welrania.via.Via")) {
                    // skip com.welrania.via.Via
                } else if (arg.toLowerCase(Locale.ROOT).endsWith(".via")) {
                    // openFile sends .via files to the main window, or queues them if the window
                    // is not ready.
                    openFile(arg);
                } else if (arg.toLowerCase(Locale.ROOT).endsWith(".zip")) {
                    // try to load each file inside the zip
                    try {
                        for (String innerFilename : ZipUtils.getInsideFilenames(arg)) {
                            // Each zip entry is addressed as '<zip>!/<entry>', e.g.
                            // 'run.zip!/network.xml'; entries for which no dataset can be created
                            // give null and are skipped.
                            String combinedFilename = arg + "!/" + innerFilename;
                            Dataset ds = FileBasedDataSetCreator.createDataSetFromFilename(model, combinedFilename);
                            if (ds != null) {
                                model.addDataSource(ds, true);
                                ds.load();
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A null dataset means no creator recognised the file name, and the argument
                    // is skipped; otherwise the dataset is added and loaded.
                    Dataset ds = FileBasedDataSetCreator.createDataSetFromFilename(model, arg);
                    if (ds != null) {
                        model.addDataSource(ds, true);
                        ds.load();
                    }
                }
            }

            try {
                // Waits for the background loads started above; an interrupt only prints a stack
                // trace and the method continues.
                ViaBackgroundWorker.waitUntilFinished();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The events dataset, if one was added, is loaded only after the other loads have
            // finished.
            EventsDataset eDs = model.getDataManager().getDataSet(EventsDataset.class);
            if (eDs != null) {
                eDs.load();
            }
        } finally {
            model.scripting().setScriptHandling(ScriptingModel.ScriptHandling.ASK);
        }
    }

    public ViaModelImpl getModel() {
        return this.model;
    }

    public ViaViewer getView() {
        return view;
    }

    /**
     * Before run() marks the app ready, names are only queued; afterwards .via files, matched
     * case-insensitively, open in the main window and anything else goes through magicLoad as a
     * single argument.
     */
    public void openFile(String filename) {
        if (this.isAppReady) {
            if (filename.toLowerCase(Locale.ROOT).endsWith(".via")) {
                this.mainWindow.openFile(new File(filename));
            } else {
                this.magicLoad(new String[]{filename});
            }
        } else {
            this.filesToOpen.add(filename);
        }
    }

    /**
     * The docking UI is installed first, then three UIManager keys shrink its title bar and hide
     * slider values.
     */
    private void setupUI() {
        DockingUISettings.getInstance().installUI();
        UIManager.put("DockViewTitleBar.height", 12);
        UIManager.put("DockViewTitleBar.titleFont", new Font("SansSerif", Font.PLAIN, 10));
        UIManager.put("Slider.paintValue", Boolean.FALSE);
    }

    private void createMenus() {
        // The shortcut mask is the platform's menu modifier, Ctrl on Windows and Linux and Command
        // on macOS, and is combined with Shift for Save As.
        int MENU_MASK = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

        // use heavyweight popup menus
        JPopupMenu.setDefaultLightWeightPopupEnabled(false);

        //------ Construct menu -----------
        this.fileMenu = new JMenu("File");
        this.fileMenu.setName("File");

        JMenuItem openMI = new JMenuItem("Open\u2026");
        this.fileMenu.add(openMI);
        openMI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, MENU_MASK));
        openMI.addActionListener(e -> open());

        JMenu openRecentMenu = new JMenu("Open Recent");
        this.fileMenu.add(openRecentMenu);
        // The recent-files submenu is filled once now and rebuilt by the preferences listener
        // whenever the recent-files list changes.
        updateRecentFilesMenu(openRecentMenu);
        this.prefs.addRecentFilesListener(event -> {
            updateRecentFilesMenu(openRecentMenu);
        });

        JMenuItem saveMI = new JMenuItem("Save");
        this.fileMenu.add(saveMI);
        saveMI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, MENU_MASK));
        saveMI.addActionListener(e -> save());

        JMenuItem saveAsMI = new JMenuItem("Save As\u2026");
        this.fileMenu.add(saveAsMI);
        saveAsMI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, MENU_MASK | InputEvent.SHIFT_DOWN_MASK));
        saveAsMI.addActionListener(e -> saveAs());

        // On macOS the Options, Quit and About entries are left out; the Desktop handlers from
        // initDesktopFeatures provide these actions where the platform supports them.
        if (!IS_MACOS) {
            this.fileMenu.addSeparator();

            JMenuItem optionsMI = new JMenuItem("Options\u2026");
            this.fileMenu.add(optionsMI);
            optionsMI.addActionListener(e -> showPreferences());

            this.fileMenu.addSeparator();

            JMenuItem quitMI = new JMenuItem("Quit");
            this.fileMenu.add(quitMI);
            quitMI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, MENU_MASK));
            // Unlike the desktop quit handler, this path has no response object to answer; when
            // the user declines, nothing happens.
            quitMI.addActionListener(e -> {
                if (askForQuit()) {
                    quit();
                }
            });
        }

        this.toolsMenu = new JMenu("Tools");

        this.helpMenu = new JMenu("Help");

        JMenuItem senozonMI = new JMenuItem("Visit northwind.example/via\u2026");
        this.helpMenu.add(senozonMI);
        senozonMI.addActionListener(e -> {
            DesktopIntegrationUtils.openUrlInBrowser("https://www.northwind.example/via/");
        });

        JMenuItem matsimMI = new JMenuItem("Visit matsim.org\u2026");
        this.helpMenu.add(matsimMI);
        matsimMI.addActionListener(e -> {
            DesktopIntegrationUtils.openUrlInBrowser("http://matsim.org/");
        });

        JMenuItem manualMI = new JMenuItem("View Via-Manual online\u2026");
        this.helpMenu.add(manualMI);
        manualMI.addActionListener(e -> DesktopIntegrationUtils.openUrlInBrowser("https://docs.northwind.example/via/"));

        this.helpMenu.addSeparator();

        JMenuItem updatesMI = new JMenuItem("Check for Updates\u2026");
        this.helpMenu.add(updatesMI);
        updatesMI.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The manual check runs synchronously in the listener and, unlike the delayed
                // startup check, shows the new-version dialog even for an ignored update; an error
                // and an up-to-date result each get their own message.
                CheckUpdateResult r = checkForUpdates();
                if (r.isOutdated) {
                    new NewVersionDialog(ViaRevision.VERSION, r.latestVersion, r.latestBuildId, r.latestDownloadUrl, prefs).setVisible(true);
                } else if (r.hadError) {
                    JOptionPane.showMessageDialog(null, "An error occurred while checking for updates.", "Updates", JOptionPane.ERROR_MESSAGE);
                } else {
                    JOptionPane.showMessageDialog(null, "You are using the latest version of Via!", "No Updates available", JOptionPane.INFORMATION_MESSAGE);
                }
            }
        });

        JMenuItem feedbackMI = new JMenuItem("Report Bug/Feedback\u2026");
        this.helpMenu.add(feedbackMI);
        feedbackMI.addActionListener(e -> {
            // The feedback dialog receives the logfile location that logging was set up with in
            // the constructor.
            FeedbackDialog dlg = new FeedbackDialog(mainWindow, osHelper.getLogfileLocation());
            dlg.setVisible(true);
        });

        this.helpMenu.addSeparator();

        JMenuItem licenseMI = new JMenuItem("License Manager\u2026");
        this.helpMenu.add(licenseMI);
        licenseMI.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The same dialog as at startup, but centred on the main window, without a
                // blocking wait and with empty info text.
                LicenseDialog dlg = new LicenseDialog();
                dlg.setLicenseManager(licenseManager);
                dlg.setLicenseDirectory(getLicensesDirectory());
                dlg.setInfoText("");
                SwingUtils.centerFrameOnParent(dlg, mainWindow);
                dlg.setVisible(true);
            }
        });

        if (!IS_MACOS) {
            this.helpMenu.addSeparator();
            JMenuItem aboutMI = new JMenuItem("About Northwind Via\u2026");
            this.helpMenu.add(aboutMI);
            aboutMI.addActionListener(e -> showAbout());
        }
    }

    /**
     * Rebuilds the submenu from scratch: one item per recent file, labelled with its file name and
     * with the full path as tooltip, or a disabled placeholder when the list is empty, then a
     * separator and the clear action.
     */
    private void updateRecentFilesMenu(JMenu recentFilesMenu) {
        recentFilesMenu.removeAll();
        List<String> recentFiles = this.prefs.getRecentFiles();
        if (recentFiles.isEmpty()) {
            JMenuItem noFiles = new JMenuItem("No Recent Files");
            noFiles.setEnabled(false);
            recentFilesMenu.add(noFiles);
        } else {
            for (String file : recentFiles) {
                File f = new File(file);
                JMenuItem fileMI = new JMenuItem(f.getName());
                recentFilesMenu.add(fileMI);
                fileMI.setToolTipText(file);
                // setAction replaces the item's text with the action name, again the file name;
                // the action opens the full stored path through openFile.
                fileMI.setAction(new AbstractAction(f.getName()) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        openFile(file);
                    }
                });
            }
        }
        recentFilesMenu.addSeparator();
        recentFilesMenu.add(new AbstractAction("Clear Recent Files") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Only prefs is changed here; the menu is left to the recent-files listener
                // registered in createMenus.
                prefs.clearRecentFiles();
            }
        });
    }

    /**
     * Appends 'Licenses' plus a trailing separator, adding a separator first only when the
     * preferences path lacks one; e.g. 'prefs' and 'prefs/' both yield 'prefs/Licenses/' where the
     * separator is '/'.
     */
    private String getLicensesDirectory() {
        String prefsDir = osHelper.getPreferencesDirectory();
        if (prefsDir.endsWith(IOUtils.NATIVE_FILE_SEPARATOR)) {
            return prefsDir + "Licenses" + IOUtils.NATIVE_FILE_SEPARATOR;
        } else {
            return prefsDir + IOUtils.NATIVE_FILE_SEPARATOR + "Licenses" + IOUtils.NATIVE_FILE_SEPARATOR;
        }
    }

    /**
     * File and Tools go in at fixed indices 0 and 1 and Help is appended, so those three keep that
     * order relative to each other.
     */
    private void initMenus() {
        createMenus();
        this.mainMenuBar.add(this.fileMenu, 0);
        this.mainMenuBar.add(this.toolsMenu, 1);
        this.mainMenuBar.add(this.helpMenu);
    }

    /**
     * Result of one update check; all flags default to false, and the latest-version fields stay
     * null or 0 when the check fails.
     */
    public static class CheckUpdateResult {
        public boolean hadError = false;
        public boolean isOutdated = false;
        public boolean isIgnored = false;
        public String latestVersion = null;
        public String latestDownloadUrl = null;
        public long latestBuildId = 0;
    }

    /**
     * Fetches a properties file over HTTP with a 5-second timeout. Any status other than 200 or
     * 201, an I/O error or an interrupt marks the result as an error. Otherwise keys named
     * RELEASETYPE plus '.build', '.dlurl' and '.version' are read. Example: latest build 120
     * against running build 118 gives isOutdated true, and isIgnored is true if the ignored-update
     * preference is 120 or higher.
     */
    public CheckUpdateResult checkForUpdates() {
        log.info("checking for update...");
        CheckUpdateResult result = new CheckUpdateResult();
        Properties prop = new Properties();
        boolean failed = true;
        try {
        	final HttpClient HTTP_CLIENT = HttpClient.newBuilder().build();
        	final HttpResponse.BodyHandler<InputStream> AS_STREAM = HttpResponse.BodyHandlers.ofInputStream();

        	final HttpRequest request = HttpRequest.newBuilder()
        			.uri(URI.create("https://www.northwind.example/via/updatedata"))
        			.timeout(Duration.ofSeconds(5))
        			.build();

        	final HttpResponse<InputStream> response = HTTP_CLIENT.send(request, AS_STREAM);

        	final int statusCode = response.statusCode();
        	if (statusCode == 200 || statusCode == 201) {
        		InputStream stream = response.body();
        		// Properties.load reads key=value lines from the response body.
        		prop.load(stream);
        		stream.close();
        		failed = false;
        	}

        } catch (IOException | InterruptedException e) {
            log.error("Could not check for updates", e);
        }

        if (failed) {
            result.hadError = true;
            return result;
        }

        String latestBuildId = prop.getProperty(ViaRevision.RELEASETYPE+".build");
        if (latestBuildId == null) {
            // we have no data, so we cannot detect if there is new version
            result.hadError = true;
            return result;
        }

        result.latestDownloadUrl = prop.getProperty(ViaRevision.RELEASETYPE+".dlurl");
        result.latestVersion = prop.getProperty(ViaRevision.RELEASETYPE+".version");
        try {
            result.latestBuildId = Long.parseLong(latestBuildId);
            // without a build ID the running version is never reported as outdated
            result.isOutdated = ViaRevision.BUILD_ID != null && result.latestBuildId > ViaRevision.BUILD_ID;
            result.isIgnored = result.latestBuildId <= this.prefs.getIgnoredUpdate();
            // The last-check time is stored only after the build id parsed, so a failed check is
            // tried again at the next startup.
            this.prefs.setLastCheckedForUpdates(System.currentTimeMillis());
        } catch (Exception e) {
            result.hadError = true;
        }
        return result;
    }

    /**
     * Initializes the application
     */
    public void run() {
        // Order matters: menus exist before initTools uses toolsMenu, preference panels are
        // registered before DelayedInitialization looks up the colors panel, and isAppReady is set
        // only after the window is displayed so queued files open in a visible window. Any
        // exception closes the splash, shows an error and exits with status 1.
        try {

            // set up the UI defaults
            log.info(">> [startup] setup ui");
            // The shared custom colors are registered and made the color chooser default before
            // any UI that uses them is built.
            CustomColors customColors = new CustomColors();
            this.model.registry().register(customColors);
            ColorChooserMenu.setDefaultCustomColors(customColors);
            setupUI();

            log.info(">> [startup] init menus");
            initMenus();
            log.info(">> [startup] init tools");
            initTools();
            log.info(">> [startup] load dataset creators");
            loadDataSetCreators();
            log.info(">> [startup] load layer factories");
            loadLayerFactories();
            log.info(">> [startup] load layers");
            loadLayers();
            log.info(">> [startup] load idset factories");
            loadIdSetFactories();
            log.info(">> [startup] load overlays");
            loadOverlays();
            log.info(">> [startup] load queries");
            loadQueries();
            log.info(">> [startup] load tools");
            loadTools();
            log.info(">> [startup] add pref panes");
            this.model.registry().register(new GeneralPreferencesPanel(this.prefs, this, null), PreferencePanel.class);
            this.model.registry().register(new UpdatePreferencesPanel(this.prefs, this), PreferencePanel.class);
            // The colors panel is also registered under its own class, which DelayedInitialization
            // uses to find it.
            this.model.registry().register(new ColorsPreferencesPanel(this.prefs, this.model), PreferencePanel.class, ColorsPreferencesPanel.class);
            log.info(">> [startup] load extensions");
            loadExtensions();
            log.info(">> [startup] load scripting support");
            loadScriptingSupport();
            log.info(">> [startup] load plugins");
            loadPlugins(this.model, this.view);

            log.info(">> [startup] create via window");
            ViaWindow window = new ViaWindow(this.model, this.view, this.mainMenuBar);
            window.addWindowListener(new ViaWindowListener());
            this.mainWindow = window;

            log.info(">> [startup] load window state");
            // Window size and position from prefs are applied before display and written back by
            // savePreferences on quit.
            this.mainWindow.loadWindowState(this.prefs);

            if (this.splashScreen != null) {
                this.splashScreen.close();
                this.splashScreen = null;
            }

            log.info(">> [startup] show window");
            window.display(this.prefs);
            
            // Only non-commercial licenses set isFreeVersion, so only they get the upgrade hint.
            if (isFreeVersion)
            {
            	UpgradeHint.showIfNeeded(this.prefs);
            }

            log.info(">> [startup] app is ready");
            this.isAppReady = true;
            // Replays names queued by openFile while the app was starting; with isAppReady now
            // true they are opened directly.
            for (String filename : this.filesToOpen) {
                openFile(filename);
            }

            // remaining initialization runs in the background after the window is shown
            new Thread(new DelayedInitialization(), "delayedInit").start();

        } catch(Exception e) {
            if (this.splashScreen != null) {
                this.splashScreen.close();
                this.splashScreen = null;
            }
            log.error("There was a problem initializing the application.", e);
            JOptionPane.showMessageDialog(null, "There was a problem initializing the application. See logfile for more details.", "via", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
    }

    /**
     * Only fills keys the current look and feel does not define, so its own values win; the value
     * is written both to the given defaults and to UIManager.
     */
    private static void addIfMissing(UIDefaults defaults, String key, Object value) {
        if (!defaults.containsKey(key)) {
            defaults.put(key, value);
            UIManager.put(key, value);
        }
    }

    /**
     * The Via instance, and with it the preferences, is created before the look and feel is set
     * because the default theme comes from prefs; any license dialog the constructor shows
     * therefore appears in the look and feel active before this choice.
     */
    private static void runGui(String[] args) {
        Via via = new Via();

        boolean useFlatLAF = false;

        // The via.theme system property overrides the stored theme. 'darcula' or 'dark' selects
        // the dark FlatLaf theme and 'light' the light one, ignoring case; any other value uses
        // the system look and feel.
        String theme = System.getProperty("via.theme", via.prefs.getTheme());
        try {
            if ("darcula".equalsIgnoreCase(theme) || "dark".equalsIgnoreCase(theme)) {
                UIManager.setLookAndFeel(new FlatDarculaLaf());
                useFlatLAF = true;
            } else if ("light".equalsIgnoreCase(theme)) {
                UIManager.setLookAndFeel(new FlatIntelliJLaf());
                useFlatLAF = true;
            } else {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                useFlatLAF = false;
            }
        } catch (ClassNotFoundException | InstantiationException | UnsupportedLookAndFeelException | IllegalAccessException e) {
            // If setting the look and feel fails, the current one stays and the FlatLaf-specific
            // icon below is skipped.
            log.warn("Could not set System Look and Feel.", e);
            useFlatLAF = false;
        }

        if (useFlatLAF) {
            // With FlatLaf, internal frames get a title icon built from the application window
            // icons at 16 by 16 pixels.
            List<Image> images = ViaResource.getWindowIcons();
            UIManager.put("InternalFrame.icon", new FlatTitlePaneIcon(images, new Dimension(16, 16)));
        }

        // add look and feel defaults that are not set yet
        UIDefaults defaultValues = UIManager.getDefaults();
        addIfMissing(defaultValues, "Slider.trackWidth", 7);
        addIfMissing(defaultValues, "Slider.majorTickLength", 6);
        addIfMissing(defaultValues, "Slider.highlight", new ColorUIResource(255, 255, 255));
        addIfMissing(defaultValues, "Slider.horizontalThumbIcon", MetalIconFactory.getHorizontalSliderThumbIcon());
        addIfMissing(defaultValues, "Slider.verticalThumbIcon", MetalIconFactory.getVerticalSliderThumbIcon());
        addIfMissing(defaultValues, "Slider.focusInsets", new InsetsUIResource(0, 0, 0, 0));
        addIfMissing(defaultValues, "ToolTip.font", new Font("SansSerif", Font.PLAIN, 11));

        // When the constructor stopped without a valid license, nothing more happens and main
        // returns.
        if (via.hasValidLicense) {
            via.run();
            // Arguments are handled only after run(), so datasets load into a fully set up model
            // and window.
            if (args.length > 0) {
                // check for files to load
                via.magicLoad(args);
            }
        }
    }

    @Override
    public void handleAppEvent(AppEvent event) {
        // Only ShowPrefPanel events are handled, and the panel name they carry is passed on to
        // showPreferencePanel; all other events are ignored.
        if (event instanceof ShowPrefPanel) {
            showPreferencePanel(((ShowPrefPanel) event).panel);
        }
    }

    public static void main(String[] args) {
        runGui(args);
    }

    private class ViaWindowListener implements WindowListener {

        public void windowOpened(WindowEvent e) {}

        /**
         * Closing the window quits only if askForQuit agrees; otherwise the listener just returns.
         */
        public void windowClosing(WindowEvent e) {
            if (askForQuit()) {
                quit();
            }
        }

        public void windowClosed(WindowEvent e) {}

        public void windowIconified(WindowEvent e) {}

        public void windowDeiconified(WindowEvent e) {}

        public void windowActivated(WindowEvent e) {}

        public void windowDeactivated(WindowEvent e) {}

    }

    /**
     * Runs on its own 'delayedInit' thread after the window is shown, so color loading, font
     * pre-loading, the memory and update checks and CRS pre-loading do not hold up startup.
     */
    private class DelayedInitialization implements Runnable {

        @Override
        public void run() {
            log.info(">> [startup delayed] start delayed init");

            // colors
            ColorsPreferencesPanel colorsPrefPanel = Via.this.model.registry().find(ColorsPreferencesPanel.class);
            // The colors panel was registered during run(), before this thread started; the
            // gradients are registered and filled with the default numeric mappings before the
            // panel loads them.
            ColorGradients gradients = new ColorGradients();
            Via.this.model.registry().register(gradients);
            DefaultNumericColorMappings.registerDefaults(gradients);
            colorsPrefPanel.loadGradients();
            CustomColors customColors = Via.this.model.registry().find(CustomColors.class);
            colorsPrefPanel.loadColors();

            log.info(">> [startup delayed] pre-load fonts");
            // The returned font list is not kept; the call is there so the fonts are pre-loaded on
            // this thread.
            FontUtils.supportedFonts();

            log.info(">> [startup delayed] check memory");
            // Warns when the JVM's maximum heap is below 85 % of the value stored at the previous
            // start. Example: 8192 MB last time and 6144 MB now gives 6144 < 6963.2, so the
            // warning shows; the new value is stored first, so a single drop warns only once.
            long maxMem = Runtime.getRuntime().maxMemory();
            long prevMaxMem = Via.this.prefs.getLastMaxMemory();
            Via.this.prefs.setLastMaxMemory(maxMem);
            if (maxMem < 0.85*prevMaxMem) {
                JOptionPane.showMessageDialog(null,
                        "Via is running with considerably less memory than last time.\n" +
                        "If you have just upgraded to a newer version of Via, you might\n" +
                        "want to change the memory settings again to your likes.",
                        "Changed Memory Settings Detected",
                        JOptionPane.WARNING_MESSAGE);
            }

            // check for updates
            log.info(">> [startup delayed] check updates");
            if (Via.this.prefs.isCheckForUpdates()) {
                // Three days in milliseconds, 259,200,000; the automatic check runs only when
                // update checks are enabled and the last recorded check is older than that.
                long time3days = 3 /*days*/ * 24 /*hours*/ * 60 /*minutes*/ * 60 /*seconds*/ * 1000 /*millis*/;
                if (Via.this.prefs.getLastCheckedForUpdates()+time3days < System.currentTimeMillis()) {
                    CheckUpdateResult r = checkForUpdates();
                    // Unlike the manual menu check, an update the user chose to ignore is not
                    // shown, and errors produce no message.
                    if (r.isOutdated && !r.isIgnored) {
                        new NewVersionDialog(ViaRevision.VERSION, r.latestVersion, r.latestBuildId, r.latestDownloadUrl, Via.this.prefs).setVisible(true);
                    }
                }
            }

            // preload CRSs
            log.info(">> [startup delayed] preload CRSs");
            // Runs last, after the EPSG directory property was set in the constructor.
            CrsLookup.initialize();

            log.info(">> [startup delayed] end delayed init");
        }

    }

	/**
	 * Returns a read-only view of the plugins that passed their license check in loadPlugins, not
	 * a copy.
	 */
	public List<ViaPlugin> getLoadedPlugins() {
		return Collections.unmodifiableList(this.loadedPlugins);
	}
}
