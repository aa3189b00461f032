package com.example.quickpalmblocker

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * The launcher screen: its layout holds the Apps tab (AppsFragment) above the Websites tab
 * (WebsitesFragment).
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout hosts both tab fragments; this activity adds nothing else.
        setContentView(R.layout.activity_main)
    }
}
