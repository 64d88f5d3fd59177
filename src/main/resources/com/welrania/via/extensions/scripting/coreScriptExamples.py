name=Show the available commands
category=Basics

via.help()
--end-of-script--
name=Load a network and count its links
category=Data

network = via.createDataset(via.selectFile())
layer = via.createLayer("network", network)
print "The network has %d links." % len(layer.getLinks())
--end-of-script--
name=Count the links of the network layer
category=Data

layer = via.getLayer("Network")
print "The network has %d links." % len(layer.getLinks())
--end-of-script--
name=Set the time
category=Time

via.setTime("08:00:00")
print "The time is now " + via.getTimeHHMMSS()
--end-of-script--
name=Zoom to the full extent
category=View

via.getView().zoomToFullExtent()
--end-of-script--
