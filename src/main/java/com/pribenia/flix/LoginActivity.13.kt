package com.pribenia.flix

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView

class LoginActivity : LocalizedActivity() {

    companion object {
        // Tipos de login
        private const val LOGIN_TYPE_NORMAL = "normal"
        private const val LOGIN_TYPE_MAC = "mac"
        private const val LOGIN_TYPE_ACTIVATION_CODE = "activation_code"

    }

    private lateinit var rootContent: View

    private lateinit var inputUser: EditText
    private lateinit var inputPass: EditText
    private lateinit var inputActivationCode: EditText
    private lateinit var btnLogin: Button
    private lateinit var btnTestarGratis: Button
    private lateinit var loadingProgress: ProgressBar
    private lateinit var loadingText: TextView
    private lateinit var loadingPercent: TextView

    private lateinit var radioNormal: RadioButton
    private lateinit var radioMac: RadioButton
    private lateinit var radioCode: RadioButton
    private lateinit var txtMacStatus: TextView

    private var activeLoginModeFromPanel: String? = null
    private var loginPaletteApplied: Boolean = false
    lateinit var textStatus: TextView

    private lateinit var mainCardsRow: View

    private var macAtual: String? = null
    @Volatile private var emRequisicao = false
    @Volatile private var jaEntrouHome = false
    @Volatile var currentLoginAttemptId = 0L
    @Volatile private var macWaitingPollingActive = false
    @Volatile private var macWaitingPollingAttemptId = 0L
    private val trialActivationHandler = android.os.Handler(android.os.Looper.getMainLooper())
    private val trialLoginRetryHandler = android.os.Handler(android.os.Looper.getMainLooper())
    private var trialActivationRunnable: Runnable? = null
    private var trialLoginRetryRunnable: Runnable? = null
    @Volatile private var trialAutoLoginRetriesRemaining = 0
    @Volatile private var trialActivationCountdownActive = false

    private val trialPropagationWaitMs = 30_000L

    private fun aplicarResultadoTeste(result: TrialApiClient.Result, automatico: Boolean) {
        // No-op once the screen is closing or home has already been entered.
        if (isFinishing || isDestroyed || jaEntrouHome) return

        val user = result.username.trim()
        val pass = result.password.trim()
        // Blank credentials cannot log in, so any pending countdown or retry is stopped and the
        // screen is unlocked.
        if (user.isBlank() || pass.isBlank()) {
            cancelarSincronizacaoLoginTeste()
            esconderLoading()
            liberarBotoes()
            textStatus.text = "Teste gerado, mas o painel não devolveu usuário e senha."
            return
        }

        // An earlier countdown keeps its own result, so it is cancelled before the new credentials
        // are filled in.
        cancelarSincronizacaoLoginTeste()

        // Preenche o login NORMAL com o usuário e a senha do teste gerado.
        selectMode(LOGIN_TYPE_NORMAL)
        inputUser.setText(user)
        inputPass.setText(pass)

        // Places the cursor at the end of the text; failures are ignored because they only affect
        // cursor placement.
        try { inputUser.setSelection(inputUser.text.length) } catch (_: Exception) {}
        try { inputPass.setSelection(inputPass.text.length) } catch (_: Exception) {}

        inputUser.error = null
        inputPass.error = null

        if (automatico) {
            // No botão MAC, o teste segue pelo bridge de ativação do próprio app.
            abrirBridgeTesteAutomaticoMac(result)
            return
        }

        // Após gerar um teste manual, espera a propagação no painel e faz login automaticamente.
        iniciarEsperaAtivacaoTesteNoLogin(result)
    }

