name=Export passengers entering and leaving a transit route
category=Transit

var schedule = via.getLayer("Transit Schedule");
var analysis = via.createAnalysis("transit:passengersEnterLeave", {schedule: schedule, line: "1", route: "1"});
analysis.setTimeRange("06:00:00", "09:00:00");
var dir = via.selectDirectory();
analysis.exportGraph("png", 800, 600, dir + "/passengersEnterLeave.png");
analysis.exportData("csv", dir + "/passengersEnterLeave.csv");
--end-of-script--
