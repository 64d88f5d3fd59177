/*
 * Builds the application's main frame: a docking desktop holding the visualization view, a
 * switcher of control panels, a queries panel, a timeline and a speed controller, plus a toolbar
 * and the Time and Window menus. The constructor adds registry listeners, so query mouse buttons
 * and viewer header components registered with the model, before or after construction, get action
 * listeners or a slot in the view's title bar. A QueryMouseButtonListener makes its button's mouse
 * listener the active one on the view and deselects the other buttons. The docking layout is
 * written to XML at the end of the constructor and kept as the reset target, while
 * storeWindowState and loadWindowState save and restore bounds, extended state and layout through
 * Preferences. Save and open go through ViaFileImpl and set the model's file, and a
 * ModelChangeListener turns that file into the window title.
 */
package com.welrania.via;

import com.welrania.utils.data.Time;
import com.welrania.utils.registry.RegistryChangeEvent;
import com.welrania.utils.registry.RegistryListener;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.app.MainAppImpl;
import com.welrania.via.app.preferences.Preferences;
import com.welrania.via.data.Dataset;
import com.welrania.via.data.FileBasedDataSetCreator;
import com.welrania.via.data.LayerChangeListener;
import com.welrania.via.gui.AgentGroupsControl;
import com.welrania.via.gui.CustomTimeRangeDialog;
import com.welrania.via.gui.DataSourcesControl;
import com.welrania.via.gui.LayersControl;
import com.welrania.via.gui.OverlayControl;
import com.welrania.via.gui.PanelSwitcher;
import com.welrania.via.gui.QueryMouseButton;
import com.welrania.via.gui.QueryMouseListener;
import com.welrania.via.gui.SpeedController;
import com.welrania.via.gui.Timeslider;
import com.welrania.via.gui.ViaFileChooser;
import com.welrania.via.gui.ViaToolbar;
import com.welrania.via.gui.ViaToolbarItem;
import com.welrania.via.gui.ViewerHeaderElement;
import com.welrania.via.gui.WindowMenuManager;
import com.welrania.via.gui.WindowPosition;
import com.welrania.via.gui.icons.ColoredViaIcons;
import com.welrania.via.gui.legend.LegendWindow;
import com.welrania.via.gui.mainWindow.CustomDockableContainerFactory;
import com.welrania.via.gui.mainWindow.DockUtils;
import com.welrania.via.gui.mainWindow.DockableControls;
import com.welrania.via.gui.mainWindow.DockableQueries;
import com.welrania.via.gui.mainWindow.DockableSpeedController;
import com.welrania.via.gui.mainWindow.DockableTimeline;
import com.welrania.via.gui.mainWindow.DockableVisView;
import com.welrania.via.gui.mainWindow.SpeedLabel;
import com.welrania.via.gui.mainWindow.TimeLabel;
import com.welrania.via.gui.queries.QueryControl;
import com.welrania.via.interaction.MoveViewHandler;
import com.welrania.via.interaction.QueryMouseHandler;
import com.welrania.via.interaction.RulerMouseHandler;
import com.welrania.via.io.ViaFileImpl;
import com.welrania.via.queries.CoordinateHighlighter;
import com.welrania.via.queries.QueryHandler;
import com.vlsolutions.swing.docking.DockableContainerFactory;
import com.vlsolutions.swing.docking.DockableState;
import com.vlsolutions.swing.docking.DockingConstants;
import com.vlsolutions.swing.docking.DockingDesktop;
import com.vlsolutions.swing.docking.DockingPreferences;
import com.vlsolutions.swing.toolbars.ToolBarConstraints;
import com.vlsolutions.swing.toolbars.ToolBarContainer;
import com.vlsolutions.swing.toolbars.ToolBarPanel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Also serves as the ActionListener of the save and open toolbar items created in setupToolbar,
 * and dispatches on their action commands in actionPerformed.
 */
