/*
 * Lists the device's launchable apps as a searchable column of cards. Each card has a switch that
 * adds or removes the app's package in a comma-joined "blocked_apps" string stored in the
 * "AppBlockerPrefs" shared preferences. The app scan runs on a background thread and hands its
 * result to the UI thread, where filterApps narrows it by the search text and displayAppsList
 * rebuilds every row from the stored blocked set. Turning a switch on writes to preferences at
 * once, while turning it off opens a password dialog. Two status views show whether an
 * accessibility service from this package is enabled and how many packages are stored; both are
 * refreshed on every resume.
 */
package com.example.quickpalmblocker

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.google.android.material.switchmaterial.SwitchMaterial

class AppsFragment : Fragment() {

    private lateinit var appsListContainer: LinearLayout
    private lateinit var loadingText: TextView
    private lateinit var enableServiceButton: Button
    private lateinit var overlayPermissionButton: Button
    private lateinit var blockedCountText: TextView
    private lateinit var serviceStatusText: TextView
    private lateinit var searchInput: EditText

    /**
     * Holds the full sorted scan result and is replaced only on the UI thread; filteredApps is the
     * subset currently shown and is rebuilt by every filterApps call.
     */
    private val launcherApps = mutableListOf<AppInfo>()
    private val filteredApps = mutableListOf<AppInfo>()

    /**
     * The icon is loaded once during the scan and kept here, so redrawing rows never queries the
     * package manager again.
     */
    data class AppInfo(val name: String, val packageName: String, val icon: android.graphics.drawable.Drawable)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_apps, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        appsListContainer = view.findViewById(R.id.appsListContainer)
        loadingText = view.findViewById(R.id.loadingText)
        enableServiceButton = view.findViewById(R.id.enableServiceButton)
        overlayPermissionButton = view.findViewById(R.id.overlayPermissionButton)
        blockedCountText = view.findViewById(R.id.blockedCountText)
        serviceStatusText = view.findViewById(R.id.serviceStatusText)
        searchInput = view.findViewById(R.id.searchInput)

        // Called here and again in onResume, so the status updates after the user returns from the
        // settings screens.
        updateServiceStatus()

        enableServiceButton.setOnClickListener { openAccessibilitySettings() }
        overlayPermissionButton.setOnClickListener { requestOverlayPermission() }

