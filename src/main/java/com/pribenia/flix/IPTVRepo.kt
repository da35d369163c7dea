/*
 * Stores the downloaded catalogue in SQLite and answers the screens' queries. Writers replace one
 * type's categories and items in a transaction, keeping the server's list order in a position
 * column along with folded name and category keys. Readers build SQL from a type, an optional
 * extra WHERE fragment and its arguments, then map cursor rows to MovieItem, SeriesItem or
 * LiveChannel. Category lists go through CatalogMemoryCache, which every write to categories or
 * items clears, and so does a new helper. foldKey defines the keys that search and the access
 * rules compare.
 */
package com.pribenia.flix

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.text.Normalizer
import java.util.Locale

/** Lower case, accents removed, trimmed: "  Ação " and "acao" give the same key. */
internal fun foldKey(text: String?): String =
    Normalizer.normalize(text.orEmpty(), Normalizer.Form.NFD)
        .replace(Regex("\\p{Mn}+"), "")
        .lowercase(Locale.ROOT)
        .trim()

/**
 * The local catalogue (SQLite): categories in the server's order, movies, series and live channels (table `items`,
 * by type "movie", "series" or "live"), favourites and continue-watching. One database helper per process; the
 * database object serialises its own access, so the screens may call from several threads.
 * Counts and paged lists of the same set walk the same rows in the same order (server order, then id).
 */
class IPTVRepo(context: Context) {

    // The helper is shared by all IPTVRepo instances of one application, so creating a repo per
    // call opens no new helper.
    private val helper = helperFor(context)
    // The database opens on first use, so constructing an IPTVRepo does no disk work.
    private val db: SQLiteDatabase by lazy { helper.writableDatabase }

    // Empties all four tables in one transaction, favourites and continue-watching included,
    // unlike clearCatalogue, which keeps those two.
    fun apagarTudo() {
        inTransaction {
            for (table in listOf("items", "categories", "favorites", "continue_watching")) db.delete(table, null, null)
        }
        // Cleared after the commit: bumping the generation means a category load that began
        // earlier is not kept.
        CatalogMemoryCache.clear()
    }

    // Highest rated first, then server order. SQLite sorts NULL ratings last under DESC.
    fun listHomeMovieCandidates(limit: Int): List<MovieItem> =
        items(MOVIE, "", emptyArray(), 0, limit, "rating DESC, position, id", ::movieOf)

    fun listHomeSeriesCandidates(limit: Int): List<SeriesItem> =
        items(SERIES, "", emptyArray(), 0, limit, "rating DESC, position, id", ::seriesOf)

    /** type is "movie" or "series"; key is the movie URL or the series key. */
    fun removeContinueWatching(type: String, key: String?) {
        // A null key deletes nothing.
        if (key == null) return
        db.delete("continue_watching", "type = ? AND item_key = ?", arrayOf(type, key))
    }

    /** Saving the same (type, key) again replaces the entry and makes it the newest. */
    fun saveContinueWatching(
        type: String, key: String, title: String, url: String, logo: String?, category: String?, itemId: String?,
        positionMs: Long, durationMs: Long
    ) {
        // logo, category and itemId may be null and are stored as SQL NULL.
        val values = ContentValues().apply {
            put("type", type); put("item_key", key); put("title", title); put("url", url); put("logo", logo)
            put("category", category); put("item_id", itemId); put("position_ms", positionMs); put("duration_ms", durationMs)
        }
        inTransaction {
            // Deleting the old row first gives the insert a rowid above the other rows, and
            // continueWatching sorts by rowid, so the entry moves to the front.
            db.delete("continue_watching", "type = ? AND item_key = ?", arrayOf(type, key))
            db.insertOrThrow("continue_watching", null, values)
        }
    }

