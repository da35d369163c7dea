package com.pribenia.flix

import android.content.Context
import android.provider.Settings
import java.net.NetworkInterface
import java.security.MessageDigest
import java.util.Locale

/** The device MAC that the panel knows this device by, always written aa:bb:cc:dd:ee:ff. */
object DeviceIdentity {

    private const val KEY_MAC = "device_mac"
    /** Values that name no device: unset, Android's hidden-MAC answer, broadcast. */
    private val PLACEHOLDERS = setOf("00:00:00:00:00:00", "02:00:00:00:00:00", "ff:ff:ff:ff:ff:ff")
    private val SEPARATORS = Regex("[:\\-.\\s]")
    private val TWELVE_HEX = Regex("[0-9a-f]{12}")

    /**
     * The wired or Wi-Fi MAC where Android still shows it, else a stable MAC-shaped id made from
     * ANDROID_ID; "" when neither exists. The first value found is kept, so the device keeps its
     * identity when it changes network.
     */
    fun normalizedMac(context: Context): String {
        val prefs = AuthSessionManager.prefs(context)
        prefs.getString(KEY_MAC, null)?.takeIf { it.isNotBlank() }?.let { return it }
        val mac = hardwareMac().ifBlank { macFromAndroidId(context) }
        if (mac.isNotBlank()) prefs.edit().putString(KEY_MAC, mac).apply()
        return mac
    }

    /** "AA-BB-CC-DD-EE-FF", "aabb.ccdd.eeff" or "aabbccddeeff" give "aa:bb:cc:dd:ee:ff"; anything else, or a placeholder, gives "". */
    fun normalizeMac(mac: String): String {
        val hex = mac.trim().replace(SEPARATORS, "").lowercase(Locale.US)
        if (!TWELVE_HEX.matches(hex)) return ""
        return hex.chunked(2).joinToString(":").takeUnless { it in PLACEHOLDERS }.orEmpty()
    }

    private fun hardwareMac(): String = listOf("eth0", "wlan0").firstNotNullOfOrNull { name ->
        val bytes = runCatching { NetworkInterface.getByName(name)?.hardwareAddress }.getOrNull()
        bytes?.takeIf { it.size == 6 }?.let { normalizeMac(hex(it)) }?.takeIf { it.isNotEmpty() }
    }.orEmpty()

    /** Six bytes of SHA-256(ANDROID_ID), marked as a locally administered unicast address. */
    private fun macFromAndroidId(context: Context): String {
        val id = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull().orEmpty().trim()
        if (id.isEmpty()) return ""
        val digest = MessageDigest.getInstance("SHA-256").digest(id.toByteArray(Charsets.UTF_8)).copyOf(6)
        digest[0] = ((digest[0].toInt() and 0xFC) or 0x02).toByte()
        return normalizeMac(hex(digest))
    }

    private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}
