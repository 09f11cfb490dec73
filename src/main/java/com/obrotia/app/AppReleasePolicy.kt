/*
 * Rejects release metadata that breaks fixed format rules by throwing IllegalArgumentException
 * from require, and otherwise returns the same instance.
 */
package com.obrotia.app

import java.net.URI

object AppReleasePolicy {
  fun validate(release: AppRelease): AppRelease {
    require(release.versionCode > 0 && release.versionName.matches(Regex("""[0-9]+\.[0-9]+\.[0-9]+-beta[0-9]+(?:-cloudflare-preview)?"""))) { "Invalid app version" }
    val url = URI(release.downloadUrl)
    // Port -1 means no explicit port, so the link must use the default HTTPS port and carry no
    // credentials, query or fragment.
    require(url.scheme == "https" && url.host == "www.photo-app.example" && url.port == -1 && url.userInfo == null && url.query == null && url.fragment == null) { "Invalid update origin" }
    require(url.rawPath.matches(Regex("""/downloads/Obrotia-[A-Za-z0-9.-]+\.apk"""))) { "Invalid APK path" }
    require(release.sha256.matches(Regex("[a-fA-F0-9]{64}")) && release.sizeBytes in 1..100_000_000L) { "Invalid APK metadata" }
    require(release.notes.size <= 8 && release.notes.all { it.length <= 300 }) { "Invalid release notes" }
    return release
  }
}
