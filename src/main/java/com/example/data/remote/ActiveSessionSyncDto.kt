/*
 * Moshi-serialized snapshot of an active session with its code, professor email, access token,
 * start time, module switches and optional location.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ActiveSessionSyncDto(
    val sessionCode: String,
    val professorEmail: String,
    val accessToken: String,
    val startedAt: Long,
    val webPortalEnabled: Boolean = true,
    val modulesState: Map<String, Boolean> = emptyMap(),
    val location: ProfessorLocationDto? = null,
    val alternativeValidationCode: String = ""
)
