/*
 * Holds one parsed sync reply: a success flag, a message, the server time, synced and deleted
 * student codes, a duplicate count, and remote records of each kind.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

/**
 * Fields missing from the JSON take their defaults, so an absent serverTimestamp becomes the
 * device clock at parse time and absent lists become empty.
 */
@JsonClass(generateAdapter = true)
data class SyncResponseDto(
    val ok: Boolean = false,
    val message: String = "",
    val serverTimestamp: Long = System.currentTimeMillis(),
    val syncedStudentCodes: List<String> = emptyList(),
    val syncedDeletedCodes: List<String> = emptyList(),
    val remoteDeletedStudentCodes: List<String> = emptyList(),
    val duplicatesDetected: Int = 0,
    val remoteStudents: List<SyncStudentDto> = emptyList(),
    val remoteModules: List<SyncModuleDto> = emptyList(),
    val remoteAttempts: List<SyncAttemptDto> = emptyList(),
    val remoteCards: List<SyncCardDto> = emptyList(),
    val remoteCertificates: List<SyncCertificateDto> = emptyList()
)