    /** type "movie": key = the stream id; type "series": key = the series id. */
    fun setFavorite(type: String, key: String, favorite: Boolean) {
        // Adding an existing favourite is ignored, so its rowid and its place in the favourites
        // order stay; removing a missing one deletes nothing.
        if (!favorite) db.delete("favorites", "type = ? AND item_key = ?", arrayOf(type, key))
        else db.insertWithOnConflict(
            "favorites", null, ContentValues().apply { put("type", type); put("item_key", key) }, SQLiteDatabase.CONFLICT_IGNORE
        )
    }

    fun isFavorite(type: String, key: String): Boolean =
        count("SELECT COUNT(*) FROM favorites WHERE type = ? AND item_key = ?", arrayOf(type, key)) > 0

    // ---- Live ----

    fun listLiveCategories(): List<String> = categoriesWithItems(LIVE)

    // Without a category, every channel comes back; limit -1 means no limit.
    fun listLiveChannels(category: String? = null): List<LiveChannel> =
        if (category == null) items(LIVE, "", emptyArray(), 0, -1, ORDER, ::liveOf)
        else items(LIVE, "AND category = ?", arrayOf(category), 0, -1, ORDER, ::liveOf)

    // ---- Movies ----

    fun listMovieCategoriesFromXtream(): List<String> = serverCategories(MOVIE)

    fun listMovieCategories(): List<String> = categoriesWithItems(MOVIE)

    fun countMovies(): Int = countItems(MOVIE, "", emptyArray())

    fun countMoviesByCategory(category: String): Int = countItems(MOVIE, "AND category = ?", arrayOf(category))

    // Offset 0 with limit -1 returns every match.
    fun searchMovies(query: String): List<MovieItem> = searchMoviesPaged(query, 0, -1)

    fun listFavoriteMovies(): List<MovieItem> = favorites(MOVIE, ::movieOf)

    // The continueWatching columns go into MovieItem in movieOf's argument order: name, url, logo,
    // id (item_id), category, rating.
    fun listContinueWatchingMovies(): List<MovieItem> = continueWatching(MOVIE) { c ->
        MovieItem(c.getString(0).orEmpty(), c.getString(1), c.getString(2), c.getString(4), c.getString(3), floatOrNull(c, 5))
    }

    fun listAllMoviesPaged(offset: Int, limit: Int): List<MovieItem> =
        items(MOVIE, "", emptyArray(), offset, limit, ORDER, ::movieOf)

    fun listMoviesByCategoryPaged(category: String, offset: Int, limit: Int): List<MovieItem> =
        items(MOVIE, "AND category = ?", arrayOf(category), offset, limit, ORDER, ::movieOf)

    // Matches the folded query inside the folded name or the folded category, so a query without
    // accents finds accented titles.
    fun countSearchMovies(query: String): Int = countItems(MOVIE, SEARCH, searchArgs(query))

    fun searchMoviesPaged(query: String, offset: Int, limit: Int): List<MovieItem> =
        items(MOVIE, SEARCH, searchArgs(query), offset, limit, ORDER, ::movieOf)

    // ---- Series ----

    fun listSeriesCategoriesFromXtream(): List<String> = serverCategories(SERIES)

    fun listSeriesCategoriesSmart(): List<String> = categoriesWithItems(SERIES)

    fun countSeries(): Int = countItems(SERIES, "", emptyArray())

    fun countSeriesByCategory(category: String): Int = countItems(SERIES, "AND category = ?", arrayOf(category))

    fun searchSeries(query: String): List<SeriesItem> = searchSeriesPaged(query, 0, -1)

    fun listFavoriteSeries(): List<SeriesItem> = favorites(SERIES, ::seriesOf)

    /** The series' name and category come from the key ("SERIE:<nome>|<category>"), so SeriesActivity's key matches. */
    fun listContinueWatchingSeries(): List<SeriesItem> = continueWatching(SERIES) { c ->
        val key = c.getString(6).orEmpty().removePrefix("SERIE:")
        // The key is split at its last '|', giving the name before it and the category after it. A
        // key without '|' takes the category column instead. Example: "SERIE:A|B|Drama" gives name
        // "A|B" and category "Drama". item_id becomes the series id.
        SeriesItem(key.substringBeforeLast('|'), key.substringAfterLast('|', c.getString(3).orEmpty()), c.getString(2),
            c.getString(4).orEmpty(), floatOrNull(c, 5))
    }

