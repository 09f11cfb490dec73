/*
 * Adapts a per-item content-type function to an index lookup over items.
 */
package com.obrotia.app

class AlbumLiveItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
