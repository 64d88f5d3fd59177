/*
 * Saves rendered frames as PNG files, either one frame on demand or a continuous series while
 * recording is on. Both paths copy the painter's pixels into a BufferedImage in afterDisplay. A
 * single frame is written at once with ImageIO, while series frames go onto a bounded queue that
 * two encoder threads drain into numbered files. The toolbar button and the menu item share one
 * RecordingActionListener, which creates a date-named directory and a filename pattern with
 * "#####" for the frame number and, optionally, "@@@@@@" for the model time. Recording can stop
 * itself when model time wraps around. Stopping puts one end marker per encoder on the queue.
 */
package com.welrania.via.tools;

import com.objectplanet.image.PngEncoder;
import com.welrania.utils.data.Time;
import com.welrania.via.ViaDrawer;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaResource;
import com.welrania.via.ViaTimeModel;
import com.welrania.via.gui.ViaFileChooser;
import com.welrania.via.gui.ViaToolbarItem;
import com.welrania.via.io.LoadHelper;
import com.welrania.via.io.SaveHelper;
import com.welrania.via.io.config.Group;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.LinkedBlockingDeque;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import processing.core.PApplet;

/** 
 * Records frames as PNG images. 
 */
public class ScreenshotRecorder implements ViaTool {
    private static final Logger log = LogManager.getLogger(ScreenshotRecorder.class);

    private final ViaDrawer drawer;
    private final ViaModel model;

    /**
     * Whether screenshots should be created.
     */
    private volatile boolean enabled;
    
    /**
     * Render once, then disable this flag again
     */
    private volatile boolean singleScreenshot;
    /**
     * Target path for the pending single screenshot; afterDisplay clears it together with
     * singleScreenshot.
     */
    private String singleFilename;

    /**
     * The menu item which toggles recording.
     */
    private final JMenuItem recordingMenuItem;

    private JMenuItem saveScreenshotMenuItem = null;

    private final Icon imgOff;
    private final Icon imgOn;

    /**
     * The menu item text when recording is inactive.
     */
    private static final String MI_START_RECORDING = "Start Recording Screenshots";

    /**
     * The menu item text when recording is active.
     */
    private static final String MI_STOP_RECORDING = "Stop Recording Screenshots";

    /**
     * Both are replaced on each startRecording. stopRecording nulls encoders but keeps the old
     * queue, so afterDisplay also checks enabled before using it.
     */
    private ImageEncoder[] encoders = null;
    private LinkedBlockingDeque<ImageContext> frames = null;

    /**
     * Reset to 0 at each start and incremented once per queued frame; it becomes the zero-padded
     * number in the filename.
     */
    private int frameNumber = 0;
    private boolean stopRecordingAtEndTime = true;
    private boolean timestampInFilename = false;

    /**
     * Stays NaN until the first frame of a recording is seen. Any comparison with NaN is false, so
     * the first frame can never count as a time wrap.
     */
    private float timeOfLastRecordedScreenshot = Float.NaN;

    /**
     * The checkboxes are kept as fields so load can make them show the restored values.
     */
    private final JMenuItem stopAtEndTime;
    private final JMenuItem timestamp;
    
