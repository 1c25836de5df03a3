/*
 * Unit tests for the pure request and file rules: route parsing, byte ranges, MIME types, choosing
 * a file, and which pieces to fetch first. None of them starts a server or touches the network.
 */
package app.zalraria.server.stream

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class StreamRulesTest {
    /**
     * parseRoute accepts any non-empty segment as the hash, so this string is used only as text.
     */
    private val hash = "0123456789abcdef0123456789abcdef01234567"

    @Test
    fun routes() {
        assertEquals(Route.Status, parseRoute("/status", emptyMap()))
        assertEquals(
            Route.Stats(hash, listOf("http://a/announce", "udp://b:1"), 2),
            parseRoute("/stats/$hash", mapOf("file" to listOf("2"), "tr" to listOf("http://a/announce", "udp://b:1"))),
        )
        assertEquals(Route.Stream(hash, emptyList(), -1), parseRoute("/stream/$hash", emptyMap()))
        // A file value that isn't a number falls back to -1, the same as a missing one.
        assertEquals(Route.Stream(hash, emptyList(), -1), parseRoute("/stream/$hash", mapOf("file" to listOf("x"))))
        // Each of these fails one rule: "/" and "/stats" lack a second segment, "/stream/" trims
        // down to one segment, "/extra" makes three, "other" is not a known prefix, and "status"
        // takes no hash.
        for (uri in listOf("/", "/stats", "/stream/", "/stream/$hash/extra", "/other/$hash", "/status/x")) {
            assertEquals(uri, Route.NotFound, parseRoute(uri, emptyMap()))
        }
    }

    @Test
    fun ranges() {
        assertEquals(ByteRange(0, 999), parseRange(null, 1000))
        assertEquals(ByteRange(10, 19), parseRange("bytes=10-19", 1000))
        assertEquals(10, parseRange("bytes=10-19", 1000)!!.length)
        assertEquals(ByteRange(500, 999), parseRange("bytes=500-", 1000))
        assertEquals(ByteRange(900, 999), parseRange("bytes=-100", 1000))
        // A suffix longer than the file starts at 0: 1000 - 5000 is clamped up to 0.
        assertEquals(ByteRange(0, 999), parseRange("bytes=-5000", 1000))
        // An end past the file is cut to size - 1, so 990-5000 becomes 990-999.
        assertEquals(ByteRange(990, 999), parseRange("bytes=990-5000", 1000))
        // Why each fails: 1000 is not below the size; 20 is past 10; both numbers empty; -0 starts
        // at 1000, which equals the size; and the last three don't match the single bytes= form.
        for (bad in listOf("bytes=1000-", "bytes=20-10", "bytes=-", "bytes=-0", "items=0-1", "bytes=0-1,5-6", "junk")) {
            assertNull(bad, parseRange(bad, 1000))
        }
    }

    @Test
    fun mimeTypes() {
        assertEquals("video/mp4", mimeFor("Show/Episode.MP4"))
        assertEquals("video/x-matroska", mimeFor("a.mkv"))
        // Only the text after the last dot counts, so "a.en.srt" is read as srt.
        assertEquals("application/x-subrip", mimeFor("a.en.srt"))
        assertEquals("application/octet-stream", mimeFor("README"))
        assertEquals("application/octet-stream", mimeFor("a.nfo"))
    }

    @Test
    fun pickFilePrefersRequestedThenLargest() {
        val files = listOf(TorrentFile("a.nfo", 10), TorrentFile("a.mkv", 5000), TorrentFile("a.srt", 300))
        assertEquals(2, pickFile(files, 2))
        assertEquals(1, pickFile(files, -1))
        // Index 3 is outside the three files, so the largest one (index 1) is chosen.
        assertEquals(1, pickFile(files, 3))
    }

    @Test
    fun warmPiecesCoverHeadAndTail() {
        // A file of 10 000 bytes starting at 2500 in 1000-byte pieces spans pieces 2..12.
        assertEquals(listOf(2, 3, 4, 11, 12), warmPieces(2500, 10_000, 1000, 2000, 1000))
        // Head and tail overlap in a small file: each piece once, head order first.
        assertEquals(listOf(2, 3, 4, 5), warmPieces(2500, 3000, 1000, 2000, 2000))
    }

    @Test
    fun pieceAtBoundaries() {
        assertEquals(2, pieceAt(2500, 0, 1000))
        // 2500 + 499 = 2999 is the last byte of piece 2; one byte later, 3000 starts piece 3.
        assertEquals(2, pieceAt(2500, 499, 1000))
        assertEquals(3, pieceAt(2500, 500, 1000))
    }
}
