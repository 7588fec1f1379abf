/*
 * Holds a user to save: email, fullName and role must be given, while password, permissions and
 * login default to empty.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RemoteSaveUserRequestDto(
    val email: String,
    val fullName: String,
    val role: String,
    val password: String = "",
    val permissions: Map<String, Boolean> = emptyMap(),
    val login: String = ""
)
