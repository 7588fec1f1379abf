/*
 * Holds three required strings; its adapter rejects JSON that lacks any of them.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RemoteAuthLoginRequestDto(
    val email: String,
    val password: String,
    val deviceId: String
)
