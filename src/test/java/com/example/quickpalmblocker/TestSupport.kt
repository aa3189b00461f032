package com.example.quickpalmblocker

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A launcher activity of the package [pkg], as the PackageManager resolves it. */
fun launcherEntry(pkg: String, info: ApplicationInfo) = ResolveInfo().apply {
    activityInfo = ActivityInfo().apply {
        packageName = pkg
        name = "$pkg.Main"
        applicationInfo = info
    }
}

/** Registers launcher apps (label to package). */
fun addLauncherApps(vararg apps: Pair<String, String>) {
    val pm = RuntimeEnvironment.getApplication().packageManager
    for ((label, pkg) in apps) {
        // Every app is added under the same query intent, so one query returns them all.
        shadowOf(pm).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            launcherEntry(pkg, ApplicationInfo().apply { packageName = pkg }).apply { nonLocalizedLabel = label })
    }
}

/** Registers launcher apps (label to package), starts MainActivity and waits for the app scan. */
fun launchMain(vararg apps: Pair<String, String>): MainActivity {
    addLauncherApps(*apps)
    return awaitScan(Robolectric.buildActivity(MainActivity::class.java).setup().get())
}

/** Waits until the Apps tab's scan thread has posted its list and the list is shown. */
fun awaitScan(activity: MainActivity): MainActivity {
    val loading = activity.findViewById<View>(R.id.loadingText)
    // Polls up to 5 s, idling the main looper so the scan's posted result is applied.
    for (i in 0 until 500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (loading.visibility == View.GONE) break
        Thread.sleep(10)
    }
    return activity
}

/** Types the password into the latest password dialog and presses one of its buttons. */
fun answerPasswordDialog(password: String, button: Int) {
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
    (dialog.findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText(password)
    dialog.getButton(button).performClick()
    // Idling runs whatever the click posted to the main looper before the caller asserts.
    shadowOf(Looper.getMainLooper()).idle()
}
