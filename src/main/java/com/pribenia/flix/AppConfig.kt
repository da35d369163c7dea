/*
 * Supplies app-wide settings from three sources: two JSON asset files read once and memoized, a
 * native library whose functions return strings, and a private SharedPreferences store holding a
 * P2P node URL and key pushed from a panel. Native strings are trimmed and accepted only after a
 * length, character-set or FNV-1a checksum test, otherwise a JSON key or a built-in default is
 * used. The P2P getters return stored values only after applyP2pPanelConfig has set the
 * remote-available flag, and URL and key pass through the normalizers on both write and read, so
 * callers get a valid value or an empty string.
 */
package com.pribenia.flix

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import org.json.JSONObject

object AppConfig {
    private const val FILE_NAME = "config.json"
    private const val APP_FILE_NAME = "app.json"
    private const val P2P_PREFS = "panel_p2p_config_v2"
    private const val P2P_REMOTE_AVAILABLE = "remote_available"
    private const val P2P_REMOTE_URL = "p2p_node_url"
    private const val P2P_REMOTE_KEY = "p2p_node_key"
    private const val P2P_REMOTE_VERSION = "version"
    private const val P2P_REMOTE_UPDATED_AT = "updated_at"

    init {
        // runCatching keeps a missing library from failing object initialisation; each native call
        // is also wrapped in runCatching, so a failed link yields an empty string instead of a
        // crash.
        runCatching { System.loadLibrary("native_retro_bridge") }
    }

    /**
     * Volatile makes the unlocked fast-path read in json() see a value published under the lock by
     * another thread.
     */
    @Volatile
    private var cached: JSONObject? = null

    @Volatile
    private var cachedApp: JSONObject? = null

    private fun json(context: Context): JSONObject {
        return cached ?: synchronized(this) {
            // Double-checked: a second thread waiting on the lock finds the value already cached.
            // A missing or malformed asset caches an empty JSONObject, so the read is never
            // retried and optString lookups return "".
            cached ?: try {
                val raw = context.applicationContext.assets.open(FILE_NAME).bufferedReader().use { it.readText() }
                JSONObject(raw)
            } catch (_: Exception) {
                JSONObject()
            }.also { cached = it }
        }
    }

    private fun appJson(context: Context): JSONObject {
        // Same scheme for app.json, sharing the object's monitor with json().
        return cachedApp ?: synchronized(this) {
            cachedApp ?: try {
                val raw = context.applicationContext.assets.open(APP_FILE_NAME).bufferedReader().use { it.readText() }
                JSONObject(raw)
            } catch (_: Exception) {
                JSONObject()
            }.also { cachedApp = it }
        }
    }

    private external fun nDeveloperLabel(): String
    private external fun nPanelBridgeId(): String
    private external fun nFootballToken(): String
    private external fun nGamesApiVxEndpointRuntime(): String
    private external fun nRetroThemeSeed(): String

    private fun nativeFootballToken(): String {
        return runCatching { nFootballToken().trim() }.getOrDefault("")
    }

    private fun nativeGamesApiVxEndpointRuntime(): String {
        return runCatching {
            nGamesApiVxEndpointRuntime()
                .trim()
                .trimEnd(*charArrayOf())
        }.getOrDefault("")
    }

    // FNV-1a hash over the UTF-8 bytes.
    private fun developerLabelChecksum(value: String): Int {
        // FNV-1a offset basis; Int multiplication wraps modulo 2^32, which the hash relies on. For
        // "a" (0x61): 0x811C9DC5 xor 0x61 = 0x811C9DA4, times 0x01000193 gives 0xE40C292C.
        var hash = 0x811C9DC5.toInt()
        value.toByteArray(Charsets.UTF_8).forEach { byte ->
            hash = hash xor (byte.toInt() and 0xFF)
            hash *= 0x01000193
        }
        return hash
    }

    // Decodes the XOR-masked fallback label.
    private fun fallbackDeveloperLabel(): String {
        val mask = 0x5A
        val bytes = intArrayOf()
        return buildString(24) {
            for (i in 0 until 24) {
                append((bytes[i] xor mask).toChar())
            }
        }
    }

