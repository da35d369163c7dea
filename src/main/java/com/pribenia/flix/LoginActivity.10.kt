package com.pribenia.flix

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Locale
import kotlin.concurrent.thread

class LoginActivity : LocalizedActivity() {

    private lateinit var inputUser: EditText
    private lateinit var inputPass: EditText
    private lateinit var inputActivationCode: EditText
    private lateinit var btnLogin: Button
    private lateinit var btnTestarGratis: Button
    private lateinit var textStatus: TextView
    private lateinit var txtMacStatus: TextView
    private lateinit var leftPanel: View
    private lateinit var rightPanel: View

    private var macAtual: String = ""
    @Volatile private var emRequisicao = false
    @Volatile private var jaEntrouHome = false
    @Volatile private var autoLoginDisparado = false
    @Volatile private var autoTrialDisparado = false

    @Volatile private var currentLoginAttemptId: Long = 0L

    private var rootContent: View? = null
    private var paletteRefreshPosted = false
    private var loginPaletteApplied = false

    private fun atualizarTelaLoginAposLogout() {
        try {
            // Clears all guard flags so that auto-login and auto-trial can fire again after
            // logout.
            jaEntrouHome = false
            emRequisicao = false
            autoLoginDisparado = false
            autoTrialDisparado = false
            currentLoginAttemptId = 0L

            inputUser.setText("")
            inputPass.setText("")
            inputActivationCode.setText("")
            inputUser.error = null
            inputPass.error = null

            esconderLoading()
            setAuthUiReady()
            safeReapplyPalette()
            refreshPaletteSoon()
            // Posted so that focus is requested after the fields above have been re-enabled and
            // restyled.
            btnLogin.post { focusLogin() }
        } catch (_: Exception) {
        }
    }

    private fun refreshPaletteSoon() {
        // Combines repeated calls into one posted refresh. It also needs rootContent to be set.
        if (paletteRefreshPosted) return
        val root = rootContent ?: return
        paletteRefreshPosted = true
        root.post {
            // Cleared before the palette is reapplied, so a call made during the refresh can post
            // again.
            paletteRefreshPosted = false
            safeReapplyPalette()
        }
    }

    /**
     * Skipped while finishing. Any styling exception is swallowed so it cannot break logout or
     * refresh.
     */
    private fun safeReapplyPalette() {
        if (isFinishing) return
        try {
            applyLoginPalette()
        } catch (_: Exception) {
        }
    }

    private fun setAuthUiReady() {
        emRequisicao = false
        btnLogin.isEnabled = true
        aplicarVisibilidadeBotaoTeste(false)
        inputUser.isEnabled = true
        inputPass.isEnabled = true
        inputActivationCode.isEnabled = true
        applyLoginPalette()
    }

    private fun applyLoginPalette() {
        stylePanel(leftPanel)
        stylePanel(rightPanel)
        styleInput(inputUser)
        styleInput(inputPass)
        styleInput(inputActivationCode)
        styleButton(btnLogin)
        styleButton(btnTestarGratis)
        textStatus.setTextColor(Color.parseColor("#F2F2F2"))
        txtMacStatus.setTextColor(Color.parseColor("#E6FFFFFF"))
        loginPaletteApplied = true
    }

