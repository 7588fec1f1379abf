/*
 * Decoded ViaCEP address reply; every field is nullable with a null default, so a body carrying
 * any subset of the keys, even only erro, still decodes.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ViaCepResponse(
    val cep: String? = null,
    val logradouro: String? = null,
    val complemento: String? = null,
    val bairro: String? = null,
    val localidade: String? = null,
    val uf: String? = null,
    @Json(name = "erro") val erro: Boolean? = null
)
