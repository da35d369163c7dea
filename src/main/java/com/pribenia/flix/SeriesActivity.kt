/*
 * Shows a remote-driven series catalog: a category list on the left, a four-column poster grid on
 * the right and a clock in the top bar. Categories and pages are read from IPTVRepo on a lazily
 * created two-thread pool, and every result is posted back to the main thread before it touches
 * any view. Each new load increments the shared loadToken, and a posted result is dropped when the
 * token or the selected category no longer matches, so only the newest request fills the grid.
 * Pages of 40 repository rows are appended as scrolling nears the end of the loaded items. Adult
 * categories stay locked until a PIN dialog succeeds, and holding OK for 3 s on a
 * continue-watching entry removes it.
 */
package com.pribenia.flix

import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Background tasks write the category count maps and categoryCache, which is why those use
 * concurrent maps or a synchronized block. The paging fields are changed only on the main thread,
 * inside click and key handlers or inside posts from the workers.
 */
class SeriesActivity : LocalizedActivity() {
    private val BASE_URL = VxEndpointRuntime.BASE

    private lateinit var repo: IPTVRepo
    private lateinit var prefs: SharedPreferences

    private lateinit var listCategorias: ListView
    internal lateinit var gridSeries: GridView
    private lateinit var inputBuscar: EditText
    private lateinit var txtBuscarHint: TextView

    private lateinit var btnUpdateHome: ImageButton
    private lateinit var btnConfigHome: ImageButton
    private lateinit var btnAgendarDescanso: ImageButton
    private lateinit var btnSerie: ImageButton
    private lateinit var btnFilme: ImageButton
    private lateinit var btnTV: ImageButton
    private lateinit var btnLiveTop: ImageButton

    private lateinit var categoriasAdapter: CategoriasAdapter
    private lateinit var seriesAdapter: SeriesPosterAdapter

    /**
     * Category names in display order. An index here is a row of listCategorias and is what
     * ultimaCategoria, lastCategoryFocusPosition and the pending fields hold. The list is rebuilt
     * only inside a main-thread post.
     */
    private val categoriasLista = arrayListOf<String>()
    /**
     * Count shown beside each category. A missing key is drawn as 0 until a count task fills it
     * in.
     */
    private val categoryCountMap = ConcurrentHashMap<String, Int>()

    /**
     * General main-thread handler used for posts from worker threads and for short UI delays.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Kept separate so that removeCallbacksAndMessages(null) cancels only the pending debounced
     * search and no other posted work.
     */
    private val buscaHandler = Handler(Looper.getMainLooper())
    internal val clockHandler = Handler(Looper.getMainLooper()) // ✅ relógio
    /**
     * Own handler for the same reason: clearing a pending category load must not drop unrelated
     * posts.
     */
    private val categoriaHoverHandler = Handler(Looper.getMainLooper())
    private var categoriaHoverRunnable: Runnable? = null
    /**
     * Name and position captured by agendarCarregamentoCategoria. Its delayed runnable loads only
     * if that position still holds this name.
     */
    private var pendingCategoria: String = ""
    private var pendingCategoriaPos: Int = -1

    // Relógio no topo
    private var txtHoraSaudacao: TextView? = null

    /**
     * Index of the category the grid belongs to, or -1 before the first load. Key handlers and
     * abrirEpisodios read it to decide whether the shown category is locked.
     */
    internal var ultimaCategoria = -1
    private var ultimaQuery = ""
    private var emBusca = false

    /**
     * Copy of the items loaded so far. seriesListaPage is the list passed to the adapter, so grid
     * positions index seriesListaPage.
     */
    private var seriesListaAll = listOf<SeriesItem>()
    internal val seriesListaPage = mutableListOf<SeriesItem>()

    /**
     * Rows requested per page. The fixed lists are fetched whole and then sliced to this size.
     */
    private val pageSizeSeries = 40
    /**
     * A new page is requested once the last visible cell is within this many items of the end.
     * Example: with 40 items loaded the threshold index is 28.
     */
    private val loadMoreThresholdSeries = 12
    /**
     * Counts raw repository rows, not kept items, because the repository pages by rows. Items
     * dropped by access or adult filtering still move the offset forward.
     */
    private var currentLoadedOffset = 0
    private var totalItemsCurrentCategory = 0
    /**
     * Allows only one append in flight. The posted result clears it in a finally block, so a stale
     * result still frees the flag.
     */
    private var isAppendingPage = false
    private var reachedEndOfPages = false
    private var isInitialLoading = false
    /**
     * Chooses the append path in maybeLoadMoreByScroll: search pages when true, category pages
     * otherwise.
     */
    private var isDbSearchMode = false
    private var currentDbCategory: String = ""
    private var currentSearchQuery: String = ""

    /**
     * Column count used by the grid key handler for row moves. A press of DPAD_DOWN adds it to the
     * position, and DPAD_UP subtracts it.
     */
    private var numCols = 4
    /**
     * Last cell width, cell height and poster height sent to the adapter. It is compared so that a
     * relayout with the same sizes does nothing.
     */
    private var gridMetrics: List<Int> = emptyList()
    /**
     * Null until the first onResume, so the first resume records the setting without counting it
     * as a change.
     */
    private var adultEnabledSeen: Boolean? = null
    // ================= PERF (DB/Cache/Paging) =================
    private val ioExecutor: ExecutorService by lazy { Executors.newFixedThreadPool(2) }

    /**
     * Access-ordered LinkedHashMap (third argument true), so iteration starts at the least
     * recently used entry. putCategoryCache evicts from that end. It holds only category counts,
     * keyed by category name.
     */
    private val categoryCache = LinkedHashMap<String, CategoryPayload>(20, 0.75f, true)
    /**
     * Categories whose count preload is running, so preloadNextCategories does not queue the same
     * count twice.
     */
    private val categoryPreloading: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * Set to true once a category's count is stored. preloadCategoryCounts skips those categories.
     */
    private val categoryCountReady = ConcurrentHashMap<String, Boolean>()
    private val maxCategoryCacheEntries = 20

    private data class CategoryPayload(
        val count: Int
    )

    /**
     * Categories unlocked by PIN during this visit. The set is cleared in onPause and onResume, so
     * leaving the screen locks them again.
     */
    private val unlockedCats = HashSet<String>()
    /**
     * Shared by category, search and catalog loads. Incrementing it marks every result still in
     * flight as stale, and appends read it without incrementing.
     */
    private val loadToken = AtomicInteger(0)
    /**
     * Category whose first page load last started. DPAD_RIGHT on the list and the in-memory search
     * path compare against it.
     */
    private var lastLoadedCategory: String = ""
    private var currentSelectedCategory: String = ""
    private var lastGridFocusPosition: Int = -1
    private var lastCategoryFocusPosition: Int = -1
    private var seriesPendingFocusPosition: Int = -1
    /**
     * True while the grid scrolls. Focus highlighting is stored in seriesPendingFocusPosition and
     * applied when scrolling becomes idle.
     */
    private var seriesGridScrolling: Boolean = false
    /**
     * Set before a load started from the list by OK or RIGHT. The load's callback moves focus into
     * the grid when items arrive, then clears it.
     */
    private var moveFocusToGridAfterLoad: Boolean = false
    /**
     * Preference key for the session unlock flag. prepararSessaoAdulto resets it to false whenever
     * the PIN hash changes.
     */
    private val unlockedSessionKey = "adult_unlocked_session"
    private var longPressRunnable: Runnable? = null
    private var longPressActivePos: Int = -1
    private var longPressStartedAt: Long = 0L
    /**
     * elapsedRealtime deadline. A grid item click before it is ignored, so a key release after a
     * long-press removal does not also open the series.
     */
    private var suppressNextClickUntil: Long = 0L
    private var longPressTriggered: Boolean = false
    private val longPressHandler = Handler(Looper.getMainLooper())

    /**
     * Swallows exceptions, so the hint can be set from any callback even when the view is not
     * available.
     */
    private fun setHint(msg: String) { try { txtBuscarHint.text = msg } catch (_: Exception) {} }

    // ================= PAGINAÇÃO =================

    private fun resetSeriesPaging() {
        // Clears every paging field and both item lists, but not the adapter. Callers follow it
        // with setItems.
        currentLoadedOffset = 0
        totalItemsCurrentCategory = 0
        isAppendingPage = false
        reachedEndOfPages = false
        isInitialLoading = false
        seriesListaAll = emptyList()
        seriesListaPage.clear()
    }

    /**
     * Builds the hint under the search box from the paging state. Example: prefix blank, 40
     * loaded, total 300 gives "Mostrando 40 de 300". Once the end is reached, a blank prefix
     * leaves the hint empty.
     */
    private fun updateGridStatus(prefix: String = "") {
        val loaded = seriesListaPage.size
        val text = when {
            isInitialLoading -> "Carregando..."
            totalItemsCurrentCategory <= 0 && prefix.isNotBlank() -> prefix
            totalItemsCurrentCategory <= 0 -> "Sem itens"
            reachedEndOfPages -> prefix.ifBlank { "" }
            prefix.isBlank() -> "Mostrando $loaded de $totalItemsCurrentCategory"
            else -> "$prefix • $loaded/$totalItemsCurrentCategory"
        }
        setHint(text)
    }

    /**
     * Stores the count and marks it ready together, so preloadCategoryCounts will not count this
     * category again.
     */
    private fun setCategoryCount(cat: String, count: Int) {
        categoryCountMap[cat] = count
        categoryCountReady[cat] = true
    }

