// The phone for the start command (the host's part, not the app's): runs the real MainActivity under
// Robolectric, does the system's part for its service through ServiceHost, and takes commands from
// standard input, one a line. Surefire does not pick it up: its name does not end in Test.
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.zalraria.server.MainActivity
import app.zalraria.server.R
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Phone {
    private val app = RuntimeEnvironment.getApplication()
    private val host = ServiceHost(app)
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)

    @Test
    fun run() {
        println("Phone ready: tap <id>, type <id> <text>, row <n> send, wait <seconds>, shot <file.png>, quit")
        show()
        val input = System.`in`.bufferedReader()
        while (true) {
            val words = (input.readLine() ?: break).trim().split(Regex("\\s+"), limit = 3)
            if (words[0].isEmpty()) continue
            if (words[0] == "quit") break
            println("> " + words.joinToString(" "))
            when {
                words[0] == "tap" && words.size == 2 -> view(words[1])?.performClick()
                words[0] == "type" && words.size >= 2 -> view(words[1])?.let {
                    (it as? EditText)?.setText(words.getOrElse(2) { "" }) ?: println("No text field: ${words[1]}")
                }
                words[0] == "row" && words.getOrNull(2) == "send" -> row(words[1])?.findViewById<View>(R.id.send)?.performClick()
                words[0] == "wait" && words.size == 2 && words[1].toDoubleOrNull() != null -> {
                    val end = System.currentTimeMillis() + (words[1].toDouble() * 1000).toLong()
                    while (System.currentTimeMillis() < end) {
                        Thread.sleep(50)
                        // Robolectric's paused main looper does not run on its own as a phone's
                        // does. This loop idles it in 50 ms steps, so work posted from background
                        // threads shows up only while a wait runs.
                        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
                        host.step()
                    }
                }
                words[0] == "shot" && words.size == 2 -> shot(File(words[1]))
                else -> println("Can't do: ${words.joinToString(" ")}")
            }
            host.step()
            show()
        }
        host.service?.destroy()
    }

    private fun view(name: String): View? {
        val id = app.resources.getIdentifier(name, "id", app.packageName)
        return (if (id == 0) null else root.findViewById<View>(id)) ?: null.also { println("No view: $name") }
    }

    private fun row(index: String): View? {
        val list = root.findViewById<ViewGroup>(R.id.rokuList)!!
        return index.toIntOrNull()?.takeIf { it in 0 until list.childCount }?.let(list::getChildAt)
            ?: null.also { println("No row: $index") }
    }

    private fun shot(file: File) {
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${file.path}")
    }

    /** Prints each shown text in screen order, with its id name; rows of rokuList are numbered. */
    private fun show() {
        println("-- screen")
        print(root, "")
    }

    private fun print(view: View, prefix: String) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) {
            val name = if (view.id > 0) runCatching { app.resources.getResourceEntryName(view.id) + ": " }.getOrDefault("") else ""
            println("$prefix$name${view.text}")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) {
            print(view.getChildAt(i), if (view.id == R.id.rokuList) "row $i  " else prefix)
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Phone::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
