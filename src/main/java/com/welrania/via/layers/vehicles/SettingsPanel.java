/*
 * Builds the settings panel of the vehicles layer. It offers a vehicle size slider, a lane offset
 * slider, a gear button that opens the setup dialog, a click query tool, a region selection tool,
 * a statistics button and a data load panel. Pressing load starts the layer's events dataset when
 * there is one. If a population dataset is set, the population is streamed on a background worker,
 * and the network-routed legs of each person's selected plan become timed vehicle trips on the
 * layer's scenario. Offset changes go through an Offsetter, which folds rapid slider moves into
 * one worker thread. The constructor registers the two query mouse buttons with the model's
 * registry, and only dispose removes them again.
 */
package com.welrania.via.layers.vehicles;

import com.welrania.mistam.population.Activity;
import com.welrania.mistam.population.Leg;
import com.welrania.mistam.population.Person;
import com.welrania.mistam.population.Plan;
import com.welrania.mistam.population.PlanElement;
import com.welrania.mistam.routes.NetworkRoute;
import com.welrania.mistam.routes.Route;
import com.welrania.utils.data.Id;
import com.welrania.utils.swing.JIconButton;
import com.welrania.via.ViaBackgroundWorker;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaResource;
import com.welrania.via.data.network.Link;
import com.welrania.via.data.network.Network;
import com.welrania.via.data.population.MatsimPopulationDataset;
import com.welrania.via.data.scenario.VehicleTrack;
import com.welrania.via.gui.DataLoadPanel;
import com.welrania.via.gui.QueryMouseButton;
import com.welrania.via.gui.SmallToolbarButtonUI;
import com.welrania.via.gui.icons.DefaultViaIcons;
import com.welrania.via.layers.vehicles.setup.VehiclesSetupDialog;
import com.welrania.via.layers.vehicles.statistics.VehicleStatisticCharts;
import com.welrania.via.queries.DefaultQueryMouseHandler;
import com.welrania.via.queries.VehicleSelector;
import com.welrania.via.queries.vehicle.VehicleQuery;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.border.EmptyBorder;

class SettingsPanel extends JPanel {
  private static final long serialVersionUID = 1L;

  /**
   * Package-private; the load action, the route builder and dispose all reach the datasets,
   * scenario and model through this layer.
   */
  final VehiclesLayerImpl layer;

  /**
   * Range 0 to 200, starting at 50. A change only asks the view to redraw; this panel hands the
   * value to no one itself.
   */
  final JSlider carSizeSlider;
  private final JSlider offsetSlider;

  /**
   * Takes slider values and applies them to the layer off the Swing event thread.
   */
  private final Offsetter offsetter;

  final DataLoadPanel dataLoadPanel;

  /**
   * Both query buttons are kept as fields so dispose can unregister the same instances it
   * registered.
   */
  private final QueryMouseButton queryButton;
  private final QueryMouseButton selectionButton;


