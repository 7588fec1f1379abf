/*
 * Holds the result of a cep lookup; every property has a default, so missing JSON keys give false
 * or empty values.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CepLookupDto(
    val ok: Boolean = false,
    val found: Boolean = false,
    val cep: String = "",
    val logradouro: String = "",
    val bairro: String = "",
    val localidade: String = "",
    val uf: String = "",
    val message: String = ""
)
