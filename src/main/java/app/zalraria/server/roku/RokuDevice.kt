package app.zalraria.server.roku

// A Roku found on the local network.
data class RokuDevice(val ip: String, val name: String)
