package com.pribenia.flix

import android.os.Handler
import android.widget.ProgressBar
import android.widget.TextView
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.Normalizer
import java.util.Locale
import kotlin.concurrent.thread
import okhttp3.Request
import org.json.JSONObject

class LoginActivity : LocalizedActivity() {

    internal lateinit var textStatus: TextView
    private lateinit var loadingProgress: ProgressBar
    private lateinit var loadingPercent: TextView
    @Volatile private var emRequisicao = false
    @Volatile private var jaEntrouHome = false
    @Volatile private var macWaitingPollingActive = false
    @Volatile private var macWaitingPollingAttemptId = 0L
    @Volatile private var macRegisteredOnPanel = false
    @Volatile private var panelLookupBusy = false
    private var macAtual: String? = null

    // Id progressivo das tentativas de login. Quando o usuário volta/cancela,
    // qualquer resposta de MAC/login/handler antiga fica ignorada para não travar a próxima entrada.
    @Volatile internal var currentLoginAttemptId = 0L
    @Volatile private var trialAutoLoginRetriesRemaining = 0
    private var trialLoginRetryRunnable: Runnable? = null
    private val trialAutoLoginRetryDelayMs: Long
    private val macWaitingPollingIntervalMs: Long
    private val trialLoginRetryHandler: Handler

    private fun iniciarPollingLiberacaoMac(attemptId: Long) {
        // Only one polling thread runs per attempt. A new attempt id takes over the flags, and the
        // older thread stops at its next check.
        if (macWaitingPollingActive && macWaitingPollingAttemptId == attemptId) return
        macWaitingPollingActive = true
        macWaitingPollingAttemptId = attemptId

        thread(name = "login-mac-poll", priority = 5) {
            try {
                while (deveContinuarPollingLiberacaoMac(attemptId)) {
                    try {
                        Thread.sleep(macWaitingPollingIntervalMs)
                    } catch (_: InterruptedException) {
                        return@thread
                    }
                    // The attempt may have been cancelled during the sleep, so this check runs
                    // again before any network call.
                    if (!deveContinuarPollingLiberacaoMac(attemptId)) return@thread
                    val continuar = executarPollingLiberacaoMac(attemptId)
                    if (!continuar) return@thread
                }
            } finally {
                // Só desativa o polling se ele ainda pertencer a este attempt.
                if (macWaitingPollingAttemptId == attemptId) macWaitingPollingActive = false
            }
        }
    }

