/*
 * Error carrying a numeric status alongside its message.
 */
package com.obrotia.app

class GalleryRequestException(val status: Int, message: String) : IllegalStateException(message)
