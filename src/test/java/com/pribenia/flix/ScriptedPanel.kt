package com.pribenia.flix

import android.app.Application
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * Test helper: a panel on MockWebServer that the app reaches through VxEndpointRuntime's own init. Every
 * call refuses, as the stand-in does, unless [answer] scripts another reply for its action (api_action,
 * action, or the path: "/api/auth.php" login, "/api/teste.php" trial, "/assets/qrcode.png").
 */
class ScriptedPanel(app: Application) : Dispatcher() {

    class Call(val action: String, val form: String)

    val calls = CopyOnWriteArrayList<Call>()
    @Volatile var answer: (String) -> MockResponse? = { null }
    private val server = MockWebServer()

    init {
        server.dispatcher = this
        server.start()
        VxEndpointRuntime.init(app, server.url("/").toString())
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val form = request.body.readUtf8()
        val url = request.requestUrl!!
        val action = url.queryParameter("api_action") ?: url.queryParameter("action")
            ?: Regex("(?:^|&)api_action=([^&]*)").find(form)?.groupValues?.get(1) ?: url.encodedPath
        calls += Call(action, form)
        return answer(action) ?: json(REFUSAL)
    }

    fun count(action: String) = calls.count { it.action == action }

    fun close() = server.shutdown()

    companion object {
        const val MESSAGE = "Painel de demonstração: acesso não liberado."
        const val REFUSAL = """{"status":"denied","mac_registered":false,"mac_has_credentials":false,"message":"$MESSAGE"}"""

        fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

        /** Points the device pulse at this test's application and stops a pulse left from before. */
        fun resetPulse(app: Application) {
            stopPulse()
            fun field(name: String) = DevicePulseService::class.java.getDeclaredField(name).apply { isAccessible = true }
            field("visibleCount").setInt(null, 0)
            (field("lastImmediateRequestAt").get(null) as AtomicLong).set(0L) // each test's clock starts again
            if (field("appContext").get(null) !== app) {
                field("attached").setBoolean(null, false)
                DevicePulseService.attach(app)
            }
        }

        fun stopPulse() {
            DevicePulseService::class.java.getDeclaredMethod("stop").apply { isAccessible = true }.invoke(DevicePulseService)
        }
    }
}
