/*
 * Runs a TV movie browser: a category list on the left and a four-column poster grid that fills
 * page by page from IPTVRepo queries run on a two-thread pool, with results posted back to the
 * main thread. A category is chosen by click, OK, DPAD right or the first load of the list. Each
 * choice goes through selecionarCategoria into loadCategoryFirstPage. Scrolling near the end calls
 * maybeLoadMoreByScroll, which appends the next category or search page. The loadToken counter and
 * currentSelectedCategory let each background result check, on the main thread, that it still
 * belongs to the newest load before it touches the paging fields. Adult categories stay locked
 * until a PIN dialog adds them to unlockedCats, which every pause and resume empties.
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
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import java.text.Normalizer
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class MoviesActivity : LocalizedActivity() {

    private lateinit var prefs: SharedPreferences
    /**
     * Every catalog, count, favorite and continue-watching query in this screen goes through this
     * repository, and always from ioExecutor threads, never from the main thread.
     */
    private lateinit var repo: IPTVRepo

    private val BASE_URL = VxEndpointRuntime.BASE

    private lateinit var listCategorias: ListView
    private lateinit var gridFilmes: GridView
    private lateinit var categoriasAdapter: CategoriasAdapter
    private lateinit var filmesAdapter: MoviePosterAdapter
    private lateinit var inputBuscar: EditText
    private lateinit var txtBuscarHint: TextView

    private lateinit var txtHoraSaudacao: TextView
    private lateinit var btnUpdateHome: ImageButton
    private lateinit var btnConfigHome: ImageButton
    private lateinit var btnAgendarDescanso: ImageButton

    private lateinit var btnSerie: ImageButton
    private lateinit var btnFilme: ImageButton
    private lateinit var btnTV: ImageButton

    /**
     * Stays null until the first onResume, so that first resume never counts as a change; later
     * resumes compare against it and rebuild the category list when the adult setting was toggled
     * elsewhere.
     */
    private var adultEnabledSeen: Boolean? = null

    /**
     * All five handlers post to the main looper. They are kept apart so that
     * removeCallbacksAndMessages(null) on one, used for debouncing search, hover loads and the
     * long-press timer, cancels only that kind of pending work.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val buscaHandler = Handler(Looper.getMainLooper())
    private val clockHandler = Handler(Looper.getMainLooper())
    private val categoriaHoverHandler = Handler(Looper.getMainLooper())
    private var categoriaHoverRunnable: Runnable? = null
    private val longPressHandler = Handler(Looper.getMainLooper())
    private var longPressRunnable: Runnable? = null
    /**
     * -1 when no OK hold is running; the delayed removal runnable compares it with its own
     * position, so a runnable left from an earlier hold does nothing.
     */
    private var longPressActivePos: Int = -1
    private var longPressStartedAt: Long = 0L
    /**
     * Set by removerDeContinuarAssistindo when the 3-second timer fires; finalizarLongPress reads
     * it on key release to tell a finished removal from a short press.
     */
    private var longPressTriggered: Boolean = false
    /**
     * True while the grid is flinging or being touched; focus redraws asked for meanwhile are
     * parked in moviePendingFocusPosition and applied when the scroll state returns to idle.
     */
    private var movieGridScrolling: Boolean = false
    private var moviePendingFocusPosition: Int = -1
    /**
     * Set when DPAD right or OK on the category list should hand focus to the grid once the page
     * arrives; every first-page load clears it again, whether or not it had items.
     */
    private var moveFocusToGridAfterLoad: Boolean = false

    private val categoriasLista = ArrayList<String>()
    /**
     * Concurrent maps because the counts are written from executor threads while CategoriasAdapter
     * reads them on the main thread; categoryCountReady marks the names that preloadCategoryCounts
     * may skip.
     */
    private val categoryCountMap = ConcurrentHashMap<String, Int>()
    private val categoryCountReady = ConcurrentHashMap<String, Boolean>()
    /**
     * Names whose count fetch from preloadNextCategories is in flight, so that a second request
     * for the same name is not queued before the first finishes.
     */
    private val categoryPreloading: MutableSet<String> = ConcurrentHashMap.newKeySet()

    // Itens já carregados da categoria/busca atual.
    private var filmesListaAll: List<MovieItem> = emptyList()

    // Itens exibidos no GridView (categoria ou busca), acumulados por página.
    private val filmesListaPage = ArrayList<MovieItem>()

    /**
     * Index of the active category in categoriasLista; -1 until the list loads, so getOrNull gives
     * null and the lookups fall back to an empty name.
     */
    private var ultimaCategoria = -1
    /**
     * Last text seen by the search TextWatcher; callbacks carrying the same text are ignored so
     * they do not restart the debounce.
     */
    private var ultimaQuery = ""
    /**
     * Grid position of the last movie opened; onResume reselects it so focus returns to the poster
     * the user left from.
     */
    private var lastMoviePosition = -1

    /**
     * isInitialLoading makes the status read "Carregando..."; reachedEndOfPages stops further
     * appends; isDbSearchMode makes scrolling page the search instead of the category.
     */
    private var isInitialLoading: Boolean = false
    private var reachedEndOfPages: Boolean = false
    private var isDbSearchMode: Boolean = false

    /**
     * Counts raw repository rows fetched, not items shown, because the access and adult filters
     * can drop rows; totalItemsCurrentCategory is what the offset is compared against to detect
     * the end.
     */
    private var currentLoadedOffset: Int = 0
    private var totalItemsCurrentCategory: Int = 0
    private var isAppendingPage: Boolean = false

    // Tamanho da página e margem para carregar a próxima ao rolar.
    private val pageSizeMovies: Int = 40
    /**
     * With 40 items in the grid, the next page is requested once the last visible position reaches
     * 40 - 12 = 28.
     */
    private val loadMoreThresholdMovies: Int = 12

    /**
     * What the append methods page through: the category name in category mode, the trimmed query
     * in search mode.
     */
    private var currentDbCategory: String = ""
    private var currentSearchQuery: String = ""

    /**
     * Must equal gridFilmes.numColumns: DPAD up and down jump by it, DPAD left treats pos %
     * numCols == 0 as the left edge, and updateEightPosterGridMetrics divides the width by it.
     */
    private var numCols: Int = 4
    /**
     * Last card width, card height and image height handed to the adapter; empty until the first
     * layout large enough to size the posters.
     */
    private var gridMetrics: List<Int> = emptyList()
    /**
     * elapsedRealtime deadline; grid item clicks before it are ignored, so releasing OK after a
     * long-press removal does not also open the movie.
     */
    private var suppressNextClickUntil: Long = 0L

    /**
     * Category names unlocked by PIN; compared without regard to case and emptied on every pause,
     * resume and destroy.
     */
    private val unlockedCats = HashSet<String>()
    private data class CategoryPayload(val count: Int)

    /**
     * Access-ordered LinkedHashMap: every get or put moves the entry to the end, so the iterator
     * starts at the least recently used name, which putCategoryCache evicts first. It is touched
     * from executor and main threads, hence each use is synchronized on it.
     */
    private val categoryCache = LinkedHashMap<String, CategoryPayload>(20, 0.75f, true)
    private val maxCategoryCacheEntries = 20

    /**
     * Created on first use with two threads, so two background tasks can run at once and finish in
     * either order; the loadToken and category checks in each posted result cover that. onDestroy
     * shuts it down.
     */
    private val ioExecutor: ExecutorService by lazy { Executors.newFixedThreadPool(2) }

    /**
     * Incremented by each full reload (category list, category first page, search first page); the
     * append methods only read it, so any newer full load makes their pending results stale.
     */
    private val loadToken = AtomicInteger(0)
    /**
     * Set when a category first page starts loading; DPAD right uses it to skip reloading the
     * category already shown, and search uses it to decide whether to filter the grid in memory.
     */
    private var lastLoadedCategory: String = ""
    private var currentSelectedCategory: String = ""
    private var lastGridFocusPosition: Int = -1
    private var lastCategoryFocusPosition: Int = -1

    /**
     * Built once on first use; both turn off Glide's crossfade so images appear without animation.
     */
    private val glideOptsBg: RequestOptions by lazy { RequestOptions().centerCrop().dontAnimate() }
    private val glideOptsLogo: RequestOptions by lazy { RequestOptions().fitCenter().dontAnimate() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display awake while this screen is open and hides the status bar.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_movies)

        prefs = getSharedPreferences("player", MODE_PRIVATE)
        repo = com.pribenia.flix.IPTVRepo(this)
        ContentAccessManager.warm(this)

        // ✅ Fundo via API + leve
        try {
            Glide.with(this)
                .load(VxEndpointRuntime.Assets.FUNDO)
                .apply(glideOptsBg)
                .into(findViewById<ImageView>(R.id.bgFundo))
        } catch (_: Exception) {}

        // ✅ Logo da API no topo
        try {
            ApiBranding.loadApiLogo(findViewById<ImageView>(R.id.logo))
        } catch (_: Exception) {}

        // ✅ Ícone de Home (voltar para o launcher)
        findViewById<ImageView>(R.id.btnHome).setOnClickListener {
            // CLEAR_TOP closes any activities above an existing instance of the bridge activity in
            // the task; this screen then finishes itself as well.
            startActivity(
                Intent(this, VxLauncherBridgeActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            )
            finish()
        }

        inputBuscar = findViewById(R.id.inputBuscar)
        txtBuscarHint = findViewById(R.id.txtBuscarHint)
        try {
            // The inline EditText is hidden and unfocusable, so typed searches happen in
            // GoogleTvSearchActivity; its TextWatcher from configurarBusca still runs on
            // programmatic setText calls, such as the clearing further down.
            inputBuscar.visibility = android.view.View.GONE
            inputBuscar.isFocusable = false
            inputBuscar.isFocusableInTouchMode = false

            val openSearch = android.view.View.OnClickListener {
                startActivity(
                    Intent(this, GoogleTvSearchActivity::class.java)
                        .putExtra("tab", "movies")
                )
            }

            findViewById<android.view.View>(R.id.searchWrap).apply {
                visibility = android.view.View.VISIBLE
                isFocusable = true
                isFocusableInTouchMode = true
                isClickable = true
                setOnClickListener(openSearch)
                // Opens the search screen on the key-down of OK or ENTER and consumes it; other
                // keys and key-ups return false so the framework handles them as usual.
                setOnKeyListener { _, keyCode, event ->
                    if (event.action == KeyEvent.ACTION_DOWN &&
                        (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                    ) {
                        startActivity(
                            Intent(this@MoviesActivity, GoogleTvSearchActivity::class.java)
                                .putExtra("tab", "movies")
                        )
                        true
                    } else false
                }
            }

            findViewById<android.view.View>(R.id.icoSearch).apply {
                isClickable = true
                setOnClickListener(openSearch)
            }
        } catch (_: Exception) {}
        listCategorias = findViewById(R.id.listCategorias)
        gridFilmes = findViewById(R.id.gridFilmes)

        txtHoraSaudacao = findViewById(R.id.txtHoraSaudacao)
        btnUpdateHome = findViewById(R.id.btnUpdateHome)
        btnConfigHome = findViewById(R.id.btnConfigHome)
        btnAgendarDescanso = findViewById(R.id.btnAgendarDescanso)

        btnSerie = findViewById(R.id.btnSerie)
        btnFilme = findViewById(R.id.btnFilme)
        btnTV = findViewById(R.id.btnTV)

        btnUpdateHome.setOnClickListener {
            try {
                // requestStart reports whether a refresh was actually started; the toast appears
                // only in that case.
                val started = M3UCacheService.requestStart(this)
                if (started) Toast.makeText(this, "Atualizando lista...", Toast.LENGTH_SHORT).show()
            } catch (_: Exception) {}
        }

        btnConfigHome.setOnClickListener {
            try {
                startActivity(Intent(this, VxLauncherBridgeActivity::class.java))
            } catch (_: Exception) {}
        }

        btnAgendarDescanso.setOnClickListener {
            try {
                startActivity(Intent(this, ConfigActivity::class.java))
            } catch (_: Exception) {}
        }

        btnSerie.setOnClickListener {
            try { startActivity(Intent(this, SeriesActivity::class.java)) } catch (_: Exception) {}
        }
        // Starts a new instance of this same activity on top of the current one.
        btnFilme.setOnClickListener {
            try { startActivity(Intent(this, MoviesActivity::class.java)) } catch (_: Exception) {}
        }
        btnTV.setOnClickListener {
            try { startActivity(Intent(this, LiveActivity::class.java)) } catch (_: Exception) {}
        }

        categoriasAdapter = CategoriasAdapter()
        listCategorias.adapter = categoriasAdapter

        filmesAdapter = MoviePosterAdapter(this, ArrayList())
        gridFilmes.adapter = filmesAdapter
        // Set here and again inside applyTvGridSpacingFix; the adapter is attached first so that
        // the metrics callback posted there has an adapter to configure.
        numCols = 4
        gridFilmes.numColumns = numCols
        applyTvGridSpacingFix()
        applyMovieGridNoVisualCache()

        AppAccentManager.applyToActivity(this, true)
        ApiBranding.loadApiLogo(findViewById(R.id.imgLogo))

        // Infinite Scroll
        gridFilmes.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                // Any state other than idle counts as scrolling; on return to idle the deferred
                // position, or else the grid's own selection, is redrawn as focused.
                movieGridScrolling = scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                if (!movieGridScrolling) {
                    val focusPos = if (moviePendingFocusPosition >= 0) moviePendingFocusPosition else gridFilmes.selectedItemPosition
                    moviePendingFocusPosition = -1
                    refreshMovieGridFocus(lastGridFocusPosition, focusPos)
                }
            }
            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                // Skips the empty calls the grid makes before it has children; the last visible
                // index is clamped so it never passes the last item.
                if (visibleItemCount <= 0 || totalItemCount <= 0) return
                val lastVisibleItem = (firstVisibleItem + visibleItemCount - 1).coerceAtMost(totalItemCount - 1)

                // Pré-carrega as miniaturas da janela visível.
                filmesAdapter.preloadVisibleWindow(firstVisibleItem, lastVisibleItem)

                // Runs on every scroll callback; maybeLoadMoreByScroll itself refuses while an
                // append is running or paging has ended.
                maybeLoadMoreByScroll(lastVisibleItem)
            }
        })

        try {
            inputBuscar.setText("")
            txtBuscarHint.text = ""
        } catch (_: Exception) {}

        // configurarInteracao installs the listeners before carregarCategoriasDoDb posts its
        // result, which selects the first category and focuses the list; the clock starts last and
        // ticks every second.
        aplicarFundoApi()
        prepararSessaoAdulto()
        configurarBusca()
        configurarInteracao()
        carregarCategoriasDoDb()
        iniciarHoraESaudacao()
    }

    /**
     * Turns off overscroll glow, fading edges and the list's drawing caches. Each setter has its
     * own try so that one failing call does not skip the others.
     */
    private fun applyMovieGridNoVisualCache() {
        try { gridFilmes.setOverScrollMode(View.OVER_SCROLL_NEVER) } catch (_: Exception) {}
        try { gridFilmes.setVerticalFadingEdgeEnabled(false) } catch (_: Exception) {}
        try { gridFilmes.setHorizontalFadingEdgeEnabled(false) } catch (_: Exception) {}
        try { gridFilmes.setFadingEdgeLength(0) } catch (_: Exception) {}
        try { gridFilmes.setSmoothScrollbarEnabled(false) } catch (_: Exception) {}
        try { gridFilmes.setScrollingCacheEnabled(false) } catch (_: Exception) {}
        try { gridFilmes.setAnimationCacheEnabled(false) } catch (_: Exception) {}
        try { gridFilmes.isAlwaysDrawnWithCacheEnabled = false } catch (_: Exception) {}
        try { gridFilmes.setCacheColorHint(android.graphics.Color.TRANSPARENT) } catch (_: Exception) {}
    }

    /**
     * Returns every paging field to the empty state without touching the adapter or loadToken;
     * callers clear or refill the adapter themselves.
     */
    private fun resetMoviePaging() {
        currentLoadedOffset = 0
        totalItemsCurrentCategory = 0
        isAppendingPage = false
        reachedEndOfPages = false
        isInitialLoading = false
        filmesListaAll = emptyList()
        filmesListaPage.clear()
    }

    /**
     * A locked category always gets the lock message and the prefix is dropped. In "Continuar
     * assistindo" outside search, the long-press hint comes first, e.g. prefix "Mostrando 40 de
     * 55" gives "Segure OK por 3s no filme para remover da lista • Mostrando 40 de 55"; in every
     * other category the prefix is returned unchanged.
     */
    private fun getTopHintText(prefix: String = ""): String {
        val cat = categoriasLista.getOrNull(ultimaCategoria).orEmpty()

        if (isCategoryBlockedMovie(cat)) {
            return "🔒 Conteúdo bloqueado (aperte OK para liberar)"
        }

        val continueWatchingHint = "Segure OK por 3s no filme para remover da lista"

        return if (cat == "Continuar assistindo" && !emBusca) {
            if (prefix.isNotBlank()) {
                "$continueWatchingHint • $prefix"
            } else {
                continueWatchingHint
            }
        } else {
            prefix
        }
    }

    /**
     * The when picks the first matching case, so loading wins over every count. Examples: 40
     * loaded of 120 with no prefix gives "Mostrando 40 de 120"; prefix "X" gives "X • 40/120";
     * once reachedEndOfPages is set the status shows only the prefix, or nothing without one.
     */
    private fun updateGridStatus(prefix: String = "") {
        val currentCount = filmesListaPage.size
        val totalCount = totalItemsCurrentCategory

        val text = when {
            isInitialLoading -> "Carregando..."
            totalCount <= 0 && prefix.isNotBlank() -> prefix
            totalCount <= 0 -> "Sem itens"
            reachedEndOfPages -> {
                if (prefix.isNotBlank()) prefix else ""
            }
            prefix.isBlank() -> "Mostrando $currentCount de $totalCount"
            else -> "$prefix • $currentCount/$totalCount"
        }

        txtBuscarHint.text = getTopHintText(text)
    }

    /**
     * Writes the count before the ready flag, so preloadCategoryCounts never skips a name whose
     * count is missing.
     */
    private fun setCategoryCount(cat: String, count: Int) {
        categoryCountMap[cat] = count
        categoryCountReady[cat] = true
    }

    /**
     * The two personal lists show no count badge and are skipped by the count preloads; their
     * sizes are taken from the full list when they are opened.
     */
    private fun shouldShowCategoryCount(cat: String): Boolean {
        return cat != "⭐ Favoritos" && cat != "Continuar assistindo"
    }

    private fun categoryDisplayName(cat: String): String {
        val prefix = when (cat) {
            "⭐ Favoritos" -> ""
            "Continuar assistindo" -> "⏱ "
            "Todos" -> "▦ "
            else -> "▶ "
        }
        val baseName = prefix + cat
        return if (isCategoryBlockedMovie(cat)) "🔒 $baseName" else baseName
    }

    /**
     * Because the map is access-ordered, the first entry is the least recently used; the loop
     * removes from the front until at most 20 entries remain.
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

    /**
     * Rebuilds the category list in the background. Incrementing the token first drops any
     * category or search page still in flight from before.
     */
    private fun carregarCategoriasDoDb() {
        val token = loadToken.incrementAndGet()
        handler.post { txtBuscarHint.text = "Carregando catálogo..." }

        ioExecutor.execute {
            val xtreamCats = try { repo.listMovieCategoriesFromXtream() } catch (_: Exception) { emptyList() }
            val localCats = try { repo.listMovieCategories() } catch (_: Exception) { emptyList() }

            val merged = LinkedHashMap<String, String>()

            // When Xtream names exist, only those matching a local category by normKey are kept,
            // in Xtream order and spelled as the local name; then the remaining local names follow
            // in local order. Example: Xtream ["Ação", "Drama"] and local ["drama", "Comedia",
            // "acao"] give ["acao", "drama", "Comedia"].
            if (xtreamCats.isNotEmpty()) {
                val localByKey = LinkedHashMap<String, String>()
                for (c in localCats) {
                    val clean = c.trim()
                    if (clean.isNotBlank()) localByKey[normKey(clean)] = clean
                }
                for (xc in xtreamCats) {
                    val clean = xc.trim()
                    if (clean.isBlank()) continue
                    val localMatch = localByKey[normKey(clean)] ?: continue
                    merged.putIfAbsent(normKey(localMatch), localMatch)
                }
                for (c in localCats) {
                    val clean = c.trim()
                    if (clean.isNotBlank()) merged.putIfAbsent(normKey(clean), clean)
                }
            } else {
                for (c in localCats) {
                    val clean = c.trim()
                    if (clean.isNotBlank()) merged.putIfAbsent(normKey(clean), clean)
                }
            }

            // Applies the access rules first, then hides adult-named categories unless adult
            // content is enabled in settings.
            val cats = merged.values
                .filter { cat -> ContentAccessManager.isMovieCategoryAllowed(this, cat) }
                .filter { cat ->
                    AdultContentManager.isEnabled(this) || !AdultContentManager.isAdultCategory(cat)
                }
                .toList()

            handler.post {
                // A newer list reload or category selection has started since; this stale list is
                // discarded.
                if (token != loadToken.get()) return@post

                categoriasLista.clear()
                categoriasLista.add("Todos")
                categoriasLista.add("Continuar assistindo")
                categoriasLista.add("⭐ Favoritos")
                categoriasLista.addAll(cats)

                // The counts belong to the old list, so they and the LRU cache are reset before
                // the new list is shown.
                categoryCountMap.clear()
                categoryCountReady.clear()

                synchronized(categoryCache) { categoryCache.clear() }

                categoriasAdapter.notifyDataSetChanged()

                ultimaCategoria = 0
                currentSelectedCategory = categoriasLista.getOrNull(0) ?: ""
                listCategorias.setSelection(0)
                selecionarCategoria(0, force = true)
                listCategorias.requestFocus()

                preloadCategoryCounts(categoriasLista)
            }
        }
    }

    /**
     * Removes blank names and duplicates by normKey, keeping the first spelling, and moves adult
     * and collection names after the others, keeping the order within each group. Example:
     * ["Drama", "XXX", "drama", "Ação"] gives ["Drama", "Ação", "XXX"].
     */
    private fun ordenarCategoriasFilmes(originais: List<String>): List<String> {
        val normais = ArrayList<String>()
        val noFim = ArrayList<String>()
        val vistos = LinkedHashSet<String>()

        for (raw in originais) {
            val cat = raw.trim()
            if (cat.isBlank()) continue
            if (!vistos.add(normKey(cat))) continue

            // Adultos e coletâneas vão para depois das categorias normais.
            if (shouldPushCategoryToEnd(cat)) {
                noFim.add(cat)
            } else {
                normais.add(cat)
            }
        }

        return ArrayList<String>(normais.size + noFim.size).apply {
            addAll(normais)
            addAll(noFim)
        }
    }

    private fun shouldPushCategoryToEnd(cat: String): Boolean {
        return isAdultCategoryByName(cat) || isCollectionCategoryByName(cat)
    }

    /**
     * True when the raw name begins with "COLETÂNEA |" or "COLETANEA |" without regard to case, or
     * when the normalized key starts with "coletanea" or contains "coletanea " anywhere.
     */
    private fun isCollectionCategoryByName(cat: String): Boolean {
        val clean = cat.trim()
        if (clean.isBlank()) return false
        val key = normKey(clean)
        return clean.startsWith("COLETÂNEA |", ignoreCase = true) ||
            clean.startsWith("COLETANEA |", ignoreCase = true) ||
            key.startsWith("coletanea ") ||
            key.startsWith("coletanea |") ||
            key.startsWith("coletanea") ||
            key.contains("coletanea ") ||
            key.contains("coletanea |")
    }

    /**
     * One background task walks the whole list in order, skipping personal lists and names already
     * counted. A failed count is stored as 0, and the list repaints after each name, so badges
     * fill in one at a time.
     */
    private fun preloadCategoryCounts(cats: List<String>) {
        ioExecutor.execute {
            for (c in cats) {
                if (!shouldShowCategoryCount(c)) continue
                if (categoryCountReady[c] == true) continue

                val count = try {
                    when (c) {
                        "Todos" -> repo.countMovies()
                        "Adultos +18" -> repo.searchMovies("adult").size
                        else -> repo.countMoviesByCategory(c)
                    }
                } catch (_: Exception) {
                    0
                }

                setCategoryCount(c, count)
                putCategoryCache(c, CategoryPayload(count = count))

                handler.post { categoriasAdapter.notifyDataSetChanged() }
            }
        }
    }

    /**
     * Starts a fresh first page for a category. A locked category returns before the token
     * changes; any load still in flight is then dropped because its category no longer equals
     * currentSelectedCategory.
     */
    private fun loadCategoryFirstPage(cat: String, force: Boolean) {
        currentSelectedCategory = cat
        currentDbCategory = cat
        currentSearchQuery = ""
        isDbSearchMode = false

        if (isCategoryBlockedMovie(cat)) {
            resetMoviePaging()
            filmesAdapter.setContinueWatchingMode(false)
            filmesAdapter.setItems(emptyList())
            txtBuscarHint.text = getTopHintText()
            return
        }

        // Any append or older first page still in flight now fails its token check.
        val token = loadToken.incrementAndGet()

        lastLoadedCategory = cat

        resetMoviePaging()
        isInitialLoading = true

        filmesAdapter.setContinueWatchingMode(false)
        // The grid is emptied at once so posters of the previous category do not stay visible
        // while the query runs.
        filmesAdapter.setItems(emptyList())
        updateGridStatus()

        ioExecutor.execute {
            // The cached count is reused only for ordinary categories; the special entries are
            // always recounted.
            val cached = synchronized(categoryCache) { categoryCache[cat] }

            val total = try {
                when (cat) {
                    "⭐ Favoritos" -> repo.listFavoriteMovies().size
                    "Continuar assistindo" -> repo.listContinueWatchingMovies().size
                    "Todos" -> repo.countMovies()
                    "Adultos +18" -> repo.searchMovies("adult").size
                    else -> cached?.count ?: repo.countMoviesByCategory(cat)
                }
            } catch (_: Exception) {
                0
            }

            val firstPageRaw = try {
                when (cat) {
                    "⭐ Favoritos" -> repo.listFavoriteMovies().take(pageSizeMovies)
                    "Continuar assistindo" -> repo.listContinueWatchingMovies().take(pageSizeMovies)
                    "Todos" -> repo.listAllMoviesPaged(0, pageSizeMovies)
                    "Adultos +18" -> repo.searchMovies("adult").take(pageSizeMovies)
                    else -> repo.listMoviesByCategoryPaged(cat, 0, pageSizeMovies)
                }
            } catch (_: Exception) {
                emptyList()
            }

            val firstPage = ContentAccessManager
                .filterMovies(this, firstPageRaw)
                .filterAdultMoviesForCategory(cat)

            // If the access or adult filters removed any item from a first page that holds the
            // whole category, the total shrinks to what is actually visible. A full page keeps
            // the database total, which bounds the paging by rows. Example: total 30, raw page 30,
            // filtered 27 gives a visible total of 27; total 120, raw page 40 keeps 120.
            val visibleTotal = if (firstPageRaw.size == firstPage.size || firstPageRaw.size >= pageSizeMovies) total else firstPage.size

            // Stores the unfiltered database total for the badge, not visibleTotal.
            if (shouldShowCategoryCount(cat)) {
                setCategoryCount(cat, total)
                putCategoryCache(cat, CategoryPayload(count = total))
            }

            handler.post {
                // Both checks are needed: the token catches newer loads, and the name catches a
                // locked category chosen without a token change.
                if (token != loadToken.get()) return@post
                if (cat != currentSelectedCategory) return@post

                refreshCategoryFocusRows()

                // Clears whatever paging state is left before filling it with this result.
                resetMoviePaging()

                totalItemsCurrentCategory = visibleTotal
                filmesListaPage.addAll(firstPage)
                // The repository pages by raw rows, so the offset counts the rows fetched, kept or filtered out.
                currentLoadedOffset = firstPageRaw.size
                // Example: total 30 with 30 raw rows sets the end at once; total 120 with 40 raw
                // rows leaves paging open.
                reachedEndOfPages = currentLoadedOffset >= totalItemsCurrentCategory
                filmesListaAll = firstPage
                // The adapter is told whether this is "Continuar assistindo" before receiving the
                // items.
                filmesAdapter.setContinueWatchingMode(currentSelectedCategory == "Continuar assistindo")
                filmesAdapter.setItems(filmesListaPage)

                updateGridStatus()

                if (filmesListaPage.isNotEmpty()) {
                    // Deferred to a later main-thread turn after setItems, so the grid has rows to
                    // select and measure before thumbnails of the visible window are preloaded.
                    gridFilmes.post {
                        try {
                            gridFilmes.setSelection(0)

                            val first = gridFilmes.firstVisiblePosition.coerceAtLeast(0)
                            val last = (gridFilmes.childCount + first - 1).coerceAtLeast(0)
                            filmesAdapter.preloadVisibleWindow(first, last)

                            // Focus moves into the grid only when a DPAD right or OK asked for it,
                            // or when the grid already had focus; the flag is cleared in finally
                            // either way.
                            if (moveFocusToGridAfterLoad || gridFilmes.hasFocus()) {
                                gridFilmes.requestFocus()
                            }
                        } catch (_: Exception) {
                        } finally {
                            moveFocusToGridAfterLoad = false
                        }
                    }
                } else {
                    // Nothing to show, so focus goes back to the category list instead of an empty
                    // grid.
                    moveFocusToGridAfterLoad = false
                    focusSelectedCategory()
                }

                // Warms the count of the category just below this one in the list.
                preloadNextCategories(cat)
            }
        }
    }

    /**
     * Appends the next category page. The token is read, not incremented, so a newer full load
     * invalidates this append; the offset is captured now because the posted result must add to
     * the value it started from.
     */
    private fun appendNextCategoryPage() {
        if (isAppendingPage || reachedEndOfPages) return
        if (isDbSearchMode) return
        if (currentDbCategory.isBlank()) return

        val cat = currentDbCategory
        val token = loadToken.get()
        val offset = currentLoadedOffset

        // Set before the task is queued so the scroll listener cannot start a second append; the
        // finally below clears it even when the result is dropped as stale.
        isAppendingPage = true

        ioExecutor.execute {
            val pageRaw = try {
                // Special lists are reloaded in full and sliced with drop and take at the saved
                // offset; the others use paged queries.
                when (cat) {
                    "⭐ Favoritos" -> repo.listFavoriteMovies().drop(offset).take(pageSizeMovies)
                    "Continuar assistindo" -> repo.listContinueWatchingMovies().drop(offset).take(pageSizeMovies)
                    "Todos" -> repo.listAllMoviesPaged(offset, pageSizeMovies)
                    "Adultos +18" -> repo.searchMovies("adult").drop(offset).take(pageSizeMovies)
                    else -> repo.listMoviesByCategoryPaged(cat, offset, pageSizeMovies)
                }
            } catch (_: Exception) {
                emptyList()
            }

            val page = ContentAccessManager
                .filterMovies(this, pageRaw)
                .filterAdultMoviesForCategory(cat)

            handler.post {
                try {
                    if (token != loadToken.get()) return@post
                    if (cat != currentSelectedCategory) return@post

                    // Paging ends as soon as a filtered page comes back empty.
                    if (page.isEmpty()) {
                        reachedEndOfPages = true
                        updateGridStatus()
                        return@post
                    }

                    filmesListaPage.addAll(page)
                    // Example: offset 40, raw page 40, filtered 37 gives offset 80 while the grid
                    // grows to 77 items.
                    currentLoadedOffset += pageRaw.size
                    reachedEndOfPages = currentLoadedOffset >= totalItemsCurrentCategory
                    filmesListaAll = filmesListaPage.toList()

                    filmesAdapter.setContinueWatchingMode(currentSelectedCategory == "Continuar assistindo")
                    filmesAdapter.addItems(page)

                    updateGridStatus()
                } finally {
                    isAppendingPage = false
                }
            }
        }
    }

    /**
     * Starts a search. Queries shorter than 2 characters are ignored. The pseudo key "__BUSCA__"
     * plus the query takes the place of the category name, so results of a category load or an
     * older search fail the checks in the posted block.
     */
    private fun loadSearchFirstPage(query: String) {
        val q = query.trim()
        if (q.length < 2) return

        val token = loadToken.incrementAndGet()
        val searchKey = "__BUSCA__$q"

        currentSelectedCategory = searchKey
        currentSearchQuery = q
        isDbSearchMode = true
        // Taken before the reset below clears the items that the grid shows.
        val shown = filmesListaPage.toList()
        resetMoviePaging()

        filmesAdapter.setContinueWatchingMode(false)
        filmesAdapter.setItems(emptyList())
        txtBuscarHint.text = "Buscando..."

        ioExecutor.execute {
            val cat = categoriasLista.getOrNull(ultimaCategoria).orEmpty()

            // When the grid already shows pages of the selected category, the search filters only
            // those loaded items in memory; otherwise it counts and pages the whole database
            // search.
            val canFilterInMemory = lastLoadedCategory == cat && shown.isNotEmpty()

            val page: List<MovieItem>
            val total: Int
            // The database search pages by rows, so the next page starts after the rows fetched, kept or filtered out.
            var fetched = 0

            if (canFilterInMemory) {
                val filtered = filterMoviesInMemory(shown, q)
                total = filtered.size
                page = filtered.take(pageSizeMovies)
                fetched = page.size
            } else {
                // A failed count gives a total of 0, which makes the first page also the end of
                // the results.
                total = try { repo.countSearchMovies(q) } catch (_: Exception) { 0 }
                page = try {
                    ContentAccessManager
                        .filterMovies(this, repo.searchMoviesPaged(q, 0, pageSizeMovies).also { fetched = it.size })
                        .filterAdultMoviesForCategory("Todos")
                } catch (_: Exception) {
                    emptyList()
                }
            }

            handler.post {
                if (token != loadToken.get()) return@post
                if (currentSelectedCategory != searchKey) return@post

                totalItemsCurrentCategory = total

                filmesListaPage.clear()
                filmesListaPage.addAll(page)
                currentLoadedOffset = fetched
                reachedEndOfPages = currentLoadedOffset >= totalItemsCurrentCategory
                filmesListaAll = page

                filmesAdapter.setContinueWatchingMode(currentSelectedCategory == "Continuar assistindo")
                filmesAdapter.setItems(filmesListaPage)

                // Example: 40 results shown of 95 gives "Resultados: 40/95".
                val prefix = if (total <= 0) "Resultados: 0" else "Resultados: ${filmesListaPage.size}/$total"
                txtBuscarHint.text = getTopHintText(prefix)

                if (filmesListaPage.isNotEmpty()) {
                    gridFilmes.post {
                        try {
                            gridFilmes.setSelection(0)
                            val first = gridFilmes.firstVisiblePosition.coerceAtLeast(0)
                            val last = (gridFilmes.childCount + first - 1).coerceAtLeast(0)
                            filmesAdapter.preloadVisibleWindow(first, last)
                        } catch (_: Exception) {}
                    }
                }
            }
        }
    }

    /**
     * Appends the next database search page from the saved offset; like the category append it
     * reads the token without changing it and clears isAppendingPage in finally.
     */
    private fun appendNextSearchPage() {
        if (isAppendingPage) return
        if (!isDbSearchMode) return
        if (currentSearchQuery.isBlank()) return

        val q = currentSearchQuery
        val searchKey = "__BUSCA__$q"
        val token = loadToken.get()
        val offset = currentLoadedOffset

        isAppendingPage = true

        ioExecutor.execute {
            var fetched = 0
            val page = try {
                ContentAccessManager
                    .filterMovies(this, repo.searchMoviesPaged(q, offset, pageSizeMovies).also { fetched = it.size })
                    .filterAdultMoviesForCategory("Todos")
            } catch (_: Exception) {
                emptyList()
            }

            handler.post {
                try {
                    if (token != loadToken.get()) return@post
                    if (currentSelectedCategory != searchKey) return@post

                    // An empty page only rewrites the hint with the number already shown.
                    if (page.isEmpty()) {
                        txtBuscarHint.text = getTopHintText("Resultados: ${filmesListaPage.size}")
                        return@post
                    }

                    filmesListaPage.addAll(page)
                    // Adds raw rows fetched, not items kept, since the search query pages by rows.
                    currentLoadedOffset += fetched
                    filmesListaAll = filmesListaPage.toList()

                    filmesAdapter.setContinueWatchingMode(currentSelectedCategory == "Continuar assistindo")
                    filmesAdapter.addItems(page)

                    val prefix = if (reachedEndOfPages) {
                        "Resultados: $totalItemsCurrentCategory"
                    } else {
                        "Resultados: ${filmesListaPage.size}/$totalItemsCurrentCategory"
                    }
                    txtBuscarHint.text = getTopHintText(prefix)
                } finally {
                    isAppendingPage = false
                }
            }
        }
    }

    /**
     * Example: 80 items loaded, so the threshold is 68; showing position 70 as last visible
     * triggers the next page, position 60 does not.
     */
    private fun maybeLoadMoreByScroll(lastVisibleItem: Int) {
        if (isAppendingPage || reachedEndOfPages || filmesListaPage.isEmpty()) return

        val adapterCount = filmesListaPage.size
        val threshold = (adapterCount - loadMoreThresholdMovies).coerceAtLeast(0)
        if (lastVisibleItem < threshold) return

        if (isDbSearchMode) appendNextSearchPage() else appendNextCategoryPage()
    }

    /**
     * Fetches the count of only the next category in list order, skipping names already cached or
     * in flight, personal lists and locked categories. The in-flight mark is removed in finally,
     * even when the count fails.
     */
    private fun preloadNextCategories(currentCat: String) {
        val idx = categoriasLista.indexOf(currentCat)
        if (idx == -1) return

        val next = idx + 1
        if (next < 0 || next >= categoriasLista.size) return

        val catNext = categoriasLista[next]

        synchronized(categoryCache) {
            if (categoryCache.containsKey(catNext)) return
        }
        if (categoryPreloading.contains(catNext)) return
        if (!shouldShowCategoryCount(catNext)) return
        if (isCategoryBlockedMovie(catNext)) return

        categoryPreloading.add(catNext)

        ioExecutor.execute {
            try {
                val total = when (catNext) {
                    "Adultos +18" -> repo.searchMovies("adult").size
                    else -> repo.countMoviesByCategory(catNext)
                }

                setCategoryCount(catNext, total)
                putCategoryCache(catNext, CategoryPayload(count = total))
                handler.post { categoriasAdapter.notifyDataSetChanged() }
            } catch (_: Exception) {
            } finally {
                categoryPreloading.remove(catNext)
            }
        }
    }

    private fun carregarFilmesCategoriaDoDb(cat: String, force: Boolean) {
        loadCategoryFirstPage(cat, force)
    }

    // =========================
    // ADULT / 18+ (POR CATEGORIA)
    // =========================

    private fun prepararSessaoAdulto() { unlockedCats.clear() }

    // =========================
    // HORA + SAUDAÇÃO
    // =========================

    private fun iniciarHoraESaudacao() {
        // Removes any earlier tick so that starting the clock again does not run two loops.
        clockHandler.removeCallbacksAndMessages(null)
        // Reschedules itself every second even if formatting fails. The hour comes from the
        // America/Sao_Paulo zone whatever the device zone is: 5 to 11 gives "Bom dia", 12 to 17
        // "Boa tarde", anything else "Boa noite", so 04:30 shows "Boa noite • 04:30".
        val tick = object : Runnable {
            override fun run() {
                try {
                    val cal = Calendar.getInstance(TimeZone.getTimeZone("America/Sao_Paulo"))
                    val h = cal.get(Calendar.HOUR_OF_DAY)
                    val m = cal.get(Calendar.MINUTE)

                    val saudacao = when (h) {
                        in 5..11 -> "Bom dia"
                        in 12..17 -> "Boa tarde"
                        else -> "Boa noite"
                    }

                    val hora = String.format("%02d:%02d", h, m)
                    txtHoraSaudacao.text = "$saudacao • $hora"
                } catch (_: Exception) {}
                clockHandler.postDelayed(this, 1000)
            }
        }
        clockHandler.post(tick)
    }

    // =========================
    // BUSCA
    // =========================

    private var emBusca = false

    /**
     * Builds the comparison key for categories and titles. Example: "Ação & Aventura" is
     * lowercased, split by NFD, stripped of combining marks to "acao & aventura", then every
     * character outside a-z, 0-9 and space becomes a space and runs collapse, giving "acao
     * aventura". On an exception only trim and lowercase are applied.
     */
    private fun normKey(s: String): String {
        return try {
            val base = s.trim().lowercase(Locale.getDefault())
            val nfd = Normalizer.normalize(base, Normalizer.Form.NFD)
            val noAcc = nfd.replace("[\\p{InCombiningDiacriticalMarks}]".toRegex(), "")
            noAcc.replace("[^a-z0-9 ]".toRegex(), " ")
                .replace("\\s+".toRegex(), " ")
                .trim()
        } catch (_: Exception) {
            s.trim().lowercase(Locale.getDefault())
        }
    }

    /**
     * Substring match of normalized query against normalized titles; a query whose key is shorter
     * than 2 characters returns the list unchanged.
     */
    private fun filterMoviesInMemory(list: List<MovieItem>, q: String): List<MovieItem> {
        val needle = normKey(q)
        if (needle.length < 2) return list

        return list.filter { m ->
            val nome = normKey(m.nome ?: "")
            nome.contains(needle)
        }
    }


    /**
     * Items pass untouched only for an adult category that has been unlocked; in every other case
     * items that AdultContentManager flags from title and category are removed.
     */
    private fun List<MovieItem>.filterAdultMoviesForCategory(category: String): List<MovieItem> {
        if (AdultContentManager.isAdultCategory(category) && isAdultCategoryUnlocked(category)) {
            return this
        }

        return filter { movie ->
            !AdultContentManager.isAdultContent(movie.nome, movie.category)
        }
    }

    /**
     * Substring match on the normalized key, e.g. "Adultos +18" becomes "adultos 18", which
     * contains "adulto"; the "+" forms can only match through "18", since normKey turns "+" into a
     * space.
     */
    private fun isAdultCategoryByName(cat: String): Boolean {
        val k = normKey(cat)
        return listOf(
            "adulto", "adultos", "18", "18+", "+18", "porno",
            "porn", "pornografia", "sex", "sexy", "xxx", "hentai",
            "erotico", "erotica", "hot"
        ).any { k.contains(it) }
    }

    /**
     * Case is ignored, so unlocking "Adultos" also unlocks "ADULTOS".
     */
    private fun isAdultCategoryUnlocked(cat: String): Boolean = unlockedCats.any { it.equals(cat, ignoreCase = true) }

    /**
     * Only categories AdultContentManager counts as adult can be locked; unlocking by PIN lasts
     * until the next pause or resume.
     */
    private fun isCategoryBlockedMovie(cat: String): Boolean {
        if (!AdultContentManager.isAdultCategory(cat)) return false
        return !isAdultCategoryUnlocked(cat)
    }

    private fun isAdultContentEnabled(): Boolean = AdultContentManager.isEnabled(this)

    /**
     * Asks for the adult code before running onOk. It stops with a toast when adult content is off
     * or no code is set.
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

        val wrap = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 18, 24, 6)
        }

        val msg = TextView(this).apply {
            text = "Digite o código adulto para liberar:"
            setTextColor(android.graphics.Color.WHITE)
            textSize = 14f
        }

        val title = TextView(this).apply {
            text = cat
            setTextColor(AppAccentManager.getAccentColor(this@MoviesActivity))
            textSize = 13f
            setPadding(0, 6, 0, 12)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }

        val input = EditText(this).apply {
            hint = "Código adulto"
            setTextColor(android.graphics.Color.WHITE)
            setHintTextColor(android.graphics.Color.GRAY)
            // Numeric password input with at most 12 digits, the upper bound named in the setup
            // toast.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            setSingleLine(true)
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(12))
        }

        wrap.addView(msg)
        wrap.addView(title)
        wrap.addView(input)

        val dlg = AlertDialog.Builder(this)
            .setTitle("Categoria adulta bloqueada")
            .setView(wrap)
            .setCancelable(true)
            .setPositiveButton("Liberar", null)
            .setNegativeButton("Cancelar", null)
            .create()

        dlg.show()

        // The listener is replaced after show(), when getButton returns the button; this keeps the
        // dialog open on a wrong code, where the default button handler would dismiss it. A wrong
        // code clears the field and refocuses it.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            val typed = input.text?.toString()?.trim().orEmpty()
            if (AdultContentManager.matchesPin(this, typed)) {
                // Unlocks only this category name; the list repaints so its lock icon disappears.
                unlockedCats.add(cat)

                handler.post {
                    txtBuscarHint.text = ""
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

        // Short delay so the field can take focus after the dialog window is shown.
        handler.postDelayed({
            try { input.requestFocus() } catch (_: Exception) {}
        }, 50)
    }

    /**
     * A new drawable per call. The selected row gets a brighter fill (alpha 72 against 28) and a 2
     * dp white border instead of a 1 dp faint one.
     */
    private fun buildCategoryBackground(isSelected: Boolean): GradientDrawable {
        val drawable = GradientDrawable()
        drawable.cornerRadius = tvGridDp(14).toFloat()
        drawable.setColor(Color.argb(if (isSelected) 72 else 28, 255, 255, 255))
        drawable.setStroke(tvGridDp(if (isSelected) 2 else 1), if (isSelected) Color.WHITE else Color.argb(42, 255, 255, 255))
        return drawable
    }


    private fun configurarInteracao() {
        // A click clears any search text, records the position and cancels hover loads. A locked
        // category loads only after the PIN is accepted, through carregarFilmesCategoriaDoDb,
        // since the position was already recorded here.
        listCategorias.setOnItemClickListener { _, _, pos, _ ->
            limparBuscaSeNecessario()
            val cat = categoriasLista.getOrNull(pos) ?: return@setOnItemClickListener
            ultimaCategoria = pos
            currentSelectedCategory = cat
            lastCategoryFocusPosition = pos
            refreshCategoryFocusRows()
            categoriaHoverHandler.removeCallbacksAndMessages(null)

            if (isCategoryBlockedMovie(cat)) {
                pedirPin(cat) {
                    carregarFilmesCategoriaDoDb(cat, true)
                }
                return@setOnItemClickListener
            }

            selecionarCategoria(pos, force = true)
        }

        // Moving the DPAD highlight only updates the selection state and row drawing; it does not
        // load posters, which waits for OK, DPAD right or a click.
        listCategorias.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                if (pos >= 0 && pos < categoriasLista.size) {
                    lastCategoryFocusPosition = pos
                    ultimaCategoria = pos
                    currentSelectedCategory = categoriasLista[pos]
                    refreshCategoryFocusRows()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                // Mantém a seleção visual atual; não desmonta o foco do DPAD.
            }
        })

        // Only key-downs are handled. The checks run in order: OK on a locked category asks for
        // the PIN; DPAD right and OK on an open category load and move to the grid; everything
        // else falls through to the list.
        listCategorias.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false

            val pos = listCategorias.selectedItemPosition
            val cat = categoriasLista.getOrNull(pos).orEmpty()
            val isCenterKey = keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER

            if (isCenterKey && isCategoryBlockedMovie(cat)) {
                pedirPin(cat) { carregarFilmesCategoriaDoDb(cat, true) }
                return@setOnKeyListener true
            }

            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && !isCategoryBlockedMovie(cat)) {
                moveFocusToGridAfterLoad = true
                // The category is reloaded only when the grid is empty or shows another category.
                // If the load is still running when focusFirstMovieOrCategory fires,
                // moveFocusToGridAfterLoad makes the finished load move focus into the grid.
                if (filmesListaPage.isEmpty() || cat != lastLoadedCategory) {
                    selecionarCategoria(pos, force = true)
                }
                focusFirstMovieOrCategory()
                return@setOnKeyListener true
            }

            // OK always reloads the selected category, even if it is already shown.
            if (isCenterKey && !isCategoryBlockedMovie(cat)) {
                categoriaHoverHandler.removeCallbacksAndMessages(null)
                moveFocusToGridAfterLoad = true
                selecionarCategoria(pos, force = true)
                focusFirstMovieOrCategory()
                return@setOnKeyListener true
            }

            false
        }

        // While scrolling, the new position is only remembered; otherwise the old poster is
        // unhighlighted and the new one drawn as focused.
        gridFilmes.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                if (movieGridScrolling) {
                    moviePendingFocusPosition = pos
                } else {
                    refreshMovieGridFocus(lastGridFocusPosition, pos)
                    lastGridFocusPosition = pos
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                if (movieGridScrolling) {
                    moviePendingFocusPosition = -1
                } else {
                    refreshMovieGridFocus(lastGridFocusPosition, -1)
                    lastGridFocusPosition = -1
                }
            }
        })

        gridFilmes.setOnItemClickListener { _, _, pos, _ ->
            if (SystemClock.elapsedRealtime() < suppressNextClickUntil) return@setOnItemClickListener
            abrirPlayer(pos)
        }

        // Posted to a later main-thread turn; rows are repainted whether the list gained or lost
        // focus.
        listCategorias.setOnFocusChangeListener { _, _ ->
            handler.post { refreshCategoryFocusRows() }
        }

        // Losing focus removes the poster highlight. Gaining focus restores the remembered
        // position from getSafeMovieGridPosition and checks it, so the highlight matches where
        // DPAD keys will act.
        gridFilmes.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                try { filmesAdapter.setFocusedPosition(-1) } catch (_: Exception) {}
                handler.post { refreshMovieGridFocus(lastGridFocusPosition, -1) }
            } else {
                val pos = getSafeMovieGridPosition()
                try {
                    gridFilmes.setSelection(pos)
                    gridFilmes.setItemChecked(pos, true)
                    filmesAdapter.setFocusedPosition(pos)
                } catch (_: Exception) {}
                handler.post { refreshMovieGridFocus(lastGridFocusPosition, pos) }
            }
        }

        // In a locked category the grid accepts only OK, which asks for the PIN, and DPAD left
        // back to the list. Movement is handled here by hand: with 4 columns, up from 5 goes to 1,
        // up from 2 goes to the search box, left from 4 goes to the categories, and right from 3
        // goes to 4 on the next row.
        gridFilmes.setOnKeyListener { _, keyCode, event ->
            val cat = categoriasLista.getOrNull(ultimaCategoria).orEmpty()
            val isOk = keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER

            if (isCategoryBlockedMovie(cat)) {
                if (event.action == KeyEvent.ACTION_DOWN && isOk) {
                    pedirPin(cat) { carregarFilmesCategoriaDoDb(cat, true) }
                    return@setOnKeyListener true
                }
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    focusSelectedCategory()
                    return@setOnKeyListener true
                }
            }

            val pos = getSafeMovieGridPosition()
            if (pos < 0) return@setOnKeyListener false

            // In "Continuar assistindo", OK is split into press and release: the first key-down
            // starts the 3-second timer, key repeats are swallowed, and the key-up decides between
            // opening and removal.
            if (cat == "Continuar assistindo" && pos >= 0 && isOk) {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    if (event.repeatCount == 0) iniciarLongPress(pos)
                    return@setOnKeyListener true
                }
                if (event.action == KeyEvent.ACTION_UP) {
                    finalizarLongPress(pos)
                    return@setOnKeyListener true
                }
            }

            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false

            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    val target = pos - numCols
                    if (target >= 0) {
                        selectMovieGridPosition(target, smooth = true)
                    } else {
                        try { findViewById<View>(R.id.searchWrap).requestFocus() } catch (_: Exception) {}
                    }
                    return@setOnKeyListener true
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    val target = pos + numCols
                    if (target < filmesAdapter.count) {
                        selectMovieGridPosition(target, smooth = true)
                        return@setOnKeyListener true
                    }
                    // Returning false at the last row leaves the key to the framework.
                    return@setOnKeyListener false
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    if (pos > 0 && pos % numCols != 0) {
                        selectMovieGridPosition(pos - 1, smooth = true)
                        return@setOnKeyListener true
                    }
                    focusSelectedCategory()
                    return@setOnKeyListener true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    val next = (pos + 1).coerceAtMost(filmesAdapter.count - 1)
                    if (next != pos) {
                        selectMovieGridPosition(next, smooth = true)
                        return@setOnKeyListener true
                    }
                    return@setOnKeyListener false
                }
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    abrirPlayer(pos)
                    return@setOnKeyListener true
                }
                else -> return@setOnKeyListener false
            }
        }
    }

    /**
     * Prefers the remembered focus, then the grid selection, then the checked item, then 0, taking
     * each only if it is in range. Example: 10 items, remembered 12, selected 3 gives 3. Returns
     * -1 on an empty grid.
     */
    private fun getSafeMovieGridPosition(): Int {
        val count = filmesAdapter.count
        if (count <= 0) return -1
        val selected = gridFilmes.selectedItemPosition
        val checked = gridFilmes.checkedItemPosition
        val fallback = lastGridFocusPosition
        val raw = when {
            fallback in 0 until count -> fallback
            selected in 0 until count -> selected
            checked in 0 until count -> checked
            else -> 0
        }
        return raw.coerceIn(0, count - 1)
    }

    /**
     * Clamps the target to the items present, e.g. 15 with 12 items becomes 11, and records it
     * before redrawing so the redraw unhighlights the previous poster.
     */
    private fun selectMovieGridPosition(position: Int, smooth: Boolean) {
        val count = filmesAdapter.count
        if (count <= 0) return
        val target = position.coerceIn(0, count - 1)
        val oldPos = lastGridFocusPosition
        lastGridFocusPosition = target

        try {
            gridFilmes.requestFocus()
            gridFilmes.setSelection(target)
            gridFilmes.setItemChecked(target, true)
            filmesAdapter.setFocusedPosition(target)
        } catch (_: Exception) {}

        refreshMovieGridFocus(oldPos, target)
    }

    /**
     * Repaints only the rows on screen. While the list has focus the DPAD selection is drawn as
     * active, otherwise the chosen category ultimaCategoria; on any failure the adapter rebuilds
     * all rows instead.
     */
    private fun refreshCategoryFocusRows() {
        try {
            val first = listCategorias.firstVisiblePosition
            val selected = listCategorias.selectedItemPosition
            val finalActive = if (listCategorias.hasFocus()) selected.takeIf { it >= 0 } ?: ultimaCategoria else ultimaCategoria

            for (i in 0 until listCategorias.childCount) {
                val child = listCategorias.getChildAt(i) ?: continue
                val pos = first + i
                val active = pos == finalActive

                child.background = buildCategoryBackground(active)
                child.isSelected = active
                child.isActivated = active
                child.scaleX = 1f
                child.scaleY = 1f

                val text = child.findViewById<TextView?>(R.id.textItem)
                text?.isSelected = active
            }
        } catch (_: Exception) {
            try { categoriasAdapter.notifyDataSetChanged() } catch (_: Exception) {}
        }
    }

    /**
     * While scrolling, the request is only parked for the idle callback. Otherwise each visible
     * poster is reset and only the active one gets a white 4 dp rounded outline on its poster
     * frame and 8 dp of elevation; positions outside the adapter draw nothing.
     */
    private fun refreshMovieGridFocus(oldPos: Int, newPos: Int) {
        if (movieGridScrolling) {
            moviePendingFocusPosition = newPos
            return
        }
        try {
            val count = filmesAdapter.count
            var posToDraw = if (newPos >= 0) newPos else -1

            // Após o DPAD mover o foco para a lista de categorias,
            // não pode continuar desenhando o poster da grade como focado.
            if (!gridFilmes.hasFocus() && currentFocus !== gridFilmes) {
                posToDraw = -1
            }

            if (posToDraw < 0 || posToDraw >= count) posToDraw = -1
            try { filmesAdapter.setFocusedPosition(posToDraw) } catch (_: Exception) {}
            val first = gridFilmes.firstVisiblePosition

            for (i in 0 until gridFilmes.childCount) {
                val child = gridFilmes.getChildAt(i) ?: continue
                val pos = first + i
                val active = pos == posToDraw

                val frame = child.findViewById<FrameLayout?>(R.id.framePoster)
                (child as? FrameLayout)?.foreground = null
                child.isSelected = active
                child.isActivated = active
                frame?.let {
                    it.isSelected = active
                    it.isActivated = active
                }
                child.findViewById<TextView?>(R.id.txtTitle)?.isSelected = active

                child.animate().cancel()
                child.scaleX = 1f
                child.scaleY = 1f

                if (frame != null) {
                    val drawable = if (!active) {
                        null
                    } else {
                        val gd = GradientDrawable()
                        gd.cornerRadius = tvGridDp(20).toFloat()
                        gd.setColor(Color.TRANSPARENT)
                        gd.setStroke(tvGridDp(4), Color.WHITE)
                        gd
                    }
                    frame.foreground = drawable
                }

                child.elevation = if (active) tvGridDp(8).toFloat() else 0f
                child.translationZ = if (active) tvGridDp(8).toFloat() else 0f
            }

            // When nothing is drawn, the remembered position is kept so focus can return to it
            // later.
            lastGridFocusPosition = if (posToDraw >= 0) posToDraw else lastGridFocusPosition
        } catch (_: Exception) {
            try { gridFilmes.invalidateViews() } catch (_: Exception) {}
        }
    }

    /**
     * Any earlier hold is cancelled first, which also rewrites the status line, before the hint
     * below replaces it. The removal runs only if the same position is still held after 3000 ms.
     */
    private fun iniciarLongPress(pos: Int) {
        cancelarLongPress()
        longPressActivePos = pos
        longPressStartedAt = SystemClock.elapsedRealtime()
        longPressTriggered = false

        val r = Runnable {
            if (longPressActivePos != pos) return@Runnable
            removerDeContinuarAssistindo(pos)
        }
        longPressRunnable = r
        longPressHandler.postDelayed(r, 3000L)

        txtBuscarHint.text = "Segure OK por 3s no filme para remover da lista"
    }

    private fun finalizarLongPress(pos: Int) {
        // Read before any cancel, because cancelarLongPress zeroes the start time and the
        // triggered flag. The timer is removed at once, so a release at 2999 ms never removes
        // anything.
        val held = SystemClock.elapsedRealtime() - longPressStartedAt
        val wasLong = longPressTriggered
        longPressHandler.removeCallbacksAndMessages(null)
        longPressRunnable = null

        val cat = categoriasLista.getOrNull(ultimaCategoria).orEmpty()
        if (cat != "Continuar assistindo") {
            cancelarLongPress()
            return
        }

        // Segurou OK por 3s em Continuar assistindo:
        // remove o item e fecha a interação pelo CENTER.
        // Não deixa chegar no onItemClickListener, evitando abrir o vídeo
        // ou Detalhes do Filme depois da remoção.
        if (wasLong) {
            suppressNextClickUntil = SystemClock.elapsedRealtime() + 800L
            cancelarLongPress()
            return
        }

        // OK curto abre o player normalmente.
        if (held < 3000L) {
            cancelarLongPress()
            abrirPlayer(pos)
            return
        }

        // CENTER/OK já ficou ocupado pelo long-press.
        suppressNextClickUntil = SystemClock.elapsedRealtime() + 800L
        cancelarLongPress()
    }

    /**
     * Clears all long-press state and, outside search, restores the normal status line in place of
     * the long-press hint.
     */
    private fun cancelarLongPress() {
        longPressHandler.removeCallbacksAndMessages(null)
        longPressRunnable = null
        longPressActivePos = -1
        longPressStartedAt = 0L
        longPressTriggered = false
        if (!emBusca) updateGridStatus()
    }

    /**
     * Runs when the 3-second timer fires. It marks the hold as triggered and blocks clicks for
     * 1200 ms, then removes the item by its URL on the executor and, if "Continuar assistindo" is
     * still the chosen category, reloads it.
     */
    private fun removerDeContinuarAssistindo(pos: Int) {
        val item = filmesListaPage.getOrNull(pos)
        if (item == null) {
            cancelarLongPress()
            return
        }

        longPressTriggered = true
        suppressNextClickUntil = SystemClock.elapsedRealtime() + 1200L

        ioExecutor.execute {
            val removed = try {
                repo.removeContinueWatching("movie", item.url)
                true
            } catch (_: Exception) { false }

            handler.post {
                Toast.makeText(
                    this,
                    if (removed) "Removido de Continuar assistindo" else "Não foi possível remover de Continuar assistindo",
                    Toast.LENGTH_SHORT
                ).show()

                val cat = categoriasLista.getOrNull(ultimaCategoria).orEmpty()

                if (cat == "Continuar assistindo") {
                    carregarFilmesCategoriaDoDb("Continuar assistindo", true)
                }

                // Resets the triggered flag; if that happens before the key is released,
                // finalizarLongPress sees a start time of 0, takes the held-too-long branch and
                // still blocks the click.
                cancelarLongPress()
            }
        }
    }
    private fun configurarBusca() {
        // DPAD down from the search field jumps to the first poster when the grid has items; in a
        // locked category the key is consumed without moving.
        inputBuscar.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN &&
                keyCode == KeyEvent.KEYCODE_DPAD_DOWN &&
                filmesListaPage.isNotEmpty()
            ) {
                val cat = categoriasLista.getOrNull(ultimaCategoria).orEmpty()
                if (isCategoryBlockedMovie(cat)) {
                    return@setOnKeyListener true
                }

                gridFilmes.requestFocus()
                gridFilmes.setSelection(0)
                return@setOnKeyListener true
            }
            false
        }

        inputBuscar.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val q = (s ?: "").toString()
                if (q == ultimaQuery) return
                ultimaQuery = q
                buscaHandler.removeCallbacksAndMessages(null)
                // Debounce: every change cancels the pending search and schedules a new one 120 ms
                // later, so only the last text in a burst is searched.
                buscaHandler.postDelayed({ aplicarBusca(q) }, 120)
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    /**
     * A locked category only refreshes the lock hint. Fewer than 2 characters ends an active
     * search by reloading the current category; 2 or more starts a database or in-memory search.
     */
    private fun aplicarBusca(qRaw: String) {
        val q = qRaw.trim()
        val cat = categoriasLista.getOrNull(ultimaCategoria).orEmpty()
        if (isCategoryBlockedMovie(cat)) {
            txtBuscarHint.text = getTopHintText()
            return
        }

        if (q.length < 2) {
            if (emBusca) {
                emBusca = false
                txtBuscarHint.text = getTopHintText()
                carregarFilmesCategoriaDoDb(cat, false)
            }
            return
        }

        emBusca = true
        loadSearchFirstPage(q)
    }

    private fun limparBuscaSeNecessario() {
        // Only acts when the field has text. The setText call fires the watcher, which queues
        // aplicarBusca(""); since emBusca is false by the time it runs, it does nothing.
        if (inputBuscar.text.isNotEmpty()) {
            buscaHandler.removeCallbacksAndMessages(null)
            inputBuscar.setText("")
            ultimaQuery = ""
            emBusca = false
            txtBuscarHint.text = getTopHintText()
        }
    }

    // =========================
    // SELEÇÃO
    // =========================

    private var pendingCategoria: String = ""
    /**
     * Position paired with pendingCategoria; the delayed runnable in agendarCarregamentoCategoria
     * loads only if the list still holds that name at this position.
     */
    private var pendingCategoriaPos: Int = -1

    /**
     * Ignores out-of-range positions, records the choice and repaints the rows. A locked category
     * empties the grid and shows the lock hint instead of loading.
     */
    private fun selecionarCategoria(pos: Int, force: Boolean) {
        if (pos < 0 || pos >= categoriasLista.size) return
        ultimaCategoria = pos
        lastCategoryFocusPosition = pos
        val cat = categoriasLista[pos]
        currentSelectedCategory = cat
        refreshCategoryFocusRows()

        if (isCategoryBlockedMovie(cat)) {
            filmesListaAll = emptyList()
            resetMoviePaging()
            filmesAdapter.setContinueWatchingMode(false)
            filmesAdapter.setItems(emptyList())
            txtBuscarHint.text = getTopHintText()
            return
        }

        carregarFilmesCategoriaDoDb(cat, force)
    }

    /**
     * Waits 30 ms, then focuses the first poster if the grid has items and the category list
     * otherwise, also on any error.
     */
    private fun focusFirstMovieOrCategory() {
        handler.postDelayed({
            try {
                if (filmesListaPage.isNotEmpty()) {
                    gridFilmes.setSelection(0)
                    gridFilmes.requestFocus()
                } else {
                    focusSelectedCategory()
                }
            } catch (_: Exception) {
                focusSelectedCategory()
            }
        }, 30)
    }

    private fun focusSelectedCategory() {
        handler.post {
            try {
                // Clamps to the list bounds; with an empty list the range is 0..0 and only
                // requestFocus runs.
                val safePos = ultimaCategoria.coerceIn(0, (categoriasLista.size - 1).coerceAtLeast(0))
                if (categoriasLista.isNotEmpty()) listCategorias.setSelection(safePos)
                listCategorias.requestFocus()
            } catch (_: Exception) {
                try { listCategorias.requestFocus() } catch (_: Exception) {}
            }
        }
    }

    // =========================
    // PLAYER
    // =========================

    fun openMovieFromAdapterPosition(pos: Int) {
        try { abrirPlayer(pos) } catch (_: Exception) {}
    }

    /**
     * A locked category opens the movie only after the PIN is accepted; an open one checks the
     * position against the loaded items first.
     */
    private fun abrirPlayer(pos: Int) {
        val cat = categoriasLista.getOrNull(ultimaCategoria).orEmpty()

        if (isCategoryBlockedMovie(cat)) {
            pedirPin(cat) { abrirPlayerInterno(pos, cat) }
            return
        }

        if (pos !in filmesListaPage.indices) return
        abrirPlayerInterno(pos, cat)
    }

    private fun abrirPlayerInterno(pos: Int, catAtual: String) {
        if (pos !in filmesListaPage.indices) return
        lastMoviePosition = pos
        val item = filmesListaPage[pos]

        // Items from "Continuar assistindo" go straight to the full-screen player; all others open
        // the details screen.
        if (catAtual == "Continuar assistindo") {
            val i = Intent(this, PlayerActivity::class.java)
            i.putExtra("title", item.nome ?: "")
            i.putExtra("url", item.url ?: "")
            i.putExtra("logo", item.logo ?: "")
            i.putExtra("isFullScreen", true)
            startActivity(i)
            return
        }

        val i = Intent(this, MovieDetailsActivity::class.java)
        i.putExtra("title", item.nome ?: "")
        i.putExtra("url", item.url ?: "")
        i.putExtra("logo", item.logo ?: "")

        // The same id is sent under both extra names, and the rating only when it is above 0.
        i.putExtra("movie_id", item.movieId ?: "")
        i.putExtra("stream_id", item.movieId ?: "")

        i.putExtra("movie_pos", pos)
        i.putExtra("category", item.category ?: "")

        item.tmdb_rating?.takeIf { it > 0f }?.let { i.putExtra("rating", it) }

        startActivity(i)
    }

    /**
     * Back from the grid returns focus to the category list; from anywhere else it leaves through
     * NavigationHomeHelper. Any OK hold is cancelled first.
     */
    override fun onBackPressed() {
        cancelarLongPress()

        // Dentro da grade, voltar deve retornar para a lista de categorias.
        // Só quando a lista de categorias já estiver focada é que sai da tela.
        if (gridFilmes.hasFocus()) {
            listCategorias.requestFocus()
            return
        }

        NavigationHomeHelper.goHome(this)
    }

    /**
     * Reloads the access rules, then after 350 ms drops all counts and cached totals and rebuilds
     * the category list, so categories hidden by the new rules disappear.
     */
    fun onAccessRulesChanged() {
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

    /**
     * Rows are made non-focusable and non-clickable so the ListView itself keeps DPAD focus and
     * key handling; a badge reads 0 until its count has been fetched.
     */
    inner class CategoriasAdapter : BaseAdapter() {
        override fun getCount(): Int = categoriasLista.size
        override fun getItem(p: Int): String = categoriasLista[p]
        override fun getItemId(p: Int): Long = p.toLong()

        override fun getView(position: Int, row: View?, parent: ViewGroup?): View {
            val v = row ?: layoutInflater.inflate(R.layout.item_list_tv, parent, false)

            val txt = v.findViewById<TextView?>(R.id.textItem) ?: (v as? TextView)
            val count = v.findViewById<TextView?>(R.id.textCount)

            val item = categoriasLista.getOrNull(position).orEmpty()

            val label = categoryDisplayName(item)
            txt?.text = label
            txt?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            txt?.setSingleLine(true)
            txt?.maxLines = 1
            txt?.ellipsize = TextUtils.TruncateAt.MARQUEE
            txt?.marqueeRepeatLimit = -1
            txt?.setHorizontallyScrolling(true)
            txt?.isSelected = v.hasFocus()

            if (shouldShowCategoryCount(item)) {
                count?.visibility = View.VISIBLE
                count?.text = (categoryCountMap[item] ?: 0).toString()
                count?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            } else {
                count?.text = ""
                count?.visibility = View.GONE
            }

            v.isFocusable = false
            v.isFocusableInTouchMode = false
            v.isClickable = false
            v.isLongClickable = false

            // The chosen category ultimaCategoria is drawn as active here;
            // refreshCategoryFocusRows later redraws visible rows for the DPAD highlight.
            val active = position == ultimaCategoria
            v.background = buildCategoryBackground(active)
            txt?.isSelected = active

            return v
        }
    }

    /**
     * Converts dp to pixels and truncates; example: density 1.5 and 3 dp give 4 pixels (4.5 cut
     * down).
     */
    private fun tvGridDp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    private fun applyTvGridSpacingFix() {
        try {
            // 8 capas fixas: 4 colunas x 2 linhas.
            numCols = 4

            // The category column gets a fixed width of 116 dp.
            val layoutParams = listCategorias.layoutParams
            layoutParams.width = tvGridDp(116)
            listCategorias.layoutParams = layoutParams
            listCategorias.dividerHeight = tvGridDp(3)
            listCategorias.clipToPadding = false
            listCategorias.clipChildren = false
            listCategorias.isFocusable = true
            listCategorias.isFocusableInTouchMode = false
            listCategorias.itemsCanFocus = false
            listCategorias.choiceMode = AbsListView.CHOICE_MODE_SINGLE

            gridFilmes.numColumns = numCols
            gridFilmes.horizontalSpacing = tvGridDp(3)
            gridFilmes.verticalSpacing = tvGridDp(3)
            gridFilmes.setPadding(tvGridDp(3), tvGridDp(3), tvGridDp(3), tvGridDp(3))
            gridFilmes.clipToPadding = false
            gridFilmes.clipChildren = false
            gridFilmes.isFocusable = true
            gridFilmes.isFocusableInTouchMode = false
            // Blocking descendant focus keeps DPAD focus on the GridView itself, so its key
            // listener handles every movement; single choice mode lets setItemChecked mark the
            // current poster.
            gridFilmes.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            gridFilmes.choiceMode = AbsListView.CHOICE_MODE_SINGLE

            // Links the two lists so the framework's own left and right focus search moves between
            // them.
            gridFilmes.nextFocusLeftId = R.id.listCategorias
            listCategorias.nextFocusRightId = gridFilmes.id

            gridFilmes.isSmoothScrollbarEnabled = true
            gridFilmes.isFastScrollEnabled = false

            gridFilmes.post { updateEightPosterGridMetrics() }

            // The listener is never removed, so metrics are recomputed on every layout pass; the
            // equality check in updateEightPosterGridMetrics stops this from looping.
            gridFilmes.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    updateEightPosterGridMetrics()
                }
            })
        } catch (_: Exception) {
        }
    }

    /**
     * Sizes the cards so that 4 columns and 2 rows fill the grid. Example at density 1: width 1200
     * and height 700 with 3 px gaps give cards (1200 - 9) / 4 = 297 wide and (700 - 3) / 2 = 348
     * tall, with 324 px images. Areas below 320 by 220 dp, including the zero size before layout,
     * are skipped.
     */
    private fun updateEightPosterGridMetrics() {
        try {
            val availW = gridFilmes.width - gridFilmes.paddingLeft - gridFilmes.paddingRight
            val availH = gridFilmes.height - gridFilmes.paddingTop - gridFilmes.paddingBottom
            if (availW <= tvGridDp(320) || availH <= tvGridDp(220)) return

            val hGap = gridFilmes.horizontalSpacing.takeIf { it > 0 } ?: tvGridDp(3)
            val vGap = gridFilmes.verticalSpacing.takeIf { it > 0 } ?: tvGridDp(3)

            val fixedCardWidth = ((availW - (hGap * (numCols - 1))) / numCols).coerceAtLeast(tvGridDp(112))
            var fixedCardHeight = ((availH - vGap) / 2).coerceAtLeast(tvGridDp(165))

            // Altura da imagem derivada da altura do card, com mínimo.
            val fixedImageHeight = (fixedCardHeight - tvGridDp(24)).coerceAtLeast(tvGridDp(142))

            // Only new sizes rebind the cells: invalidateViews lays the grid out again, which calls this again.
            if (listOf(fixedCardWidth, fixedCardHeight, fixedImageHeight) == gridMetrics) return
            gridMetrics = listOf(fixedCardWidth, fixedCardHeight, fixedImageHeight)
            filmesAdapter.setFixedGridMetrics(fixedCardWidth, fixedCardHeight, fixedImageHeight)
            gridFilmes.invalidateViews()
        } catch (_: Exception) {
        }
    }

    /**
     * Unlocks are dropped on every return, so a category opened by PIN locks again after visiting
     * the player or details.
     */
    override fun onResume() {
        super.onResume()
        val currentAdultEnabled = AdultContentManager.isEnabled(this)
        val changed = adultEnabledSeen != null && adultEnabledSeen != currentAdultEnabled
        adultEnabledSeen = currentAdultEnabled
        RemoteMessageManager.checkAndShow(this)
        ContentAccessManager.warm(this)
        unlockedCats.clear()
        categoriasAdapter.notifyDataSetChanged()

        // The adult setting changed while away, so the category list is rebuilt and nothing else
        // is restored.
        if (changed) {
            carregarCategoriasDoDb()
            return
        }

        val cat = categoriasLista.getOrNull(ultimaCategoria).orEmpty()
        if (isCategoryBlockedMovie(cat)) {
            resetMoviePaging()
            filmesAdapter.setContinueWatchingMode(false)
            filmesAdapter.setItems(emptyList())
            txtBuscarHint.text = getTopHintText()
        }

        // After 40 ms the last opened poster is selected and focused again and its visible window
        // preloaded; otherwise only the status line is refreshed.
        if (lastMoviePosition >= 0 && filmesListaPage.isNotEmpty()) {
            handler.postDelayed({
                try {
                    gridFilmes.setSelection(lastMoviePosition)
                    gridFilmes.requestFocus()

                    val first = gridFilmes.firstVisiblePosition
                    val last = (first + gridFilmes.childCount - 1)
                    filmesAdapter.preloadVisibleWindow(first.coerceAtLeast(0), last.coerceAtLeast(0))
                } catch (_: Exception) {}
            }, 40)
        } else {
            updateGridStatus()
        }
    }

    /**
     * Dropping unlocks on pause and repainting shows the lock icons again.
     */
    override fun onPause() {
        super.onPause()
        unlockedCats.clear()
        categoriasAdapter.notifyDataSetChanged()
    }

    /**
     * Hover-style load: remembers the category and waits 20 ms. A newer call cancels the wait, and
     * the runnable loads only if the list still has that name at that position and it is still the
     * chosen category.
     */
    private fun agendarCarregamentoCategoria(pos: Int) {
        val cat = categoriasLista.getOrNull(pos) ?: return
        categoriaHoverHandler.removeCallbacksAndMessages(null)
        pendingCategoria = cat
        pendingCategoriaPos = pos
        currentSelectedCategory = cat
        val r = Runnable {
            val wanted = pendingCategoria
            val wantedPos = pendingCategoriaPos

            if (wantedPos < 0 || wantedPos >= categoriasLista.size) return@Runnable
            if (categoriasLista[wantedPos] != wanted) return@Runnable
            if (currentSelectedCategory != wanted) return@Runnable

            if (isCategoryBlockedMovie(wanted)) {
                filmesListaAll = emptyList()
                resetMoviePaging()
                filmesAdapter.setContinueWatchingMode(false)
                filmesAdapter.setItems(emptyList())
                txtBuscarHint.text = getTopHintText()
                return@Runnable
            }

            selecionarCategoria(wantedPos, force = false)
        }
        categoriaHoverRunnable = r
        categoriaHoverHandler.postDelayed(r, 20)
    }

    /**
     * Shows a thumbnail at 3 percent of full size first, then the full image cropped to fill; if
     * the load throws, the view is left empty.
     */
    private fun aplicarFundoApi() {
        try {
            val bg = findViewById<ImageView>(R.id.bgFundo)
            bg.visibility = View.VISIBLE
            bg.alpha = 1f

            Glide.with(this)
                .load(VxEndpointRuntime.Assets.FUNDO)
                .dontAnimate()
                .thumbnail(0.03f)
                .centerCrop()
                .into(bg)
        } catch (_: Exception) {
            try { findViewById<ImageView>(R.id.bgFundo).setImageDrawable(null) } catch (_: Exception) {}
        }
    }

    /**
     * Removes every pending main-thread callback and stops the executor with shutdownNow, which
     * drops queued tasks and interrupts running ones, before releasing the adapter.
     */
    override fun onDestroy() {
        clockHandler.removeCallbacksAndMessages(null)
        buscaHandler.removeCallbacksAndMessages(null)
        handler.removeCallbacksAndMessages(null)
        longPressHandler.removeCallbacksAndMessages(null)
        categoriaHoverHandler.removeCallbacksAndMessages(null)
        unlockedCats.clear()
        try { ioExecutor.shutdownNow() } catch (_: Exception) {}
        synchronized(categoryCache) { categoryCache.clear() }
        categoryPreloading.clear()
        categoryCountReady.clear()

        try {
            filmesAdapter.clearAll()
            filmesAdapter.shutdown()
        } catch (_: Exception) {}

        super.onDestroy()
    }

    /**
     * Always reports locked; unlocking is tracked per category in unlockedCats.
     */
    private fun isAdultSessionUnlocked(): Boolean {
        return false
    }

    private fun setAdultSessionUnlocked(@Suppress("UNUSED_PARAMETER") unlocked: Boolean) {
        // Sem sessão adulta global: o desbloqueio é feito por categoria.
    }
}
