/*
 * Exercises the Apps tab through MainActivity: search filtering, blocking by switch or card tap,
 * the password dialog that guards unblocking, and the buttons that open accessibility and overlay
 * settings. App rows are found by position inside appsListContainer, following the card > row >
 * icon, label, switch layout, so a change to that layout breaks these helpers. Two tests hold
 * Robolectric's package manager lock to freeze the tab's background scan at its query. They check
 * that a search typed during the scan still applies and that leaving the screen before the scan
 * ends raises nothing. Blocked apps are read back from "blocked_apps".
 */
package com.example.quickpalmblocker

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.content.DialogInterface
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.provider.Settings
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.switchmaterial.SwitchMaterial
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppsFragmentTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("AppBlockerPrefs", Context.MODE_PRIVATE)

    private fun MainActivity.rows() = findViewById<LinearLayout>(R.id.appsListContainer)
    /**
     * Casts every child to an app card, so this works only while the list holds cards, not the
     * single "no match" text.
     */
    private fun MainActivity.labels() = rows().let { rows -> (0 until rows.childCount).map { appLabel(rows.getChildAt(it)) } }
    private fun MainActivity.switchOf(index: Int) =
        ((rows().getChildAt(index) as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(2) as SwitchMaterial
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun searchFiltersByLabelOrPackage() {
        val activity = launchMain("Zebra" to "com.zebra", "Alpha" to "org.alpha")
        val search = activity.findViewById<EditText>(R.id.searchInput)

        // Upper-case "ZEB" still finds "Zebra", so matching ignores case.
        search.setText("ZEB")
        assertEquals(listOf("Zebra"), activity.labels())
        // "org.al" appears only in Alpha's package name, so packages are searched as well as
        // labels.
        search.setText("org.al")
        assertEquals(listOf("Alpha"), activity.labels())
        search.setText("nothing")
        // With no match, the list holds one message TextView in place of cards.
        assertEquals("No apps match your search", (activity.rows().getChildAt(0) as TextView).text.toString())
    }

    /** Runs [during] while the Apps tab's scan thread waits at its app query (Robolectric's package manager lock). */
    private fun <T> duringScan(during: () -> T): T =
        synchronized(Class.forName("org.robolectric.shadows.ShadowPackageManager").getDeclaredField("lock").apply { isAccessible = true }.get(null)!!) { during() }

    /**
     * Polls up to 500 times, 10 ms apart (about 5 s), for a thread whose stack has a frame from
     * AppsFragment or any of its nested or lambda classes, matched by cutting each class name at
     * '$'; fails with "no scan thread" if none appears.
     */
    private fun scanThread(): Thread {
        for (i in 0 until 500) {
            Thread.getAllStackTraces().keys.firstOrNull { t -> t.stackTrace.any { it.className.substringBefore('$') == AppsFragment::class.java.name } }?.let { return it }
            Thread.sleep(10)
        }
        error("no scan thread")
    }

    @Test
    fun searchTypedDuringScanStillFilters() {
        addLauncherApps("Zebra" to "com.zebra", "Alpha" to "org.alpha")
        val activity = duringScan {
            // The screen is built and the query typed while the scan is still blocked, so the
            // search text exists before any result arrives; the scanned list must still be
            // filtered by it.
            Robolectric.buildActivity(MainActivity::class.java).setup().get().apply { findViewById<EditText>(R.id.searchInput).setText("zeb") }
        }
        assertEquals(listOf("Zebra"), awaitScan(activity).labels())
    }

    @Test
    fun leavingDuringScanLetsTheScanFinish() {
        addLauncherApps("Alpha" to "org.alpha")
        var failure: Throwable? = null
        val scan = duringScan {
            // The activity runs all the way to destroy while the scan still waits, and the scan
            // thread is captured before the lock is released.
            Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()
            scanThread().apply { setUncaughtExceptionHandler { _, e -> failure = e } }
        }
        // Once the lock is released the scan resumes after the fragment is gone; any exception it
        // throws is caught by the handler and fails the test, and join waits at most 5 s.
        scan.join(5000)
        assertNull(failure)
    }

    @Test
    fun switchOrCardBlocksApp() {
        // The list is sorted by label, so index 0 is Alpha and index 1 is Zebra.
        val activity = launchMain("Zebra" to "com.zebra", "Alpha" to "org.alpha")

        // Checking the switch blocks at once, with no password, and writes the package into the
        // comma-joined list.
        activity.switchOf(0).isChecked = true
        assertEquals("org.alpha", prefs.getString("blocked_apps", ""))
        assertEquals("Blocked", ShadowToast.getTextOfLatestToast())
        assertEquals("1 apps blocked", activity.text(R.id.blockedCountText))

        // Tapping the card also blocks, appending after the earlier entry, so the stored order
        // follows the order of blocking.
        activity.rows().getChildAt(1).performClick()
        assertEquals("org.alpha,com.zebra", prefs.getString("blocked_apps", ""))
        assertEquals("2 apps blocked", activity.text(R.id.blockedCountText))
    }

    /** Answers the password dialog that switching a blocked app off opens. */
    private fun MainActivity.switchOffAndAnswer(password: String, button: Int) {
        switchOf(0).isChecked = false
        answerPasswordDialog(password, button)
    }

    @Test
    fun unblockNeedsThePassword() {
        prefs.edit().putString("blocked_apps", "org.alpha").apply()
        val activity = launchMain("Alpha" to "org.alpha")
        assertTrue(activity.switchOf(0).isChecked)

        // A wrong password shows a toast and puts the switch back on, so the app stays blocked.
        activity.switchOffAndAnswer("0000", DialogInterface.BUTTON_POSITIVE)
        assertEquals("❌ Wrong password", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.switchOf(0).isChecked)

        // Cancelling also puts the switch back, even with the right password typed.
        activity.switchOffAndAnswer("1234", DialogInterface.BUTTON_NEGATIVE)
        assertTrue(activity.switchOf(0).isChecked)
        assertEquals("org.alpha", prefs.getString("blocked_apps", ""))

        // Removing the last entry stores an empty string rather than deleting the key, as the null
        // default shows.
        activity.switchOffAndAnswer("1234", DialogInterface.BUTTON_POSITIVE)
        assertEquals("", prefs.getString("blocked_apps", null))
        assertFalse(activity.switchOf(0).isChecked)
        assertEquals("0 apps blocked", activity.text(R.id.blockedCountText))
    }

    @Test
    fun serviceStatusAndEnableButton() {
        val activity = launchMain()
        // The status reads disabled until the accessibility manager lists this package's
        // AppMonitorService as enabled.
        assertEquals("❌ Service Disabled", activity.text(R.id.serviceStatusText))
        activity.findViewById<Button>(R.id.enableServiceButton).performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity.action)

        val ours = AccessibilityServiceInfo().apply {
            resolveInfo = ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = app.packageName; name = AppMonitorService::class.java.name } }
        }
        shadowOf(app.getSystemService(AccessibilityManager::class.java)).setEnabledAccessibilityServiceList(listOf(ours))
        // A new MainActivity is launched so the status is read again after the service is enabled.
        assertEquals("✅ Service Active", launchMain().text(R.id.serviceStatusText))
    }

    @Test
    fun overlayButtonOpensSettingsOnlyWhileMissing() {
        val activity = launchMain()
        val button = activity.findViewById<Button>(R.id.overlayPermissionButton)

        // Without overlay permission, the button opens this app's own overlay settings page
        // through a package: URI.
        ShadowSettings.setCanDrawOverlays(false)
        button.performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.action)
        assertEquals("package:${app.packageName}", opened.dataString)

        ShadowSettings.setCanDrawOverlays(true)
        // Once permission is granted, nothing is started and a toast confirms it.
        button.performClick()
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals("✅ Permission granted!", ShadowToast.getTextOfLatestToast())
    }
}
