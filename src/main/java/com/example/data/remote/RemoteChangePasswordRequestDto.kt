/*
 * Carries a target email, the current password and the new password as three required strings.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RemoteChangePasswordRequestDto(
    val targetEmail: String,
    val currentPassword: String,
    val newPassword: String
)
