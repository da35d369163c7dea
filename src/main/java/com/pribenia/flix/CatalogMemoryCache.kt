package com.pribenia.flix

object CatalogMemoryCache {

    fun clear() {
    }
}
