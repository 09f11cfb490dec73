/*
 * Describes one published build; newerThan compares only its version code with the installed code.
 */
package com.obrotia.app

data class AppRelease(
  val versionCode: Int,
  val versionName: String,
  val downloadUrl: String,
  val sha256: String,
  val sizeBytes: Long,
  val notes: List<String>,
) {
  fun newerThan(installed: Int) = versionCode > installed
}
