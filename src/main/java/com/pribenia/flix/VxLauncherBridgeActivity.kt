package com.pribenia.flix

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import kotlin.concurrent.thread

/**
 * The home button's target from Movies and Series (the home of VxCorePanelActivity). Started by LoginActivity with
 * vx_auto_mac_trial, it waits for the trial's activation instead: with the created trial (vx_trial_* extras) it
 * counts down the panel's propagation time and returns to LoginActivity with auto_login and the trial's account;
 * without one it asks the panel's MAC lookup until it gives the device an account, and returns to LoginActivity
 * when the wait ends or the lookup fails. The login then goes through the panel as usual; nothing is granted here.
 */
class VxLauncherBridgeActivity : VxCorePanelActivity() {

    private val handler = Handler(Looper.getMainLooper())
    private var startedAt = 0L
    private var lookupRunning = false
    private var ticks = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!intent.getBooleanExtra("vx_auto_mac_trial", false)) return
        findViewById<View>(R.id.homeSections).visibility = View.GONE
        findViewById<View>(R.id.txtBridgeStatus).visibility = View.VISIBLE
        startedAt = SystemClock.elapsedRealtime()
        PanelSessionState.beginLoginGrace(this)
        handler.post(::tick)
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun tick() {
        if (isFinishing) return
        val remaining = (TRIAL_WAIT_MS - (SystemClock.elapsedRealtime() - startedAt)).coerceAtLeast(0L)
        val seconds = (remaining + 999L) / 1000L
        val withTrial = intent.getBooleanExtra("vx_trial_prefill_ready", false)
        findViewById<TextView>(R.id.txtBridgeStatus).text =
            if (withTrial) "Teste criado. Aguardando ativação... ${seconds}s" else "Aguardando liberação no painel... ${seconds}s"
        when {
            remaining == 0L && withTrial -> backToLogin(
                intent.getStringExtra("vx_trial_dns"), intent.getStringArrayListExtra("vx_trial_dns_list"),
                intent.getStringExtra("vx_trial_user"), intent.getStringExtra("vx_trial_pass"),
                intent.getStringExtra("vx_trial_expiration"), "", ""
            )
            remaining == 0L -> backToLogin()
            else -> {
                // Without a trial, the panel is asked at the start and then every 5 s (20 ticks).
                if (!withTrial && ticks++ % 20 == 0) lookup()
                handler.postDelayed(::tick, 250L)
            }
        }
    }

    /** One MAC lookup off the main thread; an account for the device ends the wait, no answer ends it too. */
    private fun lookup() {
        if (lookupRunning) return
        lookupRunning = true
        val mac = intent.getStringExtra("vx_auto_mac_trial_mac").orEmpty().ifBlank { DeviceIdentity.normalizedMac(this) }
        thread(name = "bridge-mac-lookup", isDaemon = true) {
            val result = runCatching { MacPanelSync.lookupSync(applicationContext, mac) }.getOrNull()
            runOnUiThread {
                lookupRunning = false
                when {
                    isFinishing -> Unit
                    result == null || result.blocked -> backToLogin()
                    result.macHasCredentials && result.username.isNotBlank() && result.password.isNotBlank() ->
                        backToLogin(
                            result.dns, ArrayList(result.dnsList), result.username, result.password, result.vencimento,
                            result.nome, result.whatsapp
                        )
                }
            }
        }
    }

    /** To LoginActivity: with an account, its auto-login path (tentarAutoLoginPorIntent); without, the login screen. */
    private fun backToLogin(
        dns: String? = null, dnsList: ArrayList<String>? = null, user: String? = null, pass: String? = null,
        vencimento: String? = null, nome: String? = null, whatsapp: String? = null
    ) {
        handler.removeCallbacksAndMessages(null)
        val login = Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        if (!user.isNullOrBlank() && !pass.isNullOrBlank()) {
            login.putExtra("auto_login", true).putExtra("trial_wait_completed", true)
                .putExtra("prefill_dns", dns.orEmpty()).putStringArrayListExtra("prefill_dns_list", dnsList ?: arrayListOf())
                .putExtra("prefill_user", user).putExtra("prefill_pass", pass).putExtra("prefill_vencimento", vencimento.orEmpty())
                .putExtra("prefill_nome", nome.orEmpty()).putExtra("prefill_whatsapp", whatsapp.orEmpty())
        }
        startActivity(login)
        finish()
    }

    companion object {
        /** LoginActivity's trialPropagationWaitMs. */
        private const val TRIAL_WAIT_MS = 30_000L
    }
}
