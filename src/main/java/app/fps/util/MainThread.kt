/*
 * One shared Handler lets background threads post work to the main thread.
 */
package app.fps.util

import android.os.Handler
import android.os.Looper

object MainThread {
    /** The main thread's handler. */
    @JvmField
    val handler = Handler(Looper.getMainLooper())
}
