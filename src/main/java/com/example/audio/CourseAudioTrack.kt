/*
 * Immutable description of one audio track, placed by order within a numbered module.
 */
package com.example.audio

data class CourseAudioTrack(
    val id: String,
    val moduleId: Int,
    val order: Int,
    val title: String,
    val relativePath: String
)