    @JvmStatic
    fun developerLabel(): String {
        val native = runCatching { nDeveloperLabel().trim() }.getOrDefault("")
        // The native label is used only when it has exactly 24 characters and matches the expected
        // checksum; otherwise the fallback gets the same test, and "" is returned if it fails too.
        if (native.length == 24 && developerLabelChecksum(native) == 937341422) return native
        val fallback = fallbackDeveloperLabel()
        return if (fallback.length == 24 && developerLabelChecksum(fallback) == 937341422) fallback else ""
    }

    // Decodes the XOR-masked fallback theme seed.
    private fun fallbackRetroThemeSeed(): String {
        val mask = 0x5A
        val bytes = intArrayOf()
        return buildString(27) {
            for (i in 0 until 27) {
                append((bytes[i] xor mask).toChar())
            }
        }
    }

    private fun validatedRetroThemeSeed(): String {
        val native = runCatching { nRetroThemeSeed().trim() }.getOrDefault("")
        val candidate = native.ifBlank { fallbackRetroThemeSeed() }
        // A blank native seed and a non-blank one that fails the checksum both end up as the
        // fallback seed, which is returned without being checked.
        return if (developerLabelChecksum(candidate) == 1107818383) candidate else fallbackRetroThemeSeed()
    }

    @JvmStatic
    fun retroThemeColors(): IntArray {
        val colors = validatedRetroThemeSeed()
            .split(*charArrayOf())
            .mapNotNull { runCatching { Color.parseColor("#${it.trim()}") }.getOrNull() }
        // Only exactly four parsed colours are used; any other count falls back to the fixed dark
        // palette.
        return if (colors.size == 4) {
            colors.toIntArray()
        } else {
            intArrayOf(
                Color.rgb(2, 7, 18),
                Color.rgb(7, 20, 42),
                Color.rgb(19, 6, 31),
                Color.rgb(2, 7, 18)
            )
        }
    }

    @JvmStatic
    fun retroThemeFingerprint(): String {
        // toUInt makes the hash print as unsigned hex, e.g. 0xE40C292C becomes "e40c292c" rather
        // than a negative number.
        return developerLabelChecksum(validatedRetroThemeSeed()).toUInt().toString(16)
    }

    @JvmStatic
    fun developerBrandingFingerprint(): String {
        val label = developerLabel()
        // Yields "brand:<hex>:<length>", so an empty label still produces a fingerprint with
        // length 0.
        return "brand:${developerLabelChecksum(label).toUInt().toString(16)}:${label.length}"
    }

    @JvmStatic
    fun panelBridgeId(): String {
        val native = runCatching { nPanelBridgeId().trim() }.getOrDefault("")
        // Accepted only with 24 to 96 characters, each a letter, digit, underscore or hyphen;
        // anything else gives "".
        return if (native.length in 24..96 && native.all { it.isLetterOrDigit() || it == '_' || it == '-' }) native else ""
    }

    @JvmStatic
    fun appToken(context: Context): String {
        return appJson(context).optString("app_token").trim()
    }

    @JvmStatic
    fun panelApi(context: Context): String {
        return "3"
    }

    @JvmStatic
    fun footballToken(context: Context): String {
        val config = json(context)
        val native = nativeFootballToken()
        // First non-blank wins: native token, then the three JSON keys in order; the final trim
        // also covers values taken from JSON.
        return native
            .ifBlank { config.optString("football_api_token") }
            .ifBlank { config.optString("fut_api_token") }
            .ifBlank { config.optString("token_futebol") }
            .trim()
    }

    @JvmStatic
    fun gamesApiVxEndpointRuntime(context: Context): String {
        return RetroApiSmartCache.BASE_URL
    }

    @JvmStatic
    fun panelSeed(context: Context): String {
        return appJson(context).optString("token_url").trim()
    }