    /**
     * The ScreenshotRecorder has two PngEncoders, which will be executed in
     * separate threads. Thereby waiting for I/O writes is kept to a
     * minimum, this speeds up the creation of screenshot series
     */
    public ScreenshotRecorder(ViaDrawer drawer, ViaModel model) {
        this.drawer = drawer;
        this.model = model;
        
        imgOff = ViaResource.getIcon("images/save_frames.png");
        imgOn = ViaResource.getIcon("images/save_frames_on.png");

        ViaToolbarItem singleScreenshot = new ViaToolbarItem(
                ViaResource.getIcon("images/save_as_png.png"));
        singleScreenshot.setToolTipText("Save a screenshot in PNG format");
        // This listener is also used by the "Save Screenshot…" menu entry, so both ask for a file
        // the same way.
        singleScreenshot.addActionListener(new SaveScreenshotActionListener(this));
        this.model.registry().register(singleScreenshot);

        ViaToolbarItem recording = new ViaToolbarItem(imgOff);
        recording.setToolTipText("Record each shown frame to a series of images on the disk");

        stopAtEndTime = new JCheckBoxMenuItem("Stop Recording at End Time", stopRecordingAtEndTime);
        // Each checkbox writes its state straight into the field that afterDisplay or the start
        // listener reads.
        stopAtEndTime.addActionListener(e -> stopRecordingAtEndTime = stopAtEndTime.isSelected());
        recording.addAdditionalItem(stopAtEndTime);

        timestamp = new JCheckBoxMenuItem("Include timestamp in filename", timestampInFilename);
        timestamp.addActionListener(e -> timestampInFilename = timestamp.isSelected());
        recording.addAdditionalItem(timestamp);

        recording.addAdditionalItem(new JSeparator());

        JMenuItem openDirectory = new JMenuItem("Open Screenshot Directory");
        openDirectory.addActionListener(e -> {
            try {
                // If the directory cannot be opened, the error is only logged.
                Desktop.getDesktop().open(getTargetDirectory());
            } catch (IOException e1) {
                log.error(e1);
            }
        });
        recording.addAdditionalItem(openDirectory);
        JMenuItem setDirectory = new JMenuItem("Set Default Screenshot Directory…");
        setDirectory.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                ViaFileChooser fileChooser = new ViaFileChooser();
                File f = fileChooser.selectDirectory();
                if (f != null) {
                    // Stored in the model preferences under "screenshots"; getTargetDirectory
                    // reads that key from the painter's preferences.
                    ScreenshotRecorder.this.model.getPreferences().setRecentPath("screenshots", f.getAbsolutePath());
                }
            }
        });
        recording.addAdditionalItem(setDirectory);
        this.model.registry().register(recording);

        recordingMenuItem = new JMenuItem(MI_START_RECORDING);
        int MENU_MASK = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        recordingMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, MENU_MASK));

        // One shared listener means the toolbar button and the menu item toggle the same state,
        // and each click updates both the icon and the text.
        RecordingActionListener al = new RecordingActionListener(this, recording, recordingMenuItem);
        recording.addActionListener(al);
        recordingMenuItem.addActionListener(al);

        this.model.registry().register(this, new Class[] { ScreenshotRecorder.class });
    }

    public boolean useTimestampInFilename() {
        return timestampInFilename;
    }

    /**
     * Resolves where recording directories are created. If no path is set, the current working
     * directory is used. If the stored path is missing but its parent exists, only the last level
     * is created; for example, "/data/shots" with "/data" present creates "shots". In every other
     * case the working directory is used.
     */
    private File getTargetDirectory() {
        String path = drawer.getPainter().getPreferences().getRecentPath("screenshots");
        if (path == null) {
            return new File(".").getAbsoluteFile();
        }
        File f = new File(path);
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
     * location is a filename pattern, not a real file; only its parent directory is created here.
     */
    public void startRecording(String location) {
        File file = new File(location);
        File parDir = file.getParentFile();
        if (!parDir.exists()) {
            parDir.mkdirs();
        }
        
        timeOfLastRecordedScreenshot = Float.NaN;
        
        // Both encoders take from one queue of capacity 20. When 20 frames are waiting, the put in
        // afterDisplay blocks, which ties drawing speed to encoding speed.
        encoders = new ImageEncoder[2];
        frames = new LinkedBlockingDeque<ImageContext>(20);
        frameNumber = 0;
        encoders[0] = new ImageEncoder(location, frames);
        encoders[1] = new ImageEncoder(location, frames);

        new Thread(encoders[0], "PngEncoder-0").start();
        new Thread(encoders[1], "PngEncoder-1").start();

        // Set only after both encoder threads are running; the redraw then captures the first
        // frame.
        enabled = true;
        model.requestRedraw();
    }

    
    /**
     * The file is written in afterDisplay of the next draw, not here.
     */
    public void saveSingleFrame(String filename) {
        singleFilename = filename;
        singleScreenshot = true;
        model.requestRedraw();
    }

    public void stopRecording() {
        // Cleared first, so afterDisplay stops queueing frames before the end markers go in.
        enabled = false;
        if (encoders != null) {
            // one end marker per encoder; waits if the queue is currently full
            for (int i = 0; i < encoders.length; i++) {
                try {
                    // A null image is the end marker, and each encoder exits at the first marker
                    // it takes. The markers go to the tail, so frames already queued are still
                    // written before the threads stop.
                    frames.put(new ImageContext(null, 0, 0));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // A second call finds encoders null and adds no further markers.
            this.encoders = null;
        }
    }

    boolean isRecording() {
        return this.enabled;
    }

    @Override
    public JMenuItem[] getMenuEntries() {
        if (saveScreenshotMenuItem == null) {
            saveScreenshotMenuItem = new JMenuItem("Save Screenshot…");
            int MENU_MASK = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
            saveScreenshotMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, MENU_MASK));
            saveScreenshotMenuItem.addActionListener(new SaveScreenshotActionListener(this));
        }
        return new JMenuItem[] { recordingMenuItem, saveScreenshotMenuItem };
    }

    @Override
    public JMenu[] getMenus() {
        return null;
    }

    /**
     * While recording is on, tells the painter so before each draw.
     */
    public void beforeDisplay(ViaDrawer drawer) {
        if (this.isRecording()) {
            drawer.getPainter().setIsRecording(true);
        }
    }

    public void afterDisplay(ViaDrawer drawer) {
        // Reads the field once, so the null check and the put use the same queue.
        final LinkedBlockingDeque<ImageContext> frames = this.frames;
        if (this.enabled && frames != null) {
            if (stopRecordingAtEndTime) {
                ViaTimeModel timeModel = model.timeModel();

                float lastTime = timeOfLastRecordedScreenshot;
                float thisTime = timeModel.getCurrentTime();
                float inc = timeModel.getTimeIncrement();
                boolean timeWrap = false;
                // Forward wrap: time went down since the last frame, and one step back from it
                // would fall below the minimum, meaning it jumped back to the start. Example: min
                // 0, increment 1, last 99, now 0; 0 < 99 and -1 < 0 gives a wrap. With an
                // increment of 0 there is never a wrap.
                if (inc > 0) {
                    // Running forward in time
                    if (thisTime < lastTime && thisTime - inc < timeModel.getCurrentMinTime()) {
                        timeWrap = true;
                    }
                }
                // Mirror case for backward play: time went up, and one step back would exceed the
                // maximum.
                if (inc < 0) {
                    // Running backwards in time
                    if (thisTime > lastTime && thisTime - inc > timeModel.getCurrentMaxTime()) {
                        timeWrap = true;
                    }
                }

                // The click goes through the shared listener, which stops recording and resets the
                // icon and text. Time is then paused with a zero increment, and the wrapped frame
                // is not saved.
                if (timeWrap) {
                    recordingMenuItem.doClick();
                    model.timeModel().setTimeIncrement(0);
                    return;
                }
                
                timeOfLastRecordedScreenshot = thisTime;
            }
            

            // only record when we haven't looped back to the start
            PApplet p = drawer.getPGraphics();
            // TYPE_INT_RGB ignores the alpha byte of the painter's pixels.
            BufferedImage bimage = new BufferedImage(p.width, p.height, BufferedImage.TYPE_INT_RGB);
            p.loadPixels();
            bimage.setRGB(0, 0, p.width, p.height, p.pixels, 0, p.width);
            try {
                // Blocks while the queue is full. The frame number is used first and then
                // incremented, so a series starts at 00000.
                frames.put(new ImageContext(bimage, model.timeModel().getCurrentTime(), frameNumber++));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Requests the next frame, so recording keeps drawing continuously without other
            // triggers.
            model.requestRedraw();
        }
        // Written synchronously on the drawing thread. In one call this can run alongside series
        // recording.
        if (this.singleScreenshot) {
            PApplet p = drawer.getPGraphics();
            BufferedImage bimage = new BufferedImage(p.width, p.height, BufferedImage.TYPE_INT_RGB);
            p.loadPixels();
            bimage.setRGB(0, 0, p.width, p.height, p.pixels, 0, p.width);
            try {
                ImageIO.write(bimage, "png", new File(this.singleFilename));
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.singleFilename = null;
            this.singleScreenshot = false;
        }
    }

    /**
     * One queued frame with its model time and sequence number; a null image marks the end of a
     * recording.
     */
    private static class ImageContext {
        private final BufferedImage image;
        private final double time;
        private final int frameNumber;

        ImageContext(BufferedImage image, double time, int frameNumber) {
            this.image = image;
            this.time = time;
            this.frameNumber = frameNumber;
        }
    }

    /** Encoder object which is used as a thread task. */
    private static class ImageEncoder implements Runnable {
        private final String filename;
        private final LinkedBlockingDeque<ImageContext> frames;
        private final PngEncoder pngenc;
        private final boolean useTimestamp;

        ImageEncoder(String filename, LinkedBlockingDeque<ImageContext> frames) {
            pngenc = new PngEncoder(PngEncoder.COLOR_MODE, 7);

            this.filename = filename;
            this.frames = frames;
            // The timestamp is added only if the pattern contains the placeholder, which the start
            // listener includes when that option is on.
            this.useTimestamp = filename.contains("@@@@@@");
        }

        @Override
        public void run() {
            // takeFirst blocks until a frame arrives, and the loop ends only at an end marker. An
            // I/O error is logged and the next frame is still processed.
            while (true) {
                try {
                    ImageContext c = frames.takeFirst();
                    if (c.image == null) {
                        break;
                    }

                    BufferedImage img = c.image;

                    // Create output file.
                    File outputfile = new File(getFilename(c.frameNumber, c.time));

                    // Encode BufferedImage into PNG.
                    BufferedOutputStream out = new BufferedOutputStream(
                            new FileOutputStream(outputfile));
                    pngenc.encode(img, out);
                    out.flush();
                    out.close();
                    img.flush();
                } catch (InterruptedException | IOException e) {
                    log.error("Problem saving screenshot", e);
                }
            }
        }

        /**
         * Pads to five digits: frame 42 becomes "00000".substring(0, 3) + "42" = "00042". Numbers
         * with five or more digits, such as 123456, are used unchanged.
         */
        private String getFilename(int frameNumber, double time) {
            String frame = Integer.toString(frameNumber);
            if (frame.length() < 5) {
                frame = "00000".substring(0, 5 - frame.length()) + frame;
            }
            String fname = filename;
            if (useTimestamp) {
                fname = fname.replace("@@@@@@", Time.writeTime(time, Time.TimeFormat.HHMMSS));
            }
            return fname.replace("#####", frame);
        }
    }

    public void save(SaveHelper saveHelper) {
        Group cfg = saveHelper.getConfigGroup();
        // Only the two checkbox options are stored; directories live in the preferences instead.
        cfg.addParam("stopAtEndtime", stopRecordingAtEndTime);
        cfg.addParam("includeTimestamp", timestampInFilename);
    }

    public void load(LoadHelper loadHelper) {
        Group cfg = loadHelper.getConfigGroup();
        // The current values are the defaults, so a missing key keeps the existing setting.
        stopRecordingAtEndTime = cfg.getBooleanParamValue("stopAtEndtime", stopRecordingAtEndTime);
        timestampInFilename = cfg.getBooleanParamValue("includeTimestamp", timestampInFilename);

        stopAtEndTime.setSelected(stopRecordingAtEndTime);
        timestamp.setSelected(timestampInFilename);
    }

    /**
     * Nothing to reset; recording state is not touched.
     */
    public void reset() {
    }

    private static class RecordingActionListener implements ActionListener {

        private final ScreenshotRecorder recorder;
        private final ViaToolbarItem toolbarItem;
        private final JMenuItem menuItem;

        RecordingActionListener(ScreenshotRecorder recorder, ViaToolbarItem toolbarItem,
                JMenuItem menuItem) {
            this.recorder = recorder;
            this.toolbarItem = toolbarItem;
            this.menuItem = menuItem;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Toggles on the recorder's enabled flag, so the toolbar button, the menu item and the
            // time-wrap click all flip the same state.
            if (recorder.isRecording()) {
                recorder.stopRecording();
                toolbarItem.setIcon(recorder.imgOff);
                menuItem.setText(MI_START_RECORDING);
            } else {
                String baseDir = recorder.getTargetDirectory().getAbsolutePath();

                // create a unique directory name from the current date and time
                String filename = baseDir + "/screenshots-";
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
                filename += sdf.format(cal.getTime());
                new File(filename).mkdir();
                log.info("Writing screenshots to: " + filename);
                filename += "/img-#####";
                if (recorder.timestampInFilename) {
                    filename += "-@@@@@@";
                }
                filename += ".png";
                recorder.startRecording(filename);
                toolbarItem.setIcon(recorder.imgOn);
                menuItem.setText(MI_STOP_RECORDING);
            }
        }
    }

    private static class SaveScreenshotActionListener implements ActionListener {

        private final ScreenshotRecorder recorder;

        SaveScreenshotActionListener(ScreenshotRecorder recorder) {
            this.recorder = recorder;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Same flow as the PDF export dialog, using its own remembered folder key
            // "singleScreenshot"; cancelling queues nothing.
            ViaFileChooser dlg = new ViaFileChooser();
            String dir = recorder.model.getPreferences().getRecentPath("singleScreenshot");
            if (dir != null) {
                dlg.setInitialDirectory(dir);
            }
            dlg.addFileFilter("png", "Image Files, *.png", new String[] { "png" });
            File f = dlg.saveFile();
            if (f != null) {
                recorder.model.getPreferences().setRecentPath("singleScreenshot",
                        f.getParentFile().getAbsolutePath());
                String filename = f.getAbsolutePath();
                recorder.saveSingleFrame(filename);
            }
        }
    }
}
