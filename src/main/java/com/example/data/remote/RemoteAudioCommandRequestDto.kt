/*
 * Payload for a remote audio command; the first four fields must be supplied, and the others
 * default to empty text, zero seconds and volume 1.0.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RemoteAudioCommandRequestDto(
    val sessionCode: String,
    val command: String,
    val audioEnabled: Boolean,
    val moduleId: Int,
    val audioId: String = "",
    val relativePath: String = "",
    val positionSeconds: Double = 0.0,
    val durationSeconds: Double = 0.0,
    val volume: Double = 1.0
)
