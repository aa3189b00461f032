package com.example.quickpalmblocker

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit

/**
 * Covers a blocked app (started by AppMonitorService with "blocked_package"). The right password
 * unlocks the app for a while by writing its "unlock_<package>" expiry.
 */
class BlockingActivity : AppCompatActivity() {

    private lateinit var blockedPackage: String

    companion object {
        /**
         * Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
         */
        private const val UNLOCK_DURATION_MS = 5 * 60 * 1000L
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blocking)

        blockedPackage = intent.getStringExtra("blocked_package") ?: ""
        // A package that cannot be found is shown by its package name instead of a label.
        val appName = try {
            packageManager.getApplicationLabel(packageManager.getApplicationInfo(blockedPackage, 0)).toString()
        } catch (e: PackageManager.NameNotFoundException) {
            blockedPackage
        }
        findViewById<TextView>(R.id.blockedAppText).text = "🚫 $appName is blocked"

        val passwordInput = findViewById<EditText>(R.id.passwordInput)
        findViewById<Button>(R.id.unlockButton).setOnClickListener { unlock(passwordInput.text.toString()) }
        findViewById<Button>(R.id.goHomeButton).setOnClickListener { goHome() }
    }

    // Back must not hand the blocked app straight back, so it goes home too.
    override fun onBackPressed() = goHome()

    private fun unlock(enteredPassword: String) {
        val prefs = getSharedPreferences("AppBlockerPrefs", Context.MODE_PRIVATE)
        // Until a password is saved, "1234" is the one accepted.
        val savedPassword = prefs.getString("app_password", "1234") ?: "1234"
        if (enteredPassword != savedPassword) {
            Toast.makeText(this, "❌ Wrong password", Toast.LENGTH_SHORT).show()
            return
        }

        // AppMonitorService lets the app through until this expiry.
        prefs.edit { putLong("unlock_$blockedPackage", System.currentTimeMillis() + UNLOCK_DURATION_MS) }
        // An app without a launch intent is only unlocked, not opened.
        packageManager.getLaunchIntentForPackage(blockedPackage)?.let {
            startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        // The blocking screen finishes either way, so Back from the unlocked app does not return
        // to it.
        finish()
    }
}

/** Opens the home screen and closes the blocking screen. */
fun Activity.goHome() {
    startActivity(
        Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_HOME)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
    // Home is started first, then this screen closes, so the blocked content is never left showing
    // on its own.
    finish()
}
