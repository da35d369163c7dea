package com.pribenia.flix

import android.animation.ObjectAnimator
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.content.res.AppCompatResources
import java.io.File
import java.io.InterruptedIOException
import java.io.UnsupportedEncodingException
import java.net.ConnectException
import java.net.NetworkInterface
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.net.UnknownHostException
import java.security.MessageDigest
import java.text.Normalizer
import java.util.Collections
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.math.min
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject

class LoginActivity : LocalizedActivity() {

    // --- Componentes da Interface (UI) Principal ---
    private lateinit var mainCardsRow: View
    /**
     * The group is kept hidden and its buttons are disabled by aplicarRestricaoModoPainel. The
     * panel's active_login_mode picks the mode, and the radios only mirror that choice so that the
     * checked-change listener refreshes the field visibility.
     */
    private lateinit var radioGroup: RadioGroup
    private lateinit var radioNormal: RadioButton
    private lateinit var radioCode: RadioButton
    private lateinit var radioMac: RadioButton
    /**
     * Holds the user and password rows, which are shown in both normal and mac mode.
     * codeFieldsContainer, with the 4-character activation input, is shown only in activation_code
     * mode.
     */
    private lateinit var normalFieldsContainer: LinearLayout
    private lateinit var codeFieldsContainer: LinearLayout
    private lateinit var inputUser: EditText
    private lateinit var inputPass: EditText
    private lateinit var inputActivationCode: EditText
    private lateinit var btnLogin: Button
    private lateinit var btnTestarGratis: Button
    /**
     * txtMacFooter is hidden in onCreate and never shown again. txtMacFooter2 is the caption under
     * the QR image and follows the same visibility as the QR block.
     */
    private lateinit var txtMac: TextView
    private lateinit var txtMacFooter: TextView
    private lateinit var txtMacFooter2: TextView
    /**
     * Its text is always cleared and its visibility stays GONE; the flows write their messages to
     * textStatus instead.
     */
    private lateinit var txtMacStatus: TextView
    private lateinit var imgQrFooter: ImageView
    /**
     * The single status line written by every flow: waits, errors, countdowns and retry notices.
     * It is not private, unlike the other views.
     */
    lateinit var textStatus: TextView
    private lateinit var txtLoginTitle: TextView
    private lateinit var txtEntrarHint: TextView
    private lateinit var txtSuporteLogin: TextView
    private lateinit var txtVersao: TextView

    // --- Componentes da Interface de Loading (Overlay) ---
    private lateinit var loadingOverlay: View
    /**
     * Shows the panel logo inside the loading overlay; mostrarLoading loads it the first time the
     * overlay opens with an empty image, falling back to the bundled logo.
     */
    private lateinit var loadingGif: ImageView
    private lateinit var loadingText: TextView
    private lateinit var loadingPercent: TextView
    private lateinit var loadingProgress: ProgressBar

    // --- Estado da Sessão ---
    private var macAtual: String = ""
    /**
     * Set once the flow commits to opening home. From then on clicks, polls and late network
     * answers return early. It is cleared again only by recoverLoginUi, the logout reset, the
     * catalog-error path of the loading ticker and limparTudoAntesDoLogin with resetRuntimeState.
     */
    @Volatile private var jaEntrouHome = false
    /**
     * True while a login, trial creation or trial countdown owns the screen. executarLogin and the
     * button handlers refuse to start while it is set, which is why callers that chain into
     * executarLogin from a posted callback clear it first.
     */
    @Volatile private var emRequisicao = false
    /**
     * Prevents iniciarPollingConfiguracaoLogin from scheduling a second loop. configPollingBusy,
     * on the next line, stops a new poll request from starting while the previous one is still
     * waiting for its answer.
     */
    @Volatile private var configPollingActive = false
    @Volatile private var configPollingBusy = false
    @Volatile private var autoTrialFalhouNestaSessao = false
    /**
     * Latch that lets the automatic trial bridge fire at most once per screen. Only
     * atualizarTelaLoginAposLogout and limparTudoAntesDoLogin with resetRuntimeState clear it.
     */
    @Volatile private var autoTrialDisparado = false
    @Volatile private var autoTrialTentativaFinalizada = false
    /**
     * One-shot latch for tentarLoginAutomaticoPorMac. Manual login, expiry, recovery and the
     * prefill step clear it, so a later config answer may start the automatic MAC lookup again.
     */
    @Volatile private var autoLoginDisparado = false
    @Volatile private var autoMacTestEnabledFromPanel = false
    /**
     * These mirror the panel's test and QR switches. onCreate seeds them from SharedPreferences,
     * defaulting to on, so the first frame matches the last known panel state before the network
     * answers; each config answer overwrites them and stores them again.
     */
    @Volatile private var testButtonEnabledFromPanel = true
    @Volatile private var testEnabledFromPanel = true
    @Volatile private var qrcodeEnabledFromPanel = true
    /**
     * Updated by both config answers and MAC lookup answers. In mac mode, macHasCredentialsOnPanel
     * decides whether aplicarVisibilidadePorModo shows the hint that tests are disabled.
     */
    @Volatile private var macRegisteredOnPanel = false
    @Volatile private var macHasCredentialsOnPanel = false
    /**
     * Together these identify the single live MAC release poll thread. A running thread keeps
     * looping only while the active flag is set and both this id and currentLoginAttemptId still
     * equal the attempt it was started for.
     */
    @Volatile private var macWaitingPollingActive = false
    @Volatile private var macWaitingPollingAttemptId = 0L
    /**
     * True during the 30 s trial propagation countdown and while the bridge activity is being
     * launched. Both automatic trial triggers check it so the trial is not fired again in the
     * meantime.
     */
    @Volatile private var trialActivationCountdownActive = false
    private val trialActivationHandler = Handler(Looper.getMainLooper())
    /**
     * Length of the trial countdown. The tick maps the elapsed time onto the 0..100 progress range
     * of this span and shows the remaining whole seconds.
     */
    private val trialPropagationWaitMs = 30_000L
    private var trialActivationRunnable: Runnable? = null
    private val trialLoginRetryHandler = Handler(Looper.getMainLooper())
    /**
     * Wait before each of the up to three re-login attempts made when freshly created trial
     * credentials do not authenticate yet.
     */
    private val trialAutoLoginRetryDelayMs = 2_500L
    private var trialLoginRetryRunnable: Runnable? = null
    /**
     * Set to 3 when trial credentials are first used for login. agendarNovaTentativaDoTeste spends
     * one per failed attempt; executarLoginNormal, finalizarTentativaComErro and
     * salvarSessaoEEntrar reset it to 0.
     */
    @Volatile private var trialAutoLoginRetriesRemaining = 0
    /**
     * Counts config polls since the loop started. Every even tick also triggers a MAC lookup, so
     * with the 5 s interval a lookup runs about every 10 s.
     */
    private var configPollingTick = 0
    private val configPollingHandler = Handler(Looper.getMainLooper())
    private val configPollingIntervalMs = 5_000L
    /**
     * rootContent also serves as the main-thread poster for deferred work (post and postDelayed),
     * so those calls are only valid after setContentView has bound it.
     */
    private lateinit var rootContent: View
    private lateinit var leftPanel: View
    private lateinit var rightPanel: View
    /**
     * Raw mode string from the panel, or one forced by selectMode. currentLoginType maps anything
     * other than mac or activation_code to normal.
     */
    private var activeLoginModeFromPanel: String = "normal"
    /**
     * Complete server profiles from the latest accepted auth or lookup answer. salvarSessaoEEntrar
     * saves them again, and validarXtreamDireto adds their hosts to its candidate list.
     */
    @Volatile private var pendingPanelServers: List<MultiServerManager.ServerProfile> = emptyList()
    /**
     * Pipe-joined config values last applied to the UI. The mode and visibility refresh runs only
     * when this changes, so a 5 s poll that returns the same answer leaves the layout, focus and
     * texts untouched.
     */
    @Volatile private var lastAppliedConfigUiSignature: String = ""
    @Volatile private var lastAppliedBrandingOwner = -1
    /**
     * revendaId|logoVersion|logoUrl last sent to PanelBrandingManager.updateRemoteBranding; a
     * repeated signature skips the branding update and the logo reload.
     */
    @Volatile private var lastAppliedBrandingSignature: String = ""

    /**
     * Seeded from the session_expired extra and also set by expired answers and by manual login.
     * While it is set, expired credentials from a config answer are not used for an automatic
     * login, and a first config read does not start tentarLoginAutomaticoPorMac.
     */
    @Volatile private var suppressPanelAutoLoginForExpiredSession = false

