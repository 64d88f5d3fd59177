/*
 * Gives scripts an API for steering the model's view: centering, zooming by box, radius or level,
 * saving and recalling named views through the registry's ViewsTool, animated flights, and
 * following an agent. center, the explicit zoomTo variants, both flyTo variants and followAgent
 * first remove any active AgentFollower query result, so that a follower does not keep moving the
 * view against the script. Inside an ongoing recording a flight just plays into it. Otherwise a
 * screen recording is started, the flight is launched, framesCount frames are recorded and the
 * recording is stopped.
 */
package com.welrania.via.extensions.scripting.app;

import com.welrania.utils.data.Id;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaView;
import com.welrania.via.data.scenario.Agent;
import com.welrania.via.data.scenario.Scenario;
import com.welrania.via.data.scenario.ScenarioDataset;
import com.welrania.via.model.View;
import com.welrania.via.queries.agentPlan.AgentFollower;
import com.welrania.via.timeline.interpolation.EaseInEaseOutInterpolator;
import com.welrania.via.tools.views.ViewsTool;

import java.awt.geom.Rectangle2D;

public class ScriptView {

  private final ViaModel model;

  private final Recorder recorder;

  private final ViaView view;

  private AgentFollower agentFollower = null;

  public ScriptView(ViaModel model, Recorder recorder) {
    this.model = model;
    this.recorder = recorder;
    this.view = model.getView();
  }

  public void center(double x, double y) {
    disableAgentFollower();
    view.center((float) x, (float) y);
  }

