/*
 * Request DTO pairing an email with a blocked flag, both required.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RemoteToggleBlockRequestDto(val email: String, val blocked: Boolean)
