/*
 * Checks the first screen once the app scan has finished: the loading text is hidden, apps are
 * listed by label, and both tabs show zero blocked when nothing is stored.
 */
package com.example.quickpalmblocker

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startShowsAppsAndWebsitesTabs() {
        val activity = launchMain("Zebra" to "com.zebra", "alpha" to "com.alpha")

        assertEquals(View.GONE, activity.findViewById<View>(R.id.loadingText).visibility)
        val rows = activity.findViewById<LinearLayout>(R.id.appsListContainer)
        // Lower-case "alpha" comes before "Zebra", so sorting ignores case; plain string order
        // would put "Zebra" first.
        assertEquals(listOf("alpha", "Zebra"), (0 until rows.childCount).map { appLabel(rows.getChildAt(it)) })
        assertEquals("0 apps blocked", activity.findViewById<TextView>(R.id.blockedCountText).text.toString())
        assertEquals("0 websites blocked", activity.findViewById<TextView>(R.id.blockedWebsitesCountText).text.toString())
    }
}

/** The label shown on an app row (card > row > icon, label, switch). */
fun appLabel(card: View): String = ((card as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(1).let { (it as TextView).text.toString() }
