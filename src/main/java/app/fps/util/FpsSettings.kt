/*
 * Turns the high refresh rate on or off and remembers the choice. setEnabled reads the chosen rate
 * from the default preferences and applies it through setRefreshRate. It then saves the switch
 * state and broadcasts it to any open settings screen. setRefreshRate writes the two rate keys
 * either directly through Settings.System or as one root shell command run by RootUtils.
 */
package app.fps.util

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.core.content.edit
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import com.evrabex.fpsswitcher.FSApp
import com.evrabex.fpsswitcher.R
import java.io.File

object FpsSettings {
    private val context get() = FSApp.getContext()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(context)
    private val enableKey get() = context.getString(R.string.enable_high_fps)

    /** The values of the work mode list: Shizuku or else root, root, Shizuku (which needs root). */
    val MODES: Array<String> by lazy { context.resources.getStringArray(R.array.mode_values) }

    /** The phone is rooted: an su lies on the PATH. */
    fun isRootAvailable(): Boolean =
        System.getenv("PATH").orEmpty().split(':').any { File(it, "su").canExecute() }

    /**
     * Only reports the last su answer stored by RootUtils.requestPermission; it never runs su
     * itself.
     */
    fun isRootReady(): Boolean = RootUtils.granted

    /** The app may write the system's settings itself (granted through Shizuku or adb). */
    fun isShizukuReady(): Boolean =
        context.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED

    fun isHighFpsEnabled(): Boolean = prefs.getBoolean(enableKey, false)

    /** Applies the chosen high rate (on) or 60 Hz (off) and announces the new state; false where that failed. */
    fun setEnabled(enabled: Boolean): Boolean {
        val rate = if (enabled) {
            // A missing rate choice returns false before anything is written; a stored string such
            // as "90" becomes 90.
            prefs.getString(context.getString(R.string.select_high_fps), null)?.toInt() ?: return false
        } else {
            60
        }
        // The state is saved and broadcast only after the rate took effect, so a failure leaves
        // the stored switch unchanged.
        if (!setRefreshRate(rate)) return false
        prefs.edit { putBoolean(enableKey, enabled) }
        LocalBroadcastManager.getInstance(context)
            .sendBroadcast(Intent("SettingsFragment").putExtra("enable_high_fps", enabled))
        return true
    }

    /** Sets the system's peak and minimum refresh rate: directly in Shizuku modes when permitted, else through root. */
    fun setRefreshRate(rate: Int): Boolean {
        val mode = prefs.getString(context.getString(R.string.select_mode), MODES[0])
        // An unset mode counts as MODES[0]. Any mode but MODES[1] writes directly while the
        // permission is held; otherwise root runs, for 90, "settings put system peak_refresh_rate
        // 90 && settings put system min_refresh_rate 90".
        if (isShizukuReady() && mode != MODES[1]) {
            return KEYS.all { Settings.System.putFloat(context.contentResolver, it, rate.toFloat()) }
        }
        return RootUtils.exec(KEYS.joinToString(" && ") { "settings put system $it $rate" })
    }

    private val KEYS = listOf("peak_refresh_rate", "min_refresh_rate")
}
