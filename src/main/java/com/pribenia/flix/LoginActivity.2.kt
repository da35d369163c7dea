package com.pribenia.flix

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import java.util.Locale
import kotlin.concurrent.thread

class LoginActivity : LocalizedActivity() {

    private lateinit var inputUser: EditText
    private lateinit var inputPass: EditText
    private lateinit var inputActivationCode: EditText
    private lateinit var btnLogin: Button
    private lateinit var btnTestarGratis: Button

    private lateinit var txtVersao: TextView
    private lateinit var textStatus: TextView
    private lateinit var txtMacFooter: TextView
    private lateinit var txtMacFooter2: TextView
    private lateinit var imgQrFooter: ImageView
    private lateinit var txtMac: TextView
    private lateinit var txtMacStatus: TextView
    private lateinit var txtSuporteLogin: TextView

    private lateinit var leftPanel: View
    private lateinit var rightPanel: View
    private lateinit var rootContent: View
    private lateinit var mainCardsRow: View

    private lateinit var loadingOverlay: View
    private lateinit var loadingGif: ImageView
    private lateinit var loadingText: TextView
    private lateinit var loadingProgress: ProgressBar
    private lateinit var loadingPercent: TextView

    private lateinit var txtLoginTitle: TextView
    private lateinit var radioGroup: RadioGroup
    private lateinit var radioNormal: RadioButton
    private lateinit var radioMac: RadioButton
    private lateinit var radioCode: RadioButton
    private lateinit var normalFieldsContainer: LinearLayout
    private lateinit var codeFieldsContainer: LinearLayout