    private fun stylePanel(view: View?) {
        if (view == null) return
        // The two main panels get no background. Any other view gets a rounded, translucent dark
        // rectangle.
        view.background = if (view.id == R.id.leftPanel || view.id == R.id.rightPanel) {
            null
        } else {
            GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = AppAccentManager.dp(this@LoginActivity, 30).toFloat()
                setColor(Color.parseColor("#220D0D0D"))
                setStroke(0, Color.TRANSPARENT)
            }
        }
        view.alpha = 1f
    }

    private fun styleInput(editText: EditText?) {
        if (editText == null) return
        val corner = AppAccentManager.dp(this, 13).toFloat()
        val parentView = editText.parent as? View
        editText.background = null
        editText.setTextColor(Color.WHITE)
        editText.setHintTextColor(Color.parseColor("#FF9A9A9A"))
        editText.alpha = 1f
        // The border is drawn on the parent view, so this assumes the parent is a View. Setting
        // this listener replaces any earlier focus listener on the field.
        parentView?.background = inputBackground(corner, editText.hasFocus())
        editText.setOnFocusChangeListener { _, focused ->
            parentView?.background = inputBackground(corner, focused)
        }
    }

    /**
     * For example, a focused field gets a 2 dp #FF4D57 stroke, and an unfocused one gets a 1 dp
     * #E50914 stroke.
     */
    private fun inputBackground(
        corner: Float,
        focused: Boolean
    ): GradientDrawable {
        return GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(
                Color.parseColor("#300D0D0D"),
                Color.parseColor("#1E0D0D0D")
            )
        ).apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = corner
            setStroke(
                AppAccentManager.dp(this@LoginActivity, if (focused) 2 else 1),
                Color.parseColor(if (focused) "#FF4D57" else "#E50914")
            )
        }
    }

    private fun abrirCodigoRevendedor() {
        // Falls back to the device MAC when none is stored yet. A blank result stops the flow
        // before any request is made.
        val macLimpo = DeviceIdentity.normalizeMac(macAtual.ifBlank { DeviceIdentity.normalizedMac(this) })
        if (macLimpo.isBlank()) {
            textStatus.text = "Não foi possível identificar o MAC"
            return
        }
        // Only the stored copy is lowercased. All requests below use macLimpo exactly as
        // normalizeMac returned it.
        macAtual = macLimpo.lowercase(Locale.US)

        textStatus.text = "Gerando código para o revendedor..."

        thread(name = "pairing-create") {
            val pairing = ResellerPairingManager.create(applicationContext, macLimpo)
            runOnUiThread {
                // The activity may have finished while the request was running.
                if (isFinishing || isDestroyed) return@runOnUiThread

                // Anything other than an "ok" reply with a code of exactly 4 characters is treated
                // as failure. The server message is shown when it is not blank.
                if (pairing == null || pairing.status != "ok" || pairing.code.length != 4) {
                    textStatus.text = pairing?.message?.ifBlank { "Não foi possível gerar o código" }
                        ?: "Falha de conexão com o painel"
                    return@runOnUiThread
                }

                var code = pairing.code
                var finalizado = false
                var avisouCancelamentoParcial = false
                val handler = Handler(Looper.getMainLooper())
                val textoCodigo = TextView(this).apply {
                    text = code
                    textSize = 46f
                    gravity = Gravity.CENTER
                    setTextColor(Color.WHITE)
                    typeface = Typeface.MONOSPACE
                    setPadding(24, 24, 24, 14)
                    setBackgroundColor(Color.TRANSPARENT)
                }
                val textoAguardando = TextView(this).apply {
                    text = "Aguardando o revendedor digitar este código no painel..."
                    textSize = 15f
                    gravity = Gravity.CENTER
                    setTextColor(Color.parseColor("#C9D7F2"))
                    setPadding(24, 8, 24, 26)
                }
                val container = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(dpLogin(16), dpLogin(8), dpLogin(16), dpLogin(4))
                    addView(textoCodigo, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                    addView(textoAguardando, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                }

                val dialog = AlertDialog.Builder(this)
                    .setTitle("Código do revendedor")
                    .setMessage("Envie o código abaixo ao seu revendedor. Ele continuará aparecendo até a ativação ser concluída.")
                    .setView(container)
                    .setNegativeButton("Cancelar", null)
                    .create()

                // Back and outside touches cannot close the dialog, so it only closes through
                // Cancelar or a terminal status.
                dialog.setCancelable(false)
                dialog.setCanceledOnTouchOutside(false)

                // Declared before it is built because agendarProximaVerificacao and the Runnable
                // refer to each other. Never use it before the assignment below.
                lateinit var poll: Runnable

                // Agenda a próxima consulta de status enquanto o diálogo estiver ativo.
                fun agendarProximaVerificacao(delayMs: Long = 3000L) {
                    if (!finalizado && dialog.isShowing && !isFinishing && !isDestroyed) {
                        handler.postDelayed(poll, delayMs)
                    }
                }

                poll = object : Runnable {
                    override fun run() {
                        // The dialog can be closed or the activity finished while a delay is
                        // pending, so each poll re-checks state before starting a network thread.
                        if (finalizado || !dialog.isShowing || isFinishing || isDestroyed) return

                        thread(name = "pairing-status") {
                            val status = ResellerPairingManager.status(applicationContext, macLimpo, code)
                            runOnUiThread {
                                // Checked again because the status request can return after
                                // Cancelar, a dismiss or a terminal status. Without this check a
                                // late reply could reschedule or change a closed dialog.
                                if (finalizado || !dialog.isShowing || isFinishing || isDestroyed) return@runOnUiThread

                                if (status == null) {
                                    // A null status, such as a network failure, is retried on the
                                    // normal 3 s delay instead of ending the flow.
                                    agendarProximaVerificacao()
                                    return@runOnUiThread
                                }

                                when (status.status) {
                                    "confirmed" -> {
                                        finalizado = true
                                        // Here `this` is the poll Runnable, not the lambda, so any
                                        // queued poll is dropped.
                                        handler.removeCallbacks(this)
                                        val loginReady = ResellerPairingAutoLogin.completeLoginAfterPairing(
                                            activity = this@LoginActivity,
                                            mac = macLimpo,
                                            manualCode = code,
                                            status = status,
                                            onLoggedIn = {
                                                if (dialog.isShowing) dialog.dismiss()
                                            },
                                            onFail = { message ->
                                                textoAguardando.text = "Ativado, mas não consegui entrar automaticamente: $message"
                                                textoCodigo.text = code
                                            }
                                        )
                                        // True only means the login was started. onFail can still
                                        // replace this text later.
                                        if (loginReady) {
                                            textoCodigo.text = code
                                            textoAguardando.text = "Ativação concluída. Entrando no aplicativo..."
                                        }
                                    }
                                    "pending" -> {
                                        textoCodigo.text = code
                                        textoAguardando.text = status.message?.takeIf { it.isNotBlank() }
                                            ?: "Aguardando o revendedor digitar este código no painel..."
                                        agendarProximaVerificacao()
                                    }
                                    "expired" -> {
                                        finalizado = true
                                        handler.removeCallbacks(this)
                                        dialog.dismiss()
                                        textStatus.text = status.message?.takeIf { it.isNotBlank() }
                                            ?: "Código expirado. Gere um novo código."
                                    }
                                    "cancelled" -> {
                                        // This branch does not set finalizado and does not
                                        // reschedule. Polling stops, but the dialog stays open
                                        // until the user presses Cancelar.
                                        textoCodigo.text = "CANCELADO"
                                        textoCodigo.setTextColor(Color.parseColor("#FF4D57"))
                                        textoAguardando.text = status.message?.takeIf { it.isNotBlank() }
                                            ?: "O revendedor cancelou este código. Use o botão Cancelar se esta janela continuar aberta."
                                    }
                                    "disabled" -> {
                                        finalizado = true
                                        handler.removeCallbacks(this)
                                        dialog.dismiss()
                                        textStatus.text = status.message?.takeIf { it.isNotBlank() }
                                            ?: "Ativação por código indisponível."
                                    }
                                    else -> agendarProximaVerificacao()
                                }
                            }
                        }
                    }
                }

                dialog.setOnShowListener {
                    // The button exists only after show. Replacing its listener means AlertDialog
                    // no longer dismisses on its own, so the dismissal below happens only after
                    // the cancel request starts.
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener {
                        if (finalizado) return@setOnClickListener
                        finalizado = true
                        handler.removeCallbacks(poll)
                        // Keeps the code as it was when the user pressed Cancelar, for the
                        // background request.
                        val codigoCancelado = code
                        thread(name = "pairing-cancel") {
                            PainelApi.cancelResellerPairingCode(
                                activity = this@LoginActivity,
                                mac = macLimpo,
                                code = codigoCancelado
                            )
                        }
                        dialog.dismiss()
                        textStatus.text = "Ativação por código cancelada."
                    }
                    // The first check runs after 1.5 s. Later checks use the 3 s default of
                    // agendarProximaVerificacao.
                    handler.postDelayed(poll, 1500)
                }

                // Removes only queued polls. A status request already running is stopped by the
                // isShowing checks.
                dialog.setOnDismissListener {
                    handler.removeCallbacks(poll)
                }
                dialog.show()
            }
        }
    }

    private fun executarLoginPorCodigo() {
        val code = inputActivationCode.text?.toString()?.trim().orEmpty()
        // Only the length after trimming is checked. The characters themselves are not validated
        // here.
        if (code.length != 4) {
            textStatus.text = "Digite o código de 4 dígitos"
            inputActivationCode.requestFocus()
            return
        }
        // Activation-code login passes only the code. All other credentials are null.
        executarLogin("activation_code", null, null, code, null, null, null, null, null)
    }

    private fun dialogInputBackground(focused: Boolean): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dpLogin(12).toFloat()
            setColor(Color.parseColor(if (focused) "#FF121212" else "#FF080808"))
            setStroke(
                dpLogin(if (focused) 2 else 1),
                Color.parseColor(if (focused) "#FF4D57" else "#B20710")
            )
        }
    }

    private fun styleDialogInput(editText: EditText?) {
        if (editText == null) return
        editText.setTextColor(Color.WHITE)
        editText.setHintTextColor(Color.parseColor("#FF9A9A9A"))
        editText.background = dialogInputBackground(editText.hasFocus())
        editText.setOnFocusChangeListener { _, focused ->
            editText.background = dialogInputBackground(focused)
        }
    }

}
