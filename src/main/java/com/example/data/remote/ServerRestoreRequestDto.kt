/*
 * Request body naming a file to restore, with confirmRestore defaulting to true.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ServerRestoreRequestDto(
    val fileName: String,
    val confirmRestore: Boolean = true
)
