package com.pribenia.flix

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

class LoginActivity : LocalizedActivity() {

    private lateinit var textStatus: TextView
    private lateinit var btnLogin: Button

    private lateinit var rootContent: View
    private lateinit var mainCardsRow: View
    private lateinit var loadingOverlay: View
    private lateinit var loadingGif: ImageView

    private lateinit var txtVersao: TextView
    private lateinit var txtSuporteLogin: TextView

    private lateinit var loadingText: TextView
    private lateinit var loadingProgress: ProgressBar
    private lateinit var loadingPercent: TextView

    @Volatile private var emRequisicao: Boolean = false
    @Volatile private var monitorandoDownload: Boolean = false
    @Volatile private var jaEntrouHome: Boolean = false

    private var loginLoadingTicker: Runnable? = null
    private val loginLoadingHandler = Handler()

    private val loginRecoveryHandler = Handler()
    private var loginRecoveryStartedAt: Long = 0L
    private var loginLastProgressAt: Long = 0L
    private var loginLastObservedProgress: Int = -1

    /**
     * Watchdog for a stuck loading overlay. It checks every 5 s and gives up after 16 s with no
     * progress change or 60 s in total. When no load is active, it clears itself instead of
     * rescheduling.
     */
    private val loginRecoveryRunnable = object : Runnable {
        override fun run() {
            if (isFinishing || isDestroyed) return

            val overlayVisible = ::loadingOverlay.isInitialized &&
                loadingOverlay.visibility == View.VISIBLE

            // If home was already entered, the overlay is hidden, or neither a request nor a
            // download is running, there is nothing to recover. The timers are reset so the next
            // load starts from zero.
            if (jaEntrouHome || !overlayVisible || (!emRequisicao && !monitorandoDownload)) {
                resetLoginRecoveryWatchdog()
                return
            }

            val agora = SystemClock.elapsedRealtime()
            // Zero means "not started", so the first check fills in any timestamp that has not
            // been set yet.
            if (loginRecoveryStartedAt <= 0L) loginRecoveryStartedAt = agora
            if (loginLastProgressAt <= 0L) loginLastProgressAt = agora

            val semMovimento = agora - loginLastProgressAt
            val tempoTotal = agora - loginRecoveryStartedAt

            // For example, progress stuck at 40 since t=10 s gives recovery at t=26 s. Steady
            // progress that never finishes is cut off 60 s after the watchdog was first armed.
            if (semMovimento >= 16000L || tempoTotal >= 60000L) {
                recoverLoginUi("A MAC foi liberada, mas o servidor demorou demais para entregar a playlist. Tente novamente em alguns segundos.")
                return
            }

            // The watchdog reschedules itself only while loading is still active and within both
            // limits.
            loginRecoveryHandler.postDelayed(this, 5000L)
        }
    }

    @Volatile private var autoLoginDisparado = false
    @Volatile var currentLoginAttemptId: Long = 0L
    private var loginPaletteApplied = false

    private fun styleButton(button: Button?) {
        if (button == null) return
        val corner = AppAccentManager.dp(this, 13).toFloat()

        fun bg(focused: Boolean): GradientDrawable {
            return if (button.id == R.id.btnLogin) {
                GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    intArrayOf(
                        Color.parseColor("#E50914"),
                        Color.parseColor("#B20710"),
                        Color.parseColor("#8B0000")
                    )
                ).apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = corner
                    setStroke(
                        AppAccentManager.dp(this@LoginActivity, if (focused) 2 else 1),
                        Color.parseColor(if (focused) "#FF7A80" else "#FF3943")
                    )
                }
            } else {
                GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT,
                    intArrayOf(
                        Color.parseColor("#160D0D0D"),
                        Color.parseColor("#120D0D0D")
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
        }

        fun apply(focused: Boolean) {
            button.background = bg(focused)
            button.setTextColor(Color.WHITE)
            // Disabled buttons are dimmed to 60%. The focus listener below replaces any earlier
            // listener on the same button.
            button.alpha = if (button.isEnabled) 1f else 0.6f
            button.isClickable = true
            button.scaleX = 1f
            button.scaleY = 1f
        }

        apply(button.hasFocus())
        button.setOnFocusChangeListener { _, hasFocus -> apply(hasFocus) }
    }

    override fun onResume() {
        super.onResume()
        manterTelaCheiaCelular()

        if (!loginPaletteApplied) refreshPaletteSoon()
        // Polling is stopped in onPause and restarted here. It is skipped when the views are not
        // bound yet or home was already entered.
        if (::btnLogin.isInitialized && !jaEntrouHome) iniciarPollingConfiguracaoLogin()

        // Reaplica o layout da tela de login ao voltar para o app.
        refreshLoginUiAfterResume()

        // Focus is posted so it runs after layout, and only when no request is running and nothing
        // else holds focus.
        if (!emRequisicao && currentFocus == null) {
            btnLogin.post { focusLogin() }
        }
    }