    fun listAllSeriesPaged(offset: Int, limit: Int): List<SeriesItem> =
        items(SERIES, "", emptyArray(), offset, limit, ORDER, ::seriesOf)

    fun listSeriesByCategoryPaged(category: String, offset: Int, limit: Int): List<SeriesItem> =
        items(SERIES, "AND category = ?", arrayOf(category), offset, limit, ORDER, ::seriesOf)

    fun countSearchSeries(query: String): Int = countItems(SERIES, SEARCH, searchArgs(query))

    fun searchSeriesPaged(query: String, offset: Int, limit: Int): List<SeriesItem> =
        items(SERIES, SEARCH, searchArgs(query), offset, limit, ORDER, ::seriesOf)

    // ---- Writing a downloaded catalogue (M3UCacheService) ----

    /** Replaces the live section: categories in the server's order and the channels. */
    fun saveLive(categories: List<String>, channels: List<LiveChannel>) =
        replaceSection(LIVE, categories, channels.map {
            // Live rows keep the url and the EPG channel id but no rating.
            Row(it.streamId, it.nome, it.category, it.logo, it.url, null, it.epgChannelId)
        })

    fun saveMovies(categories: List<String>, movies: List<MovieItem>) =
        replaceSection(MOVIE, categories, movies.map {
            // Null id, name and category become "", and rows with a blank id are skipped when
            // written.
            Row(it.movieId.orEmpty(), it.nome.orEmpty(), it.category.orEmpty(), it.logo, it.url, it.tmdb_rating, null)
        })

    fun saveSeries(categories: List<String>, series: List<SeriesItem>) =
        replaceSection(SERIES, categories, series.map {
            // Series rows store no url.
            Row(it.seriesId, it.nome, it.category, it.logo, null, it.tmdb_rating, null)
        })

    /** Removes the catalogue (categories and items) and keeps favourites and continue-watching. */
    fun clearCatalogue() {
        inTransaction {
            db.delete("items", null, null)
            db.delete("categories", null, null)
        }
        CatalogMemoryCache.clear()
    }

    // ---- internals ----

    private class Row(
        val id: String, val name: String, val category: String, val logo: String?, val url: String?,
        val rating: Float?, val epg: String?
    )

    // Deletes and inserts commit together. A failing category insert throws, which rolls the whole
    // section back and leaves the old one in place.
    private fun replaceSection(type: String, categories: List<String>, rows: List<Row>) {
        inTransaction {
            db.delete("categories", "type = ?", arrayOf(type))
            db.delete("items", "type = ?", arrayOf(type))
            // A category's index in the list becomes its position, which serverCategories and
            // categoriesWithItems sort by.
            categories.forEachIndexed { i, name ->
                db.insertOrThrow("categories", null, ContentValues().apply {
                    put("type", type); put("name", name); put("position", i)
                })
            }
            // i also counts skipped rows, so positions can have gaps but keep the input order.
            rows.forEachIndexed { i, r ->
                if (r.id.isBlank()) return@forEachIndexed
                // A repeated id within the type replaces the earlier row, so the last duplicate
                // wins and takes its later position.
                db.insertWithOnConflict("items", null, ContentValues().apply {
                    put("type", type); put("id", r.id); put("name", r.name); put("name_key", foldKey(r.name))
                    put("category", r.category); put("category_key", foldKey(r.category)); put("logo", r.logo)
                    put("url", r.url); put("rating", r.rating); put("epg_channel_id", r.epg); put("position", i)
                }, SQLiteDatabase.CONFLICT_REPLACE)
            }
        }
        CatalogMemoryCache.clear()
    }

