/*
 * Shows a device's high refresh rate preferences in a bottom sheet, and closing the sheet also
 * finishes its host activity. The nested SettingsFragment loads the screen from XML, enables its
 * controls only when FpsSettings reports root is available, and connects each control to listeners
 * that pass changes on to FpsSettings. Mode changes made by the user, and a check posted one
 * second after setup, both go through one RefreshRateChangeHandler, which may request permission
 * or open a dialog the user cannot cancel. A local broadcast keeps the enable switch matched to
 * outside changes, and the shared initDone flag is set at the end of setup and cleared in
 * onDestroy.
 */
package com.evrabex.fpsswitcher

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.telephony.TelephonyManager
import android.view.Display
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.core.content.edit
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.DropDownPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import app.fps.util.FpsSettings
import app.fps.util.MainThread
import app.fps.util.RootListeners
import app.fps.util.RootUtils
import app.fps.util.ShizukuMode
import c.c.a.a.a
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

class MoreBottomSheetFragment : BottomSheetDialogFragment() {
    /**
     * The sheet is built with the app's DialogTheme style, so its look comes from that theme
     * rather than the default dialog style.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return BottomSheetDialog(requireContext(), R.style.DialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_more_bottom_sheet, container, false)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        // Dismissing the sheet finishes the activity behind it, so the host activity does not
        // outlive the sheet.
        activity?.finish()
    }

    class SettingsFragment : PreferenceFragmentCompat() {
        /**
         * Each key is looked up lazily through the application context, so it is resolved on first
         * use during onCreatePreferences rather than when the fragment is built.
         */
        private val mainTitleKey by lazy { FSApp.getContext().getString(R.string.main_title) }
        private val enableHighFpsKey by lazy { FSApp.getContext().getString(R.string.enable_high_fps) }
        private val selectModeKey by lazy { FSApp.getContext().getString(R.string.select_mode) }
        private val selectHighFpsKey by lazy { FSApp.getContext().getString(R.string.select_high_fps) }
        private val toFpsSettingsKey by lazy { FSApp.getContext().getString(R.string.to_fps_settings) }
        private val loveSupportKey by lazy { FSApp.getContext().getString(R.string.love_support) }
        private val developerHomeKey by lazy { FSApp.getContext().getString(R.string.developer_home) }
        /**
         * Root availability is queried once per fragment instance and cached, so a change in root
         * state is only picked up when the fragment is created again.
         */
        val isRootAvailable: Boolean by lazy { FpsSettings.isRootAvailable() }

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey)

            findPreference<Preference>(this.mainTitleKey)?.run {
                summary =
                    getString(if (isRootAvailable) R.string.app_name else R.string.settings_main_title_not_support)
            }

            // ENABLE passes the new boolean to FpsSettings.setEnabled, and that call's result
            // decides whether the switch accepts the change. The checked state is loaded from
            // FpsSettings, not from the stored preference.
            findPreference<SwitchPreferenceCompat>(this.enableHighFpsKey)?.run {
                onPreferenceChangeListener = PreferenceChangeListener.ENABLE
                isChecked = FpsSettings.isHighFpsEnabled()
                isEnabled = isRootAvailable

                // The receiver is registered only when root is available, so otherwise it stays
                // null and onDestroy has nothing to unregister.
                if (isRootAvailable) {
                    receiver = HighFpsReceiver(this)
                    LocalBroadcastManager.getInstance(requireContext())
                        .registerReceiver(receiver!!, IntentFilter("SettingsFragment"))
                }
            }

            findPreference<DropDownPreference>(this.selectHighFpsKey)?.run {
                isEnabled = isRootAvailable

                if (isRootAvailable) {
                    val display: Display =
                        (FSApp.getContext().getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
                    // Each supported mode's rate is cut down to an integer, rates of 60 or below
                    // are dropped, and the rest are sorted. For example, modes of 60.0, 90.0 and
                    // 120.0 Hz give [90, 120], shown as "90 Hz" and "120 Hz" with the values "90"
                    // and "120".
                    val highFpsRangeList: List<Int> =
                        display.supportedModes
                            .map { it.refreshRate.toInt() }
                            .filter { it > 60 }
                            .sorted()

                    entries = highFpsRangeList.map { "$it Hz" }.toTypedArray()
                    entryValues = highFpsRangeList.map { it.toString() }.toTypedArray()
                    // With no stored value the lowest listed rate is picked. If the display offers
                    // nothing above 60, the list is empty and no value is set.
                    if (value.isNullOrEmpty()) {
                        if (entryValues.isNotEmpty()) {
                            setValue(entryValues[0].toString())
                        }
                    } else {
                        setValue(value)
                    }

                    // REFRESH applies the chosen rate only while high FPS is enabled, but it
                    // always returns true, so the choice is stored even when it is not applied.
                    onPreferenceChangeListener = PreferenceChangeListener.REFRESH
                }
            }

            findPreference<ListPreference>(this.selectModeKey)?.run {
                isEnabled = isRootAvailable

                if (!isRootAvailable) {
                    return@run
                }

                // A missing mode falls back to the first entry, so the delayed check below has a
                // stored value to examine.
                if (value.isNullOrEmpty()) {
                    setValueIndex(0)
                }

                // A single handler instance is shared by the delayed task and the change listener,
                // so both paths follow the same mode rules.
                val refreshRateChangeHandler = RefreshRateChangeHandler()

                // Check the stored mode again one second later
                MainThread.handler.postDelayed(
                    DelayedValidationTask(this, refreshRateChangeHandler, this@SettingsFragment),
                    TimeUnit.SECONDS.toMillis(1)
                )

                // When the handler returns false, the new mode is rejected and the list keeps its
                // previous value.
                onPreferenceChangeListener =
                    ValueChangeListener(refreshRateChangeHandler)
            }

            // Each link item below finishes the host activity after handling the click, and
            // returns true to mark the click as consumed.
            findPreference<Preference>(this.toFpsSettingsKey)?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                a.startActivity(context, Intent(a.a("")), null)
                activity?.finish()

                true
            }

            findPreference<Preference>(this.loveSupportKey)?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                // The SIM country code chooses between two paths. If there is no telephony
                // service, the as? cast gives null, the comparison is false and the else branch
                // runs.
                val telephonyManager = FSApp.getContext().getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager

                if (telephonyManager?.simCountryIso == "cn") {
                    a.openUri(context, a.a("") + URLEncoder.encode(a.a(""), "UTF-8")) {
                        a.openBrowser(context, a.a(""), null, 2)
                    }
                } else {
                    a.openBrowser(context, a.a(""), null, 2)
                }

                activity?.finish()

                true
            }

            findPreference<Preference>(this.developerHomeKey)?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                a.openUri(context, a.a("")) {
                    a.openBrowser(context, a.a(""), null, 2)
                }
                activity?.finish()

                true
            }

            // Setup is recorded in the default shared preferences and in initDone, and only after
            // every preference has been connected.
            PreferenceManager.getDefaultSharedPreferences(FSApp.getContext()).edit {
                putBoolean("sp_key_settings_init_done", true)
            }
            initDone = true
        }
        /**
         * Teardown clears initDone, unregisters the receiver if one was registered, and removes
         * the current RootUtils listener from RootListeners.pending before setting it to null.
         */
        override fun onDestroy() {
            super.onDestroy()
            initDone = false
            receiver?.let {
                LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(it)
            }

            RootUtils.listener?.let {
                RootListeners.pending.remove(it)
            }

            RootUtils.listener = null
        }

        private var receiver: BroadcastReceiver? = null

        /**
         * One class serves two preferences, chosen by index: 0 for the enable switch and 1 for the
         * rate list. Any other index throws.
         */
        private class PreferenceChangeListener(private val index: Int) : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
                return when (index) {
                    0 -> FpsSettings.setEnabled(newValue as Boolean)
                    1 -> {
                        if (FpsSettings.isHighFpsEnabled()) {
                            FpsSettings.setRefreshRate((newValue as String).toInt())
                        }
                        true
                    }
                    else -> throw IllegalStateException()
                }
            }

            companion object {
                val ENABLE = PreferenceChangeListener(0)
                val REFRESH = PreferenceChangeListener(1)
            }
        }

        /**
         * For MODES[0] the mode is accepted when Shizuku is ready; otherwise it asks for root
         * permission if root is not ready, or shows the root dialog if it is, and accepts in both
         * cases. For MODES[1] the result of the permission request decides. For MODES[2] the mode
         * is rejected when root is not ready, accepted when Shizuku is ready, and otherwise shows
         * the dialog and is accepted. Any other value is accepted.
         */
        private inner class RefreshRateChangeHandler {
            fun handleRefreshRateChange(newValue: String): Boolean {
                return when (newValue) {
                    FpsSettings.MODES[0] -> {
                        if (FpsSettings.isShizukuReady()) {
                            true
                        } else if (!FpsSettings.isRootReady()) {
                            RootUtils.requestPermission(activity)
                            true
                        } else {
                            showRootDialog(this@SettingsFragment)
                            true
                        }
                    }
                    FpsSettings.MODES[1] -> RootUtils.requestPermission(activity)
                    FpsSettings.MODES[2] -> {
                        if (!FpsSettings.isRootReady()) {
                            a.toast(R.string.toast_not_support_root)
                            false
                        } else if (FpsSettings.isShizukuReady()) {
                            true
                        } else {
                            showRootDialog(this@SettingsFragment)
                            true
                        }
                    }
                    else -> true
                }
            }
        }

        /**
         * When run, the task does nothing if the fragment has no activity. Otherwise, if the check
         * on the activity passes, it runs the handler on the stored mode and ignores the result,
         * so the stored value is never changed here.
         */
        private class DelayedValidationTask(
            private val preference: ListPreference,
            private val handler: RefreshRateChangeHandler,
            private val fragment: SettingsFragment,
        ) : Runnable {

            override fun run() {
                val act = fragment.activity ?: return

                if (!a.isFinishingOrDestroyed(act)) {
                    handler.handleRefreshRateChange(preference.value)
                }
            }
        }

        private class ValueChangeListener(private val handler: RefreshRateChangeHandler) : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
                return handler.handleRefreshRateChange(newValue as String)
            }
        }

        /**
         * Only intents that carry the "enable_high_fps" extra change the switch. Setting isChecked
         * in code does not call the change listener, so FpsSettings is not called again.
         */
        private class HighFpsReceiver(private val switch: SwitchPreferenceCompat) : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                intent?.run {
                    if (hasExtra("enable_high_fps")) {
                        switch.isChecked = intent.getBooleanExtra("enable_high_fps", false)
                    }
                }
            }
        }

        /**
         * Nothing is shown when the fragment has no activity or the check on the activity fails.
         * Because the dialog cannot be cancelled, back presses and taps outside do not close it,
         * which leaves the single button handled by ShizukuMode.
         */
        private fun showRootDialog(fragment: SettingsFragment) {
            fragment.run {
                activity
                    ?.let { if (a.isFinishingOrDestroyed(it)) null else it }
                    ?.run {
                        val builder = AlertDialog.Builder(this)
                        builder.setMessage(R.string.dialog_pls_check_root_app)
                        builder.setPositiveButton(R.string.dialog_pls_check_shizuku_cancel, ShizukuMode)
                        builder.setCancelable(false)
                        builder.show()
                    }
            }
        }

        companion object {
            /**
             * Shared by every SettingsFragment instance: it is true from the end of
             * onCreatePreferences until any instance's onDestroy runs.
             */
            var initDone: Boolean = false
        }
    }
}
