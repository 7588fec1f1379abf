/*
 * Holds one list response: ok flag, type, total, items, optional fixed message and message, each
 * with a default.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PrayerOrTestimonyListResponseDto(
    val ok: Boolean = false,
    val type: String = "",
    val total: Int = 0,
    val items: List<PrayerOrTestimonyItemDto> = emptyList(),
    val fixedMessage: FixedMessageDto? = null,
    val message: String = "",
)
