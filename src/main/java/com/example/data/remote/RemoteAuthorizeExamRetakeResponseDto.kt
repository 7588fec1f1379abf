/*
 * Every property carries a default, so the class can be built from any subset of values.
 * releasedAt alone is nullable and defaults to null, and studyCycle starts at 1.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RemoteAuthorizeExamRetakeResponseDto(
    val ok: Boolean = false,
    val alreadyReleased: Boolean = false,
    val studentCode: String = "",
    val examAuthorized: Boolean = false,
    val releasedAttemptNumber: Int = 0,
    val releasedBy: String = "",
    val releasedAt: Long? = null,
    val studyCycle: Int = 1,
    val failedAttemptsInCycle: Int = 0,
    val status: String = "",
    val message: String = ""
)