    /**
     * The favorites and continue-watching lists never show a count, so no count is preloaded for
     * them.
     */
    private fun shouldShowCategoryCount(cat: String): Boolean {
        return cat != "⭐ Favoritos" && cat != "Continuar assistindo"
    }

    /**
     * Prefixes a symbol by category kind, plus a lock while the category is locked. Example:
     * "Drama" becomes "▶ Drama", and a locked adult category gets "🔒 ▶ " in front.
     */
    private fun categoryDisplayName(cat: String): String {
        val prefix = when (cat) {
            "⭐ Favoritos" -> ""
            "Continuar assistindo" -> "⏱ "
            "Todos" -> "▦ "
            else -> "▶ "
        }
        return if (isCategoryBlockedSeries(cat)) "🔒 $prefix$cat" else "$prefix$cat"
    }

    /**
     * Inserts under the lock, then removes the least recently used entries until at most 20
     * remain. Example: a 21st entry evicts the one read or written longest ago.
     */
    private fun putCategoryCache(cat: String, payload: CategoryPayload) {
        synchronized(categoryCache) {
            categoryCache[cat] = payload
            while (categoryCache.size > maxCategoryCacheEntries) {
                val iterator = categoryCache.entries.iterator()
                if (!iterator.hasNext()) break
                iterator.next()
                iterator.remove()
            }
        }
    }

    // Normaliza chaves para match robusto (ignora acento/maiúscula)
    private fun normKey(s: String): String {
        // Trims, lowercases, splits accented letters (NFD) and strips the combining marks.
        // Example: "  Ação " becomes "acao", so differently spelled category names and titles
        // compare equal.
        val lower = s.trim().lowercase(Locale.getDefault())
        val nfd = Normalizer.normalize(lower, Normalizer.Form.NFD)
        return nfd.replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
    }



    /**
     * An adult category keeps its whole list only while it is unlocked. Every other case drops the
     * items that AdultContentManager flags by name and category.
     */
    private fun filterAdultSeriesForCategory(list: List<SeriesItem>, category: String): List<SeriesItem> {
        if (AdultContentManager.isAdultCategory(category) && isAdultCategoryUnlocked(category)) return list
        return list.filterNot { AdultContentManager.isAdultContent(it.nome, it.category) }
    }

    /**
     * A query shorter than 2 characters after normalization returns the list unchanged. Otherwise
     * it keeps titles whose normalized form contains it: "acao" matches "Ação Total".
     */
    private fun searchSeriesInMemory(list: List<SeriesItem>, q: String): List<SeriesItem> {
        val nq = normKey(q)
        if (nq.length < 2) return list
        return list.filter { normKey(it.nome).contains(nq) }
    }

    // ================= INIT =================
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display awake while this screen is shown.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContentView(R.layout.activity_series)
        AppAccentManager.applyToActivity(this)
        // The "player" preferences hold the PIN hash and the session unlock flag used below.
        prefs = getSharedPreferences("player", MODE_PRIVATE)
        repo = IPTVRepo(this)
        ContentAccessManager.warm(this)

        // A failed background image load is ignored, and the screen works without it.
        try {
            Glide.with(this)
                .load(VxEndpointRuntime.Assets.FUNDO)
                .apply(glideOptsBg)
                .into(findViewById<ImageView>(R.id.bgFundo))
        } catch (_: Exception) {}

        ApiBranding.loadApiLogo(findViewById(R.id.imgLogo))
        findViewById<ImageView>(R.id.btnHome).setOnClickListener {
            startActivity(Intent(this, VxLauncherBridgeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            finish()
        }

        inputBuscar = findViewById(R.id.inputBuscar)
        txtBuscarHint = findViewById(R.id.txtBuscarHint)

        try {
            // The in-place search field is hidden and unfocusable. The focusable searchWrap opens
            // a separate search activity with tab "series".
            inputBuscar.visibility = View.GONE
            inputBuscar.isFocusable = false
            inputBuscar.isFocusableInTouchMode = false
            val openSearch = View.OnClickListener {
                startActivity(Intent(this, GoogleTvSearchActivity::class.java).putExtra("tab", "series"))
            }
            // Remote OK keys start the search on key down and are consumed. Other keys return
            // false and keep their default handling.
            val openSearchKey = View.OnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                    startActivity(Intent(this, GoogleTvSearchActivity::class.java).putExtra("tab", "series")); true
                } else false
            }
            findViewById<View>(R.id.searchWrap).apply {
                visibility = View.VISIBLE
                isFocusable = true
                isFocusableInTouchMode = true
                isClickable = true
                setOnClickListener(openSearch)
                setOnKeyListener(openSearchKey)
            }
            findViewById<View>(R.id.icoSearch).apply {
                isClickable = true
                setOnClickListener(openSearch)
            }
        } catch (_: Exception) {}

        listCategorias = findViewById(R.id.listCategorias)
        gridSeries = findViewById(R.id.gridSeries)

        // ✅ topo
        txtHoraSaudacao = findViewByIdOrNull<TextView>(R.id.txtHoraSaudacao)

        btnUpdateHome = findViewById(R.id.btnUpdateHome)
        btnConfigHome = findViewById(R.id.btnConfigHome)
        btnAgendarDescanso = findViewById(R.id.btnAgendarDescanso)
        btnSerie = findViewById(R.id.btnSerie)
        btnFilme = findViewById(R.id.btnFilme)
        btnTV = findViewById(R.id.btnTV)
        btnLiveTop = findViewById(R.id.btnLiveTop)

        // ✅ Atualizar: pede ao serviço para atualizar a lista
        btnUpdateHome.setOnClickListener {
            // Shows a toast only when M3UCacheService reports that it started. Any exception is
            // swallowed.
            try {
                val started = M3UCacheService.requestStart(this)
                if (started) Toast.makeText(this, "Atualizando lista...", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                // silencioso
            }
        }

        btnConfigHome.setOnClickListener { try { startActivity(Intent(this, VxLauncherBridgeActivity::class.java)) } catch (_: Exception) {} }

        btnAgendarDescanso.setOnClickListener { try { startActivity(Intent(this, ConfigActivity::class.java)) } catch (_: Exception) {} }

        // Starts another instance of this same activity.
        btnSerie.setOnClickListener { try { startActivity(Intent(this, SeriesActivity::class.java)) } catch (_: Exception) {} }
        btnFilme.setOnClickListener { try { startActivity(Intent(this, MoviesActivity::class.java)) } catch (_: Exception) {} }
        btnTV.setOnClickListener { try { startActivity(Intent(this, LiveActivity::class.java)) } catch (_: Exception) {} }

        btnLiveTop.setOnClickListener { ApiBranding.openLive(this) }

        categoriasAdapter = CategoriasAdapter()
        listCategorias.adapter = categoriasAdapter

        seriesAdapter = SeriesPosterAdapter(this)
        gridSeries.adapter = seriesAdapter
        // The grid is fixed at four columns here and again in applyTvGridSpacingFix. Key
        // navigation depends on numCols matching the grid.
        numCols = 4
        gridSeries.numColumns = numCols
        applyTvGridSpacingFix()
        applySeriesGridNoVisualCache()

        // When scrolling becomes idle, applies the focus position deferred during the scroll, or
        // else the grid's current selection.
        gridSeries.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
                seriesGridScrolling = scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                if (!seriesGridScrolling) {
                    val pending = if (seriesPendingFocusPosition >= 0) seriesPendingFocusPosition else gridSeries.selectedItemPosition
                    seriesPendingFocusPosition = -1
                    refreshSeriesGridFocus(lastGridFocusPosition, pending)
                }
            }

