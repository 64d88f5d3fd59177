name=Record a movie
category=Movies

var recorder = via.getRecorder();
recorder.startMovieRecording(via.selectDirectory() + "/movie.mp4");
recorder.recordNFrames(100);
recorder.stopRecording();
--end-of-script--
name=Record a movie until a given time
category=Movies

via.setTime("07:00:00");
via.setTimeIncrement(10);
var recorder = via.getRecorder();
recorder.startMovieRecording(via.selectDirectory() + "/movie.mp4", "JCODEC_H264", 25, 0.9);
recorder.recordUntilTime("08:00:00");
recorder.stopRecording();
--end-of-script--
name=Fly to an area while recording
category=Movies

var view = via.getView();
var recorder = via.getRecorder();
recorder.startMovieRecording(via.selectDirectory() + "/flight.avi");
view.zoomToFullExtent();
recorder.recordNFrames(25);
view.flyTo(0, 0, 1000, 1000, 50);
recorder.recordNFrames(50);
recorder.stopRecording();
--end-of-script--
