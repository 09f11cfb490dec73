/*
 * Holds one album's id, title, photo count and a constant status label.
 */
package com.obrotia.app

data class AlbumSummary(val id: Long, val title: String, val photos: Int) {
  val status = "Local Album"
}