    private fun abrirBridgeTesteAutomaticoMac(result: TrialApiClient.Result? = null) {
        if (isFinishing || isDestroyed || jaEntrouHome) return

        cancelarPollingConfiguracaoLogin()
        cancelarPollingLiberacaoMac()
        trialActivationCountdownActive = true
        emRequisicao = true

        val intent = Intent(this, VxLauncherBridgeActivity::class.java).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
            )
            putExtra("vx_auto_mac_trial", true)
            putExtra("vx_auto_mac_trial_mac", macAtual)
            // Prefill extras are sent only when a result exists; without one the bridge receives
            // just the MAC trial flag and the MAC.
            if (result != null) {
                putExtra("vx_trial_prefill_ready", true)
                putExtra("vx_trial_user", result.username)
                putExtra("vx_trial_pass", result.password)
                putExtra("vx_trial_dns", result.dns)
                putStringArrayListExtra("vx_trial_dns_list", ArrayList(result.dnsList))
                putExtra("vx_trial_expiration", result.expiration)
            }
        }

        try {
            startActivity(intent)
            // The login screen closes only after the bridge has started.
            finish()
        } catch (e: Exception) {
            // Se o bridge não abrir, espera a ativação do teste na própria tela de login.
            trialActivationCountdownActive = false
            emRequisicao = false
            // Without a result there are no credentials to wait for, so only the busy flags are
            // reset.
            if (result != null) {
                iniciarEsperaAtivacaoTesteNoLogin(result)
            }
        }
    }

    private fun iniciarEsperaAtivacaoTesteNoLogin(result: TrialApiClient.Result) {
        // Stops every other timer and poll so a single countdown drives the screen.
        cancelarSincronizacaoLoginTeste()
        cancelarPollingConfiguracaoLogin()
        cancelarPollingLiberacaoMac()

        trialActivationCountdownActive = true
        emRequisicao = true
        btnLogin.isEnabled = false
        btnTestarGratis.isEnabled = false
        inputUser.isEnabled = false
        inputPass.isEnabled = false
        inputActivationCode.isEnabled = false

        val startedAt = android.os.SystemClock.elapsedRealtime()
        mostrarLoading("Teste criado. Ativando acesso...")
        loadingProgress.progress = 0
        // Matches trialPropagationWaitMs (30 000 ms); the first tick overwrites it.
        loadingPercent.text = "30s"

        val tick = object : Runnable {
            override fun run() {
                // Cancelling clears trialActivationCountdownActive, so a tick already queued exits
                // here without rescheduling.
                if (!trialActivationCountdownActive || isFinishing || isDestroyed || jaEntrouHome) return

                // Clamped so a negative difference can never produce a negative progress value.
                val elapsed = (android.os.SystemClock.elapsedRealtime() - startedAt).coerceAtLeast(0L)
                val remaining = (trialPropagationWaitMs - elapsed).coerceAtLeast(0L)
                // Rounds up to whole seconds, so 29 001 ms left shows 30s and 1 ms left shows 1s;
                // only exactly 0 switches the label to 100%.
                val remainingSeconds = ((remaining + 999L) / 1000L).toInt()
                // Linear share of the wait, e.g. 15 000 ms elapsed of 30 000 gives 50, clamped to
                // 0..100.
                val progress = ((elapsed * 100L) / trialPropagationWaitMs).toInt().coerceIn(0, 100)

                loadingProgress.progress = progress
                loadingPercent.text = if (remainingSeconds > 0) "${remainingSeconds}s" else "100%"
                loadingText.text = if (remainingSeconds > 0) {
                    "Teste criado. Aguardando ativação... ${remainingSeconds}s"
                } else {
                    "Acesso pronto. Entrando automaticamente..."
                }
                textStatus.text = loadingText.text
                noteLoginProgress(progress)

                if (remaining > 0L) {
                    // Re-posts itself every 250 ms until the full trialPropagationWaitMs has
                    // elapsed.
                    trialActivationHandler.postDelayed(this, 250L)
                    return
                }

                // The countdown is over: state is cleared and three automatic login retries are
                // armed before the login runs.
                trialActivationCountdownActive = false
                trialActivationRunnable = null
                trialAutoLoginRetriesRemaining = 3
                emRequisicao = false

                // An ordered set keeps result.dns first and drops duplicates from dnsList; blank
                // entries are skipped, and an empty set passes a null list.
                val dnsCandidates = linkedSetOf<String>()
                result.dns?.takeIf { it.isNotBlank() }?.let { dnsCandidates.add(it) }
                result.dnsList.filter { it.isNotBlank() }.forEach { dnsCandidates.add(it) }

                executarLogin(
                    loginType = LOGIN_TYPE_NORMAL,
                    user = result.username,
                    pass = result.password,
                    activationCode = null,
                    forcedDnsList = dnsCandidates.toList().takeIf { it.isNotEmpty() },
                    forcedDns = result.dns?.takeIf { it.isNotBlank() } ?: dnsCandidates.firstOrNull(),
                    forcedNome = null,
                    forcedWhatsapp = null,
                    forcedVencimento = result.expiration?.takeIf { it.isNotBlank() },
                    forcedRevendedorId = null
                )
            }
        }

        trialActivationRunnable = tick
        // The first tick runs immediately, and later ticks schedule themselves.
        trialActivationHandler.post(tick)
    }

    private fun cancelarSincronizacaoLoginTeste() {
        trialActivationRunnable?.let { trialActivationHandler.removeCallbacks(it) }
        trialActivationRunnable = null
        trialActivationCountdownActive = false
        trialLoginRetryRunnable?.let { trialLoginRetryHandler.removeCallbacks(it) }
        trialLoginRetryRunnable = null
    }

    fun setAuthUiLoading(loading: Boolean, message: String? = null) {
        emRequisicao = loading
        btnLogin.isEnabled = !loading
        aplicarVisibilidadeBotaoTeste(loading)
        inputUser.isEnabled = !loading
        inputPass.isEnabled = !loading
        inputActivationCode.isEnabled = !loading
        // Segurança: durante o preloading não deixa o usuário trocar o tipo de acesso.
        radioNormal.isEnabled = !loading && activeLoginModeFromPanel == LOGIN_TYPE_NORMAL
        radioMac.isEnabled = !loading && activeLoginModeFromPanel == LOGIN_TYPE_MAC
        radioCode.isEnabled = !loading && activeLoginModeFromPanel == LOGIN_TYPE_ACTIVATION_CODE

        if (!loginPaletteApplied) applyLoginPalette()

        // A blank message leaves the current status, and an identical one is not reassigned.
        if (!message.isNullOrBlank() && textStatus.text?.toString() != message) {
            textStatus.text = message
        }

        if (loading) {
            mostrarLoading(message ?: "Preparando acesso...")
            // Durante o preloading não altera nenhum outro texto/layout da tela.
        } else {
            resetLoginRecoveryWatchdog()
            esconderLoading()
            // Posted so the layout adjustments run after pending layout, and skipped if the
            // activity has gone away.
            rootContent.post {
                if (isFinishing || isDestroyed) return@post
                try {
                    aplicarLoginResponsivo(rootContent, mainCardsRow, findViewById(R.id.logo))
                    ajustarLoginParaTelaPequena()
                    rootContent.requestLayout()
                    rootContent.invalidate()
                } catch (_: Exception) {}
                focusLogin()
            }
        }
    }

    private fun cancelarPollingLiberacaoMac() {
        macWaitingPollingActive = false
        macWaitingPollingAttemptId = 0L
    }

    /**
     * A poll started for an older attempt stops as soon as either attempt id moves on.
     */
    private fun deveContinuarPollingLiberacaoMac(attemptId: Long): Boolean {
        return macWaitingPollingActive &&
            macWaitingPollingAttemptId == attemptId &&
            currentLoginAttemptId == attemptId &&
            !jaEntrouHome &&
            !isFinishing &&
            !isDestroyed
    }

    private fun entrarEmModoAguardandoLiberacao(attemptId: Long) {
        // May be called off the main thread; a stale attempt is ignored.
        runOnUiThread {
            if (attemptId != currentLoginAttemptId || jaEntrouHome || isFinishing || isDestroyed) return@runOnUiThread

            // Sai do estado de carregamento e passa a aguardar a liberação do MAC.
            emRequisicao = false
            esconderLoading()
            textStatus.text = "Aguardando liberação"
            txtMacStatus.text = ""

            if (!loginPaletteApplied) applyLoginPalette()
            iniciarPollingLiberacaoMac(attemptId)
        }
    }

}
