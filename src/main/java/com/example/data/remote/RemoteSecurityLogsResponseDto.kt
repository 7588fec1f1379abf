/*
 * Holds a Moshi-parsed success flag and log list, both with defaults.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RemoteSecurityLogsResponseDto(
    val ok: Boolean = false,
    val logs: List<RemoteSecurityLogDto> = emptyList()
)
