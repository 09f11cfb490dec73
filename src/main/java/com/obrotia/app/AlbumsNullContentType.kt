package com.obrotia.app

/**
 * Content-type selector that returns null for every item, so all items share one content type.
 */
object AlbumsNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
