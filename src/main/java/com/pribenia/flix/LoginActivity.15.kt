package com.pribenia.flix

import android.os.Build
import android.provider.Settings
import android.widget.TextView
import java.util.Locale
import okhttp3.FormBody
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Logs in either through a panel request or directly against an Xtream server, and guards late UI
 * work with an attempt id.
 */
class LoginActivity : LocalizedActivity() {

    /**
     * Tries every server candidate with every account and returns the first that authenticates and
     * is not expired. Returns null when there are no candidates, no accounts, or no combination
     * passes.
     */
    private fun validarXtreamDireto(
        json: JSONObject?,
        userInformado: String,
        passInformado: String,
        forcedDns: String?,
        forcedDnsList: List<String>?
    ): DirectXtreamAccess? {
        // The insertion-ordered set sets priority: forced values, then the splash prefill, panel
        // data, server_info, stored servers and saved credentials. A duplicate keeps its first,
        // higher-priority position.
        val dnsCandidates = linkedSetOf<String>()

        fun addDns(value: String?) {
            val raw = value.orEmpty().trim()
            if (raw.isBlank()) return
            val normalized = XtreamEndpoint.normalizeBase(raw)
            if (normalized.isNotBlank()) dnsCandidates.add(normalized)
        }

        fun addAccount(target: MutableSet<Pair<String, String>>, user: String?, pass: String?) {
            val cleanUser = user.orEmpty().trim()
            val cleanPass = pass.orEmpty().trim()
            if (cleanUser.isNotBlank() && cleanPass.isNotBlank()) target.add(cleanUser to cleanPass)
        }

        addDns(forcedDns)
        (forcedDnsList ?: emptyList()).forEach { addDns(it) }
        addDns(intent?.getStringExtra("prefill_dns"))

        // If building panel credentials fails, an empty object is used so the other sources still
        // apply.
        val panelCreds = try {
            if (json != null) montarCredenciaisPainel(json) else JSONObject()
        } catch (e: Exception) {
            JSONObject()
        }
        addDns(panelCreds.optString("dns"))
        val panelDnsList = panelCreds.optJSONArray("dns_list") ?: JSONArray()
        for (i in 0 until panelDnsList.length()) {
            addDns(panelDnsList.optString(i))
        }

        if (json != null) {
            try {
                extrairDnsList(json).forEach { addDns(it) }
            } catch (e: Exception) {
            }

            val serverInfo = json.optJSONObject("server_info")
                ?: json.optJSONObject("data")?.optJSONObject("server_info")
                ?: json.optJSONObject("result")?.optJSONObject("server_info")
            if (serverInfo != null) {
                // Rebuild a base URL from the Xtream server_info block, omitting default ports
                val protocol = serverInfo.optString("server_protocol", "http").trim().lowercase(Locale.US).takeIf { it == "http" || it == "https" } ?: "http"
                val rawHost = (serverInfo.optString("url").ifBlank { serverInfo.optString("host") }).trim()
                val port = serverInfo.optString(if (protocol == "https") "https_port" else "port").trim().toIntOrNull()
                if (rawHost.isNotBlank()) {
                    val host = rawHost.removePrefix("http://").removePrefix("https://").trimEnd('/').substringBefore('/').replace(Regex(":\\d+$"), "")
                    val omitPort = (protocol == "http" && port == 80) || (protocol == "https" && port == 443)
                    addDns(buildString { append(protocol).append("://").append(host); if (port != null && port in 1..65535 && !omitPort) append(':').append(port) })
                }
            }
        }

        pendingPanelServers.forEach { addDns(it.dns) }
        // Stored server lookups are best effort, and a failure only leaves their entries out.
        try {
            MultiServerManager.getSelected(applicationContext)?.let { addDns(it.dns) }
            MultiServerManager.getServers(applicationContext).forEach { addDns(it.dns) }
        } catch (e: Exception) {
        }

        val saved = try {
            AuthSessionManager.getSavedCredentials(applicationContext)
        } catch (e: Exception) {
            null
        }
        addDns(saved?.dns)
        saved?.dnsList?.forEach { addDns(it) }

        if (dnsCandidates.isEmpty()) return null

        val accounts = linkedSetOf<Pair<String, String>>()
        addAccount(accounts, userInformado, passInformado)
        addAccount(accounts, panelCreds.optString("username"), panelCreds.optString("password"))
        val userInfo = json?.optJSONObject("user_info")
            ?: json?.optJSONObject("data")?.optJSONObject("user_info")
            ?: json?.optJSONObject("result")?.optJSONObject("user_info")
        addAccount(accounts, userInfo?.optString("username"), userInfo?.optString("password"))
        addAccount(accounts, saved?.username, saved?.password)
        if (accounts.isEmpty()) return null

        // Each server is tried with all accounts before moving to the next server. A thrown
        // validation or an incomplete endpoint is skipped, not fatal.
        for (dns in dnsCandidates) {
            for ((user, pass) in accounts) {
                val endpoint = XtreamEndpoint.resolve(dns, user, pass)
                if (!endpoint.isComplete) continue
                val validation = try {
                    AuthSessionManager.validateWithPlayerApi(applicationContext, endpoint.baseUrl, endpoint.username, endpoint.password)
                } catch (e: Exception) {
                    continue
                }
                if (!validation.isAuthenticated || validation.isExpired) continue

                // The server-resolved address takes precedence over the tried base URL, and both
                // are placed ahead of the other candidates in dnsList.
                val dnsFinal = validation.resolvedDns.ifBlank { endpoint.baseUrl }
                return DirectXtreamAccess(
                    dns = dnsFinal,
                    username = endpoint.username,
                    password = endpoint.password,
                    dnsList = XtreamEndpoint.normalizeDnsList(listOf(dnsFinal, endpoint.baseUrl) + dnsCandidates.toList()),
                    expirationText = validation.expirationText
                )
            }
        }
        return null
    }

