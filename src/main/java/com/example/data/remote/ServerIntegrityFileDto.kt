/*
 * Describes one checked file; any field absent from the JSON defaults to empty or zero.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ServerIntegrityFileDto(
    val path: String = "",
    val status: String = "",
    val sha256: String = "",
    val sizeBytes: Long = 0L
)
