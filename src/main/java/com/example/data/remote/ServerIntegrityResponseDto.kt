/*
 * Models an integrity response whose absent JSON fields fall back to false, zero or empty.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ServerIntegrityResponseDto(
    val ok: Boolean = false,
    val clean: Boolean = false,
    val issuesCount: Int = 0,
    val files: List<ServerIntegrityFileDto> = emptyList()
)
