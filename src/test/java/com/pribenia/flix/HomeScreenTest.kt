package com.pribenia.flix

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.pribenia.flix.CatalogueFlow.app
import com.pribenia.flix.CatalogueFlow.click
import com.pribenia.flix.CatalogueFlow.started
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The home (VxCorePanelActivity, VxLauncherBridgeActivity) and the bridge's wait for a trial. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {

    private var panel: ScriptedPanel? = null

    @After
    fun tearDown() {
        ScriptedPanel.stopPulse() // process-wide: a pulse this test's clock started must not tick into the next test
        panel?.close()
    }

    /** Moves the clock on and stops the pulse this may start: with no session yet (trial wait) it would force a logout. */
    private fun advance(duration: Duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration)
        ScriptedPanel.stopPulse()
    }

    private fun text(activity: android.app.Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun shown(activity: android.app.Activity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    /** The account and its expiry, updated when the device pulse saves a new expiry; the sections' buttons. */
    @Test
    fun homeShowsTheAccountAndOpensTheSections() {
        CatalogueFlow.signIn("Ana Souza", "2026-05-10")
        val home = CatalogueFlow.home()
        assertEquals("Olá, Ana Souza", text(home, R.id.txtAccountName))
        assertEquals("Vencimento: 2026-05-10", text(home, R.id.txtAccountExpiry))
        assertTrue(home.findViewById<View>(R.id.btnHomeLive).isFocused)

        UserDB.getInstance(app).salvar("aa:bb:cc:dd:ee:01", "http://conta.example", "ana", "pw", "2026-06-10", "Ana Souza", "")
        home.runOnUiThread { home.refreshAccountExpirationFromPanel() }
        assertEquals("Vencimento: 2026-06-10", text(home, R.id.txtAccountExpiry))

        for ((id, target) in listOf(
            R.id.btnHomeLive to LiveActivity::class.java, R.id.btnHomeMovies to MoviesActivity::class.java,
            R.id.btnHomeSeries to SeriesActivity::class.java, R.id.btnHomeConfig to ConfigActivity::class.java
        )) {
            click(home, id)
            started(target)
        }
    }

    /** A section whose categories the panel's rules all block is hidden; new rules bring it back. */
    @Test
    fun sectionsFollowTheAccessRules() {
        CatalogueFlow.storeMovies()
        CatalogueFlow.storeSeries()
        val rules = app.getSharedPreferences("content_access_rules", Context.MODE_PRIVATE)
        rules.edit().putString("blocked_movie_categories", """["Ação","drama","Adultos +18"]""").commit()
        ContentAccessManager.invalidateCache()
        CatalogueFlow.signIn()
        val home = Robolectric.buildActivity(VxLauncherBridgeActivity::class.java, Intent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).setup().get()
        Screens.settle(3_000) { !shown(home, R.id.btnHomeMovies) }
        assertFalse(shown(home, R.id.btnHomeMovies))
        assertTrue(shown(home, R.id.btnHomeSeries) && shown(home, R.id.btnHomeLive))

        rules.edit().putString("blocked_movie_categories", """["Ação"]""").commit()
        ContentAccessManager.invalidateCache()
        home.applyAccessVisibility()
        Screens.settle(3_000) { shown(home, R.id.btnHomeMovies) }
        assertTrue(shown(home, R.id.btnHomeMovies))
    }

    /** LoginActivity's automatic trial: the bridge counts the 30 s down and hands the trial's account back. */
    @Test
    fun bridgeWaitsForTheTrialAndReturnsToTheLogin() {
        val panel = ScriptedPanel(app).also { panel = it }
        ScriptedPanel.resetPulse(app)
        val bridge = Robolectric.buildActivity(
            VxLauncherBridgeActivity::class.java,
            Intent().putExtra("vx_auto_mac_trial", true).putExtra("vx_auto_mac_trial_mac", "aa:bb:cc:dd:ee:01")
                .putExtra("vx_trial_prefill_ready", true).putExtra("vx_trial_user", "teste123").putExtra("vx_trial_pass", "pw")
                .putExtra("vx_trial_dns", "http://conta.example").putStringArrayListExtra("vx_trial_dns_list", arrayListOf("http://conta.example"))
                .putExtra("vx_trial_expiration", "2026-01-02")
        ).setup().get()
        assertFalse(shown(bridge, R.id.homeSections))
        assertEquals("Teste criado. Aguardando ativação... 30s", text(bridge, R.id.txtBridgeStatus))
        advance(Duration.ofMillis(9_300))
        // The device pulse ticks during the wait, as on a device (its throttle reads this clock), and leaves it alone.
        repeat(3) { DevicePulseService.requestImmediateCheck(bridge); advance(Duration.ofSeconds(1)) }
        Thread.sleep(1_000)
        assertEquals("Teste criado. Aguardando ativação... 18s", text(bridge, R.id.txtBridgeStatus))
        assertNull(shadowOf(app).nextStartedActivity)
        advance(Duration.ofSeconds(18))

        val login = started(LoginActivity::class.java)
        assertTrue(login.getBooleanExtra("auto_login", false) && login.getBooleanExtra("trial_wait_completed", false))
        assertEquals("http://conta.example", login.getStringExtra("prefill_dns"))
        assertEquals(listOf("http://conta.example"), login.getStringArrayListExtra("prefill_dns_list"))
        assertEquals("teste123", login.getStringExtra("prefill_user"))
        assertEquals("2026-01-02", login.getStringExtra("prefill_vencimento"))
        assertTrue(bridge.isFinishing)

        // LoginActivity takes the account and logs in through the panel, which refuses as its stand-in does.
        val screen = Robolectric.buildActivity(LoginActivity::class.java, login).setup()
        assertEquals("teste123", screen.get().findViewById<TextView>(R.id.inputUsuario).text.toString())
        Screens.settle(5_000) { panel.count("/api/auth.php") > 0 }
        assertTrue(panel.calls.any { it.action == "/api/auth.php" && "teste123" in it.form })
        screen.pause().stop().destroy()
    }

    /** Without a trial the bridge asks the panel's MAC lookup every 5 s; a refusing panel gives nothing, and the
     *  wait ends back on the login screen without an account. */
    @Test
    fun bridgeWithoutTrialWaitsOnTheMacLookup() {
        val panel = ScriptedPanel(app).also { panel = it }
        val bridge = Robolectric.buildActivity(
            VxLauncherBridgeActivity::class.java, Intent().putExtra("vx_auto_mac_trial", true).putExtra("vx_auto_mac_trial_mac", "aa:bb:cc:dd:ee:01")
        ).setup().get()
        Screens.settle(3_000) { panel.count("mac_lookup") > 0 }
        assertTrue(text(bridge, R.id.txtBridgeStatus).startsWith("Aguardando liberação no painel..."))
        val first = panel.count("mac_lookup")
        advance(Duration.ofSeconds(5))
        Screens.settle(3_000) { panel.count("mac_lookup") > first }
        assertTrue(panel.count("mac_lookup") > first)
        assertNull(shadowOf(app).nextStartedActivity)
        advance(Duration.ofSeconds(25))
        val login = started(LoginActivity::class.java)
        assertFalse(login.hasExtra("auto_login"))
        assertTrue(bridge.isFinishing)
    }
}
