/*
 * Holds one message record mapped by Moshi; every field has a default, so an absent JSON key
 * becomes 0, an empty string or isFixed true.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FixedMessageDto(
    val id: Long = 0,
    val key: String = "",
    val module: String = "",
    val title: String = "",
    val author: String = "",
    val content: String = "",
    val isFixed: Boolean = true,
    val updatedAtBr: String = ""
)