    /**
     * Returns true to keep polling and false to stop. Errors and non-2xx responses return true, so
     * polling continues until the attempt is no longer current.
     */
    private fun executarPollingLiberacaoMac(attemptId: Long): Boolean {
        // If the previous lookup is still running, this round is skipped but polling continues.
        if (panelLookupBusy) return true
        panelLookupBusy = true
        return try {
            // The local panel lookup is tried first. The HTTP endpoint is used only when it
            // returns null.
            val macAgent = MacPanelSync.lookupSync(applicationContext, macAtual)
            if (macAgent != null) {
                processarRespostaMacLookup(normalizarLookupDoPainel(macAgent), attemptId, true)
            } else {
                val request = Request.Builder().url(getMacLookupUrl()).get().build()
                getClient().newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        runOnUiThread {
                            // The UI is touched only while this attempt is current and the screen
                            // is alive. A late response from a cancelled attempt changes nothing.
                            if (attemptId == currentLoginAttemptId && !jaEntrouHome && !isFinishing && !isDestroyed) {
                                textStatus.text = "Erro de conexão. Tentando novamente..."
                            }
                        }
                        return true
                    }
                    val body = response.body?.string()?.trim().orEmpty()
                    // A body that cannot be parsed becomes an empty object, so processing sees
                    // blank status and message fields.
                    val json = try {
                        JSONObject(body)
                    } catch (_: Exception) {
                        JSONObject()
                    }
                    processarRespostaMacLookup(json, attemptId, true)
                }
            }
        } catch (error: Exception) {
            runOnUiThread {
                if (attemptId == currentLoginAttemptId && !jaEntrouHome && !isFinishing && !isDestroyed) {
                    textStatus.text = if (isConnectionError(error)) {
                        "Erro de conexão. Tentando novamente..."
                    } else {
                        "Aguardando liberação..."
                    }
                }
            }
            true
        } finally {
            panelLookupBusy = false
        }
    }

    private fun agendarNovaTentativaDoTeste(
        attemptId: Long,
        loginType: String,
        user: String,
        pass: String,
        activationCode: String,
        forcedDnsList: List<String>,
        forcedDns: String,
        forcedNome: String,
        forcedWhatsapp: String,
        forcedVencimento: String,
        forcedRevendedorId: Int?
    ): Boolean {
        // Automatic retries apply only to the "normal" login type. Returning false tells the
        // caller that no retry was scheduled.
        if (loginType != "normal" || trialAutoLoginRetriesRemaining <= 0) return false

        trialAutoLoginRetriesRemaining = (trialAutoLoginRetriesRemaining - 1).coerceAtLeast(0)
        // For example, with 3 retries left the first call leaves 2, which shows "1/3". The clamp
        // keeps the label within 1..3 if the counter started higher.
        val attemptNumber = (3 - trialAutoLoginRetriesRemaining).coerceIn(1, 3)

        runOnUiThread {
            if (attemptId != currentLoginAttemptId || jaEntrouHome || isFinishing || isDestroyed) return@runOnUiThread
            emRequisicao = true
            val mensagemRetry = "Finalizando ativação do teste... tentativa $attemptNumber/3"
            textStatus.text = mensagemRetry
            mostrarLoading(mensagemRetry)
            loadingProgress.progress = 100
            loadingPercent.text = "100%"

            // Any pending retry is removed so that at most one delayed executarLogin is queued.
            trialLoginRetryRunnable?.let { trialLoginRetryHandler.removeCallbacks(it) }
            val runnable = Runnable {
                trialLoginRetryRunnable = null
                if (!jaEntrouHome && !isFinishing && !isDestroyed && attemptId == currentLoginAttemptId) {
                    // The flag set while waiting is cleared just before the login runs again.
                    emRequisicao = false
                    executarLogin(loginType, user, pass, activationCode, forcedDnsList, forcedDns, forcedNome, forcedWhatsapp, forcedVencimento, forcedRevendedorId)
                }
            }
            trialLoginRetryRunnable = runnable
            trialLoginRetryHandler.postDelayed(runnable, trialAutoLoginRetryDelayMs)
        }
        return true
    }

    private fun finalizarTentativaComErro(message: String, attemptId: Long) {
        // Zeroing the counter ends automatic retries for this attempt.
        trialAutoLoginRetriesRemaining = 0
        trialLoginRetryRunnable?.let { trialLoginRetryHandler.removeCallbacks(it) }
        trialLoginRetryRunnable = null

        runOnUiThread {
            if (attemptId != currentLoginAttemptId || jaEntrouHome) return@runOnUiThread
            cancelarPollingLiberacaoMac()
            setAuthUiLoading(false, message)
        }
    }

    /**
     * NFD splits accents into combining marks, which are then stripped, so "Não" becomes "nao".
     * Locale.US avoids locale-specific case rules such as Turkish dotless i.
     */
    private fun textoBusca(valor: String): String {
        return try {
            Normalizer.normalize(valor, Normalizer.Form.NFD)
                .replace(Regex("\\p{Mn}+"), "")
                .lowercase(Locale.US)
        } catch (e: Exception) {
            valor.lowercase(Locale.US)
        }
    }

    private fun deveGerarTesteAutomaticoPorMac(json: JSONObject): Boolean {
        val status = textoBusca(json.optString("status").trim())
        val texto = textoBusca(
            listOf(
                json.optString("message"),
                json.optString("mensagem"),
                json.optString("error")
            ).joinToString(" ")
        )

        val statusLiberadoOuBloqueado = status in setOf("ok", "success", "blocked", "device_blocked", "disabled", "banned", "expired")
        if (statusLiberadoOuBloqueado) return false

        // When the MAC is not known to be registered, any status other than the final ones above
        // triggers a trial.
        if (!macRegisteredOnPanel) return true

        val statusNaoCadastrado = status in setOf("not_found", "not_registered", "missing")
        val mensagemNaoCadastrado = texto.contains("mac") && (
            texto.contains("nao cadastrado") ||
                texto.contains("nao autorizado") ||
                texto.contains("not found") ||
                texto.contains("not registered")
            )
        return statusNaoCadastrado || mensagemNaoCadastrado
    }

    /**
     * Check order matters. An expired status or text wins over a text that mentions "mac". "error"
     * is read only when both message fields are blank.
     */
    private fun inferirMensagemErroLogin(json: JSONObject): String {
        val status = json.optString("status").trim().lowercase(Locale.US)
        val message = json.optString("message").trim().ifBlank { json.optString("mensagem").trim() }
        val error = message.ifBlank { json.optString("error").trim() }.lowercase(Locale.US)

        if (status in setOf("ok", "success")) return ""
        if (status == "not_found") return "MAC não cadastrado no painel"
        if (status == "expired" || error.contains("vencida") || error.contains("expired")) {
            return "Acesso encontrado. Continue com o login."
        }
        if (error.contains("código") || error.contains("codigo")) return "Código de ativação inválido"
        if (error.contains("mac")) return "MAC não autorizado no painel"
        // For the "normal" login type, any unmatched response is reported as invalid credentials.
        if (status in setOf("invalid", "unauthorized", "forbidden", "denied") || currentLoginType() == "normal") {
            return "Usuário ou senha inválidos"
        }
        return "Não foi possível validar seu acesso"
    }

    private fun isConnectionError(error: Exception): Boolean {
        // SocketTimeoutException and ConnectException are already subtypes of
        // InterruptedIOException and SocketException.
        return error is SocketTimeoutException ||
            error is ConnectException ||
            error is UnknownHostException ||
            error is SocketException ||
            error is InterruptedIOException
    }

}
