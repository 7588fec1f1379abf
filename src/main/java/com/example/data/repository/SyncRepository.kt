/*
 * Synchronizes the local database with the remote API. The companion normalizes the stored API
 * base URL: trimmed, https for remote hosts (plain http is kept only on this device, localhost or
 * 127.0.0.1), with one trailing slash; a blank URL falls back to the default of the config.
 */
package com.example.data.repository

import com.example.data.local.CourseConfigEntity

class SyncRepository {
    companion object {
        fun normalizeApiBaseUrl(url: String): String {
            var normalized = url.trim().ifBlank { CourseConfigEntity().apiBaseUrl }
            val host = normalized.substringAfter("://").substringBefore('/').substringBefore(':').lowercase()
            if (normalized.startsWith("http://", ignoreCase = true) && host != "localhost" && host != "127.0.0.1") {
                normalized = "https://" + normalized.substring(7)
            }
            return if (normalized.endsWith("/")) normalized else "$normalized/"
        }
    }
}
