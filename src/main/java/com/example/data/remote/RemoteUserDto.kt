/*
 * A user record whose fields all have defaults for missing JSON keys; role falls back to
 * "PROFESSOR" and permissions to an empty map.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RemoteUserDto(
    val id: Long = 0L,
    val email: String = "",
    val login: String = "",
    val fullName: String = "",
    val role: String = "PROFESSOR",
    val permissions: Map<String, Boolean> = emptyMap(),
    val blocked: Boolean = false,
    val mustChangePassword: Boolean = false
)
