package com.pribenia.flix

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import java.util.Locale
import kotlin.concurrent.thread

class LoginActivity : LocalizedActivity() {

    private lateinit var rootContent: View
    private lateinit var inputUser: EditText
    private lateinit var inputPass: EditText
    private lateinit var radioGroup: RadioGroup
    private lateinit var radioNormal: RadioButton
    private lateinit var txtMac: TextView
    private lateinit var txtSuporteLogin: TextView
    lateinit var textStatus: TextView

    private var activeLoginModeFromPanel: String? = null

    @Volatile private var jaEntrouHome = false
    @Volatile private var emRequisicao = false
    private var macAtual: String = ""
    @Volatile private var autoTrialDisparado = false
    @Volatile private var trialAutoLoginRetriesRemaining = 0

    private fun mostrarAvisoLauncherSeNecessario() {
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
     * Returns true only when the background prepare-and-save path was started. The trial path
     * returns false even though it has posted its own login.
     */
    private fun tentarAutoLoginPorIntent(): Boolean {
        val auto = intent?.getBooleanExtra("auto_login", false) == true
        if (!auto) return false

        val dns = XtreamEndpoint.normalizeBase(intent.getStringExtra("prefill_dns"))
        val user = intent.getStringExtra("prefill_user")?.trim().orEmpty()
        val pass = intent.getStringExtra("prefill_pass")?.trim().orEmpty()
        // DNS, user and password are all required. If any is blank after trimming, no auto login
        // happens and no flag is touched.
        if (dns.isBlank() || user.isBlank() || pass.isBlank()) return false

        // Entries are normalized first and then deduplicated, so two spellings of the same base
        // count once.
        val dnsListFromIntent = intent.getStringArrayListExtra("prefill_dns_list")
            ?.map { XtreamEndpoint.normalizeBase(it) }
            ?.filter { it.isNotBlank() }
            ?.distinct()
            .orEmpty()
        // With no usable list, the single prefilled DNS becomes the only candidate.
        val dnsList = if (dnsListFromIntent.isNotEmpty()) dnsListFromIntent else listOf(dns)
        val nome = intent.getStringExtra("prefill_nome")?.trim().orEmpty()
        val whatsapp = intent.getStringExtra("prefill_whatsapp")?.trim().orEmpty()
        val vencimento = intent.getStringExtra("prefill_vencimento")?.trim().orEmpty()
        // Falls back to the owner id and then to 0. Negative values are clamped, so -5 becomes 0.
        val revendedorId = intent.getIntExtra(
            "prefill_revendedor_id",
            intent.getIntExtra("prefill_owner_id", 0)
        ).coerceAtLeast(0)

        val trialWaitCompleted = intent.getBooleanExtra("trial_wait_completed", false)
        if (trialWaitCompleted) {
            autoTrialDisparado = true
            trialAutoLoginRetriesRemaining = 3
            selectMode("normal")
            inputUser.setText(user)
            inputPass.setText(pass)
            textStatus.text = "Acesso ativado. Entrando automaticamente..."
            // Marks a request in flight until the posted block runs. It is cleared just before
            // executarLogin so that call is not blocked by it.
            emRequisicao = true
            rootContent.post {
                // The activity may have finished, or already reached home, before the posted block
                // runs.
                if (!isFinishing && !isDestroyed && !jaEntrouHome) {
                    emRequisicao = false
                    executarLogin("normal", user, pass, null, dnsList, dns, nome, whatsapp, vencimento, revendedorId)
                }
            }
            return false
        }

        // Set before the thread starts so other login triggers see a request in progress.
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

        thread(name = "login-auto-prepare") {
            // The extra is read again here, so the clear runs whenever the flag is set, even if
            // the guard setup above threw.
            if (intent.getBooleanExtra("server_switch_relogin", false)) {
                try {
                    MultiServerManager.clearForServerRelogin(applicationContext)
                } catch (_: Exception) {

                }
            }
            // Clearing runs off the UI thread. Saving the session waits until it finishes.
            limparTudoAntesDoLogin(false)

            runOnUiThread {
                if (!isFinishing && !isDestroyed && !jaEntrouHome) {
                    salvarSessaoEEntrar(macAtual, user, pass, dns, dnsList, nome, whatsapp, vencimento, revendedorId)
                }
            }
        }

        return true
    }

    private fun configurarSeletorModoLogin() {

        // The selector stays hidden and the mode is forced to "normal" below.
        radioGroup.visibility = View.GONE

        radioGroup.setOnCheckedChangeListener { _, _ ->
            atualizarModoLoginUi()
        }

        activeLoginModeFromPanel = "normal"
        radioNormal.isChecked = true
        atualizarModoLoginUi()
    }

    /**
     * Null or any unrecognized panel value falls back to "normal".
     */
    private fun currentLoginType(): String = when (activeLoginModeFromPanel) {
        "mac" -> "mac"
        "activation_code" -> "activation_code"
        else -> "normal"
    }

    private fun manterMacSempreVisivel() {
        // A blank cached MAC falls back to the device MAC.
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

}
