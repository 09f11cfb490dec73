package com.obrotia.app

/**
 * Same index-to-item adaptation for content types; a null result is passed through.
 */
class AlbumsItemContentType(
    private val contentType: Function1<AlbumSummary, Any?>,
    private val items: List<AlbumSummary>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
