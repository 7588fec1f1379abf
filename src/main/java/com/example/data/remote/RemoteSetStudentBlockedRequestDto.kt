/*
 * Carries studentCode, cpf and a blocked flag, serialised through a Moshi adapter.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RemoteSetStudentBlockedRequestDto(
    val studentCode: String,
    val cpf: String,
    val blocked: Boolean,
)
