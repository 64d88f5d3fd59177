/*
 * Builds the control panel that picks which transit-route analysis the charts show, and over what
 * time span. Departures of the selected routes are listed in time order. In Single mode, picking
 * one sends that departure to the charts. In Multiple mode, a time slider's range is forwarded
 * through a single-thread updater. After the route-selection dialog is confirmed, the departure
 * list and slider are rebuilt from the new data, and the previous departure is reselected by its
 * ids if it still exists.
 */
package com.welrania.via.extensions.transit.queries.transitLine.load;

import com.welrania.mistam.pt.transitSchedule.Departure;
import com.welrania.mistam.pt.transitSchedule.TransitLine;
import com.welrania.mistam.pt.transitSchedule.TransitRoute;
import com.welrania.utils.data.Time;
import com.welrania.utils.swing.JIconButton;
import com.welrania.utils.swing.SwingUtils;
import com.welrania.via.extensions.transit.layers.transitschedule.AnalyzedTransitRoutesSetupDialog;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitRouteAnalysisData;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitRouteAnalysisDataUtils;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitRouteAnalysisDialog;
import com.welrania.via.extensions.transit.layers.transitschedule.TransitScheduleLayer;
import com.welrania.via.gui.WindowPosition;
import com.welrania.via.gui.icons.DefaultViaIcons;
import com.welrania.via.utils.SingleThreadUpdater;
import com.welrania.via.utils.TimeRangeSlider;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.LayoutStyle.ComponentPlacement;

/**
 * Reads and writes the shared charts object: its data decide the departure list, and selection
 * changes here end in setSelectedAnalysis or setRange on it.
 */
public class RouteSettingsPanel extends JPanel
{
  private static final long serialVersionUID = 1L;
  /**
   * Twelve steps per hour matches the slider step below, since 3600 / 300 = 12.
   */
  private static final int TIMESTEPS_PER_HOUR = 12;
  /**
   * Slider step in seconds; 300 s gives five-minute increments.
   */
  private static final int TIME_RESOLUTION = 300;
  
  private final TransitRouteCharts charts;
  private final TransitScheduleLayer layer;

  /**
   * Created on the first click of the settings button and reused afterwards, so its state survives
   * between openings.
   */
  AnalyzedTransitRoutesSetupDialog setupDialog;

  private final JComboBox<AnalysisWrapper> analysisChooser;
  private final ButtonGroup bg = new ButtonGroup();
  private JRadioButton rdbtnMultiple;
  private JRadioButton rdbtnSingle;
  private JLabel lblAnalyzedRoutes;
  private JButton btnChangeRouteSelection;
  private JButton btnSettings;
  private JButton prevDeparture;
  private JButton nextDeparture;
  private TimeRangeSlider slider;
  private JComboBox<DepartureWrapper> departureSelector;
  /**
   * Pushes the slider's low and high values to the charts via setRange; slider events and mode
   * switches go through it rather than calling the charts directly.
   */
  private final SingleThreadUpdater updater;
  /**
   * Set while fillComponents clears and refills the departure box, so the selection events this
   * raises are not passed to the charts.
   */
  private boolean isUpdating = false;

