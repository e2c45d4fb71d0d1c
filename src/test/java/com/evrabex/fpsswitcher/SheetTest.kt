/*
 * Robolectric tests that drive MainActivity's settings sheet end to end. Each test resets the
 * display modes, the file where root writes land and RootUtils.granted, then launch() builds the
 * activity and finds the settings fragment. Tests act on preferences by clicking or calling change
 * listeners. They check shared preferences, Settings.System, that file, toasts, dialogs and
 * started intents. NoRootTest reuses withoutRoot in a run without su.
 */
package com.evrabex.fpsswitcher

import android.Manifest
import android.content.*
import android.os.Looper
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.Display
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.*
import app.fps.util.FpsSettings
import app.fps.util.RootListeners
import app.fps.util.RootUtils
import core.dialog.host.DialogOwner
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.robolectric.shadows.ShadowDisplayManager.ModeBuilder.modeBuilder
import unnamed.DismissFinishListener

@RunWith(RobolectricTestRunner::class)
class SheetTest {
    private val app = RuntimeEnvironment.getApplication() as FSApp
    /**
     * Root-path writes are expected here as key=value lines; a missing file shows nothing went
     * through root.
     */
    private val systemFile = File(System.getenv("FPS_SETTINGS_FILE"))
    private lateinit var activity: MainActivity
    private lateinit var settings: MoreBottomSheetFragment.SettingsFragment

