package com.pribenia.flix

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.util.Locale
import kotlin.concurrent.thread
import kotlin.math.min
import org.json.JSONObject

class LoginActivity : LocalizedActivity() {
    private var macAtual: String = ""
    @Volatile private var testEnabledFromPanel = false

    @Volatile private var autoMacTestEnabledFromPanel = false
    @Volatile private var autoTrialDisparado = false
    @Volatile private var autoTrialFalhouNestaSessao = false
    @Volatile private var autoTrialTentativaFinalizada = false

    @Volatile private var emRequisicao = false
    @Volatile private var jaEntrouHome = false

    private lateinit var btnLogin: Button
    private lateinit var btnTestarGratis: Button
    private lateinit var rootContent: View
    lateinit var textStatus: TextView
    private lateinit var txtMacStatus: TextView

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
        // Screen width minus a 32dp margin, capped at 440dp.
        val larguraModal = min(larguraTela - margem, dpLogin(440))
        // Size is applied after show(), so the width set here is the one the shown dialog uses.
        dialog.window?.setLayout(larguraModal, ViewGroup.LayoutParams.WRAP_CONTENT)

        styleDialogInput(input); styleDialogInput(inputWhatsapp)
        try { view.setBackgroundResource(R.drawable.bg_dialog_teste) } catch (_: Exception) {}
        styleButton(btnCancelar); styleButton(btnConfirmar)

        btnCancelar.setOnClickListener {
            dialog.dismiss()
            // Posted so focus moves to login only after the dialog has gone.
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
            // Checked after sanitizing, so input that sanitizes to nothing is rejected.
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

        // Both flags are set before the request starts, so a repeated trigger returns early even
        // while this attempt is still pending.
        autoTrialDisparado = true
        autoTrialTentativaFinalizada = true
        textStatus.text = "Ativando teste automaticamente..."
        gerarTesteGratis(
            nome = nomeAutomaticoTeste(),
            whatsapp = whatsappAutomaticoTeste(),
            automatico = true
        )
    }

    private fun nomeAutomaticoTeste(): String {
        // For example, 00:1A:2B:3C:4D:5E gives "Cliente MAC 4D5E". An empty MAC gives "Cliente MAC
        // TV".
        val limpo = macAtual.replace(":", "").uppercase(Locale.US)
        return "Cliente MAC ${limpo.takeLast(4).ifBlank { "TV" }}"
    }

    private fun whatsappAutomaticoTeste(): String {
        // For example, MAC 00:1A:2B:3C:4D:5E gives digits 0012345, which is padded to 00000012345.
        val numeros = macAtual.filter { it.isDigit() }
        // Monta um número de 11 dígitos a partir dos dígitos do MAC, completando com zeros.
        return numeros.takeLast(11).padStart(11, '0')
    }

    /**
     * Never throws. Any body that cannot be parsed becomes an object with status "error".
     */
    private fun parseTrialJson(body: String): JSONObject {
        val trimmed = body.trim()
        if (trimmed.isBlank()) return JSONObject().put("status", "error").put("message", "Resposta vazia do servidor")
        try { return JSONObject(trimmed) } catch (_: Exception) {}

        // Falls back to the span from the first '{' to the last '}', so JSON wrapped in extra text
        // still parses.
        val start = trimmed.indexOf('{')
        val end = trimmed.lastIndexOf('}')
        if (start >= 0 && end > start) {
            try { return JSONObject(trimmed.substring(start, end + 1)) } catch (_: Exception) {}
        }

        // Tags are stripped and whitespace is collapsed, giving a readable message of at most 220
        // characters. Up to 1000 raw characters are kept alongside it.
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
        // Returns the first non-blank value, checking message, mens, erro, error, then detail.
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
        // An explicit status always wins over result and statusCode.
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
        // An empty string means the response carried no recognizable status.
        return ""
    }

    private fun deveTentarTesteNovamente(json: JSONObject, status: String): Boolean {
        val mensagem = trialMessage(json, "").lowercase(Locale.US)
        // Only these statuses can be retried, and only when the message hints at a busy or
        // in-progress state.
        val transitorio = status in setOf("", "error", "creating", "busy")
        if (!transitorio) return false
        return mensagem.contains("database_busy") ||
            mensagem.contains("database is locked") ||
            mensagem.contains("busy") ||
            mensagem.contains("criação") ||
            mensagem.contains("criacao") ||
            mensagem.contains("aguarde")
    }

    private fun gerarTesteGratis(
        nome: String,
        whatsapp: String,
        automatico: Boolean = false,
        tentativa: Int = 1
    ) {
        if (jaEntrouHome) return
        // Taps are ignored while a request is running. Automatic calls and retries still pass this
        // check.
        if (emRequisicao && !automatico) return

        emRequisicao = true
        btnLogin.isEnabled = false
        btnTestarGratis.isEnabled = false
        val statusTeste = if (automatico) "Ativando teste automaticamente..." else "Gerando teste gratuito..."
        textStatus.text = statusTeste
        mostrarLoading(statusTeste)

        thread(name = "login-trial", priority = Thread.NORM_PRIORITY) {
            // A blank name or WhatsApp falls back to the MAC-derived values. Repeats are allowed
            // only for automatic requests.
            val result = TrialApiClient.create(
                client = getClient(),
                url = getTestUrl(),
                mac = macAtual,
                type = panelDeviceType(),
                name = nome.ifBlank { nomeAutomaticoTeste() },
                whatsapp = whatsapp.ifBlank { whatsappAutomaticoTeste() },
                allowRepeat = automatico
            )

            if (result.isSuccess) {
                runOnUiThread {
                    // The activity may have finished or reached Home while the request ran, so the
                    // result is dropped in those cases.
                    if (isFinishing || isDestroyed || jaEntrouHome) return@runOnUiThread
                    aplicarResultadoTeste(result, automatico)
                }
                return@thread
            }

            if (tentativa < 3 && result.retryable) {
                // Runs on the worker thread, so the UI is not blocked. Delays grow by attempt: 650
                // ms, then 1300 ms, giving at most three attempts in total.
                Thread.sleep((650L * tentativa).toLong())
                runOnUiThread {
                    if (isFinishing || isDestroyed || jaEntrouHome) return@runOnUiThread
                    // Cleared before the retry so a manual request is not rejected by its own
                    // in-flight guard.
                    emRequisicao = false
                    gerarTesteGratis(nome, whatsapp, automatico, tentativa + 1)
                }
                return@thread
            }

            runOnUiThread {
                if (automatico) {
                    // After an automatic failure, no further automatic attempt runs in this
                    // session.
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
                textStatus.text = if (automatico) "$mensagem. Aguardando liberação no painel." else mensagem
                if (automatico) txtMacStatus.text = ""
            }
        }
    }

}
