/*
 * Adapts a per-item key function to an index lookup over items.
 */
package com.obrotia.app

private class AlbumLiveItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int) = key(items[i])
}
