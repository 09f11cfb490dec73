package com.obrotia.app

/**
 * Adapts an item content-type function to an index lookup; a null result is passed through.
 */
class AlbumsItemContentType(
    private val contentType: Function1<AlbumSummary, Any?>,
    private val items: List<AlbumSummary>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
