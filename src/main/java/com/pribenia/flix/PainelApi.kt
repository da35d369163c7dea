package com.pribenia.flix

import android.app.Activity
import android.content.Context
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

/** Calls to the panel's users API (VxEndpointRuntime.Api.USERS_PANEL_API), each named by its api_action. */
object PainelApi {

    fun cancelResellerPairingCode(activity: Activity, mac: String, code: String) {
        post(activity, "pairing_cancel", "mac" to mac, "code" to code)
    }

    /** POSTs the action and fields; the panel's JSON answer (whatever its HTTP status), or null when none came. */
    internal fun post(context: Context, action: String, vararg fields: Pair<String, String>): JSONObject? = runCatching {
        val form = FormBody.Builder().add("api_action", action)
        fields.forEach { (name, value) -> form.add(name, value) }
        val request = Request.Builder().url(VxEndpointRuntime.Api.USERS_PANEL_API).post(form.build()).build()
        NetHttp.client.newCall(request).execute().use { parseObject(it.body?.string().orEmpty()) }
    }.getOrNull()

    /** The JSON object in a body, also when other text surrounds it; null when there is none. */
    internal fun parseObject(body: String): JSONObject? {
        val text = body.trim()
        val start = text.indexOf('{')
        val end = text.lastIndexOf('}')
        if (start < 0 || end <= start) return null
        return runCatching { JSONObject(text.substring(start, end + 1)) }.getOrNull()
    }

    /** The first plain, non-blank value under [keys] in [sources], earlier sources first; null and nested JSON don't count. */
    internal fun firstText(sources: List<JSONObject>, vararg keys: String): String =
        sources.firstNotNullOfOrNull { source ->
            keys.firstNotNullOfOrNull { key ->
                source.optString(key).trim().takeIf { it.isNotEmpty() && !source.isNull(key) && it[0] != '{' && it[0] != '[' }
            }
        }.orEmpty()
}
