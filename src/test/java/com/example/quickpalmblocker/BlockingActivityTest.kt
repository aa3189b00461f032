/*
 * Checks both blocking screens from the user's side. On BlockingActivity, the right password
 * writes a future unlock expiry, relaunches the app and closes the screen, while a wrong one
 * changes nothing. Go Home or Back on either screen opens the home screen and finishes it. A fake
 * installed package supplies the label shown and a launcher entry, so the unlock has an app to
 * start.
 */
package com.example.quickpalmblocker

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BlockingActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("AppBlockerPrefs", Context.MODE_PRIVATE)

    private fun blockingScreen(): BlockingActivity {
        // An installed app with a label and a launch intent.
        val info = ApplicationInfo().apply { packageName = "com.blocked"; nonLocalizedLabel = "Blocked Game" }
        // Installing the package lets getApplicationInfo succeed, so the label is shown instead of
        // the package name.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.blocked"; applicationInfo = info })
        // getLaunchIntentForPackage resolves a MAIN/LAUNCHER intent limited to the package, so
        // this entry gives the unlock an app to start.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.blocked"),
            launcherEntry("com.blocked", info))
        val intent = Intent(app, BlockingActivity::class.java).putExtra("blocked_package", "com.blocked")
        return Robolectric.buildActivity(BlockingActivity::class.java, intent).setup().get()
    }

    private fun BlockingActivity.unlockWith(password: String) {
        findViewById<EditText>(R.id.passwordInput).setText(password)
        findViewById<Button>(R.id.unlockButton).performClick()
    }

    @Test
    fun rightPasswordUnlocksAndOpensTheApp() {
        val screen = blockingScreen()
        assertEquals("🚫 Blocked Game is blocked", screen.findViewById<TextView>(R.id.blockedAppText).text.toString())

        // 1234 is the password used when none is saved.
        screen.unlockWith("1234")
        // The stored expiry is the current time plus five minutes, so it must lie in the future.
        assertTrue(prefs.getLong("unlock_com.blocked", 0) > System.currentTimeMillis())
        assertEquals("com.blocked", shadowOf(app).nextStartedActivity.component!!.packageName)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun wrongPasswordWritesNothing() {
        val screen = blockingScreen()
        screen.unlockWith("0000")
        assertEquals("❌ Wrong password", ShadowToast.getTextOfLatestToast())
        assertFalse(prefs.contains("unlock_com.blocked"))
        // No launch and no finish: the blocking screen stays over the app.
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(screen.isFinishing)
    }

    private fun assertWentHome(screen: android.app.Activity) {
        // Only the home category is checked, since both screens use the same goHome extension.
        val home = shadowOf(app).nextStartedActivity
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun goHomeAndBackLeaveBothScreensForHome() {
        blockingScreen().let { it.findViewById<Button>(R.id.goHomeButton).performClick(); assertWentHome(it) }
        // Back is routed to goHome as well, so it does not simply close the screen.
        blockingScreen().let { it.onBackPressed(); assertWentHome(it) }

        val intent = Intent(app, WebsiteBlockingActivity::class.java).putExtra("blocked_website", "example.com")
        val site = Robolectric.buildActivity(WebsiteBlockingActivity::class.java, intent).setup().get()
        assertEquals("🚫 example.com is blocked", site.findViewById<TextView>(R.id.blockedWebsiteText).text.toString())
        site.findViewById<Button>(R.id.goHomeButton).performClick()
        assertWentHome(site)
    }
}
