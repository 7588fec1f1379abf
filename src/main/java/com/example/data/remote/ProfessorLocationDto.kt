/*
 * Carries one location record as JSON data: an email, address strings, coordinates, a radius, and
 * mode and session strings. Every field has a default, so missing keys still decode.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ProfessorLocationDto(
    val professorEmail: String = "",
    val cep: String = "",
    val street: String = "",
    val number: String = "",
    val neighborhood: String = "",
    val city: String = "",
    val stateUf: String = "",
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val radiusMeters: Int = 50,
    val updatedAt: String = "",
    val validationMode: String = "CIDADE_UF",
    val sessionCode: String = ""
)