    private fun modes(vararg rates: Float) = ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
        *rates.map { modeBuilder(it.toInt()).setWidth(9).setHeight(9).setRefreshRate(it).build() }.toTypedArray())

    @Before
    fun display() {
        modes(60f, 90f, 120f)
        // RootUtils and the file outlive a test, so both are reset to keep earlier tests from
        // leaking in.
        systemFile.delete()
        RootUtils.granted = false
    }

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().also {
        // Idling runs the posted fragment work, so the sheet and its settings fragment exist
        // before the lookup.
        idle()
        activity = it.get()
        settings = sheet().childFragmentManager.findFragmentById(R.id.settings) as MoreBottomSheetFragment.SettingsFragment
    }

    private fun sheet() = activity.supportFragmentManager.fragments.single() as MoreBottomSheetFragment
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun <T : Preference> pref(key: String): T = settings.findPreference(key)!!
    /**
     * Sorting makes the result independent of write order: min_refresh_rate sorts before
     * peak_refresh_rate.
     */
    private fun rates() = systemFile.readLines().sorted().joinToString()

    /** Lets su's answer come back to the main thread. */
    private fun awaitRoot() = repeat(100) { if (!RootUtils.granted) Thread.sleep(20).also { idle() } }

    @Test
    fun startShowsSettingsWithRootAndDismissFinishes() {
        launch()
        // With su present, all seven preferences start enabled.
        assertEquals(7, settings.preferenceScreen.preferenceCount)
        assertTrue((0 until 7).all { settings.preferenceScreen.getPreference(it).isEnabled })
        assertEquals(app.getString(R.string.app_name), pref<Preference>("main_title").summary)
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sp_key_settings_init_done", false))
        sheet().dismiss()
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun switchAppliesRateThroughRootAndFollowsBroadcast() {
        launch()
        val switch = pref<SwitchPreferenceCompat>("enable_high_fps")
        // Without WRITE_SECURE_SETTINGS the rate goes through root; 90 is the drop-down's default
        // with these modes.
        switch.performClick()
        assertTrue(switch.isChecked && FpsSettings.isHighFpsEnabled())
        assertEquals("min_refresh_rate=90, peak_refresh_rate=90", rates())
        switch.performClick()
        assertEquals("min_refresh_rate=60, peak_refresh_rate=60", rates())
        // LocalBroadcastManager delivers on the main looper, so the switch follows only after
        // idling.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("SettingsFragment").putExtra("enable_high_fps", true))
        idle()
        assertTrue(switch.isChecked)
    }

    @Test
    fun highRateListsModesAboveSixtyAndAppliesWhileOn() {
        modes(60f)
        launch()
        assertEquals(0, pref<DropDownPreference>("select_high_fps").entries.size)
        modes(60f, 90f, 120f)
        launch()
        val dropDown = pref<DropDownPreference>("select_high_fps")
        assertEquals("[90 Hz, 120 Hz] 90", "${dropDown.entries.toList()} ${dropDown.value}")
        // Choosing a rate while the switch is off writes nothing.
        dropDown.callChangeListener("120")
        assertFalse(systemFile.exists())
        pref<SwitchPreferenceCompat>("enable_high_fps").performClick()
        dropDown.callChangeListener("120")
        assertEquals("min_refresh_rate=120, peak_refresh_rate=120", rates())
    }

    @Test
    fun directWriteWhenPermissionGranted() {
        // With the permission and the default mode, the rate is written straight into
        // Settings.System.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        launch()
        pref<SwitchPreferenceCompat>("enable_high_fps").performClick()
        assertEquals(90f, Settings.System.getFloat(app.contentResolver, "peak_refresh_rate"))
        assertFalse(systemFile.exists())
    }

    @Test
    fun workModeRefusesShizukuWithoutRootAndIsCheckedAfterOneSecond() {
        launch()
        val mode = pref<ListPreference>("select_mode")
        assertEquals(FpsSettings.MODES[0], mode.value)
        // MODES[2] is refused while granted is false, with the no-root toast.
        assertFalse(mode.callChangeListener(FpsSettings.MODES[2]))
        assertEquals(app.getString(R.string.toast_not_support_root), ShadowToast.getTextOfLatestToast())
        // Advancing one second lets the sheet's delayed root check start; awaitRoot then polls for
        // up to about two seconds for su's answer.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        awaitRoot()
        assertTrue(FpsSettings.isRootReady())
    }

    @Test
    fun rootDialogButtonOpensShizuku() {
        val shizuku = ComponentName("moe.shizuku.privileged.api", "moe.shizuku.Main")
        // A launcher activity must resolve for the dialog's button to start it.
        shadowOf(app.packageManager).addActivityIfNotPresent(shizuku)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            shizuku, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        // With root already granted, choosing MODES[0] is accepted and shows the dialog.
        RootUtils.granted = true
        launch()
        assertTrue(pref<ListPreference>("select_mode").callChangeListener(FpsSettings.MODES[0]))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(shizuku, shadowOf(app).nextStartedActivity.component)
    }

    /**
     * Every link click is expected to finish the activity; the result is the intent started, or
     * null when none was.
     */
    private fun click(key: String): Intent? {
        launch()
        pref<Preference>(key).performClick()
        assertTrue(activity.isFinishing)
        return shadowOf(app).nextStartedActivity
    }

    fun withoutRoot() {
        click("developer_home")
        assertEquals(app.getString(R.string.settings_main_title_not_support), pref<Preference>("main_title").summary)
        assertFalse(listOf("enable_high_fps", "select_high_fps", "select_mode").any { pref<Preference>(it).isEnabled })
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sp_key_settings_init_done", false))
    }

    @Test
    fun linksStartHiddenTargets() {
        assertEquals("", click("to_fps_settings")!!.action)
        assertEquals(Intent.FLAG_GRANT_WRITE_URI_PERMISSION, click("love_support")!!.flags)
        // love_support's flags depend on the SIM country: they are 0 once it is "cn".
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimCountryIso("cn")
        assertEquals(0, click("love_support")!!.flags)
        assertEquals(Intent.ACTION_VIEW, click("developer_home")!!.action)
        // Now unresolvable intents throw ActivityNotFoundException, so a.startActivity returns
        // false and nothing is recorded, yet the activity still finishes.
        shadowOf(app).checkActivities(true)
        assertNull(click("developer_home"))
    }

    @Test
    fun leavingDropsListenerAndInitFlag() {
        val controller = launch()
        pref<ListPreference>("select_mode").callChangeListener(FpsSettings.MODES[1])
        // Picking MODES[1] starts a root request, leaving one callback pending.
        assertEquals(1, RootListeners.pending.size)
        controller.pause().stop().destroy()
        assertTrue(RootListeners.pending.isEmpty() && RootUtils.listener == null && !MoreBottomSheetFragment.SettingsFragment.initDone)
        // Lets the background su run land before the next test; with no callback left, it only
        // sets granted.
        awaitRoot()
    }

    @Test
    fun dialogClickHandlerConfirmsOrOpensShizukuAndFinishes() {
        launch()
        var confirmed = false
        val dialog = AlertDialog.Builder(activity).show()
        // Action 0 calls the owner's confirm, then closes the dialog and finishes the activity.
        DismissFinishListener(0, 0, DialogOwner { confirmed = true }, activity).onClick(dialog, 0)
        assertTrue(confirmed && !dialog.isShowing && activity.isFinishing)
        launch()
        DismissFinishListener(1, 0, null, activity).onClick(dialog, 0)
        assertTrue(activity.isFinishing)
    }
}

/** pom.xml runs it alone, with no su on the PATH. */
@RunWith(RobolectricTestRunner::class)
class NoRootTest {
    /**
     * A SheetTest built by hand lends its helpers and fields, which read this run's application.
     */
    @Test
    fun controlsAreOffAndLinksAndInitFlagStay() = SheetTest().withoutRoot()
}
