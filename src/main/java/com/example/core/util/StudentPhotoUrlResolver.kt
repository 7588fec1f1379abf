/*
 * Turns stored student photo references into absolute http(s) URLs and builds a foto.php fallback
 * URL from a student code. Relative references are resolved with java.net.URI against the API base
 * or its origin, and if parsing throws, a URL on the default origin is built by hand. Results pass
 * through upgradeProductionHttps, which moves the listed portal hosts from http to https.
 */
package com.example.core.util

import java.net.URI
import java.net.URLEncoder

object StudentPhotoUrlResolver {
    const val DEFAULT_ORIGIN = "https://school-portal.example"
    const val DEFAULT_API_BASE_URL = "$DEFAULT_ORIGIN/api/"

    /**
     * Resolves stored photo references to an absolute API URL.
     * Handles null, blank, relative paths (uploads/..., /uploads/..., filenames), and http → https on production hosts.
     */
    fun resolveRemotePhotoUrl(photoUrl: String?, apiBaseUrl: String = DEFAULT_API_BASE_URL): String? {
        val raw = photoUrl?.trim().orEmpty()
        if (raw.isBlank()) return null
        // java.net.URI rejects raw spaces, so they are percent-encoded before parsing.
        val normalized = raw.replace(" ", "%20")
        if (normalized.startsWith("http://", ignoreCase = true) ||
            normalized.startsWith("https://", ignoreCase = true)
        ) {
            return upgradeProductionHttps(normalized)
        }

        // A blank base falls back to the default, and a trailing slash is added so relative
        // resolution keeps the last segment, e.g. ".../api" becomes ".../api/".
        val base = apiBaseUrl.trim().ifBlank { DEFAULT_API_BASE_URL }.let {
            if (it.endsWith("/")) it else "$it/"
        }

        val withUri = runCatching {
            val baseUri = URI(base)
            // Origin is scheme plus authority with path "/", used for references rooted at the
            // site rather than under the API directory.
            val origin = URI(
                baseUri.scheme,
                baseUri.authority,
                "/",
                null,
                null
            )
            val trimmed = normalized.removePrefix("./").trimStart(*charArrayOf())
            val resolved = when {
                normalized.startsWith("/") -> origin.resolve(normalized)
                trimmed.startsWith("uploads/", ignoreCase = true) -> origin.resolve(trimmed)
                trimmed.startsWith("api/", ignoreCase = true) -> origin.resolve(trimmed)
                trimmed.startsWith("foto.php", ignoreCase = true) -> baseUri.resolve(trimmed)
                !trimmed.contains("/") && !trimmed.contains("?") -> origin.resolve("uploads/photos/$trimmed")
                else -> baseUri.resolve(trimmed)
            }
            // A resolved value that is not http(s) gives null here, and that null is returned as
            // is; the hand-built fallback runs only when parsing throws.
            resolved.toString().takeIf { it.startsWith("http://", true) || it.startsWith("https://", true) }?.let { upgradeProductionHttps(it) }
        }

        // URI parsing failed: build the URL against the default origin by hand.
        return withUri.getOrElse {
            val origin = DEFAULT_ORIGIN
            val trimmed = normalized.removePrefix("./").trimStart(*charArrayOf())
            when {
                trimmed.startsWith("uploads/", ignoreCase = true) -> "$origin/$trimmed"
                !trimmed.contains("/") && !trimmed.contains("?") ->
                    "$origin/uploads/photos/$trimmed"
                else -> null
            }
        }
    }

    /**
     * Builds the API foto.php URL for a student code.
     */
    fun buildFallbackFotoPhpUrl(studentCode: String?, apiBaseUrl: String = DEFAULT_API_BASE_URL): String? {
        val code = studentCode?.trim().orEmpty()
        if (code.isBlank()) return null
        var base = apiBaseUrl.trim().ifBlank { DEFAULT_API_BASE_URL }.let {
            if (it.endsWith("/")) it else "$it/"
        }
        val encoded = runCatching { URLEncoder.encode(code, "UTF-8") }
            .getOrElse { code.replace(Regex(""), "_") }
        return upgradeProductionHttps("${base}foto.php?codigo=$encoded")
    }

    fun upgradeProductionHttps(url: String): String {
        val value = url.trim()
        return when {
            value.startsWith("http://school-portal.example", ignoreCase = true) ->
                "https://" + value.substring(7)
            value.startsWith("http://www.school-portal.example", ignoreCase = true) ->
                "https://" + value.substring(7)
            value.startsWith("http://legacy-portal.example", ignoreCase = true) ->
                "https://" + value.substring(7)
            value.startsWith("http://www.legacy-portal.example", ignoreCase = true) ->
                "https://" + value.substring(7)
            else -> value
        }
    }
}
