package com.pribenia.flix

import android.os.SystemClock
import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONObject

class LoginActivity : LocalizedActivity() {

    lateinit var textStatus: TextView
    private lateinit var rootContent: View
    private lateinit var inputUser: EditText
    private lateinit var inputPass: EditText
    private lateinit var inputActivationCode: EditText

    @Volatile private var emRequisicao = false
    @Volatile private var jaEntrouHome = false
    private var macAtual: String? = null

    @Volatile var currentLoginAttemptId = 0L
    @Volatile private var suppressPanelAutoLoginForExpiredSession = false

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
        overrideRevendedorId: Int?
    ) {

        // A second call while a request is in flight, or after home was entered, is dropped with
        // no message shown.
        if (jaEntrouHome || emRequisicao) return

        cancelarPollingLiberacaoMac()

        // Null is treated like an empty string, and trimming makes whitespace-only input count as
        // empty, so "   " fails the checks below.
        val normalizedUser = user.orEmpty().trim()
        val normalizedPass = pass.orEmpty().trim()
        val normalizedCode = activationCode.orEmpty().trim()

        inputUser.error = null
        inputPass.error = null
        inputActivationCode.error = null

        // Only "normal" logins require user and password here; "mac" logins skip field validation
        // entirely.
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

        // Only the length is checked, so any 4 characters pass, for example "12ab".
        if (loginType == "activation_code" && normalizedCode.length != 4) {
            textStatus.text = "Digite o código de 4 dígitos"
            inputActivationCode.error = "Código inválido"
            inputActivationCode.requestFocus()
            return
        }

        // elapsedRealtime is monotonic, so a later attempt gets a larger id. Every UI callback
        // compares its id with currentLoginAttemptId and does nothing if a newer attempt has
        // started. Two attempts in the same millisecond would share one id.
        val requestId = SystemClock.elapsedRealtime()
        currentLoginAttemptId = requestId

        setAuthUiLoading(true, "Preparando acesso...")

        // The network call runs off the main thread. Every view change goes through runOnUiThread
        // and checks the attempt id and jaEntrouHome again.
        thread(name = "login-auth", priority = Thread.NORM_PRIORITY) {
            try {
                getClient()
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
                                // On a non-2xx panel response, a "normal" login falls back to
                                // checking the credentials directly. No panel JSON is passed
                                // because there is none.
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

                            // If a retry was scheduled, no error is shown, so the loading state
                            // stays up until that retry finishes.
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

                        // A missing or unparseable body becomes an empty JSONObject. Its status is
                        // then "", which falls into the non-success branch below instead of
                        // throwing.
                        val responseText = res.body?.string()?.trim().orEmpty()
                        val json = try {
                            JSONObject(responseText)
                        } catch (e: Exception) {
                            JSONObject()
                        }

                        // Locale.US keeps lowercase conversion independent of the device language;
                        // the Turkish dotted/dotless i would otherwise break the comparisons.
                        val statusLogin = json.optString("status").trim().lowercase(Locale.US)

                        // Only "mac" logins enter waiting mode. A "normal" login with status
                        // "waiting" continues to the failure branch.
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

                        // The suppress flag is set and panel polling is cancelled before the error
                        // is shown, so the expired session is not logged in again automatically. A
                        // non-blank server message takes priority over the default text.
                        if (statusLogin == "expired") {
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

                        // Only "ok" and "success" count as a successful panel login.
                        if (statusLogin !in setOf("ok", "success")) {
                            // The direct Xtream fallback is skipped for explicit refusals, so an
                            // account the panel blocked or disabled is not let in another way. An
                            // empty or unknown status, including an unreadable body, still tries
                            // it.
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

                            // The in-flight flag is cleared before polling starts, so the guard at
                            // the top does not block the login call that follows.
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

                        // Servers are synced from the response before the credentials and DNS list
                        // are read.
                        sincronizarServidoresDaResposta(json)

                        val credenciaisPainel = montarCredenciaisPainel(json)
                        // Non-empty override candidates take priority and are normalized, with
                        // blanks dropped. Otherwise the list comes from the response.
                        val serverUrlsLimpa = (overrideDnsCandidates
                            ?.takeIf { it.isNotEmpty() }
                            ?.map(XtreamEndpoint::normalizeBase)
                            ?.filter(String::isNotBlank)
                            ?: extrairDnsList(json)).toMutableList()

                        // A blank override falls back to the panel's "dns". For example, a null
                        // override with a panel dns value uses the normalized panel value.
                        val serverUrlLimpa = XtreamEndpoint.normalizeBase(overrideDnsBase)
                            .ifBlank { XtreamEndpoint.normalizeBase(credenciaisPainel.optString("dns")) }

                        // Credentials issued by the panel take priority. The typed values are used
                        // only when the panel's fields are blank.
                        val usernameFinal = credenciaisPainel.optString("username")
                            .trim()
                            .ifBlank { normalizedUser }
                        val passwordFinal = credenciaisPainel.optString("password")
                            .trim()
                            .ifBlank { normalizedPass }

                        runOnUiThread {
                            if (requestId != currentLoginAttemptId || jaEntrouHome) return@runOnUiThread
                            // Revendedor id order: override, then panel credentials, then
                            // top-level "revendedor_id", else 0. Negative values become 0, so -3
                            // gives 0. The same expression is computed again for the session.
                            aplicarBrandingDaResposta(json, (overrideRevendedorId ?: credenciaisPainel.optInt("revendedor_id", json.optInt("revendedor_id", 0))).coerceAtLeast(0))
                            // Each override string is used only if it is not blank; otherwise the
                            // response field is used.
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
                // Any exception, whether network, body read or parsing, goes through the same
                // chain as a non-2xx response: direct Xtream check, then retry, then error.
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

                // A connection failure gets its own message; every other exception shows the
                // generic one.
                val msg = if (isConnectionError(e)) {
                    "Erro de conexão. Verifique sua internet"
                } else {
                    "Não foi possível validar seu acesso agora"
                }

                finalizarTentativaComErro(msg, requestId)
            }
        }
    }

}
