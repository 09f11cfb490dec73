package com.obrotia.app

private class AlbumsItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Looks up the key of the item at index i; i must be in range.
     */
    override fun invoke(i: Int) = key(items[i])
}