  public void zoomTo(double centerX, double centerY, double radius) {
    disableAgentFollower();
    // Turns the centre and radius into a square box: centre (10, 20) with radius 5 gives (5, 15)
    // to (15, 25).
    zoomTo(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
  }

  public void zoomTo(double minX, double minY, double maxX, double maxY) {
    disableAgentFollower();
    view.zoomTo((float) minX, (float) minY, (float) maxX, (float) maxY);
  }

  public void zoomToFullExtent() {
    view.zoomFullExtent();
  }

  public void zoomIn() {
    view.zoomIn();
  }

  public void zoomOut() {
    view.zoomOut();
  }

  public float getZoomLevel() {
    return view.getZoomLevel();
  }

  public void setZoomLevel(float zoomLevel) {
    float currentZoomLevel = view.getZoomLevel();
    // view.zoom takes a factor, so the target level is expressed relative to the current one:
    // going from level 2 to level 6 passes 3. A current level of 0 gives an infinite or NaN
    // factor.
    double factor = zoomLevel / currentZoomLevel;
    this.view.zoom(factor);
  }

  /**
   * Animates the view to the given extent.
   *
   * @param framesCount number of frames the flight takes. If no recording is active, a screen
   *                    recording is started for these frames and stopped afterwards.
   */
  public void flyTo(double minX, double minY, double maxX, double maxY, int framesCount) {
    disableAgentFollower();

    if (recorder.isRecording()) {
      // If recording, make the flight last the given number of frames
      this.view.flyTo(minX, minY, maxX, maxY, 0, framesCount, new EaseInEaseOutInterpolator());
    } else {
      // not recording
      // start a screen recording for the duration of the flight
      this.recorder.startScreenRecording();
      // The flight is set up first, then recordNFrames records exactly as many frames as the
      // flight lasts, and stopRecording ends the recording this method started.
      this.view.flyTo(minX, minY, maxX, maxY, 0, framesCount, new EaseInEaseOutInterpolator());
      this.recorder.recordNFrames(framesCount);
      this.recorder.stopRecording();
    }
  }

  /**
   * Resizes the view and waits until the new size is applied.
   */
  public void resize(int width, int height) {
    // The size is polled up to 10 times at 500 ms intervals, so this waits about 5 seconds at
    // most. If the size never matches, the method returns without error, and an interrupt only
    // cuts one sleep short.
    this.view.resizeTo(width, height);

    // Check if it now has the correct size
    for (int i = 0; i < 10; i++) {
      try {
        Thread.sleep(500);
      } catch (InterruptedException e) {
      }
      if (this.view.getHeight()==height && this.view.getWidth()==width) {
        break;
      }
    }
  }

  public void saveCurrentView(String name) {
    // Without a registered ViewsTool nothing is saved. A view of the same name is deleted first,
    // so the name then refers only to this one, which stores the visible rectangle and the current
    // angle.
    ViewsTool views = this.model.registry().find(ViewsTool.class);
    if (views==null) {
      return;
    }
    View v = views.getView(name);
    if (v!=null) {
      views.deleteView(v);
    }
    views.addView(name, this.model.getView().getVisibleRect(), this.model.getView().getAngle());
  }

  public void saveView(String name, double minX, double minY, double maxX, double maxY) {
    ViewsTool views = this.model.registry().find(ViewsTool.class);
    if (views==null) {
      return;
    }
    // A name maps to at most one saved view here as well; the angle is always 0.
    View v = views.getView(name);
    if (v!=null) {
      views.deleteView(v);
    }
    // Corners become origin plus size: (0, 0, 100, 50) is stored as a 100 by 50 rectangle at (0,
    // 0).
    views.addView(name, new Rectangle2D.Double(minX, minY, (maxX-minX), (maxY-minY)), 0f);
  }

  public void zoomTo(String viewName) {
    disableAgentFollower();
    ViewsTool views = this.model.registry().find(ViewsTool.class);
    if (views==null) {
      return;
    }
    View view = views.getView(viewName);
    // An unknown name is reported on standard output and leaves the view unchanged.
    if (view==null) {
      System.out.println("View with name " + viewName + " not found.");
      return;
    }
    // The saved angle is passed along, so the rotation is restored together with the extent.
    this.view.zoomTo(view.visRect.getMinX(), view.visRect.getMinY(), view.visRect.getMaxX(), view.visRect.getMaxY(), view.angle);
  }

  public void flyTo(String viewName, int framesCount) {
    disableAgentFollower();
    ViewsTool views = this.model.registry().find(ViewsTool.class);
    if (views==null) {
      return;
    }
    View view = views.getView(viewName);
    if (view==null) {
      System.out.println("View with name " + viewName + " not found.");
      return;
    }
    // Same recording handling as the coordinate flyTo, but the flight also turns to the saved
    // view's angle.
    if (recorder.isRecording()) {
      this.view.flyTo(view.visRect.getMinX(), view.visRect.getMinY(), view.visRect.getMaxX(), view.visRect.getMaxY(), view.angle, framesCount, new EaseInEaseOutInterpolator());
    } else {
      // not recording
      // start a screen recording for the duration of the flight
      this.recorder.startScreenRecording();
      this.view.flyTo(view.visRect.getMinX(), view.visRect.getMinY(), view.visRect.getMaxX(), view.visRect.getMaxY(), view.angle, framesCount, new EaseInEaseOutInterpolator());
      this.recorder.recordNFrames(framesCount);
      this.recorder.stopRecording();
    }
  }

  private void disableAgentFollower() {
    if (agentFollower!=null) {
      model.queryResults().removeQueryResult(agentFollower);
    }
  }

  public void followAgent(String agentId) {
    disableAgentFollower();
    // The agent is looked up by id in the ScenarioDataset's scenario. An unknown id leaves no
    // follower active, since the previous one was just removed.
    Scenario scenario = model.getDataManager().getDataSet(ScenarioDataset.class).getScenario();
    Agent agent = scenario.agents().get(Id.create(agentId));
    if (agent!=null) {
      // Kept in the field so that disableAgentFollower can later remove it from the model's query
      // results.
      agentFollower = new AgentFollower(scenario, agent, model);
      model.queryResults().addQueryResult(agentFollower);
    }
  }

  public void stopFollowingAgent() {
    disableAgentFollower();
  }

}