    /**
     * Holds the value returned by M3UCacheService.requestStart. While it is true,
     * iniciarDownloadEmSegundoPlano does not request another start; recoverLoginUi and
     * limparTudoAntesDoLogin clear it.
     */
    @Volatile private var monitorandoDownload = false
    /**
     * Sleep between two checks of the MAC release poll thread.
     */
    private val macWaitingPollingIntervalMs = 5 * 1000L
    /**
     * Warm-up state for the catalog ticker. Warm-up starts once when progress reaches 55% or the
     * cache reports done; loginWarmFinished is set by the warm thread, and loginWarmStartedAt
     * limits how long the ticker waits for it.
     */
    @Volatile private var loginWarmStarted = false
    // Identifica uma tentativa de login/recuperação.
    // Id progressivo das tentativas de login. Quando o usuário volta/cancela,
    // qualquer resposta de MAC/login/handler antiga fica ignorada para não travar a próxima entrada.
    @Volatile var currentLoginAttemptId = 0L
    /**
     * Watchdog bookkeeping in elapsedRealtime milliseconds, where 0 means not armed.
     * loginLastObservedProgress starts at -1 so the first percentage reported always counts as
     * progress.
     */
    private var loginLastProgressAt = 0L
    private var loginRecoveryStartedAt = 0L
    private var loginLastObservedProgress = -1
    /**
     * Highest percentage the catalog ticker has shown; a lower value read from preferences is
     * replaced by it, so the bar never moves backwards.
     */
    private var loginLoadingLastProgress = 0
    /**
     * Consecutive ticks that saw cache_pronto together with phase done; home opens only after two
     * of them.
     */
    private var loginLoadingStableDoneTicks = 0
    /**
     * Current catalog ticker, kept so onDestroy, recoverLoginUi and the ticker's own error and
     * done paths can remove it from loginLoadingHandler.
     */
    private var loginLoadingTicker: Runnable? = null
    private val loginLoadingHandler = Handler(Looper.getMainLooper())
    private val loginRecoveryHandler = Handler(Looper.getMainLooper())
    @Volatile private var loginWarmStartedAt = 0L
    @Volatile private var loginWarmFinished = false
    /**
     * Shared by the one-off lookup and the release poll thread, so at most one MAC lookup request
     * is in flight. Both paths release it in a finally block.
     */
    @Volatile private var panelLookupBusy = false
    /**
     * Makes the first MAC lookup run at most once, whatever the number of times the registration
     * callback in onCreate fires.
     */
    @Volatile private var initialPanelLookupStarted = false
    /**
     * Set once applyLoginPalette has run; several paths apply the palette only when it is still
     * false.
     */
    private var loginPaletteApplied = false
    private var paletteRefreshPosted = false
    /**
     * HTTP client for the auth, trial and MAC lookup requests. Its timeouts are longer than
     * configClient's, with the whole call capped at 60 s, and it is built from
     * AppHttpClientFactory on first use.
     */
    private val client by lazy(LazyThreadSafetyMode.NONE) {
        AppHttpClientFactory.newBuilder(applicationContext)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(35, TimeUnit.SECONDS)
            .writeTimeout(35, TimeUnit.SECONDS)
            .callTimeout(60, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }
    /**
     * Client used only for the config read. Its call limit is 12 s, longer than the 5 s poll
     * interval, which is why polls are guarded by configPollingBusy instead of relying on the
     * timeout.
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
            // The loop stops here by not reposting itself once polling was cancelled, home was
            // committed or the activity is finishing.
            if (!configPollingActive || jaEntrouHome || isFinishing || isDestroyed) return
            consultarConfiguracaoLogin(true, true)
            configPollingTick++
            if (configPollingTick % 2 == 0 && !emRequisicao && !panelLookupBusy) {
                consultarMacNoPainel(false)
            }
            // Reposts itself. cancelarPollingConfiguracaoLogin removes the pending callback and
            // clears the active flag, and either of these breaks the chain.
            configPollingHandler.postDelayed(this, configPollingIntervalMs)
        }
    }

    // Restores the login UI when the loading overlay stays visible without progress for too long.
    private val loginRecoveryRunnable = object : Runnable {
        override fun run() {
            if (isFinishing || isDestroyed || !this@LoginActivity::loadingOverlay.isInitialized) return
            // A hidden overlay means the loading flow ended on its own, so the watchdog clears its
            // state and stops rescheduling.
            if (loadingOverlay.visibility != View.VISIBLE) {
                resetLoginRecoveryWatchdog()
                return
            }
            val now = SystemClock.elapsedRealtime()
            // Once home has been committed the catalog download can take longer, so the limit is
            // 150 s instead of 60 s.
            val timeoutMs = if (jaEntrouHome) 150_000L else 60_000L
            // Time is measured from the later of the last progress change and the arm time.
            // Example: armed at 0 s, progress changed at 40 s, checked at 70 s: sinceProgress is
            // 30 s, so there is no recovery yet even though sinceStart is 70 s.
            val sinceProgress = now - loginLastProgressAt.coerceAtLeast(loginRecoveryStartedAt)
            val sinceStart = now - loginRecoveryStartedAt
            // Both spans must reach the limit, so a flow that keeps reporting progress is never
            // interrupted, however long it runs in total.
            if (loginRecoveryStartedAt > 0L && sinceStart >= timeoutMs && sinceProgress >= timeoutMs) {
                recoverLoginUi("A operação demorou demais. Verifique a conexão e tente novamente.")
                return
            }
            // Checks again every 5 s while the overlay stays visible.
            loginRecoveryHandler.postDelayed(this, 5_000L)
        }
    }

    /**
     * Sent as device_type with the config, lookup, login and trial requests. The result is tv when
     * the UI mode is television or the device has the leanback feature, and mobile otherwise.
     */
    private fun panelDeviceType(): String {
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

    /**
     * The order of steps matters here. Stored switches and branding are prepared before any view.
     * A recently validated session can finish the activity before setContentView. Views are bound
     * before any styling. The config read, the polling and the click handlers are installed only
     * when no intent-driven auto login has taken over.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Failures while preparing the endpoint runtime and the branding are ignored, so the
        // screen still opens with its defaults.
        try {
            VxEndpointRuntime.init(applicationContext)
        } catch (_: Exception) {}

        try {
            PanelBrandingManager.prepare(applicationContext)
        } catch (_: Exception) {}

        // Last known panel switches, read before any view exists so the first layout already hides
        // or shows the QR block and the test button as in the previous session.
        qrcodeEnabledFromPanel =
        try {
            getSharedPreferences("panel_qrcode", MODE_PRIVATE).getBoolean("enabled", true)
        } catch (_: Exception) { true }

            testEnabledFromPanel =
        try {
            getSharedPreferences("panel_test", MODE_PRIVATE).getBoolean("enabled", true)
        } catch (_: Exception) { true }

        // The button follows the test switch until a config answer sets the two values separately.
        testButtonEnabledFromPanel =
            testEnabledFromPanel

        manterTelaCheiaCelular()

        // Any of these four extras disables the direct jump to home below, so the login screen is
        // always shown after a logout, a forced clean start, an expired session or an auto-login
        // request.
        val pendingLoginReset = intent?.getBooleanExtra("logged_out", false) == true
        val forceCleanLogin = intent?.getBooleanExtra("force_clean_login", false) == true
        val sessionExpired = intent?.getBooleanExtra("session_expired", false) == true
        // An expired session keeps expired credentials coming from the panel from logging in
        // automatically until that state is lifted.
        suppressPanelAutoLoginForExpiredSession = sessionExpired
        val autoLoginRequested = intent?.getBooleanExtra("auto_login", false) == true

        // A forced clean login wipes local catalog, session and preference data before any view is
        // built.
        if (forceCleanLogin) {
            try {
                limparTudoAntesDoLogin()
            } catch (_: Exception) { }
        }

        // DB update scheduling runs on a daemon thread, off the main thread; each of its two steps
        // ignores its own failure.
        thread(name = "db-auto-lite", isDaemon = true) {
            try {
                DbAutoUpdateScheduler.ensureScheduled(applicationContext)
            } catch (_: Exception) { }
            try {
                DbAutoUpdateScheduler.triggerIfDue(applicationContext)
            } catch (_: Exception) { }
        }

        // A recently validated session skips the login screen and opens home directly.
        if (!pendingLoginReset && !forceCleanLogin && !sessionExpired && !autoLoginRequested) {
            try {
                val hasRecentSession = AuthSessionManager.hasRecentValidatedSession(this@LoginActivity)
                if (hasRecentSession) {
                    startActivity(
                        Intent(this@LoginActivity, VxCorePanelActivity::class.java).apply {
                            // NEW_TASK together with CLEAR_TASK replaces the whole task, so
                            // pressing back in home does not come back to this screen.
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            putExtra("start_section", "home")
                            putExtra("reload_db", true)
                        }
                    )
                    finish()
                    // Returns before setContentView, so none of the lateinit views are bound in
                    // this case; onResume guards its own work with isInitialized checks for this
                    // reason.
                    return
                }
            } catch (_: Exception) {}
        }

        setContentView(R.layout.login)
        try { window.decorView.alpha = 1f } catch (_: Exception) {}
        rootContent = findViewById(R.id.rootContent)
        mainCardsRow = findViewById(R.id.mainCardsRow)
        loadingOverlay = findViewById(R.id.loadingOverlay)
        loadingGif = findViewById(R.id.loadingGif)
        loadingText = findViewById(R.id.loadingText)
        loadingProgress = findViewById(R.id.loadingProgress)
        try {
            // The drawable is mutated before tinting, so the tints applied here do not change
            // other users of the same drawable resource.
            loadingProgress.progressDrawable = AppCompatResources.getDrawable(this@LoginActivity, R.drawable.bg_google_tv_progress)?.mutate()
            loadingProgress.progressTintList = ColorStateList.valueOf(Color.WHITE)
            loadingProgress.progressBackgroundTintList =
                ColorStateList.valueOf(Color.parseColor("#33FFFFFF"))
            loadingProgress.indeterminateTintList = ColorStateList.valueOf(Color.WHITE)
        } catch (_: Exception) {}
        loadingPercent = findViewById(R.id.loadingPercent)

        inputUser = findViewById(R.id.inputUsuario)
        inputPass = findViewById(R.id.inputSenha)
        // Made focusable and clickable so remote-control users can reach the eye icon with the
        // D-pad.
        findViewById<View?>(R.id.imgPasswordEye)?.apply {
            isFocusable = true
            isClickable = true
        }
        inputActivationCode = findViewById(R.id.inputActivationCode)
        btnLogin = findViewById(R.id.btnLogin)
        btnTestarGratis = findViewById(R.id.btnTestarGratis)
        // Called right after btnTestarGratis is bound because the test switches are already known
        // from preferences; it also needs btnLogin, bound just above, for the focus link to the
        // right.
        aplicarVisibilidadeBotaoTeste()
        textStatus = findViewById(R.id.textStatus)
        // Needs textStatus, which is bound on the line just before it.
        mostrarAvisoLauncherSeNecessario()

        txtVersao = findViewById(R.id.txtVersao)
        txtMacFooter = findViewById(R.id.txtMacFooter)
        txtMacFooter2 = findViewById(R.id.txtMacFooter2)
        txtMac = findViewById(R.id.txtMac)
        txtMacStatus = findViewById(R.id.txtMacStatus)
        txtSuporteLogin = findViewById(R.id.txtSuporteLogin)
        configurarSuporteLogin()
        leftPanel = findViewById(R.id.leftPanel)
        rightPanel = findViewById(R.id.rightPanel)
        // Runs before the title and radio views are bound; it only touches the panels, the
        // padding, the logo and txtVersao, all bound above.
        ajustarLoginParaTelaPequena()
        txtLoginTitle = findViewById(R.id.txtLoginTitle)
        radioGroup = findViewById(R.id.loginModeGroup)
        radioNormal = findViewById(R.id.radioLoginNormal)
        radioMac = findViewById(R.id.radioLoginMac)
        radioCode = findViewById(R.id.radioLoginCode)
        normalFieldsContainer = findViewById(R.id.normalFieldsContainer)
        codeFieldsContainer = findViewById(R.id.codeFieldsContainer)
        val bgLogin = findViewById<ImageView>(R.id.bgLogin)
        val logo = findViewById<ImageView>(R.id.logo)
        imgQrFooter = findViewById(R.id.imgQrFooter)
        try { imgQrFooter.setBackgroundColor(Color.TRANSPARENT) } catch (_: Exception) {}

        // Starts the background animation only when the layout's drawable is an AnimationDrawable;
        // any other drawable is left static.
        try {
            (bgLogin.drawable as? AnimationDrawable)?.start()
        } catch (_: Exception) {}

        try {
            AppAccentManager.applyToActivity(this@LoginActivity)
        } catch (_: Exception) {}

        // Needs every styled view (both panels, the three inputs, both buttons and the two status
        // texts) already bound, which is why it comes after the last of those lookups.
        applyLoginPalette()

        HomeStartupCoordinator.primeStartupVisuals(this@LoginActivity, true)

        ajustarLogoResponsiva(logo)

        try {
            PanelBrandingManager.loadLogo(this@LoginActivity, logo)
        } catch (_: Exception) {}

        // The bundled QR drawable is set first, so an image shows even if StartupImageCache.loadQr
        // throws; the catch below puts the same drawable back.
        try {
            imgQrFooter.setImageResource(R.drawable.qr_suporte_branco)
        } catch (_: Exception) {}

        try {
            StartupImageCache.loadQr(imgQrFooter)
            imgQrFooter.setBackgroundColor(Color.TRANSPARENT)
            imgQrFooter.visibility = View.VISIBLE
        } catch (_: Exception) {
            try {
                imgQrFooter.setImageResource(R.drawable.qr_suporte_branco)
            } catch (_: Exception) {}
        }

        aplicarLoginResponsivo(rootContent, mainCardsRow, logo)
        // Posted so the wide-landscape layout is applied after onCreate returns, over the values
        // set by aplicarLoginResponsivo.
        rootContent.post { forceLoginFotoLayout() }

        // MAC used for every panel request. It is stored in lower case for requests and
        // upper-cased only for display. MacPanelSync.preferredDeviceMac receives the locally read
        // MAC as its candidate.
        macAtual = MacPanelSync.preferredDeviceMac(this@LoginActivity, getDeviceMacFormatted()).lowercase(Locale.US)

        val reactivationPending = intent?.getBooleanExtra("reactivation_pending", false) == true
        // A blank or missing pending_reason becomes panel_reactivation when reactivation_pending
        // is set, and login_screen otherwise.
        val pendingReason = intent?.getStringExtra("pending_reason")?.trim().orEmpty().ifBlank {
            if (reactivationPending) "panel_reactivation" else "login_screen"
        }
        // The first MAC lookup is started only from this callback, after the pending registration
        // step has run.
        MacPanelSync.ensurePendingRegistration(this@LoginActivity, false, pendingReason) {
            iniciarSincronizacaoAutoritativaInicial()
        }

        val macMostrado = macAtual.uppercase(Locale.US)
        txtMacFooter2.text = "escaneia o qrcode"
        txtMac.text = "MAC: $macMostrado"
        txtMacStatus.text = ""

        txtMacFooter.visibility = View.GONE
        // The caption follows the QR switch here; aplicarVisibilidadePorModo and
        // forceLoginFotoLayout later also require the side panel to be shown.
        txtMacFooter2.visibility = if (qrcodeEnabledFromPanel) View.VISIBLE else View.GONE

        try {
            findViewById<View?>(R.id.qrSupportBox)?.visibility = if (qrcodeEnabledFromPanel) View.VISIBLE else View.GONE
        } catch (_: Exception) {}

        txtMac.visibility = View.VISIBLE
        txtMacStatus.visibility = View.GONE

        txtVersao.text = "Versão: ${getAppVersion()}"

        manterMacSempreVisivel()

        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(inputUser.windowToken, 0)
        // Starts from a known state: overlay hidden, inputs and buttons enabled and emRequisicao
        // false, before any auto-login path sets the flags again.
        esconderLoading()
        setAuthUiReady()
        configurarSeletorModoLogin()

        // When the intent carries complete auto-login credentials the login is already under way,
        // so the config read, the polling, the focus and the click handlers below are not
        // installed. In the trial_wait_completed case the helper returns false, so the screen is
        // still fully set up while its posted login runs.
        if (tentarAutoLoginPorIntent()) return

        // The first config read is not silent: on a network error it still clears txtMacStatus and
        // refreshes the mode-dependent layout.
        consultarConfiguracaoLogin(false)
        iniciarPollingConfiguracaoLogin()

        // Posted so the focus request runs after the first layout, when the button can take focus.
        btnLogin.post { focusLogin() }

        // Ignores taps while home is committed or a request runs. In mac mode, both fields empty
        // asks the panel by MAC; if anything is typed in mac mode, the normal user and password
        // login is used instead.
        btnLogin.setOnClickListener {
            if (jaEntrouHome || emRequisicao) return@setOnClickListener
            val user = inputUser.text?.toString()?.trim().orEmpty()
            val pass = inputPass.text?.toString()?.trim().orEmpty()
            when {
                currentLoginType() == "activation_code" -> executarLoginPorCodigo()
                currentLoginType() == "mac" && user.isBlank() && pass.isBlank() -> executarLoginMac()
                else -> executarLoginNormal()
            }
        }

        btnTestarGratis.setOnClickListener {
            if (jaEntrouHome || emRequisicao) return@setOnClickListener
            // Both panel switches must be on. The button can still be visible from stored
            // preferences, and this check applies the latest config answer at tap time.
            if (testButtonEnabledFromPanel && testEnabledFromPanel) {
                abrirModalTesteGratis()
            }
        }

        try {
            // The optional MAC button opens the reseller pairing code dialog; the try keeps a
            // layout without it from breaking onCreate.
            findViewById<View?>(R.id.btnLoginMac)?.setOnClickListener {
                if (jaEntrouHome || emRequisicao) return@setOnClickListener
                abrirCodigoRevendedor()
            }
        } catch (_: Exception) {}

        // After a logout the fields are cleared and the screen is reset; otherwise any values
        // passed by the splash are prefilled without submitting.
        if (pendingLoginReset) {
            atualizarTelaLoginAposLogout()
        } else {
            aplicarPrefillSeVeioDaSplash()
        }

        if (reactivationPending) {
            val msg = intent?.getStringExtra("mensagem")?.trim().orEmpty()
            // The intent's message wins; a blank one is replaced by the default reactivation text.
            textStatus.text = msg.ifBlank { "Aparelho enviado ao painel. Aguarde uma nova ativação." }
        }
    }

    private fun mostrarAvisoLauncherSeNecessario() {
        // Runs only when launcher_login_required is set. The message goes both to the status line
        // and to a long toast, and a blank login_message is replaced by the default text.
        if (intent?.getBooleanExtra("launcher_login_required", false) != true) return
        val message = intent?.getStringExtra("login_message")?.trim()?.takeIf { it.isNotBlank() }
            ?: "Faça login no app para abrir filmes, séries e canais pela launcher."
        try {
            textStatus.text = message
            textStatus.setTextColor(Color.WHITE)
        } catch (_: Exception) {

        }
        try {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        } catch (_: Exception) {

        }
    }

    /**
     * Returns true only when this helper has taken over the login: local data is cleared on a
     * worker thread and salvarSessaoEEntrar is called with the intent's values. The trial-wait
     * case schedules executarLogin and returns false. prefill_dns, prefill_user and prefill_pass
     * must all be non-blank, otherwise nothing happens and false is returned.
     */
    private fun tentarAutoLoginPorIntent(): Boolean {
        val auto = intent?.getBooleanExtra("auto_login", false) == true
        if (!auto) return false

        val dns = XtreamEndpoint.normalizeBase(intent.getStringExtra("prefill_dns"))
        val user = intent.getStringExtra("prefill_user")?.trim().orEmpty()
        val pass = intent.getStringExtra("prefill_pass")?.trim().orEmpty()
        if (dns.isBlank() || user.isBlank() || pass.isBlank()) return false

        // Each entry is normalized by XtreamEndpoint.normalizeBase, blanks are dropped and
        // duplicates are removed keeping the first position; an empty result falls back to the
        // single prefill_dns.
        val dnsListFromIntent = intent.getStringArrayListExtra("prefill_dns_list")
            ?.map { XtreamEndpoint.normalizeBase(it) }
            ?.filter { it.isNotBlank() }
            ?.distinct()
            .orEmpty()
        val dnsList = if (dnsListFromIntent.isNotEmpty()) dnsListFromIntent else listOf(dns)
        val nome = intent.getStringExtra("prefill_nome")?.trim().orEmpty()
        val whatsapp = intent.getStringExtra("prefill_whatsapp")?.trim().orEmpty()
        val vencimento = intent.getStringExtra("prefill_vencimento")?.trim().orEmpty()
        // prefill_revendedor_id wins and prefill_owner_id is the fallback; negative values become
        // 0.
        val revendedorId = intent.getIntExtra(
            "prefill_revendedor_id",
            intent.getIntExtra("prefill_owner_id", 0)
        ).coerceAtLeast(0)

        val trialWaitCompleted = intent.getBooleanExtra("trial_wait_completed", false)
        // These credentials come from a trial whose activation wait has already ended. They are
        // checked through executarLogin with three retries instead of being saved without a
        // request, and autoTrialDisparado keeps the automatic trial from firing again.
        if (trialWaitCompleted) {
            autoTrialDisparado = true
            trialAutoLoginRetriesRemaining = 3
            selectMode("normal")
            inputUser.setText(user)
            inputPass.setText(pass)
            textStatus.text = "Acesso ativado. Entrando automaticamente..."
            // Set now and cleared inside the post: it blocks taps until the post runs, and
            // executarLogin itself refuses to start while it is still true.
            emRequisicao = true
            rootContent.post {
                if (!isFinishing && !isDestroyed && !jaEntrouHome) {
                    emRequisicao = false
                    executarLogin("normal", user, pass, null, dnsList, dns, nome, whatsapp, vencimento, revendedorId)
                }
            }
            return false
        }

        // This path sends no auth request: the intent's credentials go to salvarSessaoEEntrar
        // after local data is cleared. emRequisicao stays set so taps are ignored meanwhile.
        emRequisicao = true
        val isAutoServerSwitch = intent.getBooleanExtra("server_switch_relogin", false)
        if (isAutoServerSwitch) {
            try {
                MultiServerManager.extendServerSwitchGuard(applicationContext)
                textStatus.text = "Servidor alterado. Preparando uma nova indexação..."
                mostrarLoading("Limpando catálogo anterior...")
            } catch (_: Exception) {

            }
        }

        // The cleanup runs on a worker thread. resetRuntimeState=false keeps emRequisicao and the
        // attempt id as they are while the clean start is prepared.
        thread(name = "login-auto-prepare") {
            if (intent.getBooleanExtra("server_switch_relogin", false)) {
                try {
                    MultiServerManager.clearForServerRelogin(applicationContext)
                } catch (_: Exception) {

                }
            }
            limparTudoAntesDoLogin(false)

            runOnUiThread {
                // Rechecked on the UI thread because the activity may have finished, or home
                // opened, while the cleanup ran.
                if (!isFinishing && !isDestroyed && !jaEntrouHome) {
                    salvarSessaoEEntrar(macAtual, user, pass, dns, dnsList, nome, whatsapp, vencimento, revendedorId)
                }
            }
        }

        return true
    }

    private fun configurarSeletorModoLogin() {

        radioGroup.visibility = View.GONE

        // The listener refreshes the fields whenever selectMode checks a different radio button.
        radioGroup.setOnCheckedChangeListener { _, _ ->
            atualizarModoLoginUi()
        }

        // Starts in normal mode with the selector hidden; a config answer later calls selectMode
        // with the panel's mode.
        activeLoginModeFromPanel = "normal"
        radioNormal.isChecked = true
        atualizarModoLoginUi()
    }

    private fun currentLoginType(): String = when (activeLoginModeFromPanel) {
        "mac" -> "mac"
        "activation_code" -> "activation_code"
        else -> "normal"
    }

    /**
     * Falls back to reading the device MAC when macAtual is still blank; the phone UI uses a 12 sp
     * font instead of 16 sp.
     */
    private fun manterMacSempreVisivel() {
        val mac = macAtual.uppercase(Locale.US).ifBlank {
            getDeviceMacFormatted().uppercase(Locale.US)
        }
        txtMac.text = "MAC: $mac"
        txtMac.visibility = View.VISIBLE
        txtMac.setTextColor(Color.parseColor("#FF7A80"))
        txtMac.gravity = Gravity.CENTER
        txtMac.textSize = if (isLoginPhoneUi()) 12f else 16f
        txtMac.setPadding(0, 0, 0, 0)
    }

    /**
     * Makes the support label behave like a button for both touch and D-pad: focus swaps its
     * background, and a click or a center/enter key release opens the QR dialog. Any failure
     * leaves the label unstyled.
     */
    private fun configurarSuporteLogin() {
        try {
            txtSuporteLogin.text = "Quer suporte?"
            txtSuporteLogin.textSize = if (isLoginPhoneUi()) 12f else 13f
            txtSuporteLogin.setTextColor(Color.WHITE)
            txtSuporteLogin.gravity = Gravity.CENTER
            txtSuporteLogin.isFocusable = true
            txtSuporteLogin.isFocusableInTouchMode = true
            txtSuporteLogin.isClickable = true
            txtSuporteLogin.letterSpacing = 0.06f
            txtSuporteLogin.setPadding(dpLogin(12), dpLogin(7), dpLogin(12), dpLogin(7))
            txtSuporteLogin.background = suporteBackground(false)
            txtSuporteLogin.setOnFocusChangeListener { v, hasFocus ->
                v.background = suporteBackground(hasFocus)
            }
            txtSuporteLogin.setOnClickListener { abrirModalSuporteQr() }
            txtSuporteLogin.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
                    abrirModalSuporteQr()
                    true
                } else false
            }
        } catch (_: Exception) {

        }
    }

