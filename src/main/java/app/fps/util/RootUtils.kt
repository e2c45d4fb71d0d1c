package app.fps.util

import android.app.Activity
import c.b.a.a.e_2
import c.c.a.a.a
import com.evrabex.fpsswitcher.R
import f.a.f_2
import java.io.IOException
import kotlin.concurrent.thread

object RootUtils {
    /** Carries su's answer back to the screen that asked; it waits in [f_2.k] until then. */
    var listener: ((Boolean) -> Unit)? = null

    /** The last answer su gave. */
    @Volatile
    var granted = false

    /** Asks su for root off the main thread; false, with a toast, where there is no su. */
    fun requestPermission(activity: Activity?): Boolean {
        if (!FpsSettings.isRootAvailable()) {
            a.y(R.string.toast_not_support_root)
            return false
        }
        val callback: (Boolean) -> Unit = { ok ->
            if (!ok && activity != null && !a.n(activity)) a.y(R.string.toast_not_support_root)
        }
        listener = callback
        f_2.k.add(callback)
        thread {
            val ok = exec("id")
            e_2.a.post {
                granted = ok
                if (f_2.k.remove(callback)) callback(ok)
            }
        }
        return true
    }

    /** Runs [command] as root; true where it succeeded. */
    fun exec(command: String): Boolean = try {
        ProcessBuilder("su", "-c", command).start().waitFor() == 0
    } catch (e: IOException) {
        false
    }
}
