/*
 * Records the rendered view into a movie file and offers fixed and custom view sizes for it. The
 * menu item and the toolbar button both toggle recording. startRecording picks a file name and an
 * encoding from the prefs, creates a MovieWriter and shows a header label. After each draw while
 * recording, afterDisplay copies the frame into the writer and requests another redraw, so frames
 * keep coming until stopRecording closes the writer. With the end-time option on, a jump of the
 * time model back to its start or end stops the recording.
 */
package com.welrania.via.extensions.movieCreator.recorder;

import com.welrania.utils.data.Time;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaResource;
import com.welrania.via.ViaTimeModel;
import com.welrania.via.ViaView;
import com.welrania.via.appevents.ShowPrefPanel;
import com.welrania.via.extensions.movieCreator.MovieWriter;
import com.welrania.via.extensions.movieCreator.MovieWriter.Encoding;
import com.welrania.via.extensions.movieCreator.prefs.RecorderPrefs;
import com.welrania.via.gui.ViaToolbarItem;
import com.welrania.via.gui.ViewerHeaderElement;
import com.welrania.via.io.LoadHelper;
import com.welrania.via.io.SaveHelper;
import com.welrania.via.tools.ViaTool;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.border.EmptyBorder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import processing.core.PApplet;

public class RecorderTool implements ViaTool {
  private static final String MI_START_RECORDING = "Record Movie";
  private static final String MI_STOP_RECORDING = "Stop Record Movie";
  private static final Logger log = LogManager.getLogger(RecorderTool.class);

  private final JMenuItem recordMI;
  private final JMenuItem resizeMI;
  private final ViaToolbarItem toolbarItem;
  private final ViaModel model;
  private final RecorderPrefs prefs;
  /**
   * Shared by the listeners and the display hooks; true from startRecording until stopRecording.
   */
  private boolean doRecording = false;
  /**
   * A new writer is made on each start; after a stop the closed writer stays referenced.
   */
  private MovieWriter movieWriter = null;
  private final Icon imgOff = ViaResource.getIcon(getClass(), "images/movieOff.png");
  private final Icon imgOn = ViaResource.getIcon(getClass(), "images/movieOn.png");
  private final RecordingLabel infoLabel;
  /**
   * Mirrors the toolbar checkbox; only when true does afterDisplay watch for a time wrap.
   */
  private boolean stopRecordingAtEndTime = true;
  /**
   * NaN at the start of each recording; every comparison with NaN is false, so the first frame can
   * never count as a wrap.
   */
  private float timeOfLastRecordedScreenshot = Float.NaN;

