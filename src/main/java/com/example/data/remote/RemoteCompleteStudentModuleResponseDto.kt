/*
 * Holds the reply to a module-completion request; every property has a default, so any key missing
 * from the JSON can be omitted.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RemoteCompleteStudentModuleResponseDto(
    val ok: Boolean = false,
    val studentCode: String = "",
    val moduleId: Int = 0,
    val completedAt: Long? = null,
    val examAuthorized: Boolean = false,
    val status: String = "",
    val message: String = "",
    val startedAt: Long? = null,
    val studentCompletedAt: Long? = null
)