    override fun onPause() {
        cancelarPollingConfiguracaoLogin()
        super.onPause()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) manterTelaCheiaCelular()
    }

    /**
     * All pending handlers and polling are cancelled before super.onDestroy so no callback touches
     * views afterwards.
     */
    override fun onDestroy() {
        cancelarSincronizacaoLoginTeste()
        cancelarPollingLiberacaoMac()
        cancelarPollingConfiguracaoLogin()
        loginLoadingTicker?.let { loginLoadingHandler.removeCallbacks(it) }
        loginLoadingTicker = null
        resetLoginRecoveryWatchdog()
        super.onDestroy()
    }

    /**
     * Each call re-arms the watchdog. Any view error is swallowed so a missing view cannot crash
     * the UI thread.
     */
    private fun mostrarLoading(msg: String) {
        runOnUiThread {
            try {
                rootContent.visibility = View.VISIBLE
                mainCardsRow.visibility = View.VISIBLE
                try { txtVersao.visibility = View.VISIBLE } catch (_: Exception) {}
                loadingOverlay.visibility = View.VISIBLE
                loadingOverlay.bringToFront()
                loadingText.text = if (msg.isBlank()) "Preparando catálogo..." else msg
                loadingProgress.max = 100
                // The visible percentage is clamped to 0..100 even if progress was set outside
                // that range.
                if (loadingProgress.progress < 0) loadingProgress.progress = 0
                loadingPercent.text = "${loadingProgress.progress.coerceIn(0, 100)}%"
                armLoginRecoveryWatchdog()
                // The logo is loaded only once. If the branded logo fails, the bundled one is
                // used.
                if (loadingGif.drawable == null) {
                    try {
                        PanelBrandingManager.loadLogo(this, loadingGif)
                    } catch (_: Exception) {
                        loadingGif.setImageResource(R.drawable.logo)
                    }
                }
            } catch (_: Exception) {
            }
        }
    }

    private fun esconderLoading() {
        runOnUiThread {
            try {
                loadingOverlay.visibility = View.GONE
                rootContent.visibility = View.VISIBLE
                mainCardsRow.visibility = View.VISIBLE
                try { txtVersao.visibility = View.VISIBLE } catch (_: Exception) {}
                resetLoginRecoveryWatchdog()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Existing start times are kept, so repeated calls do not extend the 60 s limit. Removing the
     * pending check first keeps only one check queued.
     */
    private fun armLoginRecoveryWatchdog() {
        val agora = SystemClock.elapsedRealtime()
        if (loginRecoveryStartedAt <= 0L) loginRecoveryStartedAt = agora
        if (loginLastProgressAt <= 0L) loginLastProgressAt = agora
        loginRecoveryHandler.removeCallbacks(loginRecoveryRunnable)
        loginRecoveryHandler.postDelayed(loginRecoveryRunnable, 5000L)
    }

    /**
     * Only a changed value restarts the no-progress clock. Reporting the same percentage again
     * just re-arms the watchdog.
     */
    private fun noteLoginProgress(progress: Int) {
        if (progress != loginLastObservedProgress) {
            loginLastObservedProgress = progress
            loginLastProgressAt = SystemClock.elapsedRealtime()
        }
        armLoginRecoveryWatchdog()
    }

    /**
     * -1 is never a real progress value, so the first report after a reset, even 0, counts as
     * movement.
     */
    private fun resetLoginRecoveryWatchdog() {
        loginRecoveryHandler.removeCallbacks(loginRecoveryRunnable)
        loginRecoveryStartedAt = 0L
        loginLastProgressAt = 0L
        loginLastObservedProgress = -1
    }

    /**
     * The ticker is stopped and every state flag cleared before the overlay is hidden. Otherwise a
     * late tick or watchdog run could treat the attempt as still in progress.
     */
    private fun recoverLoginUi(message: String) {
        if (isFinishing || isDestroyed) return

        loginLoadingTicker?.let { loginLoadingHandler.removeCallbacks(it) }
        loginLoadingTicker = null

        monitorandoDownload = false
        jaEntrouHome = false
        emRequisicao = false
        autoLoginDisparado = false
        currentLoginAttemptId = 0L

        resetLoginRecoveryWatchdog()
        esconderLoading()
        setAuthUiReady()

        textStatus.text = message

        safeReapplyPalette()
        aplicarLoginResponsivo(rootContent, mainCardsRow, findViewById<ImageView>(R.id.logo))
        forceLoginFotoLayout()
        iniciarPollingConfiguracaoLogin()
        // After 250 ms the flags are checked again because a new attempt may have started in the
        // meantime. The panel is queried only when the screen is still idle.
        rootContent.postDelayed({
            if (!isFinishing && !isDestroyed && !emRequisicao && !jaEntrouHome) {
                consultarMacNoPainel(false)
                btnLogin.post { focusLogin() }
            }
        }, 250L)
    }

    private fun refreshLoginUiAfterResume() {
        // This can run before the views are bound, so it exits early in that case.
        if (!::rootContent.isInitialized || isFinishing || isDestroyed) return

        try {
            aplicarLoginResponsivo(rootContent, mainCardsRow, findViewById<ImageView>(R.id.logo))
            ajustarLoginParaTelaPequena()
            aplicarLayoutQrDoPainel()
            forceLoginFotoLayout()
            manterMacSempreVisivel()
            safeReapplyPalette()
        } catch (_: Exception) {
        }

        // Não deixa a tela trancada no loading quando não há requisição em andamento.
        if (loadingOverlay.visibility == View.VISIBLE) {
            // A visible overlay with no request and no home entry cannot finish on its own, so it
            // is hidden. Otherwise the watchdog is re-armed so a load that stalled while paused is
            // still recovered.
            if (!emRequisicao && !jaEntrouHome) {
                esconderLoading()
            } else {
                armLoginRecoveryWatchdog()
            }
        } else if (!emRequisicao && !jaEntrouHome) {
            setAuthUiReady()
        }
    }

    private fun abrirModalSuporteQr() {
        if (isFinishing || isDestroyed) return

        val ctx = this

        val layout = android.widget.LinearLayout(ctx).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(
                AppAccentManager.dp(ctx, 24),
                AppAccentManager.dp(ctx, 22),
                AppAccentManager.dp(ctx, 24),
                AppAccentManager.dp(ctx, 22)
            )
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = AppAccentManager.dp(ctx, 26).toFloat()
                setColor(Color.parseColor("#F2121212"))
                setStroke(AppAccentManager.dp(ctx, 2), Color.WHITE)
            }
        }

        val titulo = TextView(ctx).apply {
            text = "SUPORTE"
            setTextColor(Color.WHITE)
            textSize = 18f
            gravity = Gravity.CENTER
            typeface = Typeface.DEFAULT_BOLD
        }

        val mensagem = TextView(ctx).apply {
            text = "Escaneia para falar com seu revendedor"
            setTextColor(Color.parseColor("#E6FFFFFF"))
            textSize = 13f
            gravity = Gravity.CENTER
            setPadding(0, AppAccentManager.dp(ctx, 10), 0, AppAccentManager.dp(ctx, 14))
        }

        val imgQr = SafeImageView(ctx).apply {
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.FIT_CENTER
            setBackgroundColor(Color.TRANSPARENT)
            setPadding(0, 0, 0, 0)
        }

        layout.addView(titulo, LinearLayout.LayoutParams(-1, -2))
        layout.addView(mensagem, LinearLayout.LayoutParams(-1, -2))
        layout.addView(imgQr, LinearLayout.LayoutParams(
            AppAccentManager.dp(ctx, 210),
            AppAccentManager.dp(ctx, 210)
        ))

        val btnFechar = Button(ctx).apply {
            text = "FECHAR"
            isFocusable = true
            isFocusableInTouchMode = true
        }
        layout.addView(btnFechar, LinearLayout.LayoutParams(-1, AppAccentManager.dp(ctx, 46)).apply {
            topMargin = AppAccentManager.dp(ctx, 16)
        })

        val dialog = AlertDialog.Builder(ctx)
            .setView(layout)
            .setCancelable(true)
            .create()

        // A transparent window background lets the layout's rounded corners show.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        // The QR is loaded when the dialog is shown. If loading fails, the message text is
        // replaced with a connection hint.
        dialog.setOnShowListener {
            try {
                StartupImageCache.loadQr(imgQr)
            } catch (_: Exception) {
                mensagem.text = "Não foi possível carregar o QR Code agora. Verifique sua conexão e tente novamente."
            }
            styleButton(btnFechar)
            btnFechar.requestFocus()
        }

        btnFechar.setOnClickListener {
            dialog.dismiss()
            // Focus returns to the support entry so D-pad users land back where they started.
            txtSuporteLogin.requestFocus()
        }

        dialog.show()

        val screenWidth = resources.displayMetrics.widthPixels
        // The width is capped at dp(420) and leaves a dp(48) margin. For example, with dp(48)=144
        // px, dp(420)=1260 px and a 1080 px screen, the width is 936 px.
        val targetWidth = minOf(screenWidth - AppAccentManager.dp(ctx, 48), AppAccentManager.dp(ctx, 420))
        dialog.window?.setLayout(targetWidth, LinearLayout.LayoutParams.WRAP_CONTENT)
    }

}
