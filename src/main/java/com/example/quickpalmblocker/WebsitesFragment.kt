/*
 * Manages a list of blocked websites kept as one comma-joined string under "blocked_websites" in
 * the "AppBlockerPrefs" shared preferences. Adding normalizes the typed URL, rejects duplicates
 * and writes the list back. Removing asks for a password first. Every change rebuilds the card
 * list and the count label from preferences. Onscreen state is never the source of truth: each
 * refresh re-reads the stored string, so the view and the count stay in step with whatever was
 * last saved.
 */
package com.example.quickpalmblocker

import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import com.google.android.material.card.MaterialCardView

class WebsitesFragment : Fragment() {

    /**
     * Bound in onViewCreated; any method touching these before then throws, since they are
     * lateinit.
     */
    private lateinit var websiteInput: EditText
    private lateinit var addWebsiteButton: Button
    private lateinit var websitesListContainer: LinearLayout
    private lateinit var blockedWebsitesCountText: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_websites, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        websiteInput = view.findViewById(R.id.websiteInput)
        addWebsiteButton = view.findViewById(R.id.addWebsiteButton)
        websitesListContainer = view.findViewById(R.id.websitesListContainer)
        blockedWebsitesCountText = view.findViewById(R.id.blockedWebsitesCountText)

        addWebsiteButton.setOnClickListener {
            addWebsite()
        }

