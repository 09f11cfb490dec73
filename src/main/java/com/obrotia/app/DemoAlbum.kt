/*
 * Holds the title, photo count and status of one album as a value type.
 */
package com.obrotia.app

data class DemoAlbum(val title: String, val photos: Int, val status: String)
