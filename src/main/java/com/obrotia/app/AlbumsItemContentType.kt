package com.obrotia.app

private class AlbumsItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Looks up the content type of the item at index i; i must be in range.
     */
    override fun invoke(i: Int) = contentType(items[i])
}
