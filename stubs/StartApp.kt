/*
 * STAND-IN HOST: Robolectric plays the Android device here. The start (README) runs main below:
 * it starts the backend stand-in, points the app at it through Prefs.saveBase, launches
 * SplashActivity, runs the main looper, starting each activity that the app asks for as the system
 * would, until the app settles, and prints the screen that it reached. Host's helpers drive the
 * app the same way for the tests.
 */
package com.gm.novelreader.stub

import android.app.Activity
import android.app.AlertDialog
import android.content.ContextWrapper
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.gm.novelreader.Prefs
import com.gm.novelreader.SplashActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import kotlin.system.exitProcess

object Host {
    val app get() = RuntimeEnvironment.getApplication()

    /** Runs the main looper, letting replies from network threads in, until [cond] holds. */
    fun until(timeoutMs: Long = 8000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(5)
        }
    }

    /** Moves the main looper's clock on by [ms], running what falls due. */
    fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Starts the activity that the app last asked for, as the system would; null if none. */
    @Suppress("UNCHECKED_CAST")
    fun next(): Activity? {
        val i = shadowOf(app).nextStartedActivity ?: return null
        val cls = Class.forName(i.component?.className ?: return null) as Class<Activity>
        return Robolectric.buildActivity(cls, i).setup().get()
    }

    /** Starts the backend stand-in and points the app at it. */
    fun backend(): Backend = Backend().also { Prefs.saveBase(app, it.start()) }

    fun dialog(): AlertDialog? = (ShadowAlertDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

    /** The activity, the text that it shows, and a dialog or toast over it. */
    fun screen(a: Activity): String {
        val lines = mutableListOf("screen: ${a.javaClass.simpleName}")
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is EditText) lines.add("  [${v.text.ifEmpty { v.hint ?: "" }}]")
            else if (v is TextView && v.text.isNotBlank()) lines.add("  " + v.text)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(a.window.decorView)
        dialog()?.takeIf { (it.context as? ContextWrapper)?.baseContext == a }?.let { d ->
            lines.add("dialog: " + shadowOf(d).title + " / " + shadowOf(d).message)
        }
        ShadowToast.getTextOfLatestToast()?.let { lines.add("toast: $it") }
        return lines.joinToString("\n")
    }
}

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val backend = Host.backend()
        var cur: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Settled: no activity asked for during 3 s of the app's clock, with replies let in.
        var quiet = 0
        while (quiet < 30) {
            Host.pass(100); Thread.sleep(20)
            val n = Host.next()
            if (n != null) { cur = n; quiet = 0 } else quiet++
        }
        println(Host.screen(cur))
        backend.stop()
    }
}

fun main() {
    val r = JUnitCore.runClasses(StartApp::class.java)
    r.failures.forEach { println(it.trace) }
    exitProcess(if (r.wasSuccessful()) 0 else 1)
}
