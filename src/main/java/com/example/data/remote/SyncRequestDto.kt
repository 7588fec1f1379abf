/*
 * Bundles one device's sync upload for Moshi to serialize: the acting user and role, a nullable
 * last-sync time, and lists of records and changes.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

/**
 * Moshi's generated adapter applies the Kotlin defaults, so JSON without the later fields still
 * parses.
 */
@JsonClass(generateAdapter = true)
data class SyncRequestDto(
    val deviceId: String,
    val actorEmail: String,
    val actorRole: String,
    val lastSyncAt: Long?,
    val students: List<SyncStudentDto>,
    val attempts: List<SyncAttemptDto>,
    val cards: List<SyncCardDto>,
    val certificates: List<SyncCertificateDto>,
    val modules: List<SyncModuleDto> = emptyList(),
    val closedSessionCodes: List<String> = emptyList(),
    val deletedStudents: List<SyncDeletionDto> = emptyList(),
    val activeSession: ActiveSessionSyncDto? = null,
    val releasedModuleChanges: List<Int> = emptyList()
)
