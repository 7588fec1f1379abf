/*
 * Holds a success flag and a message, each taking its default when absent.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RemoteGenericResponseDto(
    val ok: Boolean = false,
    val message: String = ""
)
