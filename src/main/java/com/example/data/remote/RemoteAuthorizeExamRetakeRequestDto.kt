/*
 * Holds three required values that a Moshi adapter serializes to JSON.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RemoteAuthorizeExamRetakeRequestDto(
    val studentCode: String,
    val cpf: String,
    val releasedAt: Long
)
