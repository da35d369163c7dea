package com.pribenia.flix

import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import kotlin.concurrent.thread
import okhttp3.Request
import org.json.JSONObject

class LoginActivity : LocalizedActivity() {
    private lateinit var imgQrFooter: ImageView
    private lateinit var txtMacStatus: TextView
    lateinit var textStatus: TextView
    private lateinit var radioGroup: RadioGroup
    private lateinit var radioNormal: RadioButton

    @Volatile private var emRequisicao = false

    private lateinit var radioMac: RadioButton
    private lateinit var radioCode: RadioButton
    private var btnLogin: Button? = null
    private var btnTestarGratis: Button? = null

    @Volatile private var lastAppliedConfigUiSignature: String? = null
    @Volatile private var lastAppliedBrandingSignature: String? = null
    @Volatile private var lastAppliedBrandingOwner: Int = 0

    @Volatile
    private var configPollingBusy = false

    @Volatile
    private var jaEntrouHome = false

    private var activeLoginModeFromPanel: String? = null
    @Volatile private var macRegisteredOnPanel = false
    @Volatile private var macHasCredentialsOnPanel = false
    @Volatile private var testButtonEnabledFromPanel: Boolean = false
    @Volatile private var testEnabledFromPanel: Boolean = false
    @Volatile private var qrcodeEnabledFromPanel: Boolean = false
    @Volatile private var autoMacTestEnabledFromPanel: Boolean = false
    @Volatile private var autoTrialDisparado = false
    @Volatile private var trialActivationCountdownActive = false
    @Volatile
    private var suppressPanelAutoLoginForExpiredSession = false

