/*
 * Runs one seeded torrent swarm, a TorrentEngine and a StreamServer for the whole class, and tests
 * them over real HTTP on StreamServer.PORT. start() makes the first stats request before any test
 * runs and keeps its state for later checking. Tests that need downloaded data first call ready(),
 * which polls stats until the torrent reports ready.
 */
package app.zalraria.server.server

import app.zalraria.server.torrent.TorrentEngine
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import stubs.SwarmStandIn

class StreamServerTest {
    companion object {
        /**
         * The fixed seed keeps the bytes the same on every run; the 200000 size is what the
         * Content-Length and Content-Range assertions expect.
         */
        private val data = Random(7).nextBytes(200_000)
        /**
         * The name callback runs on server threads while tests read the list, hence a concurrent
         * list.
         */
        private val names = CopyOnWriteArrayList<String>()
        private lateinit var dir: File
        private lateinit var swarm: SwarmStandIn
        private lateinit var engine: TorrentEngine
        private lateinit var server: StreamServer
        /**
         * Captured at class start because JUnit's test order is unspecified, and a test that ran
         * earlier could already have moved the torrent past metadata.
         */
        private lateinit var firstState: String

        @BeforeClass @JvmStatic
        fun start() {
            dir = Files.createTempDirectory("zalraria").toFile()
            val movie = File(dir, "seed/movie.mp4").apply { parentFile.mkdirs(); writeBytes(data) }
            swarm = SwarmStandIn(listOf(movie))
            engine = TorrentEngine(File(dir, "cache"))
            server = StreamServer(engine) { names += it }.apply { start() }
            firstState = stats(swarm.path("stats", swarm.torrents[0])).getString("state")
        }

        @AfterClass @JvmStatic
        fun stop() {
            server.stop()
            engine.stop()
            swarm.close()
            dir.deleteRecursively()
        }

        private fun get(path: String, method: String = "GET", range: String? = null) =
            (URL("http://127.0.0.1:${StreamServer.PORT}$path").openConnection() as HttpURLConnection).apply {
                requestMethod = method
                range?.let { setRequestProperty("Range", it) }
            }

        private fun stats(path: String) = JSONObject(get(path).inputStream.bufferedReader().readText())

        /** Polls [path]'s stats until [state], returning that answer. */
        private fun pollUntil(path: String, state: String): JSONObject {
            // 600 polls 100 ms apart give the torrent about 60 seconds to reach the state.
            repeat(600) {
                val json = stats(path)
                if (json.getString("state") == state) return json
                Thread.sleep(100)
            }
            throw AssertionError("$path never reached $state")
        }

        private fun ready() = pollUntil(swarm.path("stats", swarm.torrents[0]), "ready")
    }

    private val stream get() = swarm.path("stream", swarm.torrents[0])

    @Test
    fun statusAnswersJson() {
        assertEquals("1.0.3", stats("/status").getString("version"))
    }

    @Test
    fun statsGoFromMetadataToReady() {
        assertEquals("metadata", firstState)
        val json = ready()
        assertEquals("movie.mp4", json.getString("name"))
        assertEquals(100, json.getInt("warmPercent"))
        assertTrue(names.contains("movie.mp4"))
    }

    @Test
    fun failedOpenIsReportedOnce() {
        assertEquals("error", pollUntil("/stats/not-a-hash", "error").getString("state"))
        // Once an error has been reported, the next request for the same hash answers metadata
        // again.
        assertEquals("metadata", stats("/stats/not-a-hash").getString("state"))
    }

    @Test
    fun streamAnswersWholeFileAndRanges() {
        ready()
        assertEquals(200, get(stream).responseCode)
        assertArrayEquals(data, get(stream).inputStream.readBytes())

        val part = get(stream, range = "bytes=20000-70000")
        assertEquals(206, part.responseCode)
        assertEquals("bytes 20000-70000/200000", part.getHeaderField("Content-Range"))
        // The Range end is inclusive, so 20000-70000 is 50001 bytes, which is why copyOfRange runs
        // to 70001.
        assertArrayEquals(data.copyOfRange(20000, 70001), part.inputStream.readBytes())

        val head = get(stream, "HEAD")
        assertEquals("200000", head.getHeaderField("Content-Length"))
        // HEAD gives the full length in its headers but sends no body.
        assertEquals(0, head.inputStream.readBytes().size)
    }

    @Test
    fun badRangeAndUnknownPathFail() {
        ready()
        val past = get(stream, range = "bytes=300000-")
        assertEquals(416, past.responseCode)
        assertEquals("bytes */200000", past.getHeaderField("Content-Range"))
        assertEquals(404, get("/nothing").responseCode)
    }
}