            // lastVisible is clamped to the last index. Example: first 8, 8 visible, 12 total
            // gives 15, clamped to 11. The adapter then preloads those posters and paging checks
            // whether to append.
            override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                if (visibleItemCount > 0 && totalItemCount > 0) {
                    val lastVisible = (firstVisibleItem + visibleItemCount - 1).coerceAtMost(totalItemCount - 1)
                    seriesAdapter.preloadVisibleWindow(firstVisibleItem, lastVisible)
                    maybeLoadMoreByScroll(lastVisible)
                }
            }
        })

        // Sessão adulta: invalida o desbloqueio quando o PIN muda.
        prepararSessaoAdulto()

        // Starts the one-second clock only if the top bar has the clock label.
        iniciarRelogioTopo()

        // Listeners are attached before the catalog load starts, so the selection and focus that
        // the load applies when it returns reach them.
        configurarBusca()
        configurarInteracao()
        carregarCategoriasDoDb()
    }

    /**
     * Each setter has its own try, so one failing call does not skip the rest.
     */
    private fun applySeriesGridNoVisualCache() {
        try { gridSeries.overScrollMode = View.OVER_SCROLL_NEVER } catch (_: Exception) {}
        try { gridSeries.isVerticalFadingEdgeEnabled = false } catch (_: Exception) {}
        try { gridSeries.isHorizontalFadingEdgeEnabled = false } catch (_: Exception) {}
        try { gridSeries.setFadingEdgeLength(0) } catch (_: Exception) {}
        try { gridSeries.isSmoothScrollbarEnabled = false } catch (_: Exception) {}

        // Desliga os caches visuais do grid.
        try { gridSeries.isScrollingCacheEnabled = false } catch (_: Exception) {}
        try { gridSeries.isAnimationCacheEnabled = false } catch (_: Exception) {}
        try { gridSeries.isAlwaysDrawnWithCacheEnabled = false } catch (_: Exception) {}
        try { gridSeries.cacheColorHint = android.graphics.Color.TRANSPARENT } catch (_: Exception) {}
    }

    // ================= RELÓGIO TOPO =================
    internal class ClockTickRunnable(
        private val activity: SeriesActivity,
        private val label: TextView
    ) : Runnable {
        /**
         * Writes "time | date" and then reposts itself every 1000 ms, even when formatting threw.
         * The chain stops only when clockHandler's callbacks are removed, as in iniciarRelogioTopo
         * and onDestroy.
         */
        override fun run() {
            try {
                val now = System.currentTimeMillis()
                val time = TimeFormatter.nowTime(now)
                val date = TimeFormatter.nowDate(now)
                label.text = "$time | $date"
            } catch (_: Exception) {}

            try { activity.clockHandler.postDelayed(this, 1000) } catch (_: Exception) {}
        }
    }

    /**
     * Removes pending ticks before posting, so a second call does not start a second chain running
     * in parallel.
     */
    private fun iniciarRelogioTopo() {
        val label = txtHoraSaudacao ?: return
        clockHandler.removeCallbacksAndMessages(null)
        clockHandler.post(ClockTickRunnable(this, label))
    }

    // ================= ADULTO: PIN =================
    private fun prepararSessaoAdulto() {
        // Compares a hash of the current PIN with the stored one. When they differ, it stores the
        // new hash and sets the session unlock flag to false, so a changed PIN requires unlocking
        // again.
        try {
            val pinHash = getAdultPin().hashCode().toString()
            val saved = prefs.getString("adult_pin_hash", "") ?: ""
            if (saved != pinHash) {
                prefs.edit().putString("adult_pin_hash", pinHash).putBoolean(unlockedSessionKey, false).apply()
            }
        } catch (_: Exception) {}
    }

    /**
     * Reads the persisted session flag written by setAdultSessionUnlocked and
     * prepararSessaoAdulto.
     */
    private fun isAdultSessionUnlocked(): Boolean {
        return prefs.getBoolean(unlockedSessionKey, false)
    }

    private fun setAdultSessionUnlocked(unlocked: Boolean) {
        prefs.edit().putBoolean(unlockedSessionKey, unlocked).apply()
    }

    /**
     * Case-insensitive, so "ADULTOS" and "adultos" count as the same unlocked category.
     */
    private fun isAdultCategoryUnlocked(cat: String): Boolean {
        return unlockedCats.any { it.equals(cat, ignoreCase = true) }
    }

    /**
     * Locked means AdultContentManager classes the category as adult and it has not been unlocked
     * in this visit. Every other category is never locked.
     */
    private fun isCategoryBlockedSeries(cat: String): Boolean {
        if (!AdultContentManager.isAdultCategory(cat)) return false
        return !isAdultCategoryUnlocked(cat)
    }

    private fun isAdultContentEnabled(): Boolean {
        return AdultContentManager.isEnabled(this)
    }

    private fun getAdultPin(): String = AdultContentManager.pin(this)

    /**
     * Shows a toast and returns without a dialog when adult content is disabled or no PIN is
     * configured. Otherwise it builds a vertical box with a prompt, the category name and a
     * numeric password field.
     */
    private fun pedirPin(cat: String, onOk: () -> Unit) {
        if (!isAdultContentEnabled()) {
            Toast.makeText(this, "Ative o conteúdo adulto em Google TV Settings", Toast.LENGTH_SHORT).show()
            return
        }
        if (!AdultContentManager.isPinConfigured(this)) {
            Toast.makeText(this, "Defina um código adulto de 4 a 12 dígitos em Google TV Settings", Toast.LENGTH_SHORT).show()
            return
        }

        val box = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(24, 18, 24, 6)
        }

        val txt = TextView(this).apply {
            text = "Digite o código adulto para liberar:"
            setTextColor(android.graphics.Color.WHITE)
            textSize = 14f
        }

        val catLabel = TextView(this).apply {
            text = cat
            setTextColor(Color.parseColor("#00FF99"))
            textSize = 13f
            setPadding(0, 6, 0, 12)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }

        val input = EditText(this).apply {
            hint = "Código adulto"
            setTextColor(android.graphics.Color.WHITE)
            setHintTextColor(android.graphics.Color.GRAY)
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
            isSingleLine = true
            // Limits entry to 12 characters.
            filters = arrayOf(android.text.InputFilter.LengthFilter(12))
        }

        box.addView(txt)
        box.addView(catLabel)
        box.addView(input)

        val dlg = AlertDialog.Builder(this)
            .setTitle("Categoria adulta bloqueada")
            .setView(box)
            .setCancelable(true)
            .setPositiveButton("Liberar", null)
            .setNegativeButton("Cancelar", null)
            .create()

        // The buttons exist only after show(). Setting the positive listener afterwards replaces
        // AlertDialog's default dismissing click, so a wrong code keeps the dialog open.
        dlg.show()
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val v = input.text?.toString()?.trim().orEmpty()
            // On a match, the category is added to unlockedCats and the list is redrawn on the
            // next loop to drop the lock icon. The dialog then closes and onOk runs. A wrong code
            // shows a toast, clears the field and refocuses it.
            if (AdultContentManager.matchesPin(this, v)) {
                unlockedCats.add(cat)
                handler.post {
                    setHint("")
                    categoriasAdapter.notifyDataSetChanged()
                }
                dlg.dismiss()
                onOk()
            } else {
                Toast.makeText(this, "Código adulto incorreto", Toast.LENGTH_SHORT).show()
                input.setText("")
                input.requestFocus()
            }
        }

        // Focus is requested after 80 ms so the dialog's window has focus before the field asks
        // for it.
        handler.postDelayed({ try { input.requestFocus() } catch (_: Exception) {} }, 80)
    }

    // ================= BUSCA (debounce) =================
    private fun makeSeriesKey(item: SeriesItem): String {
        // Key passed to removeContinueWatching. Example: name " Alpha ", category "Drama" gives
        // "SERIE:Alpha|Drama".
        return "SERIE:" + item.nome.trim() + "|" + item.category.trim()
    }

    private fun configurarBusca() {
        // DPAD_DOWN moves from the field to the first grid item when items are shown. In a locked
        // category the key is consumed without moving.
        inputBuscar.setOnKeyListener { _, code, event ->
            if (event.action == KeyEvent.ACTION_DOWN && code == KeyEvent.KEYCODE_DPAD_DOWN && seriesListaPage.isNotEmpty()) {
                val cat = categoriasLista.getOrNull(ultimaCategoria) ?: ""
                if (isCategoryBlockedSeries(cat)) return@setOnKeyListener true
                gridSeries.requestFocus()
                gridSeries.setSelection(0)
                return@setOnKeyListener true
            }
            false
        }

        inputBuscar.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Identical text is ignored. Each change cancels the pending search and schedules
            // aplicarBusca 130 ms later, so only the last text of a burst runs.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val q = s?.toString() ?: ""
                if (q == ultimaQuery) return
                ultimaQuery = q

                buscaHandler.removeCallbacksAndMessages(null)
                buscaHandler.postDelayed({ aplicarBusca(q) }, 130)
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    /**
     * A selected row gets white fill at alpha 72 and a 2 dp white stroke. Other rows get alpha 28
     * and a 1 dp faint stroke.
     */
    private fun buildCategoryBackground(isSelected: Boolean): GradientDrawable {
        return GradientDrawable().apply {
            cornerRadius = tvGridDp(14).toFloat()
            setColor(Color.argb(if (isSelected) 72 else 28, 255, 255, 255))
            setStroke(
                tvGridDp(if (isSelected) 2 else 1),
                if (isSelected) Color.WHITE else Color.argb(42, 255, 255, 255)
            )
        }
    }

    private fun configurarInteracao() {
        // A touch click clears any search and records the row as current. It then asks for the PIN
        // on a locked category or loads the category.
        listCategorias.setOnItemClickListener { _, _, position, _ ->
            limparBuscaSeNecessario()
            val cat = categoriasLista.getOrNull(position) ?: return@setOnItemClickListener
            ultimaCategoria = position
            currentSelectedCategory = cat
            lastCategoryFocusPosition = position
            refreshCategoryFocusRows()
            categoriaHoverHandler.removeCallbacksAndMessages(null)
            if (isCategoryBlockedSeries(cat)) pedirPin(cat, SeriesCategoryFocusAction(this, position)) else selecionarCategoria(position, true)
        }

        // Foco apenas marca a categoria; abrir exige clique/OK.
        listCategorias.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Focus only marks the category as current and redraws the highlight. Loading needs
            // OK, RIGHT or a click.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                if (pos !in categoriasLista.indices) return
                lastCategoryFocusPosition = pos
                ultimaCategoria = pos
                currentSelectedCategory = categoriasLista[pos]
                refreshCategoryFocusRows()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Acts on key down only and reads the row from selectedItemPosition, so it uses the row
        // the remote is on.
        listCategorias.setOnKeyListener { _, code, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            val pos = listCategorias.selectedItemPosition
            val cat = categoriasLista.getOrNull(pos).orEmpty()

            when (code) {
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    if (isCategoryBlockedSeries(cat)) {
                        pedirPin(cat, SeriesCategoryFocusAction(this, pos))
                        return@setOnKeyListener true
                    }

                    categoriaHoverHandler.removeCallbacksAndMessages(null)
                    // focusFirstSeriesOrCategory runs after 30 ms, usually before the page
                    // arrives, so it falls back to the list. The flag lets the load's callback
                    // move focus into the grid once items exist.
                    moveFocusToGridAfterLoad = true
                    selecionarCategoria(pos, true)
                    focusFirstSeriesOrCategory()
                    true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (isCategoryBlockedSeries(cat)) return@setOnKeyListener true
                    moveFocusToGridAfterLoad = true
                    // Reloads only when nothing is shown or another category is, so RIGHT on the
                    // loaded category keeps its current items.
                    if (seriesListaPage.isEmpty() || cat != lastLoadedCategory) selecionarCategoria(pos, true)
                    focusFirstSeriesOrCategory()
                    true
                }
                else -> false
            }
        }

        gridSeries.apply {
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                    // During a scroll the new position is only stored. The scroll listener applies
                    // it when scrolling becomes idle.
                    if (seriesGridScrolling) seriesPendingFocusPosition = pos else {
                        refreshSeriesGridFocus(lastGridFocusPosition, pos)
                        lastGridFocusPosition = pos
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                    if (seriesGridScrolling) seriesPendingFocusPosition = -1 else {
                        refreshSeriesGridFocus(lastGridFocusPosition, -1)
                        lastGridFocusPosition = -1
                    }
                }
            }

            // Ignores clicks until the suppression deadline set by the long-press code.
            onItemClickListener = AdapterView.OnItemClickListener { _, _, i, _ ->
                if (SystemClock.elapsedRealtime() < suppressNextClickUntil) return@OnItemClickListener
                abrirEpisodios(i)
            }
        }

        // Posted so the highlight is recomputed after the list's focus state has changed.
        listCategorias.setOnFocusChangeListener { _, _ ->
            handler.post { refreshCategoryFocusRows() }
        }

        // Losing focus clears the adapter's focused cell and the drawn border. Gaining focus
        // restores the position from getSafeSeriesGridPosition.
        gridSeries.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                try { seriesAdapter.setFocusedPosition(-1) } catch (_: Exception) {}
                handler.post { refreshSeriesGridFocus(lastGridFocusPosition, -1) }
            } else {
                val safePos = getSafeSeriesGridPosition()
                try {
                    gridSeries.setSelection(safePos)
                    gridSeries.setItemChecked(safePos, true)
                    seriesAdapter.setFocusedPosition(safePos)
                } catch (_: Exception) {}
                handler.post { refreshSeriesGridFocus(lastGridFocusPosition, safePos) }
            }
        }

        // The grid blocks descendant focus, so this listener handles OK and D-pad moves. In a
        // locked category, OK opens the PIN dialog and LEFT returns to the list. Other keys fall
        // through to the normal handling below.
        gridSeries.setOnKeyListener { _, code, event ->
            val cat = categoriasLista.getOrNull(ultimaCategoria).orEmpty()
            val isOk = code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER

            if (isCategoryBlockedSeries(cat)) {
                if (event.action == KeyEvent.ACTION_DOWN && isOk) {
                    pedirPin(cat, SeriesLastCategoryAction(this))
                    return@setOnKeyListener true
                }

                if (event.action == KeyEvent.ACTION_DOWN && code == KeyEvent.KEYCODE_DPAD_LEFT) {
                    focusSelectedCategory()
                    return@setOnKeyListener true
                }
            }

            val pos = getSafeSeriesGridPosition()
            if (pos < 0) return@setOnKeyListener false

            // In the continue-watching list, OK is split into down and up so that holding it can
            // remove an entry. Both actions are consumed.
            if (cat == "Continuar assistindo" && (code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_DPAD_CENTER)) {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    // Only the first down starts the timer, so auto-repeat events while the key is
                    // held do not restart it.
                    if (event.repeatCount == 0) iniciarLongPress(pos)
                    return@setOnKeyListener true
                }
                if (event.action == KeyEvent.ACTION_UP) {
                    finalizarLongPress(pos)
                    return@setOnKeyListener true
                }
            }

            // Remaining keys act on key down and let the up event pass.
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false

            when (code) {
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    abrirEpisodios(pos)
                    true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    // Clamped to the last cell. On the last cell it returns false and leaves the
                    // key to the default handling.
                    val nextPos = (pos + 1).coerceAtMost(seriesAdapter.count - 1)
                    if (nextPos != pos) {
                        selectSeriesGridPosition(nextPos, true)
                        true
                    } else false
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    // Moves only if a cell exists one row below. Example: 10 items, position 7
                    // gives 11, so there is no move.
                    val nextPos = pos + numCols
                    if (nextPos < seriesAdapter.count) {
                        selectSeriesGridPosition(nextPos, true)
                        true
                    } else false
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // Column 0 sends focus to the category list. Example: position 4 gives 4 % 4
                    // == 0, so focus goes to the list.
                    if (pos > 0 && pos % numCols != 0) {
                        selectSeriesGridPosition(pos - 1, true)
                        true
                    } else { focusSelectedCategory(); true }
                }
                KeyEvent.KEYCODE_DPAD_UP -> {
                    // From the first row, focus goes up to the search box.
                    val nextPos = pos - numCols
                    if (nextPos >= 0) {
                        selectSeriesGridPosition(nextPos, true)
                        true
                    } else {
                        try {
                            findViewById<View>(R.id.searchWrap).requestFocus()
                            true
                        } catch (_: Exception) { true }
                    }
                }
                else -> false
            }
        }
    }

    // ================= GRID FIXO CLASSE TV =================
    private fun tvGridDp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Fixes the list width at 116 dp and 3 dp spacing in dp units. The grid itself keeps focus
     * (FOCUS_BLOCK_DESCENDANTS), and the next-focus ids link the list and the grid in both
     * directions.
     */
    private fun applyTvGridSpacingFix() {
        try {
            numCols = 4
            val lp = listCategorias.layoutParams
            lp.width = tvGridDp(116)
            listCategorias.layoutParams = lp
            listCategorias.dividerHeight = tvGridDp(3)
            listCategorias.clipToPadding = false
            listCategorias.clipChildren = false
            listCategorias.isFocusable = true
            listCategorias.isFocusableInTouchMode = false
            listCategorias.itemsCanFocus = false
            listCategorias.choiceMode = AbsListView.CHOICE_MODE_SINGLE

            val grid = gridSeries
            grid.numColumns = numCols
            grid.horizontalSpacing = tvGridDp(3)
            grid.verticalSpacing = tvGridDp(3)
            grid.setPadding(tvGridDp(3), tvGridDp(3), tvGridDp(3), tvGridDp(3))
            grid.clipToPadding = false
            grid.clipChildren = false
            grid.isFocusable = true
            grid.isFocusableInTouchMode = false
            grid.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            grid.choiceMode = AbsListView.CHOICE_MODE_SINGLE
            grid.nextFocusLeftId = R.id.listCategorias
            listCategorias.nextFocusRightId = grid.id
            grid.isSmoothScrollbarEnabled = true
            grid.isFastScrollEnabled = false

            // Metrics are computed after the first layout and again on every global layout,
            // because the width and height are zero before layout.
            grid.post { updateEightPosterGridMetrics() }
            grid.viewTreeObserver.addOnGlobalLayoutListener(
                ViewTreeObserver.OnGlobalLayoutListener { updateEightPosterGridMetrics() }
            )
        } catch (_: Exception) {}
    }

    // Ajusta o tamanho das células para 2 linhas visíveis de pôsteres.
    private fun updateEightPosterGridMetrics() {
        // Skips the work until the usable area exceeds 320×220 dp. Falls back to 3 dp spacing when
        // none is set.
        try {
            val grid = gridSeries
            val usableW = grid.width - grid.paddingLeft - grid.paddingRight
            val usableH = grid.height - grid.paddingTop - grid.paddingBottom
            if (usableW > tvGridDp(320) && usableH > tvGridDp(220)) {
                val hSpace = grid.horizontalSpacing.takeIf { it > 0 } ?: tvGridDp(3)
                val vSpace = grid.verticalSpacing.takeIf { it > 0 } ?: tvGridDp(3)
                val cols = numCols
                // Example at density 1: usable 1000×600 px with 3 px spacing gives cellW
                // (1000−9)/4 = 247, cellH (600−3)/2 = 298 and posterH 274. Each value has a
                // minimum in dp.
                val cellW = ((usableW - hSpace * (cols - 1)) / cols).coerceAtLeast(tvGridDp(112))
                val cellH = ((usableH - vSpace) / 2).coerceAtLeast(tvGridDp(165))
                val posterH = (cellH - tvGridDp(24)).coerceAtLeast(tvGridDp(142))
                // Only new sizes rebind the cells: invalidateViews lays the grid out again, which calls this again.
                if (listOf(cellW, cellH, posterH) == gridMetrics) return
                gridMetrics = listOf(cellW, cellH, posterH)
                seriesAdapter.setFixedGridMetrics(cellW, cellH, posterH)
                grid.invalidateViews()
            }
        } catch (_: Exception) {}
    }

    /**
     * Prefers the last focused position, then the grid's selection, then its checked item, then 0.
     * Example: count 5, last 7, selection −1, checked 2 gives 2. It returns −1 only when the grid
     * is empty.
     */
    private fun getSafeSeriesGridPosition(): Int {
        val count = seriesAdapter.count
        if (count <= 0) return -1
        var pos = gridSeries.selectedItemPosition
        val checked = gridSeries.checkedItemPosition
        if (lastGridFocusPosition in 0 until count) pos = lastGridFocusPosition
        else if (pos < 0 || pos >= count) pos = if (checked in 0 until count) checked else 0
        return pos.coerceIn(0, count - 1)
    }

    /**
     * Clamps into range and records the old position before overwriting it, so
     * refreshSeriesGridFocus can clear the previous cell.
     */
    private fun selectSeriesGridPosition(pos: Int, smooth: Boolean) {
        val count = seriesAdapter.count
        if (count <= 0) return
        val safePos = pos.coerceIn(0, count - 1)
        val oldPos = lastGridFocusPosition
        lastGridFocusPosition = safePos
        try {
            gridSeries.requestFocus()
            gridSeries.setSelection(safePos)
            gridSeries.setItemChecked(safePos, true)
            seriesAdapter.setFocusedPosition(safePos)
        } catch (_: Exception) {}
        refreshSeriesGridFocus(oldPos, safePos)
    }

    /**
     * Only visible rows exist as children, so a row's position is firstVisible plus the child
     * index. Any failure falls back to a full adapter redraw.
     */
    private fun refreshCategoryFocusRows() {
        try {
            val firstVisible = listCategorias.firstVisiblePosition
            // While the list has focus the remote's row is highlighted. Otherwise the category
            // shown in the grid is highlighted.
            val selectedPos = listCategorias.selectedItemPosition.let { if (it >= 0) it else ultimaCategoria }
            val activePos = if (listCategorias.hasFocus()) selectedPos else ultimaCategoria

            for (i in 0 until listCategorias.childCount) {
                val row = listCategorias.getChildAt(i) ?: continue
                val pos = firstVisible + i
                val selected = pos == activePos

                row.background = buildCategoryBackground(selected)
                row.isSelected = selected
                row.isActivated = selected
                row.scaleX = 1f
                row.scaleY = 1f

                row.findViewById<TextView>(R.id.textItem)?.isSelected = selected
            }
        } catch (_: Exception) {
            try { categoriasAdapter.notifyDataSetChanged() } catch (_: Exception) {}
        }
    }

    /**
     * While scrolling, the position is stored for later. Otherwise every visible cell is reset and
     * only the target gets the border, raised elevation and a selected title.
     */
    private fun refreshSeriesGridFocus(oldPos: Int, newPos: Int) {
        if (seriesGridScrolling) {
            seriesPendingFocusPosition = newPos
            return
        }

        try {
            val count = seriesAdapter.count
            var safeNewPos = when {
                newPos < 0 -> -1
                // The border is drawn only while the grid has focus, so leaving the grid clears
                // it.
                gridSeries.hasFocus() || currentFocus == gridSeries -> if (newPos in 0 until count) newPos else -1
                else -> -1
            }

            try { seriesAdapter.setFocusedPosition(safeNewPos) } catch (_: Exception) {}

            val firstVisible = gridSeries.firstVisiblePosition

            for (i in 0 until gridSeries.childCount) {
                val cell = gridSeries.getChildAt(i) ?: continue
                val pos = firstVisible + i
                val selected = pos == safeNewPos

                val poster = cell.findViewById<FrameLayout>(R.id.framePoster)
                val cellFrame = cell as? FrameLayout
                cellFrame?.foreground = null

                cell.isSelected = selected
                cell.isActivated = selected
                poster?.isSelected = selected
                poster?.isActivated = selected

                cell.findViewById<TextView>(R.id.txtTitle)?.isSelected = selected

                cell.animate().cancel()
                cell.scaleX = 1f
                cell.scaleY = 1f

                // Borda de foco apenas no pôster selecionado.
                poster?.foreground =
                    if (selected) {
                        // A 4 dp white rounded stroke is drawn as the poster's foreground, on top
                        // of the image.
                        GradientDrawable().apply {
                            cornerRadius = tvGridDp(20).toFloat()
                            setColor(Color.TRANSPARENT)
                            setStroke(tvGridDp(4), Color.WHITE)
                        }
                    } else null

                cell.elevation = if (selected) tvGridDp(8).toFloat() else 0f
                cell.translationZ = if (selected) tvGridDp(8).toFloat() else 0f
            }

            // A cleared highlight (−1) keeps the previous last position, so returning focus
            // restores the same cell.
            lastGridFocusPosition = if (safeNewPos >= 0) safeNewPos else lastGridFocusPosition
        } catch (_: Exception) {
            try { gridSeries.invalidateViews() } catch (_: Exception) {}
        }
    }

    /**
     * Resets any earlier press first. The runnable checks that its position is still the active
     * one before removing the entry.
     */
    private fun iniciarLongPress(pos: Int) {
        cancelarLongPress()
        longPressActivePos = pos
        longPressStartedAt = SystemClock.elapsedRealtime()
        longPressTriggered = false
        longPressRunnable = Runnable {
            if (longPressActivePos != pos) return@Runnable
            removerDeContinuarAssistindo(pos)
        }
        // 3s mantendo ENTER remove o item de Continuar assistindo.
        longPressHandler.postDelayed(longPressRunnable!!, 3000L)
        setHint("Segure 3s para remover")
    }

    /**
     * Decides what the release means. Released before 3 s: open the series. Removal already ran,
     * or held 3 s or longer without removal: nothing opens, and clicks are ignored for 800 ms.
     */
    private fun finalizarLongPress(pos: Int) {
        val elapsed = SystemClock.elapsedRealtime() - longPressStartedAt
        longPressHandler.removeCallbacksAndMessages(null)
        longPressRunnable = null

        val cat = categoriasLista.getOrNull(ultimaCategoria).orEmpty()
        if (cat != "Continuar assistindo") {
            cancelarLongPress()
            return
        }

        // Set by removerDeContinuarAssistindo when the 3 s runnable ran. The release only
        // suppresses the click that follows it.
        if (longPressTriggered) {
            suppressNextClickUntil = SystemClock.elapsedRealtime() + 800
            cancelarLongPress()
            return
        }

        if (elapsed < 3000L) {
            cancelarLongPress()
            abrirEpisodios(pos)
        } else {
            suppressNextClickUntil = SystemClock.elapsedRealtime() + 800
            cancelarLongPress()
        }
    }

    /**
     * Resets all long-press state and clears the removal hint, unless a search hint is showing.
     */
    private fun cancelarLongPress() {
        longPressHandler.removeCallbacksAndMessages(null)
        longPressRunnable = null
        longPressActivePos = -1
        longPressStartedAt = 0L
        longPressTriggered = false
        if (!emBusca) setHint("")
    }

    /**
     * Builds the key on the main thread before the background call, since the list can be replaced
     * while the call runs. Clicks are ignored for 1200 ms.
     */
    private fun removerDeContinuarAssistindo(pos: Int) {
        if (pos !in seriesListaPage.indices) {
            cancelarLongPress()
            return
        }

        val key = makeSeriesKey(seriesListaPage[pos])
        longPressTriggered = true
        suppressNextClickUntil = SystemClock.elapsedRealtime() + 1200

        // On the reply, reloads the list only if continue-watching is still the shown category, so
        // the removed entry disappears.
        ioExecutor.execute {
            val removed = try { repo.removeContinueWatching("series", key); true } catch (_: Exception) { false }
            handler.post {
                Toast.makeText(this, if (removed) "Removido de Continuar assistindo" else "Não foi possível remover de Continuar assistindo", Toast.LENGTH_SHORT).show()
                val cat = categoriasLista.getOrNull(ultimaCategoria).orEmpty()
                if (cat == "Continuar assistindo") {
                    selecionarCategoria(ultimaCategoria, true)
                }
                cancelarLongPress()
            }
        }
    }

    // ================= CARREGAMENTO: CATEGORIAS DO DB =================
    private fun carregarCategoriasDoDb() {
        // Incrementing the shared token also marks any category or search page still in flight as
        // stale.
        val token = loadToken.incrementAndGet()
        setHint("Carregando catálogo...")

        ioExecutor.execute {
            // Categorias do Xtream que existem na base local vêm primeiro, depois as demais da base local.
            val xtreamCats = try { repo.listSeriesCategoriesFromXtream() } catch (_: Exception) { emptyList() }
            val smartFallbackCats = try { repo.listSeriesCategoriesSmart() } catch (_: Exception) { emptyList() }

            // When the first repository list is not empty, its names that also appear in the
            // second list (matched by normKey) come first, in its order and spelled as in the
            // second list. Names found only in the first list are dropped. The remaining names of
            // the second list follow.
            val xtreamDisplay = LinkedHashMap<String, String>()
            if (xtreamCats.isNotEmpty()) {
                val smartByKey = LinkedHashMap<String, String>()
                smartFallbackCats.forEach { cat ->
                    val clean = cat.trim()
                    if (clean.isNotBlank()) smartByKey[normKey(clean)] = clean
                }

                // Example: first ["DRAMA","Ação"], second ["Ação","Comédia","Drama"] gives [Drama,
                // Ação, Comédia].
                xtreamCats.forEach { cat ->
                    val clean = cat.trim()
                    if (clean.isBlank()) return@forEach
                    val key = normKey(clean)
                    val display = smartByKey[key] ?: return@forEach
                    xtreamDisplay.putIfAbsent(normKey(display), display)
                }

                smartFallbackCats.forEach { cat ->
                    val clean = cat.trim()
                    if (clean.isNotBlank()) xtreamDisplay.putIfAbsent(normKey(clean), clean)
                }
            } else {
                smartFallbackCats.forEach { cat ->
                    val clean = cat.trim()
                    if (clean.isNotBlank()) xtreamDisplay.putIfAbsent(normKey(clean), clean)
                }
            }

            // Keeps categories allowed by ContentAccessManager, and drops adult categories while
            // adult content is disabled.
            val distinct = xtreamDisplay.values
                .filter { ContentAccessManager.isSeriesCategoryAllowed(this, it) }
                .filter { AdultContentManager.isEnabled(this) || !AdultContentManager.isAdultCategory(it) }

            handler.post {
                // A newer catalog or page load started meanwhile, so this result is dropped.
                if (token != loadToken.get()) return@post

                categoriasLista.clear()
                // Categorias fixas primeiro, depois as categorias carregadas.
                categoriasLista.add("Todos")
                categoriasLista.add("Continuar assistindo")
                categoriasLista.add("⭐ Favoritos")

                categoriasLista.addAll(distinct)

                // Atualiza cache local da UI
                categoryCountMap.clear()
                categoryCountReady.clear()
                synchronized(categoryCache) { categoryCache.clear() }

                categoriasAdapter.notifyDataSetChanged()

                ultimaCategoria = 0
                currentSelectedCategory = categoriasLista.getOrNull(0).orEmpty()
                listCategorias.setSelection(0)
                selecionarCategoria(0, true)
                listCategorias.requestFocus()

                // Counts run one after another on a single worker task, and each count redraws the
                // list as it arrives.
                preloadCategoryCounts(categoriasLista)
            }
        }
    }

    /**
     * Counts each category that shows a count and is not yet ready. A failed count is stored as 0.
     */
    private fun preloadCategoryCounts(cats: List<String>) {
        ioExecutor.execute {
            for (c in cats) {
                if (!shouldShowCategoryCount(c)) continue
                if (categoryCountReady[c] == true) continue
                val count = try {
                    when (c) {
                        "Todos" -> repo.countSeries()
                        "Adultos +18" -> repo.searchSeries("adult").size
                        else -> repo.countSeriesByCategory(c)
                    }
                } catch (_: Exception) { 0 }

                setCategoryCount(c, count)
                putCategoryCache(c, CategoryPayload(count))
                handler.post { categoriasAdapter.notifyDataSetChanged() }
            }
        }
    }

    // ================= PAGINAÇÃO DB: CARGA INICIAL =================
    private fun loadCategoryFirstPage(cat: String) {
        // Records the category before the lock check, so the locked branch still leaves it as
        // current.
        currentSelectedCategory = cat
        currentDbCategory = cat
        currentSearchQuery = ""
        isDbSearchMode = false

        // A locked category clears the grid and shows the lock hint without querying the
        // repository.
        if (isCategoryBlockedSeries(cat)) {
            resetSeriesPaging()
            seriesAdapter.setContinueWatchingMode(false)
            seriesAdapter.setItems(emptyList())
            setHint("🔒 Conteúdo bloqueado (aperte OK para liberar)")
            return
        }

        // Marks older loads stale. Appends read this token, so a pending append for the previous
        // category is dropped too.
        val token = loadToken.incrementAndGet()
        lastLoadedCategory = cat
        resetSeriesPaging()
        isInitialLoading = true
        seriesAdapter.setContinueWatchingMode(false)
        seriesAdapter.setItems(emptyList())
        updateGridStatus()

        ioExecutor.execute {
            // A cached count skips the count query. Otherwise the count depends on the category
            // kind, and the fixed lists are counted by fetching them whole.
            val cached = synchronized(categoryCache) { categoryCache[cat] }
            val totalFromCache = cached?.count

            val total = try {
                totalFromCache ?: when (cat) {
                    "Todos" -> repo.countSeries()
                    "Adultos +18" -> repo.searchSeries("adult").size
                    "Continuar assistindo" -> repo.listContinueWatchingSeries().size
                    "⭐ Favoritos" -> repo.listFavoriteSeries().size
                    else -> repo.countSeriesByCategory(cat)
                }
            } catch (_: Exception) { 0 }

            val first = try {
                when (cat) {
                    "Todos" -> repo.listAllSeriesPaged(0, pageSizeSeries)
                    "Adultos +18" -> repo.searchSeries("adult").take(pageSizeSeries)
                    "Continuar assistindo" -> repo.listContinueWatchingSeries().take(pageSizeSeries)
                    "⭐ Favoritos" -> repo.listFavoriteSeries().take(pageSizeSeries)
                    else -> repo.listSeriesByCategoryPaged(cat, 0, pageSizeSeries)
                }
            } catch (_: Exception) { emptyList() }
            val firstFiltered = ContentAccessManager.filterSeries(this, first).let { filterAdultSeriesForCategory(it, cat) }
            // When access or adult filtering drops any item from a first page that holds the whole
            // category, the total becomes the kept count. A full page keeps the database total,
            // which bounds the paging by rows. Example: total 30, 30 fetched and 28 kept gives 28;
            // total 300, 40 fetched and 38 kept keeps 300, so scrolling loads the next pages.
            val totalAdjusted = if (first.size == firstFiltered.size || first.size >= pageSizeSeries) total else firstFiltered.size
            // The cache keeps the repository total, not the adjusted one, so the list badge shows
            // rows before filtering.
            if (shouldShowCategoryCount(cat)) {
                setCategoryCount(cat, total)
                putCategoryCache(cat, CategoryPayload(total))
            }

            handler.post {
                if (token != loadToken.get()) return@post
                // Moving focus in the list changes currentSelectedCategory, so a page that arrives
                // after the remote has moved to another row is dropped even though the token still
                // matches.
                if (cat != currentSelectedCategory) return@post

                refreshCategoryFocusRows()
                resetSeriesPaging()
                totalItemsCurrentCategory = totalAdjusted

                seriesListaPage.addAll(firstFiltered)
                // The repository pages by raw rows, so the offset counts the rows fetched, kept or filtered out.
                currentLoadedOffset = first.size
                // Example: total 30 and 30 rows fetched gives true, so scrolling does not request
                // more.
                reachedEndOfPages = currentLoadedOffset >= totalItemsCurrentCategory
                isInitialLoading = false

                seriesListaAll = firstFiltered
                seriesAdapter.setContinueWatchingMode(currentSelectedCategory == "Continuar assistindo")
                seriesAdapter.setItems(seriesListaPage)
                updateGridStatus()

                // After layout, selects the first cell, preloads the visible posters and moves
                // focus in when requested. An empty result returns focus to the list.
                if (seriesListaPage.isNotEmpty()) {
                    gridSeries.post {
                        try {
                            gridSeries.setSelection(0)
                            val firstVisible = gridSeries.firstVisiblePosition.coerceAtLeast(0)
                            val lastVisible = (firstVisible + gridSeries.childCount - 1).coerceAtLeast(0)
                            seriesAdapter.preloadVisibleWindow(firstVisible, lastVisible)
                            if (moveFocusToGridAfterLoad || gridSeries.hasFocus()) gridSeries.requestFocus()
                        } catch (_: Exception) {
                        } finally {
                            moveFocusToGridAfterLoad = false
                        }
                    }
                } else {
                    moveFocusToGridAfterLoad = false
                    focusSelectedCategory()
                }

                // Counts the next category in the list ahead of time.
                preloadNextCategories(cat)
            }
        }
    }

    private fun appendNextCategoryPage() {
        // Returns without work during another append, after the end, in search mode, or with no
        // category.
        if (isAppendingPage || reachedEndOfPages || isDbSearchMode || currentDbCategory.isBlank()) return
        val cat = currentDbCategory
        // Read but not incremented: a new load changes the token, and this page is then discarded.
        val token = loadToken.get()
        val beforeOffset = currentLoadedOffset

        isAppendingPage = true
        ioExecutor.execute {
            val newItemsRaw = try {
                // The fixed lists have no row paging here, so each append fetches the whole list
                // and slices from the current offset.
                when (cat) {
                    "⭐ Favoritos" -> repo.listFavoriteSeries().drop(beforeOffset).take(pageSizeSeries)
                    "Adultos +18" -> repo.searchSeries("adult").drop(beforeOffset).take(pageSizeSeries)
                    "Continuar assistindo" -> repo.listContinueWatchingSeries().drop(beforeOffset).take(pageSizeSeries)
                    "Todos" -> repo.listAllSeriesPaged(beforeOffset, pageSizeSeries)
                    else -> repo.listSeriesByCategoryPaged(cat, beforeOffset, pageSizeSeries)
                }
            } catch (_: Exception) { emptyList() }
            val newItems = ContentAccessManager.filterSeries(this, newItemsRaw).let { filterAdultSeriesForCategory(it, cat) }

            handler.post {
                try {
                    if (token != loadToken.get()) return@post
                    if (cat != currentSelectedCategory) return@post

                    if (newItems.isEmpty()) {
                        reachedEndOfPages = true
                        updateGridStatus()
                        return@post
                    }

                    seriesListaPage.addAll(newItems)
                    // Advances by the raw row count, matching the repository's row offsets.
                    currentLoadedOffset += newItemsRaw.size
                    reachedEndOfPages = currentLoadedOffset >= totalItemsCurrentCategory
                    seriesListaAll = seriesListaPage.toList()

                    // Acrescenta os itens ao adapter sem recriar a grade.
                    seriesAdapter.setContinueWatchingMode(currentSelectedCategory == "Continuar assistindo")
                    seriesAdapter.addItems(newItems)
                    updateGridStatus()
                } finally {
                    // Released even when the result is stale or empty, so paging can resume.
                    isAppendingPage = false
                }
            }
        }
    }

    private fun loadSearchFirstPage(query: String) {
        // Queries shorter than 2 characters after trimming start nothing.
        val q = query.trim()
        if (q.length < 2) return

        val token = loadToken.incrementAndGet()
        // The "__BUSCA__" marker is not a category name, so category callbacks drop their results
        // while a search is shown.
        currentSelectedCategory = "__BUSCA__$q"
        currentSearchQuery = q
        isDbSearchMode = true
        // Taken before the reset below clears the items that the grid shows.
        val shown = seriesListaPage.toList()
        resetSeriesPaging()
        isInitialLoading = true
        seriesAdapter.setContinueWatchingMode(false)
        seriesAdapter.setItems(emptyList())
        setHint("Buscando...")

        ioExecutor.execute {
            val visibleCat = categoriasLista.getOrNull(ultimaCategoria).orEmpty()

            // Com a categoria atual já em memória, busca só nela; senão busca no banco.
            val total: Int
            val first: List<SeriesItem>
            // The database search pages by rows, so the next page starts after the rows fetched, kept or filtered out.
            var fetched = 0
            if (lastLoadedCategory == visibleCat && shown.isNotEmpty()) {
                val searchedInCat = searchSeriesInMemory(shown, q)
                total = searchedInCat.size
                first = searchedInCat.take(pageSizeSeries)
                fetched = first.size
            } else {
                total = try { repo.countSearchSeries(q) } catch (_: Exception) { 0 }
                first = try {
                    ContentAccessManager.filterSeries(this, repo.searchSeriesPaged(q, 0, pageSizeSeries).also { fetched = it.size }).let { filterAdultSeriesForCategory(it, "Todos") }
                } catch (_: Exception) { emptyList() }
            }

            handler.post {
                if (token != loadToken.get()) return@post
                // Dropped if a newer load began or a different query is now shown.
                if (currentSelectedCategory != "__BUSCA__$q") return@post

                totalItemsCurrentCategory = total
                seriesListaPage.clear()
                seriesListaPage.addAll(first)
                currentLoadedOffset = fetched
                reachedEndOfPages = currentLoadedOffset >= totalItemsCurrentCategory
                isInitialLoading = false

                seriesListaAll = first
                seriesAdapter.setContinueWatchingMode(currentSelectedCategory == "Continuar assistindo")
                seriesAdapter.setItems(seriesListaPage)

                // Example: 40 shown of 120 gives "Resultados: 40/120". At the end it shows only
                // the total.
                setHint(when {
                    totalItemsCurrentCategory <= 0 -> "Resultados: 0"
                    reachedEndOfPages -> "Resultados: $totalItemsCurrentCategory"
                    else -> "Resultados: ${seriesListaPage.size}/$totalItemsCurrentCategory"
                })

                if (seriesListaPage.isNotEmpty()) {
                    gridSeries.post {
                        try {
                            gridSeries.setSelection(0)
                            val firstVisible = gridSeries.firstVisiblePosition.coerceAtLeast(0)
                            val lastVisible = (firstVisible + gridSeries.childCount - 1).coerceAtLeast(0)
                            seriesAdapter.preloadVisibleWindow(firstVisible, lastVisible)
                        } catch (_: Exception) {}
                    }
                }
            }
        }
    }

    private fun appendNextSearchPage() {
        // Runs only in search mode with a query, when no append is running and the end has not
        // been reached.
        if (isAppendingPage || reachedEndOfPages || !isDbSearchMode || currentSearchQuery.isBlank()) return
        val q = currentSearchQuery
        val token = loadToken.get()
        val beforeOffset = currentLoadedOffset

        isAppendingPage = true
        ioExecutor.execute {
            var fetched = 0
            val newItems = try {
                ContentAccessManager.filterSeries(this, repo.searchSeriesPaged(q, beforeOffset, pageSizeSeries).also { fetched = it.size }).let { filterAdultSeriesForCategory(it, "Todos") }
            } catch (_: Exception) { emptyList() }

            handler.post {
                try {
                    if (token != loadToken.get()) return@post
                    if (currentSelectedCategory != "__BUSCA__$q") return@post

                    if (newItems.isEmpty()) {
                        reachedEndOfPages = true
                        setHint("Resultados: ${seriesListaPage.size}")
                        return@post
                    }

                    seriesListaPage.addAll(newItems)
                    currentLoadedOffset += fetched

                    reachedEndOfPages = currentLoadedOffset >= totalItemsCurrentCategory

                    seriesListaAll = seriesListaPage.toList()
                    seriesAdapter.setContinueWatchingMode(currentSelectedCategory == "Continuar assistindo")
                    seriesAdapter.addItems(newItems)

                    setHint(if (reachedEndOfPages) "Resultados: $totalItemsCurrentCategory"
                    else "Resultados: ${seriesListaPage.size}/$totalItemsCurrentCategory")
                } finally {
                    isAppendingPage = false
                }
            }
        }
    }

    /**
     * Example: 80 items loaded gives threshold 68, so a last visible index of 70 requests the next
     * page.
     */
    private fun maybeLoadMoreByScroll(lastVisibleItem: Int) {
        if (isAppendingPage || reachedEndOfPages || seriesListaPage.isEmpty()) return
        val threshold = (seriesListaPage.size - loadMoreThresholdSeries).coerceAtLeast(0)
        if (lastVisibleItem >= threshold) {
            if (isDbSearchMode) appendNextSearchPage() else appendNextCategoryPage()
        }
    }

    /**
     * Leaves search mode, records the row and redraws the highlight before loading.
     */
    internal fun selecionarCategoria(pos: Int, @Suppress("UNUSED_PARAMETER") forceReload: Boolean) {
        if (pos !in categoriasLista.indices) return
        ultimaCategoria = pos
        lastCategoryFocusPosition = pos
        emBusca = false
        setHint("")
        val cat = categoriasLista[pos]
        currentSelectedCategory = cat
        refreshCategoryFocusRows()

        // The lock branch is also checked inside loadCategoryFirstPage, so either entry shows the
        // same locked state.
        if (isCategoryBlockedSeries(cat)) {
            resetSeriesPaging()
            seriesAdapter.setContinueWatchingMode(false)
            seriesAdapter.setItems(emptyList())
            setHint("🔒 Conteúdo bloqueado (aperte OK para liberar)")
            return
        }

        loadCategoryFirstPage(cat)
    }

    private fun focusFirstSeriesOrCategory() {
        // The 30 ms delay lets a same-loop selection settle before focus moves.
        handler.postDelayed({
            try {
                if (seriesListaPage.isNotEmpty()) {
                    gridSeries.setSelection(0)
                    gridSeries.requestFocus()
                } else {
                    focusSelectedCategory()
                }
            } catch (_: Exception) { focusSelectedCategory() }
        }, 30)
    }

    private fun focusSelectedCategory() {
        // Clamps the index to the list. An empty list skips the selection and only requests focus.
        handler.post {
            try {
                val pos = ultimaCategoria.coerceIn(0, (categoriasLista.size - 1).coerceAtLeast(0))
                if (categoriasLista.isNotEmpty()) listCategorias.setSelection(pos)
                listCategorias.requestFocus()
            } catch (_: Exception) { try { listCategorias.requestFocus() } catch (_: Exception) {} }
        }
    }

    /**
     * Counts only the category after currentCat. It skips cached, already running, fixed-list and
     * locked categories.
     */
    private fun preloadNextCategories(currentCat: String) {
        val idx = categoriasLista.indexOf(currentCat)
        if (idx == -1) return
        val nextIdx = idx + 1
        if (nextIdx >= categoriasLista.size) return

        val cat = categoriasLista[nextIdx]
        val cached = synchronized(categoryCache) { categoryCache.containsKey(cat) }
        if (cached) return
        if (categoryPreloading.contains(cat)) return
        if (!shouldShowCategoryCount(cat)) return
        if (isCategoryBlockedSeries(cat)) return

        categoryPreloading.add(cat)
        ioExecutor.execute {
            try {
                val count = when (cat) {
                    "Adultos +18" -> repo.searchSeries("adult").size
                    else -> repo.countSeriesByCategory(cat)
                }
                setCategoryCount(cat, count)
                putCategoryCache(cat, CategoryPayload(count))

                handler.post { categoriasAdapter.notifyDataSetChanged() }
            } catch (_: Exception) {
            } finally {
                categoryPreloading.remove(cat)
            }
        }
    }

    /**
     * Entry point that can be called from outside this class. Exceptions from opening are
     * swallowed.
     */
    fun openSeriesFromAdapterPosition(pos: Int) {
        try {
            abrirEpisodios(pos)
        } catch (_: Exception) {}
    }

    private fun abrirEpisodios(pos: Int) {
        // A locked category opens the PIN dialog instead of the series.
        val cat = categoriasLista.getOrNull(ultimaCategoria).orEmpty()
        if (isCategoryBlockedSeries(cat)) {
            pedirPin(cat, SeriesLastCategoryAction(this))
            return
        }

        // Out-of-range positions do nothing, which covers an empty grid.
        if (pos !in seriesListaPage.indices) return
        val item = seriesListaPage[pos]

        val i = Intent(this, SeriesDetailsActivity::class.java)
        i.putExtra("serie", item.nome)
        i.putExtra("poster", item.logo)
        i.putExtra("category", item.category)
        i.putExtra("series_id", item.seriesId)

        // Passa a nota apenas quando positiva.
        val r = item.tmdb_rating ?: 0f
        // A null rating counts as 0, so no rating extra is sent.
        if (r > 0f) i.putExtra("rating", r)

        startActivity(i)
    }

    // ================= UTILIDADES =================
    private fun aplicarBusca(query: String) {
        // A locked category shows the lock hint and runs no search.
        val q = query.trim()
        val cat = categoriasLista.getOrNull(ultimaCategoria).orEmpty()
        if (isCategoryBlockedSeries(cat)) {
            setHint("🔒 Conteúdo bloqueado (aperte OK para liberar)")
            return
        }
        // Dropping below 2 characters after a search returns to the current category.
        if (q.length < 2) {
            if (emBusca) {
                emBusca = false
                setHint("")
                if (ultimaCategoria >= 0) selecionarCategoria(ultimaCategoria, false)
            }
            return
        }
        emBusca = true
        loadSearchFirstPage(q)
    }

    private fun limparBuscaSeNecessario() {
        // setText("") still fires the watcher, which schedules aplicarBusca(""). With emBusca
        // cleared, that call does not reload the category.
        if (inputBuscar.text.isNotEmpty()) {
            buscaHandler.removeCallbacksAndMessages(null)
            inputBuscar.setText("")
            ultimaQuery = ""
            emBusca = false
            setHint("")
        }
    }

    private fun agendarCarregamentoCategoria(pos: Int) {
        // Debounces a category load by 20 ms and loads only if, by then, that position still holds
        // the same name and it is still the current category.
        val cat = categoriasLista.getOrNull(pos) ?: return
        categoriaHoverHandler.removeCallbacksAndMessages(null)
        pendingCategoria = cat
        pendingCategoriaPos = pos
        currentSelectedCategory = cat
        // Reads the pending fields rather than captured values, so the checks use whatever a later
        // call stored.
        categoriaHoverRunnable = Runnable {
            val pendingCat = pendingCategoria
            val pendingPos = pendingCategoriaPos
            if (pendingPos !in categoriasLista.indices) return@Runnable
            if (categoriasLista[pendingPos] != pendingCat) return@Runnable
            if (currentSelectedCategory != pendingCat) return@Runnable
            if (isCategoryBlockedSeries(pendingCat)) {
                resetSeriesPaging()
                seriesAdapter.setContinueWatchingMode(false)
                seriesAdapter.setItems(emptyList())
                setHint("🔒 Conteúdo bloqueado (aperte OK para liberar)")
                return@Runnable
            }
            selecionarCategoria(pendingPos, false)
        }
        categoriaHoverHandler.postDelayed(categoriaHoverRunnable!!, 20L)
    }

    override fun onBackPressed() {
        // Voltar: do grid vai para as categorias; fora dele, volta para a home.
        cancelarLongPress()
        // From the grid, Back moves to the category list. Elsewhere it goes home.
        if (gridSeries.hasFocus()) {
            listCategorias.requestFocus()
        } else {
            NavigationHomeHelper.goHome(this)
        }
    }

    /**
     * Lazy because it needs the activity, and it is first read when onCreate loads the background.
     */
    private val glideOptsBg: RequestOptions by lazy {
        VxImageLoader.requestOptions(
            this,
            placeholder = R.drawable.bg_poster_placeholder,
            error = R.drawable.bg_poster_placeholder,
            fallback = R.drawable.bg_poster_placeholder,
            kind = VxImageLoader.ImageKind.BACKGROUND
        )
    }

    private val glideOptsLogo: RequestOptions by lazy {
        VxImageLoader.requestOptions(
            this,
            placeholder = R.drawable.bg_poster_placeholder,
            error = R.drawable.bg_poster_placeholder,
            fallback = R.drawable.bg_poster_placeholder,
            kind = VxImageLoader.ImageKind.LOGO
        )
    }

    override fun onResume() {
        // Checks whether adult content was switched since the last resume, then always locks the
        // unlocked categories again.
        super.onResume()

        // Se alternou o NSFW nas configurações, recarrega.
        val enabled = isAdultContentEnabled()
        // Example: false on the last resume and true now means changed, and the catalog reloads
        // with adult categories included.
        val changed = adultEnabledSeen != null && adultEnabledSeen != enabled
        adultEnabledSeen = enabled
        RemoteMessageManager.checkAndShow(this)
        ContentAccessManager.warm(this)

        // Returning from details therefore locks adult categories again. If the shown category
        // becomes locked, the grid is cleared.
        unlockedCats.clear()
        try { categoriasAdapter.notifyDataSetChanged() } catch (_: Exception) {}

        if (changed) {
            carregarCategoriasDoDb()
        } else {
            val cat = categoriasLista.getOrNull(ultimaCategoria).orEmpty()
            if (isCategoryBlockedSeries(cat)) {
                resetSeriesPaging()
                seriesAdapter.setContinueWatchingMode(false)
                seriesAdapter.setItems(emptyList())
                setHint("🔒 Conteúdo bloqueado (aperte OK para liberar)")
            }
        }
    }

    override fun onPause() {
        // Clearing here as well as on resume keeps unlocks from lasting past the screen being
        // left.
        super.onPause()
        unlockedCats.clear()
        try { categoriasAdapter.notifyDataSetChanged() } catch (_: Exception) {}
    }

    fun onAccessRulesChanged() {
        // Loads the access rules now, then reloads the catalog 350 ms later with all counts
        // cleared, so they are recounted under the new rules.
        try { ContentAccessManager.ensureLoaded(this) } catch (_: Throwable) {}
        handler.postDelayed({
            try {
                categoryCountMap.clear()
                categoryCountReady.clear()
                synchronized(categoryCache) { categoryCache.clear() }
                carregarCategoriasDoDb()
            } catch (_: Throwable) {}
        }, 350)
    }

    override fun onDestroy() {
        // Stops every handler chain before shutdownNow interrupts the workers and the adapter is
        // cleared and shut down.
        try { clockHandler.removeCallbacksAndMessages(null) } catch (_: Exception) {}
        try { buscaHandler.removeCallbacksAndMessages(null) } catch (_: Exception) {}
        try { handler.removeCallbacksAndMessages(null) } catch (_: Exception) {}
        try { categoriaHoverHandler.removeCallbacksAndMessages(null) } catch (_: Exception) {}
        try { longPressHandler.removeCallbacksAndMessages(null) } catch (_: Exception) {}
        longPressRunnable = null
        categoriaHoverRunnable = null
        try { ioExecutor.shutdownNow() } catch (_: Exception) {}

        synchronized(categoryCache) { categoryCache.clear() }
        categoryPreloading.clear()
        categoryCountReady.clear()
        try { seriesAdapter.clearAll(); seriesAdapter.shutdown() } catch (_: Exception) {}
        super.onDestroy()
    }

    /**
     * Returns null instead of throwing, for views a layout may not contain.
     */
    private fun <T : View> findViewByIdOrNull(id: Int): T? {
        return try { findViewById<T>(id) } catch (_: Exception) { null }
    }

    // ================= ADAPTERS =================
    inner class CategoriasAdapter : BaseAdapter() {
        override fun getCount(): Int = categoriasLista.size
        override fun getItem(position: Int): String = categoriasLista[position]
        override fun getItemId(position: Int): Long = position.toLong()

        /**
         * Rows are made unfocusable, so the ListView itself keeps focus. The highlight and marquee
         * follow ultimaCategoria, and counts read categoryCountMap.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val v = convertView ?: layoutInflater.inflate(R.layout.item_list_tv, parent, false)

            val txtItem = v.findViewById<TextView?>(R.id.textItem)
                ?: (v as? TextView)
            val txtCount = v.findViewById<TextView?>(R.id.textCount)

            val cat = categoriasLista.getOrNull(position) ?: ""
            val displayCat = categoryDisplayName(cat)

            txtItem?.text = displayCat
            txtItem?.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 15f)
            txtItem?.isSingleLine = true
            txtItem?.maxLines = 1
            txtItem?.ellipsize = TextUtils.TruncateAt.MARQUEE
            txtItem?.marqueeRepeatLimit = -1
            txtItem?.isSelected = v.hasFocus()
            txtItem?.setHorizontallyScrolling(true)

            // Hidden for the favorites and continue-watching lists. Elsewhere it shows 0 until the
            // count arrives.
            if (shouldShowCategoryCount(cat)) {
                txtCount?.visibility = View.VISIBLE
                txtCount?.text = (categoryCountMap[cat] ?: 0).toString()
                txtCount?.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 12f)
            } else {
                txtCount?.text = ""
                txtCount?.visibility = View.GONE
            }

            v.isFocusable = false
            v.isFocusableInTouchMode = false
            v.isClickable = false
            v.isLongClickable = false

            // The active row is the category in the grid, matching refreshCategoryFocusRows when
            // the list is not focused.
            val isActive = position == ultimaCategoria
            v.background = buildCategoryBackground(isActive)
            txtItem?.isSelected = isActive

            return v
        }
    }
}