    private fun consultarConfiguracaoLogin(silent: Boolean, fromPolling: Boolean = false) {
        if (fromPolling) {
            // Polls are skipped while one is already running, after entering home, during another
            // request, or once the activity is closing. The busy flag is set here, before the
            // thread starts, so a second poll cannot slip in.
            if (configPollingBusy || jaEntrouHome || emRequisicao || isFinishing || isDestroyed) return
            configPollingBusy = true
        }
        thread(name = if (fromPolling) "login-config-poll" else "login-config", priority = Thread.NORM_PRIORITY) {
            try {
                val request = Request.Builder()
                    .url(getLoginConfigUrl())
                    .get()
                    .build()

                getConfigClient().newCall(request).execute().use { response ->
                    val bodyText = response.body?.string().orEmpty()
                    // A failed response or empty body leaves all state and UI untouched, even when
                    // silent is false. Only exceptions reach the fallback UI reset.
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
                    var testButtonEnabled = json.optInt("test_button_enabled", 1) == 1
                    // When test_enabled is absent, it takes the value of test_button_enabled.
                    val testEnabled = json.optInt("test_enabled", if (testButtonEnabled) 1 else 0) == 1
                    // A disabled test feature also hides the test button
                    if (!testEnabled) testButtonEnabled = false
                    val qrcodeEnabled = json.optInt("qrcode_app_enabled", 1) == 1
                    val branding = json.optJSONObject("branding")
                    val userBranding = json.optJSONObject("user")
                    val revendaId = extrairRevendedorIdPainel(json)
                    val logoUrl = optStringFrom(
                        listOf(branding, userBranding, json),
                        arrayOf("logo_url", "revenda_logo_url")
                    ).trim()
                    // This uses logo_version, else logo_updated_at, else 0. Negative values are
                    // clamped to 0.
                    val logoVersion = json.optLong("logo_version", json.optLong("logo_updated_at", 0L)).coerceAtLeast(0L)
                    // For example, reseller 7 with no version and no URL gives "7|0|". Any change
                    // in these three values re-triggers the branding update.
                    val brandingSignature = "$revendaId|$logoVersion|$logoUrl"
                    val autoMacEnabled = json.optInt("auto_mac_enabled", 0) == 1
                    // When the panel omits can_auto_trial, it is derived from auto_mac_enabled
                    // while the mode is "mac".
                    val canAutoTrial = if (json.has("can_auto_trial")) json.optBoolean("can_auto_trial", false) else (autoMacEnabled && activeMode == "mac")
                    // Branding is not part of this signature. Mode and visibility are re-applied
                    // only when one of these values changes.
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
                        if (isFinishing || isDestroyed) return@runOnUiThread
                        activeLoginModeFromPanel = activeMode
                        macRegisteredOnPanel = macRegistered
                        macHasCredentialsOnPanel = macHasCredentials
                        testButtonEnabledFromPanel = testButtonEnabled
                        testEnabledFromPanel = testEnabled
                        try {
                            // This stores the same combined flag that decides the test button's
                            // visibility. Write failures are ignored.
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

                        // The automatic trial fires at most once per instance. Returning here
                        // skips the signature updates, so the next response re-applies the mode
                        // and branding.
                        if (activeMode == "mac" && canAutoTrial && !macHasCredentials && !autoTrialDisparado && !trialActivationCountdownActive) {
                            autoTrialDisparado = true
                            abrirBridgeTesteAutomaticoMac()
                            return@runOnUiThread
                        }

                        txtMacStatus.text = ""
                        if (uiSignature != lastAppliedConfigUiSignature) {
                            lastAppliedConfigUiSignature = uiSignature
                            selectMode(activeMode)
                            aplicarRestricaoModoPainel(activeMode)
                            aplicarVisibilidadePorModo()
                        }

                        // The signature is recorded before the update is attempted. If the update
                        // fails or throws, the same branding is not retried until it changes.
                        if (brandingSignature != lastAppliedBrandingSignature) {
                            lastAppliedBrandingSignature = brandingSignature
                            lastAppliedBrandingOwner = revendaId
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

                        if (macHasCredentials) {
                            val credentials = montarCredenciaisPainel(json)
                            val credentialsExpired = MacPanelSync.isExpirationExpired(credentials.optString("vencimento"))
                            // While an expired session is suppressed, this only shows the message;
                            // it skips the auto-login. The text is set only when it differs.
                            if (suppressPanelAutoLoginForExpiredSession && credentialsExpired) {
                                val expiredText = "Conta vencida. Aguarde a renovação no painel."
                                if (textStatus.text.toString() != expiredText) {
                                    textStatus.text = expiredText
                                }
                                return@runOnUiThread
                            }
                            // Suppression ends as soon as the panel returns credentials that are
                            // not expired.
                            suppressPanelAutoLoginForExpiredSession = false

                            if (tentarEntrarComCredenciaisDoPainel(
                                    json,
                                    if (fromPolling) "config_poll" else "config"
                                )
                            ) {
                                return@runOnUiThread
                            }

                            // If a poll cannot log in with the panel credentials, it falls back to
                            // a MAC lookup. This happens only when no other request is in flight.
                            if (fromPolling && !emRequisicao) {
                                consultarMacNoPainel(false)
                                return@runOnUiThread
                            }
                        }

                        // Automatic MAC login runs only for direct calls, not for polls.
                        if (!fromPolling && !suppressPanelAutoLoginForExpiredSession) tentarLoginAutomaticoPorMac()
                    }
                }
            } catch (e: Exception) {
                Log.w("LoginActivity", "Falha na configuração do painel: ${e.javaClass.simpleName}: ${e.message}")
                // silent suppresses only this UI reset. The warning is always logged.
                if (!silent) {
                    runOnUiThread {
                        if (!isFinishing && !isDestroyed) {
                            txtMacStatus.text = ""
                            aplicarVisibilidadePorModo()
                        }
                    }
                }
            } finally {
                // The busy flag is released on every exit, including failures. Only polling calls
                // ever set it.
                if (fromPolling) configPollingBusy = false
            }
        }
    }

    private fun aplicarRestricaoModoPainel(mode: String) {
        // Any unrecognised mode becomes "normal". This overwrites the raw value stored earlier.
        val normalizedMode = when (mode) {
            "mac", "activation_code" -> mode
            else -> "normal"
        }
        activeLoginModeFromPanel = normalizedMode
        // The panel dictates the mode, so the selector is hidden and every option is disabled.
        radioGroup.visibility = View.GONE
        radioNormal.isEnabled = false
        radioMac.isEnabled = false
        radioCode.isEnabled = false
    }

    private fun aplicarVisibilidadeBotaoTeste(loading: Boolean = emRequisicao) {
        val button = btnTestarGratis ?: return
        // The button shows only when the panel enables both the button and the test feature.
        val visible = testButtonEnabledFromPanel && testEnabledFromPanel
        button.visibility = if (visible) View.VISIBLE else View.GONE
        // A visible button is still disabled while a request is loading.
        button.isEnabled = visible && !loading
        button.isFocusable = visible
        button.isFocusableInTouchMode = visible
        button.alpha = if (visible) 1.0f else 0.0f
        // When the test button is hidden, right focus stays on the login button itself.
        btnLogin?.nextFocusRightId = if (visible) R.id.btnTestarGratis else R.id.btnLogin
    }

}
