/*
 * Moshi-generated JSON record for a prayer or testimony; any field missing from the JSON takes its
 * default.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PrayerOrTestimonyItemDto(
    val id: Long = 0L,
    val fullName: String = "",
    val description: String = "",
    val createdAt: String = "",
    val createdAtBr: String = ""
)
