/*
 * Handoff reply; every field defaults, so a sparse response still builds a complete object.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class IntercessorHandoffResponseDto(
    val ok: Boolean = false,
    val target: String = "",
    val handoffToken: String = "",
    val url: String = "",
    val message: String = ""
)
