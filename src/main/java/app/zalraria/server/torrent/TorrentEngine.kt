package app.zalraria.server.torrent

import java.io.File
import java.io.IOException
import java.net.URLEncoder
import org.libtorrent4j.Priority
import org.libtorrent4j.SessionManager
import org.libtorrent4j.SessionParams
import org.libtorrent4j.SettingsPack
import org.libtorrent4j.TorrentFlags
import org.libtorrent4j.TorrentInfo

/**
 * The embedded libtorrent engine: at most one torrent is active at a time, in
 * [cacheDir]/<infoHash>. Opening a magnet resolves its metadata, starts a
 * sequential download with all files de-prioritized, and exposes an
 * [ActiveTorrent] to stream from once a [ActiveTorrent.select] call picks the file to play.
 */
class TorrentEngine(private val cacheDir: File) {

    /**
     * Created lazily under the object lock. stop resets it to null, so a later open starts a fresh
     * session.
     */
    private var session: SessionManager? = null

    /** The torrent being streamed, or null before one is opened. */
    @Volatile
    var current: ActiveTorrent? = null
        private set

    /** Lazily starts the libtorrent session with DHT enabled. */
    @Synchronized
    private fun session(): SessionManager {
        var s = session
        if (s == null) {
            s = SessionManager(false)
            val pack = SettingsPack()
                .connectionsLimit(200)
                .activeDownloads(2)
            pack.setEnableDht(true)
            s.start(SessionParams(pack))
            session = s
        }
        return s
    }

    /**
     * Resolves [infoHash] to its torrent and starts a sequential download with
     * every file de-prioritized. Returns the active torrent once its metadata
     * is known. Blocking: call off the main thread. Idempotent — if [infoHash]
     * is already active, returns it as is.
     */
    @Synchronized
    fun open(infoHash: String, trackers: List<String>, timeoutSec: Int = 60): ActiveTorrent {
        // Reopening the same hash returns the live torrent untouched, and trackers are ignored.
        current?.let { if (it.infoHash == infoHash) return it }
        // Only one torrent at a time: the previous one is removed and its cache directory deleted
        // first.
        closeCurrent()

        val s = session()
        val uri = buildString {
            append("magnet:?xt=urn:btih:").append(infoHash)
            // Caller trackers come first. Duplicates of the defaults are dropped.
            val all = (trackers + DEFAULT_TRACKERS).distinct()
            // Percent-encoded so the tracker URL's ':' and '/' stay inside the tr parameter.
            for (tracker in all) append("&tr=").append(URLEncoder.encode(tracker, "UTF-8"))
        }
        val dir = File(cacheDir, infoHash).apply { mkdirs() }

        // A null result means the timeout passed. The IOException reaches prepare, which reports
        // it once as "error".
        val bencoded = s.fetchMagnet(uri, timeoutSec, dir)
            ?: throw IOException("No peers sent the torrent's metadata within $timeoutSec s")
        val info = TorrentInfo.bdecode(bencoded)

        // Add with every file de-prioritized, downloading sequentially.
        val priorities = Array(info.numFiles()) { Priority.IGNORE }
        // Nothing downloads until select gives a file DEFAULT priority.
        s.download(info, dir, null, priorities, null, TorrentFlags.SEQUENTIAL_DOWNLOAD)

        val handle = s.find(info.infoHash())
            ?: throw IOException("libtorrent did not add the torrent")
        // current is set only on success. A failed open leaves it null, since closeCurrent already
        // ran.
        return ActiveTorrent(infoHash, info, handle, dir).also { current = it }
    }

    /**
     * Streams [infoHash]'s [fileIdx] file. If it is the current torrent, selects
     * the file and reports its stats; otherwise opens it on a background thread
     * and reports "metadata" meanwhile. A failed open is reported once as "error".
     */
    fun prepare(infoHash: String, trackers: List<String>, fileIdx: Int): StreamStats {
        // Not synchronized: current is read once so the check and the use see the same torrent
        // while open runs on another thread.
        val active = current
        if (active != null && active.infoHash == infoHash) {
            active.select(fileIdx)
            return active.stats()
        }
        failed?.let { (failedHash, message) ->
            if (failedHash == infoHash) {
                // Cleared on report, so the next call for the same hash starts a new open.
                failed = null
                return StreamStats(state = "error", error = message)
            }
        }
        // Keeps repeated polls for one hash from starting extra threads. A different hash starts
        // its own, which waits on open's lock.
        if (opening != infoHash) {
            opening = infoHash
            Thread {
                try {
                    open(infoHash, trackers).select(fileIdx)
                } catch (e: Exception) {
                    failed = infoHash to (e.message ?: "Could not start the torrent")
                } finally {
                    // Cleared only if still ours, since a later prepare may have set another hash.
                    if (opening == infoHash) opening = null
                }
            }.start()
        }
        return StreamStats(state = "metadata")
    }

    @Volatile private var opening: String? = null

    @Volatile private var failed: Pair<String, String>? = null

    /** Cancels the active torrent and deletes its cached data. */
    @Synchronized
    fun closeCurrent() {
        val active = current ?: return
        current = null
        // A failed removal still lets the directory be deleted.
        runCatching { session?.remove(active.handle) }
        active.dir.deleteRecursively()
    }

    /** Tears down the engine and wipes the whole cache. */
    @Synchronized
    fun stop() {
        closeCurrent()
        session?.stop()
        session = null
        // Deletes every entry under cacheDir, not just the active torrent's directory.
        cacheDir.listFiles()?.forEach { it.deleteRecursively() }
    }

    companion object {
        val DEFAULT_TRACKERS = listOf(
            "udp://tracker.opentrackr.org:1337/announce",
            "udp://open.stealth.si:80/announce",
            "udp://tracker.torrent.eu.org:451/announce",
            "udp://exodus.desync.com:6969/announce",
        )
    }
}
