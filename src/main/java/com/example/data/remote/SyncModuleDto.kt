/*
 * Immutable holder for one module's fields, read from and written to JSON by Moshi; only
 * releasedAt is optional and defaults to null.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SyncModuleDto(
    val id: Int,
    val orderNumber: Int,
    val title: String,
    val subtitle: String,
    val presentation: String,
    val fullContent: String,
    val didacticMaterial: String,
    val estimatedMinutes: Int,
    val isReleasedToStudents: Boolean,
    val releasedAt: Long? = null,
)
