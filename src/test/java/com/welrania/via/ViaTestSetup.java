/*
 * Builds, in one constructor, the model, viewer and scenario that the program's tests work on,
 * making the same calls in the same order as the program's start-up. It sets the XML resolution
 * mode, shares one Preferences object and adds the scenario data set. It then fills
 * model.registry(), adds layers and overlays to the model, and registers object actions with the
 * query manager. Everything is reached afterwards through the three public fields. Each instance
 * builds its own model, but the DTD resolution mode and the colour chooser's default custom
 * colours are static and stay set after construction.
 */
package com.welrania.via;

import com.welrania.utils.swing.colors.ColorChooserMenu;
import com.welrania.utils.swing.colors.CustomColors;
import com.welrania.utils.symbols.Symbols;
import com.welrania.utils.xml.FastAbstractXmlParser;
import com.welrania.via.analysis.stuckagents.StuckAgentsAnalysisTool;
import com.welrania.via.animations.AnimationsLayer;
import com.welrania.via.app.preferences.ColorsPreferencesPanel;
import com.welrania.via.app.preferences.GeneralPreferencesPanel;
import com.welrania.via.app.preferences.PreferencePanel;
import com.welrania.via.app.preferences.Preferences;
import com.welrania.via.app.preferences.UpdatePreferencesPanel;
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
import com.welrania.via.extensions.shapeFile.ShapeFileExtension;
import com.welrania.via.extensions.xyPlotter.XyPlotterExtension;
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
import com.welrania.via.layers.vehicles.CircleVehiclePainter;
import com.welrania.via.layers.vehicles.EmptyVehiclePainter;
import com.welrania.via.layers.vehicles.SquareVehiclePainter;
import com.welrania.via.layers.vehicles.SymbolVehiclePainter;
import com.welrania.via.layers.vehicles.TriangleVehiclePainter;
import com.welrania.via.layers.vehicles.VehiclePainterOptions;
import com.welrania.via.layers.vehicles.VehiclesLayerFactory;
import com.welrania.via.layers.vehicles.VehiclesLayerFromPopulationFactory;
import com.welrania.via.overlay.CustomText.CustomTextOverlay;
import com.welrania.via.overlay.FpsOverlay;
import com.welrania.via.overlay.LogoOverlay;
import com.welrania.via.overlay.legend.LegendOverlay;
import com.welrania.via.overlay.northarrow.NorthArrowOverlay;
import com.welrania.via.overlay.scalebar.ScalebarOverlay;
import com.welrania.via.overlay.time.ClockOverlay;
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

/**
 * Sets a model up as {@code Via} does behind its licence check: the model, the viewer, the scenario
 * of a non-commercial licence, and what {@code Via.run} registers (custom colours, data set
 * creators, layer factories, painters, layers, overlays, tools, preference panels, id set
 * factories, queries, scripting support and extensions). The window, the licensed network editor
 * layer and the plug-ins are left out; a test adds a plug-in's extensions as
 * {@code Via.loadPlugins} does. The preference panels get no {@code Via}, which only the licence
 * check builds; the update panel uses it only to check for updates.
 */
public final class ViaTestSetup {

	/**
	 * The model that every registration below goes into; tests and helpers such as TestNetwork and
	 * TestWindow work on it.
	 */
	public final ViaModelImpl model;
	/**
	 * The viewer built over the model with the same preferences; TestWindow puts it into the
	 * window, and the logo overlay is given it too.
	 */
	public final ViaViewer view;
	/**
	 * The scenario shared by the scenario data set, the regex id set factories, the node flow and
	 * follower actions, the facility analyses and three of the script factories.
	 */
	public final Scenario scenario;

