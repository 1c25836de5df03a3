package app.zalraria.server.torrent

import app.zalraria.server.stream.TorrentFile
import app.zalraria.server.stream.pickFile
import app.zalraria.server.stream.warmPieces
import java.io.File
import org.libtorrent4j.Priority
import org.libtorrent4j.TorrentHandle
import org.libtorrent4j.TorrentInfo

/**
 * The torrent Zalraria currently streams: its metadata, its live libtorrent handle,
 * the cached file set, and which file was picked to play.
 */
class ActiveTorrent(
    val infoHash: String,
    val info: TorrentInfo,
    val handle: TorrentHandle,
    val dir: File,
) {
    /** The torrent's files with their sizes, in index order. */
    val files: List<TorrentFile> =
        (0 until info.numFiles()).map { TorrentFile(info.files().filePath(it), info.files().fileSize(it)) }

    /**
     * Stays -1 until select first runs, so the first call always reprioritizes.
     */
    @Volatile
    var fileIdx = -1
        private set

    /**
     * Pieces given deadlines by select. Empty until then, so stats reports "buffering" at 0%.
     */
    @Volatile
    var warm: List<Int> = emptyList()
        private set

    /** The torrent's display name. */
    val name: String
        get() = info.name()

    /**
     * Selects the file to stream, downloading only it. Returns the chosen
     * index. Safe to call repeatedly: it reprioritizes only when the choice
     * changes.
     */
    fun select(requested: Int): Int {
        val idx = pickFile(files, requested)
        if (idx != fileIdx) {
            // Every other file is set to IGNORE, so the session fetches only the chosen one.
            handle.prioritizeFiles(Array(files.size) { if (it == idx) Priority.DEFAULT else Priority.IGNORE })
            fileIdx = idx
            warm = warmPieces(info.files().fileOffset(idx), files[idx].size, info.pieceLength(), HEAD_BYTES, TAIL_BYTES)
            // Deadlines are staggered by list order: the first piece gets 500 ms, the second 600
            // ms, the third 700 ms.
            warm.forEachIndexed { i, p -> handle.setPieceDeadline(p, 500 + i * 100) }
        }
        return idx
    }

    /** Point-in-time download state for the UI. */
    fun stats(): StreamStats {
        val status = handle.status()
        // "ready" needs every warm piece on disk. warmPercent rounds down, so 7 of 9 pieces gives
        // 77.
        val ready = warm.count { handle.havePiece(it) }
        return StreamStats(
            state = if (warm.isNotEmpty() && ready == warm.size) "ready" else "buffering",
            name = name,
            peers = status.numPeers(),
            downloadBps = status.downloadRate().toLong(),
            warmPercent = if (warm.isNotEmpty()) ready * 100 / warm.size else 0,
        )
    }

    /** On-disk path of `idx`, under the torrent's save directory. */
    fun fileOnDisk(idx: Int): File = File(dir, info.files().filePath(idx))

    companion object {
        // Head and tail byte sizes handed to warmPieces: 8 MiB and 4 MiB.
        const val HEAD_BYTES = 8L * 1024 * 1024
        const val TAIL_BYTES = 4L * 1024 * 1024
    }
}
