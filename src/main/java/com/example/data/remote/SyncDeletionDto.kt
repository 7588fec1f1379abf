/*
 * Data shape for a deletion record; only studentCode is required in JSON.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SyncDeletionDto(
    val studentCode: String,
    val cpf: String = "",
    val deletedBy: String = "",
    val deletedAt: Long = 0L
)