	public ViaTestSetup() {
		// Set at the very start. The mode is static, so it holds for every later parser in the JVM
		// until something changes it, as XmlParserTest does after each of its own tests.
		FastAbstractXmlParser.setDtdResolution(FastAbstractXmlParser.DtdResolution.LOCAL_FIRST);
		// This one Preferences object is handed to the model, the viewer and all three preference
		// panels.
		Preferences prefs = new Preferences();
		ViaModelImpl model = new ViaModelImpl(900, 550, prefs);
		Scenario scenario = new Scenario(model, 500);
		// The viewer takes the model, so it can only be built after it.
		ViaViewer view = new ViaViewer(model, prefs);
		model.setAnimations(new AnimationsLayer(model));
		// The scenario data set goes into the data manager under ScenarioDataset.class, and the
		// same instance is given to its creator, so both refer to one data set.
		ScenarioDataset agentsDS = new ScenarioDataset(model, scenario);
		model.getDataManager().addDataSet(ScenarioDataset.class, agentsDS);
		model.registry().register(new ScenarioDatasetCreator(agentsDS));

		// as Via.run sets up the UI
		CustomColors customColors = new CustomColors();
		// The same CustomColors object is registered and made the colour chooser's static default,
		// so both refer to one list; that default stays set after this setup.
		model.registry().register(customColors);
		ColorChooserMenu.setDefaultCustomColors(customColors);

		// as Via.loadDataSetCreators
		model.registry().register(new NetworkDatasetCreator());
		model.registry().register(new MatsimEventsDatasetCreator(model));
		model.registry().register(new MatsimPopulationDatasetCreator(model));
		model.registry().register(new VehiclesDatasetCreator());
		model.registry().register(new FacilitiesDatasetCreator());
		model.registry().register(new HouseholdsDatasetCreator(model));
		model.registry().register(new ImageDatasetCreator());
		model.registry().register(new LabelDatasetCreator());

		// as Via.loadLayerFactories
		model.registry().register(new NetworkLayerFactory(model));


		model.registry().register(new VehiclesLayerFactory(model));
		model.registry().register(new VehiclesLayerFromPopulationFactory(model));
		model.registry().register(new ActivitiesLayerFactory(model));
		model.registry().register(new ActivitiesLayerFromPopulationFactory(model));
		model.registry().register(new HouseholdsLayerFactory(model));
		model.registry().register(new LinkVolumesLayerFactory(model));
		model.registry().register(new LinkVolumesDiffLayerFactory(model));
		model.registry().register(new NetworkDiffLayerFactory(model));
		model.registry().register(new FacilitiesLayerFactory(model));
		model.registry().register(new ImageLayerFactory(model));
		model.registry().register(new LabelLayerFactory(model));

		// Each options init call comes before the painters of its kind are registered, in the same
		// order for vehicles, symbols, charts and relations.
		VehiclePainterOptions.init(model);

		model.registry().register(new TriangleVehiclePainter());
		model.registry().register(new SquareVehiclePainter());
		model.registry().register(new CircleVehiclePainter());
		model.registry().register(new EmptyVehiclePainter());
		// SymbolVehiclePainter takes a Symbols outline followed by two strings, while
		// SymbolPainterImpl below takes the two strings first; the outlines are the polygons
		// SymbolsTest checks.
		model.registry().register(new SymbolVehiclePainter(Symbols.ARROW_UP, "arrowUp", "Arrow Up"));
		model.registry().register(new SymbolVehiclePainter(Symbols.HEXAGON, "hexagon", "Hexagon"));
		model.registry().register(new SymbolVehiclePainter(Symbols.AIRPLANE_1, "airplane1", "Airplane 1"));

		SymbolPainterOptions.init(model);

		// Symbol painters are registered with no explicit classes, unlike the attribute factories
		// further down.
		model.registry().register(new CircleSymbolPainter());
		model.registry().register(new SymbolPainterImpl("triangle", "Triangle", Symbols.TRIANGLE));
		model.registry().register(new SymbolPainterImpl("diamond", "Diamond", Symbols.DIAMOND));
		model.registry().register(new SymbolPainterImpl("arrowUp", "Arrow Up", Symbols.ARROW_UP));
		model.registry().register(new SymbolPainterImpl("square", "Square", Symbols.SQUARE));
		model.registry().register(new SymbolPainterImpl("pentagon", "Pentagon", Symbols.PENTAGON));
		model.registry().register(new SymbolPainterImpl("hexagon", "Hexagon", Symbols.HEXAGON));
		model.registry().register(new NoSymbolPainter()); // Null pattern
		model.registry().register(new SymbolPainterImpl("quadStar", "4-pointed Star", Symbols.QUAD_STAR));
		model.registry().register(new SymbolPainterImpl("pentaStar", "5-pointed Star", Symbols.PENTA_STAR));
		model.registry().register(new SymbolPainterImpl("hexaStar", "6-pointed Star", Symbols.HEXA_STAR));
		model.registry().register(new SymbolPainterImpl("cross", "Cross", Symbols.CROSS));
		model.registry().register(new SymbolPainterImpl("plus", "Plus", Symbols.PLUS));
		model.registry().register(new SymbolPainterImpl("minus", "Minus", Symbols.MINUS));
		model.registry().register(new SymbolPainterImpl("bar", "Bar", Symbols.BAR));
		model.registry().register(new SymbolPainterImpl("arrow1", "Arrow 1", Symbols.ARROW1));
		model.registry().register(new SymbolPainterImpl("arrow2", "Arrow 2", Symbols.ARROW2));
		model.registry().register(new SymbolPainterImpl("arrow3", "Arrow 3", Symbols.ARROW4));
		model.registry().register(new SymbolPainterImpl("arrow4", "Arrow 4", Symbols.ARROW5));
		model.registry().register(new SymbolPainterImpl("man", "Person 1", Symbols.MAN));
		model.registry().register(new SymbolPainterImpl("woman", "Person 2", Symbols.WOMAN));
		model.registry().register(new SymbolPainterImpl("airplane1", "Airplane 1", Symbols.AIRPLANE_1));
		model.registry().register(new SymbolPainterImpl("airplane2", "Airplane 2", Symbols.AIRPLANE_2));
		model.registry().register(new SymbolPainterImpl("shipLarge", "Ship (Cruise)", Symbols.SHIP_LARGE));
		model.registry().register(new SymbolPainterImpl("shipCargo", "Ship (Cargo)", Symbols.SHIP_CARGO));
		model.registry().register(new SymbolPainterImpl("shipSail", "Ship (Sail)", Symbols.SHIP_SAIL));
		model.registry().register(new SymbolPainterImpl("shipTourist", "Ship (Tourist)", Symbols.SHIP_TOURIST));
		model.registry().register(new SymbolPainterImpl("shipTop", "Ship (Top View)", Symbols.SHIP_TOP));
		model.registry().register(new SymbolPainterImpl("footLeft", "Left Foot", Symbols.FOOT_LEFT));
		model.registry().register(new SymbolPainterImpl("footRight", "Right Foot", Symbols.FOOT_RIGHT));
		model.registry().register(new SymbolPainterImpl("feet", "Feet", Symbols.FEET));
		model.registry().register(new SymbolPainterImpl("carSide", "Car (Side)", Symbols.CAR_SIDE));
		model.registry().register(new SymbolPainterImpl("shelter", "Shelter", Symbols.SHELTER));
		model.registry().register(new SymbolPainterImpl("house", "House", Symbols.HOUSE));
		model.registry().register(new SymbolPainterImpl("factory", "Factory", Symbols.FACTORY));
		model.registry().register(new SymbolPainterImpl("shoppingCart", "Shopping Cart", Symbols.SHOPPING_CART));
		model.registry().register(new SymbolPainterImpl("tree1", "Tree 1", Symbols.TREE_1));
		model.registry().register(new SymbolPainterImpl("tree2", "Tree 2", Symbols.TREE_2));

		ChartPainterOptions.init(model);

		model.registry().register(new NoChartPainter());
		model.registry().register(new PieChartPainter());
		model.registry().register(new AbsoluteBarChartPainter());
		model.registry().register(new RelativeBarChartPainter());
		model.registry().register(new AbsoluteStackedBarChartPainter());
		model.registry().register(new RelativeStackedBarChartPainter());

		RelationPainterOptions.init(model);

		model.registry().register(new NoRelationPainter());
		model.registry().register(new CurveRelationPainter());
		model.registry().register(new StraightRelationPainter());

		// The network actions and the agents attribute manager take the model and go into the
		// registry, not into the query manager.
		model.registry().register(new NetworkExportAction(model));
		model.registry().register(new NetworkCutterAction(model));
		model.registry().register(new NetworkMergeAction(model));
		model.registry().register(new AgentsAttributeManager(model));

		model.registry().register(new FilebasedAttributeFactory(model));
		// These four are registered only under LinkAttributeFactory. Under the rules
		// DefaultRegistryTest shows, a lookup by their own class would miss them, while a
		// LinkAttributeFactory lookup lists them in this order.
		model.registry().register(new DynamicLinkAttributeFactory(model), LinkAttributeFactory.class);
		model.registry().register(new DifferenceLinkAttributeFactory(model), LinkAttributeFactory.class);
		model.registry().register(new AggregatedVehicleAttributeFactory(), LinkAttributeFactory.class);
		model.registry().register(new ChangeEventsAttributeFactory(model), LinkAttributeFactory.class);

		// The integrated factories are registered under their interface and also under their own
		// class, so a lookup by either one finds them.
		model.registry().register(new IntegratedLinkAttributeFactory(), LinkAttributeFactory.class, IntegratedLinkAttributeFactory.class);
		model.registry().register(new IntegratedNodeAttributeFactory(), NodeAttributeFactory.class, IntegratedNodeAttributeFactory.class);
		model.registry().register(new IntegratedAttributeFactory(), FacilityAttributeFactory.class, IntegratedAttributeFactory.class);

		// as Via.loadLayers
		BackgroundLayer layer = new BackgroundLayer(model);
		// Layers and overlays go onto the model, not into the registry; the background layer is
		// the first layer added here.
		model.addLayer(layer);

		// as Via.loadOverlays
		model.addOverlay(new ClockOverlay(model));
		model.addOverlay(new FpsOverlay(model));
		model.addOverlay(new CustomTextOverlay(model));
		model.addOverlay(new ScalebarOverlay(model));
		// FeatureSwitches.useLegend is read once, while the setup is built; the legend overlay is
		// added only if the switch is on at that moment.
		if (FeatureSwitches.useLegend) {
			model.addOverlay(new LegendOverlay(model));
		}
		model.addOverlay(new NorthArrowOverlay(model));
		// The logo overlay also takes the viewer, and it is allowed to be hidden before it is
		// added.
		LogoOverlay overlay = new LogoOverlay(model, view);
		overlay.setAllowHiding(true);
		model.addOverlay(overlay);

		// as Via.loadTools
		new ZoomTool(model, model.getView());
		// The export and recording tools take the viewer and the model, in that order.
		model.registry().register(new PdfExport(view, model));
		model.registry().register(new ScreenshotRecorder(view, model));
		model.registry().register(new MultiFormatExporter(view, model));
		model.registry().register(new ViewsTool(model));
		model.registry().register(new CustomSymbolsTool(model));
		model.registry().register(new FileTools(model));
		model.registry().register(new StuckAgentsAnalysisTool(model));

		model.registry().register(new CsvTableExporterFactory());
		model.registry().register(new TxtTableExporterFactory());
		model.registry().register(new XlsTableExporterFactory());
		model.registry().register(new XlsxTableExporterFactory());
		model.registry().register(new HtmlTableExporterFactory());

		// as Via.run adds the preference panes
		model.registry().register(new GeneralPreferencesPanel(prefs, null, null), PreferencePanel.class);
		model.registry().register(new UpdatePreferencesPanel(prefs, null), PreferencePanel.class);
		model.registry().register(new ColorsPreferencesPanel(prefs, model), PreferencePanel.class, ColorsPreferencesPanel.class);

		// as Via.loadIdSetFactories
		model.registry().register(new EditableIdSetFactory());
		model.registry().register(new FileBasedIdSetFactory());
		model.registry().register(new PopulationSampleIdSetFactory());
		// The two regex id set factories are the only ones here that take the scenario.
		model.registry().register(new AgentRegexIdSetFactory(scenario));
		model.registry().register(new VehicleRegexIdSetFactory(scenario));

		// as Via.loadQueries
		model.getQueryManager().registerObjectAction(NetworkLinkObject.class, new LinkDetailsAction(model));
		model.getQueryManager().registerObjectAction(NetworkLinkObject.class, new SelectLinkAnalysisAction(model));

		// A single CopyIdAction instance serves every object class it reports through
		// getSupportedObjects.
		CopyIdAction idAction = new CopyIdAction();
		for (Class<? extends QueryObject> objectClass : CopyIdAction.getSupportedObjects()) {
			model.getQueryManager().registerObjectAction(objectClass, idAction);
		}

		model.getQueryManager().registerObjectAction(NetworkNodeObject.class, new NodeFlowAction(model, scenario));
		model.getQueryManager().registerObjectAction(NetworkNodeObject.class, new NetworkTravelTimeAction(model));
		model.getQueryManager().registerObjectAction(NetworkNodeObject.class, new NetworkShortestPathsAction(model));

		// These four node actions, together with RemoveNodeAction below, are all registered for
		// NodeQueryObject; the edit, get and remove link actions are all registered for
		// LinkQueryObject.
		model.getQueryManager().registerObjectAction(NodeQueryObject.class, new MoveNodeHereAction());
		model.getQueryManager().registerObjectAction(NodeQueryObject.class, new EditNodeCoordinateAction());
		model.getQueryManager().registerObjectAction(NodeQueryObject.class, new SelectFromNodeAction());
		model.getQueryManager().registerObjectAction(NodeQueryObject.class, new SelectToNodeAction());

		model.getQueryManager().registerObjectAction(LinkQueryObject.class, new EditLinkAttributesAction());
		model.getQueryManager().registerObjectAction(LinkQueryObject.class, new GetLinkAttributesAction());

		model.getQueryManager().registerObjectAction(NodeQueryObject.class, new RemoveNodeAction());
		model.getQueryManager().registerObjectAction(LinkQueryObject.class, new RemoveLinkAction());

		// Agent query objects get the plan and follower actions; the follower also takes the
		// scenario.
		model.getQueryManager().registerObjectAction(AgentQueryObject.class, new AgentPlanAction(model));
		model.getQueryManager().registerObjectAction(AgentQueryObject.class, new AgentFollowerAction(model, scenario));

		// Facility objects get two actions, while the three facility analyses that follow go into
		// the registry and take the scenario.
		model.getQueryManager().registerObjectAction(FacilityObject.class, new SelectFacilityAnalysisAction(model));
		model.getQueryManager().registerObjectAction(FacilityObject.class, new FacilityChartsAction());

		model.registry().register(new FacilityArrivals(model, scenario));
		model.registry().register(new FacilityDepartures(model, scenario));
		model.registry().register(new FacilityLoad(model, scenario));

		// as Via.loadScriptingSupport
		model.registry().register(new ScriptAgentPlanQuery(model));
		model.registry().register(new ScriptAgentFollowerQuery(model, scenario));
		model.registry().register(new LinkVolumesScriptAnalysisFactory(scenario));
		model.registry().register(new NodeFlowScriptAnalysisFactory(scenario));

		// as Via.loadExtensions
		new ShapeFileExtension().init(model);
		new XyPlotterExtension(true).init(model);

		// The fields are assigned last, once every registration has run.
		this.model = model;
		this.view = view;
		this.scenario = scenario;
	}
}
