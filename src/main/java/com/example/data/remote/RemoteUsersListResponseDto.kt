/*
 * Moshi-read response carrying a status flag, a message and a user list, each defaulted.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RemoteUsersListResponseDto(
    val ok: Boolean = false,
    val message: String = "",
    val users: List<RemoteUserDto> = emptyList()
)
