/*
 * Carries a response's status flags, professor email, message and optional location, with a
 * default for every field.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LocationResponseDto(
    val ok: Boolean = false,
    val hasLocation: Boolean = false,
    val professorEmail: String = "",
    val message: String = "",
    val location: ProfessorLocationDto? = null
)