  /**
   * Create the panel.
   */
  public SettingsPanel(VehiclesLayerImpl layer) {
    this.layer = layer;
    ViaModel model = layer.getModel();

    carSizeSlider = new JSlider(0, 200, 50);
    carSizeSlider.setOpaque(false);
    JLabel lblSize = new JLabel("Size:");
    carSizeSlider.addChangeListener(e -> model.getView().requestRedraw());

    JButton setupButton = new JIconButton(DefaultViaIcons.GEAR_24);
    setupButton.addActionListener(e -> {
      VehiclesSetupDialog dlg = new VehiclesSetupDialog(this.layer);
      // Whatever showDialog returns is disposed as soon as that call returns.
      dlg.showDialog().dispose();
    } );


    offsetter = new Offsetter(layer);
    // Starts at the layer's current offset. With major tick spacing 100 and range -100 to 100,
    // ticks appear at -100, 0 and 100.
    offsetSlider = new JSlider(-100, 100, this.layer.offset);
    offsetSlider.setName("Lane offset");
    offsetSlider.setPreferredSize(new Dimension(150, 25));
    offsetSlider.setPaintTicks(true);
    offsetSlider.setMajorTickSpacing(100);
    offsetSlider.setOpaque(false);
    offsetSlider.addChangeListener(e -> {
      // The value is read from the event source and forwarded on each change, including
      // intermediate values while dragging; the Offsetter coalesces them.
      int val = ((JSlider) e.getSource()).getValue();
      offsetter.setOffset(val);
    } );

    JLabel lblOffset = new JLabel("Offset:");
    dataLoadPanel = new DataLoadPanel();
    dataLoadPanel.addLoadActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        // The events dataset is loaded right in this listener, not on the background worker used
        // for the population.
        if (layer.eventsDataSet != null) {
          layer.eventsDataSet.load();
        }
        if (layer.populationDataset != null) {
          // The loading view is shown before the worker starts, so it is visible during streaming.
          dataLoadPanel.showLoading();
          ViaBackgroundWorker.runIndependentInBackground(() -> {
            MatsimPopulationDataset populationDataset = layer.populationDataset;
            // Each streamed person goes through loadRoutesFromPerson on the worker thread.
            // Progress is the percentage rounded to one decimal: current 37 of max 120 gives
            // 37/120*1000 = 308.3, rounded to 308, divided by 10, shown as "(30.8%)".
            populationDataset.streamPopulation(person -> loadRoutesFromPerson(person),
                (current, max) -> SettingsPanel.this.dataLoadPanel.setProgress("("
                    + ((double) (int) Math.round(current / max * 1000) / 10) + "%)"));
            // These steps run only after streaming returns: the layer's extent is computed first,
            // then the panel is hidden, then the model recalculates its extent.
            layer.calcExtent();
            dataLoadPanel.hidePanel();
            layer.getModel().recalcExtent();
          });
        }
      }
    } );

    JIconButton btnQuery = new JIconButton(ViaResource.getIcon("images/query_24.png"));
    btnQuery.setToolTipText("Identify vehicles by clicking on them");
    btnQuery.setUI(new SmallToolbarButtonUI());
    btnQuery.setBorder(new EmptyBorder(2, 2, 2, 2));

    VehicleQuery queryHandler = new VehicleQuery(layer, model);
    DefaultQueryMouseHandler qml = new DefaultQueryMouseHandler(model, queryHandler);
    queryButton = new QueryMouseButton(qml, btnQuery);
    // The registration here is undone in dispose; without that call the handler stays in the
    // model's registry.
    model.registry().register(queryButton);

    JIconButton btnStatistics = new JIconButton(ViaResource.getIcon("images/charts_24.png"));
    btnStatistics.setToolTipText("Vehicle statistics");
    btnStatistics.setUI(new SmallToolbarButtonUI());
    btnStatistics.setBorder(new EmptyBorder(2, 2, 2, 2));
    btnStatistics.addActionListener(e -> {
      VehicleStatisticCharts info = new VehicleStatisticCharts(model, layer.getScenario());
      info.setVisible(true);
    });

    JIconButton btnSelection = new JIconButton(
        ViaResource.getIcon(SettingsPanel.class, "images/agent_selection_24.png"));
    btnSelection.setToolTipText("Select vehicles within a region");
    btnSelection.setUI(new SmallToolbarButtonUI());
    btnSelection.setBorder(new EmptyBorder(2, 2, 2, 2));

    VehicleSelector vehicleSelector = new VehicleSelector(layer.scenario, model);
    DefaultQueryMouseHandler selectionQml = new DefaultQueryMouseHandler(model, vehicleSelector);
    selectionButton = new QueryMouseButton(selectionQml, btnSelection);
    // The selection tool is built on the layer's scenario field and registered the same way as the
    // query tool.
    model.registry().register(selectionButton);
    
    setOpaque(false);
    // Horizontally the labels form one column and the sliders a stretchable second one. The
    // selection and statistics buttons follow the offset slider, and the setup and query buttons
    // form a last column. The load panel spans the full width below.
    GroupLayout groupLayout = new GroupLayout(this);
    groupLayout.setHorizontalGroup(groupLayout.createParallelGroup(Alignment.LEADING).addGroup(
        groupLayout.createSequentialGroup().addContainerGap()
            .addGroup(
                groupLayout
                    .createParallelGroup(Alignment.LEADING)
                    .addComponent(dataLoadPanel, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                    .addGroup(groupLayout.createSequentialGroup().addGroup(groupLayout
                        .createParallelGroup(Alignment.LEADING).addComponent(lblSize).addComponent(lblOffset))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                            .addComponent(carSizeSlider, GroupLayout.DEFAULT_SIZE, 50, Short.MAX_VALUE)
                            .addGroup(Alignment.TRAILING, groupLayout.createSequentialGroup()
                                .addComponent(offsetSlider, GroupLayout.DEFAULT_SIZE, 50, Short.MAX_VALUE)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(btnSelection, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                                .addComponent(btnStatistics, GroupLayout.PREFERRED_SIZE, -1,
                                    GroupLayout.PREFERRED_SIZE)))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                            .addComponent(setupButton, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                            .addComponent(btnQuery, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))))));
    groupLayout.setVerticalGroup(groupLayout.createParallelGroup(Alignment.LEADING).addGroup(groupLayout
        .createSequentialGroup()
        .addContainerGap()
        .addGroup(
            groupLayout
                .createParallelGroup(Alignment.CENTER)
                .addComponent(lblSize)
                .addComponent(carSizeSlider, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                .addComponent(setupButton, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(ComponentPlacement.RELATED)
        .addGroup(
            groupLayout
                .createParallelGroup(Alignment.CENTER)
                .addComponent(offsetSlider, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                .addComponent(lblOffset)
                .addComponent(btnQuery, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                .addComponent(btnStatistics, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                .addComponent(btnSelection, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(ComponentPlacement.RELATED)
        .addComponent(dataLoadPanel, GroupLayout.PREFERRED_SIZE, -2, GroupLayout.PREFERRED_SIZE)));
    setLayout(groupLayout);
  }

  /**
   * Moves the slider, which fires its change listener and so reaches the Offsetter. JSlider fires
   * only when the value actually changes, so passing the current value does nothing.
   */
  void setOffset(int offset) {
    offsetSlider.setValue(offset);
  }

  /**
   * Must be called when the panel is discarded so the model's registry drops both query buttons.
   */
  void dispose() {
    layer.getModel().registry().remove(queryButton);
    layer.getModel().registry().remove(selectionButton);
  }

  /**
   * Only a person with a selected plan is handled. Each leg followed by an activity, whose route
   * is a NetworkRoute, becomes one trip. Its start time is the previous activity's end time, or
   * else that activity's start plus its duration, or else the previous trip's end plus that
   * duration. Its end time is the next activity's start, or else start plus leg duration, or else
   * start plus the summed free-speed link times.
   */
  private void loadRoutesFromPerson(final Person person) {
    Plan plan = person.getSelectedPlan();
    if (plan != null) {
      Network network = layer.networkDataSet.getNetwork();
      // The track is fetched or created by person id before any leg is checked, so a person whose
      // plan has no network legs still gets a track.
      VehicleTrack vehicle = layer.scenario.vehicleTracks().getOrCreate(person.getId());
      Activity lastActivity = null;
      Leg lastLeg = null;
      double lastStartTime = Double.NaN;
      for (PlanElement pe : plan.getPlanElements()) {
        if (pe instanceof Activity) {
          Activity act = (Activity) pe;
          // A trip is built only when a leg has been seen before this activity. Activities before
          // the first leg just become lastActivity.
          if (lastLeg != null) {
            Route route = lastLeg.getRoute();
            // Legs without a network route produce no trip and leave lastStartTime unchanged.
            if (route instanceof NetworkRoute) {
              NetworkRoute netRoute = (NetworkRoute) route;
              double startTime = lastActivity.getEndTime();
              if (Double.isNaN(startTime)) {
                startTime = lastActivity.getStartTime() + lastActivity.getDuration();
              }
              if (Double.isNaN(startTime)) {
                // Third fallback: lastStartTime holds the end time of the last trip built, or NaN
                // before the first one.
                startTime = lastStartTime + lastActivity.getDuration();
              }
              double endTime = act.getStartTime();
              if (Double.isNaN(endTime)) {
                endTime = startTime + lastLeg.getDuration();
              }
              double freespeedTraveltime = 0;
              List<Link> links = new ArrayList<>();
              // Link ids the network doesn't know are skipped. Each known link contributes its
              // free-speed time rounded up to whole seconds; length 130 at freespeed 13.89 gives
              // 9.36, so 10.
              for (Id linkId : netRoute.getLinkIds()) {
                Link link = network.getLink(linkId);
                if (link != null) {
                  double traveltime = Math.ceil(link.getLength() / link.getFreespeed());
                  freespeedTraveltime += traveltime;
                  links.add(link);
                }
              }
              // The route's end link is appended after the listed link ids, so it is also timed
              // and traversed.
              Link endLink = network.getLink(netRoute.getEndLinkId());
              if (endLink != null) {
                double traveltime = Math.ceil(endLink.getLength() / endLink.getFreespeed());
                freespeedTraveltime += traveltime;
                links.add(endLink);
              }
              if (Double.isNaN(endTime)) {
                endTime = startTime + freespeedTraveltime;
              }
              double planDuration = endTime - startTime;
              // Stretches free-speed times to fill the planned duration. From 3600 to 3900 with
              // 200 s of free-speed time gives a factor of 1.5, so a 10 s link takes 15 s. If no
              // link resolves, the list is empty and the factor is never used.
              double timeFactor = planDuration / freespeedTraveltime;
              VehicleTrack.TripLinks tripLinks = new VehicleTrack.TripLinks();
              double time = startTime;
              for (Link link : links) {
                // Each link is stored with its entry time; the next link's entry is this one plus
                // its scaled free-speed time.
                tripLinks.add((float) time, link);
                time += Math.ceil(link.getLength() / link.getFreespeed()) * timeFactor;
              }
              vehicle.addTrip(new VehicleTrack.Trip((float) startTime, (float) endTime, lastLeg.getMode(), tripLinks,
                  person.getId(), 1.0, 1.0));
              // Records this trip's end as the fallback base for the next trip's start.
              lastStartTime = endTime;
            }
          }
          // Updated for every activity, whether or not a trip was built, so the next leg measures
          // from the nearest preceding activity.
          lastActivity = act;
        }
        if (pe instanceof Leg) {
          lastLeg = (Leg) pe;
        }
      }
    }

  }

  /**
   * Coalesces offset updates. At most one worker thread runs at a time, and it keeps applying the
   * newest value until no newer one has arrived. `value` is volatile for cross-thread reads, and
   * `running` is guarded by `lock`.
   */
  private static class Offsetter {
    private final VehiclesLayerImpl layer;
    private volatile int value = 0;
    private final Object lock = new Object();
    private boolean running = false;

    Offsetter(VehiclesLayerImpl layer) {
      this.layer = layer;
    }

    public void setOffset(int offset) {
      // The new value is written before `running` is checked. A worker finishing at the same
      // moment then either sees the new value and loops, or has already cleared `running`, so this
      // call starts a new thread; no value is lost.
      value = offset;

      boolean startThread = false;
      synchronized (lock) {
        if (!running) {
          startThread = true;
          running = true;
        }
      }

      if (startThread) {
        new Thread(new Runnable() {
          @Override
          public void run() {
            // Busyness is raised before the first update and lowered after the last, so it
            // brackets the whole loop.
            layer.getGuiDelegate().incBusyness();
            boolean again = true;
            while (again) {
              int offset = value;
              layer.setOffset(value);
              synchronized (lock) {
                // Comparing against the value read before the update decides whether to loop
                // again. Clearing `running` in the same lock as the check is what lets a
                // concurrent setOffset start a fresh thread.
                running = (offset != value);
                again = running;
              }
            }
            layer.getGuiDelegate().decBusyness();
          }
        }).start();
      }
    }
  }
}
