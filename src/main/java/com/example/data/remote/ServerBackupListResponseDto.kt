/*
 * Backup list response; absent fields default to false or an empty list.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ServerBackupListResponseDto(
    val ok: Boolean = false,
    val backupDirProtected: Boolean = false,
    val backups: List<ServerBackupItemDto> = emptyList(),
)
