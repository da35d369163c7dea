package com.pribenia.flix

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class LoginActivity : LocalizedActivity() {

    private var activeLoginModeFromPanel: String? = null

    @Volatile private var emRequisicao = false

    @Volatile private var jaEntrouHome = false

    @Volatile private var qrcodeEnabledFromPanel = false

    @Volatile private var pendingPanelServers: List<MultiServerManager.ServerProfile>? = null

    private lateinit var rootContent: android.view.View
    private lateinit var normalFieldsContainer: android.widget.LinearLayout
    private lateinit var codeFieldsContainer: android.widget.LinearLayout
    private lateinit var txtSuporteLogin: TextView
    private lateinit var txtMacFooter2: TextView
    private lateinit var imgQrFooter: android.widget.ImageView
    internal lateinit var textStatus: TextView

    private lateinit var btnLogin: Button
    private lateinit var radioNormal: android.widget.RadioButton
    private lateinit var radioCode: android.widget.RadioButton
    private lateinit var radioMac: android.widget.RadioButton

    private fun macHintLabel(): String {
        return "Seu aparelho sera ativado automaticamente."
    }

    private fun atualizarVisibilidadeSuporteLogin() {
        try {
            txtSuporteLogin.visibility = View.GONE
            txtMacFooter2.text = "escaneia o qrcode"
            // Visibility is applied before the early returns below, so the QR box is still hidden
            // when the panel disables it.
            val mostrarQr = qrcodeEnabledFromPanel && shouldShowLoginLeftPanel()
            try {
                findViewById<android.view.View>(R.id.qrSupportBox)?.visibility =
                    if (mostrarQr) View.VISIBLE else View.GONE
            } catch (_: Exception) {}
            txtMacFooter2.visibility = if (mostrarQr) View.VISIBLE else View.GONE
            imgQrFooter.visibility = if (mostrarQr) View.VISIBLE else View.GONE
            if (!qrcodeEnabledFromPanel) return
            if (isLoginPhoneUi()) return
            try { imgQrFooter.setImageResource(R.drawable.qr_suporte_branco) } catch (_: Exception) {}
            try {
                // The bundled drawable is set first as a placeholder. The background is cleared
                // only when loadQr does not throw; otherwise the drawable is restored.
                StartupImageCache.loadQr(imgQrFooter)
                imgQrFooter.setBackgroundColor(0)
            } catch (_: Exception) {
                try { imgQrFooter.setImageResource(R.drawable.qr_suporte_branco) } catch (_: Exception) {}
            }
        } catch (_: Exception) {}
    }

    private fun atualizarModoLoginUi() {
        manterMacSempreVisivel()
        val type = currentLoginType()
        // MAC mode reuses the normal fields container and hides the code fields.
        if (type == "mac") {
            normalFieldsContainer.visibility = View.VISIBLE
            codeFieldsContainer.visibility = View.GONE
            btnLogin.text = "→   Entrar"
            atualizarVisibilidadeSuporteLogin()
            // The palette is left alone while a request is in flight.
            if (!emRequisicao) applyLoginPalette()
            return
        }
        normalFieldsContainer.visibility = if (type == "normal") View.VISIBLE else View.GONE
        codeFieldsContainer.visibility = if (type == "activation_code") View.VISIBLE else View.GONE
        btnLogin.text = when (type) {
            "mac" -> "→   Entrar"
            "activation_code" -> "ATIVAR CÓDIGO"
            else -> "→   Entrar"
        }
        if (!emRequisicao) applyLoginPalette()
    }

    private fun selectMode(tipo: String) {
        // Any type other than "mac" or "activation_code" falls back to "normal".
        val modeFromPanel = when (tipo) {
            "mac" -> "mac"
            "activation_code" -> "activation_code"
            else -> "normal"
        }
        activeLoginModeFromPanel = modeFromPanel
        when (modeFromPanel) {
            "mac" -> radioMac.isChecked = true
            "activation_code" -> radioCode.isChecked = true
            else -> radioNormal.isChecked = true
        }
        atualizarModoLoginUi()
    }

    private fun valorTextoSeguro(source: JSONObject?, key: String): String {
        if (source == null || !source.has(key) || source.isNull(key)) return ""
        val raw = source.opt(key) ?: return ""
        if (raw is JSONObject || raw is JSONArray) return ""
        val value = raw.toString().trim()
        if (value.isBlank()) return ""
        // Text shaped like a JSON object or array is treated as empty, just like a nested
        // JSONObject or JSONArray.
        if ((value.startsWith("{") && value.endsWith("}")) || (value.startsWith("[") && value.endsWith("]"))) return ""
        // The literal words "null" or "undefined", in any case, count as no value.
        if (value.equals("null", true) || value.equals("undefined", true)) return ""
        return value
    }

    /**
     * The outer loop runs over sources and the inner one over keys, so an earlier source beats an
     * earlier key. Example: user has "login" and the root has "username", so user's "login" is
     * returned.
     */
    private fun optStringFrom(sources: List<JSONObject?>, vararg keys: String): String {
        for (obj in sources) {
            if (obj == null) continue
            for (key in keys) {
                val value = valorTextoSeguro(obj, key)
                if (value.isNotBlank()) return value
            }
        }
        return ""
    }

    private fun extrairRevendedorIdPainel(json: JSONObject): Int {
        val sources = listOf(
            json.optJSONObject("user"),
            json.optJSONObject("usuario"),
            json.optJSONObject("dados"),
            json.optJSONObject("data"),
            json.optJSONObject("account"),
            json.optJSONObject("cliente"),
            json
        )
        for (source in sources) {
            if (source == null) continue
            // Tries revendedor_id, then owner_id, then usuario_id, falling back to 0. Only a
            // positive id is accepted, and the first source that has one wins.
            val id = source.optInt(
                "revendedor_id",
                source.optInt("owner_id", source.optInt("usuario_id", 0))
            )
            if (id > 0) return id
        }
        return 0
    }

    internal fun montarCredenciaisPainel(json: JSONObject): JSONObject {
        val user = json.optJSONObject("user") ?: json.optJSONObject("usuario") ?: JSONObject()
        val dados = json.optJSONObject("dados") ?: json.optJSONObject("data") ?: JSONObject()
        val account = json.optJSONObject("account") ?: json.optJSONObject("cliente") ?: JSONObject()
        val sources = listOf(user, dados, account, json)
        val rawUsername = optStringFrom(sources, "username", "login", "usuario", "user_name", "xtream_user", "user")
        val rawPassword = optStringFrom(sources, "password", "senha", "pass", "xtream_pass")
        val rawDns = optStringFrom(sources, "dns_selected", "dns_salva", "dns_url", "base_url", "url", "dns")
        val connection = XtreamEndpoint.resolve(rawDns, rawUsername, rawPassword)
        val credentialUsername = connection.username
        val credentialPassword = connection.password
        val dns = connection.baseUrl
        val nome = optStringFrom(sources, "nome_cliente", "nome", "name", "cliente")
        val whatsapp = optStringFrom(sources, "whatsapp", "telefone", "phone")
        val vencimento = optStringFrom(sources, "vencimento", "exp_date", "expires_at", "expiration")
        val revendedorId = sources
            .asSequence()
            .filterNotNull()
            .map { source ->
                source.optInt(
                    "revendedor_id",
                    source.optInt("owner_id", source.optInt("usuario_id", 0))
                )
            }
            .firstOrNull { it > 0 } ?: 0
        val dnsList = extrairDnsList(json)
        // Puts the resolved DNS at the head of the list unless it is already present anywhere in
        // it.
        if (dns.isNotBlank() && !dnsList.contains(dns)) dnsList.add(0, dns)

        return JSONObject()
            .put("dns", if (dns.isNotBlank()) dns else dnsList.firstOrNull().orEmpty())
            .put("username", credentialUsername)
            .put("password", credentialPassword)
            .put("nome", nome)
            .put("whatsapp", whatsapp)
            .put("vencimento", vencimento)
            .put("revendedor_id", revendedorId)
            .put("owner_id", revendedorId)
            .put("dns_list", JSONArray(dnsList))
    }

    private fun sincronizarServidoresDaResposta(json: JSONObject) {
        // A parse failure counts as no servers. Incomplete profiles are dropped before any count
        // is compared.
        val servers = runCatching { MultiServerManager.parseFromResponse(json) }
            .getOrElse { emptyList() }
            .filter { it.isComplete }
        if (servers.isEmpty()) return
        val declaredCount = sequenceOf(
            json,
            json.optJSONObject("data"),
            json.optJSONObject("result"),
            json.optJSONObject("user"),
            json.optJSONObject("usuario")
        )
            .filterNotNull()
            .mapNotNull { source ->
                val count = source.optInt("servers_count", source.optInt("dns_count", 0))
                count.takeIf { it > 0 }
            }
            .firstOrNull() ?: 0
        val cachedCount = runCatching { MultiServerManager.getServers(applicationContext).size }.getOrDefault(0)
        // Keep the stored list when the response has fewer servers than it declares, or, with no
        // declared count, fewer than the local cache. This stops a partial reply from shrinking
        // the list. Example: 5 cached, 3 returned, no count declared, so nothing is saved.
        if ((declaredCount > 0 && servers.size < declaredCount) || (declaredCount <= 0 && cachedCount > servers.size)) {
            // Resposta com menos servidores do que o declarado ou do que o cache local:
            // mantem a lista local.
            return
        }
        pendingPanelServers = servers
        runCatching { MultiServerManager.saveAvailable(applicationContext, servers) }
    }

    private fun sincronizarServidoresAposLogin(mac: String) {
        // Runs on a daemon thread and swallows every error, so a failed lookup leaves the servers
        // as they were. The switch guard is finished only when the list actually changed.
        thread(start = true, isDaemon = true, name = "login-sync-multiserver") {
            try {
                val result = MacPanelSync.lookupSync(applicationContext, mac) ?: return@thread
                if (result.status == "ok" && result.servers.isNotEmpty()) {
                    val changed = MultiServerManager.syncAvailableFromPanel(applicationContext, result.servers)
                    if (changed) MultiServerManager.finishServerSwitchGuard(applicationContext)
                }
            } catch (_: Throwable) {}
        }
    }

    private fun tentarEntrarComCredenciaisDoPainel(json: JSONObject, sourceLabel: String): Boolean {
        // Blocks a second entry while a request is running or after home was already opened.
        if (jaEntrouHome || emRequisicao) return false
        // Persiste os servidores retornados pelo auth antes de logar.
        sincronizarServidoresDaResposta(json)
        val painel = montarCredenciaisPainel(json)
        val resolvedPanel = XtreamEndpoint.resolve(
            painel.optString("dns"),
            painel.optString("username"),
            painel.optString("password")
        )
        val dns = resolvedPanel.baseUrl
        val user = resolvedPanel.username
        val pass = resolvedPanel.password
        // Returns without cancelling the config polling when the credentials are incomplete, so
        // polling keeps running.
        if (!resolvedPanel.isComplete) return false
        cancelarPollingConfiguracaoLogin()
        val dnsListFinal = mutableListOf<String>()
        val dnsArray = painel.optJSONArray("dns_list") ?: JSONArray()
        for (i in 0 until dnsArray.length()) {
            val candidate = XtreamEndpoint.normalizeBase(dnsArray.optString(i))
            if (candidate.isNotBlank() && !dnsListFinal.contains(candidate)) dnsListFinal.add(candidate)
        }
        // The resolved DNS always ends up first in the list, with no duplicates, after every entry
        // has gone through normalizeBase.
        if (dns.isNotBlank() && !dnsListFinal.contains(dns)) dnsListFinal.add(0, dns)

        val labelStatus = if (sourceLabel == "config") "MAC cadastrado. Entrando..." else "Credenciais encontradas. Entrando..."
        textStatus.text = labelStatus
        mostrarLoading("Preparando catálogo...")
        aplicarBrandingDaResposta(json, painel.optInt("revendedor_id", 0))

        // Libera o estado de requisicao antes de chamar executarLogin().
        emRequisicao = false

        // Deferred to the view's queue, so the activity may be finishing or home may already be
        // open by then. Both are checked again.
        rootContent.post {
            if (isFinishing || isDestroyed || jaEntrouHome) return@post
            executarLogin(
                "normal",
                user,
                pass,
                null,
                dnsListFinal,
                dns,
                painel.optString("nome"),
                painel.optString("whatsapp"),
                painel.optString("vencimento"),
                painel.optInt("revendedor_id", 0)
            )
        }
        return true
    }

}
