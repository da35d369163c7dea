package com.pribenia.flix

import android.animation.ObjectAnimator
import android.app.ActivityManager
import android.app.Dialog
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import java.net.NetworkInterface
import java.security.MessageDigest
import java.util.Collections
import kotlin.concurrent.thread

class LoginActivity : LocalizedActivity() {

    lateinit var textStatus: TextView
    private lateinit var btnLogin: Button

    private lateinit var loadingOverlay: View
    private lateinit var loadingProgress: ProgressBar
    private lateinit var loadingText: TextView
    private lateinit var loadingPercent: TextView

    @Volatile private var jaEntrouHome = false
    @Volatile private var emRequisicao = false
    @Volatile private var loginWarmStarted = false
    @Volatile private var loginWarmFinished = false
    @Volatile private var loginWarmStartedAt = 0L
    private var loginLoadingLastProgress = 0
    private var loginLoadingStableDoneTicks = 0
    private var loginLoadingTicker: Runnable? = null
    private val loginLoadingHandler = Handler(Looper.getMainLooper())


    private fun iniciarFluxoSplashDentroDoLogin() {
        mostrarLoading("Preparando catálogo...")

        // All progress and warm-up state is reset so a retry after an error starts from zero.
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

        // This drops any earlier ticker so a repeated call never runs two polling loops.
        loginLoadingTicker?.let { loginLoadingHandler.removeCallbacks(it) }

        loginLoadingTicker = object : Runnable {
            override fun run() {
                // A finishing activity stops the loop without rescheduling.
                if (isFinishing || isDestroyed) return

                val prefs = getSharedPreferences("iptv", MODE_PRIVATE)

                val phase = prefs.getString("download_phase", "") ?: ""
                val error = prefs.getString("download_error", "") ?: ""
                val rawPct = prefs.getInt("download_percent", 0).coerceIn(0, 100)
                val cachePronto = prefs.getBoolean("cache_pronto", false)

                // Progress never moves backward: if the service reports 40 after 60 was shown, the
                // bar stays at 60.
                val pct = if (rawPct < loginLoadingLastProgress) {
                    loginLoadingLastProgress
                } else {
                    rawPct
                }

                loginLoadingLastProgress = pct
                atualizarModalLoginStage(pct, phase, cachePronto && phase == "done")

                if (error.isNotBlank()) {
                    loginLoadingHandler.removeCallbacks(this)
                    loginLoadingTicker = null

                    // Clearing the running flag lets the next attempt's garantirStartCacheLogin
                    // request a new download.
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

                // The Home warm-up starts once per flow, at 55% or as soon as the cache is ready.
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

                // Warm-up waits at most 4.5 s on low-spec devices and 3 s otherwise before the
                // ticker moves on.
                val maxWarmWait = if (isLowSpecDeviceForLogin()) 4_500L else 3_000L
                // The timestamp check keeps an unset start time from counting as a timeout.
                val warmTimedOut = loginWarmStartedAt > 0L &&
                    SystemClock.elapsedRealtime() - loginWarmStartedAt >= maxWarmWait

                val warmReady = !loginWarmStarted || loginWarmFinished || warmTimedOut

                // Quando o catálogo já está pronto e somente a pré-carga da Home ainda trabalha,
                // mantém a barra em uma faixa final.
                if (cachePronto && phase == "done" && !warmReady) {
                    // This holds the bar at 96% or more while only the Home warm-up is still
                    // running.
                    atualizarModalLoginStage(
                        progressValue = maxOf(96, pct),
                        phase = "warm_home",
                        done = false
                    )
                }

                // Finishing needs "done" with the cache ready on two ticks in a row (about 1.4 s
                // at 700 ms per tick), plus the Home warm-up finished, timed out or never started.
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
     * This can be called from any thread; view updates are posted to the UI thread.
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
                // Unknown phases pick a label by percent: 20 gives Canais, 50 gives Filmes, 80
                // gives Séries.
                pct < 34 -> "Canais"
                pct < 68 -> "Filmes"
                else -> "Séries"
            }
        }

        runOnUiThread {
            try {
                noteLoginProgress(pct)

                if (loadingOverlay.visibility != View.VISIBLE) {
                    mostrarLoading("")
                }

                val cur = loadingProgress.progress

                // It only animates when the value changes, and it sets the value directly if the
                // animator fails.
                if (cur != pct) {
                    try {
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

    private fun preAquecerHomeLoginSeguro() {
        thread(start = true, isDaemon = true, name = "login-home-warm") {
            try {
                // Each preload step swallows its own failure, so one failing query does not skip
                // the rest.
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
                // This is set even when a step throws, so the ticker stops waiting without hitting
                // the timeout.
                loginWarmFinished = true
            }
        }
    }

    private fun isLowSpecDeviceForLogin(): Boolean {
        return try {
            val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
            val low = am.isLowRamDevice
            // A device counts as low-spec if any memory limit is small, and also when the check
            // itself fails.
            low || am.memoryClass <= 128 || am.largeMemoryClass <= 256
        } catch (_: Exception) {
            true
        }
    }

    private fun abrirPremiumDepoisDoLogin() {
        runOnUiThread {
            if (isFinishing || isDestroyed) return@runOnUiThread

            try {
                getSharedPreferences("home_boot_flow", MODE_PRIVATE)
                    .edit()
                    .putBoolean("first_splash_done", true)
                    .apply()
            } catch (_: Exception) {}

            // Clearing the task keeps Back from returning to the login screen.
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

    private fun getDeviceMacFormatted(): String {
        // 1) Pega via DeviceIdentity.
        val macRaw = try { DeviceIdentity.normalizedMac(this) } catch (_: Exception) { "" }
        // An all-zero result counts as no address.
        if (macRaw.isNotBlank() && macRaw != "00:00:00:00:00:00") return macRaw

        // 2) Fallback: interfaces de rede.
        return try {
            NetworkInterface.getNetworkInterfaces()
                ?.let { Collections.list(it) }
                ?.firstNotNullOfOrNull { ni ->
                    val bytes = try { ni.hardwareAddress } catch (_: Exception) { null }
                    // Only a 6-byte address that is not all zeros is accepted, written as
                    // lowercase hex pairs.
                    if (bytes == null || bytes.size != 6 || bytes.all { it.toInt() == 0 }) return@firstNotNullOfOrNull null
                    bytes.joinToString(":") { "%02x".format(it) }
                        .takeIf { it != "02:00:00:00:00:00" && it != "00:00:00:00:00:00" }
                }
        } catch (_: Exception) { null }
        ?: macRaw
        .ifBlank { "00:00:00:00:00:00" }
    }

    private fun getAppVersion(): String {
        return try {
            // It returns "-" when the version name is missing or lookup fails.
            packageManager.getPackageInfo(packageName, 0).versionName ?: "-"
        } catch (_: Exception) {
            "-"
        }
    }

    private fun md5Compat(input: String): String {
        return try {
            val md = MessageDigest.getInstance("MD5")
            val bytes = md.digest(input.toByteArray(Charsets.UTF_8))
            // The result is 32 lowercase hex characters, or empty if hashing fails.
            bytes.joinToString("") { "%02x".format(it) }
        } catch (_: Exception) {
            ""
        }
    }

    override fun onBackPressed() {
        // Back does nothing while a request is running or after Home was entered.
        if (jaEntrouHome || emRequisicao) return
        mostrarModalSairLogin()
    }

    private fun mostrarModalSairLogin() {
        val dlg = Dialog(this)
        dlg.setContentView(R.layout.dialog_home_exit)
        dlg.setCancelable(true)
        dlg.setCanceledOnTouchOutside(true)
        dlg.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val btnSair = dlg.findViewById<Button>(R.id.btnExitNo)
        val btnConfirmar = dlg.findViewById<Button>(R.id.btnExitYes)

        btnSair?.setOnClickListener {
            dlg.dismiss()
        }

        btnConfirmar?.setOnClickListener {
            dlg.dismiss()
            finishAffinity()
        }

        // Focus goes back to login however the dialog closes.
        dlg.setOnDismissListener {
            btnLogin.post { focusLogin() }
        }

        dlg.show()
        dlg.window?.setBackgroundDrawableResource(android.R.color.transparent)
        // The size is set after show(). Width is 42% of the screen but at least 320 dp, so 1920 px
        // gives 806 px.
        dlg.window?.setLayout(
            (resources.displayMetrics.widthPixels * 0.42f).toInt().coerceAtLeast(dpLogin(320)),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        // The cancel button takes focus first, so an immediate select keeps the app open.
        btnSair?.post { btnSair.requestFocus() }
    }

}
