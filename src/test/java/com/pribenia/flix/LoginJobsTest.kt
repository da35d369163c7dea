/*
 * Drives the login activity under Robolectric, one test per job, against a scripted panel, then
 * checks the status text, which field groups are visible and the form bodies the panel recorded.
 * Every activity comes from launch, which records its controller so tearDown can pause, stop and
 * destroy it before the panel is stopped and closed. Time moves only by hand: advance idles the
 * main looper for a number of milliseconds so posted delays run, and waitFor polls through
 * Screens.settle and then asserts. Each test swaps the panel's answers through panel.answer, a
 * function from request path to a response or null.
 */
package com.pribenia.flix

import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.time.Duration
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONObject
import java.util.concurrent.CountDownLatch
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The login screen's jobs, each from its start, against a scripted panel that refuses. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class LoginJobsTest {

    /**
     * Robolectric's application; every helper and fixture in the class shares it.
     */
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Built anew in setUp for each test and closed in tearDown, so recorded calls and answers
     * never leak between tests.
     */
    private lateinit var panel: ScriptedPanel
    /**
     * Holds every activity a test launches, several in job9, so tearDown can end them all.
     */
    private val controllers = mutableListOf<ActivityController<LoginActivity>>()

    @Before
    fun setUp() {
        // Fixes the secure ANDROID_ID before any screen starts, so anything derived from it is the
        // same in every run.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "flix-test-device")
        panel = ScriptedPanel(app)
    }

    @After
    fun tearDown() {
        // runCatching keeps one failing controller from stopping the rest, and from skipping the
        // panel cleanup below.
        controllers.forEach { runCatching { it.pause().stop().destroy() } }
        ScriptedPanel.stopPulse()
        panel.close()
    }

    private fun launch(vararg extras: Pair<String, Any>): LoginActivity {
        val intent = Intent(app, LoginActivity::class.java)
        // Booleans go in as boolean extras and every other value as its string form: "auto_login"
        // to true is a boolean, "prefill_user" to "ana" is a String.
        extras.forEach { (k, v) -> if (v is Boolean) intent.putExtra(k, v) else intent.putExtra(k, v.toString()) }
        // The controller is recorded before setup runs create, start and resume, so it is still
        // torn down if setup throws.
        return Robolectric.buildActivity(LoginActivity::class.java, intent).also { controllers += it }.setup().get()
    }

    private fun LoginActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun LoginActivity.type(id: Int, value: String) = findViewById<EditText>(id).setText(value)
    private fun LoginActivity.click(id: Int) = findViewById<View>(id).performClick()
    private fun LoginActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * idleFor moves the paused main looper's clock forward and runs every task that falls due in
     * that span.
     */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Gives Screens.settle up to 10 s, then checks again, so a timeout fails with the message in
     * what.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        Screens.settle(10_000, condition)
        assertTrue(what, condition())
    }

    /** Moves the clock on in small steps (posted delays run) until [condition] holds. */
    private fun advanceUntil(what: String, condition: () -> Boolean) = waitFor(what) { advance(50); condition() }

    /**
     * The message is built once, before waiting, so "was" reports the status at the moment of the
     * call.
     */
    private fun LoginActivity.waitStatus(expected: String) = waitFor("status \"$expected\", was \"${text(R.id.textStatus)}\"") {
        text(R.id.textStatus) == expected
    }

    /**
     * Lets the first background MAC lookup end before a job sends its own request: the lookup renews the attempt id,
     * and an answer for an older attempt is dropped.
     */
    private fun LoginActivity.awaitInitialLookup() = advanceUntil("initial MAC lookup") {
        // Both parts are needed: one lookup must have reached the panel, and the status must have
        // left the in-progress text.
        panel.count("mac_lookup") >= 1 && text(R.id.textStatus) != "Consultando acesso em segundo plano..."
    }

    private fun config(body: String) {
        // Only the config path gets the given body; every other path gets null from this function.
        panel.answer = { if (it == "config") ScriptedPanel.json(body) else null }
    }

    @Test
    fun job1_userAndPasswordLogin_isRefused_andBlankFieldsHaveTheirOwnMessages() {
        // Prefill extras arrive as strings and must fill the two fields before any lookup answers.
        val a = launch("prefill_user" to "ana", "prefill_pass" to "segredo")
        // The splash prefill now lands in the fields it tells the user to submit.
        assertEquals("ana", a.text(R.id.inputUsuario))
        assertEquals("segredo", a.text(R.id.inputSenha))
        assertEquals("Acesso encontrado. Toque em Login para continuar.", a.text(R.id.textStatus))
        a.awaitInitialLookup()

        // Password blank with user filled gives the password message; no request is sent, since
        // only one auth call is found later.
        a.type(R.id.inputSenha, "")
        a.click(R.id.btnLogin)
        assertEquals("Informe a senha", a.text(R.id.textStatus))
        // A single space counts as blank, and with both fields blank the user message wins, so the
        // user is checked first.
        a.type(R.id.inputUsuario, " ")
        a.click(R.id.btnLogin)
        assertEquals("Informe o usuário", a.text(R.id.textStatus))

        a.type(R.id.inputUsuario, "ana")
        a.type(R.id.inputSenha, "segredo")
        a.click(R.id.btnLogin)
        a.waitStatus("Usuário ou senha inválidos")
        // single fails unless exactly one auth request reached the panel, proving that the two
        // blank attempts sent nothing.
        val login = panel.calls.single { it.action == "/api/auth.php" }.form
        assertTrue(login, "login_type=normal" in login && "username=ana" in login && "password=segredo" in login)
        // After the refusal the login button is enabled again for another try.
        assertTrue(a.findViewById<View>(R.id.btnLogin).isEnabled)
    }

    @Test
    fun job2_activationCode_fromThePanelsMode_isRefused_andNeedsFourCharacters() {
        // The panel reports activation-code mode with no registered MAC, so the screen must switch
        // to the code fields.
        config("""{"status":"ok","active_login_mode":"activation_code","mac_registered":false,"mac_has_credentials":false}""")
        val a = launch()
        // The code fields appear only once the config answer arrives, not at launch.
        waitFor("code mode from the panel") { a.visible(R.id.codeFieldsContainer) }
        assertFalse(a.visible(R.id.normalFieldsContainer))
        a.awaitInitialLookup()

        // Three digits are refused on the device; the single auth call found below shows that
        // nothing was sent.
        a.type(R.id.inputActivationCode, "123")
        a.click(R.id.btnLogin)
        assertEquals("Digite o código de 4 dígitos", a.text(R.id.textStatus))

        a.type(R.id.inputActivationCode, "1234")
        a.click(R.id.btnLogin)
        a.waitStatus("Usuário ou senha inválidos")
        val login = panel.calls.single { it.action == "/api/auth.php" }.form
        assertTrue(login, "login_type=activation_code" in login && "activation_code=1234" in login)
    }

    @Test
    fun job3_macLookup_inTheBackgroundAndByTap_isRefused_andTheMacShows() {
        // Mac mode with no credentials, so every lookup ends in the panel's message.
        config("""{"status":"ok","active_login_mode":"mac","mac_registered":false,"mac_has_credentials":false}""")
        val a = launch()
        val mac = DeviceIdentity.normalizedMac(app)
        // The label shows the normalized MAC in upper case.
        assertEquals("MAC: ${mac.uppercase()}", a.text(R.id.txtMac))
        waitFor("mac mode from the panel") { a.findViewById<android.widget.RadioButton>(R.id.radioLoginMac).isChecked }

        // The first authoritative lookup follows the pending registration.
        advanceUntil("background lookup") { panel.count("mac_lookup") >= 1 }
        a.waitStatus(ScriptedPanel.MESSAGE)
        // The pending registration carries the MAC form-encoded, each colon as %3A: aa:bb becomes
        // aa%3Abb.
        assertTrue(panel.calls.any { it.action == "register_pending" && "mac=${mac.replace(":", "%3A")}" in it.form })

        // Counted before the tap, so the next wait is satisfied only by the lookup the tap starts.
        val lookups = panel.count("mac_lookup")
        a.click(R.id.btnLogin) // both fields blank in mac mode: login by MAC
        assertEquals("Entrando...", a.text(R.id.textStatus))
        waitFor("lookup by tap") { panel.count("mac_lookup") > lookups }
        a.waitStatus(ScriptedPanel.MESSAGE)
        // The overlay is hidden again once the refusal arrives.
        assertFalse(a.visible(R.id.loadingOverlay))
    }

    @Test
    fun job4_configPolling_everyFiveSeconds_ignoresRefusals_andPausesWithTheScreen() {
        val a = launch()
        // The first config request is sent when the screen starts, before any poll.
        waitFor("config at start") { panel.count("config") > 0 }
        val atStart = panel.count("config")
        // One period of 5 000 ms must bring exactly the next poll.
        advance(5_000)
        waitFor("first poll") { panel.count("config") > atStart }
        controllers.single().pause()
        // Lets requests already in flight land before the count is taken, so the pause is measured
        // cleanly.
        Screens.settle(300)
        val paused = panel.count("config")
        // 10 s covers two periods; any poll while paused would raise the count.
        advance(10_000)
        Screens.settle(300)
        assertEquals("no poll while paused", paused, panel.count("config"))
        controllers.single().resume()
        advance(5_000)
        waitFor("poll after resume") { panel.count("config") > paused }
        // The polls' answers leave the screen in normal mode.
        assertTrue(a.visible(R.id.normalFieldsContainer))
        assertFalse(a.visible(R.id.codeFieldsContainer))
    }

    @Test
    fun job5_freeTrial_sendsTheCleanedWhatsapp_isRefused_andCancelCloses() {
        val a = launch()
        a.awaitInitialLookup()
        a.click(R.id.btnTestarGratis)
        // The latest dialog is the trial form just opened; Cancel must close it.
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<View>(R.id.btnCancelarTesteDialog).performClick()
        assertFalse(dialog.isShowing)

        a.click(R.id.btnTestarGratis)
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.inputNomeTeste).setText("Ana")
        // Typed with a plus, spaces, parentheses and a hyphen; the form must carry only the plus
        // and the digits, the plus encoded as %2B.
        dialog.findViewById<EditText>(R.id.inputWhatsappTeste).setText("+55 (11) 98888-7777")
        dialog.findViewById<View>(R.id.btnConfirmarTesteDialog).performClick()
        a.waitStatus("Teste não autorizado para este aparelho.")
        val trial = panel.calls.single { it.action == "/api/teste.php" }.form
        // allow_repeat=0 is sent along with the cleaned name and number.
        assertTrue(trial, "nome=Ana" in trial && "whatsapp=%2B5511988887777" in trial && "allow_repeat=0" in trial)
        assertFalse(a.visible(R.id.loadingOverlay))
    }

    @Test
    fun job6_resellerPairingCode_isRefused() {
        val a = launch()
        a.click(R.id.btnLoginMac)
        assertEquals("Gerando código para o revendedor...", a.text(R.id.textStatus))
        a.waitStatus(ScriptedPanel.MESSAGE)
        // The pairing request must carry a mac field.
        assertTrue(panel.calls.single { it.action == "pairing_create" }.form.contains("mac="))
    }

    @Test
    fun job7_supportQr_modalAndFooter_showThePlaceholderWhenTheQrCantLoad() {
        // Every path under /assets/ gets 404, so the QR image can never load.
        panel.answer = { if (it.startsWith("/assets/")) MockResponse().setResponseCode(404) else null }
        val a = launch()
        // The background lookup re-applies the mode's visibility; the support entry must stay.
        advanceUntil("lookup answered") { a.text(R.id.textStatus) == ScriptedPanel.MESSAGE }
        // The background lookup re-applies the mode's visibility; the left panel and support entry
        // must survive it.
        assertTrue(a.visible(R.id.leftPanel) && a.visible(R.id.txtSuporteLogin))

        // Taken before the tap, so the wait below counts only the fetch the modal starts.
        val fetched = panel.count("/assets/qrcode.png")
        a.click(R.id.txtSuporteLogin)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Walks the dialog's views level by level: each step replaces a level with the children of
        // its view groups, and ifEmpty ends the sequence at the first empty level.
        val views = generateSequence(listOf<View>(dialog.window!!.decorView)) { level ->
            level.flatMap { v -> (v as? ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) }.orEmpty() }.ifEmpty { null }
        }.flatten().toList()
        assertTrue(views.any { it is TextView && it.text == "SUPORTE" })
        val qr = views.filterIsInstance<SafeImageView>().single()
        waitFor("qr fetched") { panel.count("/assets/qrcode.png") > fetched }
        // Gives the failed load time to set the placeholder.
        Screens.settle(300)
        val placeholder = R.drawable.qr_suporte_branco
        // createdFromResId names the resource behind the drawable; the modal and the footer must
        // both fall back to qr_suporte_branco.
        assertEquals(placeholder, shadowOf(qr.drawable).createdFromResId)
        assertEquals(placeholder, shadowOf(a.findViewById<android.widget.ImageView>(R.id.imgQrFooter).drawable).createdFromResId)

        views.single { it is TextView && it.text == "FECHAR" }.performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun job8_autoLoginFromTheIntent_savesTheSession_andStartsTheCatalogueLoader() {
        // The IPTV server holds its first answer, so the loader stays on its first stage.
        val xtream = XtreamFixture().apply { gate = CountDownLatch(1) }
        val host = xtream.base
        try {
            // The DNS arrives with an upper-case scheme and a /player_api.php suffix, yet the
            // saved dns must equal the bare host, so both are normalized before saving.
            val a = launch(
                "auto_login" to true, "prefill_dns" to host.replace("http://", "HTTP://") + "/player_api.php",
                "prefill_user" to "ana", "prefill_pass" to "segredo", "prefill_nome" to "Ana", "prefill_vencimento" to ""
            )
            // Saving runs off the main thread, so the test waits for the row to appear.
            waitFor("session saved") { UserDB.getInstance(app).get() != null }
            val row = UserDB.getInstance(app).get()!!
            assertEquals(listOf(host, "ana", "segredo", "Ana", ""),
                listOf(row["dns"], row["username"], row["password"], row["nome_cliente"], row["vencimento"]))
            val creds = AuthSessionManager.getSavedCredentials(app)
            assertTrue(creds.isComplete() && creds.dns == host)
            val iptv = app.getSharedPreferences("iptv", 0)
            assertEquals("ana", iptv.getString("user", ""))
            assertEquals(host, iptv.getString("host", ""))
            // The active server namespace is stored with a srv_ prefix.
            assertTrue(iptv.getString("active_server_namespace", "")!!.startsWith("srv_"))
            waitFor("loader shows") { a.visible(R.id.loadingOverlay) && a.text(R.id.loadingText).startsWith("Carregando") }
        } finally {
            // In finally, so the held answer is always released and the fixture can close even
            // when an assertion fails.
            xtream.gate.countDown()
            xtream.close()
        }
    }

    @Test
    fun job9_logoutLanding_notices_andForcedCleanLogin() {
        // Seeds a session in four places: saved credentials, the user row, the iptv preferences
        // and a playlist file.
        AuthSessionManager.saveSession(app, host = "http://tv.example:8080", user = "ana", pass = "x", dnsListJson = "[]", nome = "", whatsapp = "", vencimento = "")
        UserDB.getInstance(app).salvar("aa:bb:cc:dd:ee:01", "http://tv.example:8080", "ana", "x", "", "", "")
        app.getSharedPreferences("iptv", 0).edit().putString("host", "http://tv.example:8080").putBoolean("cache_pronto", true).commit()
        val playlist = File(app.filesDir, "lista.m3u").apply { writeText("#EXTM3U") }

        // A forced clean login must empty all four.
        launch("force_clean_login" to true)
        assertNull(UserDB.getInstance(app).get())
        assertFalse(AuthSessionManager.getSavedCredentials(app).isComplete())
        assertTrue(app.getSharedPreferences("iptv", 0).all.isEmpty())
        assertFalse(playlist.exists())

        val out = launch("logged_out" to true)
        assertEquals("", out.text(R.id.inputUsuario))
        assertTrue(out.findViewById<View>(R.id.btnLogin).isEnabled)
        // Each notice flag sets its own status; reactivation_pending shows mensagem when given,
        // otherwise a default text.
        assertEquals("Faça login para continuar.", launch("session_expired" to true).text(R.id.textStatus))
        assertEquals("Aguarde o painel.", launch("reactivation_pending" to true, "mensagem" to "Aguarde o painel.").text(R.id.textStatus))
        assertEquals("Aparelho enviado ao painel. Aguarde uma nova ativação.", launch("reactivation_pending" to true).text(R.id.textStatus))
        assertEquals("Entre para ver os canais.", launch("launcher_login_required" to true, "login_message" to "Entre para ver os canais.").text(R.id.textStatus))
        // The launcher notice is also shown as a toast.
        assertEquals("Entre para ver os canais.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun job10_exitDialog_passwordEye_andStuckLoadingRecovery() {
        // The socket policy accepts the auth request and never answers it, so the login stays
        // stuck.
        panel.answer = { if (it == "/api/auth.php") MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE) else null }
        val a = launch()

        // The eye toggles the password between shown and masked.
        a.findViewById<View>(R.id.imgPasswordEye).performClick()
        assertTrue(a.findViewById<EditText>(R.id.inputSenha).transformationMethod is HideReturnsTransformationMethod)
        a.findViewById<View>(R.id.imgPasswordEye).performClick()
        assertTrue(a.findViewById<EditText>(R.id.inputSenha).transformationMethod is PasswordTransformationMethod)

        // Back asks before leaving; No closes the dialog and keeps the activity.
        a.onBackPressed()
        var exit = ShadowDialog.getLatestDialog()
        exit.findViewById<View>(R.id.btnExitNo).performClick()
        assertFalse(exit.isShowing || a.isFinishing)

        a.type(R.id.inputUsuario, "ana")
        a.type(R.id.inputSenha, "segredo")
        a.click(R.id.btnLogin)
        // Exactly one request, held open by the panel.
        waitFor("login sent") { panel.count("/api/auth.php") == 1 }
        assertTrue(a.visible(R.id.loadingOverlay))
        advance(60_100) // no answer, no progress for 60 s: the watchdog gives the screen back
        assertFalse(a.visible(R.id.loadingOverlay))
        assertEquals("A operação demorou demais. Verifique a conexão e tente novamente.", a.text(R.id.textStatus))
        assertTrue(a.findViewById<View>(R.id.btnLogin).isEnabled)

        // Yes in the same dialog finishes the activity.
        a.onBackPressed()
        exit = ShadowDialog.getLatestDialog()
        exit.findViewById<View>(R.id.btnExitYes).performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun panelCredentials_areTakenFromNestedObjectsAndLinks_inTheirOrder() {
        val a = launch()
        // Calls the parser on the activity directly with a panel answer that nests values in user
        // and data.
        val creds = a.montarCredenciaisPainel(JSONObject("""{
            "user": {"login": "nested", "senha": "null", "owner_id": 12},
            "data": {"password": "{\"x\":1}", "pass": "p1", "url": "srv.example:8080/get.php?username=u&password=p"},
            "username": "root", "password": "root-pass", "nome": "Ana", "telefone": "+55 11 9", "exp_date": "1700000000",
            "dns_list": ["http://b.example", "srv.example:8080"]
        }"""))
        // The nested user.login wins over the top-level "root".
        assertEquals("nested", creds.getString("username"))
        // user.senha "null" and data.password, which holds JSON text, are both passed over;
        // data.pass "p1" is taken before the top-level password.
        assertEquals("p1", creds.getString("password"))
        assertEquals("http://srv.example:8080", creds.getString("dns"))
        // The chosen dns comes first; "srv.example:8080" in the list normalizes to the same
        // address and appears only once.
        assertEquals(listOf("http://srv.example:8080", "http://b.example"),
            creds.getJSONArray("dns_list").let { arr -> (0 until arr.length()).map(arr::getString) })
        // telefone becomes whatsapp, exp_date vencimento, and the nested owner_id 12 the string
        // "12".
        assertEquals(listOf("Ana", "+55 11 9", "1700000000", "12"),
            listOf(creds.getString("nome"), creds.getString("whatsapp"), creds.getString("vencimento"), creds.getString("revendedor_id")))

        // A /live/user/password/ link gives username lu, password lp and the bare scheme-and-host
        // as dns.
        val fromLink = a.montarCredenciaisPainel(JSONObject("""{"dns": "http://srv.example/live/lu/lp/1.ts"}"""))
        assertEquals(listOf("lu", "lp", "http://srv.example"),
            listOf(fromLink.getString("username"), fromLink.getString("password"), fromLink.getString("dns")))
    }
}
