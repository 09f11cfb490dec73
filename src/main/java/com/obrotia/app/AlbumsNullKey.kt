package com.obrotia.app

/**
 * Returns null for every item, so every item maps to the same null value.
 */
object AlbumsNullKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
