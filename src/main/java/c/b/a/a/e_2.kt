package c.b.a.a

import android.os.Handler
import android.os.Looper

object e_2 {
    /** The main thread's handler. */
    @JvmField
    val a = Handler(Looper.getMainLooper())
}
