package com.pribenia.flix

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.ImageView
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class LoginActivity : LocalizedActivity() {

    private lateinit var btnLogin: Button

    @Volatile
    internal var currentLoginAttemptId = 0L

    @Volatile
    private var emRequisicao = false

    @Volatile
    private var jaEntrouHome = false

    @Volatile
    private var monitorandoDownload = false

    private var trialLoginRetryRunnable: Runnable? = null

    private val trialLoginRetryHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var pendingPanelServers: List<MultiServerManager.ServerProfile> = emptyList()

    private fun aplicarBrandingDaResposta(json: JSONObject, fallbackOwnerId: Int = 0) {
        try {
            // The owner id comes from the response when positive, otherwise the fallback clamped
            // to 0 or more.
            val donoId = extrairRevendedorIdPainel(json).takeIf { it > 0 } ?: fallbackOwnerId.coerceAtLeast(0)
            val branding = json.optJSONObject("branding")
            val user = json.optJSONObject("user")
            val logoUrl = optStringFrom(
                listOf(branding, user, json),
                "logo_url", "revenda_logo_url"
            ).trim()
            // Falls back to logo_updated_at, then 0; negative values become 0.
            val logoVersion = json.optLong("logo_version",
                json.optLong("logo_updated_at", 0L)).coerceAtLeast(0L)
            val visualChanged = PanelBrandingManager.updateRemoteBranding(
                applicationContext,
                donoId,
                logoUrl,
                logoVersion,
                json.optString("branding_revision")
            )
            // Redraw the logo only when branding changed and the activity is still alive. Errors
            // are swallowed so branding never blocks login.
            if (visualChanged && !isFinishing && !isDestroyed) {
                findViewById<ImageView?>(R.id.logo)?.let { iv ->
                    ajustarLogoResponsiva(iv)
                    PanelBrandingManager.loadLogo(this, iv, force = true)
                }
            }
        } catch (_: Exception) {
        }
    }

    private fun salvarBrandingOwner(revendedorId: Int) {
        try { PanelBrandingManager.switchOwner(applicationContext, revendedorId.coerceAtLeast(0)) } catch (_: Exception) {}
    }

    @Volatile private var trialAutoLoginRetriesRemaining = 0
    @Volatile private var autoTrialDisparado = false

    private fun salvarSessaoEEntrar(
        mac: String,
        user: String,
        pass: String,
        dnsFinal: String,
        dnsList: List<String>,
        nome: String,
        whatsapp: String,
        vencimento: String,
        revendedorId: Int = 0,
        sessionToken: String = ""
    ) {
        // Drop any pending trial auto-login retry so it cannot fire after this login succeeded.
        trialAutoLoginRetriesRemaining = 0
        trialLoginRetryRunnable?.let { trialLoginRetryHandler.removeCallbacks(it) }
        trialLoginRetryRunnable = null

        salvarBrandingOwner(revendedorId)
        cancelarPollingLiberacaoMac()

        cancelarPollingConfiguracaoLogin()

        val loginConnection = XtreamEndpoint.resolve(dnsFinal, user, pass)
        val base = loginConnection.baseUrl
        val resolvedUser = loginConnection.username
        val resolvedPass = loginConnection.password

        val base0 = base
        val u0 = resolvedUser
        val p0 = resolvedPass

        // The resolved base is put first in the input, ahead of the panel's other hosts.
        val dnsFinalNormalized = XtreamEndpoint.normalizeDnsList(listOf(base0) + dnsList)

        val nomeLimpo = nome.trim()
        val whatsappLimpo = sanitizarWhatsapp(whatsapp)

        var prefs = getSharedPreferences("iptv", MODE_PRIVATE)
        val oldHost = prefs.getString("host", "")?.trim().orEmpty()
        val oldUser = prefs.getString("user", "")?.trim().orEmpty()
        val oldNamespace = prefs.getString("active_server_namespace", "")?.trim().orEmpty()
        val cacheReady = prefs.getBoolean("cache_pronto", false)

        // Mesmo servidor/usuário: preserva o banco, a lista M3U e o EPG já salvos.
        val sameSource = oldUser == u0 &&
            XtreamEndpoint.sameAccountBase(oldHost, base0)
        // Reuse needs both the same account and a cache marked ready. A half-finished download for
        // the same account is still wiped.
        val preserveExistingCache = sameSource && cacheReady
        val lastAutoUpdate = prefs.getLong("last_auto_update_success", 0L)
        // The cache counts as fresh for 24 h (86,400,000 ms) after the last successful auto
        // update, not until midnight. It is only checked when the cache is being reused.
        val updateIsToday = preserveExistingCache && lastAutoUpdate > 0L &&
            System.currentTimeMillis() - lastAutoUpdate < 24L * 60L * 60L * 1000L
        val shouldUpdateNow = !updateIsToday

        // Wipe only when an earlier session or cache existed; a first login skips it.
        // resetRuntimeState=false keeps jaEntrouHome, emRequisicao and currentLoginAttemptId, so
        // this attempt stays valid.
        if (!preserveExistingCache && (oldHost.isNotBlank() || oldUser.isNotBlank() || cacheReady)) {
            // Cache não reaproveitável: remove banco/M3U/EPG antigos antes de salvar a nova sessão.
            limparTudoAntesDoLogin(resetRuntimeState = false)
            // Re-read after the wipe so the reads below (server_generation, arquivos_prontos) see
            // the cleared store, not the old session.
            prefs = getSharedPreferences("iptv", MODE_PRIVATE)
        }

        UserDB.getInstance(this).salvar(mac, base0, u0, p0, vencimento, nomeLimpo, whatsappLimpo)
        PanelSessionState.markAuthenticated(this, sessionToken)
        MacPanelSync.clearPendingSnapshot(this)

        // Any change in MAC, host, user or password yields a different hash.
        val deviceHash = md5Compat("$mac|$base0|$u0|$p0")

        AuthSessionManager.saveSession(
            this,
            host = base0,
            user = u0,
            pass = p0,
            dnsListJson = JSONArray(dnsFinalNormalized).toString(),
            nome = nomeLimpo,
            whatsapp = whatsappLimpo,
            vencimento = vencimento
        )

        // Comparing with true treats a missing intent as no switch.
        val switchingServer = intent?.getBooleanExtra("server_switch_relogin", false) == true
        if (pendingPanelServers.isNotEmpty()) {
            // A failure here must not abort the login, so it is swallowed.
            runCatching { MultiServerManager.saveAvailable(applicationContext, pendingPanelServers) }
        }
        val activeServer = runCatching {
            MultiServerManager.markActiveSession(applicationContext, base0, u0, p0)
        }.getOrNull()
        val activeServerKey = intent?.getStringExtra("selected_server_key").orEmpty()
            .ifBlank { activeServer?.key.orEmpty() }
        val activeServerName = intent?.getStringExtra("selected_server_name").orEmpty()
            .ifBlank { activeServer?.name.orEmpty() }
        // A reused cache keeps its old namespace so the saved data stays reachable. Otherwise the
        // intent extra wins, then the active server's namespace, then "default".
        val activeServerNamespace = if (preserveExistingCache && oldNamespace.isNotBlank()) {
            oldNamespace
        } else {
            intent?.getStringExtra("selected_server_namespace").orEmpty()
                .ifBlank { activeServer?.let { MultiServerManager.namespaceFor(it) }.orEmpty() }
                .ifBlank { "default" }
        }
        // Relogin após troca de servidor: estende a proteção da troca e gera uma nova geração.
        if (switchingServer) MultiServerManager.extendServerSwitchGuard(applicationContext)
        // A server switch stamps a fresh generation from the clock, at least 1 so it never equals
        // the default 0. Otherwise the stored value is kept, which reads 0 after the wipe above.
        val generation = if (switchingServer) {
            System.currentTimeMillis().coerceAtLeast(1L)
        } else {
            prefs.getLong("server_generation", 0L)
        }

        prefs.edit()
            .putString("host", base0)
            .putString("user", u0)
            .putString("pass", p0)
            .putString("dns_list", JSONArray(dnsFinalNormalized).toString())
            .putString("device_hash", deviceHash)
            .putBoolean("cache_pronto", preserveExistingCache)
            .putBoolean("download_running", false)
            .putBoolean("arquivos_prontos", preserveExistingCache && prefs.getBoolean("arquivos_prontos", cacheReady))
            .putBoolean("force_reload_home", switchingServer || !preserveExistingCache)
            .putLong("server_generation", generation)
            .putString("active_server_key", activeServerKey)
            .putString("active_server_name", activeServerName)
            .putString("active_server_namespace", activeServerNamespace)
            .putInt("download_percent", 0)
            .putString(
                "download_phase",
                when {
                    switchingServer -> "server_switch"
                    preserveExistingCache -> "done"
                    else -> ""
                }
            )
            .remove("download_error")
            .apply()

        getSharedPreferences("MAC_PANEL_PREFS", MODE_PRIVATE)
            .edit()
            .putString("LOGIN_MODE", "normal")
            .apply()

        // With a local copy, Home opens at once and the download runs behind it. Without one, the
        // loader waits on the download.
        if (preserveExistingCache) {
            if (shouldUpdateNow) {
                // force=true refreshes the existing copy even though it is marked ready.
                iniciarDownloadEmSegundoPlano(preserveExistingCache = true, force = true)
            } else {
                // Mesmo sem baixar a M3U imediatamente, agenda a próxima atualização.
                try { DbAutoUpdateScheduler.ensureScheduled(applicationContext) } catch (_: Exception) {}
            }
            // A cópia local existe: sincroniza os servidores e abre a Home sem esperar o download.
            sincronizarServidoresAposLogin(mac)
            // Guards against opening Home twice when another path already entered it.
            if (!jaEntrouHome) {
                jaEntrouHome = true
                abrirPremiumDepoisDoLogin()
            }
        } else {
            iniciarDownloadEmSegundoPlano(preserveExistingCache = false, force = false)
            sincronizarServidoresAposLogin(mac)
            mostrarLoaderRapidoEEntrarHome()
        }
    }

    private fun focusLogin() {
        // Do not move focus while a login request is in progress.
        if (emRequisicao) return
        btnLogin.isFocusable = true
        btnLogin.isFocusableInTouchMode = true
        btnLogin.requestFocus()
    }

    private fun extrairDnsList(json: JSONObject): List<String> {
        val out = mutableListOf<String>()

        fun addDns(s: String) {
            val raw = s.trim()
            // Values shaped like a JSON object or array are not hosts; skip them.
            if (raw.startsWith("{") || raw.startsWith("[")) return
            val v = XtreamEndpoint.normalizeBase(s)
            // Duplicates after normalization are dropped; the first occurrence keeps its position.
            if (v.isNotBlank() && !out.contains(v)) out.add(v)
        }

        fun collect(obj: JSONObject?) {
            if (obj == null) return

            obj.optJSONArray("dns")?.let { arr ->
                for (i in 0 until arr.length()) addDns(arr.optString(i))
            }

            obj.optJSONArray("dns_list")?.let { arr ->
                for (i in 0 until arr.length()) addDns(arr.optString(i))
            }

            addDns(valorTextoSeguro(obj, "dns_selected"))
            addDns(valorTextoSeguro(obj, "dns_salva"))
            addDns(valorTextoSeguro(obj, "dns_url"))
            addDns(valorTextoSeguro(obj, "base_url"))
            addDns(valorTextoSeguro(obj, "url"))
            addDns(valorTextoSeguro(obj, "dns"))
        }

        // Nested objects are read before the root, so their hosts come first in the list.
        collect(json.optJSONObject("user"))
        collect(json.optJSONObject("usuario"))
        collect(json.optJSONObject("dados"))
        collect(json.optJSONObject("data"))
        collect(json.optJSONObject("account"))
        collect(json.optJSONObject("cliente"))
        collect(json)

        return out
    }

    private fun sanitizarWhatsapp(valor: String): String {
        // Keeps only digits and '+', e.g. "+55 (11) 9999-0000" becomes "+551199990000".
        return valor.replace(Regex("[^0-9+]"), "").trim()
    }

    private fun liberarBotoes() {
        setAuthUiLoading(false)
    }

    private fun pararServicosDeCache() {
        val services = listOf(
            M3UCacheService::class.java,
            M3UIndexForegroundService::class.java,
            M3UIndexService::class.java,
            EPGCacheService::class.java,
            EpgIndexService::class.java,
            ClearAndCacheService::class.java,
            DBCleanService::class.java
        )

        // Stopped one by one so a failing service does not leave the others running.
        for (service in services) {
            try {
                stopService(Intent(this, service))
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Each step has its own try so one failure does not stop the rest of the cleanup.
     */
    private fun limparTudoAntesDoLogin(resetRuntimeState: Boolean = true) {
        try { pararServicosDeCache() } catch (_: Exception) {}
        try { UserDB.getInstance(this).limpar() } catch (_: Exception) {}
        try { IPTVRepo(this).apagarTudo() } catch (_: Exception) {}
        try { CatalogMemoryCache.clear() } catch (_: Exception) {}
        try { AuthSessionManager.clearSession(this, keepMac = true) } catch (_: Exception) {}

        try {
            getSharedPreferences("iptv", MODE_PRIVATE)
                .edit()
                .clear()
                .apply()
        } catch (_: Exception) {}

        try {
            getSharedPreferences("content_access_rules", MODE_PRIVATE)
                .edit()
                .clear()
                .apply()
        } catch (_: Exception) {}

        try {
            getSharedPreferences("continue_sync_state", MODE_PRIVATE)
                .edit()
                .clear()
                .apply()
        } catch (_: Exception) {}

        try { File(filesDir, "lista.m3u").delete() } catch (_: Exception) {}
        try { File(filesDir, "epg.xml").delete() } catch (_: Exception) {}
        try { EPGCacheService.epgDir(this).deleteRecursively() } catch (_: Exception) {}
        try { ContentAccessManager.invalidateCache() } catch (_: Exception) {}

        cancelarPollingLiberacaoMac()
        // Clear the flag so the next download request is not ignored.
        monitorandoDownload = false
        if (resetRuntimeState) {
            emRequisicao = false
            autoTrialDisparado = false
            jaEntrouHome = false
            currentLoginAttemptId = 0L
        }
    }

    private fun iniciarDownloadEmSegundoPlano(
        preserveExistingCache: Boolean = false,
        force: Boolean = false
    ) {
        // Evita iniciar um segundo download enquanto o atual está sendo monitorado.
        if (monitorandoDownload) return

        // Stores whether the start was accepted; if not, a later call may try again.
        monitorandoDownload = M3UCacheService.requestStart(this, force, preserveExistingCache) { intent: Intent ->
            intent.putExtra("preserve_existing_cache", preserveExistingCache)
        }
    }

    private fun mostrarLoaderRapidoEEntrarHome() {
        if (jaEntrouHome) return

        cancelarPollingLiberacaoMac()
        cancelarPollingConfiguracaoLogin()
        jaEntrouHome = true
        iniciarFluxoSplashDentroDoLogin()
    }

}