        // Add search functionality
        searchInput.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                // Runs after every edit, so each keystroke rebuilds all rows; until the scan
                // finishes, launcherApps is empty and the empty-list message is shown.
                filterApps(s.toString())
            }
        })

        loadLauncherApps()
    }

    override fun onResume() {
        super.onResume()
        updateServiceStatus()
        updateBlockedCount()
    }

    private fun loadLauncherApps() {
        loadingText.visibility = View.VISIBLE

        // The context is captured on the UI thread because requireContext throws once the fragment
        // is detached, which could happen while the scan is still running.
        val context = requireContext()
        Thread {
            val pm = context.packageManager
            val intent = Intent(Intent.ACTION_MAIN, null).apply {
                addCategory(Intent.CATEGORY_LAUNCHER)
            }
            // Returns one entry per launcher activity, so a package with several launcher
            // activities gives several rows with the same packageName, and all of them share one
            // stored state.
            val apps = pm.queryIntentActivities(intent, 0)

            // Filled on this thread alone; the shared lists are only touched on the UI thread.
            val loadedApps = mutableListOf<AppInfo>()

            for (app in apps) {
                val packageName = app.activityInfo.packageName

                // Skip our own app
                if (packageName == context.packageName) continue

                try {
                    val name = app.loadLabel(pm).toString()
                    val icon = app.loadIcon(pm)

                    loadedApps.add(AppInfo(name, packageName, icon))
                } catch (e: Exception) {
                    // Skip apps that can't be loaded
                }
            }

            // Sort alphabetically by app name
            loadedApps.sortBy { it.name.lowercase() }

            // If the fragment has been detached by now, activity is null and the list is simply
            // never shown.
            activity?.runOnUiThread {
                launcherApps.clear()
                launcherApps.addAll(loadedApps)
                loadingText.visibility = View.GONE
                // Initialize filtered list, keeping any search typed during the scan
                filterApps(searchInput.text.toString())
                updateBlockedCount()
            }
        }.start()
    }

    private fun filterApps(query: String) {
        filteredApps.clear()

        // An empty query shows every loaded app, and any other query is matched as a
        // case-insensitive substring of either the label or the package, so "MAP" matches
        // "com.example.maps".
        if (query.isEmpty()) {
            filteredApps.addAll(launcherApps)
        } else {
            val lowercaseQuery = query.lowercase()
            filteredApps.addAll(
                launcherApps.filter { app ->
                    app.name.lowercase().contains(lowercaseQuery) ||
                            app.packageName.lowercase().contains(lowercaseQuery)
                }
            )
        }

        displayAppsList()
    }

    private fun displayAppsList() {
        appsListContainer.removeAllViews()

        // The blocked set is read fresh on each redraw, so rows always reflect the latest write
        // from blockApp or unblockApp.
        val prefs = requireContext().getSharedPreferences("AppBlockerPrefs", Context.MODE_PRIVATE)
        val blockedString = prefs.getString("blocked_apps", "") ?: ""
        // The empty check is needed because splitting an empty string yields one empty entry
        // rather than no entries.
        val blockedApps = if (blockedString.isNotEmpty()) blockedString.split(",").toSet() else emptySet()

        if (filteredApps.isEmpty()) {
            val noResults = TextView(requireContext()).apply {
                // The message depends on whether a search is active, so an empty result can be
                // told apart from an empty scan.
                text = if (searchInput.text.isEmpty()) "No apps found" else "No apps match your search"
                textSize = 14f
                gravity = android.view.Gravity.CENTER
                setPadding(16, 16, 16, 16)
            }
            appsListContainer.addView(noResults)
            return
        }

        for (app in filteredApps) {
            val isBlocked = blockedApps.contains(app.packageName)
            val appView = createAppRow(app, isBlocked)
            appsListContainer.addView(appView)
        }
    }

    /**
     * Builds one card: icon, a name that takes the remaining width through weight 1, and a switch
     * whose initial state comes from the stored blocked set.
     */
    private fun createAppRow(app: AppInfo, isBlocked: Boolean): View {
        val cardView = com.google.android.material.card.MaterialCardView(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 8, 0, 8)
            }
            radius = 16f
            cardElevation = 4f
            setCardBackgroundColor(android.graphics.Color.WHITE)
        }

        val rowLayout = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setPadding(16, 16, 16, 16)
            gravity = android.view.Gravity.CENTER_VERTICAL
        }

        // App Icon
        val iconView = ImageView(requireContext()).apply {
            setImageDrawable(app.icon)
            layoutParams = LinearLayout.LayoutParams(64, 64).apply {
                setMargins(0, 0, 16, 0)
            }
        }

        // App Name
        val nameText = TextView(requireContext()).apply {
            text = app.name
            textSize = 16f
            setTextColor(0xFF212121.toInt())
            setTypeface(null, android.graphics.Typeface.BOLD)
            layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
            )
        }

        // Block Switch
        val switch = SwitchMaterial(requireContext()).apply {
            // The checked state is set before the listener is attached, so building a row never
            // fires blockApp or unblockApp. The redraws in unblockApp rely on this to put a switch
            // back without side effects.
            isChecked = isBlocked
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    // Turning ON - no password needed
                    blockApp(app.packageName)
                } else {
                    // Turning OFF - password required
                    unblockApp(app.packageName)
                }
            }
        }


        rowLayout.addView(iconView)
        rowLayout.addView(nameText)
        rowLayout.addView(switch)

        cardView.addView(rowLayout)

        // Make the entire card clickable to toggle switch
        cardView.setOnClickListener {
            // Tapping the card flips the switch, which goes through the same listener as tapping
            // the switch itself.
            switch.isChecked = !switch.isChecked
        }

        return cardView
    }

    private fun blockApp(packageName: String) {
        val prefs = requireContext().getSharedPreferences("AppBlockerPrefs", Context.MODE_PRIVATE)
        val blockedString = prefs.getString("blocked_apps", "") ?: ""
        // This is a read-modify-write of the whole string, with the same empty-string guard as
        // displayAppsList.
        val blockedApps = if (blockedString.isNotEmpty()) blockedString.split(",").toMutableList() else mutableListOf()

        // Adding a package that is already stored does nothing, so no duplicate entry and no toast
        // is produced. The list is not redrawn because the switch already shows on.
        if (!blockedApps.contains(packageName)) {
            blockedApps.add(packageName)
            prefs.edit().putString("blocked_apps", blockedApps.joinToString(",")).apply()
            Toast.makeText(requireContext(), "Blocked", Toast.LENGTH_SHORT).show()
            updateBlockedCount()
        }
    }

    private fun unblockApp(packageName: String) {
        // Ask for password before unblocking
        val dialogBuilder = AlertDialog.Builder(requireContext()).apply {
            setTitle("Unblock App")
            setMessage("Enter password to unblock this app")

            val passwordInput = EditText(requireContext()).apply {
                inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
                hint = "Password"
            }
            setView(passwordInput)

            setPositiveButton("Unblock") { d: DialogInterface, _: Int ->
                val enteredPassword = passwordInput.text.toString()
                // The stored "app_password" value is compared as plain text, and a built-in
                // fallback is used when none has been saved.
                val savedPassword = requireContext().getSharedPreferences("AppBlockerPrefs", Context.MODE_PRIVATE)
                    .getString("app_password", "1234") ?: "1234"

                if (enteredPassword == savedPassword) {
                    // Password correct - unblock the app
                    val prefs = requireContext().getSharedPreferences("AppBlockerPrefs", Context.MODE_PRIVATE)
                    val blockedString = prefs.getString("blocked_apps", "") ?: ""
                    val blockedApps = if (blockedString.isNotEmpty()) blockedString.split(",").toMutableList() else mutableListOf()

                    // Only the first matching entry is removed, and preferences are written only
                    // if the package was actually present.
                    if (blockedApps.remove(packageName)) {
                        prefs.edit().putString("blocked_apps", blockedApps.joinToString(",")).apply()
                        Toast.makeText(requireContext(), "✅ Unblocked", Toast.LENGTH_SHORT).show()
                        updateBlockedCount()
                        // The switch already shows off, so this redraw confirms the new state and
                        // reapplies the current filter.
                        displayAppsList() // Refresh the toggle state
                    }
                } else {
                    // A wrong password leaves the stored set unchanged; the redraw rebuilds the
                    // row with its switch on again.
                    Toast.makeText(requireContext(), "❌ Wrong password", Toast.LENGTH_SHORT).show()
                    // Refresh the display to reset the toggle
                    displayAppsList()
                }
                d.dismiss()
            }
            setNegativeButton("Cancel") { d: DialogInterface, _: Int ->
                // User cancelled - refresh to reset the toggle
                displayAppsList()
                d.cancel()
            }
            // Covers a back press or a tap outside the dialog, which would otherwise leave the
            // switch off while the package is still stored as blocked.
            setOnCancelListener {
                // If dialog is cancelled any other way, refresh
                displayAppsList()
            }
        }
        dialogBuilder.show()
    }

    private fun updateBlockedCount() {
        val prefs = requireContext().getSharedPreferences("AppBlockerPrefs", Context.MODE_PRIVATE)
        val blockedString = prefs.getString("blocked_apps", "") ?: ""
        // Counts the stored entries, including packages that are not in the launcher list; for
        // example "a,b" gives 2.
        val count = if (blockedString.isEmpty()) 0 else blockedString.split(",").size
        blockedCountText.text = "$count apps blocked"
    }

    private fun updateServiceStatus() {
        val isEnabled = isAccessibilityServiceEnabled()
        if (isEnabled) {
            serviceStatusText.text = "✅ Service Active"
            serviceStatusText.setBackgroundColor(0xFFC8E6C9.toInt())
        } else {
            serviceStatusText.text = "❌ Service Disabled"
            serviceStatusText.setBackgroundColor(0xFFFFCDD2.toInt())
        }
    }

    private fun isAccessibilityServiceEnabled(): Boolean {
        val am = requireContext().getSystemService(Context.ACCESSIBILITY_SERVICE) as android.view.accessibility.AccessibilityManager
        // The FEEDBACK_ALL_MASK flag lists enabled services of every feedback type. The match is
        // on package name alone, so any enabled service from this package counts as active.
        val enabledServices = am.getEnabledAccessibilityServiceList(android.accessibilityservice.AccessibilityServiceInfo.FEEDBACK_ALL_MASK)

        for (service in enabledServices) {
            if (service.resolveInfo.serviceInfo.packageName == requireContext().packageName) {
                return true
            }
        }
        return false
    }

    private fun openAccessibilitySettings() {
        val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
        startActivity(intent)
        // The settings screen cannot be opened at a specific service, so the toast names the entry
        // the user has to enable.
        Toast.makeText(requireContext(), "Enable 'App Monitor Service'", Toast.LENGTH_LONG).show()
    }

    private fun requestOverlayPermission() {
        // The settings screen opens only when the permission is missing; otherwise the toast just
        // confirms it.
        if (!Settings.canDrawOverlays(requireContext())) {
            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                android.net.Uri.parse("package:${requireContext().packageName}"))
            startActivity(intent)
            Toast.makeText(requireContext(), "Please grant overlay permission", Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(requireContext(), "✅ Permission granted!", Toast.LENGTH_SHORT).show()
        }
    }
}
