package com.pribenia.flix

import android.graphics.Color
import android.os.Handler
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.concurrent.thread
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class LoginActivity : LocalizedActivity() {

    private lateinit var configPollingHandler: Handler
    private lateinit var configPollingRunnable: Runnable
    @Volatile private var configPollingActive = false
    @Volatile private var configPollingBusy = false
    private var configPollingTick = 0
    private val configPollingIntervalMs = 6_000L

    private fun resizeHeight(
        activity: LoginActivity,
        useSecond: Boolean,
        viewId: Int,
        firstDp: Int,
        secondDp: Int
    ) {
        // Missing view or layout params leave the height unchanged without error.
        val view = activity.findViewById<View>(viewId) ?: return
        val params = view.layoutParams ?: return
        params.height = AppAccentManager.dp(activity, if (useSecond) secondDp else firstDp)
        view.layoutParams = params
    }

    private lateinit var rootContent: View
    private lateinit var mainCardsRow: View
    private lateinit var leftPanel: View
    private lateinit var rightPanel: View
    private lateinit var imgQrFooter: ImageView
    private lateinit var txtMacFooter2: TextView
    internal lateinit var textStatus: TextView

    @Volatile private var qrcodeEnabledFromPanel = false

    @Volatile private var emRequisicao = false
    @Volatile private var jaEntrouHome = false
    @Volatile private var initialPanelLookupStarted = false
    @Volatile private var panelLookupBusy = false
    @Volatile private var autoLoginDisparado = false
    @Volatile internal var currentLoginAttemptId = 0L
    private var macAtual: String? = null

    private fun aplicarLayoutQrDoPainel() {
        try {
            val row = mainCardsRow as? LinearLayout
            val rpLp = rightPanel.layoutParams as? LinearLayout.LayoutParams
            val mostrarQrAreaEsquerda = shouldShowLoginLeftPanel()
            leftPanel.visibility = if (mostrarQrAreaEsquerda) View.VISIBLE else View.GONE
            // The QR shows only when the left panel is visible and the panel enabled it.
            val mostrarQr = mostrarQrAreaEsquerda && qrcodeEnabledFromPanel
            try { findViewById<View?>(R.id.qrSupportBox)?.visibility = if (mostrarQr) View.VISIBLE else View.GONE } catch (_: Exception) {}
            txtMacFooter2.visibility = if (mostrarQr) View.VISIBLE else View.GONE
            imgQrFooter.visibility = if (mostrarQr) View.VISIBLE else View.GONE
            if (!mostrarQr) {
                try { imgQrFooter.setImageDrawable(null) } catch (_: Exception) {}
            }
            if (mostrarQr) {
                // The bundled image is set first so something shows while loadQr runs or if it
                // throws.
                try { imgQrFooter.setImageResource(R.drawable.qr_suporte_branco) } catch (_: Exception) {}
                try {
                    StartupImageCache.loadQr(imgQrFooter)
                    imgQrFooter.setBackgroundColor(Color.TRANSPARENT)
                } catch (_: Exception) {
                    try { imgQrFooter.setImageResource(R.drawable.qr_suporte_branco) } catch (_: Exception) {}
                }
            }
            rightPanel.visibility = View.VISIBLE
            if (rpLp != null) {
                val screenWidth = resources.displayMetrics.widthPixels
                val isPhoneUi = isLoginPhoneUi()
                val preferred = if (isPhoneUi) AppAccentManager.dp(this, 420) else AppAccentManager.dp(this, 500)
                val minSize = if (isPhoneUi) AppAccentManager.dp(this, 300) else AppAccentManager.dp(this, 430)
                // Never below minSize. At density 2 on a 720 px phone: preferred 840, min 600,
                // available 648, so width is 648.
                val available = (screenWidth - if (isPhoneUi) AppAccentManager.dp(this, 36) else AppAccentManager.dp(this, 110)).coerceAtLeast(minSize)
                // Wide landscape ignores screen width and uses a fixed 440 dp.
                rpLp.width = if (isLoginWideLandscapeUi()) dpLogin(440) else minOf(preferred, available)
                rpLp.weight = 0f
                rpLp.marginStart = if (isLoginWideLandscapeUi()) dpLogin(40) else 0
                rpLp.marginEnd = 0
                rightPanel.layoutParams = rpLp
            }
            row?.gravity = Gravity.CENTER_VERTICAL
            mainCardsRow.requestLayout()
            forceLoginFotoLayout()
        } catch (_: Exception) {}
    }

    private fun iniciarSincronizacaoAutoritativaInicial() {
        // The flag is set before scheduling, so repeated calls queue one lookup at most.
        if (initialPanelLookupStarted || jaEntrouHome || isFinishing || isDestroyed) return
        initialPanelLookupStarted = true
        rootContent.postDelayed({
            // State is checked again when the delay ends, since it may have changed in the
            // meantime.
            if (!jaEntrouHome && !emRequisicao && !isFinishing && !isDestroyed) {
                consultarMacNoPainel(isUserAction = false)
            }
        }, 180L)
    }

    private fun normalizarLookupDoPainel(result: MacPanelSync.LookupResult): JSONObject {
        val json = try {
            // Puts below go into a freshly parsed object; a missing or unparsable raw value starts
            // from an empty one.
            result.raw?.let { JSONObject(it.toString()) } ?: JSONObject()
        } catch (_: Exception) {
            JSONObject()
        }
        val hasServers = result.servers.any { it.isComplete() }
        // The single-endpoint credentials are only checked when no complete server profile exists
        val hasFallback = !hasServers && XtreamEndpoint.resolve(result.dns, result.username, result.password).isComplete()
        // A non-blank status from the result always wins; only a blank one is derived here.
        val resolvedStatus = result.status.ifBlank {
            when {
                hasServers || hasFallback -> "ok"
                result.macPending -> "waiting"
                else -> ""
            }
        }
        json.put("status", resolvedStatus)
        // Any "ok" status counts as registered, even when the result says otherwise.
        json.put("mac_registered", result.macRegistered || resolvedStatus == "ok")
        json.put("mac_pending", result.macPending)
        json.put("mac_has_credentials", result.macHasCredentials || hasServers || hasFallback)
        json.put("access_ready", hasServers || hasFallback)
        json.put("force_login", result.forceLogin)
        json.put("logout", result.logout)
        json.put("reason", result.reason)
        json.put("message", result.message)
        json.put("dns", result.dns)
        json.put("username", result.username)
        json.put("password", result.password)
        json.put("vencimento", result.vencimento)
        json.put("nome_cliente", result.nome)
        json.put("whatsapp", result.whatsapp)
        json.put("revendedor_id", result.revendedorId)
        json.put("blocked", result.blocked)
        json.put("block_reason", result.blockReason)
        json.put("block_message", result.blockMessage)
        json.put("dns_list", JSONArray(result.dnsList))
        if (result.servers.isNotEmpty()) {
            json.put("servers", JSONArray().apply {
                // Only complete server profiles are listed, while "servers" is written only when
                // any were received.
                result.servers.filter { it.isComplete() }.forEach { server ->
                    put(JSONObject().apply {
                        put("key", server.key)
                        put("name", server.name)
                        put("dns", server.dns)
                        put("username", server.username)
                        put("password", server.password)
                        put("primary", server.primary)
                        put("updated_at", server.updatedAt)
                    })
                }
            })
            // Never below the number of servers received, incomplete ones included: 3 received
            // with serverCount 0 gives 3.
            json.put("server_count", result.serverCount.coerceAtLeast(result.servers.size))
        }
        return json
    }

    private fun tentarLoginAutomaticoPorMac() {
        if (currentLoginType() != "mac") return
        if (jaEntrouHome || emRequisicao || autoLoginDisparado) return
        // Set before posting so repeated calls don't queue a second lookup.
        autoLoginDisparado = true
        rootContent.post {
            consultarMacNoPainel(isUserAction = false)
        }
    }

    private fun iniciarPollingConfiguracaoLogin() {
        if (configPollingActive) return
        configPollingActive = true
        configPollingTick = 0
        // Removing first keeps a single queued runnable; the first tick runs after one full
        // interval, not at once.
        configPollingHandler.removeCallbacks(configPollingRunnable)
        configPollingHandler.postDelayed(configPollingRunnable, configPollingIntervalMs)
    }

    private fun cancelarPollingConfiguracaoLogin() {
        configPollingActive = false
        // Clearing busy here lets a restarted polling begin its next tick without waiting.
        configPollingBusy = false
        configPollingTick = 0
        configPollingHandler.removeCallbacks(configPollingRunnable)
    }

    private fun consultarMacNoPainel(isUserAction: Boolean) {
        // Precedence makes this "emRequisicao && isUserAction", so a request in flight blocks only
        // user-started lookups; background lookups still run.
        if (jaEntrouHome || panelLookupBusy || emRequisicao && isUserAction) return
        panelLookupBusy = true
        // Each call overwrites currentLoginAttemptId, and its result carries the id of the call
        // that started it.
        val attemptId = SystemClock.elapsedRealtime()
        currentLoginAttemptId = attemptId
        cancelarPollingLiberacaoMac()
        if (isUserAction) setAuthUiLoading(true, "Entrando...") else {
            textStatus.text = "Consultando acesso em segundo plano..."
            aplicarVisibilidadePorModo()
        }

        thread(name = "login-mac-lookup", priority = Thread.NORM_PRIORITY) {
            try {
                // A panel sync result wins and skips the HTTP request; the finally block still
                // clears panelLookupBusy.
                MacPanelSync.lookupSync(applicationContext, macAtual)?.let { result ->
                    processarRespostaMacLookup(normalizarLookupDoPainel(result), attemptId, false)
                    return@thread
                }
                getClient().newCall(
                    Request.Builder()
                        .url(getMacLookupUrl())
                        .get()
                        .build()
                ).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        finalizarTentativaComErro("N\u00e3o foi poss\u00edvel consultar o MAC agora", attemptId)
                        return@use
                    }

                    val body = resp.body?.string()?.trim()
                    // An empty or unparsable body becomes an empty object and is still passed on
                    // for processing.
                    val json = try { JSONObject(body ?: "") } catch (_: Exception) { JSONObject() }

                    processarRespostaMacLookup(json, attemptId, false)
                }
            } catch (e: Exception) {
                val msg = if (isConnectionError(e)) "Erro de conex\u00e3o. Verifique sua internet"
                else "N\u00e3o foi poss\u00edvel consultar o MAC agora"
                finalizarTentativaComErro(msg, attemptId)
            } finally {
                // Cleared on every exit path, including errors and the early return, so later
                // lookups are not blocked.
                panelLookupBusy = false
            }
        }
    }

}