        // Initial render; onResume repeats it, so the list is drawn twice when the fragment first
        // appears.
        displayBlockedWebsites()
        updateWebsiteCount()
    }

    /**
     * Re-reads preferences on every resume so entries changed while the fragment was paused show
     * up.
     */
    override fun onResume() {
        super.onResume()
        displayBlockedWebsites()
        updateWebsiteCount()
    }

    private fun addWebsite() {
        val inputText = websiteInput.text.toString().trim()

        if (inputText.isEmpty()) {
            Toast.makeText(requireContext(), "Please enter a website URL", Toast.LENGTH_SHORT).show()
            return
        }

        // The normalized form, not the raw input, is what gets stored and checked for duplicates.
        val normalizedUrl = normalizeUrl(inputText)

        if (normalizedUrl.isEmpty()) {
            Toast.makeText(requireContext(), "Invalid URL", Toast.LENGTH_SHORT).show()
            return
        }

        val prefs = requireContext().getSharedPreferences("AppBlockerPrefs", Context.MODE_PRIVATE)
        val currentBlocked = prefs.getString("blocked_websites", "") ?: ""
        // The empty check matters because splitting "" on commas gives one empty element, which
        // would otherwise land as a blank entry in the list.
        val blockedList = if (currentBlocked.isNotEmpty()) {
            currentBlocked.split(",").toMutableList()
        } else {
            mutableListOf()
        }

        if (blockedList.contains(normalizedUrl)) {
            Toast.makeText(requireContext(), "Website already blocked", Toast.LENGTH_SHORT).show()
            return
        }

        // New entries go to the end, so the display order is insertion order.
        blockedList.add(normalizedUrl)
        // The core-ktx edit block applies the change asynchronously by default; later reads in
        // this fragment go through the same preferences instance and see the new value.
        prefs.edit { putString("blocked_websites", blockedList.joinToString(",")) }

        Toast.makeText(requireContext(), "✅ Blocked: $normalizedUrl", Toast.LENGTH_SHORT).show()

        // The input is cleared only after a successful save; every rejection path returns earlier
        // and leaves the text for correction.
        websiteInput.text.clear()
        displayBlockedWebsites()
        updateWebsiteCount()
    }

    private fun removeWebsite(website: String) {
        AlertDialog.Builder(requireContext()).apply {
            setTitle("Remove Website")
            setMessage("Enter password to remove $website from blocked list")

            val passwordInput = EditText(requireContext()).apply {
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                hint = "Password"
            }

            setView(passwordInput)

            // The list is re-read when Remove is pressed, not taken from when the row was built,
            // so edits made since then are kept.
            setPositiveButton("Remove") { dialog, _ ->
                val enteredPassword = passwordInput.text.toString()
                val prefs = requireContext().getSharedPreferences("AppBlockerPrefs", Context.MODE_PRIVATE)
                // When no password has been stored, the entry is compared against the fallback
                // string given here.
                val correctPassword = prefs.getString("app_password", "1234")
                        ?: "1234"

                if (enteredPassword == correctPassword) {
                    val currentBlocked = prefs.getString("blocked_websites", "") ?: ""
                    val blockedList = if (currentBlocked.isNotEmpty()) {
                        currentBlocked.split(",").toMutableList()
                    } else {
                        mutableListOf()
                    }

                    // remove returns false when the entry is already gone; then nothing is
                    // written, no toast shows and the dialog still closes.
                    if (blockedList.remove(website)) {
                        prefs.edit { putString("blocked_websites", blockedList.joinToString(",")) }
                        Toast.makeText(requireContext(), "✅ Website unblocked", Toast.LENGTH_SHORT).show()
                        displayBlockedWebsites()
                        updateWebsiteCount()
                    }
                } else {
                    Toast.makeText(requireContext(), "❌ Wrong password", Toast.LENGTH_SHORT).show()
                }
                dialog.dismiss()
            }
            setNegativeButton("Cancel") { dialog, _ -> dialog.cancel() }
            show()
        }
    }

    private fun displayBlockedWebsites() {
        // Clearing first keeps repeated refreshes from stacking duplicate rows.
        websitesListContainer.removeAllViews()
        val prefs = requireContext().getSharedPreferences("AppBlockerPrefs", Context.MODE_PRIVATE)
        val blockedWebsites = prefs.getString("blocked_websites", "") ?: ""

        // An empty stored string shows a single placeholder and no cards, matching the count of 0
        // set by updateWebsiteCount.
        if (blockedWebsites.isEmpty()) {
            val emptyText = TextView(requireContext()).apply {
                text = "No blocked websites"
                textSize = 14f
                setTextColor(0xFF757575.toInt())
                gravity = android.view.Gravity.CENTER
                setPadding(16, 32, 16, 32)
            }
            websitesListContainer.addView(emptyText)
            return
        }

        // One card per comma-separated entry, in stored order, e.g. "a.com,b.com" gives two cards.
        val websiteList = blockedWebsites.split(",")
        websiteList.forEach { website ->
            val websiteCard = createWebsiteRow(website)
            websitesListContainer.addView(websiteCard)
        }
    }

    /**
     * Builds a horizontal row with an icon, the site text and a Remove button inside a card. The
     * button captures this exact string, so removal matches the stored entry character for
     * character.
     */
    private fun createWebsiteRow(website: String): View {
        val card = MaterialCardView(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(0, 8, 0, 8) }
            radius = 16f
            cardElevation = 4f
            setCardBackgroundColor(android.graphics.Color.WHITE)
        }

        val cardContent = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            setPadding(16, 16, 16, 16)
            gravity = android.view.Gravity.CENTER_VERTICAL
        }

        val globeIcon = TextView(requireContext()).apply {
            text = "🌐"
            textSize = 32f
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(0, 0, 16, 0) }
        }

        val websiteText = TextView(requireContext()).apply {
            text = website
            textSize = 16f
            setTextColor(0xFF212121.toInt())
            setTypeface(null, android.graphics.Typeface.BOLD)
            // Zero width with weight 1 gives the text all leftover space, which pushes the button
            // to the right edge.
            layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            )
        }

        val removeButton = Button(requireContext()).apply {
            text = "Remove"
            textSize = 14f
            setBackgroundColor(0xFFFF5252.toInt())
            setTextColor(android.graphics.Color.WHITE)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            setPadding(24, 12, 24, 12)
            setOnClickListener { removeWebsite(website) }
        }

        cardContent.addView(globeIcon)
        cardContent.addView(websiteText)
        cardContent.addView(removeButton)
        card.addView(cardContent)

        return card
    }

    private fun updateWebsiteCount() {
        val prefs = requireContext().getSharedPreferences("AppBlockerPrefs", Context.MODE_PRIVATE)
        val blockedWebsites = prefs.getString("blocked_websites", "") ?: ""
        // Mirrors the empty check in addWebsite: "" counts as 0 rather than 1, while "a.com,b.com"
        // counts as 2.
        val count = if (blockedWebsites.isEmpty()) 0 else blockedWebsites.split(",").size
        blockedWebsitesCountText.text = "$count websites blocked"
    }

    // A normalized URL without a dot is treated as invalid
    private fun normalizeUrl(url: String): String = BlockerUtils.normalizeUrl(url).takeIf { it.contains(".") } ?: ""
}
