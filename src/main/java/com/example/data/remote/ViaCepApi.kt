/*
 * Retrofit suspend call that substitutes the given digits into ws/{cep}/json/ and decodes the body
 * as ViaCepResponse.
 */
package com.example.data.remote

import retrofit2.http.GET
import retrofit2.http.Path

/**
 * Cliente da API ViaCEP.
 * Busca endereço por CEP.
 */
interface ViaCepApi {
    @GET("ws/{cep}/json/")
    suspend fun lookupCep(@Path("cep") cepDigits: String): ViaCepResponse
}
