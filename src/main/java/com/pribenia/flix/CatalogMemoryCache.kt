package com.pribenia.flix

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/** In-memory copies of catalogue lists that IPTVRepo reads often (the category lists); dropped on every change. */
object CatalogMemoryCache {

    private val lists = ConcurrentHashMap<String, List<String>>()
    private val generation = AtomicLong()

    /** The remembered list, or [load]'s, kept unless the catalogue changed while it was loading. */
    fun remember(key: String, load: () -> List<String>): List<String> {
        lists[key]?.let { return it }
        val before = generation.get()
        val value = load()
        synchronized(this) { if (generation.get() == before) lists[key] = value }
        return value
    }

    @Synchronized
    fun clear() {
        generation.incrementAndGet()
        lists.clear()
    }
}