public class ViaWindow extends JFrame implements ActionListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Base of the window title; ModelChangeListener appends ": " and the file name when the model
	 * has a file.
	 */
	private static final String DEFAULT_TITLE = "Welrania Via";
	/**
	 * Keys passed to PanelSwitcher.addPanel and switchToPanel. The title listener in
	 * setupPanelSwitcher and the Window menu items compare against these same constants.
	 */
	private static final String PANEL_DATA_SOURCES = "Data";
	private static final String PANEL_LAYERS = "Layers";
	private static final String PANEL_AGENT_GROUPS = "AgentGroups";
	private static final String PANEL_OVERLAYS = "Overlays";

	/**
	 * Read once from the model's view in the constructor to size the frame and the view's minimum
	 * size; later view resizes do not update it.
	 */
	private final int viewWidth;

	private final int viewHeight;

	/**
	 * Pixel width added to the view width for the initial frame size and used as the preferred
	 * width of the control panel switcher.
	 */
	private static final int layersWidth = 200;

	/**
	 * North toolbar panel of the toolbar container; the Window menu toggles its visibility.
	 */
	private final ToolBarPanel toolBarPanel;
	private ViaToolbar toolBar;
	/**
	 * Null when FeatureSwitches.useLegend is false; createWindowMenu only uses it under the same
	 * switch.
	 */
	private final LegendWindow legend;
	/**
	 * Holds every dockable; its XML form is what gets captured as the default, stored, restored
	 * and reset.
	 */
	private final DockingDesktop desk;
	private final DockableVisView mainArea;

	private final DockableTimeline dockTimeline;

	private final DockableControls dockControls;

	private final DockableQueries dockQueries;

	// the docking state of freshly initialized window
	private final String defaultDockingState;

	private final TimeLabel timeLabel;

	private final SpeedLabel speedLabel;

	private final ViaViewer view;
	private final ViaModelImpl model;
	private final QueryMouseHandler queryMouseHandler;
	private final MoveViewHandler moveViewHandler;
	private final RulerMouseHandler rulerMouseHandler;

	/**
	 * Set in setupToolbar. The registry listener clicks it to fall back to moving the view when
	 * the button owning the active query handler is removed.
	 */
	private QueryMouseButton moveViewQueryButton = null;
	private QueryMouseButton rulerQueryButton = null;

	private static final Logger log = LogManager.getLogger(ViaWindow.class);

	private static final String ACTION_SAVE = "save";
	private static final String ACTION_SAVE_AS = "saveAs";
	private static final String ACTION_OPEN = "open";

	private PanelSwitcher switcher = null;
	/**
	 * Maps each registered QueryMouseButton to the listener attached to it, so exactly that
	 * listener can be detached when the button leaves the registry.
	 */
	private final Map<QueryMouseButton, ActionListener> actionListeners = new ConcurrentHashMap<>();

	/**
	 * Created in setupPanelSwitcher; it receives the "addData" command from the File menu item.
	 */
	private DataSourcesControl dataSourcesControl = null;

	/**
	 * Constructor
	 * 
	 * @param model
	 *            the model
	 * @param view
	 *            the view
	 */
	public ViaWindow(ViaModelImpl model, final ViaViewer view, JMenuBar menuBar) {
		super(DEFAULT_TITLE);

		setLocationByPlatform(true);

		if (!Via.IS_MACOS) {
			// set window icons
			setIconImages(ViaResource.getWindowIcons());
		}

		setJMenuBar(menuBar);
		setResizable(true);

		this.model = model;

		// get the dimensions from the model
		this.viewWidth = model.getView().getWidth();
		this.viewHeight = model.getView().getHeight();

		// create the window
		Dimension dim = new Dimension(viewWidth + layersWidth, viewHeight + 150);
		// The frame starts 200 px wider than the view and 150 px taller, e.g. an 800×600 view
		// gives a 1000×750 frame; pack() further down recomputes the size from preferred sizes.
		setSize(dim);

		// set the minimum size of the window
		setMinimumSize(new Dimension(600, 400));

		this.view = view;
		this.view.getPainter().setMenuBar(menuBar);
		this.view.getPainter().frame = null;

		// set the minimum size of the view
		this.view.setMinimumSize(new Dimension(this.model.getView().getWidth(), this.model.getView().getHeight()));

		// add the legend window
		this.legend = FeatureSwitches.useLegend ? new LegendWindow(this, this.model) : null;

		// add button listeners for existing buttons
		for (QueryMouseButton qmb : this.model.registry().findAll(QueryMouseButton.class)) {
			// Buttons already in the registry get their listener here; the registry listener below
			// only reacts to later additions and removals.
			QueryMouseButtonListener listener = new QueryMouseButtonListener(this.model, this.view, qmb);
			actionListeners.put(qmb, listener);
			qmb.addActionListener(listener);
		}
		// react to added and removed buttons
		this.model.registry().addRegistryListener(new RegistryListener() {

			@Override
			public void registryChanged(RegistryChangeEvent event) {
				// The listener is registered for QueryMouseButton.class, and each changed object
				// is cast to that type.
				if (event.objectsAreAdded()) {
					for (Object o : event.getChangedObjects()) {
						QueryMouseButton qmb = (QueryMouseButton) o;
						QueryMouseButtonListener listener = new QueryMouseButtonListener(ViaWindow.this.model,
								ViaWindow.this.view, qmb);
						actionListeners.put(qmb, listener);
						qmb.addActionListener(listener);
					}
				} else {
					for (Object o : event.getChangedObjects()) {
						QueryMouseButton qmb = (QueryMouseButton) o;
						// remove the listener
						qmb.removeActionListener(actionListeners.remove(qmb));
						// select the move view button, if this button is
						// removed.
						QueryMouseListener qml = qmb.getMouseListener();
						QueryHandler qh = qml.getQueryHandler();
						// If the removed button owned the view's active query handler, clicking
						// the move-view button rebinds the view's mouse listener and active
						// handler to moving the view, so the removed button's listener does not
						// stay active.
						if (ViaWindow.this.view.getActiveQueryHandler() == qh) {
							moveViewQueryButton.doClick();
						}
					}
				}
			}
		}, QueryMouseButton.class);

		// Added as a fixed overlay and later handed to QueryControl, which shows its queries.
		this.queryMouseHandler = new QueryMouseHandler(this.model);
		this.model.addFixedOverlay(queryMouseHandler);
		// create the mouse listeners for moving the view
		this.moveViewHandler = new MoveViewHandler(this.model, new CoordinateHighlighter(this.model));
		// The move-view handler is bound to both the left and the middle button.
		// QueryMouseButtonListener only rebinds BUTTON1, so the middle button keeps moving the
		// view whatever tool is selected.
		this.view.setMouseListener(moveViewHandler, MouseEvent.BUTTON1);
		this.view.setMouseMotionListener(moveViewHandler, MouseEvent.BUTTON1);
		this.view.setMouseListener(moveViewHandler, MouseEvent.BUTTON2);
		this.view.setMouseMotionListener(moveViewHandler, MouseEvent.BUTTON2);

		// create the mouse listeners for ruler
		this.rulerMouseHandler = new RulerMouseHandler(this.model);
		// Only added as an overlay here; the ruler gets the left mouse button once its toolbar
		// button is clicked.
		this.model.addFixedOverlay(rulerMouseHandler);

		// initialize the docking framework
		DockingPreferences.initHeavyWeightUsage();

		final Container contentPane = this.getContentPane();

		// Only the top toolbar panel is enabled, and only the north panel is used below.
		final ToolBarContainer container = ToolBarContainer.createDefaultContainer(true, false, false, false);
		this.toolBarPanel = container.getToolBarPanelAt(BorderLayout.NORTH);

		this.desk = new DockingDesktop();
		// The factory is set through a static setter before any dockable is added, so the desktop
		// builds its containers with it.
		DockableContainerFactory.setFactory(new CustomDockableContainerFactory());
		container.add(this.desk, BorderLayout.CENTER);

		// Needs toolBarPanel, moveViewHandler and rulerMouseHandler to exist, which is why it runs
		// at this point.
		setupToolbar();

		contentPane.add(container);

		this.desk.setSize(this.getWidth(), this.getHeight() - 100);

		// add the view area
		this.mainArea = new DockableVisView(this.view);
		this.desk.addDockable(this.mainArea);

		// add listener that resizes the view
		this.model.getView().addResizeListener((newWidth, newHeight) -> resizeViewerArea(newWidth, newHeight));

		// create the docking controls
		this.switcher = new PanelSwitcher(4);
		this.dockControls = new DockableControls(this.switcher);
		// Also inserts the Add Data, Add Recent Data and Add Layer items into the File menu, so
		// the menu bar has to be set already.
		setupPanelSwitcher(this.switcher, this.dockControls);
		this.switcher.setPreferredSize(new Dimension(layersWidth, viewHeight));
		// Controls go left of the view, queries to its right, the timeline below it and the speed
		// controller right of the timeline; these splits form the layout later captured as
		// defaultDockingState.
		this.desk.split(this.mainArea, this.dockControls, DockingConstants.SPLIT_LEFT);

		final QueryControl queryControl = new QueryControl(this.queryMouseHandler, this.model);
		this.dockQueries = new DockableQueries(queryControl);
		this.desk.split(this.mainArea, this.dockQueries, DockingConstants.SPLIT_RIGHT);

		// The cast requires the model's time model to be a ViaTimeModelImpl. The timeline is
		// registered as a time change listener so it follows the current time.
		final Timeslider timeline = new Timeslider((ViaTimeModelImpl) this.model.timeModel(), this.model.registry());
		this.model.registry().register(timeline, ViaTimeModelImpl.TimeChangeListener.class);

		this.dockTimeline = new DockableTimeline(timeline, this.model);
		this.desk.split(this.mainArea, this.dockTimeline, DockingConstants.SPLIT_BOTTOM);
		this.timeLabel = new TimeLabel(model);
		DockUtils.addTitleComponent(this.dockTimeline, this.timeLabel);
		// Shows each new time as formatted by Time.writeTime.
		model.registry().register((ViaTimeModelImpl.TimeChangeListener) event -> {
			timeLabel.setText(Time.writeTime(event.newTime));
		});

		final SpeedController speedController = new SpeedController(this.model, 200, 75);
		final DockableSpeedController dockSpeed = new DockableSpeedController(speedController, this.model);
		this.desk.split(this.dockTimeline, dockSpeed, DockingConstants.SPLIT_RIGHT);
		this.speedLabel = new SpeedLabel(model);
		DockUtils.addTitleComponent(dockSpeed, this.speedLabel);
		// Shows the new time increment as the plain float value.
		model.registry().register((ViaTimeModelImpl.TimeIncrementChangeListener) event -> {
			speedLabel.setText(Float.toString(event.newIncrement));
		});

		// pack the window
		pack();
		// Relative sizes are applied once pack() has laid out the dockables: the view gets 85% of
		// the height and 70% of the width, the controls 20% and the queries 30% of the width.
		setDefaultDockableDimensions();
		// Each menu is inserted just before the last menu of the bar. E.g. with [A, B, C], Time
		// goes in at index 2 giving [A, B, Time, C], then Window at index 3 giving [A, B, Time,
		// Window, C].
		getJMenuBar().add(createTimeMenu(speedController), getJMenuBar().getComponentCount() - 1);
		getJMenuBar().add(createWindowMenu(switcher), getJMenuBar().getComponentCount() - 1);

		// Closing the frame through its window control neither hides nor disposes it; closing has
		// to be handled by a window listener.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		// react to newly added UI components and add them to specific docks
		this.model.registry().addRegistryListener(new RegistryListener() {

			@Override
			public void registryChanged(RegistryChangeEvent event) {
				// Components registered as ViewerHeaderElement go into the title bar of the view
				// dockable and are taken out again when unregistered; objects that are not
				// JComponents are ignored.
				if (event.objectsAreAdded()) {
					for (Object o : event.getChangedObjects()) {
						if (o instanceof JComponent) {
							DockUtils.addTitleComponent(mainArea, (JComponent) o);
						}
					}
				} else {
					for (Object o : event.getChangedObjects()) {
						if (o instanceof JComponent) {
							DockUtils.removeTitleComponent(mainArea, (JComponent) o);
						}
					}
				}
			}
		}, ViewerHeaderElement.class);

		// get the default docking state
		final ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// The layout is written only after every dockable is placed and sized, so a reset returns
		// to this arrangement; write and encoding errors are ignored.
		try {
			desk.writeXML(stream);
		} catch (IOException e) {
			// best effort, ignore
		}
		String defaultState = null;
		try {
			// UTF-8 matches the decoding in resetWindowState.
			defaultState = stream.toString(StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException e) {
			// best effort, ignore
		}
		this.defaultDockingState = defaultState;

		// set the default query action to the move view query
		model.setActiveQueryHandler(moveViewHandler.getQueryHandler());

		// add a listener that updates the window title when the file changes
		ModelChangeListener changeListener = new ModelChangeListener(this);
		// Registered so that later file changes update the title; the direct call sets the title
		// for the current file, since no change event has arrived yet.
		model.registry().register(changeListener);

		// directly update the title
		changeListener.updateWindowTitle();
	}

	/**
	 * Shared by the constructor and resetWindowState, so a reset gives the same proportions as a
	 * fresh window.
	 */
	private void setDefaultDockableDimensions() {
		this.desk.setDockableHeight(this.mainArea, 0.85);
		this.desk.setDockableWidth(this.dockControls, 0.2);
		this.desk.setDockableWidth(this.dockQueries, 0.3);
		this.desk.setDockableWidth(this.mainArea, 0.7);
		this.desk.setDockableWidth(this.dockTimeline, 0.85);
	}

	/**
	 * Changes the frame size by the difference between the requested view size and the current
	 * drawing surface, leaving the other panels' sizes as they are. E.g. a 800×600 surface asked
	 * to become 1000×600 inside a 1200×900 frame gives diffW 200, diffH 0, and a 1400×900 frame.
	 */
	private void resizeViewerArea(final int newWidth, final int newHeight) {
		int currWidth = view.getPGraphics().width;
		int currHeight = view.getPGraphics().height;
		final int diffW = newWidth - currWidth;
		final int diffH = newHeight - currHeight;

		// The frame size is read on the calling thread, so the later resize is relative to the
		// size at the moment of the request.
		final int pW = this.getWidth();
		final int pH = this.getHeight();

		// make sure all of this is done on the EDT
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// on Linux, if the window is maximized, first
				// revert it to normal state
				if (MainAppImpl.IS_LINUX && (getExtendedState() & (Frame.MAXIMIZED_BOTH)) > 0) {
					setExtendedState(Frame.NORMAL);
				}

				// The frame is set one pixel larger first and, after a 100 ms pause on the event
				// thread, to the target size, so the size changes twice even when the target
				// equals the current size.
				setSize(pW + diffW + 1, pH + diffH + 1);
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// best effort, ignore
				}
				setSize(pW + diffW, pH + diffH);
			}
		});
	}

	/**
	 * Builds the Time menu. Its items click the time and speed labels or call the speed
	 * controller, so the shortcuts act like the on-screen controls.
	 */
	private JMenu createTimeMenu(final SpeedController controller) {
		// The platform's menu shortcut modifier, e.g. Command on macOS and Ctrl elsewhere.
		final int MENU_MASK = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		JMenu timeMenu = new JMenu("Time");

		JMenuItem gotoTimeMI = new JMenuItem("Go to Time\u2026");
		timeMenu.add(gotoTimeMI);
		gotoTimeMI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, MENU_MASK));
		// Clicks the time label, so the shortcut opens whatever the label opens on a click.
		gotoTimeMI.addActionListener(e -> timeLabel.doClick());
		JMenuItem setSpeedMI = new JMenuItem("Set Speed\u2026");
		timeMenu.add(setSpeedMI);
		// Shares the G key with Go to Time and is told apart by the added Shift.
		setSpeedMI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, MENU_MASK | KeyEvent.SHIFT_DOWN_MASK));
		setSpeedMI.addActionListener(e -> speedLabel.doClick());
		JMenuItem fasterMI = new JMenuItem("Forward / Faster");
		timeMenu.add(fasterMI);
		fasterMI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, MENU_MASK));
		fasterMI.addActionListener(e -> controller.forward());
		JMenuItem slowerMI = new JMenuItem("Backward / Slower");
		timeMenu.add(slowerMI);
		slowerMI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, MENU_MASK));
		slowerMI.addActionListener(e -> controller.backward());
		JMenuItem stopMI = new JMenuItem("Stop Playing");
		timeMenu.add(stopMI);
		stopMI.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, MENU_MASK));
		stopMI.addActionListener(e -> controller.stop());
		timeMenu.addSeparator();
		JMenuItem customRangeMI = new JMenuItem("Set Custom Time Range\u2026");
		timeMenu.add(customRangeMI);
		// A new dialog is built for each use from the model's current time model.
		customRangeMI.addActionListener(e -> {
			CustomTimeRangeDialog dlg = new CustomTimeRangeDialog(model.timeModel());
			dlg.show(ViaWindow.this, model.timeModel());
		});
		return timeMenu;
	}

	/**
	 * Builds the Window menu with a macOS minimize toggle, panel shortcuts 1 to 4, the legend and
	 * toolbar toggles and the layout reset, then hands it to WindowMenuManager.
	 */
	private JMenu createWindowMenu(final PanelSwitcher switcher) {
		final int MENU_MASK = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		JMenu windowMenu = new JMenu("Window");

		if (Via.IS_MACOS) {
			final JMenuItem minimize = new JMenuItem("Minimize");
			minimize.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_M, MENU_MASK));
			windowMenu.add(minimize);
			minimize.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// Only the iconified bit is flipped, so other bits such as maximized are kept,
					// and the label switches between Minimize and Maximize to match.
					int state = getState();
					if ((state & Frame.ICONIFIED) == Frame.ICONIFIED) {
						setState(state ^ Frame.ICONIFIED);
						minimize.setText("Minimize");
					} else {
						setState(state | Frame.ICONIFIED);
						minimize.setText("Maximize");
					}
				}
			});

			windowMenu.addSeparator();
		}

		JMenuItem showData = new JMenuItem("Show Data Sources");
		showData.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1, MENU_MASK));
		windowMenu.add(showData);

		JMenuItem showLayers = new JMenuItem("Show Layers");
		showLayers.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_2, MENU_MASK));
		windowMenu.add(showLayers);

		JMenuItem showAgentGroups = new JMenuItem("Show Agent Groups");
		showAgentGroups.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_3, MENU_MASK));
		windowMenu.add(showAgentGroups);

		JMenuItem showOverlays = new JMenuItem("Show Overlays");
		showOverlays.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_4, MENU_MASK));
		windowMenu.add(showOverlays);

		// One listener serves all four items and picks the panel by comparing the event source.
		ActionListener switcherListener = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() == showData) {
					switcher.switchToPanel(PANEL_DATA_SOURCES);
				} else if (e.getSource() == showLayers) {
					switcher.switchToPanel(PANEL_LAYERS);
				} else if (e.getSource() == showAgentGroups) {
					switcher.switchToPanel(PANEL_AGENT_GROUPS);
				} else if (e.getSource() == showOverlays) {
					switcher.switchToPanel(PANEL_OVERLAYS);
				}
			}
		};
		showData.addActionListener(switcherListener);
		showLayers.addActionListener(switcherListener);
		showAgentGroups.addActionListener(switcherListener);
		showOverlays.addActionListener(switcherListener);

		windowMenu.addSeparator();

		// The legend item exists only under the feature switch, which is also the only case in
		// which the legend field is non-null.
		if (FeatureSwitches.useLegend) {
			final JMenuItem legend = new JMenuItem("Show Legend");
			legend.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, MENU_MASK | KeyEvent.SHIFT_DOWN_MASK));
			windowMenu.add(legend);
			legend.addActionListener(e -> {
				// The label is set from the visibility after toggling, e.g. a hidden legend
				// becomes visible and the item reads Hide Legend.
				this.legend.setVisible(!this.legend.isVisible());
				legend.setText(this.legend.isVisible() ? "Hide Legend"
						: "Show Legend");
			});

			// Closing the legend through its own window control resets the item label, which the
			// toggle action alone would leave at Hide Legend.
			this.legend.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					legend.setText("Show Legend");
					super.windowClosing(e);
				}

				@Override
				public void windowClosed(WindowEvent e) {
					legend.setText("Show Legend");
					super.windowClosing(e);
				}
			});
		}

		// add a toggle action item for the toolbar
		final JMenuItem toolbar = new JMenuItem("Hide Toolbar");
		toolbar.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, MENU_MASK | KeyEvent.SHIFT_DOWN_MASK));
		windowMenu.add(toolbar);
		// Visibility toggles on each use, and the label is set from the new visibility.
		toolbar.addActionListener(e -> {
			toolBarPanel.setVisible(!toolBarPanel.isVisible());
			toolbar.setText(toolBarPanel.isVisible() ? "Hide Toolbar"
					: "Show Toolbar");
		});

		JMenuItem reset = new JMenuItem("Reset Window State");
		windowMenu.add(reset);
		reset.addActionListener(e -> {
			resetWindowState();
		});

		// add the menu to the window manager
		WindowMenuManager.init(model, windowMenu);

		return windowMenu;
	}

	/**
	 * Reloads the layout captured by the constructor, then reapplies the default proportions and
	 * calls DockUtils.restoreTitleComponents.
	 */
	private void resetWindowState() {
		// Nothing to restore when the constructor could not capture the layout.
		if (defaultDockingState == null || defaultDockingState.isEmpty()) {
			return;
		}
		try {
			final ByteArrayInputStream stream = new ByteArrayInputStream(
					defaultDockingState.getBytes(StandardCharsets.UTF_8));
			desk.readXML(stream);
			stream.close();
		} catch (IOException | NullPointerException | SAXException | ParserConfigurationException e) {
			// ignore
		}

		// Also runs when the reload failed, so the proportions are reset in any case.
		setDefaultDockableDimensions();
		DockUtils.restoreTitleComponents();
	}

	/**
	 * Creates the four control panels and adds them to the switcher. When the menu bar has a File
	 * menu, it also inserts items for adding data and layers at fixed positions in that menu.
	 */
	private void setupPanelSwitcher(final PanelSwitcher switcher, final DockableControls dockable) {
		final int MENU_MASK = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

		// add the "add data" and "add layer" menu items
		JMenu fileMenu = SwingUtils.findMenu(getJMenuBar(), "File");
		if (fileMenu != null) {
			// The indices count the entries the File menu already holds: the separator goes at 6,
			// Add Data at 7, Add Recent Data at 8 and Add Layer at 9.
			fileMenu.insertSeparator(6);
		}

		dataSourcesControl = new DataSourcesControl(model.getDataManager(), model);
		if (fileMenu != null) {
			JMenuItem mi = new JMenuItem("Add Data\u2026");
			mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, MENU_MASK));
			mi.setActionCommand("addData");
			// Dispatched to the DataSourcesControl with the action command addData, just as Add
			// Layer goes to the LayersControl with addLayer.
			mi.addActionListener(dataSourcesControl);
			fileMenu.insert(mi, 7);

			final JMenu addRecentMenu = new JMenu("Add Recent Data");
			fileMenu.insert(addRecentMenu, 8);
			// Filled once now and rebuilt whenever the preferences report a change of the recent
			// data.
			updateRecentDataMenu(addRecentMenu);
			model.getPreferences().addRecentDataListener(ignored -> updateRecentDataMenu(addRecentMenu));
		}
		switcher.addPanel(dataSourcesControl, ColoredViaIcons.FILES, PANEL_DATA_SOURCES,
				"Data Sources");

		// layers
		final LayersControl lc = new LayersControl(model);
		switcher.addPanel(lc, ColoredViaIcons.LAYERS, PANEL_LAYERS, "Layers");
		// Registered as a LayerChangeListener so the layers panel follows layer changes in the
		// model.
		model.registry().register(lc, LayerChangeListener.class);
		if (fileMenu != null) {
			JMenuItem mi = new JMenuItem("Add Layer\u2026");
			mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, MENU_MASK));
			mi.setActionCommand("addLayer");
			mi.addActionListener(lc);
			fileMenu.insert(mi, 9);
		}
		// agent groups
		final AgentGroupsControl agc = new AgentGroupsControl(model);
		switcher.addPanel(agc, ColoredViaIcons.IDSETS, PANEL_AGENT_GROUPS, "Id Sets");
		// overlays
		switcher.addPanel(new OverlayControl(model, this.model.getOverlays()), ColoredViaIcons.OVERLAYS,
				PANEL_OVERLAYS, "Overlays");

		// add an action listener that switches the panel title
		switcher.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The dock title follows the panel key in the action command; unknown commands
				// leave the title unchanged.
				String cmd = e.getActionCommand();
				if (PANEL_DATA_SOURCES.equals(cmd)) {
					dockable.getDockKey().setName("Controls: Data Sources"); //$NON-NLS-1$
				} else if (PANEL_LAYERS.equals(cmd)) {
					dockable.getDockKey().setName("Controls: Layers"); //$NON-NLS-1$
				} else if (PANEL_AGENT_GROUPS.equals(cmd)) {
					dockable.getDockKey().setName("Controls: Agent Groups"); //$NON-NLS-1$
				} else if (PANEL_OVERLAYS.equals(cmd)) {
					dockable.getDockKey().setName("Controls: Overlays"); //$NON-NLS-1$
				}
			}
		});

		// The Layers panel is the one shown first.
		switcher.switchToPanel(PANEL_LAYERS);
	}

	/**
	 * Creates the toolbar from the model and registers four items: save and open, which send their
	 * commands to this window's actionPerformed, and move-view and ruler, each wrapped in a
	 * QueryMouseButton.
	 */
	private void setupToolbar() {
		this.toolBar = new ViaToolbar(this.model);
		this.toolBarPanel.add(this.toolBar.getToolbarPanel(), new ToolBarConstraints(0, 0));
		this.toolBarPanel.setVisible(true);

		// 1) File
		// save button
		final ViaToolbarItem item = new ViaToolbarItem(ViaResource.getIcon("images/save.png"), //$NON-NLS-1$
				ViaWindow.ACTION_SAVE, this);
		item.setToolTipText("Save the layers to a file"); //$NON-NLS-1$
		item.setGroup(" 00 FILE");
		model.registry().register(item);
		// open button
		final ViaToolbarItem item1 = new ViaToolbarItem(ViaResource.getIcon("images/open.png"), //$NON-NLS-1$
				ViaWindow.ACTION_OPEN, this);
		item1.setToolTipText("Opens a file and loads all layers from the file"); //$NON-NLS-1$
		item1.setGroup(" 00 FILE");
		model.registry().register(item1);

		// 2) View
		// move view mouse handler
		final ViaToolbarItem item2 = new ViaToolbarItem(ViaResource.getIcon("images/moveView.png")); //$NON-NLS-1$
		item2.setToolTipText("Move the current view around"); //$NON-NLS-1$
		item2.setGroup(" 01 VIEW");
		model.registry().register(item2);

		// Registering the button reaches the registry listener added in the constructor, which
		// attaches its QueryMouseButtonListener. That listener is added before setupToolbar runs,
		// while the initial loop had already run without these buttons.
		this.moveViewQueryButton = new QueryMouseButton(this.moveViewHandler, item2);
		model.registry().register(this.moveViewQueryButton);
		// Marks move-view as the starting tool, matching the mouse bindings and the active query
		// handler set in the constructor.
		item2.select();

		// ruler mouse handler
		final ViaToolbarItem item3 = new ViaToolbarItem(ViaResource.getIcon("images/ruler.png")); //$NON-NLS-1$
		item3.setToolTipText("Measure distances");
		item3.setGroup(" 01 VIEW");
		model.registry().register(item3);

		this.rulerQueryButton = new QueryMouseButton(this.rulerMouseHandler, item3);
		model.registry().register(this.rulerQueryButton);
	}

	/**
	 * Shows the frame, gives the view focus and applies the stored extended state except on macOS.
	 */
	public void display(Preferences prefs) {
		setVisible(true);
		this.view.requestFocus();

		// restore the stored window state, but never start iconified
		int state = prefs.getWindowState();
		if (!MainAppImpl.IS_MACOS && state != Frame.NORMAL) {
			// Subtracting the iconified bit keeps only the maximize bits, e.g. a stored 7
			// (ICONIFIED 1 plus MAXIMIZED_BOTH 6) becomes 6.
			setExtendedState(state - (state & Frame.ICONIFIED));
		}
	}

	/**
	 * Commands other than save, save-as and open are only logged as warnings.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		if (ViaWindow.ACTION_SAVE.equals(cmd)) {
			saveToFile(false);
		} else if (ViaWindow.ACTION_SAVE_AS.equals(cmd)) {
			saveToFile(true);
		} else if (ViaWindow.ACTION_OPEN.equals(cmd)) {
			openFile();
		} else {
			log.warn("unknown action: " + cmd);
		}
	}

	/**
	 * Saves to the model's current file and asks for a name only for save-as or when the model has
	 * no file yet. If the chooser returns null, nothing is saved.
	 */
	void saveToFile(boolean askForFilename) {

		File f = model.getFile();

		if (askForFilename || f == null) {
			ViaFileChooser fileChooser = new ViaFileChooser();

			fileChooser.addFileFilter("via", //$NON-NLS-1$
					"Welrania Via Files, *.via", new String[] { "via" }); //$NON-NLS-1$

			// start in the recently used directory, if it still exists
			String dir = this.model.getPreferences().getRecentPath("openSave");
			if (dir != null && new File(dir).exists()) {
				fileChooser.setInitialDirectory(new File(dir));
			}

			f = fileChooser.saveFile();
		}

		if (f != null) {
			// The parent directory becomes the start directory of the next open or save, both of
			// which use the key openSave.
			this.model.getPreferences().setRecentPath("openSave", f.getParent());
			model.getPreferences().addRecentFile(f.getAbsolutePath());
			String filename = f.getAbsolutePath();
			new ViaFileImpl(filename, ViaWindow.this).saveModel(this.model);
			// ModelChangeListener retitles the window when the model reports a change of its file
			// property.
			this.model.setFile(f);
		}
	}

	/**
	 * Lets the user pick a file, starting in the last open or save directory if it still exists,
	 * and passes it to openFile(File).
	 */
	void openFile() {
		ViaFileChooser fileChooser = new ViaFileChooser();
		String dir = this.model.getPreferences().getRecentPath("openSave");
		if (dir != null && new File(dir).exists()) {
			fileChooser.setInitialDirectory(new File(dir));
		}

		fileChooser.addFileFilter("via", "Welrania Via Files, *.via", new String[] { "*.via",
				"*.pvis" });

		File f = fileChooser.openFile();

		if (f != null) {
			openFile(f);
		}
	}

	/**
	 * Records the file as recent, then loads it into the model, asking first when more than one
	 * layer is loaded.
	 */
	void openFile(File f) {
		// store the path
		model.getPreferences().setRecentPath("openSave", f.getParent());
		model.getPreferences().addRecentFile(f.getAbsolutePath());

		// only load directly if no layers beyond the first one are loaded
		boolean doLoad = true;
		// One layer or fewer counts as empty and loads at once; with two or more, the user must
		// confirm.
		if (model.getAllLayers().size() <= 1) {
			// current window is empty
			doLoad = true;
		} else {
			// not empty
			doLoad = false;
			// ask whether the loaded data may be discarded
			int i = JOptionPane.showOptionDialog(null,
					"Opening a new file will remove all currently loaded data sets and layers.", //$NON-NLS-1$
					"Open File", JOptionPane.YES_NO_OPTION, //$NON-NLS-1$
					JOptionPane.QUESTION_MESSAGE, null, new String[] { "Cancel", "Open anyway" }, //$NON-NLS-1$
					"Cancel"); //$NON-NLS-1$
			// Index 1 is Open anyway; Cancel (0) or closing the dialog (-1) leaves doLoad false
			// and the model untouched.
			if (i == 1) {
				// The model is cleared only after confirmation, so loading starts from an empty
				// model.
				this.model.clearModel();
				doLoad = true;
			}
		}
		if (doLoad) {
			try {
				// Errors are logged and shown in a dialog, and the model's file is set only after
				// a successful load.
				new ViaFileImpl(f, ViaWindow.this).loadModel(this.model);
				this.model.setFile(f);
			} catch (IOException e) {
				log.error("Could not open file " + f.getAbsolutePath(), e);
				JOptionPane.showMessageDialog(ViaWindow.this,
						"Could not open file " + f.getName() + ": " + e.getMessage(), "Open File", //$NON-NLS-1$
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Updates the menu that holds links to the recently added data files.
	 * 
	 * @param recentDataMenu
	 *            the menu to update
	 */
	private void updateRecentDataMenu(JMenu recentDataMenu) {
		// The menu is rebuilt from scratch on each call, so repeated updates do not duplicate
		// entries.
		recentDataMenu.removeAll();

		List<String> recentData = model.getPreferences().getRecentData();
		// An empty list gives one disabled placeholder item.
		if (recentData.isEmpty()) {
			JMenuItem noFiles = new JMenuItem("No Recent Data");
			noFiles.setEnabled(false);
			recentDataMenu.add(noFiles);
		} else {
			for (String file : recentData) {
				File f = new File(file);
				JMenuItem fileMI = new JMenuItem(f.getName());
				recentDataMenu.add(fileMI);
				fileMI.setToolTipText(file);
				// The action's name, the file's base name, also becomes the item's text.
				fileMI.setAction(new AbstractAction(f.getName()) {

					@Override
					public void actionPerformed(ActionEvent e) {
						// When no dataset can be created for the path (null), the click does
						// nothing; otherwise the dataset is added, recorded again as recent data
						// and only then loaded.
						Dataset dataset = FileBasedDataSetCreator.createDataSetFromFilename(model,
								f.getAbsolutePath());
						if (dataset != null) {
							// add dataset
							model.addDataSource(dataset, true);
							model.getPreferences().addRecentData(f.getAbsolutePath());
							// trigger the loading process
							dataset.load();
						}

					}
				});
			}
		}

		recentDataMenu.addSeparator();
		// The clear entry is added in both cases, including below the placeholder.
		recentDataMenu.add(new AbstractAction("Clear Recent Data") {
			@Override
			public void actionPerformed(ActionEvent e) {
				model.getPreferences().clearRecentData();
			}
		});

	}

	/**
	 * Retrieves the current state of the frame and stores the data in the
	 * preferences.
	 * 
	 * @param prefs
	 *            the preferences to save
	 */
	void storeWindowState(Preferences prefs) {
		// Stores the extended state, the bounds and the layout XML. A layout write error is
		// logged, and the state and bounds stored before it are kept.
		prefs.setWindowState(getExtendedState());
		prefs.setWindowBounds(getBounds());
		try {
			final ByteArrayOutputStream stream = new ByteArrayOutputStream();
			desk.writeXML(stream);
			prefs.setDockingState(stream.toString(StandardCharsets.UTF_8.name()));
			stream.close();
		} catch (IOException e) {
			log.error("Could not store docking state.", e);
		}
	}

	/**
	 * Retrieves the current state of the frame from the preferences and applies
	 * the settings saved there to the current window.
	 * 
	 * @param prefs
	 *            the preferences to load
	 */
	public void loadWindowState(Preferences prefs) {
		// Clamps the stored bounds to the usable screen area and applies them, then loads the
		// stored layout and schedules a check that the window is on screen.
		int state = prefs.getWindowState();

		// read and verify the window bounds
		final Rectangle screenBounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		Rectangle bounds = prefs.getWindowBounds();
		if (bounds != null) {
			// Size is clamped first and then the position, e.g. in a 1920×1040 area, bounds at x
			// 1500 with width 800 keep their width and get x = 1920 − 800 = 1120, so the right
			// edge stays inside.
			if (bounds.height > screenBounds.height) {
				bounds.height = screenBounds.height;
			}
			if (bounds.width > screenBounds.width) {
				bounds.width = screenBounds.width;
			}
			if (bounds.x > screenBounds.width - bounds.width) {
				bounds.x = screenBounds.width - bounds.width;
			}
			if (bounds.y > screenBounds.height - bounds.height) {
				bounds.y = screenBounds.height - bounds.height;
			}
			// set the bounds only if the window would be visible
			if (WindowPosition.isWindowVisible(bounds)) {
				setBounds(bounds);
			} else {
				// put the window to the default location
				setLocationByPlatform(true);
			}
			// restore the stored window state, but never start iconified
			if (!MainAppImpl.IS_MACOS && state != Frame.NORMAL) {
				setExtendedState(state - (state & Frame.ICONIFIED));
			}
		}

		// read and verify the docking state
		if (prefs.getDockingState() != null) {
			try {
				final ByteArrayInputStream stream = new ByteArrayInputStream(
						prefs.getDockingState().getBytes(StandardCharsets.UTF_8));
				desk.readXML(stream);
				stream.close();
			} catch (IOException | NullPointerException | SAXException | ParserConfigurationException e) {
				log.error("Could not load docking state.", e);
			}

			// Runs after every attempted layout load, including one that failed.
			DockUtils.restoreTitleComponents();

			// check whether queries window state is valid,
			// otherwise revert to default state
			DockableState queryState = desk.getDockableState(dockQueries);
			if (queryState == null) {
				resetWindowState();
			}
		}

		// after a short delay, make sure the window is visible on screen
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// A separate thread waits 1.5 s after this call before checking the final
					// bounds.
					Thread.sleep(1500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (!WindowPosition.isWindowVisible(getBounds())) {
					// fit the window into the default screen
					GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
					GraphicsConfiguration screen = ge.getDefaultScreenDevice().getDefaultConfiguration();
					// Puts the window 100 px in from the top-left of the default screen and 200 px
					// smaller in each dimension, e.g. a 1920×1080 screen gives 100, 100, 1720×880,
					// then maximizes it.
					ViaWindow.this.setBounds(100, 100, screen.getBounds().width - 200, screen.getBounds().height - 200);
					// set maximized, just as precaution
					ViaWindow.this.setExtendedState(MAXIMIZED_BOTH);
				}
				// restore the stored window state, but never start iconified
				if (!MainAppImpl.IS_MACOS && state != Frame.NORMAL) {
					ViaWindow.this.setExtendedState(state - (state & Frame.ICONIFIED));
				}
			}
		}).start();
	}

	/**
	 * Makes its button the one active tool: it binds the button's QueryMouseListener to the view's
	 * left button, selects the button and deselects every other registered button.
	 */
	private static class QueryMouseButtonListener implements ActionListener {

		private final ViaModelImpl model;
		private final ViaViewer view;
		private final QueryMouseButton button;

		QueryMouseButtonListener(ViaModelImpl model, ViaViewer view, QueryMouseButton button) {
			this.model = model;
			this.view = view;
			this.button = button;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// activate the mouse listeners of this button and
			// deselect all other buttons
			for (QueryMouseButton qmb : this.model.registry().findAll(QueryMouseButton.class)) {
				if (qmb == this.button) {
					QueryMouseListener qml = qmb.getMouseListener();
					view.setMouseListener(qml, MouseEvent.BUTTON1);
					view.setMouseMotionListener(qml, MouseEvent.BUTTON1);
					qmb.setSelected(true);
					// set the query type / query handler
					QueryHandler qh = qml.getQueryHandler();
					// A button without a query handler leaves the model's active handler as it
					// was.
					if (qh != null) {
						model.setActiveQueryHandler(qh);
					}
					// pass this query to the painter
					this.view.getPainter().setActiveQuery(qml);
				} else {
					qmb.setSelected(false);
				}
			}
		}
	}

	/**
	 * Keeps the frame title in step with the model's file and reacts only to property changes
	 * named "file".
	 */
	private static class ModelChangeListener implements ViaModelChangeListener {

		private final ViaWindow window;

		ModelChangeListener(ViaWindow window) {
			this.window = window;
		}

		@Override
		public void propertyChange(PropertyChangeEvent event) {
			if ("file".equals(event.getPropertyName())) {
				updateWindowTitle();
			}
		}

		/**
		 * With no file, the title is the bare default; with a file, ": " and its name without the
		 * directory are appended.
		 */
		private void updateWindowTitle() {
			String title = DEFAULT_TITLE;
			File file = window.model.getFile();
			if (file != null) {
				title += ": " + file.getName();
			}
			window.setTitle(title);
		}

	}
}