    @JvmStatic
    fun p2pNodeUrl(context: Context): String {
        val prefs = context.applicationContext.getSharedPreferences(P2P_PREFS, Context.MODE_PRIVATE)
        // The stored URL is ignored until the remote-available flag is set, so before any panel
        // push this returns "".
        val remote = if (prefs.getBoolean(P2P_REMOTE_AVAILABLE, false)) prefs.getString(P2P_REMOTE_URL, "") ?: "" else ""
        return normalizeP2pUrl(remote)
    }

    @JvmStatic
    fun p2pNodeKey(context: Context): String {
        val prefs = context.applicationContext.getSharedPreferences(P2P_PREFS, Context.MODE_PRIVATE)
        val remote = if (prefs.getBoolean(P2P_REMOTE_AVAILABLE, false)) prefs.getString(P2P_REMOTE_KEY, "") ?: "" else ""
        return normalizeP2pKey(remote)
    }

    @JvmStatic
    fun applyP2pPanelConfig(context: Context, payload: JSONObject): Boolean {
        // A payload with neither key changes nothing, leaves the flag unset and returns false.
        if (!payload.has("p2p_node_url") && !payload.has("p2p_node_key")) return false
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(P2P_PREFS, Context.MODE_PRIVATE)
        // When the flag is unset, p2pNodeUrl also yields "", so a first push with a valid URL
        // counts as a change.
        val previousUrl = if (prefs.getBoolean(P2P_REMOTE_AVAILABLE, false)) normalizeP2pUrl(prefs.getString(P2P_REMOTE_URL, "") ?: "") else p2pNodeUrl(appContext)
        val previousKey = if (prefs.getBoolean(P2P_REMOTE_AVAILABLE, false)) normalizeP2pKey(prefs.getString(P2P_REMOTE_KEY, "") ?: "") else p2pNodeKey(appContext)
        // A present key with an invalid value normalises to "" and clears the stored value; an
        // absent key keeps the previous one.
        val nextUrl = if (payload.has("p2p_node_url")) normalizeP2pUrl(payload.optString("p2p_node_url", "")) else previousUrl
        val nextKey = if (payload.has("p2p_node_key")) normalizeP2pKey(payload.optString("p2p_node_key", "")) else previousKey
        val nextVersion = payload.optLong("version", 0L)
        // updated_at falls back to p2p_updated_at, then to ""; a missing version is stored as 0.
        val nextUpdatedAt = payload.optString("updated_at", payload.optString("p2p_updated_at", "")).trim()
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the getters see the new values immediately.
        prefs.edit()
            .putBoolean(P2P_REMOTE_AVAILABLE, true)
            .putString(P2P_REMOTE_URL, nextUrl)
            .putString(P2P_REMOTE_KEY, nextKey)
            .putLong(P2P_REMOTE_VERSION, nextVersion)
            .putString(P2P_REMOTE_UPDATED_AT, nextUpdatedAt)
            .apply()
        // True only when the normalised URL or key changed; a new version or timestamp alone
        // returns false.
        return previousUrl != nextUrl || previousKey != nextKey
    }

    @JvmStatic
    fun p2pConfigComesFromPanel(context: Context): Boolean {
        return context.applicationContext
            .getSharedPreferences(P2P_PREFS, Context.MODE_PRIVATE)
            .getBoolean(P2P_REMOTE_AVAILABLE, false)
    }

    private fun normalizeP2pUrl(value: String?): String {
        val clean = (value ?: "").trim().trimEnd(*charArrayOf())
        return if (Regex("^https?://[^/\\s]+$", RegexOption.IGNORE_CASE).matches(clean)) clean else ""
    }

    private fun normalizeP2pKey(value: String?): String {
        val key = (value ?: "").trim()
        // Keys shorter than 24 characters or containing whitespace become "".
        return if (key.length >= 24 && key.none { it.isWhitespace() }) key else ""
    }

    @JvmStatic
    fun gamesApiBaseUrl(context: Context): String {
        return gamesApiVxEndpointRuntime(context)
    }
}
