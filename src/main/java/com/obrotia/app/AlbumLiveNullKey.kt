package com.obrotia.app

/**
 * Key selector that returns null for every item, so no item gets its own key.
 */
object AlbumLiveNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