  public RecorderTool(ViaModel model, RecorderPrefs prefs) {
    this.model = model;
    this.prefs = prefs;
    infoLabel = new RecordingLabel();

    recordMI = new JMenuItem(MI_START_RECORDING);

    toolbarItem = new ViaToolbarItem(imgOff);
    toolbarItem.setToolTipText(MI_START_RECORDING);
    JMenuItem stopAtEndTime = new JCheckBoxMenuItem("Stop Recording at End Time", stopRecordingAtEndTime);
    stopAtEndTime.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        stopRecordingAtEndTime = stopAtEndTime.isSelected();
      }
    });
    toolbarItem.addAdditionalItem(stopAtEndTime);
    toolbarItem.addAdditionalItem(new JSeparator());
    JMenuItem settingsItem = new JMenuItem("Movie Settings\u2026");
    settingsItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        RecorderTool.this.model.sendAppEvent(new ShowPrefPanel("Movies"));
      }
    });
    toolbarItem.addAdditionalItem(settingsItem);
    JMenuItem openDirectory = new JMenuItem("Open Movies Directory");
    openDirectory.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        try {
          // getTargetDirectory may create the directory before it is opened.
          Desktop.getDesktop().open(getTargetDirectory());
        } catch (IOException e1) {
          log.error(e1);
        }
      }
    });
    toolbarItem.addAdditionalItem(openDirectory);
    this.model.registry().register(toolbarItem);

    // The toggle here is the same as the toolbar's; afterDisplay stops a recording by clicking
    // this item.
    recordMI.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (doRecording) {
          stopRecording();
        } else {
          startRecording(getTargetDirectory().getAbsolutePath());
        }
      }
    });

    toolbarItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (doRecording) {
          stopRecording();
        } else {
          startRecording(getTargetDirectory().getAbsolutePath());
        }
      }
    });

    // Each entry resizes the view to a fixed size through a Resizer; the JMenu itself is kept as
    // resizeMI because a JMenu is a JMenuItem.
    final JMenu resizeMenu = new JMenu("Resize View");
    resizeMenu.add(createResizeMenuItem(model.getView(), 640, 480, "640 x 480 (VGA)"));
    resizeMenu.add(createResizeMenuItem(model.getView(), 720, 576, "720 x 576 (DVD, PAL)"));
    resizeMenu.add(createResizeMenuItem(model.getView(), 800, 600, "800 x 600 (SVGA)"));
    resizeMenu.add(createResizeMenuItem(model.getView(), 1024, 768, "1024 \u00d7 768 (XGA)"));
    resizeMenu.add(createResizeMenuItem(model.getView(), 1280, 720, "1280 \u00d7 720 (HDTV, 720p)"));
    resizeMenu.add(createResizeMenuItem(model.getView(), 1600, 1200, "1600 \u00d7 1200 (UXGA)"));
    resizeMenu.add(createResizeMenuItem(model.getView(), 1920, 1080, "1920 \u00d7 1080 (HDTV, 1080p)"));
    resizeMenu.add(createResizeMenuItem(model.getView(), 1920, 1200, "1920 \u00d7 1200 (WUXGA)"));
    resizeMenu.add(createResizeMenuItem(model.getView(), 2560, 1440, "2560 x 1440 (WQHD)"));
    resizeMenu.add(createResizeMenuItem(model.getView(), 2560, 1600, "2560 x 1600 (WQXGA)"));
    final JMenuItem customItem = new JMenuItem("Custom Size\u2026");
    customItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        new CustomViewSizeDialog().show(null, model.getView());
      }
    });
    resizeMenu.add(customItem);
    this.resizeMI = resizeMenu;
    this.model.registry().register(this, RecorderTool.class);
  }

  /**
   * Header text showing how long the movie runs so far, as seconds plus the frame within the
   * current second.
   */
  private static class RecordingLabel extends JLabel implements ViewerHeaderElement {
    private static final long serialVersionUID = 1L;
    private int fps = 1;
    private long frameCount = 0;

    RecordingLabel() {
      super("Recording...");
      setIcon(ViaResource.getIcon(RecorderTool.class, "images/recording.png"));
      setBorder(new EmptyBorder(0, 10, 0, 10));
    }

    /**
     * fps must be nonzero, because incFrame divides by it.
     */
    public void reset(int fps) {
      this.fps = fps;
      frameCount = 0;
    }

    public void incFrame() {
      ++frameCount;
      // With fps 25 and frameCount 53, seconds is 2 and fr is 3, so the text is the written time
      // for 2 seconds followed by ",03"; fr is padded to two digits only.
      int seconds = (int) (frameCount / fps);
      int fr = (int) (frameCount - seconds * fps);
      setText(Time.writeTime(seconds) + "," + ((fr < 10) ? "0" : "") + fr);
    }
  }

  private static JMenuItem createResizeMenuItem(ViaView view, int width, int height, String desc) {
    final JMenuItem resizeItem = new JMenuItem(desc);
    resizeItem.addActionListener(new Resizer(view, width, height));
    return resizeItem;
  }

  private static class Resizer implements ActionListener {
    private final ViaView view;
    private final int width;
    private final int height;

    public Resizer(ViaView view, int width, int height) {
      this.view = view;
      this.width = width;
      this.height = height;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      view.resizeTo(width, height);
    }
  }

  @Override
  public JMenuItem[] getMenuEntries() {
    return new JMenuItem[] { recordMI, resizeMI };
  }

  /**
   * Uses the configured output dir if it exists; creates it only when its parent exists; otherwise
   * falls back to the absolute current working directory.
   */
  private File getTargetDirectory() {
    File f = new File(prefs.getOutputDir());
    if (f.exists() && f.isDirectory()) {
      return f;
    }
    File p = f.getParentFile();
    if (p != null && p.exists() && p.isDirectory()) {
      f.mkdir();
      return f;
    }
    return new File(".").getAbsoluteFile();
  }

  /**
   * location may name a directory, in which case a time-stamped name is generated, or a file,
   * whose .mov, .avi or .mp4 ending can override the encoding from the prefs.
   */
  public void startRecording(String location) {
    timeOfLastRecordedScreenshot = Float.NaN;
    File f = new File(location);
    // An empty location is treated as the current directory; baseDir then stays empty, giving a
    // relative name starting with "movie-".
    if (location.isEmpty()) {
      f = new File(".");
    }
    String filename = location;
    Encoding encoding = prefs.getEncoding();
    boolean hasFileending = false;
    if (f.isDirectory()) {
      String baseDir = location;
      if (!baseDir.isEmpty()) {
        baseDir += "/";
      }
      // The name becomes the directory, a slash, "movie-" and the current time in
      // yyyy-MM-dd_HH-mm-ss form; the extension is added below.
      filename = baseDir + "movie-";
      Calendar cal = Calendar.getInstance();
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
      filename += sdf.format(cal.getTime());
    } else {
      // Locale.ROOT keeps the case-insensitive ending check independent of the user's locale.
      String lcFilename = location.toLowerCase(Locale.ROOT);
      if (lcFilename.endsWith(".mov")) {
        hasFileending = true;
        // A .mov name keeps a QuickTime encoding from the prefs; any other encoding falls back to
        // MOV_JPEG. In contrast, .avi always forces AVI_JPEG and .mp4 always forces JCODEC_H264.
        if (encoding != Encoding.MOV_ANIMATION && encoding != Encoding.MOV_JPEG && encoding != Encoding.MOV_PNG
            && encoding != Encoding.PRORES) {
          // The encoding is NOT a QuickTime encoding; assume JPEG encoding
          encoding = Encoding.MOV_JPEG;
        }
      }
      if (lcFilename.endsWith(".avi")) {
        hasFileending = true;
        encoding = Encoding.AVI_JPEG;
      }
      if (lcFilename.endsWith(".mp4")) {
        hasFileending = true;
        encoding = Encoding.JCODEC_H264;
      }
    }
    // Determine file extension
    if (!hasFileending) {
      // Runs when the name has no recognized ending, so a name like "clip.gif" with a MOV encoding
      // becomes "clip.gif.mov". An encoding without a known extension is logged and recording is
      // not started.
      switch (encoding) {
      case MOV_ANIMATION:
      case MOV_JPEG:
      case MOV_PNG:
      case PRORES:
        filename += ".mov";
        break;
      case AVI_JPEG:
      case AVI_PNG:
        filename += ".avi";
        break;
      case JCODEC_H264:
      case FFMPEG_H264:
        filename += ".mp4";
        break;
      case FFMPEG_VP9:
      case FFMPEG_AV1:
        filename += ".webm";
        break;
      default:
        log.error("Encoding not supported: " + encoding.toString());
        return;
      }
    }
    // fps and quality always come from the prefs here, whatever the file ending.
    startRecording(filename, encoding, prefs.getFps(), prefs.getQuality());
  }

  /**
   * Switches the menu text, icon and tooltip to the stop state, resets the label's frame count for
   * this fps, and shows the label. It then sets the flag and requests a redraw so afterDisplay
   * captures the first frame.
   */
  public void startRecording(String filename, Encoding encoding, int fps, double quality) {
    log.info("Recording movie to: " + filename);
    recordMI.setText(MI_STOP_RECORDING);
    toolbarItem.setIcon(imgOn);
    toolbarItem.setToolTipText(MI_STOP_RECORDING);
    movieWriter = new MovieWriter(encoding, fps, new File(filename));
    movieWriter.setQuality((float) quality);
    infoLabel.reset(fps);
    model.registry().register(infoLabel, ViewerHeaderElement.class);
    doRecording = true;
    model.requestRedraw();
  }

  public void stopRecording() {
    // The flag is cleared first so no further frame reaches the writer while it is being closed.
    doRecording = false;
    model.registry().remove(infoLabel);
    movieWriter.close();
    toolbarItem.setIcon(imgOff);
    toolbarItem.setToolTipText(MI_START_RECORDING);
    recordMI.setText(MI_START_RECORDING);
  }

  @Override
  public JMenu[] getMenus() {
    return null;
  }

  @Override
  public void beforeDisplay(ViaDrawer drawer) {
    // The painter's recording flag is set only during a recording; this method never sets it back
    // to false.
    if (doRecording) {
      drawer.getPainter().setIsRecording(true);
    }
  }

  @Override
  public void afterDisplay(ViaDrawer drawer) {
    if (doRecording) {
      if (stopRecordingAtEndTime) {
        ViaTimeModel timeModel = model.timeModel();
        float lastTime = timeOfLastRecordedScreenshot;
        float thisTime = timeModel.getCurrentTime();
        float inc = timeModel.getTimeIncrement();
        boolean timeWrap = false;
        // Forward playback wraps when time drops and is within one increment of the minimum.
        // Example: inc 0.5, min 0, last 9.5, this 0.0 gives 0 - 0.5 < 0, so it is a wrap; a
        // backward jump to 5.0 is not.
        if (inc > 0 && thisTime < lastTime) {
          if (thisTime - inc < timeModel.getCurrentMinTime()) {
            timeWrap = true;
          }
        }
        // Mirror case for backward playback: time rose and lies within one increment of the
        // maximum.
        if (inc < 0 && thisTime > lastTime) {
          if (thisTime - inc > timeModel.getCurrentMaxTime()) {
            timeWrap = true;
          }
        }
        if (timeWrap) {
          // doClick goes through the menu listener, which calls stopRecording because doRecording
          // is still true. Setting the increment to 0 halts playback, and returning skips the
          // wrapped frame.
          recordMI.doClick();
          model.timeModel().setTimeIncrement(0f);
          return;
        } else {
          timeOfLastRecordedScreenshot = thisTime;
        }
      }
      PApplet p = drawer.getPGraphics();
      infoLabel.incFrame();
      MovieWriter writer = movieWriter;
      // loadPixels must run before p.pixels is read; rows are copied with a scan size of p.width
      // into an RGB image of the same size.
      BufferedImage bimage = new BufferedImage(p.width, p.height, BufferedImage.TYPE_INT_RGB);
      p.loadPixels();
      bimage.setRGB(0, 0, p.width, p.height, p.pixels, 0, p.width);
      try {
        // A failed frame is only logged; recording continues with the next frame.
        writer.addFrame(bimage);
      } catch (IOException e) {
        log.error("Could not write movie frame.", e);
      }
      bimage.flush();
      // Asking for another redraw keeps frames being drawn and captured while the flag stays true.
      model.requestRedraw();
    }
  }

  @Override
  public void save(SaveHelper saveHelper) {
    // Nothing to save
  }

  @Override
  public void load(LoadHelper loadHelper) {
    // Nothing to load
  }

  /**
   * Leaves any running recording and the end-time option as they are.
   */
  @Override
  public void reset() {
    // Nothing to reset
  }
}
