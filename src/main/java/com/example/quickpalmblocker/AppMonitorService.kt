/*
 * Watches accessibility events to block chosen apps and websites by starting a full-screen
 * blocking activity. Window-state changes drive app blocking and also trigger a URL check. Content
 * changes from known browsers only trigger the URL check, debounced to one per 400 ms. The
 * blocked-app list is cached from SharedPreferences and reloaded by a change listener, while
 * unlock expiries and the blocked-website list are read fresh on each check. onServiceConnected
 * must run before any event is handled, because it initialises prefs.
 */
package com.example.quickpalmblocker

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.provider.Settings
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

/**
 * Accessibility service that monitors app/website usage and blocks access
 * to user-selected apps and websites by showing a full-screen overlay.
 */
class AppMonitorService : AccessibilityService() {

    /**
     * Set in onServiceConnected; onDestroy checks isInitialized because the service can be
     * destroyed without ever connecting.
     */
    private lateinit var prefs: SharedPreferences
    /**
     * Package names split from the comma-separated "blocked_apps" string; loadBlockedApps replaces
     * the whole list.
     */
    private val blockedApps = mutableListOf<String>()

    private var lastBlockedPackage = ""
    private var lastBlockTime = 0L
    private val blockCooldown = 3000L

    /**
     * Refreshed on every window-state change, and true while one of this app's own windows, such
     * as a blocking screen, is on top; all website checks are suppressed while it is true.
     */
    private var ourAppInForeground = false

    private var lastBlockedWebsite = ""
    private var lastWebsiteBlockTime = 0L
    /**
     * Cooldown applies per normalized URL: the same site is blocked at most once per 500 ms.
     */
    private val websiteCooldown = 500L
    private var lastContentCheckTime = 0L
    /**
     * One debounce shared by all browsers: a content event at t=1000 is checked, one at t=1300 is
     * dropped, one at t=1450 is checked.
     */
    private val contentCheckDebounce = 400L

