/*
 * Gives scripts control over recording. Each start method puts the view into manual control and,
 * for PNG and movie output, finds the recorder tool in the model registry. Frames come from the
 * redraws that recordNFrames and recordUntilTime request from the view. stopRecording stops
 * whichever recorder is held and gives control back to the view.
 */
package com.welrania.via.extensions.scripting.app;

import com.welrania.utils.data.Time;
import com.welrania.via.ViaModel;
import com.welrania.via.ViaViewImpl;
import com.welrania.via.extensions.movieCreator.MovieWriter;
import com.welrania.via.extensions.movieCreator.recorder.RecorderTool;
import com.welrania.via.tools.ScreenshotRecorder;

public class Recorder {
	private final ViaModel model;
	private final ViaViewImpl view;
	/**
	 * Set only when a recorder is found or screen recording starts; stays false when the registry
	 * has no matching tool, even though the view is then in manual control.
	 */
	private boolean isRecording = false;
	private ScreenshotRecorder pngRecorder = null;
	private RecorderTool movieRecorder = null;
	
	public Recorder(ViaModel model) {
		super();
		this.model = model;
		this.view = (ViaViewImpl) model.getView();
	}
	
	public void startPngRecording(String directory) {
		this.view.setManualControl(true);
		this.pngRecorder = this.model.registry().find(ScreenshotRecorder.class);
		if (this.pngRecorder != null) {
			this.isRecording = true;
			// Example: directory "out" gives "out/img-#####.png", or "out/img-#####-@@@@@@.png"
			// when the recorder asks for a timestamp; the placeholder runs are passed through
			// unchanged.
			this.pngRecorder.startRecording(directory + "/img-#####"
					+ (this.pngRecorder.useTimestampInFilename() ? "-@@@@@@" : "") + ".png");
		}
	}
	
	public void startMovieRecording(String filename) {
		this.view.setManualControl(true);
		this.movieRecorder = this.model.registry().find(RecorderTool.class);
		if (this.movieRecorder != null) {
			this.isRecording = true;
			this.movieRecorder.startRecording(filename);
		}
	}
	
	public void startMovieRecording(String filename, String format, int fps, double quality) {
		this.view.setManualControl(true);
		this.movieRecorder = this.model.registry().find(RecorderTool.class);
		if (this.movieRecorder != null) {
			this.isRecording = true;
			// format must match a MovieWriter.Encoding constant name exactly, since enum valueOf
			// throws for any other name.
			this.movieRecorder.startRecording(filename, MovieWriter.Encoding.valueOf(format), fps, quality);
		}
	}

	/**
	 * Only sets manual control and the flag; no recorder tool is looked up.
	 */
	public void startScreenRecording() {
		this.view.setManualControl(true);
		this.isRecording = true;
	}
	
	public void recordNFrames(int frameCount) {
		this.view.requestRedraws(frameCount);
	}
	
	public void recordUntilTime(String time) {
		recordUntilTime(Time.parseTime(time).doubleValue());
	}
	
	public void recordUntilTime(double time) {
		double increment = this.model.timeModel().getTimeIncrement();
		double currentTime = this.model.timeModel().getCurrentTime();
		// Example: current time 100, target 130, increment 20 gives 30 / 20 = 1.5, which ceil
		// rounds to 2 redraws; a target behind the current time requests nothing.
		if (increment > 0.0d && time >= currentTime) {
			double timeDiff = time - currentTime;
			double steps = Math.ceil(timeDiff / increment);
			this.view.requestRedraws((int) steps);
		}
		// With a negative increment both values are negative: current 100, target 70, increment
		// -20 gives -30 / -20 = 1.5, so 2 redraws are requested.
		if (increment < 0.0d && time <= currentTime) {
			double timeDiff = time - currentTime;
			double steps = Math.ceil(timeDiff / increment);
			this.view.requestRedraws((int) steps);
		}
	}

	/**
	 * Both recorder fields are checked, so either kind of recording is stopped and dropped, and
	 * the view leaves manual control even if no recorder was running.
	 */
	public void stopRecording() {
		this.isRecording = false;
		if (this.pngRecorder != null) {
			this.pngRecorder.stopRecording();
			this.pngRecorder = null;
		}
		if (this.movieRecorder != null) {
			this.movieRecorder.stopRecording();
			this.movieRecorder = null;
		}
		this.view.setManualControl(false);
	}

	public boolean isRecording() {
		return isRecording;
	}
	
}
