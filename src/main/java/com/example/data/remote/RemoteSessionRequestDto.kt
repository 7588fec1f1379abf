/*
 * Holds session data for Moshi JSON conversion; the first four values are required, while the rest
 * default to empty, true or null.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RemoteSessionRequestDto(
    val sessionCode: String,
    val professorEmail: String,
    val active: Boolean,
    val timestamp: Long,
    val accessToken: String = "",
    val webPortalEnabled: Boolean = true,
    val modulesState: Map<String, Boolean> = emptyMap(),
    val location: ProfessorLocationDto? = null,
    val alternativeValidationCode: String = ""
)
