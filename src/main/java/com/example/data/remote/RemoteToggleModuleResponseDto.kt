/*
 * A response record in which every field has a default for absent JSON keys.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RemoteToggleModuleResponseDto(
    val ok: Boolean = false,
    val moduleId: Int = 0,
    val released: Boolean = false,
    val message: String = ""
)
