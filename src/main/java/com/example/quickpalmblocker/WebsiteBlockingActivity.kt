/*
 * Shows which website was blocked and offers only a way home: both the Go Home button and Back
 * call the shared goHome extension, which opens the home screen and finishes this screen.
 */
package com.example.quickpalmblocker

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** Covers a blocked website (started by AppMonitorService with "blocked_website", its host). */
class WebsiteBlockingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_website_blocking)

        // A missing extra becomes an empty host, so the text then reads "🚫  is blocked".
        val website = intent.getStringExtra("blocked_website") ?: ""
        findViewById<TextView>(R.id.blockedWebsiteText).text = "🚫 $website is blocked"
        findViewById<Button>(R.id.goHomeButton).setOnClickListener { goHome() }
    }

    override fun onBackPressed() = goHome()
}
