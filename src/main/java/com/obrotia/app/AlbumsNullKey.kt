package com.obrotia.app

/**
 * Key selector returning null for every item, so items get no explicit key.
 */
private object AlbumsNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
