/*
 * Metadata for one server backup file; every property has a default, so JSON may omit any field.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ServerBackupItemDto(
    val fileName: String = "",
    val sha256: String = "",
    val sizeBytes: Long = 0L,
    val createdBy: String = "",
    val type: String = "COMPLETO",
    val createdAt: Long = 0L,
    val verified: Boolean = false,
)
