/*
 * Every property has a default, so Moshi's generated adapter accepts JSON that omits any of them,
 * and user may be null.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RemoteAuthResponseDto(
    val ok: Boolean = false,
    val message: String = "",
    val apiToken: String = "",
    val requiresInitialSetup: Boolean = false,
    val user: RemoteUserDto? = null
)
