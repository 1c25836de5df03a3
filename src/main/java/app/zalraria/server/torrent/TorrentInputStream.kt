package app.zalraria.server.torrent

import android.util.Log
import app.zalraria.server.stream.pieceAt
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile

/**
 * Reads one torrent file's bytes, waiting for each piece to arrive: on every
 * stall it sets deadlines on a run of pieces ahead of the read position, and
 * fails loudly after [waitMs].
 */
class TorrentInputStream(
    private val torrent: ActiveTorrent,
    private val fileIdx: Int,
    start: Long,
    private val end: Long,                      // inclusive, file-relative
    private val aheadBytes: Long = 16L * 1024 * 1024,
    private val waitMs: Long = 120_000,
) : InputStream() {
    private var position = start
    private val fileOffset = torrent.info.files().fileOffset(fileIdx)
    private val pieceLength = torrent.info.pieceLength()
    private val lastPiece = torrent.info.numPieces() - 1
    private var file: RandomAccessFile? = null
    @Volatile
    private var closed = false

    override fun read(): Int {
        val b = ByteArray(1)
        // Masked to 0..255 so a 0xFF byte is not mistaken for -1, end of stream.
        return if (read(b, 0, 1) == -1) -1 else b[0].toInt() and 0xff
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int =
        try {
            readPiece(b, off, len)
        } catch (e: Exception) {
            // Failures after close are expected, because close aborts awaitPiece, so they go
            // unlogged.
            if (!closed) Log.w("ZalrariaServer", "read at $position failed", e)
            throw e
        }

    private fun readPiece(b: ByteArray, off: Int, len: Int): Int {
        if (closed) throw IOException("closed")
        if (position > end) return -1
        val piece = pieceAt(fileOffset, position, pieceLength)
        awaitPiece(piece)

        // Last file-relative byte of the piece. With pieceLength 1000, fileOffset 2500 and piece
        // 3, this is 4000 - 2500 - 1 = 1499.
        val pieceEndInFile = (piece + 1L) * pieceLength - fileOffset - 1
        // A read never crosses the awaited piece or passes end, so it can return fewer bytes than
        // len.
        val max = minOf(len.toLong(), end - position + 1, pieceEndInFile - position + 1).toInt()
        // Opened lazily, only once the first needed piece is on disk, under close's lock so that a
        // stream closed meanwhile opens no file that nothing would close.
        val f = file ?: synchronized(this) {
            if (closed) throw IOException("closed")
            RandomAccessFile(torrent.fileOnDisk(fileIdx), "r").also { file = it }
        }
        f.seek(position)
        val n = f.read(b, off, max)
        if (n > 0) position += n
        return n
    }

    /** Blocks until [piece] is on disk, warming a sequential run ahead. */
    private fun awaitPiece(piece: Int) {
        val handle = torrent.handle
        if (handle.havePiece(piece)) return

        // At least 2. With 16 MiB ahead and 4 MiB pieces this is 4, and the loop is inclusive, so
        // 5 pieces get deadlines: 1000, 1250 … 2000 ms.
        val ahead = (aheadBytes / pieceLength).toInt().coerceAtLeast(2)
        for (i in 0..ahead) {
            val p = piece + i
            // lastPiece keeps deadlines inside the torrent.
            if (p > lastPiece) break
            if (!handle.havePiece(p)) handle.setPieceDeadline(p, 1000 + i * 250)
        }

        val deadline = System.currentTimeMillis() + waitMs
        // Polls every 100 ms. close sets closed, so a blocked reader gives up within one poll.
        while (!handle.havePiece(piece)) {
            if (closed) throw IOException("closed")
            if (System.currentTimeMillis() > deadline) {
                throw IOException("Piece $piece did not arrive in ${waitMs / 1000} s")
            }
            Thread.sleep(100)
        }
    }

    override fun close() {
        synchronized(this) {
            closed = true
            file?.close()
        }
    }
}
