/*
 * Security log entry whose properties all have defaults, so JSON missing any of them still
 * decodes, with severity falling back to "INFO".
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RemoteSecurityLogDto(
    val id: Long = 0L,
    val actorEmail: String = "",
    val actorRole: String = "",
    val action: String = "",
    val details: String = "",
    val ipAddress: String = "",
    val severity: String = "INFO",
    val createdAt: Long = 0L
)
