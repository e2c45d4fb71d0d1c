/*
 * Runs shell commands as root, and asks su once, off the main thread, whether it grants root,
 * keeping the answer in granted.
 */
package app.fps.util

import android.app.Activity
import c.c.a.a.a
import com.evrabex.fpsswitcher.R
import java.io.IOException
import kotlin.concurrent.thread

object RootUtils {
    /** Carries su's answer back to the screen that asked; it waits in [RootListeners.pending] until then. */
    var listener: ((Boolean) -> Unit)? = null

    /** The last answer su gave. */
    @Volatile
    var granted = false

    /** Asks su for root off the main thread; false, with a toast, where there is no su. */
    fun requestPermission(activity: Activity?): Boolean {
        if (!FpsSettings.isRootAvailable()) {
            a.toast(R.string.toast_not_support_root)
            return false
        }
        // The toast is skipped when the asking activity is already finishing or destroyed.
        val callback: (Boolean) -> Unit = { ok ->
            if (!ok && activity != null && !a.isFinishingOrDestroyed(activity)) a.toast(R.string.toast_not_support_root)
        }
        listener = callback
        RootListeners.pending.add(callback)
        thread {
            // Running id as root is only a probe: exit status 0 means su allowed it.
            val ok = exec("id")
            MainThread.handler.post {
                granted = ok
                // granted is always updated, but the callback runs only if nothing removed it from
                // pending meanwhile.
                if (RootListeners.pending.remove(callback)) callback(ok)
            }
        }
        return true
    }

    /** Runs [command] as root; true where it succeeded. */
    fun exec(command: String): Boolean = try {
        // waitFor blocks this thread until su exits; a failure to start su becomes false.
        ProcessBuilder("su", "-c", command).start().waitFor() == 0
    } catch (e: IOException) {
        false
    }
}