    private fun suporteBackground(focused: Boolean): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dpLogin(18).toFloat()
            setColor(if (focused) Color.parseColor("#22E50914") else Color.parseColor("#10FFFFFF"))
            setStroke(dpLogin(if (focused) 2 else 1), if (focused) Color.WHITE else Color.parseColor("#55FFFFFF"))
        }
    }

    private fun macHintLabel(): String {
        return "Seu aparelho sera ativado automaticamente."
    }

    /**
     * The QR block needs both the panel switch and room for the side panel. On the phone UI the
     * image is not reloaded, and when the switch is off the method returns after hiding the block.
     */
    private fun atualizarVisibilidadeSuporteLogin() {
        try {
            txtSuporteLogin.visibility = View.VISIBLE
            txtMacFooter2.text = "escaneia o qrcode"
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
                StartupImageCache.loadQr(imgQrFooter)
                imgQrFooter.setBackgroundColor(Color.TRANSPARENT)
            } catch (_: Exception) {
                try { imgQrFooter.setImageResource(R.drawable.qr_suporte_branco) } catch (_: Exception) {}
            }
        } catch (_: Exception) {}
    }

    /**
     * mac mode shows the same user and password fields as normal mode, because credentials typed
     * in mac mode still log in through the normal path. The palette is reapplied only when no
     * request is running.
     */
    private fun atualizarModoLoginUi() {
        manterMacSempreVisivel()
        val type = currentLoginType()
        if (type == "mac") {
            normalFieldsContainer.visibility = View.VISIBLE
            codeFieldsContainer.visibility = View.GONE
            btnLogin.text = "→   Entrar"
            atualizarVisibilidadeSuporteLogin()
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

    /**
     * Normalizes the mode, stores it and checks the matching radio button. The group's listener
     * and the final call both refresh the fields, so a mode change refreshes them twice.
     */
    private fun selectMode(tipo: String) {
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

    /**
     * Returns an empty string for a missing key, a null value, a nested object or array, text that
     * looks like JSON, and the words null or undefined in any case. This keeps a value like "[]"
     * or "null" from being used as a username or DNS. Example: a value of " abc " gives "abc".
     */
    private fun valorTextoSeguro(source: JSONObject?, key: String): String {
        if (source == null || !source.has(key) || source.isNull(key)) return ""
        val raw = source.opt(key) ?: return ""
        if (raw is JSONObject || raw is JSONArray) return ""
        val value = raw.toString().trim()
        if (value.isBlank()) return ""
        if ((value.startsWith("{") && value.endsWith("}")) || (value.startsWith("[") && value.endsWith("]"))) return ""
        if (value.equals("null", true) || value.equals("undefined", true)) return ""
        return value
    }

    /**
     * The first non-blank value wins. Sources are scanned in order and, inside each source, keys
     * in order, so any matching key in an earlier source beats even the first key in a later one.
     */
    private fun optStringFrom(sources: List<JSONObject?>, vararg keys: String): String {
        for (source in sources) {
            if (source == null) continue
            for (key in keys) {
                val value = valorTextoSeguro(source, key)
                if (value.isNotBlank()) return value
            }
        }
        return ""
    }

    /**
     * Looks in the nested user, usuario, dados, data, account and cliente objects and then the
     * root; the first positive id wins, and 0 comes back when none is found. Inside one source
     * revendedor_id is read first, then owner_id, then usuario_id, so an explicit revendedor_id of
     * 0 hides an owner_id in the same source.
     */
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
            val id = source.optInt(
                "revendedor_id",
                source.optInt("owner_id", source.optInt("usuario_id", 0))
            )
            if (id > 0) return id
        }
        return 0
    }

    /**
     * Flattens the many response shapes into one object with dns, username, password, nome,
     * whatsapp, vencimento, revendedor_id, owner_id and dns_list. Username, password and DNS go
     * through XtreamEndpoint.resolve, so the stored values are what it resolves, not the raw
     * strings. It is internal, not private, so other classes in the module can call it.
     */
    internal fun montarCredenciaisPainel(json: JSONObject): JSONObject {
        // Only the first present alias of each pair is used; when both user and usuario exist,
        // usuario is ignored here, although extrairDnsList and extrairRevendedorIdPainel still
        // read it.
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
        // Uses the same per-source precedence as extrairRevendedorIdPainel, but over these four
        // sources only.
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
        // The resolved DNS is put first, so it stays the preferred host in dns_list.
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

    /**
     * Only complete profiles count. The new list is rejected when it is shorter than the count the
     * response declares or, with no declared count, shorter than the locally cached list. Example:
     * cache 3, response 2, no count: the cached list is kept. An accepted list becomes
     * pendingPanelServers and is saved.
     */
    private fun sincronizarServidoresDaResposta(json: JSONObject) {
        val servers = runCatching { MultiServerManager.parseFromResponse(json) }
            .getOrElse { emptyList() }
            .filter { it.isComplete }
        if (servers.isEmpty()) return
        // First positive servers_count, server_count or dns_count found in the root, data, result,
        // user or usuario object, checked in that order.
        val declaredCount = sequenceOf(
            json,
            json.optJSONObject("data"),
            json.optJSONObject("result"),
            json.optJSONObject("user"),
            json.optJSONObject("usuario")
        )
            .filterNotNull()
            .mapNotNull { source ->
                val count = source.optInt("servers_count", source.optInt("server_count", source.optInt("dns_count", 0)))
                count.takeIf { it > 0 }
            }
            .firstOrNull() ?: 0
        val cachedCount = runCatching { MultiServerManager.getServers(applicationContext).size }.getOrDefault(0)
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
        // as they were. syncAvailableFromPanel answers whether the active server is still available
        // in the panel's list; the switch guard is finished then.
        thread(start = true, isDaemon = true, name = "login-sync-multiserver") {
            try {
                // A null lookup ends the thread without any change.
                val result = MacPanelSync.lookupSync(applicationContext, mac) ?: return@thread
                if (result.status == "ok" && result.servers.isNotEmpty()) {
                    // The guard is finished only when syncAvailableFromPanel reports true.
                    val changed = MultiServerManager.syncAvailableFromPanel(applicationContext, result.servers)
                    if (changed) MultiServerManager.finishServerSwitchGuard(applicationContext)
                }
            } catch (_: Throwable) {}
        }
    }

    /**
     * Returns true only when it has scheduled a login. It refuses while a request runs or home is
     * committed, and also when the resolved credentials are incomplete. Config polling is
     * cancelled only once the credentials are usable, so a failed check leaves polling running.
     */
    private fun tentarEntrarComCredenciaisDoPainel(json: JSONObject, sourceLabel: String): Boolean {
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
        if (!resolvedPanel.isComplete) return false
        cancelarPollingConfiguracaoLogin()
        // Builds a host list without duplicates, in the order of the panel's dns_list, then moves
        // the resolved DNS to the front if it was missing.
        val dnsListFinal = mutableListOf<String>()
        val dnsArray = painel.optJSONArray("dns_list") ?: JSONArray()
        for (i in 0 until dnsArray.length()) {
            val candidate = XtreamEndpoint.normalizeBase(dnsArray.optString(i))
            if (candidate.isNotBlank() && !dnsListFinal.contains(candidate)) dnsListFinal.add(candidate)
        }
        if (dns.isNotBlank() && !dnsListFinal.contains(dns)) dnsListFinal.add(0, dns)

        // The wording depends only on whether the caller passed "config"; poll answers get the
        // credentials text.
        val labelStatus = if (sourceLabel == "config") "MAC cadastrado. Entrando..." else "Credenciais encontradas. Entrando..."
        textStatus.text = labelStatus
        mostrarLoading("Preparando catálogo...")
        aplicarBrandingDaResposta(json, painel.optInt("revendedor_id", 0))

        // Libera o estado de requisicao antes de chamar executarLogin().
        emRequisicao = false

        // Posted, so executarLogin runs after this config callback returns; the checks repeat
        // because home may have opened in between.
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

    /**
     * Reads the panel's config for this MAC on a worker thread and applies it on the UI thread:
     * the mode, the test and QR switches (also stored), the branding, the automatic MAC trial, and
     * an automatic login when the MAC already has credentials. fromPolling adds the busy guard and
     * changes what happens when the credentials cannot be used. silent skips the UI refresh after
     * an exception.
     */
    private fun consultarConfiguracaoLogin(silent: Boolean, fromPolling: Boolean = false) {
        if (fromPolling) {
            // A poll is dropped, not queued, when one is already running or a login is in
            // progress.
            if (configPollingBusy || jaEntrouHome || emRequisicao || isFinishing || isDestroyed) return
            configPollingBusy = true
        }
        thread(name = if (fromPolling) "login-config-poll" else "login-config", priority = Thread.NORM_PRIORITY) {
            try {
                val request = Request.Builder()
                    .url(getLoginConfigUrl())
                    .get()
                    .build()

                configClient.newCall(request).execute().use { response ->
                    val bodyText = response.body?.string().orEmpty()
                    // A non-2xx answer, an empty body, text that is not JSON or a status other
                    // than ok is ignored without touching the UI or the stored switches.
                    if (!response.isSuccessful || bodyText.isBlank()) return@use

                    val json = try {
                        JSONObject(bodyText)
                    } catch (_: Exception) {
                        return@use
                    }

                    if (json.optString("status") != "ok") return@use

                    val activeMode = json.optString("active_login_mode", "normal")
                    val macRegistered = json.optBoolean("mac_registered", false)
                    val macHasCredentials = json.optBoolean("mac_has_credentials", false)
                    // test_button_enabled defaults to on, and test_enabled defaults to the
                    // button's value. When test_enabled is 0 the button is forced off too.
                    // Example: test_button_enabled 1 with test_enabled 0 turns both off.
                    var testButtonEnabled = json.optInt("test_button_enabled", 1) == 1
                    val testEnabled = json.optInt("test_enabled", if (testButtonEnabled) 1 else 0) == 1
                    // A disabled test feature also hides the test button
                    if (!testEnabled) testButtonEnabled = false
                    val qrcodeEnabled = json.optInt("qrcode_app_enabled", 1) == 1
                    val branding = json.optJSONObject("branding")
                    val userBranding = json.optJSONObject("user")
                    val revendaId = extrairRevendedorIdPainel(json)
                    val logoUrl = optStringFrom(
                        listOf(branding, userBranding, json),
                        "logo_url", "revenda_logo_url"
                    ).trim()
                    // logo_version wins, and logo_updated_at is the fallback; negative values
                    // become 0.
                    val logoVersion = json.optLong("logo_version", json.optLong("logo_updated_at", 0L)).coerceAtLeast(0L)
                    val brandingSignature = "$revendaId|$logoVersion|$logoUrl"
                    val autoMacEnabled = json.optInt("auto_mac_enabled", 0) == 1
                    // An explicit can_auto_trial wins. Without it, an automatic trial is allowed
                    // only when auto_mac_enabled is 1 and the mode is mac.
                    val canAutoTrial = if (json.has("can_auto_trial")) json.optBoolean("can_auto_trial", false) else (autoMacEnabled && activeMode == "mac")
                    // Signature of every value that changes the layout; compared with
                    // lastAppliedConfigUiSignature below.
                    val uiSignature = listOf(
                        activeMode,
                        macRegistered.toString(),
                        macHasCredentials.toString(),
                        testButtonEnabled.toString(),
                        testEnabled.toString(),
                        qrcodeEnabled.toString(),
                        canAutoTrial.toString(),
                        revendaId.toString()
                    ).joinToString("|")

                    runOnUiThread {
                        // The switches are applied even when home was already committed; only a
                        // finishing activity skips them.
                        if (isFinishing || isDestroyed) return@runOnUiThread
                        activeLoginModeFromPanel = activeMode
                        macRegisteredOnPanel = macRegistered
                        macHasCredentialsOnPanel = macHasCredentials
                        testButtonEnabledFromPanel = testButtonEnabled
                        testEnabledFromPanel = testEnabled
                        try {
                            // Stored so the next onCreate starts with the same test visibility;
                            // the stored value is true only when both switches are on.
                            getSharedPreferences("panel_test", MODE_PRIVATE)
                                .edit()
                                .putBoolean("enabled", testButtonEnabled && testEnabled)
                                .apply()
                        } catch (_: Exception) {}

                        qrcodeEnabledFromPanel = qrcodeEnabled
                        try {
                            getSharedPreferences("panel_qrcode", MODE_PRIVATE)
                                .edit()
                                .putBoolean("enabled", qrcodeEnabled)
                                .apply()
                        } catch (_: Exception) {}

                        autoMacTestEnabledFromPanel = canAutoTrial

                        // Fires the trial bridge at most once and returns right away, so nothing
                        // else from this answer is applied; when the bridge starts, it finishes
                        // this activity.
                        if (activeMode == "mac" && canAutoTrial && !macHasCredentials && !autoTrialDisparado && !trialActivationCountdownActive) {
                            autoTrialDisparado = true
                            abrirBridgeTesteAutomaticoMac()
                            return@runOnUiThread
                        }

                        txtMacStatus.text = ""
                        // The mode, the lock and the layout are refreshed only when a
                        // layout-relevant value changed since the last answer.
                        if (uiSignature != lastAppliedConfigUiSignature) {
                            lastAppliedConfigUiSignature = uiSignature
                            selectMode(activeMode)
                            aplicarRestricaoModoPainel(activeMode)
                            aplicarVisibilidadePorModo()
                        }

                        if (brandingSignature != lastAppliedBrandingSignature) {
                            lastAppliedBrandingSignature = brandingSignature
                            lastAppliedBrandingOwner = revendaId
                            // A failed branding update counts as not accepted. Only an accepted
                            // one reloads the logo with force=true and reloads the QR image.
                            val acceptedRemote = try {
                                PanelBrandingManager.updateRemoteBranding(
                                    applicationContext,
                                    revendaId,
                                    logoUrl,
                                    logoVersion,
                                    json.optString("branding_revision")
                                )
                            } catch (_: Exception) {
                                false
                            }

                            if (acceptedRemote) {
                                try {
                                    findViewById<ImageView>(R.id.logo)?.let {
                                        ajustarLogoResponsiva(it)
                                        PanelBrandingManager.loadLogo(this, it, true)
                                    }
                                } catch (_: Exception) {}

                                try {
                                    StartupImageCache.loadQr(imgQrFooter)
                                } catch (_: Exception) {}
                            }
                        }

                        // Credentials are already assigned to this MAC. When the screen was opened
                        // for an expired session and these credentials are expired too, only a
                        // message is shown; otherwise the expiry suppression is lifted and a login
                        // is attempted.
                        if (macHasCredentials) {
                            val credentials = montarCredenciaisPainel(json)
                            val credentialsExpired = MacPanelSync.isExpirationExpired(credentials.optString("vencimento"))
                            if (suppressPanelAutoLoginForExpiredSession && credentialsExpired) {
                                val expiredText = "Conta vencida. Aguarde a renovação no painel."
                                // Written only when different, so repeated polls do not rewrite
                                // the same text.
                                if (textStatus.text.toString() != expiredText) {
                                    textStatus.text = expiredText
                                }
                                return@runOnUiThread
                            }
                            suppressPanelAutoLoginForExpiredSession = false

                            if (tentarEntrarComCredenciaisDoPainel(
                                    json,
                                    if (fromPolling) "config_poll" else "config"
                                )
                            ) {
                                return@runOnUiThread
                            }

                            // When the credentials could not be used and this answer came from a
                            // poll, the lookup endpoint is asked instead.
                            if (fromPolling && !emRequisicao) {
                                consultarMacNoPainel(false)
                                return@runOnUiThread
                            }
                        }

                        // A first, non-poll read that did not start a login asks the panel by MAC
                        // once, only in mac mode and only while expiry suppression is off.
                        if (!fromPolling && !suppressPanelAutoLoginForExpiredSession) tentarLoginAutomaticoPorMac()
                    }
                }
            } catch (e: Exception) {
                // Errors are logged with class and message only.
                Log.w("LoginActivity", "Falha na configuração do painel: ${e.javaClass.simpleName}: ${e.message}")
                if (!silent) {
                    runOnUiThread {
                        if (!isFinishing && !isDestroyed) {
                            txtMacStatus.text = ""
                            aplicarVisibilidadePorModo()
                        }
                    }
                }
            } finally {
                // Cleared in finally, so an exception or an early return from use never leaves
                // polling stuck busy; the UI part runs later on the main thread.
                if (fromPolling) configPollingBusy = false
            }
        }
    }

    /**
     * Locks the mode to the panel's choice by hiding the group and disabling all three radios.
     * setAuthUiLoading(false) later enables only the radio that matches this mode.
     */
    private fun aplicarRestricaoModoPainel(mode: String) {
        val normalizedMode = when (mode) {
            "mac", "activation_code" -> mode
            else -> "normal"
        }
        activeLoginModeFromPanel = normalizedMode
        radioGroup.visibility = View.GONE
        radioNormal.isEnabled = false
        radioMac.isEnabled = false
        radioCode.isEnabled = false
    }

    /**
     * A hidden button also loses focusability and is made fully transparent, so D-pad navigation
     * skips it. btnLogin's right-focus target points at the test button only while it is visible.
     * loading defaults to the current emRequisicao.
     */
    private fun aplicarVisibilidadeBotaoTeste(loading: Boolean = emRequisicao) {
        val button = btnTestarGratis
        val visible = testButtonEnabledFromPanel && testEnabledFromPanel
        button.visibility = if (visible) View.VISIBLE else View.GONE
        button.isEnabled = visible && !loading
        button.isFocusable = visible
        button.isFocusableInTouchMode = visible
        button.alpha = if (visible) 1.0f else 0.0f
        btnLogin.nextFocusRightId = if (visible) R.id.btnTestarGratis else R.id.btnLogin
    }

    /**
     * Refreshes the QR block, the test button and the title for the current mode; several of these
     * steps run more than once in a single call.
     */
    private fun aplicarVisibilidadePorModo() {
        manterMacSempreVisivel()
        val tipo = currentLoginType()
        // MAC continua sempre visível.
        aplicarLayoutQrDoPainel()
        rightPanel.visibility = View.VISIBLE

        // QR aparece somente se liberado pelo painel e se o painel lateral estiver em uso.
        val mostrarQrPainel = qrcodeEnabledFromPanel && shouldShowLoginLeftPanel()
        // Atualiza referências ao bloco QR. Se o cache conseguir aplicar uma imagem customizada,
        // ela substitui a imagem padrão. Se falhar, mantém o drawable padrão.
        try {
            findViewById<View?>(R.id.qrSupportBox)?.visibility = if (mostrarQrPainel) View.VISIBLE else View.GONE
        } catch (_: Exception) {}
        txtMacFooter2.visibility = if (mostrarQrPainel) View.VISIBLE else View.GONE
        imgQrFooter.visibility = if (mostrarQrPainel) View.VISIBLE else View.GONE
        if (mostrarQrPainel) {
            try { imgQrFooter.setImageResource(R.drawable.qr_suporte_branco) } catch (_: Exception) {}
            try {
                StartupImageCache.loadQr(imgQrFooter)
                imgQrFooter.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            } catch (_: Exception) { 
                try { imgQrFooter.setImageResource(R.drawable.qr_suporte_branco) } catch (_: Exception) {}
            }
        }

        aplicarVisibilidadeBotaoTeste()
        atualizarVisibilidadeSuporteLogin()
        forceLoginFotoLayout()

        if (tipo == "mac") {
            txtLoginTitle.text = "Faça login na sua conta"

            atualizarVisibilidadeSuporteLogin()
            normalFieldsContainer.visibility = View.VISIBLE
            codeFieldsContainer.visibility = View.GONE
            btnLogin.visibility = View.VISIBLE
            btnLogin.text = "→   Entrar"
            aplicarVisibilidadeBotaoTeste()
            // In mac mode the hint appears only when tests are off and no credentials were found
            // for this MAC; otherwise the status line keeps its text.
            if (!testEnabledFromPanel && !macHasCredentialsOnPanel) textStatus.text = "Teste desativado. Aguarde liberação do painel ou entre com credenciais liberadas."
            forceLoginFotoLayout()
        } else {
            txtLoginTitle.text = "Faça login na sua conta"
            btnLogin.visibility = View.VISIBLE
            atualizarVisibilidadeSuporteLogin()
            atualizarModoLoginUi()
            aplicarVisibilidadeBotaoTeste()
            forceLoginFotoLayout()
        }
    }

    private fun shouldShowLoginLeftPanel(): Boolean {
        // Celular/tablet pequeno em paisagem não pode usar o painel lateral, senão corta o login.
        // Usa widthDp/heightDp reais da configuração. Em phone pequeno, usa layout empilhado.
        return try {
            val c = resources.configuration
            val wDp = c.screenWidthDp.takeIf { it > 0 } ?: (resources.displayMetrics.widthPixels / resources.displayMetrics.density).toInt()
            val hDp = c.screenHeightDp.takeIf { it > 0 } ?: (resources.displayMetrics.heightPixels / resources.displayMetrics.density).toInt()
            val dm = resources.displayMetrics
            // A real landscape screen (at least 900 px wide, wider than tall and at least 440 px
            // high) always keeps the side panel. Other screens need at least 700 x 360 dp in
            // landscape. Example: a 640 x 360 dp phone at density 3 is 1920 x 1080 px, so it
            // counts as real landscape and keeps the panel.
            val realLandscape = dm.widthPixels >= 900 && dm.widthPixels > dm.heightPixels && dm.heightPixels >= 440
            if (!realLandscape && (wDp < 700 || hDp < 360 || wDp <= hDp)) return false
            true
        } catch (_: Exception) { false }
    }

    /**
     * A wide landscape screen (at least 900 px wide and wider than tall) is never phone UI.
     * Otherwise, a device that is not a TV and has a smallest width under 700 dp is phone UI. The
     * fallback compares raw pixels with 900 dp.
     */
    private fun isLoginPhoneUi(): Boolean {
        return try {
            if (isLoginWideLandscapeUi()) return false
            val c = resources.configuration
            (c.uiMode and Configuration.UI_MODE_TYPE_MASK) != Configuration.UI_MODE_TYPE_TELEVISION && c.smallestScreenWidthDp < 700
        } catch (_: Exception) {
            !isLoginWideLandscapeUi() && resources.displayMetrics.widthPixels < AppAccentManager.dp(this, 900)
        }
    }

    private fun isLoginWideLandscapeUi(): Boolean {
        return try {
            val dm = resources.displayMetrics
            dm.widthPixels >= 900 && dm.widthPixels > dm.heightPixels
        } catch (_: Exception) { false }
    }

    /**
     * Applies the fixed side-by-side layout, but only on wide landscape screens; elsewhere it
     * returns at once and leaves the layout set by aplicarLoginResponsivo and
     * ajustarLoginParaTelaPequena. Every failure is swallowed.
     */
    private fun forceLoginFotoLayout() {
        try {
            if (!isLoginWideLandscapeUi()) return
            val c = resources.configuration
            val wDp = c.screenWidthDp.takeIf { it > 0 } ?: (resources.displayMetrics.widthPixels / resources.displayMetrics.density).toInt()
            val hDp = c.screenHeightDp.takeIf { it > 0 } ?: (resources.displayMetrics.heightPixels / resources.displayMetrics.density).toInt()
            val showLeft = shouldShowLoginLeftPanel()
            // Heights under 620 dp get smaller padding and fonts, here and in
            // applyWideLoginCompactControls.
            val compactHeight = hDp < 620

            // Layout fixo:
            // [foto/suporte à esquerda] + [card de login à direita], alinhados ao centro.
            // Examples with the panel: wDp 1000 gives 34 dp start and 38 dp end padding; wDp 1280
            // gives 58 and 66. Without the panel, both are 14.
            val sidePadding = if (!showLeft) 14 else if (wDp < 1200) 34 else 58
            val sidePaddingEnd = sidePadding + if (!showLeft) 0 else if (wDp < 1200) 4 else 8
            val topPadding = if (compactHeight) 8 else 18
            (rootContent as? LinearLayout)?.apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
                setPadding(dpLogin(sidePadding), dpLogin(topPadding), dpLogin(sidePaddingEnd), dpLogin(topPadding))
                clipChildren = false
                clipToPadding = false
                visibility = View.VISIBLE
            }
            (mainCardsRow as? LinearLayout)?.apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
                clipChildren = false
                clipToPadding = false
                visibility = View.VISIBLE
                layoutParams?.let {
                    it.width = ViewGroup.LayoutParams.MATCH_PARENT
                    it.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    layoutParams = it
                }
            }
            // The right card is always shown; only the left photo and support column depends on
            // the room available.
            leftPanel.visibility = if (showLeft) View.VISIBLE else View.GONE
            rightPanel.visibility = View.VISIBLE

            (leftPanel.layoutParams as? LinearLayout.LayoutParams)?.let { lp ->
                // Com painel lateral, a foto ocupa a área da esquerda.
                lp.weight = if (showLeft) 1f else 0f
                lp.width = if (showLeft) 0 else 1
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
                lp.marginStart = 0
                lp.marginEnd = 0
                leftPanel.layoutParams = lp
            }
            (rightPanel.layoutParams as? LinearLayout.LayoutParams)?.let { lp ->
                // Login à direita, colado ao painel da foto.
                // Telas menores diminuem a largura do card.
                val loginWidthDp = when {
                    // Example: 700 dp wide gives a 672 dp card; a width under 328 dp is clamped up
                    // to 300 dp.
                    wDp < 760 -> (wDp - 28).coerceAtLeast(300)
                    wDp < 1000 -> 380
                    wDp < 1200 -> 410
                    else -> 440
                }
                lp.width = dpLogin(loginWidthDp)
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
                lp.weight = 0f
                // With the side panel, the card gets a start gap of 22 dp, or 36 dp from 1200 dp
                // wide, after the photo column.
                lp.marginStart = if (showLeft) dpLogin(if (wDp < 1200) 22 else 36) else 0
                lp.marginEnd = 0
                rightPanel.layoutParams = lp
            }

            try {
                (rightPanel as? android.view.ViewGroup)?.setPadding(
                    if (showLeft) 0 else dpLogin(12),
                    if (compactHeight) dpLogin(4) else dpLogin(8),
                    if (showLeft) 0 else dpLogin(12),
                    if (compactHeight) dpLogin(4) else dpLogin(8)
                )
            } catch (_: Exception) {}

            // The QR block needs both the side panel and the panel switch.
            val showQr = showLeft && qrcodeEnabledFromPanel
            try { findViewById<View?>(R.id.qrSupportBox)?.visibility = if (showQr) View.VISIBLE else View.GONE } catch (_: Exception) {}
            try { txtMacFooter2.visibility = if (showQr) View.VISIBLE else View.GONE } catch (_: Exception) {}
            try { imgQrFooter.visibility = if (showQr) View.VISIBLE else View.GONE } catch (_: Exception) {}
            if (showQr) {
                // Unlike the other QR refreshes, this one does not set the bundled drawable first;
                // it falls back to it only when loadQr throws.
                try {
                    StartupImageCache.loadQr(imgQrFooter)
                } catch (_: Exception) { 
                    try { imgQrFooter.setImageResource(R.drawable.qr_suporte_branco) } catch (_: Exception) {}
                }
            }

            // Fonte fixa no modo foto.
            try {
                txtLoginTitle.text = "Faça login na sua conta"
                txtLoginTitle.gravity = Gravity.CENTER
                txtLoginTitle.textAlignment = View.TEXT_ALIGNMENT_CENTER
                // Em altura compacta, reduz a fonte.
                // Usa tamanhos fixos para não variar de aparelho para aparelho.
                txtLoginTitle.textSize = if (compactHeight) 19f else 24f
            } catch (_: Exception) {}
            try {
                findViewById<TextView?>(R.id.txtLoginSubtitle)?.apply {
                    text = "Entre com seu usuário e senha para continuar."
                    gravity = Gravity.CENTER
                    textAlignment = View.TEXT_ALIGNMENT_CENTER
                    textSize = if (compactHeight) 12f else 14f
                }
            } catch (_: Exception) {}
            try { btnLogin.text = "→   Entrar" } catch (_: Exception) {}
            try {
                btnTestarGratis.text = "Teste"
                try { aplicarVisibilidadeBotaoTeste() } catch (_: Exception) {}
            } catch (_: Exception) {}

            // Exibe MAC sempre; não exibe mensagem de status do MAC.
            try { txtMac.visibility = View.VISIBLE } catch (_: Exception) {}
            try { txtMacStatus.visibility = View.GONE } catch (_: Exception) {}
            try {
                // Applies the height-tier sizes last, so they override the title size set just
                // above.
                applyWideLoginCompactControls(hDp, compactHeight)
                rootContent.requestLayout()
                mainCardsRow.requestLayout()
            } catch (_: Exception) {}
        } catch (_: Exception) {}
    }

    // Sizes are picked from three tiers: very short screens (< 540dp), compact height, and normal.
    private fun applyWideLoginCompactControls(heightDp: Int, compactHeight: Boolean) {

        try {

            // Heights under 540 dp take the smallest tier. Because compactHeight means under 620
            // dp, the middle tier covers 540 to 619 dp.
            val veryCompact = heightDp < 540

            // Sets a fixed height in dp from the tier; views missing from the layout, or without
            // layout params, are skipped.
            fun resizeHeight(viewId: Int, normal: Int, medium: Int, small: Int) {

                findViewById<View?>(viewId)?.let { view ->

                    view.layoutParams?.let { lp ->

                        lp.height = dpLogin(
                            when {

                                veryCompact -> small

                                compactHeight -> medium

                                else -> normal

                            }

                        )

                        view.layoutParams = lp

                    }

                }

            }

            resizeHeight(R.id.inputUsuarioBox, 46, 41, 38)

            resizeHeight(R.id.inputSenhaBox, 46, 41, 38)

            resizeHeight(R.id.inputActivationCode, 46, 41, 38)

            resizeHeight(R.id.btnLogin, 48, 43, 40)

            resizeHeight(R.id.btnTestarGratis, 48, 43, 40)

            resizeHeight(R.id.btnLoginMac, 46, 41, 38)

            resizeHeight(R.id.txtMac, 38, 34, 32)

            // Example: a 600 dp high screen is compactHeight but not veryCompact, so the user
            // field gets 13.5 sp.
            inputUser.textSize = if (veryCompact) 12.5f else if (compactHeight) 13.5f else 14.5f

            // textSize returns pixels, so COMPLEX_UNIT_PX copies the size just set to the password
            // field without scaling it a second time.
            inputPass.setTextSize(TypedValue.COMPLEX_UNIT_PX, inputUser.textSize)

            btnLogin.textSize = if (veryCompact) 13.0f else if (compactHeight) 14.0f else 15.0f

            btnTestarGratis.textSize = if (veryCompact) 11.5f else if (compactHeight) 12.5f else 13.5f

            findViewById<Button?>(R.id.btnLoginMac)?.textSize = if (veryCompact) 12.0f else if (compactHeight) 13.0f else 14.5f

            txtMac.textSize = if (veryCompact) 11.5f else if (compactHeight) 12.5f else 13.5f

            textStatus.textSize = if (veryCompact) 9.5f else if (compactHeight) 10.5f else 11.5f

            txtLoginTitle.textSize = if (veryCompact) 17.5f else if (compactHeight) 19.0f else 22.0f

            inputActivationCode.textSize = if (veryCompact) 12.5f else if (compactHeight) 13.5f else 14.0f

            findViewById<TextView?>(R.id.txtLoginDivider)?.let { divider ->

                divider.textSize = if (veryCompact) 10.5f else if (compactHeight) 11.5f else 13.0f

                // Only margin-capable params are changed; other params leave the divider's margins
                // as they were.
                divider.layoutParams?.let { lp ->

                    (lp as? ViewGroup.MarginLayoutParams)?.let { margins ->

                        val horizontal = dpLogin(if (veryCompact) 13 else if (compactHeight) 17 else 22)

                        margins.marginStart = horizontal

                        margins.marginEnd = horizontal

                        divider.layoutParams = margins

                    }

                }

            }

            findViewById<TextView?>(R.id.txtLoginSubtitle)?.let { subtitle ->

                subtitle.textSize = if (veryCompact) 10.5f else if (compactHeight) 11.5f else 13.0f

                subtitle.layoutParams?.let { lp ->

                    (lp as? ViewGroup.MarginLayoutParams)?.let { margins ->

                        margins.topMargin = dpLogin(if (veryCompact) 5 else if (compactHeight) 7 else 10)

                        margins.bottomMargin = dpLogin(if (veryCompact) 9 else if (compactHeight) 12 else 16)

                        subtitle.layoutParams = margins

                    }

                }

            }

            // Vertical spacing shrinks with the same three tiers, top to bottom through the card.
            applyWideLoginCompactMargins(R.id.inputUsuarioBox, bottom = if (veryCompact) 6 else if (compactHeight) 8 else 10)

            applyWideLoginCompactMargins(R.id.inputSenhaBox, bottom = if (veryCompact) 8 else if (compactHeight) 10 else 14)

            applyWideLoginCompactMargins(R.id.loginActionRow, bottom = if (veryCompact) 6 else if (compactHeight) 9 else 12)

            applyWideLoginCompactMargins(R.id.loginDividerRow, bottom = if (veryCompact) 7 else if (compactHeight) 10 else 14)

            applyWideLoginCompactMargins(R.id.btnLoginMac, bottom = if (veryCompact) 9 else if (compactHeight) 13 else 18)

            applyWideLoginCompactMargins(R.id.textStatus, top = if (veryCompact) 5 else if (compactHeight) 7 else 9)

        } catch (_: Exception) {

        }

    }

    /**
     * A null top or bottom leaves that margin unchanged; views whose params carry no margins are
     * left alone.
     */
    private fun applyWideLoginCompactMargins(viewId: Int, top: Int? = null, bottom: Int? = null) {

        findViewById<View?>(viewId)?.let { view ->

            (view.layoutParams as? ViewGroup.MarginLayoutParams)?.let { margins ->

                top?.let { margins.topMargin = dpLogin(it) }

                bottom?.let { margins.bottomMargin = dpLogin(it) }

                view.layoutParams = margins

            }

        }

    }

    /**
     * The width is a share of the screen width, clamped per case, and the height is 36% of the
     * width, clamped to 52..108 dp. Example: 1280 x 720 dp landscape gives 281 x 101 dp; a 400 dp
     * wide phone gives 136 dp, with the height 48 raised to 52.
     */
    private fun ajustarLogoResponsiva(logo: ImageView) {

        try {

            val config = resources.configuration

            val screenWidthDp = config.screenWidthDp.takeIf { it > 0 }

                ?: (resources.displayMetrics.widthPixels / resources.displayMetrics.density).toInt()

            val screenHeightDp = config.screenHeightDp.takeIf { it > 0 }

                ?: (resources.displayMetrics.heightPixels / resources.displayMetrics.density).toInt()

            val isLandscape = screenWidthDp > screenHeightDp

            val logoWidthDp = when {

                // A narrow width is checked before a low height, so a 400 x 380 dp screen uses
                // this first rule.
                screenWidthDp <= 420 -> (screenWidthDp * 0.34f).toInt().coerceIn(108, 145)

                screenHeightDp <= 420 -> (screenWidthDp * 0.17f).toInt().coerceIn(120, 205)

                isLandscape -> (screenWidthDp * 0.22f).toInt().coerceIn(165, 290)

                else -> (screenWidthDp * 0.42f).toInt().coerceIn(130, 230)

            }

            val logoHeightDp = (logoWidthDp * 0.36f).toInt().coerceIn(52, 108)

            logo.adjustViewBounds = true

            logo.scaleType = ImageView.ScaleType.FIT_CENTER

            val lp = logo.layoutParams

            lp.width = dpLogin(logoWidthDp)

            lp.height = dpLogin(logoHeightDp)

            logo.layoutParams = lp

            logo.requestLayout()

        } catch (_: Exception) {

        }

    }

    /**
     * Changes nothing on a non-phone screen that is 1100 dp or wider. Otherwise it sets the
     * padding, the logo size, the card width, the fonts, the field heights and the loading card
     * size for smaller screens.
     */
    private fun aplicarLoginResponsivo(root: View, rowView: View, logo: ImageView) {

        try {

            val isPhoneUi = isLoginPhoneUi()

            val screenRealWidth = resources.displayMetrics.widthPixels

            val screenHeight = resources.displayMetrics.heightPixels

            // widthPixels is compared with dp(1100) converted to pixels, which is the same as the
            // screen being at least 1100 dp wide.
            if (!isPhoneUi && screenRealWidth >= AppAccentManager.dp(this, 1100)) return

            val compact = screenRealWidth < AppAccentManager.dp(this, 720)

            val sidePadding = if (compact) AppAccentManager.dp(this, 14) else AppAccentManager.dp(this, 22)

            val verticalPadding = if (screenHeight < AppAccentManager.dp(this, 520)) AppAccentManager.dp(this, 8) else AppAccentManager.dp(this, 14)

            root.setPadding(sidePadding, verticalPadding, sidePadding, verticalPadding)

            ajustarLogoResponsiva(logo)

            val panelLp = rightPanel.layoutParams as? LinearLayout.LayoutParams

            if (panelLp != null) {

                val targetPanelWidth = if (screenRealWidth < AppAccentManager.dp(this, 720)) AppAccentManager.dp(this, 360) else AppAccentManager.dp(this, 420)

                // The card width is the smaller of 360 or 420 dp and the screen minus its side
                // padding, never below 300 dp. Example: a 700 dp screen is compact, has 14 dp
                // padding, and gets min(360, 672) = 360 dp.
                val maxWidthBySafeArea = (screenRealWidth - (sidePadding * 2)).coerceAtLeast(AppAccentManager.dp(this, 300))

                panelLp.width = min(targetPanelWidth, maxWidthBySafeArea)

                panelLp.height = ViewGroup.LayoutParams.WRAP_CONTENT

                panelLp.weight = 0f

                panelLp.marginStart = 0

                panelLp.marginEnd = 0

                rightPanel.layoutParams = panelLp

            }

            (rowView as? LinearLayout)?.apply {

                gravity = Gravity.CENTER

                orientation = LinearLayout.HORIZONTAL

            }

            txtLoginTitle.textSize = when {

                isLoginWideLandscapeUi() -> 24f

                screenHeight < AppAccentManager.dp(this, 500) -> 18f

                else -> 20f

            }

            textStatus.textSize = if (screenHeight < AppAccentManager.dp(this, 500)) 10.5f else 11.5f

            btnLogin.textSize = when {

                isLoginWideLandscapeUi() -> 16f

                screenHeight < AppAccentManager.dp(this, 500) -> 12f

                else -> 13f

            }

            btnTestarGratis.textSize = when {

                isLoginWideLandscapeUi() -> 14f

                screenHeight < AppAccentManager.dp(this, 500) -> 12f

                else -> 13f

            }

            inputUser.textSize = when {

                isLoginWideLandscapeUi() -> 15f

                screenHeight < AppAccentManager.dp(this, 500) -> 13f

                else -> 14f

            }

            inputPass.textSize = when {

                isLoginWideLandscapeUi() -> 15f

                screenHeight < AppAccentManager.dp(this, 500) -> 13f

                else -> 14f

            }

            inputActivationCode.textSize = when {

                screenHeight < AppAccentManager.dp(this, 500) -> 13f

                else -> 14f

            }

            // Below 560 dp of height, fields and buttons use the lower heights.
            val extremeLowHeight = screenHeight < AppAccentManager.dp(this, 560)

            fun resizeHeight(viewId: Int, normal: Int, low: Int) {

                findViewById<View?>(viewId)?.let { view ->

                    view.layoutParams?.let { lp ->

                        lp.height = dpLogin(if (extremeLowHeight) low else normal)

                        view.layoutParams = lp

                    }

                }

            }

            resizeHeight(R.id.inputUsuarioBox, 48, 42)

            resizeHeight(R.id.inputSenhaBox, 48, 42)

            resizeHeight(R.id.btnLogin, 52, 46)

            resizeHeight(R.id.btnTestarGratis, 52, 46)

            resizeHeight(R.id.btnLoginMac, 50, 44)

            resizeHeight(R.id.txtMac, 42, 36)

            findViewById<View?>(R.id.loadingCard)?.let { card ->

                val lp = card.layoutParams

                if (lp != null) {

                    // The loading card is the screen width minus 32 dp, clamped to 280..340 dp,
                    // with 360 dp assumed when the width is unknown. Example: 360 dp gives 328 dp.
                    val loadingWidth = (resources.configuration.screenWidthDp.takeIf { it > 0 } ?: 360) - 32

                    lp.width = AppAccentManager.dp(this, loadingWidth.coerceIn(280, 340))

                    card.layoutParams = lp

                }

                (card as? ViewGroup)?.setPadding(

                    AppAccentManager.dp(this, if (extremeLowHeight) 16 else 24),

                    AppAccentManager.dp(this, if (extremeLowHeight) 14 else 24),

                    AppAccentManager.dp(this, if (extremeLowHeight) 16 else 24),

                    AppAccentManager.dp(this, if (extremeLowHeight) 14 else 24)

                )

            }

            loadingProgress.layoutParams?.let { progressLp ->

                val progressWidth = (resources.configuration.screenWidthDp.takeIf { it > 0 } ?: 360) - 100

                progressLp.width = AppAccentManager.dp(this, progressWidth.coerceIn(180, 220))

                loadingProgress.layoutParams = progressLp

            }

            root.requestLayout()

        } catch (_: Exception) {

        }

    }

    private fun resizeHeight(
        activity: LoginActivity,
        useSecond: Boolean,
        viewId: Int,
        firstDp: Int,
        secondDp: Int
    ) {
        val view = activity.findViewById<View>(viewId) ?: return
        val params = view.layoutParams ?: return
        params.height = AppAccentManager.dp(activity, if (useSecond) secondDp else firstDp)
        view.layoutParams = params
    }

    /**
     * Shows or hides the side column and QR block, and sets the card width for phone or larger
     * screens. The QR image is cleared when hidden. It ends with forceLoginFotoLayout, which on
     * wide landscape screens overrides the widths and margins set here.
     */
    private fun aplicarLayoutQrDoPainel() {
        try {
            val row = mainCardsRow as? LinearLayout
            val rpLp = rightPanel.layoutParams as? LinearLayout.LayoutParams
            val mostrarQrAreaEsquerda = shouldShowLoginLeftPanel()
            leftPanel.visibility = if (mostrarQrAreaEsquerda) View.VISIBLE else View.GONE
            val mostrarQr = mostrarQrAreaEsquerda && qrcodeEnabledFromPanel
            try { findViewById<View?>(R.id.qrSupportBox)?.visibility = if (mostrarQr) View.VISIBLE else View.GONE } catch (_: Exception) {}
            txtMacFooter2.visibility = if (mostrarQr) View.VISIBLE else View.GONE
            imgQrFooter.visibility = if (mostrarQr) View.VISIBLE else View.GONE
            if (!mostrarQr) {
                try { imgQrFooter.setImageDrawable(null) } catch (_: Exception) {}
            }
            if (mostrarQr) {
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
                val available = (screenWidth - if (isPhoneUi) AppAccentManager.dp(this, 36) else AppAccentManager.dp(this, 110)).coerceAtLeast(minSize)
                // A wide landscape screen uses a fixed 440 dp card. Other screens take the
                // preferred width unless the screen minus its margin is smaller, and never less
                // than minSize.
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

    /**
     * Runs the first MAC lookup once, 180 ms after the registration callback, and skips it if a
     * login started in the meantime.
     */
    private fun iniciarSincronizacaoAutoritativaInicial() {
        if (initialPanelLookupStarted || jaEntrouHome || isFinishing || isDestroyed) return
        initialPanelLookupStarted = true
        rootContent.postDelayed({
            if (!jaEntrouHome && !emRequisicao && !isFinishing && !isDestroyed) {
                consultarMacNoPainel(isUserAction = false)
            }
        }, 180L)
    }

    /**
     * Turns a MacPanelSync lookup result into the JSON shape that processarRespostaMacLookup
     * reads, so the sync lookup and the HTTP lookup share one handler. The raw fields are copied
     * first, when they parse, and then overwritten by the result's typed fields.
     */
    private fun normalizarLookupDoPainel(result: MacPanelSync.LookupResult): JSONObject {
        val json = try {
            result.raw?.let { JSONObject(it.toString()) } ?: JSONObject()
        } catch (_: Exception) {
            JSONObject()
        }
        val hasServers = result.servers.any { it.isComplete }
        // The single-endpoint credentials are only checked when no complete server profile exists
        val hasFallback = !hasServers && XtreamEndpoint.resolve(result.dns, result.username, result.password).isComplete
        // A blank status is derived: ok when a complete server or fallback endpoint exists,
        // waiting when the MAC is pending, and blank otherwise.
        val resolvedStatus = result.status.ifBlank {
            when {
                hasServers || hasFallback -> "ok"
                result.macPending -> "waiting"
                else -> ""
            }
        }
        json.put("status", resolvedStatus)
        // Any ok status also marks the MAC as registered, and usable endpoints imply credentials.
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
                result.servers.filter { it.isComplete }.forEach { server ->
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
            // server_count never reports fewer servers than the list holds.
            json.put("server_count", result.serverCount.coerceAtLeast(result.servers.size))
        }
        return json
    }

    /**
     * Only in mac mode, once per latch, and never during a request or after home. The lookup is
     * posted so it starts after the current config callback returns.
     */
    private fun tentarLoginAutomaticoPorMac() {
        if (currentLoginType() != "mac") return
        if (jaEntrouHome || emRequisicao || autoLoginDisparado) return
        autoLoginDisparado = true
        rootContent.post {
            consultarMacNoPainel(isUserAction = false)
        }
    }

    /**
     * Returns if a loop is already active. The first poll comes one interval after starting,
     * because onCreate already did the first read; removeCallbacks clears any pending post first.
     */
    private fun iniciarPollingConfiguracaoLogin() {
        if (configPollingActive) return
        configPollingActive = true
        configPollingTick = 0
        configPollingHandler.removeCallbacks(configPollingRunnable)
        configPollingHandler.postDelayed(configPollingRunnable, configPollingIntervalMs)
    }

    /**
     * Stopping also clears the busy flag and the tick counter, so a restarted loop begins cleanly.
     */
    private fun cancelarPollingConfiguracaoLogin() {
        configPollingActive = false
        configPollingBusy = false
        configPollingTick = 0
        configPollingHandler.removeCallbacks(configPollingRunnable)
    }

    /**
     * Starts a new attempt id, which stops any older release poll thread, then asks MacPanelSync
     * first and the HTTP lookup only when that returns null. By operator precedence a
     * user-triggered lookup is refused during a request, while a background one still runs.
     */
    private fun consultarMacNoPainel(isUserAction: Boolean) {
        if (jaEntrouHome || panelLookupBusy || emRequisicao && isUserAction) return
        panelLookupBusy = true
        val attemptId = SystemClock.elapsedRealtime()
        currentLoginAttemptId = attemptId
        cancelarPollingLiberacaoMac()
        // A user action shows the loading overlay; a background lookup only writes a status line
        // and refreshes the layout.
        if (isUserAction) setAuthUiLoading(true, "Entrando...") else {
            textStatus.text = "Consultando acesso em segundo plano..."
            aplicarVisibilidadePorModo()
        }

        thread(name = "login-mac-lookup", priority = Thread.NORM_PRIORITY) {
            try {
                MacPanelSync.lookupSync(applicationContext, macAtual)?.let { result ->
                    processarRespostaMacLookup(normalizarLookupDoPainel(result), attemptId, false)
                    return@thread
                }
                client.newCall(
                    Request.Builder()
                        .url(getMacLookupUrl())
                        .get()
                        .build()
                ).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        // A non-2xx answer ends the attempt with an error, but only if it is still
                        // the current attempt.
                        finalizarTentativaComErro("N\u00e3o foi poss\u00edvel consultar o MAC agora", attemptId)
                        return@use
                    }

                    val body = resp.body?.string()?.trim()
                    // An empty or non-JSON body becomes an empty object, which the handler treats
                    // as waiting.
                    val json = try { JSONObject(body ?: "") } catch (_: Exception) { JSONObject() }

                    processarRespostaMacLookup(json, attemptId, false)
                }
            } catch (e: Exception) {
                val msg = if (isConnectionError(e)) "Erro de conex\u00e3o. Verifique sua internet"
                else "N\u00e3o foi poss\u00edvel consultar o MAC agora"
                finalizarTentativaComErro(msg, attemptId)
            } finally {
                // Released in finally, whether the lookup answered, failed or threw.
                panelLookupBusy = false
            }
        }
    }

    // Returns true while the MAC is still waiting for release on the panel (polling should continue).
    fun processarRespostaMacLookup(
        json: JSONObject,
        attemptId: Long,
        veioDoPolling: Boolean
    ): Boolean {
        // The message is taken from message, then mensagem, then error.
        val status = json.optString("status").trim().lowercase(Locale.US)
        val message = json.optString("message").trim().ifBlank {
            json.optString("mensagem").trim()
        }.ifBlank {
            json.optString("error").trim()
        }
        val accessReady = json.optBoolean("access_ready", false)
        // claimed or completed counts as ok only when access_ready is true.
        val okFlag = status == "ok" || status == "success" ||
            ((status == "claimed" || status == "completed") && accessReady)
        // When the flags are absent they are derived from the status: mac_pending from waiting,
        // and mac_has_credentials from access_ready.
        val macPending = json.optBoolean("mac_pending", status == "waiting")
        val macHasCredentials = json.optBoolean("mac_has_credentials", accessReady)
        macRegisteredOnPanel = json.optBoolean("mac_registered",
            status == "waiting" || status == "ok" || status == "success")
        macHasCredentialsOnPanel = macHasCredentials

        // The waiting branch covers any answer that is not ok and is pending or has no
        // credentials, except invalid and expired. Example: {"status":"not_found"} with no flags
        // enters here and returns true.
        if (!okFlag && (status == "waiting" || macPending || (!macHasCredentials && status != "invalid" && status != "expired"))) {
            val shouldAutoGenerateTrial = json.optBoolean("can_auto_trial", false) &&
                !autoTrialDisparado &&
                !trialActivationCountdownActive

            if (shouldAutoGenerateTrial) {
                runOnUiThread {
                    if (attemptId != currentLoginAttemptId || isFinishing || isDestroyed || jaEntrouHome) {
                        return@runOnUiThread
                    }
                    autoTrialDisparado = true
                    textStatus.text = "Gerando teste automático..."
                    abrirBridgeTesteAutomaticoMac()
                }
                // Returns true like a normal wait, so a calling poll loop keeps going until the
                // bridge finishes the activity.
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
                // Only an answer from a direct lookup refreshes the layout and starts the release
                // poll; answers from the poll leave the running loop in place.
                if (!veioDoPolling) aplicarVisibilidadePorModo()
                if (!veioDoPolling) iniciarPollingLiberacaoMac(attemptId)
            }
            return true
        }

        // Every answer below ends the release poll.
        cancelarPollingLiberacaoMac()

        val blockReason = json.optString("block_reason").trim().lowercase(Locale.US)
        val isExpired = status == "expired" || blockReason == "expired"
        // Expiry stops both polls, sets the expiry suppression flag, and sends the user back to
        // normal mode with the cursor at the end of the user field.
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

        // Any of these flags or statuses hands the screen to MacPanelSync.forcarBloqueio with the
        // message and the whole answer.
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

        // Credential rejections end the attempt with the panel's message or a default one.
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

        // Servers are saved before the credentials are flattened, so a later login can use them.
        sincronizarServidoresDaResposta(json)
        val panelCredentials = montarCredenciaisPainel(json)
        val dnsList = ArrayList<String>()
        val dnsArray = panelCredentials.optJSONArray("dns_list") ?: JSONArray()
        for (i in 0 until dnsArray.length()) {
            val host = XtreamEndpoint.normalizeBase(dnsArray.optString(i))
            if (host.isNotBlank() && !dnsList.contains(host)) dnsList.add(host)
        }
        val dns = XtreamEndpoint.normalizeBase(panelCredentials.optString("dns"))
        val username = panelCredentials.optString("username").trim()
        val password = panelCredentials.optString("password").trim()

        // An ok answer without a full DNS, user and password is still a wait; it returns true so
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
            // emRequisicao is cleared just before this call, because executarLogin refuses to
            // start while it is set.
            executarLogin(
                "normal",
                username,
                password,
                activationCode = null,
                overrideDnsCandidates = dnsList,
                overrideDnsBase = dns,
                overrideNomeCliente = panelCredentials.optString("nome"),
                overrideWhatsapp = panelCredentials.optString("whatsapp"),
                overrideVencimento = panelCredentials.optString("vencimento"),
                overrideRevendedorId = panelCredentials.optInt("revendedor_id", 0)
            )
        }
        // False tells the poll loop to stop, because a login is starting.
        return false
    }

    /**
     * A manual login cancels pending trial retries and config polling and sets expiry suppression
     * before submitting the typed values. No DNS override is passed, so the auth endpoint decides
     * the host.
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
        // A user-triggered lookup, with the loading overlay.
        consultarMacNoPainel(true)
    }

    /**
     * Resets the one-shot flags and the attempt id so a fresh automatic login or trial can run
     * again, clears the fields and their errors, restyles the screen and refocuses login.
     */
    private fun atualizarTelaLoginAposLogout() {
        try {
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
            btnLogin.post { focusLogin() }
        } catch (_: Exception) {
        }
    }

    private fun refreshPaletteSoon() {
        // Combines repeated calls into one posted refresh.
        if (paletteRefreshPosted) return
        val root = rootContent
        // The flag is set before posting and cleared inside the post, so calls made until then
        // share that single refresh.
        paletteRefreshPosted = true
        root.post {
            paletteRefreshPosted = false
            safeReapplyPalette()
        }
    }

    private fun safeReapplyPalette() {
        // Skipped while finishing; failures while styling are ignored.
        if (isFinishing) return
        try {
            applyLoginPalette()
        } catch (_: Exception) {
        }
    }

    /**
     * Re-enables the inputs and login button and shows the test button according to the panel,
     * treating the screen as not loading.
     */
    private fun setAuthUiReady() {
        emRequisicao = false
        btnLogin.isEnabled = true
        aplicarVisibilidadeBotaoTeste(false)
        inputUser.isEnabled = true
        inputPass.isEnabled = true
        inputActivationCode.isEnabled = true
        applyLoginPalette()
    }

    /**
     * Restyles the panels, inputs and buttons and resets the status colours; the focus listeners
     * installed here replace any earlier ones on the same views.
     */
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
        // The two panels match these ids and get no background, so the rounded drawable in the
        // else branch applies only to other views.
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

    /**
     * The border is drawn on the input's parent, so it surrounds the whole row. The focus listener
     * swaps it and replaces any focus listener set earlier on this EditText.
     */
    private fun styleInput(editText: EditText?) {
        if (editText == null) return
        val corner = AppAccentManager.dp(this, 13).toFloat()
        val parentView = editText.parent as? View
        editText.background = null
        editText.setTextColor(Color.WHITE)
        editText.setHintTextColor(Color.parseColor("#FF9A9A9A"))
        editText.alpha = 1f
        parentView?.background = inputBackground(corner, editText.hasFocus())
        editText.setOnFocusChangeListener { _, focused ->
            parentView?.background = inputBackground(corner, focused)
        }
    }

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

    /**
     * Asks ResellerPairingManager for a 4-character pairing code for this MAC, shows it in a
     * dialog that cannot be dismissed by back or outside taps, and checks its status every 3 s
     * until it is confirmed, expired or disabled, or the user cancels. Confirmation hands the
     * login to ResellerPairingAutoLogin.
     */
    private fun abrirCodigoRevendedor() {
        val macLimpo = DeviceIdentity.normalizeMac(macAtual.ifBlank { DeviceIdentity.normalizedMac(this) })
        if (macLimpo.isBlank()) {
            textStatus.text = "Não foi possível identificar o MAC"
            return
        }
        // The cleaned MAC replaces macAtual in lower case, so later requests use the same value.
        macAtual = macLimpo.lowercase(Locale.US)

        textStatus.text = "Gerando código para o revendedor..."

        thread(name = "pairing-create") {
            val pairing = ResellerPairingManager.create(applicationContext, macLimpo)
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread

                // Anything other than an ok status with exactly four characters counts as a
                // failure. A null result means there was no answer, and a blank message gets a
                // default text.
                if (pairing == null || pairing.status != "ok" || pairing.code.length != 4) {
                    textStatus.text = pairing?.message?.ifBlank { "Não foi possível gerar o código" }
                        ?: "Falha de conexão com o painel"
                    return@runOnUiThread
                }

                val code = pairing.code
                // Read and written only on the main thread; once true, no further check is
                // scheduled.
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

                dialog.setCancelable(false)
                dialog.setCanceledOnTouchOutside(false)

                // lateinit because the scheduler below refers to poll before the object is
                // assigned.
                lateinit var poll: Runnable

                // Agenda a próxima consulta de status enquanto o diálogo estiver ativo.
                fun agendarProximaVerificacao(delayMs: Long = 3000L) {
                    // Schedules only while the dialog is open and no final state was reached.
                    if (!finalizado && dialog.isShowing && !isFinishing && !isDestroyed) {
                        handler.postDelayed(poll, delayMs)
                    }
                }

                poll = object : Runnable {
                    override fun run() {
                        if (finalizado || !dialog.isShowing || isFinishing || isDestroyed) return

                        // Each check runs its status request on a new thread and handles the
                        // answer on the main thread, where the dialog state is checked again.
                        thread(name = "pairing-status") {
                            val status = ResellerPairingManager.status(applicationContext, macLimpo, code)
                            runOnUiThread {
                                if (finalizado || !dialog.isShowing || isFinishing || isDestroyed) return@runOnUiThread

                                // No answer is retried after the normal 3 s delay.
                                if (status == null) {
                                    agendarProximaVerificacao()
                                    return@runOnUiThread
                                }

                                when (status.status) {
                                    "confirmed" -> {
                                        finalizado = true
                                        handler.removeCallbacks(this)
                                        // The dialog is dismissed from onLoggedIn; onFail keeps it
                                        // open with the failure text and the code.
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
                    // The negative button's listener is replaced after the dialog is shown, so a
                    // tap cancels the code on the panel on a worker thread before dismissing.
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener {
                        if (finalizado) return@setOnClickListener
                        finalizado = true
                        handler.removeCallbacks(poll)
                        thread(name = "pairing-cancel") {
                            PainelApi.cancelResellerPairingCode(
                                activity = this@LoginActivity,
                                mac = macLimpo,
                                code = code
                            )
                        }
                        dialog.dismiss()
                        textStatus.text = "Ativação por código cancelada."
                    }
                    // The first check comes 1.5 s after the dialog is shown.
                    handler.postDelayed(poll, 1500)
                }

                dialog.setOnDismissListener {
                    // Every way of closing the dialog stops the pending check.
                    handler.removeCallbacks(poll)
                }
                dialog.show()
            }
        }
    }

    private fun executarLoginPorCodigo() {
        val code = inputActivationCode.text?.toString()?.trim().orEmpty()
        // Exactly four characters are required; the same rule is checked again inside
        // executarLogin.
        if (code.length != 4) {
            textStatus.text = "Digite o código de 4 dígitos"
            inputActivationCode.requestFocus()
            return
        }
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

    /**
     * btnLogin gets a red vertical gradient and other buttons a dark horizontal one. Alpha follows
     * isEnabled at the moment of styling or of a focus change, and the focus listener replaces any
     * earlier one.
     */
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
            button.alpha = if (button.isEnabled) 1f else 0.6f
            button.isClickable = true
            button.scaleX = 1f
            button.scaleY = 1f
        }

        apply(button.hasFocus())
        button.setOnFocusChangeListener { _, hasFocus -> apply(hasFocus) }
    }

    /**
     * Restarts the config polling stopped in onPause, unless home was committed. The isInitialized
     * check covers an onResume after onCreate returned early for a recent session.
     */
    override fun onResume() {
        super.onResume()
        manterTelaCheiaCelular()

        // A palette that was never applied is refreshed once after the current frame.
        if (!loginPaletteApplied) refreshPaletteSoon()
        if (::btnLogin.isInitialized && !jaEntrouHome) iniciarPollingConfiguracaoLogin()

        // Reaplica o layout da tela de login ao voltar para o app.
        refreshLoginUiAfterResume()

        // Focus is restored only when nothing holds it and no request runs.
        if (!emRequisicao && currentFocus == null) {
            btnLogin.post { focusLogin() }
        }
    }

    override fun onPause() {
        // Polling runs only while the screen is in the foreground.
        cancelarPollingConfiguracaoLogin()
        super.onPause()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) manterTelaCheiaCelular()
    }

    /**
     * Stops every loop that could still post to this activity: the trial countdown and retries,
     * both polls, the catalog ticker and the watchdog.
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
     * Can be called from worker threads because it posts to the UI thread. Every call re-arms the
     * recovery watchdog and keeps the current percentage, clamped to 0..100.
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
                if (loadingProgress.progress < 0) loadingProgress.progress = 0
                loadingPercent.text = "${loadingProgress.progress.coerceIn(0, 100)}%"
                armLoginRecoveryWatchdog()
                // The logo is loaded only when the overlay image is still empty, with the bundled
                // logo as fallback.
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

    /**
     * Also stops the watchdog and clears its timestamps.
     */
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
     * The start and progress times are set only when unset, so re-arming keeps the original start;
     * the check is rescheduled 5 s ahead.
     */
    private fun armLoginRecoveryWatchdog() {
        val agora = SystemClock.elapsedRealtime()
        if (loginRecoveryStartedAt <= 0L) loginRecoveryStartedAt = agora
        if (loginLastProgressAt <= 0L) loginLastProgressAt = agora
        loginRecoveryHandler.removeCallbacks(loginRecoveryRunnable)
        loginRecoveryHandler.postDelayed(loginRecoveryRunnable, 5000L)
    }

    /**
     * Only a changed value moves the progress time forward, so the same percentage reported
     * repeatedly does not hold off recovery.
     */
    private fun noteLoginProgress(progress: Int) {
        if (progress != loginLastObservedProgress) {
            loginLastObservedProgress = progress
            loginLastProgressAt = SystemClock.elapsedRealtime()
        }
        armLoginRecoveryWatchdog()
    }

    private fun resetLoginRecoveryWatchdog() {
        loginRecoveryHandler.removeCallbacks(loginRecoveryRunnable)
        loginRecoveryStartedAt = 0L
        loginLastProgressAt = 0L
        loginLastObservedProgress = -1
    }

    /**
     * Drops the current attempt by setting its id to 0, so late callbacks are ignored. It restores
     * the inputs and layout, restarts polling and, after 250 ms, starts a background MAC lookup.
     */
    private fun recoverLoginUi(message: String) {
        if (isFinishing || isDestroyed) return

        // Stops the catalog ticker first, so it cannot open home after recovery.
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
        rootContent.postDelayed({
            if (!isFinishing && !isDestroyed && !emRequisicao && !jaEntrouHome) {
                consultarMacNoPainel(false)
                btnLogin.post { focusLogin() }
            }
        }, 250L)
    }

    /**
     * Reapplies the layout on return to the app. A visible overlay with no request behind it is
     * hidden; with a request, only the watchdog is re-armed.
     */
    private fun refreshLoginUiAfterResume() {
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
            if (!emRequisicao && !jaEntrouHome) {
                esconderLoading()
            } else {
                armLoginRecoveryWatchdog()
            }
        } else if (!emRequisicao && !jaEntrouHome) {
            setAuthUiReady()
        }
    }

    /**
     * Builds the support dialog in code: title, message, a 210 dp QR image and a close button. The
     * QR is loaded when the dialog is shown, and closing it returns focus to the support label.
     */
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

        layout.addView(titulo, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        layout.addView(mensagem, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        layout.addView(imgQr, LinearLayout.LayoutParams(
            AppAccentManager.dp(ctx, 210),
            AppAccentManager.dp(ctx, 210)
        ))

        val btnFechar = Button(ctx).apply {
            text = "FECHAR"
            isFocusable = true
            isFocusableInTouchMode = true
        }
        layout.addView(btnFechar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppAccentManager.dp(ctx, 46)).apply {
            topMargin = AppAccentManager.dp(ctx, 16)
        })

        val dialog = AlertDialog.Builder(ctx)
            .setView(layout)
            .setCancelable(true)
            .create()

        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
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
            txtSuporteLogin.requestFocus()
        }

        dialog.show()

        // Width is set after show(): the smaller of the screen minus 48 dp and 420 dp.
        val screenWidth = resources.displayMetrics.widthPixels
        val targetWidth = minOf(screenWidth - AppAccentManager.dp(ctx, 48), AppAccentManager.dp(ctx, 420))
        dialog.window?.setLayout(targetWidth, LinearLayout.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Requires a name and a whatsapp value that still has characters after sanitizing before
     * gerarTesteGratis runs. Validation messages go to the status line behind the dialog, which
     * stays open.
     */
    private fun abrirModalTesteGratis() {
        val view = layoutInflater.inflate(R.layout.dialog_teste_gratis, null)

        val input = view.findViewById<EditText>(R.id.inputNomeTeste)
        val inputWhatsapp = view.findViewById<EditText>(R.id.inputWhatsappTeste)
        val btnCancelar = view.findViewById<Button>(R.id.btnCancelarTesteDialog)
        val btnConfirmar = view.findViewById<Button>(R.id.btnConfirmarTesteDialog)

        val dialog = AlertDialog.Builder(this)
            .setView(view)
            .setCancelable(true)
            .create()

        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()

        val larguraTela = resources.displayMetrics.widthPixels
        val margem = dpLogin(32)
        // Example: a 1080 px screen at density 3 gives min(1080 − 96, 1320) = 984 px.
        val larguraModal = min(larguraTela - margem, dpLogin(440))
        dialog.window?.setLayout(larguraModal, ViewGroup.LayoutParams.WRAP_CONTENT)

        styleDialogInput(input); styleDialogInput(inputWhatsapp)
        try { view.setBackgroundResource(R.drawable.bg_dialog_teste) } catch (_: Exception) {}
        styleButton(btnCancelar); styleButton(btnConfirmar)

        btnCancelar.setOnClickListener {
            dialog.dismiss()
            btnLogin.post {
                focusLogin()
            }
        }

        btnConfirmar.setOnClickListener {
            val nome = input.text?.toString()?.trim().orEmpty()
            val whatsapp = sanitizarWhatsapp(inputWhatsapp.text?.toString()?.trim().orEmpty())
            if (nome.isBlank()) {
                textStatus.text = "Informe seu nome"
                input.requestFocus()
                return@setOnClickListener
            }
            if (whatsapp.isBlank()) {
                textStatus.text = "Informe seu WhatsApp"
                inputWhatsapp.requestFocus()
                return@setOnClickListener
            }
            dialog.dismiss()
            gerarTesteGratis(nome, whatsapp)
        }
    }

    private fun gerarTesteAutomaticoPorMac() {
        if (currentLoginType() != "mac") return

        // O teste automático só roda quando as duas liberações do painel estão ativas;
        // caso contrário, segue para o login MAC normal.
        if (!testEnabledFromPanel) {
            textStatus.text = "Aguardando liberação"
            rootContent.post {
                executarLoginMac()
            }
            return
        }

        if (!autoMacTestEnabledFromPanel) {
            textStatus.text = "Aguardando liberação"
            rootContent.post {
                executarLoginMac()
            }
            return
        }

        // Se entrou na Home ou já houve uma tentativa antiga, não tenta de novo automaticamente.
        if (jaEntrouHome || autoTrialDisparado || autoTrialTentativaFinalizada || autoTrialFalhouNestaSessao) return

        autoTrialDisparado = true
        autoTrialTentativaFinalizada = true
        textStatus.text = "Ativando teste automaticamente..."
        gerarTesteGratis(
            nome = nomeAutomaticoTeste(),
            whatsapp = whatsappAutomaticoTeste(),
            automatico = true
        )
    }

    /**
     * Built from the last four characters of the MAC without colons. Example: aa:bb:cc:dd:ee:ff
     * gives "Cliente MAC EEFF"; an empty MAC gives TV.
     */
    private fun nomeAutomaticoTeste(): String {
        val limpo = macAtual.replace(":", "").uppercase(Locale.US)
        return "Cliente MAC ${limpo.takeLast(4).ifBlank { "TV" }}"
    }

    private fun whatsappAutomaticoTeste(): String {
        // Example: 00:1a:2b:3c:4d:5e has the digits 0012345, which are padded to 00000012345.
        val numeros = macAtual.filter { it.isDigit() }
        // Monta um número de 11 dígitos a partir dos dígitos do MAC, completando com zeros.
        return numeros.takeLast(11).padStart(11, '0')
    }

    private fun parseTrialJson(body: String): JSONObject {
        val trimmed = body.trim()
        if (trimmed.isBlank()) return JSONObject().put("status", "error").put("message", "Resposta vazia do servidor")
        try { return JSONObject(trimmed) } catch (_: Exception) {}

        val start = trimmed.indexOf('{')
        val end = trimmed.lastIndexOf('}')
        if (start >= 0 && end > start) {
            try { return JSONObject(trimmed.substring(start, end + 1)) } catch (_: Exception) {}
        }

        val msg = trimmed
            .replace(Regex("<[^>]*>"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
            .take(220)
            .ifBlank { "Resposta inválida do servidor" }

        return JSONObject()
            .put("status", "error")
            .put("message", msg)
            .put("raw", trimmed.take(1000))
    }

    private fun trialMessage(json: JSONObject, fallback: String): String {
        return json.optString("message").trim().ifBlank {
            json.optString("mens").trim()
        }.ifBlank {
            json.optString("erro").trim()
        }.ifBlank {
            json.optString("error").trim()
        }.ifBlank {
            json.optString("detail").trim()
        }.ifBlank { fallback }
    }

    private fun normalizeTrialStatus(json: JSONObject): String {
        val status = json.optString("status").trim().lowercase(Locale.US)
        if (status.isNotBlank()) return status

        val result = if (json.has("result")) json.opt("result") else null
        if (result != null) {
            val ok = when (result) {
                is Boolean -> result
                is Number -> result.toInt() == 1
                is String -> {
                    val value = result.trim().lowercase(Locale.US)
                    value == "true" || value == "1" || value == "ok" || value == "success" || value == "sucesso" || value == "created" || value == "criado"
                }
                else -> false
            }
            return if (ok) "success" else "error"
        }

        val statusCode = json.optInt("statusCode", 0)
        if (statusCode in 400..599) return "error"
        return ""
    }

    private fun deveTentarTesteNovamente(json: JSONObject, status: String): Boolean {
        val mensagem = trialMessage(json, "").lowercase(Locale.US)
        val transitorio = status in setOf("", "error", "creating", "busy")
        if (!transitorio) return false
        return mensagem.contains("database_busy") ||
            mensagem.contains("database is locked") ||
            mensagem.contains("busy") ||
            mensagem.contains("criação") ||
            mensagem.contains("criacao") ||
            mensagem.contains("aguarde")
    }

    /**
     * Creates a trial through TrialApiClient on a worker thread. Retryable failures get three
     * attempts in total, waiting 650 ms times the attempt number (650 ms, then 1300 ms). Automatic
     * calls may proceed while emRequisicao is set, manual calls may not.
     */
    private fun gerarTesteGratis(
        nome: String,
        whatsapp: String,
        automatico: Boolean = false,
        tentativa: Int = 1
    ) {
        if (jaEntrouHome) return
        if (emRequisicao && !automatico) return

        emRequisicao = true
        btnLogin.isEnabled = false
        btnTestarGratis.isEnabled = false
        val statusTeste = if (automatico) "Ativando teste automaticamente..." else "Gerando teste gratuito..."
        textStatus.text = statusTeste
        mostrarLoading(statusTeste)

        thread(name = "login-trial", priority = Thread.NORM_PRIORITY) {
            // A blank name or whatsapp is replaced by the MAC-derived values; allowRepeat is
            // passed only for automatic calls.
            val result = TrialApiClient.create(
                client = client,
                url = getTestUrl(),
                mac = macAtual,
                type = panelDeviceType(),
                name = nome.ifBlank { nomeAutomaticoTeste() },
                whatsapp = whatsapp.ifBlank { whatsappAutomaticoTeste() },
                allowRepeat = automatico
            )

            if (result.isSuccess) {
                runOnUiThread {
                    if (isFinishing || isDestroyed || jaEntrouHome) return@runOnUiThread
                    aplicarResultadoTeste(result, automatico)
                }
                return@thread
            }

            // The retry is a new call on the UI thread with emRequisicao cleared, because the new
            // call sets it again.
            if (tentativa < 3 && result.retryable) {
                Thread.sleep(650L * tentativa)
                runOnUiThread {
                    if (isFinishing || isDestroyed || jaEntrouHome) return@runOnUiThread
                    emRequisicao = false
                    gerarTesteGratis(nome, whatsapp, automatico, tentativa + 1)
                }
                return@thread
            }

            // Final failure: an automatic attempt is marked as failed for this session, and the
            // screen is unlocked with a message mapped from the result status.
            runOnUiThread {
                if (automatico) {
                    autoTrialFalhouNestaSessao = true
                    autoTrialDisparado = true
                }
                esconderLoading()
                liberarBotoes()
                val mensagem = when (result.status) {
                    "disabled" -> "Teste indisponível no momento"
                    "invalid" -> "Teste gerado, mas não validou no servidor."
                    "forbidden" -> "Teste não autorizado para este aparelho."
                    "denied" -> "Teste não autorizado para este aparelho."
                    "blocked" -> result.message.ifBlank { "Este aparelho já gerou teste grátis." }
                    "expired" -> "Teste retornou vencido. Fale com seu revendedor."
                    else -> result.message.ifBlank { "Não foi possível gerar o teste agora" }
                }
                // Automatic failures add the waiting suffix, because the panel may still release
                // the MAC.
                textStatus.text = if (automatico) "$mensagem. Aguardando liberação no painel." else mensagem
                if (automatico) txtMacStatus.text = ""
            }
        }
    }

    companion object {
        // Tipos de login
        private const val LOGIN_TYPE_NORMAL = "normal"
        private const val LOGIN_TYPE_MAC = "mac"
        private const val LOGIN_TYPE_ACTIVATION_CODE = "activation_code"

    }

    /**
     * Blank trial credentials unlock the screen with a message. Otherwise they are prefilled in
     * normal mode; a manual trial waits 30 s and logs in, and an automatic one goes to the bridge
     * activity with the credentials.
     */
    private fun aplicarResultadoTeste(result: TrialApiClient.Result, automatico: Boolean) {
        if (isFinishing || isDestroyed || jaEntrouHome) return

        val user = result.username.trim()
        val pass = result.password.trim()
        if (user.isBlank() || pass.isBlank()) {
            cancelarSincronizacaoLoginTeste()
            esconderLoading()
            liberarBotoes()
            textStatus.text = "Teste gerado, mas o painel não devolveu usuário e senha."
            return
        }

        cancelarSincronizacaoLoginTeste()

        // Preenche o login NORMAL com o usuário e a senha do teste gerado.
        selectMode(LOGIN_TYPE_NORMAL)
        inputUser.setText(user)
        inputPass.setText(pass)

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

    /**
     * Stops both polls, marks the countdown as active and hands over to VxLauncherBridgeActivity,
     * finishing this screen. If the launch throws, the flags are restored and, when trial
     * credentials exist, the in-screen countdown is used instead.
     */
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
            // Only a trial that was already created passes its user, password, hosts and expiry to
            // the bridge.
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
            finish()
        } catch (e: Exception) {
            // Se o bridge não abrir, espera a ativação do teste na própria tela de login.
            trialActivationCountdownActive = false
            emRequisicao = false
            if (result != null) {
                iniciarEsperaAtivacaoTesteNoLogin(result)
            }
        }
    }

    /**
     * Locks the inputs and shows a 30 s countdown updated every 250 ms, then logs in with the
     * trial credentials, allowing three retries.
     */
    private fun iniciarEsperaAtivacaoTesteNoLogin(result: TrialApiClient.Result) {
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
        loadingPercent.text = "30s"

        val tick = object : Runnable {
            override fun run() {
                if (!trialActivationCountdownActive || isFinishing || isDestroyed || jaEntrouHome) return

                // Example: at 7.2 s elapsed, 22.8 s remain, which show as 23s, and progress is
                // 24%.
                val elapsed = (android.os.SystemClock.elapsedRealtime() - startedAt).coerceAtLeast(0L)
                val remaining = (trialPropagationWaitMs - elapsed).coerceAtLeast(0L)
                val remainingSeconds = ((remaining + 999L) / 1000L).toInt()
                val progress = ((elapsed * 100L) / trialPropagationWaitMs).toInt().coerceIn(0, 100)

                loadingProgress.progress = progress
                loadingPercent.text = if (remainingSeconds > 0) "${remainingSeconds}s" else "100%"
                loadingText.text = if (remainingSeconds > 0) {
                    "Teste criado. Aguardando ativação... ${remainingSeconds}s"
                } else {
                    "Acesso pronto. Entrando automaticamente..."
                }
                textStatus.text = loadingText.text
                // Reports progress to the watchdog, so its 60 s limit does not fire during the
                // wait.
                noteLoginProgress(progress)

                if (remaining > 0L) {
                    trialActivationHandler.postDelayed(this, 250L)
                    return
                }

                trialActivationCountdownActive = false
                trialActivationRunnable = null
                // Three retries are armed before the first login, because newly created trials can
                // fail at first.
                trialAutoLoginRetriesRemaining = 3
                emRequisicao = false

                // An ordered set: result.dns first, then the list, without duplicates.
                val dnsCandidates = linkedSetOf<String>()
                result.dns?.takeIf { it.isNotBlank() }?.let { dnsCandidates.add(it) }
                result.dnsList.filter { it.isNotBlank() }.forEach { dnsCandidates.add(it) }

                executarLogin(
                    loginType = LOGIN_TYPE_NORMAL,
                    user = result.username,
                    pass = result.password,
                    activationCode = null,
                    overrideDnsCandidates = dnsCandidates.toList().takeIf { it.isNotEmpty() },
                    overrideDnsBase = result.dns?.takeIf { it.isNotBlank() } ?: dnsCandidates.firstOrNull(),
                    overrideNomeCliente = null,
                    overrideWhatsapp = null,
                    overrideVencimento = result.expiration?.takeIf { it.isNotBlank() },
                    overrideRevendedorId = null
                )
            }
        }

        trialActivationRunnable = tick
        trialActivationHandler.post(tick)
    }

    /**
     * Stops the countdown and any pending trial retry, leaving the retry counter as it is.
     */
    private fun cancelarSincronizacaoLoginTeste() {
        trialActivationRunnable?.let { trialActivationHandler.removeCallbacks(it) }
        trialActivationRunnable = null
        trialActivationCountdownActive = false
        trialLoginRetryRunnable?.let { trialLoginRetryHandler.removeCallbacks(it) }
        trialLoginRetryRunnable = null
    }

    /**
     * While loading, every radio is disabled; afterwards only the radio that matches the panel
     * mode is enabled. Ending a load also clears the watchdog and, after the next frame, reapplies
     * the small-screen layout and refocuses login.
     */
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

        // A blank message leaves the current status text in place.
        if (!message.isNullOrBlank() && textStatus.text?.toString() != message) {
            textStatus.text = message
        }

        if (loading) {
            mostrarLoading(message ?: "Preparando acesso...")
            // Durante o preloading não altera nenhum outro texto/layout da tela.
        } else {
            resetLoginRecoveryWatchdog()
            esconderLoading()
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

    /**
     * Clearing the id makes any running poll thread fail its ownership check and stop after its
     * current sleep.
     */
    private fun cancelarPollingLiberacaoMac() {
        macWaitingPollingActive = false
        macWaitingPollingAttemptId = 0L
    }

    /**
     * Ownership check run before and after each sleep of the poll thread.
     */
    private fun deveContinuarPollingLiberacaoMac(attemptId: Long): Boolean {
        return macWaitingPollingActive &&
            macWaitingPollingAttemptId == attemptId &&
            currentLoginAttemptId == attemptId &&
            !jaEntrouHome &&
            !isFinishing &&
            !isDestroyed
    }

    /**
     * Leaves loading mode and starts the release poll for the same attempt, unless that attempt
     * was superseded.
     */
    private fun entrarEmModoAguardandoLiberacao(attemptId: Long) {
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

    /**
     * Returns if the same attempt already polls. Each loop sleeps 5 s, checks ownership again,
     * then runs one lookup; a false result or a new attempt id ends the thread.
     */
    private fun iniciarPollingLiberacaoMac(attemptId: Long) {
        if (macWaitingPollingActive && macWaitingPollingAttemptId == attemptId) return
        macWaitingPollingActive = true
        macWaitingPollingAttemptId = attemptId

        thread(name = "login-mac-poll", priority = Thread.NORM_PRIORITY) {
            try {
                while (deveContinuarPollingLiberacaoMac(attemptId)) {
                    try {
                        Thread.sleep(macWaitingPollingIntervalMs)
                    } catch (_: InterruptedException) {
                        return@thread
                    }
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
     * Returns true to keep polling. A lookup already in flight skips this round but keeps polling,
     * and non-2xx answers and exceptions also keep polling with a status message.
     */
    private fun executarPollingLiberacaoMac(attemptId: Long): Boolean {
        if (panelLookupBusy) return true
        panelLookupBusy = true
        return try {
            val lookup = MacPanelSync.lookupSync(applicationContext, macAtual)
            if (lookup != null) {
                processarRespostaMacLookup(normalizarLookupDoPainel(lookup), attemptId, true)
            } else {
                val request = Request.Builder().url(getMacLookupUrl()).get().build()
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        runOnUiThread {
                            if (attemptId == currentLoginAttemptId && !jaEntrouHome && !isFinishing && !isDestroyed) {
                                textStatus.text = "Erro de conexão. Tentando novamente..."
                            }
                        }
                        return true
                    }
                    val body = response.body?.string()?.trim().orEmpty()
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

    /**
     * Only for normal logins with retries left. Example: the first failure takes the counter from
     * 3 to 2 and shows attempt 1/3; after the third failure it is 0, and the next failure returns
     * false so the caller reports the error.
     */
    private fun agendarNovaTentativaDoTeste(
        attemptId: Long,
        loginType: String,
        user: String,
        pass: String,
        activationCode: String,
        forcedDnsList: List<String>?,
        forcedDns: String?,
        forcedNome: String?,
        forcedWhatsapp: String?,
        forcedVencimento: String?,
        forcedRevendedorId: Int?
    ): Boolean {
        if (loginType != "normal" || trialAutoLoginRetriesRemaining <= 0) return false

        trialAutoLoginRetriesRemaining = (trialAutoLoginRetriesRemaining - 1).coerceAtLeast(0)
        val attemptNumber = (3 - trialAutoLoginRetriesRemaining).coerceIn(1, 3)

        runOnUiThread {
            if (attemptId != currentLoginAttemptId || jaEntrouHome || isFinishing || isDestroyed) return@runOnUiThread
            emRequisicao = true
            val mensagemRetry = "Finalizando ativação do teste... tentativa $attemptNumber/3"
            textStatus.text = mensagemRetry
            mostrarLoading(mensagemRetry)
            // The bar is shown full, because the countdown has already ended.
            loadingProgress.progress = 100
            loadingPercent.text = "100%"

            trialLoginRetryRunnable?.let { trialLoginRetryHandler.removeCallbacks(it) }
            val runnable = Runnable {
                trialLoginRetryRunnable = null
                if (!jaEntrouHome && !isFinishing && !isDestroyed && attemptId == currentLoginAttemptId) {
                    emRequisicao = false
                    executarLogin(loginType, user, pass, activationCode, forcedDnsList, forcedDns, forcedNome, forcedWhatsapp, forcedVencimento, forcedRevendedorId)
                }
            }
            trialLoginRetryRunnable = runnable
            trialLoginRetryHandler.postDelayed(runnable, trialAutoLoginRetryDelayMs)
        }
        return true
    }

    /**
     * The retry counter and any pending retry are cleared at once on the calling thread. The UI
     * reset runs only if the attempt is still current, so an error from a superseded attempt only
     * cancels retries.
     */
    private fun finalizarTentativaComErro(message: String, attemptId: Long) {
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
     * Removes combining marks after NFD, so "não" becomes "nao", then lower-cases; any failure
     * lower-cases only.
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

    /**
     * Used after a failed mac-mode login. It returns true when the MAC is not known to be
     * registered, or when the answer says not found or not registered. Released, blocked and
     * expired statuses never trigger it.
     */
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
     * Maps a failed answer to one message, checked in order, so an error text with código wins
     * over one with mac. In normal mode anything unmatched becomes invalid user or password.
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
        if (status in setOf("invalid", "unauthorized", "forbidden", "denied") || currentLoginType() == "normal") {
            return "Usuário ou senha inválidos"
        }
        return "Não foi possível validar seu acesso"
    }

    /**
     * Network-level failures get the connection message; every other exception gets a generic one.
     */
    private fun isConnectionError(error: Exception): Boolean {
        return error is SocketTimeoutException ||
            error is ConnectException ||
            error is UnknownHostException ||
            error is SocketException ||
            error is InterruptedIOException
    }

    /**
     * Tries every candidate host with every candidate account through
     * AuthSessionManager.validateWithPlayerApi and returns the first pair that is authenticated
     * and not expired. Checks run one after another on the calling worker thread, so with H hosts
     * and A accounts the worst case is H x A network checks. Null means no candidates or no
     * success.
     */
    private fun validarXtreamDireto(
        json: JSONObject?,
        userInformado: String,
        passInformado: String,
        forcedDns: String?,
        forcedDnsList: List<String>?
    ): DirectXtreamAccess? {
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

        // Host order: overrides, intent prefill, panel answer, server_info, panel servers,
        // selected and stored servers, then saved credentials; the linked set keeps the first
        // position of each host.
        addDns(forcedDns)
        (forcedDnsList ?: emptyList()).forEach { addDns(it) }
        addDns(intent?.getStringExtra("prefill_dns"))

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
                    // The scheme, any path and a trailing :port are removed from the host before
                    // the protocol and port chosen above are put back. Example: https with
                    // https_port 443 gives a base with no port.
                    val host = rawHost.removePrefix("http://").removePrefix("https://").trimEnd('/').substringBefore('/').replace(Regex(":\\d+$"), "")
                    val omitPort = (protocol == "http" && port == 80) || (protocol == "https" && port == 443)
                    addDns(buildString { append(protocol).append("://").append(host); if (port != null && port in 1..65535 && !omitPort) append(':').append(port) })
                }
            }
        }

        pendingPanelServers.forEach { addDns(it.dns) }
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

        // Account order: typed values, panel answer, user_info, then saved credentials; blank
        // users or passwords are skipped.
        val accounts = linkedSetOf<Pair<String, String>>()
        addAccount(accounts, userInformado, passInformado)
        addAccount(accounts, panelCreds.optString("username"), panelCreds.optString("password"))
        val userInfo = json?.optJSONObject("user_info")
            ?: json?.optJSONObject("data")?.optJSONObject("user_info")
            ?: json?.optJSONObject("result")?.optJSONObject("user_info")
        addAccount(accounts, userInfo?.optString("username"), userInfo?.optString("password"))
        addAccount(accounts, saved?.username, saved?.password)
        if (accounts.isEmpty()) return null

        for (dns in dnsCandidates) {
            for ((user, pass) in accounts) {
                val endpoint = XtreamEndpoint.resolve(dns, user, pass)
                if (!endpoint.isComplete) continue
                val validation = try {
                    AuthSessionManager.validateWithPlayerApi(applicationContext, endpoint.baseUrl, endpoint.username, endpoint.password)
                } catch (e: Exception) {
                    continue
                }
                // A check that throws, fails or reports an expired account moves on to the next
                // pair.
                if (!validation.isAuthenticated || validation.isExpired) continue

                // The host reported by the validation wins over the candidate, and both lead the
                // returned host list.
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

    /**
     * Enters with an account found by the direct check. It applies branding and saves the session
     * on the UI thread, unless the attempt was superseded. Each forced value wins; otherwise the
     * panel answer and then the validation's expiry text fill the gaps.
     */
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
            if (attemptId != currentLoginAttemptId || jaEntrouHome || isFinishing || isDestroyed) return@runOnUiThread
            val resposta = json ?: JSONObject()
            val panelCreds = try {
                montarCredenciaisPainel(resposta)
            } catch (e: Exception) {
                JSONObject()
            }
            // The forced id wins, then the flattened panel id, then the root revendedor_id;
            // negative values become 0.
            val revendedorId = (forcedRevendedorId ?: panelCreds.optInt("revendedor_id", resposta.optInt("revendedor_id", 0))).coerceAtLeast(0)

            aplicarBrandingDaResposta(resposta, revendedorId)
            textStatus.text = "Xtream validada. Preparando catálogo..."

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

    /**
     * Posts a form with the login type, MAC and device details. Username, password, code and
     * dns_selected are added only when not blank.
     */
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
        // distinct avoids repeating a model that equals the manufacturer; if both are blank the
        // name becomes Android TV.
        val deviceName = listOf(manufacturer, model)
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString(" ")
            .ifBlank { "Android TV" }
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

    /**
     * Fills the fields only and never submits. Values that look like JSON objects or arrays are
     * discarded first.
     */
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

        autoLoginDisparado = false

        if (intent.getBooleanExtra("session_expired", false)) {
            textStatus.text = "Faça login para continuar."
        }

        if (user.isNotBlank() || pass.isNotBlank()) {
            inputUser.setText(user)
            inputPass.setText(pass)
            textStatus.text = "Acesso encontrado. Toque em Login para continuar."
        }
    }

    /**
     * Central login path. It checks the input, starts a new attempt id and shows loading, then
     * posts to the auth URL on a worker thread. For failed normal logins it tries the direct
     * Xtream check, then a trial retry, and only then reports an error. On success the panel's
     * credentials replace the typed ones where present.
     */
    private fun executarLogin(
        loginType: String,
        user: String?,
        pass: String?,
        activationCode: String?,
        overrideDnsCandidates: List<String>?,
        overrideDnsBase: String?,
        overrideNomeCliente: String?,
        overrideWhatsapp: String?,
        overrideVencimento: String?,
        overrideRevendedorId: Int? = null
    ) {

        if (jaEntrouHome || emRequisicao) return

        // Any running release poll belongs to an older attempt and is stopped.
        cancelarPollingLiberacaoMac()

        val normalizedUser = user.orEmpty().trim()
        val normalizedPass = pass.orEmpty().trim()
        val normalizedCode = activationCode.orEmpty().trim()

        inputUser.error = null
        inputPass.error = null
        inputActivationCode.error = null

        if (loginType == "normal") {
            if (normalizedUser.isEmpty()) {
                textStatus.text = "Informe o usuário"
                inputUser.error = "Digite seu usuário"
                inputUser.requestFocus()
                return
            }

            if (normalizedPass.isEmpty()) {
                textStatus.text = "Informe a senha"
                inputPass.error = "Digite sua senha"
                inputPass.requestFocus()
                return
            }
        }

        if (loginType == "activation_code" && normalizedCode.length != 4) {
            textStatus.text = "Digite o código de 4 dígitos"
            inputActivationCode.error = "Código inválido"
            inputActivationCode.requestFocus()
            return
        }

        // From here on every callback compares against this id before touching the UI.
        val requestId = SystemClock.elapsedRealtime()
        currentLoginAttemptId = requestId

        setAuthUiLoading(true, "Preparando acesso...")

        thread(name = "login-auth", priority = Thread.NORM_PRIORITY) {
            try {
                client
                    .newCall(
                        buildLoginRequest(
                            loginType,
                            normalizedUser,
                            normalizedPass,
                            normalizedCode,
                            macAtual,
                            overrideDnsBase
                        )
                    )
                    .execute()
                    .use { res ->

                        if (!res.isSuccessful) {
                            // Panel unavailable: try validating the credentials directly against the Xtream server
                            if (loginType == "normal") {
                                val xtreamAccess = validarXtreamDireto(
                                    null,
                                    normalizedUser,
                                    normalizedPass,
                                    overrideDnsBase,
                                    overrideDnsCandidates
                                )

                                if (xtreamAccess != null) {
                                    entrarComXtreamValidadaDiretamente(
                                        xtreamAccess,
                                        null,
                                        requestId,
                                        overrideNomeCliente,
                                        overrideWhatsapp,
                                        overrideVencimento,
                                        overrideRevendedorId
                                    )
                                    return@thread
                                }
                            }

                            // Only reached when the direct check found nothing or did not apply.
                            if (agendarNovaTentativaDoTeste(
                                    requestId,
                                    loginType,
                                    normalizedUser,
                                    normalizedPass,
                                    normalizedCode,
                                    overrideDnsCandidates,
                                    overrideDnsBase,
                                    overrideNomeCliente,
                                    overrideWhatsapp,
                                    overrideVencimento,
                                    overrideRevendedorId
                                )
                            ) {
                                return@thread
                            }

                            finalizarTentativaComErro("Não foi possível validar seu acesso agora", requestId)
                            return@thread
                        }

                        val responseText = res.body?.string()?.trim().orEmpty()
                        val json = try {
                            JSONObject(responseText)
                        } catch (e: Exception) {
                            JSONObject()
                        }

                        val statusLogin = json.optString("status").trim().lowercase(Locale.US)

                        // A waiting answer in mac mode switches to the release poll for this
                        // attempt.
                        if (statusLogin == "waiting" && loginType == "mac") {
                            entrarEmModoAguardandoLiberacao(requestId)
                            return@thread
                        }

                        if (statusLogin == "waiting" && loginType == "mac") {
                            runOnUiThread {
                                if (requestId != currentLoginAttemptId || jaEntrouHome) return@runOnUiThread
                                textStatus.text = "Aguardando liberação"
                                mostrarLoading("Aguardando liberação")
                                rootContent.postDelayed({
                                    if (!jaEntrouHome) {
                                        emRequisicao = false
                                        executarLoginMac()
                                    }
                                }, 5000L)
                            }
                            return@thread
                        }

                        if (statusLogin == "expired") {
                            // Expiry also stops config polling so panel answers cannot log in
                            // again.
                            suppressPanelAutoLoginForExpiredSession = true
                            cancelarPollingConfiguracaoLogin()
                            val expiredMessage = json.optString("message").trim()
                            finalizarTentativaComErro(
                                if (expiredMessage.isNotBlank()) {
                                    expiredMessage
                                } else {
                                    "Conta vencida. Digite outro usuário e senha para continuar."
                                },
                                requestId
                            )
                            return@thread
                        }

                        if (statusLogin !in setOf("ok", "success")) {
                            // Waiting, expired and block statuses skip the direct check, so such
                            // an account is not entered through another host.
                            if (loginType == "normal" && statusLogin !in setOf("waiting", "expired", "blocked", "device_blocked", "disabled", "banned")) {
                                val xtreamAccess = validarXtreamDireto(
                                    json,
                                    normalizedUser,
                                    normalizedPass,
                                    overrideDnsBase,
                                    overrideDnsCandidates
                                )

                                if (xtreamAccess != null) {
                                    entrarComXtreamValidadaDiretamente(
                                        xtreamAccess,
                                        json,
                                        requestId,
                                        overrideNomeCliente,
                                        overrideWhatsapp,
                                        overrideVencimento,
                                        overrideRevendedorId
                                    )
                                    return@thread
                                }
                            }

                            if (agendarNovaTentativaDoTeste(
                                    requestId,
                                    loginType,
                                    normalizedUser,
                                    normalizedPass,
                                    normalizedCode,
                                    overrideDnsCandidates,
                                    overrideDnsBase,
                                    overrideNomeCliente,
                                    overrideWhatsapp,
                                    overrideVencimento,
                                    overrideRevendedorId
                                )
                            ) {
                                return@thread
                            }

                            // In mac mode an unregistered MAC starts the release poll with a trial
                            // message instead of an error.
                            if (loginType == "mac" && deveGerarTesteAutomaticoPorMac(json)) {
                                runOnUiThread {
                                    if (requestId != currentLoginAttemptId || jaEntrouHome) return@runOnUiThread
                                    emRequisicao = false
                                    esconderLoading()
                                    textStatus.text = "Gerando teste automático no painel..."
                                    iniciarPollingLiberacaoMac(requestId)
                                }
                                return@thread
                            }

                            finalizarTentativaComErro(inferirMensagemErroLogin(json), requestId)
                            return@thread
                        }

                        // Servers are saved before the session, so salvarSessaoEEntrar can store
                        // them again.
                        sincronizarServidoresDaResposta(json)

                        val credenciaisPainel = montarCredenciaisPainel(json)
                        // Override hosts win over the answer's list; the answer's list is used
                        // only when no override was given.
                        val serverUrlsLimpa = (overrideDnsCandidates
                            ?.takeIf { it.isNotEmpty() }
                            ?.map(XtreamEndpoint::normalizeBase)
                            ?.filter(String::isNotBlank)
                            ?: extrairDnsList(json)).toMutableList()

                        val serverUrlLimpa = XtreamEndpoint.normalizeBase(overrideDnsBase)
                            .ifBlank { XtreamEndpoint.normalizeBase(credenciaisPainel.optString("dns")) }

                        // Empty panel values fall back to what was typed.
                        val usernameFinal = credenciaisPainel.optString("username")
                            .trim()
                            .ifBlank { normalizedUser }
                        val passwordFinal = credenciaisPainel.optString("password")
                            .trim()
                            .ifBlank { normalizedPass }

                        runOnUiThread {
                            if (requestId != currentLoginAttemptId || jaEntrouHome) return@runOnUiThread
                            // The same owner id goes to the branding and to the saved session.
                            aplicarBrandingDaResposta(json, (overrideRevendedorId ?: credenciaisPainel.optInt("revendedor_id", json.optInt("revendedor_id", 0))).coerceAtLeast(0))
                            salvarSessaoEEntrar(
                                macAtual,
                                usernameFinal,
                                passwordFinal,
                                serverUrlLimpa,
                                serverUrlsLimpa,
                                overrideNomeCliente?.takeIf { it.isNotBlank() } ?: json.optString("nome_cliente"),
                                overrideWhatsapp?.takeIf { it.isNotBlank() } ?: sanitizarWhatsapp(json.optString("whatsapp")),
                                overrideVencimento?.takeIf { it.isNotBlank() } ?: json.optString("vencimento"),
                                (overrideRevendedorId ?: credenciaisPainel.optInt("revendedor_id", json.optInt("revendedor_id", 0))).coerceAtLeast(0),
                                json.optString("session_token")
                            )
                        }
                    }

            } catch (e: Exception) {
                // Thrown errors follow the same fallback order as a failed answer.
                if (loginType == "normal") {
                    val xtreamAccess = validarXtreamDireto(
                        null,
                        normalizedUser,
                        normalizedPass,
                        overrideDnsBase,
                        overrideDnsCandidates
                    )

                    if (xtreamAccess != null) {
                        entrarComXtreamValidadaDiretamente(
                            xtreamAccess,
                            null,
                            requestId,
                            overrideNomeCliente,
                            overrideWhatsapp,
                            overrideVencimento,
                            overrideRevendedorId
                        )
                        return@thread
                    }
                }

                if (agendarNovaTentativaDoTeste(
                        requestId,
                        loginType,
                        normalizedUser,
                        normalizedPass,
                        normalizedCode,
                        overrideDnsCandidates,
                        overrideDnsBase,
                        overrideNomeCliente,
                        overrideWhatsapp,
                        overrideVencimento,
                        overrideRevendedorId
                    )
                ) {
                    return@thread
                }

                val msg = if (isConnectionError(e)) {
                    "Erro de conexão. Verifique sua internet"
                } else {
                    "Não foi possível validar seu acesso agora"
                }

                finalizarTentativaComErro(msg, requestId)
            }
        }
    }

    /**
     * The owner id from the answer wins over fallbackOwnerId. Only an accepted change reloads the
     * logo with force=true, and every error is ignored.
     */
    private fun aplicarBrandingDaResposta(json: JSONObject, fallbackOwnerId: Int = 0) {
        try {
            val donoId = extrairRevendedorIdPainel(json).takeIf { it > 0 } ?: fallbackOwnerId.coerceAtLeast(0)
            val branding = json.optJSONObject("branding")
            val user = json.optJSONObject("user")
            val logoUrl = optStringFrom(
                listOf(branding, user, json),
                "logo_url", "revenda_logo_url"
            ).trim()
            val logoVersion = json.optLong("logo_version",
                json.optLong("logo_updated_at", 0L)).coerceAtLeast(0L)
            val visualChanged = PanelBrandingManager.updateRemoteBranding(
                applicationContext,
                donoId,
                logoUrl,
                logoVersion,
                json.optString("branding_revision")
            )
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

    /**
     * Saves the session in UserDB, PanelSessionState, AuthSessionManager, the iptv preferences and
     * MultiServerManager, then opens home. The local catalog is kept only when the same user and
     * account base were already logged in and cache_pronto was set; otherwise it is wiped and a
     * full download comes before home.
     */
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
        trialAutoLoginRetriesRemaining = 0
        trialLoginRetryRunnable?.let { trialLoginRetryHandler.removeCallbacks(it) }
        trialLoginRetryRunnable = null

        salvarBrandingOwner(revendedorId)
        cancelarPollingLiberacaoMac()

        cancelarPollingConfiguracaoLogin()

        // Values are resolved again, so the stored host, user and password match what the catalog
        // will use.
        val loginConnection = XtreamEndpoint.resolve(dnsFinal, user, pass)
        val base = loginConnection.baseUrl
        val resolvedUser = loginConnection.username
        val resolvedPass = loginConnection.password

        // The resolved base comes first, then the remaining hosts, through normalizeDnsList.
        val dnsFinalNormalized = XtreamEndpoint.normalizeDnsList(listOf(base) + dnsList)

        val nomeLimpo = nome.trim()
        val whatsappLimpo = sanitizarWhatsapp(whatsapp)

        var prefs = getSharedPreferences("iptv", MODE_PRIVATE)
        val oldHost = prefs.getString("host", "")?.trim().orEmpty()
        val oldUser = prefs.getString("user", "")?.trim().orEmpty()
        val oldNamespace = prefs.getString("active_server_namespace", "")?.trim().orEmpty()
        val cacheReady = prefs.getBoolean("cache_pronto", false)

        // Mesmo servidor/usuário: preserva o banco, a lista M3U e o EPG já salvos.
        val sameSource = oldUser == resolvedUser &&
            XtreamEndpoint.sameAccountBase(oldHost, base)
        // Example: same user on the same base with cache_pronto true keeps the catalog; a
        // different user on the same base wipes it.
        val preserveExistingCache = sameSource && cacheReady
        val lastAutoUpdate = prefs.getLong("last_auto_update_success", 0L)
        // Example: a kept cache updated 5 h ago gets no immediate download; one updated 30 h ago
        // gets a forced background refresh.
        val updatedInLast24h = preserveExistingCache && lastAutoUpdate > 0L &&
            System.currentTimeMillis() - lastAutoUpdate < 24L * 60L * 60L * 1000L
        val shouldUpdateNow = !updatedInLast24h

        // Wipes the old data only when there was an old session or cache to wipe, keeping the
        // runtime flags as they are.
        if (!preserveExistingCache && (oldHost.isNotBlank() || oldUser.isNotBlank() || cacheReady)) {
            // Cache não reaproveitável: remove banco/M3U/EPG antigos antes de salvar a nova sessão.
            limparTudoAntesDoLogin(resetRuntimeState = false)
            prefs = getSharedPreferences("iptv", MODE_PRIVATE)
        }

        UserDB.getInstance(this).salvar(mac, base, resolvedUser, resolvedPass, vencimento, nomeLimpo, whatsappLimpo)
        PanelSessionState.markAuthenticated(this, sessionToken)
        MacPanelSync.clearPendingSnapshot(this)

        // MD5 hex of mac|base|user|pass, stored as device_hash; empty if MD5 is unavailable.
        val deviceHash = md5Compat("$mac|$base|$resolvedUser|$resolvedPass")

        AuthSessionManager.saveSession(
            this,
            host = base,
            user = resolvedUser,
            pass = resolvedPass,
            dnsListJson = JSONArray(dnsFinalNormalized).toString(),
            nome = nomeLimpo,
            whatsapp = whatsappLimpo,
            vencimento = vencimento
        )

        val switchingServer = intent?.getBooleanExtra("server_switch_relogin", false) == true
        if (pendingPanelServers.isNotEmpty()) {
            runCatching { MultiServerManager.saveAvailable(applicationContext, pendingPanelServers) }
        }
        val activeServer = runCatching {
            MultiServerManager.markActiveSession(applicationContext, base, resolvedUser, resolvedPass)
        }.getOrNull()
        val activeServerKey = intent?.getStringExtra("selected_server_key").orEmpty()
            .ifBlank { activeServer?.key.orEmpty() }
        val activeServerName = intent?.getStringExtra("selected_server_name").orEmpty()
            .ifBlank { activeServer?.name.orEmpty() }
        // A kept cache keeps its old namespace. Otherwise the intent's namespace is used, then the
        // active server's, then default.
        val activeServerNamespace = if (preserveExistingCache && oldNamespace.isNotBlank()) {
            oldNamespace
        } else {
            intent?.getStringExtra("selected_server_namespace").orEmpty()
                .ifBlank { activeServer?.let { MultiServerManager.namespaceFor(it) }.orEmpty() }
                .ifBlank { "default" }
        }
        // Relogin após troca de servidor: estende a proteção da troca e gera uma nova geração.
        if (switchingServer) MultiServerManager.extendServerSwitchGuard(applicationContext)
        // A server switch gets a new generation from the current time; otherwise the stored one is
        // kept.
        val generation = if (switchingServer) {
            System.currentTimeMillis().coerceAtLeast(1L)
        } else {
            prefs.getLong("server_generation", 0L)
        }

        prefs.edit()
            .putString("host", base)
            .putString("user", resolvedUser)
            .putString("pass", resolvedPass)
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

        // With a kept cache, home opens at once, refreshing only when the last update is older
        // than 24 h; without it, the loading screen waits for the download.
        if (preserveExistingCache) {
            if (shouldUpdateNow) {
                iniciarDownloadEmSegundoPlano(preserveExistingCache = true, force = true)
            } else {
                // Mesmo sem baixar a M3U imediatamente, agenda a próxima atualização.
                try { DbAutoUpdateScheduler.ensureScheduled(applicationContext) } catch (_: Exception) {}
            }
            // A cópia local existe: sincroniza os servidores e abre a Home sem esperar o download.
            sincronizarServidoresAposLogin(mac)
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

    /**
     * Does nothing while a request runs, so focus is not pulled away from the loading state.
     */
    private fun focusLogin() {
        if (emRequisicao) return
        btnLogin.isFocusable = true
        btnLogin.isFocusableInTouchMode = true
        btnLogin.requestFocus()
    }

    /**
     * Collects hosts from the dns and dns_list arrays and from the single host fields in the
     * nested objects and the root, normalized and without duplicates in the order found; strings
     * that look like JSON are skipped.
     */
    private fun extrairDnsList(json: JSONObject): MutableList<String> {
        val out = mutableListOf<String>()

        fun addDns(s: String) {
            val raw = s.trim()
            if (raw.startsWith("{") || raw.startsWith("[")) return
            val v = XtreamEndpoint.normalizeBase(s)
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
        // Keeps digits and '+' only. Example: "+1 (23) 4-5" becomes "+12345".
        return valor.replace(Regex("[^0-9+]"), "").trim()
    }

    private fun liberarBotoes() {
        setAuthUiLoading(false)
    }

    /**
     * Each service is stopped on its own, so one failure does not leave the rest running.
     */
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

        for (service in services) {
            try {
                stopService(Intent(this, service))
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Stops the cache services and clears the user database, the catalog, the memory cache, the
     * session (keeping the MAC), three preference files and the catalog files. Each step swallows
     * its own failure so the later steps still run. resetRuntimeState also reopens the one-shot
     * flags and drops the attempt id.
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

        // Any release poll is stopped and the download guard is cleared in both modes.
        cancelarPollingLiberacaoMac()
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

        // The callback adds the preserve flag to the service intent.
        monitorandoDownload = M3UCacheService.requestStart(this, force, preserveExistingCache) { intent: Intent ->
            intent.putExtra("preserve_existing_cache", preserveExistingCache)
        }
    }

    /**
     * Commits to home: stops both polls and sets jaEntrouHome before the catalog loader starts.
     */
    private fun mostrarLoaderRapidoEEntrarHome() {
        if (jaEntrouHome) return

        cancelarPollingLiberacaoMac()
        cancelarPollingConfiguracaoLogin()
        jaEntrouHome = true
        iniciarFluxoSplashDentroDoLogin()
    }

    /**
     * Shows the catalog overlay and reads the iptv preferences every 700 ms for download_phase,
     * download_percent, cache_pronto and download_error. Home opens after two consecutive done
     * ticks once the home warm-up has finished or timed out. An error returns to the login form.
     */
    private fun iniciarFluxoSplashDentroDoLogin() {
        mostrarLoading("Preparando catálogo...")

        loginLoadingLastProgress = 0
        loginLoadingStableDoneTicks = 0
        loginWarmStarted = false
        loginWarmFinished = false
        loginWarmStartedAt = 0L

        atualizarModalLoginStage(5, "start_index", false)

        try {
            HomeStartupCoordinator.prepareHomeCaches(this, isLowSpecDeviceForLogin())
        } catch (_: Exception) {}

        garantirStartCacheLogin()

        loginLoadingTicker?.let { loginLoadingHandler.removeCallbacks(it) }

        loginLoadingTicker = object : Runnable {
            override fun run() {
                if (isFinishing || isDestroyed) return

                val prefs = getSharedPreferences("iptv", MODE_PRIVATE)

                val phase = prefs.getString("download_phase", "") ?: ""
                val error = prefs.getString("download_error", "") ?: ""
                val rawPct = prefs.getInt("download_percent", 0).coerceIn(0, 100)
                val cachePronto = prefs.getBoolean("cache_pronto", false)

                // The percentage never goes down. Example: shown 40, read 35, keeps 40.
                val pct = if (rawPct < loginLoadingLastProgress) {
                    loginLoadingLastProgress
                } else {
                    rawPct
                }

                loginLoadingLastProgress = pct
                atualizarModalLoginStage(pct, phase, cachePronto && phase == "done")

                // An error stops the ticker, clears the error keys, resets jaEntrouHome and
                // returns to the form with a message.
                if (error.isNotBlank()) {
                    loginLoadingHandler.removeCallbacks(this)
                    loginLoadingTicker = null

                    try {
                        prefs.edit()
                            .remove("download_error")
                            .putBoolean("download_running", false)
                            .putString("download_phase", "")
                            .apply()
                    } catch (_: Exception) {}

                    jaEntrouHome = false
                    emRequisicao = false
                    esconderLoading()

                    textStatus.text = "Erro ao carregar catálogo. Tente novamente."
                    btnLogin.post { focusLogin() }
                    return
                }

                // Warm-up starts once, at 55% or when the catalog reports done.
                if (!loginWarmStarted && (pct >= 55 || cachePronto || phase == "done")) {
                    loginWarmStarted = true
                    loginWarmStartedAt = SystemClock.elapsedRealtime()
                    preAquecerHomeLoginSeguro()
                }

                if (cachePronto && phase == "done") {
                    loginLoadingStableDoneTicks++
                } else {
                    loginLoadingStableDoneTicks = 0
                }

                // The warm-up is waited for at most 3 s, or 4.5 s on low-memory devices.
                val maxWarmWait = if (isLowSpecDeviceForLogin()) 4_500L else 3_000L
                val warmTimedOut = loginWarmStartedAt > 0L &&
                    SystemClock.elapsedRealtime() - loginWarmStartedAt >= maxWarmWait

                // Ready when warm-up never started, has finished, or timed out.
                val warmReady = !loginWarmStarted || loginWarmFinished || warmTimedOut

                // Quando o catálogo já está pronto e somente a pré-carga da Home ainda trabalha,
                // mantém a barra em uma faixa final.
                if (cachePronto && phase == "done" && !warmReady) {
                    atualizarModalLoginStage(
                        progressValue = maxOf(96, pct),
                        phase = "warm_home",
                        done = false
                    )
                }

                // Two done ticks 700 ms apart are needed, so one early done reading cannot open
                // home.
                if (loginLoadingStableDoneTicks >= 2 && warmReady) {
                    atualizarModalLoginStage(100, "done", true)
                    loginLoadingHandler.removeCallbacks(this)
                    loginLoadingTicker = null
                    abrirPremiumDepoisDoLogin()
                    return
                }

                loginLoadingHandler.postDelayed(this, 700L)
            }
        }

        loginLoadingHandler.post(loginLoadingTicker!!)
    }

    /**
     * Starts the cache service when neither a running download nor a finished cache is recorded.
     */
    private fun garantirStartCacheLogin() {
        val prefs = getSharedPreferences("iptv", MODE_PRIVATE)
        val running = prefs.getBoolean("download_running", false)
        val cachePronto = prefs.getBoolean("cache_pronto", false)
        if (!running && !cachePronto) {
            // O ticker acima é quem atualiza a barra e o texto.
            M3UCacheService.requestStart(this) { }
        }
    }

    /**
     * Unknown phases get a label from the percentage: under 34 is channels, under 68 movies,
     * otherwise series.
     */
    private fun atualizarModalLoginStage(progressValue: Int, phase: String, done: Boolean) {
        val pct = progressValue.coerceIn(0, 100)
        val stageLabel = when (phase) {
            "start_index", "indexing", "index", "start_index_db", "catalogo" -> "Catálogo local"
            "download_live_cat", "download_live", "index_live", "live" -> "Canais"
            "download_vod_cat", "download_vod", "index_movies", "vod" -> "Filmes"
            "download_series_cat", "download_series", "index_series", "series" -> "Séries"
            "warm_home" -> "Tela inicial"
            "done" -> "Pronto"
            else -> when {
                pct < 34 -> "Canais"
                pct < 68 -> "Filmes"
                else -> "Séries"
            }
        }

        runOnUiThread {
            try {
                noteLoginProgress(pct)

                // Shows the overlay again if it was hidden while progress still arrives.
                if (loadingOverlay.visibility != View.VISIBLE) {
                    mostrarLoading("")
                }

                val cur = loadingProgress.progress

                if (cur != pct) {
                    try {
                        // Animates from the current value over 320 ms, setting the value directly
                        // if the animator fails.
                        ObjectAnimator.ofInt(loadingProgress, "progress", cur, pct).apply {
                            duration = 320L
                            interpolator = DecelerateInterpolator()
                            start()
                        }
                    } catch (_: Exception) {
                        loadingProgress.progress = pct
                    }
                }

                loadingText.text = if (done || pct >= 100) {
                    "✓ Pronto"
                } else {
                    "Carregando $stageLabel"
                }

                loadingPercent.text = "$pct%"
            } catch (_: Exception) {}
        }
    }

    /**
     * loginWarmFinished is set in finally, so the ticker stops waiting even when warm-up fails.
     */
    private fun preAquecerHomeLoginSeguro() {
        thread(start = true, isDaemon = true, name = "login-home-warm") {
            try {
                val db = IPTVRepo(this)

                try {
                    db.listHomeMovieCandidates(12)
                } catch (_: Exception) {}

                try {
                    db.listHomeSeriesCandidates(12)
                } catch (_: Exception) {}

                try {
                    HomeStartupCoordinator.prepareHomeCaches(this, isLowSpecDeviceForLogin())
                } catch (_: Exception) {}

                HomeWarmCache.markHomeReady("premium_4")
            } catch (_: Exception) {
            } finally {
                loginWarmFinished = true
            }
        }
    }

    /**
     * Low RAM, a memory class of 128 MB or less, or a large memory class of 256 MB or less counts
     * as low spec, and so does any failure.
     */
    private fun isLowSpecDeviceForLogin(): Boolean {
        return try {
            val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
            val low = am.isLowRamDevice
            low || am.memoryClass <= 128 || am.largeMemoryClass <= 256
        } catch (_: Exception) {
            true
        }
    }

    /**
     * Marks the first splash as done, then opens home as a new task without animation and finishes
     * this screen.
     */
    private fun abrirPremiumDepoisDoLogin() {
        runOnUiThread {
            if (isFinishing || isDestroyed) return@runOnUiThread

            try {
                getSharedPreferences("home_boot_flow", MODE_PRIVATE)
                    .edit()
                    .putBoolean("first_splash_done", true)
                    .apply()
            } catch (_: Exception) {}

            val intent = Intent(this, VxCorePanelActivity::class.java).apply {
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TASK
                )
                putExtra("start_section", "home")
                putExtra("reload_db", true)
                putExtra("from_login_modal", true)
            }

            @Suppress("DEPRECATION")
            startActivity(intent)
            overridePendingTransition(0, 0)
            finish()
        }
    }

    /**
     * Prefers DeviceIdentity. Otherwise it takes the first network interface with a 6-byte
     * hardware address that is not all zero bytes and is not the 02:00:00:00:00:00 placeholder, as
     * lower-case hex with colons.
     */
    private fun getDeviceMacFormatted(): String {
        // 1) Pega via DeviceIdentity.
        val macRaw = try { DeviceIdentity.normalizedMac(this) } catch (_: Exception) { "" }
        if (macRaw.isNotBlank() && macRaw != "00:00:00:00:00:00") return macRaw

        // 2) Fallback: interfaces de rede.
        return try {
            NetworkInterface.getNetworkInterfaces()
                ?.let { Collections.list(it) }
                ?.firstNotNullOfOrNull { ni ->
                    val bytes = try { ni.hardwareAddress } catch (_: Exception) { null }
                    if (bytes == null || bytes.size != 6 || bytes.all { it.toInt() == 0 }) return@firstNotNullOfOrNull null
                    // Example: bytes 0a 1b 2c 3d 4e 5f give 0a:1b:2c:3d:4e:5f.
                    bytes.joinToString(":") { "%02x".format(it) }
                        .takeIf { it != "02:00:00:00:00:00" && it != "00:00:00:00:00:00" }
                }
        } catch (_: Exception) { null }
        ?: macRaw
        .ifBlank { "00:00:00:00:00:00" }
    }

    private fun getAppVersion(): String {
        // Returns "-" when the version is missing or the package lookup fails.
        return try {
            packageManager.getPackageInfo(packageName, 0).versionName ?: "-"
        } catch (_: Exception) {
            "-"
        }
    }

    /**
     * Lower-case hex of the UTF-8 MD5 digest, or an empty string if MD5 is unavailable.
     */
    private fun md5Compat(input: String): String {
        return try {
            val md = MessageDigest.getInstance("MD5")
            val bytes = md.digest(input.toByteArray(Charsets.UTF_8))
            bytes.joinToString("") { "%02x".format(it) }
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Back is ignored while a request runs or home is committed; otherwise the exit dialog opens.
     */
    override fun onBackPressed() {
        if (jaEntrouHome || emRequisicao) return
        mostrarModalSairLogin()
    }

    private fun mostrarModalSairLogin() {
        val dlg = Dialog(this)
        dlg.setContentView(R.layout.dialog_home_exit)
        dlg.setCancelable(true)
        dlg.setCanceledOnTouchOutside(true)
        dlg.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val btnCancelar = dlg.findViewById<Button>(R.id.btnExitNo)
        val btnConfirmar = dlg.findViewById<Button>(R.id.btnExitYes)

        btnCancelar?.setOnClickListener {
            dlg.dismiss()
        }

        btnConfirmar?.setOnClickListener {
            dlg.dismiss()
            // Confirming closes every activity of this task.
            finishAffinity()
        }

        dlg.setOnDismissListener {
            btnLogin.post { focusLogin() }
        }

        dlg.show()
        dlg.window?.setBackgroundDrawableResource(android.R.color.transparent)
        // The width is 42% of the screen but at least 320 dp.
        dlg.window?.setLayout(
            (resources.displayMetrics.widthPixels * 0.42f).toInt().coerceAtLeast(dpLogin(320)),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        // Posted so the cancel button takes focus after the dialog's layout.
        btnCancelar?.post { btnCancelar.requestFocus() }
    }

    /**
     * Uses the stacked phone layout when the screen is under 900 dp wide or 520 dp high, unless it
     * is a wide landscape screen or a landscape screen at least 700 dp wide. Example: 800 x 400 dp
     * landscape keeps the side-by-side layout; 400 x 800 dp portrait gets the single card.
     */
    private fun ajustarLoginParaTelaPequena() {
        try {
            val dm = resources.displayMetrics
            val wDp =
                    if (resources.configuration.screenWidthDp > 0)
                            resources.configuration.screenWidthDp
                    else (dm.widthPixels / dm.density).toInt()
            val hDp =
                    if (resources.configuration.screenHeightDp > 0)
                            resources.configuration.screenHeightDp
                    else (dm.heightPixels / dm.density).toInt()
            val isTablet = isLoginWideLandscapeUi()
            val likelyMobile = wDp < 900 || hDp < 520
            val keepLandscapeTabletUi = isTablet || (wDp > hDp && wDp >= 700)
            val group = (rootContent as? ViewGroup)

            if (likelyMobile && !keepLandscapeTabletUi) {
                leftPanel.visibility = View.GONE
                group?.setPadding(dpLogin(12), dpLogin(6), dpLogin(12), dpLogin(6))

                val lp = rightPanel.layoutParams
                lp?.let {
                    // The card width is the screen minus 28 dp, clamped to 300..390 dp. Example:
                    // 360 dp gives 332 dp.
                    it.width = dpLogin((wDp - 28).coerceIn(300, 390))
                    rightPanel.layoutParams = it
                }

                findViewById<ImageView?>(R.id.logo)?.let { ajustarLogoResponsiva(it) }

                (rightPanel as? ViewGroup)?.setPadding(dpLogin(12), dpLogin(8), dpLogin(12), dpLogin(8))
                txtVersao.visibility = View.GONE
                mainCardsRow.layoutParams?.let {
                    it.width = ViewGroup.LayoutParams.MATCH_PARENT
                    mainCardsRow.layoutParams = it
                }
            } else {
                manterTelaCheiaCelular()
            }
        } catch (_: Exception) {}
    }

    /**
     * Truncates toward zero. Example: 13 dp at density 1.5 gives 19 px.
     */
    private fun dpLogin(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    /**
     * Hides the status and navigation bars and keeps the screen on, using insets on Android R and
     * above and the older system UI flags below.
     */
    private fun manterTelaCheiaCelular() {
        try {
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.insetsController?.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                window.insetsController?.systemBarsBehavior =
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            } else {
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility =
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                                View.SYSTEM_UI_FLAG_FULLSCREEN or
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            }
        } catch (_: Exception) {}
    }

    /**
     * Public, with a View parameter, so it can be bound as a click handler. The caret moves to the
     * end after each toggle, and the eye icon shows the new state.
     */
    fun togglePasswordVisibility(view: View) {
        if (inputPass.transformationMethod is PasswordTransformationMethod) {
            inputPass.transformationMethod = HideReturnsTransformationMethod.getInstance()
            inputPass.setSelection(inputPass.text.length)
            findViewById<ImageView?>(R.id.imgPasswordEye)?.setImageResource(
                    R.drawable.ic_login_visibility_on
            )
        } else {
            inputPass.transformationMethod = PasswordTransformationMethod.getInstance()
            inputPass.setSelection(inputPass.text.length)
            findViewById<ImageView?>(R.id.imgPasswordEye)?.setImageResource(
                    R.drawable.ic_login_visibility_off
            )
        }
    }

    /**
     * Result of a successful direct check: the host that worked, the account used, the full
     * ordered host list and the expiry text reported by the validation.
     */
    private data class DirectXtreamAccess(
            val dns: String,
            val username: String,
            val password: String,
            val dnsList: List<String>,
            val expirationText: String
    )

}
