/*
 * Moshi-read result of creating a server backup; backup stays null when absent.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ServerBackupCreateResponseDto(
    val ok: Boolean = false,
    val message: String = "",
    val backup: ServerBackupItemDto? = null
)
