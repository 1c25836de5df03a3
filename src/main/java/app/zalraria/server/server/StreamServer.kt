/*
 * Answers HTTP requests for a status probe, torrent stats and byte streams of one file inside a
 * torrent. serve turns the URI and query parameters into a Route and dispatches on it; the stats
 * and stream paths both pass the torrent's name to onRequest. Any exception thrown while handling
 * a route becomes a 500 carrying its message. Streams honour a Range header, and a HEAD request
 * gets the same headers with an empty body.
 */
package app.zalraria.server.server

import app.zalraria.server.BuildConfig
import app.zalraria.server.stream.Route
import app.zalraria.server.stream.mimeFor
import app.zalraria.server.stream.parseRange
import app.zalraria.server.stream.parseRoute
import app.zalraria.server.torrent.TorrentEngine
import app.zalraria.server.torrent.TorrentInputStream
import fi.iki.elonen.NanoHTTPD
import java.io.ByteArrayInputStream
import java.io.InputStream

/**
 * Serves torrent files as HTTP byte streams, with range support.
 */
class StreamServer(
    private val engine: TorrentEngine,
    private val onRequest: (name: String) -> Unit,
) : NanoHTTPD(PORT) {

    override fun serve(session: IHTTPSession): Response {
        val route = parseRoute(session.uri, session.parameters)
        return try {
            when (route) {
                Route.Status -> json("""{"app":"stroku-server","version":"${BuildConfig.VERSION_NAME}"}""")
                is Route.Stats -> {
                    val stats = engine.prepare(route.infoHash, route.trackers, route.fileIdx)
                    // Stats for a torrent whose name is still empty are returned without calling
                    // onRequest.
                    if (stats.name.isNotEmpty()) onRequest(stats.name)
                    json(stats.toJson())
                }
                is Route.Stream -> stream(session, route)
                Route.NotFound -> plain(Response.Status.NOT_FOUND, "Not found")
            }
        } catch (e: Exception) {
            plain(Response.Status.INTERNAL_ERROR, e.message ?: "Stream failed")
        }
    }

    private fun stream(session: IHTTPSession, route: Route.Stream): Response {
        val torrent = engine.open(route.infoHash, route.trackers)
        val index = torrent.select(route.fileIdx)
        val file = torrent.files[index]
        onRequest(torrent.name)

        val header = session.headers["range"]
        val range = parseRange(header, file.size) ?: return plain(Response.Status.RANGE_NOT_SATISFIABLE, "Bad range")
            .apply { addHeader("Content-Range", "bytes */${file.size}") }

        // The status depends only on whether a Range header was sent, so a range covering the
        // whole file still gets 206.
        val status = if (header == null) Response.Status.OK else Response.Status.PARTIAL_CONTENT
        // HEAD gets an empty body, so no torrent data is read for it.
        val body: InputStream =
            if (session.method == Method.HEAD) ByteArrayInputStream(ByteArray(0))
            else TorrentInputStream(torrent, index, range.start, range.end)

        // The declared length is range.length for both GET and HEAD, so HEAD reports the size a
        // GET would send.
        return newFixedLengthResponse(status, mimeFor(file.path), body, range.length).apply {
            addHeader("Accept-Ranges", "bytes")
            if (header != null) addHeader("Content-Range", "bytes ${range.start}-${range.end}/${file.size}")
            addHeader("Access-Control-Allow-Origin", "*")
        }
    }

    private fun json(text: String) = newFixedLengthResponse(Response.Status.OK, "application/json", text)
        .apply { addHeader("Access-Control-Allow-Origin", "*") }

    private fun plain(status: Response.Status, text: String) =
        newFixedLengthResponse(status, "text/plain", text)

    companion object {
        const val PORT = 11470
    }
}
