/*
 * Immutable snapshot of course broadcast audio: selected track, last command with its sequence
 * number, playback position, duration, volume and update time.
 */
package com.example.server

data class CourseBroadcastAudioState(
    val audioEnabled: Boolean = true,
    val moduleId: Int = 0,
    val audioId: String = "",
    val title: String = "",
    val relativePath: String = "",
    val command: String = "PARAR",
    val playbackState: String = "STOPPED",
    val positionSeconds: Double = 0.0,
    val durationSeconds: Double = 0.0,
    val volume: Double = 1.0,
    val commandSeq: Long = 0L,
    val updatedAtMs: Long = 0L
)