    /**
     * Kept in a field because SharedPreferences holds its listeners only weakly; only the
     * blocked_apps key matters, since other keys are read when needed.
     */
    private val prefsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "blocked_apps") {
            Log.d(TAG, "🔄 Blocked apps list changed - reloading")
            loadBlockedApps()
        }
    }

    companion object {
        private const val TAG = "AppMonitorService"
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        Log.d(TAG, "✅ Service Connected")

        prefs = getSharedPreferences("AppBlockerPrefs", Context.MODE_PRIVATE)
        prefs.registerOnSharedPreferenceChangeListener(prefsListener)
        loadBlockedApps()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (::prefs.isInitialized) {
            prefs.unregisterOnSharedPreferenceChangeListener(prefsListener)
        }
        Log.d(TAG, "❌ Service Destroyed")
    }

    /**
     * If the event or its package name is null, the let yields null and handling stops. Otherwise
     * it yields Unit and control falls through to the content-change check. The returns inside the
     * let leave this whole method.
     */
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // 1. App blocking (on window-state change)
        if (event?.packageName?.toString()?.let { packageName ->
                when (event.eventType) {
                    AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED -> {
                        // Our own window only sets the flag, so currently_open_app keeps the
                        // previous package.
                        if (packageName == this.packageName) {
                            ourAppInForeground = true
                            return
                        }
                        ourAppInForeground = false
                        // Another package's window (such as the home screen) ends the blocked launch,
                        // so coming back to that app is blocked again, however soon.
                        if (packageName != lastBlockedPackage) lastBlockedPackage = ""

                        // Written for every other package's window before the block check, so a
                        // blocked app is recorded as open too.
                        prefs.edit().putString("currently_open_app", packageName).apply()

                        // Window-state URL checks bypass the 400 ms content debounce.
                        checkBrowserUrl(event)

                        if (isAppBlocked(packageName)) {
                            val currentTime = System.currentTimeMillis()
                            // The same package again within 3000 ms, with no other package's window
                            // in between, is skipped, so repeated window-state events for one launch
                            // start only one blocking screen. A different package is always blocked
                            // right away.
                            if (packageName == lastBlockedPackage &&
                                (currentTime - lastBlockTime) < blockCooldown
                            ) {
                                Log.d(TAG, "⏸️ SKIPPING (cooldown): $packageName")
                                return
                            }

                            Log.d(TAG, "🔒 BLOCKING: $packageName")
                            lastBlockedPackage = packageName
                            lastBlockTime = currentTime
                            showBlockingScreen(packageName)
                        }
                    }
                }
            } == null) return

        // 2. Website/content blocking (separate handler)
        if (event?.eventType == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) {
            // Only content changes from a listed browser reach the URL check, and only while none
            // of our own windows is on top.
            val packageName = event.packageName?.toString() ?: return
            if (packageName != this.packageName &&
                !ourAppInForeground &&
                packageName in getBrowserPackages()
            ) {
                val currentTime = System.currentTimeMillis()
                if (currentTime - lastContentCheckTime < contentCheckDebounce) return
                lastContentCheckTime = currentTime
                checkBrowserUrl(event)
            }
        }
    }

    override fun onInterrupt() {
        Log.d(TAG, "Service Interrupted")
    }

    private fun loadBlockedApps() {
        // Example: "com.a,,com.b" gives two entries, because empty and blank pieces are dropped;
        // entries are not trimmed.
        val blockedAppsStr = prefs.getString("blocked_apps", "") ?: ""
        blockedApps.clear()
        if (blockedAppsStr.isNotEmpty()) {
            blockedApps.addAll(
                blockedAppsStr.split(",").filter { it.isNotBlank() }
            )
        }
        Log.d(TAG, "Loaded ${blockedApps.size} blocked apps: $blockedApps")
    }

    private fun isAppBlocked(packageName: String): Boolean {
        if (packageName == this.packageName) return false

        if (!blockedApps.contains(packageName)) return false

        // unlock_<package> holds an expiry in epoch milliseconds, and a missing key reads as 0.
        // With an expiry of 10000, a check at 9000 lets the app through. A check at 11000 removes
        // the key and blocks the app.
        val unlockExpiry = prefs.getLong("unlock_$packageName", 0)
        if (unlockExpiry > System.currentTimeMillis()) {
            Log.d(TAG, "✅ Temporarily unlocked: $packageName")
            return false
        }

        if (unlockExpiry > 0) {
            Log.d(TAG, "⏰ Unlock expired for: $packageName")
            prefs.edit().remove("unlock_$packageName").apply()
        }

        return true
    }

    private fun showBlockingScreen(packageName: String) {
        // Without overlay permission, or if the launch throws, the user is sent to the home screen
        // instead.
        if (!Settings.canDrawOverlays(this)) {
            Log.e(TAG, "❌ NO OVERLAY PERMISSION!")
            performGlobalAction(GLOBAL_ACTION_HOME)
            return
        }

        val intent = Intent(this, BlockingActivity::class.java)
        // NEW_TASK is needed to start an activity from a service context; CLEAR_TASK starts the
        // blocking screen in a fresh task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        intent.putExtra("blocked_package", packageName)

        try {
            startActivity(intent)
            Log.d(TAG, "✅ Blocking screen launched for: $packageName")
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error: ${e.message}")
            performGlobalAction(GLOBAL_ACTION_HOME)
        }
    }

    /**
     * A new set is built on each call; only these packages ever get a URL check.
     */
    private fun getBrowserPackages(): Set<String> = setOf(
        "com.android.chrome",
        "com.chrome.beta",
        "com.chrome.dev",
        "com.chrome.canary",
        "org.mozilla.firefox",
        "org.mozilla.firefox_beta",
        "com.opera.browser",
        "com.opera.browser.beta",
        "com.opera.mini.native",
        "com.microsoft.emmx",
        "com.brave.browser",
        "com.duckduckgo.mobile.android",
        "com.kiwibrowser.browser",
        "com.sec.android.app.sbrowser",
        "org.bromite.bromite"
    )

    private fun checkBrowserUrl(event: AccessibilityEvent) {
        val packageName = event.packageName?.toString() ?: return
        // Repeats the browser and foreground checks because the window-state path calls this
        // method without them.
        if (packageName !in getBrowserPackages() || ourAppInForeground) return

        val url = extractUrlFromEvent(event)
        if (url != null && isUrlBlocked(url)) {
            val normalizedUrl = normalizeUrl(url)
            val currentTime = System.currentTimeMillis()
            // The cooldown is keyed on the normalized form, so URLs that normalize the same share
            // one cooldown.
            if (normalizedUrl == lastBlockedWebsite &&
                (currentTime - lastWebsiteBlockTime) < websiteCooldown
            ) {
                Log.d(TAG, "⏸️ SKIPPING website block (cooldown): $normalizedUrl")
                return
            }

            Log.d(TAG, "🔒 BLOCKING Website: $url")
            lastBlockedWebsite = normalizedUrl
            lastWebsiteBlockTime = currentTime
            showWebsiteBlockingScreen(url)
        }
    }

    /**
     * Returns null when the event has no source node or reading the tree throws; a null URL means
     * nothing is blocked.
     */
    private fun extractUrlFromEvent(event: AccessibilityEvent): String? {
        try {
            val node = event.source ?: return null
            return searchNode(listOf(
                "url_bar", "search_box", "omnibox", "addressbar",
                "location_bar", "url_field", "search_bar"
            ), node)
        } catch (e: Exception) {
            // Silently handle expected errors
        }
        return null
    }

    /**
     * Depth-first, pre-order search that returns the first match. A node matches if its resource
     * id contains any of possibleIds, ignoring case, and its text is not blank. Failing that, an
     * editable node matches if its text has a dot, has no space and is longer than 3 characters:
     * "a.co" passes and "a.c" fails.
     */
    private fun searchNode(possibleIds: List<String>, node: AccessibilityNodeInfo?): String? {
        if (node == null) return null
        val resourceId = node.viewIdResourceName
        if (resourceId != null) {
            for (id in possibleIds) {
                if (resourceId.contains(id, ignoreCase = true)) {
                    val text = node.text?.toString()
                    if (!text.isNullOrBlank()) return text
                }
            }
        }
        if (node.isEditable && node.text != null) {
            val text = node.text.toString()
            if (text.contains(".") && !text.contains(" ") && text.length > 3) return text
        }
        for (i in 0 until node.childCount) {
            searchNode(possibleIds, node.getChild(i))?.let { return it }
        }
        return null
    }

    private fun isUrlBlocked(url: String): Boolean {
        val blockedWebsitesStr = prefs.getString("blocked_websites", "") ?: ""
        // With an empty blocked-website list, parsing and matching are skipped.
        if (blockedWebsitesStr.isEmpty()) return false

        val blockedWebsites = BlockerUtils.parseBlockedList(blockedWebsitesStr)
        val isBlocked = BlockerUtils.isUrlBlocked(url, blockedWebsites)
        if (isBlocked) {
            Log.d(TAG, "🔒 URL '${BlockerUtils.normalizeUrl(url)}' matches a blocked site")
        }
        return isBlocked
    }

    private fun showWebsiteBlockingScreen(url: String) {
        if (!Settings.canDrawOverlays(this)) {
            Log.e(TAG, "❌ NO OVERLAY PERMISSION!")
            return
        }

        // Checked again so that no blocking screen starts over one of our own windows.
        if (ourAppInForeground) return

        // Sends a global Back to the browser before the blocking screen starts. Unlike the app
        // path, a missing permission or a failed launch falls back to no other action.
        performGlobalAction(GLOBAL_ACTION_BACK)

        val intent = Intent(this, WebsiteBlockingActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        // The activity receives the normalized URL, while the log line shows the raw one.
        intent.putExtra("blocked_website", normalizeUrl(url))

        try {
            startActivity(intent)
            Log.d(TAG, "✅ Website blocking screen launched for: $url")
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error: ${e.message}")
        }
    }

    private fun normalizeUrl(url: String): String =
        BlockerUtils.normalizeUrl(url)
}
