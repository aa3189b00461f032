/*
 * Pins the host rules of BlockerUtils: every address form reduces to its bare host, stored lists
 * drop empty entries, and blocking matches the exact host or a dot-separated subdomain only.
 */
package com.example.quickpalmblocker

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BlockerUtilsTest {

    @Test
    fun normalizesAddressesToTheirHost() {
        for (url in listOf("HTTPS://www.YouTube.com/watch?v=1", " youtube.com ", "http://youtube.com:8080", "youtube.com?q=1", "www.youtube.com#top")) {
            assertEquals(url, "youtube.com", BlockerUtils.normalizeUrl(url))
        }
        assertEquals("m.youtube.com", BlockerUtils.normalizeUrl("m.youtube.com/feed"))
        // A scheme with no host leaves an empty string.
        assertEquals("", BlockerUtils.normalizeUrl("https:///path"))
        assertEquals(listOf("a.com", "b.org"), BlockerUtils.parseBlockedList("a.com,,WWW.B.org/x, "))
    }

    @Test
    fun matchesHostAndSubdomainsOnly() {
        val blocked = listOf("youtube.com")
        assertTrue(BlockerUtils.isUrlBlocked("https://youtube.com/x", blocked))
        assertTrue(BlockerUtils.isUrlBlocked("m.youtube.com", blocked))
        assertFalse(BlockerUtils.isUrlBlocked("notyoutube.com", blocked))
        // The blocked name as a prefix or inside a longer host does not count; only a suffix that
        // follows a dot does.
        assertFalse(BlockerUtils.isUrlBlocked("youtube.com.evil.net", blocked))
        assertFalse(BlockerUtils.isUrlBlocked("", blocked))
        // An empty host returns false before any matching, so even an empty entry blocks nothing.
        assertFalse(BlockerUtils.isUrlBlocked("", listOf("")))
    }
}
