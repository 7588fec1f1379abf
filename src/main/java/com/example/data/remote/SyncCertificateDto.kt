/*
 * Holds one certificate record for JSON transfer; the annotation below has Moshi build its
 * adapter.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SyncCertificateDto(
    val studentCode: String,
    val maskedCpf: String,
    val workloadHours: Int,
    val authCode: String,
    val signerName: String,
    val completedAt: Long,
    val issuedAt: Long,
    val verificationUrl: String
)