    private fun entrarComXtreamValidadaDiretamente(
        access: DirectXtreamAccess,
        json: JSONObject?,
        attemptId: Long,
        forcedNome: String?,
        forcedWhatsapp: String?,
        forcedVencimento: String?,
        forcedRevendedorId: Int?
    ) {
        runOnUiThread {
            // Work from a superseded attempt, from after Home was entered, or from a closing
            // activity is dropped.
            if (attemptId != currentLoginAttemptId || jaEntrouHome || isFinishing || isDestroyed) return@runOnUiThread
            val resposta = json ?: JSONObject()
            val panelCreds = try {
                montarCredenciaisPainel(resposta)
            } catch (e: Exception) {
                JSONObject()
            }
            // A missing id, or a negative one, becomes 0.
            val revendedorId = (forcedRevendedorId ?: panelCreds.optInt("revendedor_id", resposta.optInt("revendedor_id", 0))).coerceAtLeast(0)

            aplicarBrandingDaResposta(resposta, revendedorId)
            textStatus.text = "Xtream validada. Preparando catálogo..."

            // A forced value wins only when non-blank. Otherwise the panel credentials are used,
            // then the raw response.
            salvarSessaoEEntrar(
                mac = macAtual,
                user = access.username,
                pass = access.password,
                dnsFinal = access.dns,
                dnsList = access.dnsList,
                nome = forcedNome?.takeIf { it.isNotBlank() } ?: panelCreds.optString("nome").ifBlank { resposta.optString("nome_cliente") },
                whatsapp = forcedWhatsapp?.takeIf { it.isNotBlank() } ?: sanitizarWhatsapp(panelCreds.optString("whatsapp").ifBlank { resposta.optString("whatsapp") }),
                vencimento = forcedVencimento?.takeIf { it.isNotBlank() } ?: panelCreds.optString("vencimento").ifBlank { access.expirationText },
                revendedorId = revendedorId,
                sessionToken = resposta.optString("session_token")
            )
        }
    }

    @Volatile private var autoLoginDisparado = false
    @Volatile private var jaEntrouHome = false
    @Volatile private var currentLoginAttemptId = 0L

    private lateinit var textStatus: TextView
    private var macAtual: String? = null
    @Volatile private var pendingPanelServers: List<MultiServerManager.ServerProfile> = emptyList()

    private fun buildLoginRequest(
        loginType: String,
        user: String?,
        pass: String?,
        activationCode: String?,
        mac: String,
        dnsSelected: String? = null
    ): Request {
        val cleanDnsSelected = XtreamEndpoint.normalizeBase(dnsSelected)

        val manufacturer = (Build.MANUFACTURER ?: "").trim()
        val model = (Build.MODEL ?: "").trim()
        // Distinct avoids "X X" when the manufacturer and model match. When both are blank,
        // "Android TV" is used.
        val deviceName = listOf(manufacturer, model)
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString(" ")
            .ifBlank { "Android TV" }
        // If the version or ANDROID_ID lookup fails, the field is still sent as an empty string.
        val appVersion = runCatching {
            packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
        }.getOrDefault("")
        val androidId = runCatching {
            Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        }.getOrDefault("")

        val form = FormBody.Builder()
            .add("login_type", loginType)
            .add("mac", mac)
            .add("device_type", panelDeviceType())
            .add("device_name", deviceName)
            .add("device_brand", manufacturer)
            .add("device_model", model)
            .add("android_version", Build.VERSION.RELEASE.orEmpty())
            .add("app_version", appVersion)
            .add("android_id", androidId)

        // Blank optional fields are left out of the form instead of being sent empty.
        if (!user.isNullOrBlank()) {
            form.add("username", user)
        }

        if (!pass.isNullOrBlank()) {
            form.add("password", pass)
        }

        if (!activationCode.isNullOrBlank()) {
            form.add("activation_code", activationCode)
        }

        if (cleanDnsSelected.isNotBlank()) {
            form.add("dns_selected", cleanDnsSelected)
        }

        val body: RequestBody = form.build()

        return Request.Builder()
            .url(getLoginUrl())
            .post(body)
            .build()
    }

    private fun aplicarPrefillSeVeioDaSplash() {
        val rawUser = intent.getStringExtra("prefill_user").orEmpty().trim()
        val rawPass = intent.getStringExtra("prefill_pass").orEmpty().trim()

        // Values that look like JSON objects or arrays are discarded
        val user = if (
            (rawUser.startsWith("{") && rawUser.endsWith("}")) ||
            (rawUser.startsWith("[") && rawUser.endsWith("]"))
        ) "" else rawUser

        val pass = if (
            (rawPass.startsWith("{") && rawPass.endsWith("}")) ||
            (rawPass.startsWith("[") && rawPass.endsWith("]"))
        ) "" else rawPass

        // This resets the flag so a fresh prefill can trigger auto-login again.
        autoLoginDisparado = false

        if (intent.getBooleanExtra("session_expired", false)) {
            textStatus.text = "Faça login para continuar."
        }

        // When prefill data exists, this message replaces the session-expired message set above.
        if (user.isNotBlank() || pass.isNotBlank()) {
            textStatus.text = "Acesso encontrado. Toque em Login para continuar."
        }
    }

}
