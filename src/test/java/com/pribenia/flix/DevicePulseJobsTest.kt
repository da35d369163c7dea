/*
 * Drives DevicePulseService and SessionPersistenceGuard against a ScriptedPanel and checks how
 * each panel answer changes the saved session and which screen is started. saveSession writes the
 * same account into AuthSessionManager, UserDB, MultiServerManager and the "iptv" preferences, and
 * waitFor collects every intent started so far into started while it polls. The scripted answers
 * are set through panel.answer; a forced logout shows up as a LoginActivity intent carrying a
 * message and a pending reason, with the saved credentials, the active server and the saved
 * session all cleared. setUp fixes the device id and resets the pulse; tearDown stops it before
 * closing the panel.
 */
package com.pribenia.flix

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The device pulse and the session guard, on a saved session, against a scripted panel. */
@RunWith(RobolectricTestRunner::class)
class DevicePulseJobsTest {

    /** A screen with the hook the pulse calls by reflection when the access rules change. */
    class RulesProbe : Activity() {
        @Volatile var calls = 0
        fun onAccessRulesChanged() { calls++ }
    }

    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var panel: ScriptedPanel
    /**
     * Every intent drained from the shadow application by waitFor, in start order; tests clear it
     * between steps.
     */
    private val started = mutableListOf<Intent>()
    private val host = "http://tv.example:8080"

    @Before
    fun setUp() {
        // A fixed ANDROID_ID so the device identity the pulse reports is the same in every test.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "flix-test-device")
        panel = ScriptedPanel(app)
        ScriptedPanel.resetPulse(app)
    }

    @After
    fun tearDown() {
        // The pulse is process-wide; stopping it first keeps it from calling a closed panel or
        // ticking into the next test.
        ScriptedPanel.stopPulse()
        panel.close()
    }

    /**
     * Writes the same account into every store the pulse and the login read, so each one finds a
     * complete session.
     */
    private fun saveSession() {
        AuthSessionManager.saveSession(app, host = host, user = "ana", pass = "segredo", dnsListJson = "[\"$host\"]",
            nome = "Ana", whatsapp = "5511", vencimento = "")
        UserDB.getInstance(app).salvar("aa:bb:cc:dd:ee:01", host, "ana", "segredo", "", "Ana", "5511")
        MultiServerManager.markActiveSession(app, host, "ana", "segredo")
        app.getSharedPreferences("iptv", 0).edit().putString("host", host).putString("user", "ana").putString("pass", "segredo").commit()
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        // generateSequence pulls nextStartedActivity until it returns null, so each poll takes
        // every queued intent before condition is evaluated.
        Screens.settle(10_000) { generateSequence { shadowOf(app).nextStartedActivity }.forEach { started += it }; condition() }
        assertTrue(what, condition())
    }

    @Test
    fun job11_pulseRestartsWhenAScreenComesBack_andTheRefusalForcesReactivation() {
        saveSession()
        val screen = Robolectric.buildActivity(LoginActivity::class.java, Intent(app, LoginActivity::class.java).putExtra("logged_out", true)).setup()
        // Pausing and stopping the only screen leaves no visible screen for the pulse to run on.
        screen.pause().stop() // nothing visible: the pulse stops, and nothing else would start it again
        Screens.settle(300)
        assertEquals(0, panel.count("device_pulse"))

        // Resuming brings the pulse back; the panel's default answer to it refuses the device.
        screen.start().resume()
        waitFor("reactivation") { started.any { it.getBooleanExtra("reactivation_pending", false) } }
        val pulse = panel.calls.first { it.action == "device_pulse" }.form
        // The form is URL-encoded, so the MAC's colons appear as %3A.
        assertTrue(pulse, "mac=aa%3Abb%3Acc%3Add%3Aee%3A01" in pulse && "session_check=1" in pulse)
        // Exactly one screen was started by the refusal.
        val login = started.single()
        assertEquals(LoginActivity::class.java.name, login.component?.className)
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0 && login.getBooleanExtra("logged_out", false))
        assertEquals(ScriptedPanel.MESSAGE, login.getStringExtra("mensagem"))
        assertEquals("panel_reactivation", login.getStringExtra("pending_reason"))
        // The refusal cleared both the user row and the saved credentials.
        assertNull(UserDB.getInstance(app).get())
        assertFalse(AuthSessionManager.getSavedCredentials(app).isComplete())