    // Commits only if block returns. An exception skips setTransactionSuccessful, so
    // endTransaction rolls back and the exception propagates.
    private fun inTransaction(block: () -> Unit) {
        db.beginTransaction()
        try {
            block()
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    // The server's list as saved, including categories that hold no items.
    private fun serverCategories(type: String): List<String> = CatalogMemoryCache.remember("server:$type") {
        strings("SELECT name FROM categories WHERE type = ? ORDER BY position", arrayOf(type))
    }

    /** The categories that hold items: the server's order first, then the others by their first item. */
    private fun categoriesWithItems(type: String): List<String> = CatalogMemoryCache.remember("local:$type") {
        // The LEFT JOIN keeps categories missing from the server list. Sorting on MIN(c.position)
        // IS NULL puts those after the known ones, and among them the lowest item position
        // decides. Blank categories are left out. Example: server order [B, A] with items in A, B
        // and X gives B, A, X.
        strings(
            "SELECT i.category FROM items i LEFT JOIN categories c ON c.type = i.type AND c.name = i.category " +
                "WHERE i.type = ? AND i.category <> '' GROUP BY i.category " +
                "ORDER BY MIN(c.position) IS NULL, MIN(c.position), MIN(i.position)",
            arrayOf(type)
        )
    }

    // use closes the cursor even if map throws. map must not return null, because a null ends the
    // sequence.
    private fun <T> rows(sql: String, args: Array<String>, map: (Cursor) -> T): List<T> =
        db.rawQuery(sql, args).use { c -> generateSequence { if (c.moveToNext()) map(c) else null }.toList() }

    private fun strings(sql: String, args: Array<String>): List<String> = rows(sql, args) { it.getString(0) }

    // Returns 0 when the query yields no row.
    private fun count(sql: String, args: Array<String>): Int =
        db.rawQuery(sql, args).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }

    // type comes first in the arguments, followed by the where fragment's, matching the order of
    // the ? marks.
    private fun countItems(type: String, where: String, args: Array<String>): Int =
        count("SELECT COUNT(*) FROM items WHERE type = ? $where", arrayOf(type, *args))

    /** limit < 0 means all rows from offset. */
    private fun <T> items(
        type: String, where: String, args: Array<String>, offset: Int, limit: Int, order: String, map: (Cursor) -> T
    ): List<T> {
        // The where fragment's placeholders sit between type and LIMIT, so the argument order
        // matches the SQL. SQLite treats a negative LIMIT as no limit, and a negative offset is
        // raised to 0.
        val sql = "SELECT $COLUMNS FROM items WHERE type = ? $where ORDER BY $order LIMIT ? OFFSET ?"
        return rows(sql, arrayOf(type, *args, limit.toString(), offset.coerceAtLeast(0).toString()), map)
    }

    private fun <T> favorites(type: String, map: (Cursor) -> T): List<T> {
        // Prefixing each column with "i." keeps the same seven columns in the order the mappers
        // read. The inner join leaves out favourites whose item is no longer in the catalogue.
        val sql = "SELECT ${COLUMNS.split(", ").joinToString { "i.$it" }} FROM favorites f " +
            "JOIN items i ON i.type = f.type AND i.id = f.item_key WHERE f.type = ? ORDER BY f.rowid DESC"
        return rows(sql, arrayOf(type), map)
    }

    /** Columns: title, url, logo, category, item_id, rating (of the catalogue item); newest first. */
    private fun <T> continueWatching(type: String, map: (Cursor) -> T): List<T> {
        // The LEFT JOIN still lists an entry whose item left the catalogue, with a null rating.
        // item_key is column 6 for the series mapper.
        val sql = "SELECT w.title, w.url, w.logo, w.category, w.item_id, i.rating, w.item_key FROM continue_watching w " +
            "LEFT JOIN items i ON i.type = w.type AND i.id = w.item_id WHERE w.type = ? ORDER BY w.rowid DESC"
        return rows(sql, arrayOf(type), map)
    }

    private fun searchArgs(query: String): Array<String> {
        // The backslash is escaped first so the escapes added for % and _ are not doubled, and the
        // query is folded like name_key and category_key. Example: "50%" becomes "%50\%%", which
        // matches a literal percent sign.
        val like = "%" + foldKey(query).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%"
        // The same pattern goes to both the name and the category placeholders.
        return arrayOf(like, like)
    }

    companion object {
        private const val MOVIE = "movie"
        private const val SERIES = "series"
        private const val LIVE = "live"
        private const val ORDER = "position, id"
        private const val COLUMNS = "id, name, category, logo, url, rating, epg_channel_id"
        /**
         * The Kotlin '\\' is a single backslash in SQL, matching the escapes that searchArgs adds.
         */
        private const val SEARCH = "AND (name_key LIKE ? ESCAPE '\\' OR category_key LIKE ? ESCAPE '\\')"

        /**
         * Read and written only inside the synchronized helperFor.
         */
        private var helper: Helper? = null
        private var owner: Context? = null

        /** One helper per application (a test's new application gets a new one). */
        @Synchronized
        private fun helperFor(context: Context): Helper {
            val app = context.applicationContext ?: context
            // A different application object gets a new helper and drops the memory cache, whose
            // lists came from the old database.
            if (owner !== app || helper == null) {
                helper = Helper(app)
                owner = app
                CatalogMemoryCache.clear()
            }
            return helper!!
        }

        /**
         * Keeps a NULL rating as null instead of reading it as a number.
         */
        private fun floatOrNull(c: Cursor, i: Int): Float? = if (c.isNull(i)) null else c.getFloat(i)

        /**
         * Cursor indexes follow COLUMNS: 0 id, 1 name, 2 category, 3 logo, 4 url, 5 rating, 6
         * epg_channel_id.
         */
        private fun movieOf(c: Cursor) =
            MovieItem(c.getString(1), c.getString(4), c.getString(3), c.getString(0), c.getString(2), floatOrNull(c, 5))

        private fun seriesOf(c: Cursor) =
            SeriesItem(c.getString(1).orEmpty(), c.getString(2).orEmpty(), c.getString(3), c.getString(0), floatOrNull(c, 5))

        private fun liveOf(c: Cursor) = LiveChannel(
            c.getString(1).orEmpty(), c.getString(4).orEmpty(), c.getString(3), c.getString(0), c.getString(2).orEmpty(),
            c.getString(6).orEmpty()
        )
    }

    private class Helper(context: Context) : SQLiteOpenHelper(context, "iptv_catalog.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE categories (type TEXT NOT NULL, name TEXT NOT NULL, position INTEGER NOT NULL)")
            db.execSQL(
                "CREATE TABLE items (type TEXT NOT NULL, id TEXT NOT NULL, name TEXT, name_key TEXT, category TEXT, " +
                    "category_key TEXT, logo TEXT, url TEXT, rating REAL, epg_channel_id TEXT, position INTEGER, " +
                    "PRIMARY KEY (type, id))"
            )
            // Serves the per-category listings, which filter by type and category and sort by
            // position.
            db.execSQL("CREATE INDEX items_category ON items (type, category, position)")
            // The primary key on (type, item_key) is what makes setFavorite's CONFLICT_IGNORE skip
            // duplicates.
            db.execSQL("CREATE TABLE favorites (type TEXT NOT NULL, item_key TEXT NOT NULL, PRIMARY KEY (type, item_key))")
            db.execSQL(
                "CREATE TABLE continue_watching (type TEXT NOT NULL, item_key TEXT NOT NULL, title TEXT, url TEXT, " +
                    "logo TEXT, category TEXT, item_id TEXT, position_ms INTEGER, duration_ms INTEGER, " +
                    "PRIMARY KEY (type, item_key))"
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }
}
