package com.pribenia.flix

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

class LoginActivity : LocalizedActivity() {

    // --- Componentes da Interface (UI) Principal ---
    private lateinit var mainCardsRow: View
    private lateinit var radioGroup: RadioGroup
    private lateinit var radioNormal: RadioButton
    private lateinit var radioCode: RadioButton
    private lateinit var radioMac: RadioButton
    private lateinit var normalFieldsContainer: LinearLayout
    private lateinit var codeFieldsContainer: LinearLayout
    private lateinit var inputUser: EditText
    private lateinit var inputPass: EditText
    private lateinit var inputActivationCode: EditText
    private lateinit var btnLogin: Button
    private lateinit var btnTestarGratis: Button
    private lateinit var txtMac: TextView
    private lateinit var txtMacFooter: TextView
    private lateinit var txtMacFooter2: TextView
    private lateinit var txtMacStatus: TextView
    private lateinit var imgQrFooter: ImageView
    lateinit var textStatus: TextView
    private lateinit var txtLoginTitle: TextView
    private lateinit var txtEntrarHint: TextView
    private lateinit var txtSuporteLogin: TextView
    private lateinit var txtVersao: TextView

    // --- Componentes da Interface de Loading (Overlay) ---
    private lateinit var loadingOverlay: View
    private lateinit var loadingGif: ImageView
    private lateinit var loadingText: TextView
    private lateinit var loadingPercent: TextView
    private lateinit var loadingProgress: ProgressBar

    // --- Estado da Sessão ---
    private var macAtual: String = ""
    @Volatile private var jaEntrouHome = false
    @Volatile private var emRequisicao = false
    @Volatile private var configPollingActive = false
    @Volatile private var configPollingBusy = false
    @Volatile private var autoTrialFalhouNestaSessao = false
    @Volatile private var autoTrialDisparado = false
    @Volatile private var autoTrialTentativaFinalizada = false
    @Volatile private var autoLoginDisparado = false
    @Volatile private var autoMacTestEnabledFromPanel = false
    @Volatile private var testButtonEnabledFromPanel = true
    @Volatile private var testEnabledFromPanel = true
    @Volatile private var qrcodeEnabledFromPanel = true
    @Volatile private var macRegisteredOnPanel = false
    @Volatile private var macHasCredentialsOnPanel = false
    @Volatile private var macWaitingPollingActive = false
    @Volatile private var macWaitingPollingAttemptId = 0L
    @Volatile private var trialActivationCountdownActive = false
    /**
     * These handlers use the main looper, so their runnables run on the UI thread.
     */
    private val trialActivationHandler = Handler(Looper.getMainLooper())
    private val trialPropagationWaitMs = 30_000L
    private var trialActivationRunnable: Runnable? = null
    private val trialLoginRetryHandler = Handler(Looper.getMainLooper())
    private val trialAutoLoginRetryDelayMs = 2_500L
    private var trialLoginRetryRunnable: Runnable? = null
    @Volatile private var trialAutoLoginRetriesRemaining = 0
    private var configPollingTick = 0
    private val configPollingHandler = Handler(Looper.getMainLooper())
    private val configPollingIntervalMs = 5_000L
    private var rootContent: View? = null
    private var leftPanel: View? = null
    private var rightPanel: View? = null
    private var activeLoginModeFromPanel: String = "normal"
    @Volatile private var pendingPanelServers: List<MultiServerManager.ServerProfile> = emptyList()
    @Volatile private var lastAppliedConfigUiSignature: String = ""
    @Volatile private var lastAppliedBrandingOwner = -1
    @Volatile private var lastAppliedBrandingSignature: String = ""

    @Volatile private var suppressPanelAutoLoginForExpiredSession = false

