// The host system's part for the app's service under Robolectric, which starts no service itself:
// creates StreamService when the app starts it, destroys it when the app stops it, and runs the
// main looper. Used by tests and the phone; the app is never built with it.
package stubs

import android.app.Application
import android.os.Looper
import app.zalraria.server.StreamService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

class ServiceHost(private val app: Application) {
    var service: ServiceController<StreamService>? = null
        private set

    /** Carries out the starts and stops the app asked for, then idles the main looper. */
    fun step() {
        val shadow = shadowOf(app)
        while (true) {
            val started = shadow.nextStartedService ?: break
            if (service == null) service = Robolectric.buildService(StreamService::class.java, started).create().startCommand(0, 1)
        }
        while (shadow.nextStoppedService != null) {
            service?.destroy()
            service = null
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Steps until [done] holds, for at most [seconds]; false when it never did. */
    fun waitFor(seconds: Int = 20, done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < deadline) {
            step()
            if (done()) return true
            Thread.sleep(50)
        }
        return false
    }
}
