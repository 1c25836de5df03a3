/*
 * Drives the real MainActivity under Robolectric by clicking its views and reading their text.
 * Each test gets a fresh activity, a ServiceHost, and a RokuStandIn with one named and one unnamed
 * device. Every click goes through tap, which follows it with host.step() before the test checks
 * results. Results that come from worker threads are awaited with host.waitFor instead of read at
 * once. tearDown closes the Roku servers and stops the service if a test left it running, so each
 * test starts with the server stopped.
 */
package app.zalraria.server

import android.view.View
import android.view.ViewGroup
import app.zalraria.server.databinding.ActivityMainBinding
import app.zalraria.server.databinding.ItemRokuBinding
import java.io.File
import java.net.ConnectException
import java.net.URL
import java.nio.file.Files
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.RokuStandIn
import stubs.ServiceHost
import stubs.StandInRoku
import stubs.SwarmStandIn

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    companion object {
        private val dir = Files.createTempDirectory("zalraria").toFile()

        // Started on first use, once Robolectric's native runtime is loaded: loading libtorrent4j's
        // library before it crashes the JVM.
        private val swarm by lazy {
            SwarmStandIn(listOf(File(dir, "trailer.mkv").apply { writeBytes(ByteArray(50_000) { it.toByte() }) }))
        }

        @AfterClass @JvmStatic
        fun stopSwarm() {
            // The directory holds a file only once the lazy swarm has been created, so this check
            // avoids starting a swarm just to close it.
            if (dir.list()!!.isNotEmpty()) swarm.close()
            dir.deleteRecursively()
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val host = ServiceHost(app)
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val screen = ActivityMainBinding.bind(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))
    private val rokus = RokuStandIn(listOf(StandInRoku("127.0.0.2", "Den"), StandInRoku("127.0.0.3", null)))

    @After
    fun tearDown() {
        rokus.close()
        // The toggle stops the service only when instance is non-null, so this click leaves the
        // next test with the server stopped.
        if (host.service != null) tap(screen.toggle)
    }

    private fun tap(view: View) {
        view.performClick()
        host.step()
    }

    /**
     * Compares the whole formatted string, arguments included, and returns waitFor's result for
     * the caller to assert.
     */
    private fun hint(id: Int, vararg args: Any) = host.waitFor { screen.rokuHint.text.toString() == app.getString(id, *args) }

    @Test
    fun toggleRunsAndStopsTheServer() {
        tap(screen.toggle)
        assertTrue(URL("http://127.0.0.1:11470/status").readText().contains("1.0.3"))
        assertEquals(app.getString(R.string.status_running), screen.status.text.toString())
        assertEquals(app.getString(R.string.stop), screen.toggle.text.toString())
        assertEquals("http://192.168.50.2:11470", screen.address.text.toString())
        val notification = shadowOf(host.service!!.get()).lastForegroundNotification
        assertEquals(R.drawable.ic_stat_stream, notification.smallIcon.resId)

        tap(screen.toggle)
        // A refused connection shows that the server socket on 11470 closed when the service
        // stopped.
        assertTrue(runCatching { URL("http://127.0.0.1:11470/status").readText() }.exceptionOrNull() is ConnectException)
        assertEquals(app.getString(R.string.status_stopped), screen.status.text.toString())
        assertEquals(app.getString(R.string.start), screen.toggle.text.toString())
    }

    @Test
    fun findRokusListsThemAndARowSends() {
        tap(screen.toggle)
        tap(screen.findRokus)
        assertTrue(hint(R.string.pick_roku))
        val rows = (0 until screen.rokuList.childCount).map { ItemRokuBinding.bind(screen.rokuList.getChildAt(it)) }
        // Sorted because rows follow the order in which discovery replies arrive.
        assertEquals(listOf("Den", "Roku Express"), rows.map { it.name.text.toString() }.sorted())

        tap(rows.first { it.name.text == "Den" }.send)
        assertTrue(hint(R.string.paired, "Den"))
        assertTrue(rokus.paired.contains("127.0.0.2" to "http://192.168.50.2:11470"))
    }

    @Test
    fun findRokusWithNoneAnswering() {
        System.setProperty("zalraria.ssdp", "127.0.0.9")
        try {
            tap(screen.findRokus)
            assertTrue(hint(R.string.no_rokus))
        } finally {
            System.setProperty("zalraria.ssdp", "127.0.0.1")
        }
    }

    @Test
    fun sendingNeedsARunningServerAndAListeningRoku() {
        screen.rokuIp.setText("127.0.0.2")
        tap(screen.sendIp)
        // This hint is set before any thread starts, so it can be read right after the click
        // without waiting.
        assertEquals(app.getString(R.string.start_first), screen.rokuHint.text.toString())
        assertTrue(rokus.paired.isEmpty())

        tap(screen.toggle)
        screen.rokuIp.setText("127.0.0.9")
        tap(screen.sendIp)
        assertTrue(host.waitFor { screen.rokuHint.text.contains("not open") })
    }

    @Test
    fun statsRequestShowsWhatStreams() {
        tap(screen.toggle)
        val stats = URL("http://127.0.0.1:11470" + swarm.path("stats", swarm.torrents[0]))
        // The name is reported once the metadata is in, so the Roku's polling is played too.
        assertTrue(host.waitFor(60) { stats.readText(); screen.nowCard.visibility == View.VISIBLE })
        assertEquals("trailer.mkv", screen.nowTitle.text.toString())
    }
}
