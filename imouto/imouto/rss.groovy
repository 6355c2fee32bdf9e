// Seconds between two news items.
def getSpan() {
	600
}

// The RSS 1.0 feeds to read. This address is on this machine: point it at a feed of your own.
["http://localhost:8080/index.rdf"]
