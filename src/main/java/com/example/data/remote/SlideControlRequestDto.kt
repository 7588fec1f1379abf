/*
 * Request body carrying a slide command and optional module, screen and fullscreen values.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SlideControlRequestDto(
    val command: String,
    val moduleId: Int? = null,
    val screen: Int? = null,
    val fullscreen: Boolean? = null
)
