package app.zalraria.server

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import app.zalraria.server.server.StreamServer
import app.zalraria.server.torrent.TorrentEngine
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * The foreground service that owns the torrent engine and the HTTP server while the app streams.
 */
class StreamService : Service() {
    lateinit var engine: TorrentEngine
        private set
    private lateinit var server: StreamServer

    /** The name the server last reported a request for, or null before any. */
    @Volatile
    var nowStreaming: String? = null
        private set

    override fun onCreate() {
        super.onCreate()
        engine = TorrentEngine(File(cacheDir, "torrents").apply { mkdirs() })
        server = StreamServer(engine) { name ->
            nowStreaming = name
            Handler(Looper.getMainLooper()).post { listener?.invoke() }
        }
        server.start()
        instance = this
        goForeground()
        listener?.invoke()
    }

    private fun goForeground() {
        if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL, getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW),
            )
        }
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setContentTitle(getString(R.string.notification_title))
            .setContentText(address())
            .setSmallIcon(R.drawable.ic_stat_stream)
            .setOngoing(true)
            .build()
        startForeground(1, notification)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = START_NOT_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        instance = null
        server.stop()
        engine.stop()
        listener?.invoke()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "server"

        /** The running service, or null while it is stopped. */
        @Volatile
        var instance: StreamService? = null
            private set

        /** Called on the main thread when the service starts, stops or streams something new. */
        var listener: (() -> Unit)? = null

        /** `http://` + this phone's IPv4 address on its up, non-loopback interface + the port. */
        fun address(): String? = NetworkInterface.getNetworkInterfaces().asSequence()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.asSequence() }
            .firstOrNull { it is Inet4Address }
            ?.let { "http://${it.hostAddress}:${StreamServer.PORT}" }
    }
}
