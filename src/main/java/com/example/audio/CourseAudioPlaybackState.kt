/*
 * Enumerates five playback states for course audio, from stopped to error.
 */
package com.example.audio

enum class CourseAudioPlaybackState {
    STOPPED,
    LOADING,
    PLAYING,
    PAUSED,
    ERROR
}
