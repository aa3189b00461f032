/*
 * Drives AppMonitorService under Robolectric by feeding it hand-built accessibility events, then
 * reads back what it did: the next activity the application started and the global actions
 * recorded on the service's shadow. Each test writes its rules into the "AppBlockerPrefs"
 * preferences that BlockingActivity and WebsitesFragment also use. It then connects a fresh
 * service and sends window-state events for apps or content-change events carrying a browser
 * address-bar node. Overlay permission is granted before every test, and some tests revoke it to
 * check what happens without it: Home for apps, nothing at all for websites.
 */
package com.example.quickpalmblocker

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.Intent
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED
import android.view.accessibility.AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
import android.view.accessibility.AccessibilityNodeInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class AppMonitorServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("AppBlockerPrefs", Context.MODE_PRIVATE)

    /**
     * Overlay permission is on at the start of each test; tests that need it off revoke it
     * themselves later.
     */
    @Before
    fun allowOverlays() = ShadowSettings.setCanDrawOverlays(true)

    /** Created and connected as Android does it. */
    private fun connectedService(): AppMonitorService {
        val service = Robolectric.buildService(AppMonitorService::class.java).create().get()
        // onServiceConnected cannot be called from outside the class, so reflection makes it
        // accessible and calls it as the system would after binding.
        AppMonitorService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        return service
    }

    private fun AppMonitorService.send(type: Int, pkg: String, source: AccessibilityNodeInfo? = null) =
        onAccessibilityEvent(AccessibilityEvent.obtain(type).apply {
            packageName = pkg
            // Attaches the node the service reads as the event's source, the way a browser reports
            // a change in its address bar.
            source?.let { shadowOf(this).setSourceNode(it) }
        })

    /**
     * Pops the next started activity, or null if there is none, so each call sees only activities
     * started since the previous call.
     */
    private fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    @Test
    fun blocksAppOnWindowChangeOnceWithinCooldown() {
        prefs.edit().putString("blocked_apps", "com.blocked,com.other").apply()
        val service = connectedService()

        service.send(TYPE_WINDOW_STATE_CHANGED, "com.blocked")
        val started = nextStarted()!!
        assertEquals(BlockingActivity::class.java.name, started.component!!.className)
        assertEquals("com.blocked", started.getStringExtra("blocked_package"))

        // A repeat for the same app starts nothing, and neither does an unlisted app or this app's
        // own window.
        service.send(TYPE_WINDOW_STATE_CHANGED, "com.blocked")
        service.send(TYPE_WINDOW_STATE_CHANGED, "com.free")
        service.send(TYPE_WINDOW_STATE_CHANGED, app.packageName)
        assertNull(nextStarted())
        // Another window came between, so relaunching the app at once is blocked again.
        service.send(TYPE_WINDOW_STATE_CHANGED, "com.blocked")
        assertEquals("com.blocked", nextStarted()!!.getStringExtra("blocked_package"))

        // With overlays off, the test expects no blocking screen, only a Home press; the action
        // list holds exactly that one entry, so none of the earlier blocks performed a global
        // action.
        ShadowSettings.setCanDrawOverlays(false)
        service.send(TYPE_WINDOW_STATE_CHANGED, "com.other")
        assertNull(nextStarted())
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_HOME), shadowOf(service).globalActionsPerformed)
    }

    @Test
    fun temporaryUnlockLetsAppThroughUntilItExpires() {
        // Long.MAX_VALUE is an expiry that never passes, so the blocked app is let through.
        prefs.edit().putString("blocked_apps", "com.blocked").putLong("unlock_com.blocked", Long.MAX_VALUE).apply()
        val service = connectedService()
        service.send(TYPE_WINDOW_STATE_CHANGED, "com.blocked")
        assertNull(nextStarted())

        // An expiry of 1 ms after the epoch is long past, so the app is blocked again and the
        // stale unlock key is expected to be removed.
        prefs.edit().putLong("unlock_com.blocked", 1L).apply()
        service.send(TYPE_WINDOW_STATE_CHANGED, "com.blocked")
        assertEquals("com.blocked", nextStarted()!!.getStringExtra("blocked_package"))
        assertFalse(prefs.contains("unlock_com.blocked"))
    }

    @Test
    fun blockedListFollowsPreferencesWithoutReconnect() {
        // Nothing is stored before connecting, so com.late starts unblocked; writing the list
        // afterwards must take effect on the next event.
        val service = connectedService()
        service.send(TYPE_WINDOW_STATE_CHANGED, "com.late")
        assertNull(nextStarted())

        prefs.edit().putString("blocked_apps", "com.late").apply()
        service.send(TYPE_WINDOW_STATE_CHANGED, "com.late")
        assertEquals("com.late", nextStarted()!!.getStringExtra("blocked_package"))
    }

    /**
     * Uses Chrome's url_bar id by default; tests pass another id to reach the editable-text
     * fallback.
     */
    private fun urlBar(text: String, id: String = "com.android.chrome:id/url_bar") = AccessibilityNodeInfo.obtain().apply {
        viewIdResourceName = id
        this.text = text
    }

    @Test
    fun blocksListedSiteInBrowserAddressBar() {
        prefs.edit().putString("blocked_websites", "example.com").apply()

        val service = connectedService()
        // A subdomain of the listed site triggers both Back and the website blocking screen, which
        // receives the host without its path.
        service.send(TYPE_WINDOW_CONTENT_CHANGED, "com.android.chrome", urlBar("m.example.com/news"))
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(service).globalActionsPerformed)
        val started = nextStarted()!!
        assertEquals(WebsiteBlockingActivity::class.java.name, started.component!!.className)
        assertEquals("m.example.com", started.getStringExtra("blocked_website"))

        // Editable-text fallback: an address field whose id is not listed.
        val field = urlBar("news.example.com", "com.android.chrome:id/unknown").apply { isEditable = true }
        // A new service is used so the block in the first service cannot affect this one.
        connectedService().send(TYPE_WINDOW_CONTENT_CHANGED, "com.android.chrome", field)
        assertEquals("news.example.com", nextStarted()!!.getStringExtra("blocked_website"))

        // Each case gets its own service so recorded actions stay apart: a look-alike host, a
        // non-browser package, and a listed site with overlays off must neither start a screen nor
        // perform an action.
        val others = listOf(connectedService(), connectedService())
        others[0].send(TYPE_WINDOW_CONTENT_CHANGED, "com.android.chrome", urlBar("notexample.com"))
        others[1].send(TYPE_WINDOW_CONTENT_CHANGED, "com.not.a.browser", urlBar("example.com"))
        ShadowSettings.setCanDrawOverlays(false)
        val noOverlay = connectedService().also { it.send(TYPE_WINDOW_CONTENT_CHANGED, "com.android.chrome", urlBar("example.com")) }
        assertNull(nextStarted())
        for (service in others + noOverlay) assertEquals(emptyList<Int>(), shadowOf(service).globalActionsPerformed)
    }
}
