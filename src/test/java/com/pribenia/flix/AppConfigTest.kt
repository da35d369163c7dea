/*
 * Robolectric tests of how AppConfig takes the P2P node URL and key from a panel JSON object.
 * applyP2pPanelConfig returns true only when a stored value changed, and a field absent from the
 * object leaves its stored value alone. An invalid value is not ignored; it clears the stored
 * field.
 */
package com.pribenia.flix

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppConfigTest {

    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * A 24-character key is accepted, whereas the five-character short is not.
     */
    private val key = "k".repeat(24)

    @Test
    fun p2pConfigFromThePanel() {
        assertFalse(AppConfig.applyP2pPanelConfig(ctx, JSONObject().put("version", 3)))
        assertFalse(AppConfig.p2pConfigComesFromPanel(ctx))
        assertEquals("", AppConfig.p2pNodeUrl(ctx))

        val url = "http://p2p.example.test:8090"
        assertTrue(AppConfig.applyP2pPanelConfig(ctx, JSONObject().put("p2p_node_url", url).put("p2p_node_key", key)))
        assertTrue(AppConfig.p2pConfigComesFromPanel(ctx))
        assertEquals(url, AppConfig.p2pNodeUrl(ctx))
        assertEquals(key, AppConfig.p2pNodeKey(ctx))
        assertFalse("nothing changed", AppConfig.applyP2pPanelConfig(ctx, JSONObject().put("p2p_node_url", url)))

        // A key alone keeps the URL; a short key or one with spaces is dropped.
        assertTrue(AppConfig.applyP2pPanelConfig(ctx, JSONObject().put("p2p_node_key", "short")))
        assertEquals(url, AppConfig.p2pNodeUrl(ctx))
        assertEquals("", AppConfig.p2pNodeKey(ctx))
        assertTrue(AppConfig.applyP2pPanelConfig(ctx, JSONObject().put("p2p_node_key", key)))
        assertTrue(AppConfig.applyP2pPanelConfig(ctx, JSONObject().put("p2p_node_key", "$key with spaces")))
        assertEquals("", AppConfig.p2pNodeKey(ctx))
    }

    @Test
    fun p2pUrlMustBeABareHttpOrigin() {
        for (bad in listOf("ftp://p2p.example.test", "http://p2p.example.test/path", "p2p.example.test:8090", "")) {
            // Each pass first stores a valid URL, so the bad value must change it: the call
            // returns true and the stored URL becomes empty.
            AppConfig.applyP2pPanelConfig(ctx, JSONObject().put("p2p_node_url", "http://ok.example.test"))
            assertTrue(bad, AppConfig.applyP2pPanelConfig(ctx, JSONObject().put("p2p_node_url", bad)))
            assertEquals(bad, "", AppConfig.p2pNodeUrl(ctx))
        }
        // Surrounding spaces are trimmed, but the letter case and the explicit default port 443
        // stay as written.
        AppConfig.applyP2pPanelConfig(ctx, JSONObject().put("p2p_node_url", "  HTTPS://P2P.example.test:443  "))
        assertEquals("HTTPS://P2P.example.test:443", AppConfig.p2pNodeUrl(ctx))
    }
}
