/*
 * Drives the Websites tab through MainActivity. Adding a site stores its normalized host in
 * "blocked_websites" and shows a row, bad input is rejected with a toast, and removing a row
 * requires the password. Rows are read by position following the card > row > globe, site, Remove
 * layout, so index 1 is the site text and index 2 is the Remove button.
 */
package com.example.quickpalmblocker

import android.content.Context
import android.content.DialogInterface
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebsitesFragmentTest {

    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("AppBlockerPrefs", Context.MODE_PRIVATE)

    private fun MainActivity.add(input: String) {
        findViewById<EditText>(R.id.websiteInput).setText(input)
        findViewById<Button>(R.id.addWebsiteButton).performClick()
    }

    /** The site shown on each row (card > row > globe, site, Remove). */
    private fun MainActivity.rows() = findViewById<LinearLayout>(R.id.websitesListContainer).let { list ->
        (0 until list.childCount).map { (list.getChildAt(it) as ViewGroup).getChildAt(0) as ViewGroup }
    }
    private fun MainActivity.count() = findViewById<TextView>(R.id.blockedWebsitesCountText).text.toString()

    @Test
    fun addStoresTheHostAndRejectsBadInput() {
        val activity = launchMain()
        activity.add("https://www.Example.com/page")
        assertEquals("example.com", prefs.getString("blocked_websites", ""))
        assertEquals(listOf("example.com"), activity.rows().map { (it.getChildAt(1) as TextView).text.toString() })
        assertEquals("1 websites blocked", activity.count())

        // Blank input, a bare name like localhost and a duplicate in different case each get their
        // own toast, and none of them changes the stored list.
        for ((input, toast) in listOf("  " to "Please enter a website URL", "localhost" to "Invalid URL", "EXAMPLE.com" to "Website already blocked")) {
            activity.add(input)
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
        assertEquals("example.com", prefs.getString("blocked_websites", ""))
    }

    private fun MainActivity.removeFirstWith(password: String) {
        rows()[0].getChildAt(2).performClick()
        answerPasswordDialog(password, DialogInterface.BUTTON_POSITIVE)
    }

    @Test
    fun removeNeedsThePassword() {
        prefs.edit().putString("blocked_websites", "a.com,b.org").apply()
        val activity = launchMain()
        assertEquals("2 websites blocked", activity.count())

        // A wrong password leaves both entries stored.
        activity.removeFirstWith("0000")
        assertEquals("❌ Wrong password", ShadowToast.getTextOfLatestToast())
        assertEquals("a.com,b.org", prefs.getString("blocked_websites", ""))

        activity.removeFirstWith("1234")
        // The right password removes only the first row's site and rewrites the list without it.
        assertEquals("b.org", prefs.getString("blocked_websites", ""))
        assertEquals(1, activity.rows().size)
        assertEquals("1 websites blocked", activity.count())
    }
}