        val shown = Robolectric.buildActivity(LoginActivity::class.java, login).setup().get()
        assertEquals(ScriptedPanel.MESSAGE, shown.findViewById<TextView>(R.id.textStatus).text.toString())
        // The reopened login screen registers the device as pending with the reason it received.
        waitFor("registered again as pending") { panel.calls.any { it.action == "register_pending" && "reason=panel_reactivation" in it.form } }
        screen.pause().stop().destroy()
    }

    @Test
    fun pulseOutcomes_scriptedByThePanel() {
        // Read by the panel's answer lambda on each call, so pulse() changes the reply just by
        // assigning it; other actions get null.
        var answer = ""
        panel.answer = { if (it == "device_pulse") ScriptedPanel.json(answer) else null }
        val probe = RulesProbe()
        fun pulse(body: String, withSession: Boolean = true) {
            answer = body
            if (withSession) saveSession()
            started.clear()
            // Counting before the request lets the wait tell this pulse apart from earlier ones.
            val before = panel.count("device_pulse")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // one immediate check per 700 ms
            DevicePulseService.requestImmediateCheck(probe)
            waitFor("pulse sent") { panel.count("device_pulse") > before }
        }
        // Finds the started intent whose extra key equals text, optionally checks its pending
        // reason, and requires that no credentials, active server or saved session remain.
        fun expectLogin(key: String, text: String, reason: String? = null): Intent {
            waitFor("login screen with \"$text\"") { started.any { it.getStringExtra(key) == text } }
            return started.first { it.getStringExtra(key) == text }.also {
                if (reason != null) assertEquals(reason, it.getStringExtra("pending_reason"))
                assertFalse(AuthSessionManager.getSavedCredentials(app).isComplete())
                assertTrue("no server or account left to log in with", MultiServerManager.getActive(app) == null &&
                    M3UCacheService.savedSession(app) == null)
            }
        }
        // Waits briefly so a late screen change would be seen, then requires none and the
        // credentials intact.
        fun expectNothing() {
            Screens.settle(400)
            waitFor("no screen change") { started.isEmpty() }
            assertTrue(AuthSessionManager.getSavedCredentials(app).isComplete())
        }

        // Each pair scripts one answer and expects its logout; pulse() saves the session again
        // first, so every case starts logged in.
        pulse("""{"status":"","blocked":true,"block_reason":"tv_blocked"}""")
        expectLogin("login_message", "Acesso bloqueado pelo painel.")
        pulse("""{"status":"ok","logout":true}""")
        expectLogin("mensagem", "Registro removido do painel. Aguarde uma nova ativação.", "user_deleted")
        pulse("""{"status":"","dns":"http://other.example:8080","username":"ana","password":"segredo"}""")
        expectLogin("mensagem", "DNS, usuário ou senha foram alterados no painel. Entrando novamente com os dados atualizados.", "credentials_changed")

        // A full list that still holds the active server changes nothing; one without it reactivates.
        pulse("""{"status":"","server_count":1,"servers":[{"key":"a","dns":"$host","username":"ana","password":"segredo"}]}""")
        expectNothing()
        pulse("""{"status":"","server_count":1,"servers":[{"key":"b","dns":"http://b.example","username":"x","password":"y"}]}""")
        expectLogin("mensagem", "O servidor ativo foi removido ou teve as credenciais alteradas no painel.", "active_server_removed")

        // Branding fields are saved into "panel_branding" without ending the session.
        pulse("""{"status":"","revendedor_id":7,"logo_url":"http://cdn.example/logo.png","logo_version":3}""")
        val branding = app.getSharedPreferences("panel_branding", 0)
        waitFor("branding saved") { branding.getInt("owner_id", 0) == 7 }
        expectNothing()
        assertEquals("http://cdn.example/logo.png", branding.getString("logo_url", ""))

        val rulesAt = System.currentTimeMillis()
        // Two answers with rising rules_updated_at; the test only requires the probe's hook to
        // have been called at least once.
        pulse("""{"status":"","rules_updated_at":$rulesAt}""")
        pulse("""{"status":"","rules_updated_at":${rulesAt + 1}}""")
        waitFor("access rules refreshed on screen") { probe.calls > 0 }

        pulse("""{"status":"expired","message":"Conta vencida."}""")
        val expired = expectLogin("login_message", "Conta vencida.")
        // An expired account asks for a clean login, not just a message.
        assertTrue(expired.getBooleanExtra("session_expired", false) && expired.getBooleanExtra("force_clean_login", false))
        // Without a saved session the same expired answer starts nothing.
        pulse("""{"status":"expired","message":"Conta vencida."}""", withSession = false)
        Screens.settle(400)
        assertTrue("no session left to end: the login screen isn't opened again", started.isEmpty())
    }

    @Test
    fun job12_sessionGuard_rebuildsTheUserRowFromTheSavedSession() {
        // Nothing saved yet, so there is no usable session.
        assertFalse(SessionPersistenceGuard.hasUsableSession(app))
        AuthSessionManager.saveSession(app, host = host, user = "ana", pass = "segredo", dnsListJson = "[]",
            nome = "Ana", whatsapp = "5511", vencimento = "")
        // Saving through AuthSessionManager alone leaves the UserDB row empty.
        assertNull(UserDB.getInstance(app).get())

        // The check itself rebuilds the UserDB row from the saved session, with the MAC from
        // DeviceIdentity.normalizedMac.
        assertTrue(SessionPersistenceGuard.hasUsableSession(app))
        assertEquals(
            mapOf("mac" to DeviceIdentity.normalizedMac(app), "dns" to host, "username" to "ana", "password" to "segredo",
                "vencimento" to "", "nome_cliente" to "Ana", "whatsapp" to "5511"),
            UserDB.getInstance(app).get()
        )

        UserDB.getInstance(app).salvar("aa:bb:cc:dd:ee:01", host, "ana", "segredo", "", "", "")
        // The repair reports true for a row that already holds the session.
        assertTrue(SessionPersistenceGuard.repairUserDbFromPrefs(app))
        assertEquals("", UserDB.getInstance(app).get()!!["nome_cliente"]) // a complete row stays as it is
    }
}
