/*
 * Holds the slide, course and audio state that the remote service returns, parsed from JSON by a
 * Moshi adapter generated for this class.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

/**
 * Every property has a default, so any field missing from the JSON keeps that value: a missing
 * audioState reads as "stopped", and missing sequence counters read as 0.
 */
@JsonClass(generateAdapter = true)
data class SlideStateResponseDto(
    val ok: Boolean = false,
    val slideActive: Boolean = false,
    val courseActive: Boolean = false,
    val activeTurma: String = "",
    val slideUrl: String = "https://slides.example/slide/slide.php",
    val activeModule: Int = 0,
    val currentScreen: Int = 0,
    val totalScreens: Int = 0,
    val screenIndicator: String = "",
    val audioState: String = "stopped",
    val audioCommandSeq: Long = 0L,
    val fullscreenRequested: Boolean = false,
    val fullscreenCommandSeq: Long = 0L,
    val controlSeq: Long = 0L,
    val updatedMs: Long = 0L,
    val message: String = "",
)
