/*
 * Asks the panel for a trial account with one blocking form POST and turns whatever comes back
 * into a Result, without throwing. A connection error ends at once. Any other answer is first made
 * into a JSON object, then a status is derived from it, and the account fields are read from its
 * nested or top-level objects.
 */
package com.pribenia.flix

import java.util.Locale
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** Asks the panel (VxEndpointRuntime.Api.TESTE) for a free trial account. */
object TrialApiClient {

    /**
     * The only status values that count as success.
     */
    private val SUCCESS = setOf("ok", "success")
    /**
     * Matched after trim and lowercase, for a "result" that is neither a boolean nor a number.
     */
    private val RESULT_OK = setOf("true", "1", "ok", "success", "sucesso", "created", "criado")
    /**
     * Substrings looked for in the lowercased message to spot a transient failure.
     */
    private val BUSY_HINTS = listOf("database_busy", "database is locked", "busy", "criação", "criacao", "aguarde")

    data class Result(
        val isSuccess: Boolean,
        val retryable: Boolean = false,
        val status: String = "",
        val message: String = "",
        val username: String = "",
        val password: String = "",
        val dns: String? = null,
        val dnsList: List<String> = emptyList(),
        val expiration: String? = null
    )

    /**
     * POSTs the device and the person asking; never throws. The answer is read leniently: JSON, else the
     * JSON inside other text, else its text (tags removed) as the message. "status" decides, else "result"
     * (true/1/ok/created… is success), else an HTTP error. A transient "busy" answer may be retried.
     */
    fun create(
        client: OkHttpClient,
        url: String,
        mac: String,
        type: String,
        name: String,
        whatsapp: String,
        allowRepeat: Boolean
    ): Result {
        val form = FormBody.Builder()
            .add("mac", mac)
            .add("device_type", type)
            .add("nome", name)
            .add("whatsapp", whatsapp)
            .add("allow_repeat", if (allowRepeat) "1" else "0")
            .build()
        // The body is read inside use, so the response is closed before parsing.
        val (code, body) = try {
            client.newCall(Request.Builder().url(url).post(form).build()).execute().use { it.code to it.body?.string().orEmpty() }
        } catch (e: Exception) {
            // A network failure is never marked retryable.
            return Result(isSuccess = false, status = "error", message = "Falha de conexão com o painel")
        }
        // A body that is not a JSON object becomes its text as the message: "<h1>502 Bad
        // Gateway</h1>" gives "502 Bad Gateway", an empty body gives "Resposta vazia do servidor",
        // and a body of tags only gives "Resposta inválida do servidor".
        val json = PainelApi.parseObject(body) ?: JSONObject()
            .put("message", body.replace(Regex("<[^>]*>"), " ").replace(Regex("\\s+"), " ").trim().take(220)
                .ifEmpty { if (body.isBlank()) "Resposta vazia do servidor" else "Resposta inválida do servidor" })
        val status = statusOf(json, code)
        val message = PainelApi.firstText(listOf(json), "message", "mens", "erro", "error", "detail")
        val lower = message.lowercase(Locale.US)
        // Fields are looked up in "data", then "user", then the top level; missing objects are
        // skipped.
        val account = listOfNotNull(json.optJSONObject("data"), json.optJSONObject("user"), json)
        fun text(vararg keys: String) = PainelApi.firstText(account, *keys)
        // Only the first dns_list array found is used.
        val dnsList = account.firstNotNullOfOrNull { it.optJSONArray("dns_list") }
            ?.let { a -> (0 until a.length()).map { a.optString(it) } }.orEmpty()
        // For example, status "error" with the message "Database is locked" is retryable, while a
        // success is never retryable.
        return Result(
            isSuccess = status in SUCCESS,
            retryable = status in setOf("", "error", "creating", "busy") && BUSY_HINTS.any { it in lower },
            status = status,
            message = message,
            username = text("username", "usuario", "login"),
            password = text("password", "senha", "pass"),
            dns = XtreamEndpoint.normalizeBase(text("dns", "url", "dns_url")).ifEmpty { null },
            dnsList = XtreamEndpoint.normalizeDnsList(dnsList),
            expiration = text("vencimento", "exp_date", "expiration", "expires_at").ifEmpty { null }
        )
    }

    private fun statusOf(json: JSONObject, httpCode: Int): String {
        // A non-empty "status" wins over "result" and the HTTP code.
        json.optString("status").trim().lowercase(Locale.US).let { if (it.isNotEmpty()) return it }
        if (json.has("result") && !json.isNull("result")) {
            val result = json.opt("result")
            // For example, true, 1, 1.0 and "Criado" all count as success, while false, 0 and "no"
            // count as error.
            val ok = when (result) {
                is Boolean -> result
                is Number -> result.toInt() == 1
                else -> result.toString().trim().lowercase(Locale.US) in RESULT_OK
            }
            return if (ok) "success" else "error"
        }
        // A "statusCode" in the body overrides the HTTP code, so HTTP 200 with statusCode 500 is
        // "error"; otherwise the result is "", which is not a success.
        return if (json.optInt("statusCode", httpCode) in 400..599) "error" else ""
    }
}
