package com.example.data.remote

import com.squareup.moshi.JsonClass

/**
 * Representación de una carnet emitida para sincronización con el servidor.
 */
@JsonClass(generateAdapter = true)
data class SyncCardDto(
    val studentCode: String,
    val authCode: String,
    val statusLabel: String,
    val approved: Boolean,
    val issuedAt: Long,
    val validUntil: Long,
    val verificationUrl: String,
    val photoUrl: String? = null
)
