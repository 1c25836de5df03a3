package app.zalraria.server.torrent

import org.json.JSONObject

/** A point-in-time view of the active stream, served to the UI. */
data class StreamStats(
    val state: String,            // "metadata" | "buffering" | "ready" | "error"
    val name: String = "",
    val peers: Int = 0,
    val downloadBps: Long = 0,
    val warmPercent: Int = 0,
    val error: String = "",
) {
    /**
     * Every key is always written, with error as "" when there is none, so the UI never sees a
     * missing field.
     */
    fun toJson(): String =
        JSONObject()
            .put("state", state).put("name", name).put("peers", peers)
            .put("downloadBps", downloadBps).put("warmPercent", warmPercent).put("error", error)
            .toString()
}
