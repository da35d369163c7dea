package com.pribenia.flix

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Test helpers of the catalogue screens: a stored catalogue, and the screens opened the way the app opens them. */
object CatalogueFlow {

    val app get() = RuntimeEnvironment.getApplication()

    /**
     * Movies in the server's order: "Ação 1"…"Ação 45", three adult ones (rows 45–47, in page 2 of "Todos"),
     * "Ação 46"…"Ação 95", then "Cartas na Mesa" and "Ponte" in Drama.
     */
    fun storeMovies() {
        ContentAccessManager.invalidateCache()
        fun movie(id: String, name: String, cat: String, rating: Float? = null) =
            MovieItem(name, "http://s/movie/u/p/$id.mp4", "http://s/p/$id.jpg", id, cat, rating)
        val acao = (1..95).map { movie("$it", "Ação $it", "Ação") }
        val adult = (1..3).map { movie("a$it", "Noite $it", "Adultos +18") }
        val drama = listOf(movie("d1", "Cartas na Mesa", "Drama", 7.5f), movie("d2", "Ponte", "Drama"))
        IPTVRepo(app).saveMovies(listOf("Ação", "Drama", "Adultos +18"), acao.take(45) + adult + acao.drop(45) + drama)
    }

    /** Series: "Caso 1"…"Caso 45" and two adult ones in "Policiais", "Distrito Zero" (id 301) in "Drama". */
    fun storeSeries() {
        ContentAccessManager.invalidateCache()
        val policiais = (1..45).map { SeriesItem("Caso $it", "Policiais", null, "$it", null) }
        val adult = (1..2).map { SeriesItem("Noite $it", "Adultos +18", null, "a$it", null) }
        IPTVRepo(app).saveSeries(
            listOf("Policiais", "Drama", "Adultos +18"),
            policiais.take(41) + adult + policiais.drop(41) + SeriesItem("Distrito Zero", "Drama", "http://s/c.jpg", "301", 8.6f)
        )
    }

    /** A session saved through the app's own classes, as the login saves it. */
    fun signIn(nome: String = "Ana", vencimento: String = "") {
        AuthSessionManager.saveSession(app, "http://conta.example", "ana", "pw", "[]", nome, "", vencimento)
        UserDB.getInstance(app).salvar("aa:bb:cc:dd:ee:01", "http://conta.example", "ana", "pw", vencimento, nome, "")
    }

    /** The home as LoginActivity opens it after login, behind a saved session. */
    fun home(): VxCorePanelActivity {
        if (UserDB.getInstance(app).get() == null) signIn()
        return Robolectric.buildActivity(
            VxCorePanelActivity::class.java, Intent().putExtra("start_section", "home").putExtra("reload_db", true)
        ).setup().get()
    }

    /** Opens a catalogue screen with the home's [button] and waits for its categories and first posters. */
    fun <T : Activity> section(button: Int, cls: Class<T>, grid: Int): T {
        click(home(), button)
        val screen = follow(cls)
        val list = screen.findViewById<AdapterView<*>>(R.id.listCategorias)
        Screens.settle(5_000) { list.adapter.count > 3 && screen.findViewById<AdapterView<*>>(grid).adapter.count > 0 }
        return screen
    }

    /** Opens category [position] of a catalogue screen and waits for [items] posters. */
    fun category(screen: Activity, grid: Int, position: Int, items: Int) {
        clickItem(screen.findViewById(R.id.listCategorias), position)
        val posters = screen.findViewById<AdapterView<*>>(grid)
        Screens.settle(5_000) { posters.adapter.count == items }
        assertEquals(items, posters.adapter.count)
    }

    /** Types [q] into a catalogue screen's own search field and waits for its results. */
    fun search(screen: Activity, q: String) {
        screen.findViewById<EditText>(R.id.inputBuscar).setText(q)
        Screens.settle(3_000) { screen.findViewById<TextView>(R.id.txtBuscarHint).text.startsWith("Resultados") }
    }

    /** The intent started last, which must be for [cls]. */
    fun started(cls: Class<*>): Intent {
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(cls.name, intent?.component?.className)
        return intent
    }

    /** Starts what the app started last, which must be [cls]. */
    fun <T : Activity> follow(cls: Class<T>): T = Robolectric.buildActivity(cls, started(cls)).setup().get()

    fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun clickItem(view: AdapterView<*>, position: Int) {
        view.performItemClick(view.adapter.getView(position, null, view), position, position.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The rows of a category list as shown: "▶ Ação=95"; a row without a count shows no "=". */
    fun rows(list: AdapterView<*>): List<String> = (0 until list.adapter.count).map {
        val row = list.adapter.getView(it, null, list)
        val count = row.findViewById<TextView>(R.id.textCount)
        row.findViewById<TextView>(R.id.textItem).text.toString() + if (count.visibility == View.VISIBLE) "=" + count.text else ""
    }

    fun key(view: View, action: Int) = view.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_DPAD_CENTER))

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** Types [pin] into the open PIN dialog and presses "Liberar". */
    fun answerPin(pin: String): AlertDialog {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        fun field(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { field(g.getChildAt(it)) } }
        field(dialog.window!!.decorView)!!.setText(pin)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return dialog
    }
}
