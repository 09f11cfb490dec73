/*
 * Adapts a per-album key function to an index lookup; index must be within items.
 */
package com.obrotia.app

class AlbumsItemKey(
    private val key: Function1<AlbumSummary, Any>,
    private val items: List<AlbumSummary>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
