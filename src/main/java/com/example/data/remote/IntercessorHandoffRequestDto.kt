/*
 * Request body for the handoff call, with target defaulting to "oracao.php".
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class IntercessorHandoffRequestDto(
    val target: String = "oracao.php"
)
