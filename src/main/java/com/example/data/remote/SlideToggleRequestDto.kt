/*
 * Request body with the desired active state and an optional sessionCode.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SlideToggleRequestDto(
  val active: Boolean,
  // Não obrigatório.
  val sessionCode: String = "",
)