    @Volatile private var monitorandoDownload = false
    private val macWaitingPollingIntervalMs = 5 * 1000L
    @Volatile private var loginWarmStarted = false
    // Identifica uma tentativa de login/recuperação.
    @Volatile var currentLoginAttemptId = 0L
    private var loginLastProgressAt = 0L
    private var loginRecoveryStartedAt = 0L
    private var loginLastObservedProgress = -1
    private var loginLoadingLastProgress = 0
    private var loginLoadingStableDoneTicks = 0
    private var loginLoadingTicker: Runnable? = null
    private val loginLoadingHandler = Handler(Looper.getMainLooper())
    private val loginRecoveryHandler = Handler(Looper.getMainLooper())
    @Volatile private var loginWarmStartedAt = 0L
    @Volatile private var loginWarmFinished = false
    @Volatile private var panelLookupBusy = false
    @Volatile private var initialPanelLookupStarted = false
    private var loginPaletteApplied = false
    private var paletteRefreshPosted = false
    /**
     * With LazyThreadSafetyMode.NONE the first access is not synchronized, so concurrent first use
     * can build more than one client.
     */
    private val client by lazy(LazyThreadSafetyMode.NONE) {
        // The call timeout caps the whole request at 60 s, whatever the connect, read and write
        // limits allow.
        AppHttpClientFactory.newBuilder(applicationContext)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(35, TimeUnit.SECONDS)
            .writeTimeout(35, TimeUnit.SECONDS)
            .callTimeout(60, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }
    /**
     * Polling uses shorter limits, so a stalled config or lookup request is abandoned within 12 s.
     */
    private val configClient by lazy(LazyThreadSafetyMode.NONE) {
        AppHttpClientFactory.newBuilder(applicationContext)
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .writeTimeout(6, TimeUnit.SECONDS)
            .callTimeout(12, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    // Polls the login configuration; every second tick also looks up the MAC on the panel.
    private val configPollingRunnable = object : Runnable {
        override fun run() {
            // Returning here without reposting ends the polling loop.
            if (!configPollingActive || jaEntrouHome || isFinishing || isDestroyed) return
            consultarConfiguracaoLogin(true, true)
            configPollingTick++
            if (configPollingTick % 2 == 0 && !emRequisicao && !panelLookupBusy) {
                consultarMacNoPainel(false)
            }
            // Reposts itself, so the loop continues until one of the checks above stops it.
            configPollingHandler.postDelayed(this, configPollingIntervalMs)
        }
    }

    // Restores the login UI when the loading overlay stays visible without progress for too long.
    private val loginRecoveryRunnable = object : Runnable {
        override fun run() {
            // The overlay may still be unbound, so the lateinit field is checked before it is
            // read.
            if (isFinishing || isDestroyed || !this@LoginActivity::loadingOverlay.isInitialized) return
            // Once the overlay is hidden, the watchdog resets and stops rescheduling itself.
            if (loadingOverlay.visibility != View.VISIBLE) {
                resetLoginRecoveryWatchdog()
                return
            }
            val now = SystemClock.elapsedRealtime()
            // After entering home the allowed wait grows from 60 s to 150 s.
            val timeoutMs = if (jaEntrouHome) 150_000L else 60_000L
            // A progress stamp older than the attempt start counts from the start instead, so an
            // old value cannot make the overlay look stalled.
            val sinceProgress = now - loginLastProgressAt.coerceAtLeast(loginRecoveryStartedAt)
            val sinceStart = now - loginRecoveryStartedAt
            // Recovers only when both the attempt's age and the time since its last progress reach
            // the timeout. For example, with 60 s, an attempt started 90 s ago that last
            // progressed 50 s ago keeps waiting. A zero start time never triggers.
            if (loginRecoveryStartedAt > 0L && sinceStart >= timeoutMs && sinceProgress >= timeoutMs) {
                recoverLoginUi("A operação demorou demais. Verifique a conexão e tente novamente.")
                return
            }
            loginRecoveryHandler.postDelayed(this, 5_000L)
        }
    }

    private fun panelDeviceType(): String {
        // Counts as TV if the UI mode is television or the device declares the leanback feature,
        // even when the UI mode differs.
        val isTv = (resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_TYPE_MASK) == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION ||
                packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK)
        return if (isTv) "tv" else "mobile"
    }
    private fun getLoginUrl(): String = VxEndpointRuntime.Api.AUTH
    private fun getTestUrl(): String = VxEndpointRuntime.Api.TESTE
    @Throws(UnsupportedEncodingException::class)
    private fun getLoginConfigUrl(): String = VxEndpointRuntime.Api.AUTH + "&action=config&device_type=" + panelDeviceType() + "&mac=" + URLEncoder.encode(macAtual, "UTF-8")
    @Throws(UnsupportedEncodingException::class)
    private fun getMacLookupUrl(): String = VxEndpointRuntime.Api.USERS_PANEL_API + "&api_action=mac_lookup&device_type=" + panelDeviceType() + "&mac=" + URLEncoder.encode(macAtual, "UTF-8")

}
