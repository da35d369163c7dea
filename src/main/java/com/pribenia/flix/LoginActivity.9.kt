package com.pribenia.flix

import android.os.Handler
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class LoginActivity : LocalizedActivity() {

    lateinit var textStatus: TextView
    private lateinit var txtMacStatus: TextView
    private lateinit var inputUser: EditText
    private lateinit var inputPass: EditText

    private val trialLoginRetryHandler = Handler(Looper.getMainLooper())
    private var trialLoginRetryRunnable: Runnable? = null

    @Volatile var currentLoginAttemptId: Long = 0L
    @Volatile private var jaEntrouHome = false
    @Volatile private var emRequisicao = false
    @Volatile private var autoLoginDisparado = false
    @Volatile private var autoTrialDisparado = false
    @Volatile private var suppressPanelAutoLoginForExpiredSession = false
    @Volatile private var macHasCredentialsOnPanel = false
    @Volatile private var macRegisteredOnPanel = false
    @Volatile private var trialActivationCountdownActive = false
    @Volatile private var trialAutoLoginRetriesRemaining = 0

    // Returns true while the MAC is still waiting for release on the panel (polling should continue).
    fun processarRespostaMacLookup(
        json: JSONObject,
        attemptId: Long,
        veioDoPolling: Boolean
    ): Boolean {
        val status = json.optString("status").trim().lowercase(Locale.US)
        // The message comes from "message", then "mensagem", then "error", whichever is first
        // non-blank.
        val message = json.optString("message").trim().ifBlank {
            json.optString("mensagem").trim()
        }.ifBlank {
            json.optString("error").trim()
        }
        val accessReady = json.optBoolean("access_ready", false)
        // "claimed" and "completed" count as success only with access_ready; "ok" and "success"
        // succeed on their own.
        val okFlag = status == "ok" || status == "success" ||
            ((status == "claimed" || status == "completed") && accessReady)
        // When the flags are absent, mac_pending falls back to status "waiting" and
        // mac_has_credentials falls back to access_ready.
        val macPending = json.optBoolean("mac_pending", status == "waiting")
        val macHasCredentials = json.optBoolean("mac_has_credentials", accessReady)
        macRegisteredOnPanel = json.optBoolean("mac_registered",
            status == "waiting" || status == "ok" || status == "success")
        macHasCredentialsOnPanel = macHasCredentials

        // Still pending unless okFlag is set: "waiting", a mac_pending flag, or no credentials yet
        // (except "invalid" or "expired") keeps the caller polling by returning true.
        if (!okFlag && (status == "waiting" || macPending || (!macHasCredentials && status != "invalid" && status != "expired"))) {
            val shouldAutoGenerateTrial = json.optBoolean("can_auto_trial", false) &&
                !autoTrialDisparado &&
                !trialActivationCountdownActive

            if (shouldAutoGenerateTrial) {
                runOnUiThread {
                    // A newer attempt bumps currentLoginAttemptId, so results from a superseded
                    // lookup are dropped here instead of overwriting the current UI.
                    if (attemptId != currentLoginAttemptId || isFinishing || isDestroyed || jaEntrouHome) {
                        return@runOnUiThread
                    }
                    // Set on the UI thread after the guard, so the automatic trial starts at most
                    // once even if several lookups report can_auto_trial.
                    autoTrialDisparado = true
                    textStatus.text = "Gerando teste automático..."
                    abrirBridgeTesteAutomaticoMac()
                }
                return true
            }

            runOnUiThread {
                if (attemptId != currentLoginAttemptId || isFinishing || isDestroyed || jaEntrouHome) return@runOnUiThread
                emRequisicao = false
                esconderLoading()
                val waitingMessage = if (message.isNotEmpty()) {
                    message
                } else if (macRegisteredOnPanel) {
                    "Aguardando DNS, usuário e senha no painel."
                } else {
                    "MAC enviado ao painel. Aguarde ativação."
                }
                textStatus.text = waitingMessage
                txtMacStatus.text = ""
                // Polling responses skip this, so a running poll is not restarted on every tick.
                if (!veioDoPolling) aplicarVisibilidadePorModo()
                if (!veioDoPolling) iniciarPollingLiberacaoMac(attemptId)
            }
            return true
        }

        // Every branch below is terminal or hands off to login, so release polling stops before
        // any outcome is shown.
        cancelarPollingLiberacaoMac()

        val blockReason = json.optString("block_reason").trim().lowercase(Locale.US)
        val isExpired = status == "expired" || blockReason == "expired"
        if (isExpired) {
            runOnUiThread {
                if (attemptId != currentLoginAttemptId || isFinishing || isDestroyed) return@runOnUiThread
                suppressPanelAutoLoginForExpiredSession = true
                cancelarPollingLiberacaoMac()
                cancelarPollingConfiguracaoLogin()
                autoLoginDisparado = false
                setAuthUiLoading(false, message.ifBlank {
                    "Conta vencida. Digite outro usuário e senha para continuar."
                })
                try {
                    selectMode("normal")
                    inputUser.requestFocus()
                    inputUser.setSelection(inputUser.text?.length ?: 0)
                } catch (_: Exception) {
                }
            }
            return false
        }

        val bloqueado = json.optBoolean("blocked", false) ||
            blockReason == "tv_blocked" ||
            blockReason == "inactive" ||
            status == "blocked" ||
            status == "device_blocked" ||
            status == "disabled" ||
            status == "banned"
        if (bloqueado) {
            runOnUiThread {
                if (attemptId != currentLoginAttemptId || isFinishing || isDestroyed) return@runOnUiThread
                MacPanelSync.forcarBloqueio(this, message.ifEmpty { "Acesso bloqueado pelo painel." }, json)
            }
            return false
        }

        // Checked after the block rules, so a blocked response with status "invalid" still goes
        // through forcarBloqueio.
        when (status) {
            "denied", "unauthorized", "forbidden", "invalid" -> {
                finalizarTentativaComErro(message.ifEmpty { "Usuário, senha ou DNS inválidos." }, attemptId)
                return false
            }
        }

        if (!okFlag) {
            finalizarTentativaComErro(message.ifEmpty { "MAC enviado ao painel. Aguarde ativação." }, attemptId)
            return false
        }

        sincronizarServidoresDaResposta(json)
        val panelCredentials = montarCredenciaisPainel(json)
        val dnsList = ArrayList<String>()
        val dnsArray = panelCredentials.optJSONArray("dns_list") ?: JSONArray()
        // Hosts are normalized before the duplicate check, so two spellings of one base keep only
        // the first, and blank entries are dropped.
        for (i in 0 until dnsArray.length()) {
            val host = XtreamEndpoint.normalizeBase(dnsArray.optString(i))
            if (host.isNotBlank() && !dnsList.contains(host)) dnsList.add(host)
        }
        val dns = XtreamEndpoint.normalizeBase(panelCredentials.optString("dns"))
        val username = panelCredentials.optString("username").trim()
        val password = panelCredentials.optString("password").trim()

        // A success with missing DNS, user or password still counts as waiting and returns true so
        // polling continues.
        if (dns.isBlank() || username.isBlank() || password.isBlank()) {
            runOnUiThread {
                if (attemptId != currentLoginAttemptId || isFinishing || isDestroyed || jaEntrouHome) return@runOnUiThread
                emRequisicao = false
                esconderLoading()
                textStatus.text = "Aguardando DNS, usuário e senha no painel."
                if (!veioDoPolling) iniciarPollingLiberacaoMac(attemptId)
            }
            return true
        }

        runOnUiThread {
            if (attemptId != currentLoginAttemptId || isFinishing || isDestroyed || jaEntrouHome) return@runOnUiThread
            textStatus.text = "Credenciais validadas. Entrando..."
            mostrarLoading("Preparando catálogo...")
            aplicarBrandingDaResposta(json, panelCredentials.optInt("revendedor_id", 0))
            emRequisicao = false
            executarLogin(
                "normal",
                username,
                password,
                activationCode = null,
                forcedDnsList = dnsList,
                forcedDns = dns,
                forcedNome = panelCredentials.optString("nome"),
                forcedWhatsapp = panelCredentials.optString("whatsapp"),
                forcedVencimento = panelCredentials.optString("vencimento"),
                forcedRevendedorId = panelCredentials.optInt("revendedor_id", 0)
            )
        }
        // The login has been dispatched, so polling is no longer needed.
        return false
    }

    /**
     * Typed credentials take over: pending trial login retries are cancelled and panel auto-login
     * is suppressed before logging in.
     */
    private fun executarLoginNormal() {
        trialAutoLoginRetriesRemaining = 0
        trialLoginRetryRunnable?.let { trialLoginRetryHandler.removeCallbacks(it) }
        trialLoginRetryRunnable = null
        suppressPanelAutoLoginForExpiredSession = true
        autoLoginDisparado = false
        cancelarPollingConfiguracaoLogin()
        val u = inputUser.text.toString().trim()
        val p = inputPass.text.toString().trim()
        executarLogin("normal", u, p, null, null, null, null, null, null)
    }

    private fun executarLoginMac() {
        consultarMacNoPainel(true)
    }

}
