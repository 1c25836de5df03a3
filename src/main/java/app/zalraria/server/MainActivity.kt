/*
 * Runs the app's single screen, which starts and stops StreamService, redraws from that service's
 * state, finds Rokus and sends the server's address to one of them. The screen reads the service
 * only through the companion fields `StreamService.instance` and `StreamService.listener`. While
 * resumed, it redraws once a second and also whenever the service calls the listener. Roku
 * discovery and pairing block, so they run on worker threads and post their results back through
 * the main-thread handler. `onResume` and `onPause` must stay paired, so that exactly one refresh
 * loop and one listener are live at a time.
 */
package app.zalraria.server

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.core.content.ContextCompat
import app.zalraria.server.databinding.ActivityMainBinding
import app.zalraria.server.databinding.ItemRokuBinding
import app.zalraria.server.roku.discoverRokus
import app.zalraria.server.roku.pairWithRoku
import kotlin.concurrent.thread

/**
 * The one screen: starts and stops the server, shows what streams, and hands the server's address
 * to a Roku.
 */
class MainActivity : Activity() {
    private lateinit var binding: ActivityMainBinding
    /**
     * Worker threads in findRokus and send post their view updates through this handler, because
     * views may only be touched on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    // Redraws the screen every second while it shows, so the stats stay current.
    private val refresh = object : Runnable {
        override fun run() {
            render()
            // Reposts itself, so the loop runs until onPause removes it; calling run() again
            // without removing it would start a second loop.
            main.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.toggle.setOnClickListener {
            val intent = Intent(this, StreamService::class.java)
            // A null instance means the service is stopped, so start it as a foreground service;
            // otherwise stop it. The label and status change only once the service calls the
            // listener from its own onCreate or onDestroy.
            if (StreamService.instance == null) ContextCompat.startForegroundService(this, intent)
            else stopService(intent)
        }
        binding.findRokus.setOnClickListener { findRokus() }
        binding.sendIp.setOnClickListener {
            val ip = binding.rokuIp.text.toString().trim()
            // A typed IP doubles as the label shown after pairing; blank input does nothing.
            if (ip.isNotEmpty()) send(ip, ip)
        }
    }

    override fun onResume() {
        super.onResume()
        StreamService.listener = ::render
        // The first run() draws at once and then schedules the next draw one second later.
        refresh.run()
    }

    override fun onPause() {
        super.onPause()
        // Cleared so the service stops calling render on a paused screen and no longer holds a
        // reference to it.
        StreamService.listener = null
        main.removeCallbacks(refresh)
    }

    private fun render() {
        val service = StreamService.instance
        binding.status.setText(if (service != null) R.string.status_running else R.string.status_stopped)
        binding.toggle.setText(if (service != null) R.string.stop else R.string.start)
        binding.address.text = if (service != null) StreamService.address() else ""

        val name = service?.nowStreaming
        binding.nowCard.visibility = if (name != null) View.VISIBLE else View.GONE
        if (name != null) {
            binding.nowTitle.text = name
            // Stats need an open torrent from the engine; when `current` is null, the stats line
            // is blank while the title still shows.
            binding.nowStats.text = service.engine.current?.stats()
                ?.let { getString(R.string.now_stats, it.peers, it.downloadBps / 1024, it.warmPercent) } ?: ""
        }
    }

    private fun findRokus() {
        binding.rokuHint.setText(R.string.searching)
        thread {
            // discoverRokus blocks while it waits for replies, which is why it is called here on a
            // worker thread rather than on the main thread.
            val rokus = discoverRokus()
            main.post {
                // Clears rows from an earlier search so repeated searches replace the list instead
                // of adding to it.
                binding.rokuList.removeAllViews()
                binding.rokuHint.setText(if (rokus.isEmpty()) R.string.no_rokus else R.string.pick_roku)
                for (roku in rokus) {
                    val row = ItemRokuBinding.inflate(layoutInflater, binding.rokuList, true)
                    row.name.text = roku.name
                    row.ip.text = roku.ip
                    row.send.setOnClickListener { send(roku.ip, roku.name) }
                }
            }
        }
    }

    /** Hands the server's address to the Roku at [ip], shown to the user as [label]. */
    private fun send(ip: String, label: String) {
        // Null when the service is stopped, and also when address() finds no IPv4 address; both
        // cases show the start_first hint.
        val address = StreamService.instance?.let { StreamService.address() }
        if (address == null) {
            binding.rokuHint.setText(R.string.start_first)
            return
        }
        thread {
            val error = pairWithRoku(ip, address)
            // pairWithRoku gives null on success, which shows the paired message, or else an error
            // text that is shown as it is.
            main.post { binding.rokuHint.text = error ?: getString(R.string.paired, label) }
        }
    }
}
