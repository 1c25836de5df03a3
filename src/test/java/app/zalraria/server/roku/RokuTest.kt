package app.zalraria.server.roku

import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import stubs.RokuStandIn
import stubs.StandInRoku

class RokuTest {
    companion object {
        private lateinit var rokus: RokuStandIn

        @BeforeClass @JvmStatic
        fun startRokus() {
            rokus = RokuStandIn(listOf(StandInRoku("127.0.0.2", "Living Room"), StandInRoku("127.0.0.3", null)))
        }

        @AfterClass @JvmStatic
        fun stopRokus() = rokus.close()
    }

    @Test
    fun discoverNamesEachRoku() {
        assertEquals(
            listOf(RokuDevice("127.0.0.2", "Living Room"), RokuDevice("127.0.0.3", "Roku Express")),
            discoverRokus(1000).sortedBy { it.ip },
        )
    }

    @Test
    fun pairHandsOverTheServer() {
        assertNull(pairWithRoku("127.0.0.2", "http://192.168.50.2:11470"))
        assertTrue(rokus.paired.contains("127.0.0.2" to "http://192.168.50.2:11470"))
    }

    @Test
    fun pairReportsRefusalAndSilence() {
        assertTrue(pairWithRoku("127.0.0.3", "")!!.contains("answered 400"))
        assertTrue(pairWithRoku("127.0.0.9", "http://192.168.50.2:11470")!!.contains("not open"))
    }
}
