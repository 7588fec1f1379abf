/*
 * Immutable snapshot of course audio player state; the defaults describe audio enabled, no active
 * track, stopped playback, zero position and duration, and full volume.
 */
package com.example.audio

data class CourseAudioUiState(
    val audioEnabled: Boolean = true,
    val activeModuleId: Int = 0,
    val activeTrack: CourseAudioTrack? = null,
    val playbackState: CourseAudioPlaybackState = CourseAudioPlaybackState.STOPPED,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val volume: Float = 1f,
    val errorMessage: String? = null,
    val commandSeq: Long = 0L,
) {
    /**
     * These flags are derived only from playbackState, so at most one of them is true at a time.
     */
    val isPlaying: Boolean get() = playbackState == CourseAudioPlaybackState.PLAYING
    val isPaused: Boolean get() = playbackState == CourseAudioPlaybackState.PAUSED
    val isLoading: Boolean get() = playbackState == CourseAudioPlaybackState.LOADING
}
