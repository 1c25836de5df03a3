package app.zalraria.server.stream

/**
 * What a request asks for: `/status`, `/stats/<infoHash>` or `/stream/<infoHash>`, the last two
 * with an optional `file=<index>` and any number of `tr=<tracker URL>`.
 */
sealed class Route {
    object Status : Route()
    object NotFound : Route()
    data class Stats(val infoHash: String, val trackers: List<String>, val fileIdx: Int) : Route()
    data class Stream(val infoHash: String, val trackers: List<String>, val fileIdx: Int) : Route()
}

/** The route for [uri]; a missing or unreadable `file` gives -1, so the largest file plays. */
fun parseRoute(uri: String, params: Map<String, List<String>>): Route {
    val parts = uri.trim('/').split('/')
    val trackers = params["tr"].orEmpty()
    val fileIdx = params["file"]?.firstOrNull()?.toIntOrNull() ?: -1
    val hash = parts.getOrNull(1)?.takeIf { parts.size == 2 && it.isNotEmpty() }
    return when {
        parts == listOf("status") -> Route.Status
        hash != null && parts[0] == "stats" -> Route.Stats(hash, trackers, fileIdx)
        hash != null && parts[0] == "stream" -> Route.Stream(hash, trackers, fileIdx)
        else -> Route.NotFound
    }
}

/** Bytes [start]..[end] of a file, both inclusive. */
data class ByteRange(val start: Long, val end: Long) {
    val length: Long
        get() = end - start + 1
}

/**
 * The bytes a Range [header] asks for in a file of [size] bytes: the whole file without one,
 * null when it can't be read or satisfied.
 */
fun parseRange(header: String?, size: Long): ByteRange? {
    if (header == null) return ByteRange(0, size - 1)
    val match = Regex("""bytes=(\d*)-(\d*)""").matchEntire(header.trim()) ?: return null
    val (from, to) = match.destructured
    val range = when {
        from.isNotEmpty() -> ByteRange(from.toLong(), minOf(to.toLongOrNull() ?: (size - 1), size - 1))
        to.isNotEmpty() -> ByteRange(maxOf(size - to.toLong(), 0), size - 1)
        else -> return null
    }
    return range.takeIf { it.start < size && it.start <= it.end }
}

private val MIME_TYPES = mapOf(
    "mp4" to "video/mp4", "m4v" to "video/mp4", "mkv" to "video/x-matroska", "webm" to "video/webm",
    "mov" to "video/quicktime", "avi" to "video/x-msvideo", "ts" to "video/mp2t", "mpg" to "video/mpeg",
    "mp3" to "audio/mpeg", "m4a" to "audio/mp4", "aac" to "audio/aac", "flac" to "audio/flac",
    "wav" to "audio/wav", "ogg" to "audio/ogg", "srt" to "application/x-subrip", "vtt" to "text/vtt",
)

/** The MIME type for [path]'s extension. */
fun mimeFor(path: String): String =
    MIME_TYPES[path.substringAfterLast('.', "").lowercase()] ?: "application/octet-stream"

/** One file of a torrent, by its path inside the torrent. */
data class TorrentFile(val path: String, val size: Long)

/** [requested] when it indexes [files], else the largest file. */
fun pickFile(files: List<TorrentFile>, requested: Int): Int =
    if (requested in files.indices) requested else files.indices.maxByOrNull { files[it].size } ?: 0

/**
 * The pieces holding the first [headBytes] and the last [tailBytes] of a file of [size] bytes
 * that starts [fileOffset] bytes into the torrent: head first, then tail, each piece once.
 */
fun warmPieces(fileOffset: Long, size: Long, pieceLength: Int, headBytes: Long, tailBytes: Long): List<Int> {
    fun span(from: Long, until: Long) =
        if (until <= from) emptyList() else (pieceAt(fileOffset, from, pieceLength)..pieceAt(fileOffset, until - 1, pieceLength)).toList()
    return (span(0, minOf(headBytes, size)) + span(maxOf(size - tailBytes, 0), size)).distinct()
}

/** The piece holding the file-relative byte [position]. */
fun pieceAt(fileOffset: Long, position: Long, pieceLength: Int): Int = ((fileOffset + position) / pieceLength).toInt()