  public RouteSettingsPanel(
      TransitRouteCharts charts,
      TransitScheduleLayer layer)
  {
    this.charts = charts;
    this.layer = layer;
    departureSelector = new JComboBox<>();

    rdbtnSingle = new JRadioButton("Single");
    rdbtnSingle.setSelected(true);
    bg.add(rdbtnSingle);

    rdbtnMultiple = new JRadioButton("Multiple");
    bg.add(rdbtnMultiple);
    prevDeparture = new JButton("<");
    nextDeparture = new JButton(">");

    // Starting range of 0 to 24 h in seconds; fillComponents swaps this for a slider sized to the
    // latest departure. It starts disabled because Single mode is selected first.
    slider = new TimeRangeSlider(0.0, 24.0 * 3600.0, TIME_RESOLUTION);
    slider.setEnabled(false);

    JLabel lblAnalysis = new JLabel("Analysis:");
    analysisChooser = new JComboBox<>();

    lblAnalyzedRoutes = new JLabel("Analyzed Route:");

    btnChangeRouteSelection = new JButton("Change Route Selection...");
    btnSettings = new JIconButton(DefaultViaIcons.GEAR_24);

    // @formatter:off
    GroupLayout groupLayout = new GroupLayout(this);
    groupLayout.setHorizontalGroup(
      groupLayout.createParallelGroup(Alignment.LEADING)
        .addGroup(groupLayout.createSequentialGroup()
          .addContainerGap()
          .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(groupLayout.createSequentialGroup()
              .addComponent(lblAnalysis)
              .addPreferredGap(ComponentPlacement.RELATED)
              .addComponent(analysisChooser, 0, 383, Short.MAX_VALUE))
            .addGroup(groupLayout.createSequentialGroup()
              .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                .addComponent(rdbtnMultiple)
                .addComponent(rdbtnSingle))
              .addPreferredGap(ComponentPlacement.RELATED)
              .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
                .addGroup(groupLayout.createSequentialGroup()
                  .addComponent(prevDeparture)
                  .addPreferredGap(ComponentPlacement.RELATED)
                  .addComponent(departureSelector, 50, 273, Short.MAX_VALUE)
                  .addPreferredGap(ComponentPlacement.RELATED)
                  .addComponent(nextDeparture))
                .addComponent(slider, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 367, Short.MAX_VALUE)))
            .addGroup(groupLayout.createSequentialGroup()
              .addComponent(lblAnalyzedRoutes)
              .addPreferredGap(ComponentPlacement.RELATED, 96, Short.MAX_VALUE)
              .addComponent(btnChangeRouteSelection)
              .addPreferredGap(ComponentPlacement.RELATED)
              .addComponent(btnSettings)))
          .addContainerGap())
    );
    groupLayout.setVerticalGroup(
      groupLayout.createParallelGroup(Alignment.LEADING)
        .addGroup(groupLayout.createSequentialGroup()
          .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
            .addComponent(lblAnalyzedRoutes)
            .addComponent(btnSettings)
            .addComponent(btnChangeRouteSelection))
          .addPreferredGap(ComponentPlacement.RELATED)
          .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
            .addComponent(lblAnalysis)
            .addComponent(analysisChooser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
          .addPreferredGap(ComponentPlacement.RELATED)
          .addGroup(groupLayout.createParallelGroup(Alignment.BASELINE)
            .addComponent(rdbtnSingle)
            .addComponent(departureSelector, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addComponent(nextDeparture)
            .addComponent(prevDeparture))
          .addPreferredGap(ComponentPlacement.RELATED)
          .addGroup(groupLayout.createParallelGroup(Alignment.LEADING)
            .addComponent(rdbtnMultiple)
            .addComponent(slider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
          .addContainerGap())
    );
    setLayout(groupLayout);
    // @formatter:on
    updater = new SingleThreadUpdater(() -> this.charts.setRange(slider.getLowValue(),
        slider.getHighValue()));
    // fillComponents runs before setupComponents so that the slider listener added there lands on
    // the replacement slider.
    fillComponents();
    setupComponents();
  }

  /**
   * Pushes the first analysis to the charts, then the departure the box selected when it was
   * filled, which is the earliest after sorting; with no analyses nothing happens.
   */
  void selectInitialAnalysis()
  {
    if (analysisChooser.getItemCount() > 0)
    {
      charts.setSelectedAnalysis(analysisChooser.getItemAt(0).analysis);
      if (departureSelector.getItemCount() > 0)
      {
        DepartureWrapper wrapper = (DepartureWrapper) departureSelector
            .getSelectedItem();
        charts.setRange(wrapper);
      }
    }
  }

  private void fillComponents()
  {
    // Cleared again at the end; without it, each removeAllItems and addItem below could reach the
    // charts through the departure listener.
    isUpdating = true;

    // update route label
    updateAnalyzedRoutesLabel(charts.data);

    // Fill list with all departures of
    // all selected routes (attention, there can be equal departures on multiple
    // routes!)
    departureSelector.removeAllItems();
    List<DepartureWrapper> dws = getDeparturesList(charts.data);
    for (DepartureWrapper dw : dws)
    {
      departureSelector.addItem(dw);
    }
    // Latest departure time in seconds over the routes in the list; with no departures at all the
    // fallback is 24 h.
    double maxDepTime = dws.stream().map(d -> d.r).map(
        r -> getLatestRouteDeparture(r)).max(Double::compare).orElse(24.0 * 3600.0);

    // Round up to hours
    int lastHour = (int) Math.ceil(maxDepTime / 3600.0);
    // The slider always covers at least one day. Example: a last departure at 90600 s (25:10)
    // gives ceil(25.17) = 26, so the range becomes 0 to 93600 s; a last departure at 18:00 gives
    // 18, raised to 24.
    if (lastHour < 24)
    {
      lastHour = 24;
    }
    // A new slider is built because its range is fixed at construction; it copies the enabled
    // state so the current mode is kept, and GroupLayout.replace puts it where the old one was.
    TimeRangeSlider slider = new TimeRangeSlider(0.0, lastHour * 3600, TIME_RESOLUTION);
    slider.setEnabled(this.slider.isEnabled());
    slider.addChangeListener((e) -> updater.callRunnable());
    ((GroupLayout) this.getLayout()).replace(this.slider, slider);
    this.slider = slider;

    isUpdating = false;
  }

  private void setupComponents()
  {
    // Each selection change in the box, whether from the user, the arrow buttons or showDeparture,
    // sends that departure to the charts unless a refill is running.
    departureSelector.addActionListener((e) ->
    {
      if (isUpdating)
        return;
      DepartureWrapper dw = (DepartureWrapper) departureSelector.getSelectedItem();
      charts.setRange(dw);
    });
    // The arrow buttons only move the index, and the box listener above applies the range; at the
    // first or last item they do nothing.
    prevDeparture.addActionListener((e) ->
    {
      int i = departureSelector.getSelectedIndex();
      if (i > 0)
      {
        departureSelector.setSelectedIndex(i - 1);
      }
    });
    nextDeparture.addActionListener((e) ->
    {
      int i = departureSelector.getSelectedIndex();
      if (i < departureSelector.getItemCount() - 1)
      {
        departureSelector.setSelectedIndex(i + 1);
      }
    });
    // Switching to Single enables the departure controls and reapplies the selected departure at
    // once.
    rdbtnSingle.addActionListener((e) ->
    {
      updateComponentsState();
      DepartureWrapper dw = (DepartureWrapper) departureSelector.getSelectedItem();
      charts.setRange(dw);
    });
    // Switching to Multiple enables the slider and applies its current range through the updater.
    rdbtnMultiple.addActionListener((e) ->
    {
      updateComponentsState();
      updater.callRunnable();
    });
    slider.addChangeListener((e) -> updater.callRunnable());

    // The instanceof check also skips a null selection.
    analysisChooser.addActionListener((e) ->
    {
      Object o = analysisChooser.getSelectedItem();
      if (o instanceof AnalysisWrapper)
      {
        TransitRouteAnalysis analysis = ((AnalysisWrapper) o).analysis;
        charts.setSelectedAnalysis(analysis);
      }
    });

    btnChangeRouteSelection.addActionListener((e) ->
    {
      // The dialog edits a copy, so cancelling leaves charts.data untouched; the copy's settings
      // are applied back only on OK.
      TransitRouteAnalysisData clone = charts.data.clone();
      TransitRouteAnalysisDialog dlg = new TransitRouteAnalysisDialog(
          SwingUtils.getOwningFrame(this), layer, charts.displaySettingsData, clone);
      if (!WindowPosition.loadWindowState("TransitScheduleLayer/TransitRouteAnalysis", dlg))
      {
        SwingUtils.centerFrameOnParent(dlg, SwingUtils.getOwningFrame(this));
      }
      dlg.setVisible(true);
      if (dlg.isOk())
      {
        
        charts.data.applySettings(clone);

        // Saved before the refill because fillComponents rebuilds every wrapper; it is matched
        // afterwards with equals, which compares line, route and departure ids.
        DepartureWrapper currentDeparture = charts.currentRangeDeparture;
        fillComponents();
        if (currentDeparture != null)
        {
          boolean found = false;
          // Selecting the matching index fires the box listener, which sets the range, since
          // isUpdating is false again by now.
          for (int i = 0; i < departureSelector.getItemCount(); i++)
          {
            DepartureWrapper wrapper = departureSelector.getItemAt(i);
            if (wrapper.equals(currentDeparture))
            {
              departureSelector.setSelectedIndex(i);
              found = true;
              break;
            }
          }
          // If that departure is gone, the first entry of the new list is selected and applied; an
          // empty list leaves the charts as they are.
          if (!found)
          {
            if (departureSelector.getItemCount() > 0)
            {
              departureSelector.setSelectedIndex(0);
              charts.setRange(departureSelector.getItemAt(0));
            }
          }
        }
        else
        {
          // No departure range was active, so the slider range is pushed instead.
          updater.callRunnable();
        }
        // Window state is stored only after OK; on the next opening it is restored from this key,
        // or the dialog is centred on the owning frame if nothing was saved.
        WindowPosition.saveWindowState("TransitScheduleLayer/TransitRouteAnalysis", dlg);
      }
    });

    btnSettings.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        if (setupDialog == null)
        {          
          setupDialog = new AnalyzedTransitRoutesSetupDialog(layer.getModel(), charts);
        }
        setupDialog.show();
      }
    });

  }

  /**
   * Uses the singular label for zero or one selected route and the plural from two on.
   */
  private void updateAnalyzedRoutesLabel(TransitRouteAnalysisData data)
  {
    int numRoutes = TransitRouteAnalysisDataUtils.getSelectedTransitRoutes(data).size();
    if (numRoutes <= 1)
    {
      lblAnalyzedRoutes.setText(
          "Analyzed Route: " + TransitRouteAnalysisDataUtils.getTransitRoutesLabel(data));
    }
    else
    {
      lblAnalyzedRoutes.setText(
          "Analyzed Routes: " + TransitRouteAnalysisDataUtils.getTransitRoutesLabel(data));
    }
  }

  /**
   * Selects the first analysis whose runtime class is exactly the given one, so subclasses do not
   * match; with no match the selection stays unchanged. A change fires the chooser listener, which
   * hands the analysis to the charts.
   */
  void showAnalysis(Class<? extends TransitRouteAnalysis> analysisClass)
  {
    int cnt = analysisChooser.getItemCount();
    for (int i = 0; i < cnt; i++)
    {
      TransitRouteAnalysis analysis = analysisChooser.getItemAt(i).analysis;
      if (analysis.getClass() == analysisClass)
      {
        analysisChooser.setSelectedIndex(i);
        return;
      }
    }
  }

  void showDeparture(Departure d)
  {
    int cnt = departureSelector.getItemCount();
    for (int i = 0; i < cnt; i++)
    {
      Departure dep = departureSelector.getItemAt(i).d;
      // Matches by reference rather than the id-based equals, so only the same Departure object
      // held in the data is found.
      if (dep == d)
      {
        departureSelector.setSelectedIndex(i);
        return;
      }
    }
  }

  /**
   * The ButtonGroup makes the two modes exclusive, so either the departure controls or the slider
   * is enabled.
   */
  private void updateComponentsState()
  {

    prevDeparture.setEnabled(rdbtnSingle.isSelected());
    departureSelector.setEnabled(rdbtnSingle.isSelected());
    nextDeparture.setEnabled(rdbtnSingle.isSelected());
    slider.setEnabled(rdbtnMultiple.isSelected());
  }

  /**
   * Returns negative infinity for a route without departures, which then never wins the maximum in
   * fillComponents.
   */
  private Double getLatestRouteDeparture(TransitRoute transitRoute)
  {
    double latest = Double.NEGATIVE_INFINITY;
    for (Departure d : transitRoute.getDepartures())
    {
      double dt = d.getDepartureTime();
      if (dt > latest)
      {
        latest = dt;
      }
    }
    return latest;
  }

  /**
   * Builds one wrapper per departure of each selected route, so equal departures on different
   * routes appear as separate entries.
   */
  private List<DepartureWrapper> getDeparturesList(TransitRouteAnalysisData data)
  {
    // Prefixes are added to labels only when needed: with several distinct lines both the line and
    // route prefixes appear; with one line but several routes, only the route prefix; otherwise
    // just the departure id and time.
    boolean hasMultipleTransitLines =
        charts.data.analyzedTransitRoutes.stream().filter(a -> a.isSelected)
            .map(a -> a.transitLine.getId())
            .distinct().count() > 1;
    boolean hasMultipleTransitRoutes = hasMultipleTransitLines ||
        charts.data.analyzedTransitRoutes.stream().filter(a -> a.isSelected)
            .map(a -> a.transitRoute.getId())
            .distinct().count() > 1;

    // The flags are captured here, so labels stay as computed until the next fillComponents
    // rebuilds the list.
    Function<DepartureWrapper, String> toStringProvider = (dw) ->
    {
      String toString = "";
      if (hasMultipleTransitLines)
      {
        toString += dw.getTransitLine().getId().toString() + " / ";
      }
      if (hasMultipleTransitRoutes)
      {
        toString += dw.getTransitRoute().getId().toString() + " / ";
      }
      toString += dw.getDeparture().getId() + " - "
          + Time.writeTime(dw.getDeparture().getDepartureTime());
      return toString;
    };

    List<DepartureWrapper> dws = new ArrayList<>();
    TransitRouteAnalysisDataUtils.getSelectedTransitRoutes(data).stream().forEach(a -> a.transitRoute
        .getDepartures().stream()
        .map(d -> new DepartureWrapper(a.transitLine, a.transitRoute, d, toStringProvider))
        .collect(Collectors.toList()).forEach(dw -> dws.add(dw)));

    // Orders by departure time, then line id, then route id, so departures at the same second on
    // different routes get a fixed order.
    dws.sort((o1, o2) ->
    {
      int d = Double.compare(o1.d.getDepartureTime(), o2.d.getDepartureTime());
      if (d == 0)
      {
        int l = o1.l.getId().compareTo(o2.l.getId());
        if (l == 0)
        {
          return o1.r.getId().compareTo(o2.r.getId());
        }
        else
        {
          return l;
        }
      }
      else
      {
        return d;
      }
    });
    return dws;
  }

  /**
   * Combo box entry for one departure on its line and route; its label comes from the shared
   * provider.
   */
  static class DepartureWrapper
  {
    private final TransitLine l;
    private final TransitRoute r;
    private final Departure d;

    private final Function<DepartureWrapper, String> toStringProvider;

    DepartureWrapper(
        TransitLine l,
        TransitRoute r,
        Departure d,
        Function<DepartureWrapper, String> toStringProvider)
    {
      this.l = l;
      this.r = r;
      this.d = d;
      this.toStringProvider = toStringProvider;
    }

    @Override
    public String toString()
    {
      return toStringProvider.apply(this);
    }

    public TransitLine getTransitLine()
    {
      return l;
    }

    public TransitRoute getTransitRoute()
    {
      return r;
    }

    public Departure getDeparture()
    {
      return d;
    }

    /**
     * Equality by the three ids lets wrappers rebuilt after a data change match earlier ones.
     */
    @Override
    public boolean equals(Object object)
    {
      if (object == null || !(object instanceof DepartureWrapper))
      {
        return false;
      }
      else
      {
        DepartureWrapper other = (DepartureWrapper) object;
        return other.l.getId().equals(l.getId()) && other.r.getId().equals(r.getId())
            && other.d.getId().equals(d.getId());
      }
    }
  }

  public void addAnalysis(TransitRouteAnalysis analysis)
  {
    analysisChooser.addItem(new AnalysisWrapper(analysis));
  }

  public List<TransitRouteAnalysis> getAnalyses()
  {
    List<TransitRouteAnalysis> list = new ArrayList<>();
    for (int i = 0; i < analysisChooser.getItemCount(); i++)
    {
      list.add(analysisChooser.getItemAt(i).analysis);
    }
    return list;
  }

  /**
   * Lets the chooser display each analysis by its name.
   */
  private static class AnalysisWrapper
  {
    TransitRouteAnalysis analysis;

    public AnalysisWrapper(TransitRouteAnalysis analysis)
    {
      this.analysis = analysis;
    }

    @Override
    public String toString()
    {
      return analysis.getName();
    }
  }

}
