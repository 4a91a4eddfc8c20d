package io.garvotor.player.host

import android.app.Activity
import android.app.Dialog
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowViewRootImpl
import org.robolectric.shadows.ShadowVpnService
import io.garvotor.player.stubs.StandIns
import java.io.File
import java.time.Duration
import java.time.Instant

/**
 * The start command's host (README): Robolectric creates the Application from the manifest and
 * launches the launcher activity, then this follows every activity the app starts, runs the main
 * looper and reads remote-control commands from standard input, one a line.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Host {
    private val app get() = RuntimeEnvironment.getApplication()
    private val stack = ArrayList<ActivityController<out Activity>>()
    private var shots = 0

    @Test fun run() {
        ShadowVpnService.setPrepareResult(null)   // the TV's VPN consent was given once
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)   // and so was "install unknown apps"
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false)   // a TV has no touch mode
        // Robolectric's clock starts at 1970; the app runs at the stand-ins' (real) time.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli())
        start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        pump(3000)
        val input = System.`in`.bufferedReader()
        var quit = false
        while (!quit) {
            val line = input.readLine()?.trim() ?: break
            if (line.isEmpty()) continue
            println("> $line")
            val (cmd, arg) = line.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            // Once the app has closed, only a new launch goes on.
            if (stack.isEmpty() && cmd != "launch") break
            when (cmd) {
                "launch" -> start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
                "click" -> view(arg)?.performClick()
                "long" -> (if (arg.isEmpty()) root().findFocus() else view(arg))?.performLongClick()   // no id: hold OK
                "text" -> arg.split(' ', limit = 2).let { (view(it[0]) as? TextView)?.text = it.getOrElse(1) { "" } }
                "key" -> key(KeyEvent.keyCodeFromString(arg))
                "back" -> key(KeyEvent.KEYCODE_BACK)
                "wait" -> pump(arg.toLong())
                "screen" -> screen()
                "quit" -> quit = true
                else -> println("unknown command: $cmd")
            }
            pump(1000)
        }
        if (stack.isNotEmpty() && !quit) screen()
        println("host: stopped")
    }

    private fun top() = stack.last().get()
    /** The latest dialog showing over the top activity. */
    private fun dialog(): Dialog? = ShadowDialog.getShownDialogs().lastOrNull { d -> d.isShowing &&
        generateSequence(d.context) { (it as? ContextWrapper)?.baseContext }.firstOrNull { it is Activity } === top() }
    private fun root(): View = dialog()?.window?.decorView ?: top().window.decorView

    private fun view(name: String): View? {
        // The app's ids, else the platform's (a dialog's button1, …).
        val id = app.resources.getIdentifier(name, "id", app.packageName).takeIf { it != 0 }
            ?: app.resources.getIdentifier(name, "id", "android")
        return (if (id == 0) null else root().findViewById<View>(id) ?: top().findViewById(id))
            .also { if (it == null) println("no view $name on screen") }
    }

    /** Keys go through the window's input stage, as a remote's do, so D-pad keys move focus; a dialog's
     *  window takes the focus first, as it does on a TV, and the activity's currentFocus is its window's. */
    private fun key(code: Int) {
        val now = android.os.SystemClock.uptimeMillis()
        val root = root().viewRootImpl
        if (!root.view.hasWindowFocus()) Shadow.extract<ShadowViewRootImpl>(root).callWindowFocusChanged(true)
        for (action in intArrayOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            shadowOf(top()).setCurrentFocus(top().window.currentFocus)   // the activity sees the window's focus, as on a TV
            root.dispatchInputEvent(KeyEvent(now, now, action, code, 0))
        }
    }

    private fun start(intent: Intent) {
        val name = intent.component?.className ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo?.name
        if (name == null || !name.startsWith(app.packageName)) return println("host: $intent leaves the app, not followed")
        val cls = Class.forName(name).asSubclass(Activity::class.java)
        println("host: launched ${cls.simpleName}" + (intent.extras?.let { " $it" } ?: ""))
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) stack.forEach { it.get().finish() }   // a new task
        stack.lastOrNull()?.pause()?.stop()
        stack += Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true)
    }

    /** Runs the main looper in step with real time for [ms], following started and finished activities. */
    private fun pump(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // Robolectric hands the started intents out newest first.
            generateSequence { shadowOf(app).nextStartedActivity }.toList().asReversed().forEach(::start)
            val wasTop = stack.lastOrNull()
            stack.filter { it.get().isFinishing }.forEach {
                println("host: finished ${it.get().javaClass.simpleName}")
                if (it === stack.last()) it.pause().stop()
                it.destroy(); stack.remove(it)
            }
            if (stack.isNotEmpty() && stack.last() !== wasTop) stack.last().restart().resume().windowFocusChanged(true)
            Thread.sleep(50)
        } while (System.currentTimeMillis() < end && stack.isNotEmpty())
    }

    /** Prints the visible views with their id names and texts, and writes a PNG of the window. */
    private fun screen() {
        val root = root()
        println("screen: ${top().javaClass.simpleName}" + (dialog()?.let { " + dialog" } ?: ""))
        fun walk(v: View, depth: Int) {
            if (v.visibility != View.VISIBLE) return
            val id = if (v.id > 0) runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull() else null
            val text = (v as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() }
            if (id != null || text != null) println("  ".repeat(depth) + "${v.javaClass.simpleName}" +
                (id?.let { " #$it" } ?: "") + (text?.let { " \"${it.replace('\n', ' ')}\"" } ?: "") +
                (if (v.isFocused) " [focused]" else ""))
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i), depth + 1)
        }
        walk(root, 1)
        if (root.width > 0 && root.height > 0) {
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            val f = File("target/screen-${++shots}.png")
            f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen: wrote ${f.path}")
        }
    }
}

fun main() {
    StandIns.start()
    val result = JUnitCore.runClasses(Host::class.java)
    result.failures.forEach { println(it.trace) }
    System.exit(if (result.wasSuccessful()) 0 else 1)
}
