// Stand-in for the other peers of a torrent swarm, for tests and the start command: the app is
// never built with it. It makes a torrent of each file, announces it on a ttorrent Tracker at
// http://127.0.0.1:6969/announce and seeds it from its own libtorrent4j session on 127.0.0.1.
package stubs

import com.turn.ttorrent.tracker.TrackedTorrent
import com.turn.ttorrent.tracker.Tracker
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.net.URLEncoder
import org.libtorrent4j.SessionManager
import org.libtorrent4j.SessionParams
import org.libtorrent4j.SettingsPack
import org.libtorrent4j.TorrentBuilder
import org.libtorrent4j.TorrentInfo
import org.libtorrent4j.swig.settings_pack

class SwarmStandIn(files: List<File>, pieceSize: Int = 16 * 1024) : Closeable {
    private val tracker = Tracker(InetSocketAddress("127.0.0.1", 6969)).apply { start() }
    private val session = SessionManager(false).apply {
        val pack = SettingsPack().listenInterfaces("127.0.0.1:6891")
        pack.setEnableDht(false)
        pack.setEnableLsd(false)
        // Its UPnP socket on 127.0.0.1:1900 would take the app's SSDP searches from the Roku stand-in.
        pack.setBoolean(settings_pack.bool_types.enable_upnp.swigValue(), false)
        // The tracker forgets a peer 30 s after its last announce, so follow its 10 s interval and
        // not libtorrent's 5-minute floor.
        pack.setInteger(settings_pack.int_types.min_announce_interval.swigValue(), 10)
        start(SessionParams(pack))
    }

    /** Each file's torrent, in the order given. */
    val torrents: List<TorrentInfo> = files.map { file ->
        val bytes = TorrentBuilder().path(file).pieceSize(pieceSize).flags(TorrentBuilder.V1_ONLY)
            .addTracker(ANNOUNCE).generate().entry().bencode()
        tracker.announce(TrackedTorrent(bytes))
        TorrentInfo.bdecode(bytes).also { session.download(it, file.absoluteFile.parentFile) }
    }

    /** The path after the host for [route] (stats or stream) of [torrent], tracker included. */
    fun path(route: String, torrent: TorrentInfo) =
        "/$route/${torrent.infoHash().toHex()}?tr=${URLEncoder.encode(ANNOUNCE, "UTF-8")}"

    override fun close() {
        session.stop()
        tracker.stop()
    }

    companion object {
        const val ANNOUNCE = "http://127.0.0.1:6969/announce"

        /** Arguments: the files to seed. Prints their URLs and runs until killed. */
        @JvmStatic
        fun main(args: Array<String>) {
            val swarm = SwarmStandIn(args.map(::File))
            for (torrent in swarm.torrents) {
                println("${torrent.name()}  info hash ${torrent.infoHash().toHex()}")
                println("  http://127.0.0.1:11470${swarm.path("stats", torrent)}")
                println("  http://127.0.0.1:11470${swarm.path("stream", torrent)}")
            }
            Thread.currentThread().join()
        }
    }
}
