package com.example.data.remote

import com.squareup.moshi.JsonClass

/**
 * El shape es plano, sin nivel "data" anidado:
 *
 *   { ok, studentCode, blocked, status, previousStatusBeforeBlock, blockedAt, blockedBy, message }
 */
@JsonClass(generateAdapter = true)
data class RemoteSetStudentBlockedResponseDto(
    val ok: Boolean = false,
    val studentCode: String = "",
    val blocked: Boolean = false,
    val status: String = "",
    val previousStatusBeforeBlock: String? = null,
    val blockedAt: Long? = null,
    val blockedBy: String? = null,
    val message: String = ""
)
