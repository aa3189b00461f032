package com.example.quickpalmblocker

/**
 * The URL rules shared by WebsitesFragment and AppMonitorService. Blocked websites are stored as
 * normalized hosts, comma-joined under "blocked_websites".
 */
object BlockerUtils {

    /**
     * Reduces an address to its host: "HTTPS://www.YouTube.com/watch?v=1" gives "youtube.com".
     * Returns "" when nothing is left.
     */
    fun normalizeUrl(url: String): String =
        url.trim().lowercase()
            .substringAfter("://")
            .removePrefix("www.")
            .takeWhile { it !in "/?#:" }

    fun parseBlockedList(stored: String): List<String> =
        stored.split(",").map { normalizeUrl(it) }.filter { it.isNotBlank() }

    /** True when the URL's host is a blocked site or one of its subdomains. */
    fun isUrlBlocked(url: String, blockedWebsites: List<String>): Boolean {
        val host = normalizeUrl(url)
        // Without this, an empty host would equal an empty list entry.
        if (host.isEmpty()) return false
        // The "." before the entry keeps "notyoutube.com" from matching "youtube.com".
        return blockedWebsites.any { host == it || host.endsWith(".$it") }
    }
}