    /**
     * Read and written from background work as well as the UI thread, so every read must see the
     * latest value. These flags block double submissions and any action after home has opened.
     */
    @Volatile
    private var emRequisicao = false
    @Volatile
    private var jaEntrouHome = false
    @Volatile
    private var suppressPanelAutoLoginForExpiredSession = false
    @Volatile
    private var testButtonEnabledFromPanel: Boolean = false
    @Volatile
    private var testEnabledFromPanel = true
    @Volatile
    private var qrcodeEnabledFromPanel = true
private var macAtual: String = "--"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            VxEndpointRuntime.init(applicationContext)
        } catch (_: Exception) {}

        try {
            PanelBrandingManager.prepare(applicationContext)
        } catch (_: Exception) {}

        // A missing preference or a failed read leaves the QR code shown (true).
        qrcodeEnabledFromPanel =
        try {
            getSharedPreferences("panel_qrcode", MODE_PRIVATE).getBoolean("enabled", true)
        } catch (_: Exception) { true }

            // Same as the QR flag: a missing or unreadable preference leaves the free test
            // enabled.
            testEnabledFromPanel =
        try {
            getSharedPreferences("panel_test", MODE_PRIVATE).getBoolean("enabled", true)
        } catch (_: Exception) { true }

        // The button flag starts out equal to the panel test flag. The click handler requires both
        // to be true.
        testButtonEnabledFromPanel =
            testEnabledFromPanel

        manterTelaCheiaCelular()

        // Each extra compares with `== true`, so a null intent counts as false.
        val pendingLoginReset = intent?.getBooleanExtra("logged_out", false) == true
        val forceCleanLogin = intent?.getBooleanExtra("force_clean_login", false) == true
        val sessionExpired = intent?.getBooleanExtra("session_expired", false) == true
        // Kept in a field so that panel auto-login is not attempted after a session has expired.
        suppressPanelAutoLoginForExpiredSession = sessionExpired
        val autoLoginRequested = intent?.getBooleanExtra("auto_login", false) == true

        // Runs before the session check below, so a forced clean login never reuses a stored
        // session.
        if (forceCleanLogin) {
            try {
                limparTudoAntesDoLogin()
            } catch (_: Exception) { }
        }

        // Runs on a daemon thread to keep onCreate from blocking. Each step has its own try, so a
        // scheduling failure does not skip the trigger.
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
            // Only reached when none of the logout, clean, expired or auto-login extras were
            // passed.
            try {
                val hasRecentSession = AuthSessionManager.hasRecentValidatedSession(this@LoginActivity)
                if (hasRecentSession) {
                    startActivity(
                        Intent(this@LoginActivity, VxCorePanelActivity::class.java).apply {
                            // Clearing the task means Back from home cannot return to this screen.
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            putExtra("start_section", "home")
                            putExtra("reload_db", true)
                        }
                    )
                    // Returns before setContentView, so none of the lateinit views are bound.
                    // Nothing below may run on this path.
                    finish()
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
            // mutate() gives this bar its own drawable, so the tints below do not change other
            // users of the same resource.
            loadingProgress.progressDrawable = AppCompatResources.getDrawable(this@LoginActivity, R.drawable.bg_google_tv_progress)?.mutate()
            loadingProgress.progressTintList = ColorStateList.valueOf(Color.WHITE)
            // #33FFFFFF is white with an alpha of 0x33 out of 0xFF, about 20% opacity.
            loadingProgress.progressBackgroundTintList =
                ColorStateList.valueOf(Color.parseColor("#33FFFFFF"))
            loadingProgress.indeterminateTintList = ColorStateList.valueOf(Color.WHITE)
        } catch (_: Exception) {}
        loadingPercent = findViewById(R.id.loadingPercent)

        inputUser = findViewById(R.id.inputUsuario)
        inputPass = findViewById(R.id.inputSenha)
        findViewById<View?>(R.id.imgPasswordEye)?.apply {
            isFocusable = true
            isClickable = true
        }
        inputActivationCode = findViewById(R.id.inputActivationCode)
        btnLogin = findViewById(R.id.btnLogin)
        btnTestarGratis = findViewById(R.id.btnTestarGratis)
        // Must come after btnTestarGratis is bound.
        aplicarVisibilidadeBotaoTeste()
        textStatus = findViewById(R.id.textStatus)
        // Called only after textStatus is bound.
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
        // Called only after leftPanel and rightPanel are bound.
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

        try {
            (bgLogin.drawable as? AnimationDrawable)?.start()
        } catch (_: Exception) {}

        try {
            AppAccentManager.applyToActivity(this@LoginActivity)
        } catch (_: Exception) {}

        applyLoginPalette()

        HomeStartupCoordinator.primeStartupVisuals(this@LoginActivity, true)

        ajustarLogoResponsiva(logo)

        try {
            PanelBrandingManager.loadLogo(this@LoginActivity, logo)
        } catch (_: Exception) {}

        try {
            // The bundled QR image is set first, so an image is present even if the cache load
            // below throws. The catch sets it again.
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
        // Posted so it runs after the first layout pass, once view sizes are known.
        rootContent.post { forceLoginFotoLayout() }

        // Stored lowercase using Locale.US, so case mapping does not depend on the device
        // language. It is uppercased only for display.
        val mac = MacPanelSync.preferredDeviceMac(this@LoginActivity, getDeviceMacFormatted()).lowercase(Locale.US)
        macAtual = mac

        val reactivationPending = intent?.getBooleanExtra("reactivation_pending", false) == true
        // A missing or blank reason falls back to one based on whether reactivation is pending.
        val pendingReason = intent?.getStringExtra("pending_reason")?.trim().orEmpty().ifBlank {
            if (reactivationPending) "panel_reactivation" else "login_screen"
        }
        // The initial authoritative sync starts only from this callback, after pending
        // registration has been handled.
        MacPanelSync.ensurePendingRegistration(this@LoginActivity, false, pendingReason) {
            iniciarSincronizacaoAutoritativaInicial()
        }

        val macMostrado = macAtual.uppercase(Locale.US)
        txtMacFooter2.text = "escaneia o qrcode"
        txtMac.text = "MAC: $macMostrado"
        txtMacStatus.text = ""

        txtMacFooter.visibility = View.GONE
        // The scan hint and the QR box follow the same panel flag.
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
        esconderLoading()
        setAuthUiReady()
        configurarSeletorModoLogin()

        // If intent auto-login starts, the rest is skipped: config polling, focus, click listeners
        // and prefill.
        if (tentarAutoLoginPorIntent()) return

        consultarConfiguracaoLogin()
        iniciarPollingConfiguracaoLogin()

        // Posted so focus is requested after layout.
        btnLogin.post { focusLogin() }

        btnLogin.setOnClickListener {
            if (jaEntrouHome || emRequisicao) return@setOnClickListener
            val user = inputUser.text?.toString()?.trim().orEmpty()
            val pass = inputPass.text?.toString()?.trim().orEmpty()
            when {
                currentLoginType() == "activation_code" -> executarLoginPorCodigo()
                // MAC login runs only when both fields are blank. In MAC mode with typed
                // credentials, normal login runs instead.
                currentLoginType() == "mac" && user.isBlank() && pass.isBlank() -> executarLoginMac()
                else -> executarLoginNormal()
            }
        }

        btnTestarGratis.setOnClickListener {
            if (jaEntrouHome || emRequisicao) return@setOnClickListener
            if (testButtonEnabledFromPanel && testEnabledFromPanel) {
                abrirModalTesteGratis()
            }
        }

        try {
            findViewById<View?>(R.id.btnLoginMac)?.setOnClickListener {
                if (jaEntrouHome || emRequisicao) return@setOnClickListener
                abrirCodigoRevendedor()
            }
        } catch (_: Exception) {}

        // Logout refresh and splash prefill are mutually exclusive.
        if (pendingLoginReset) {
            atualizarTelaLoginAposLogout()
        } else {
            aplicarPrefillSeVeioDaSplash()
        }

        if (reactivationPending) {
            val msg = intent?.getStringExtra("mensagem")?.trim().orEmpty()
            // The intent message takes priority. A missing or blank one gets the default text.
            textStatus.text = msg.ifBlank { "Aparelho enviado ao painel. Aguarde uma nova ativação." }
        }
    }

}
