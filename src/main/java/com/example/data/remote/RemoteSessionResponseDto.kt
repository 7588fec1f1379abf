/*
 * Models the server's reply to a session request for Moshi to read. Each property has a default,
 * so fields missing from the JSON keep that value.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

/**
 * validationMode is the only default that is not empty, false or zero.
 */
@JsonClass(generateAdapter = true)
data class RemoteSessionResponseDto(
    val ok: Boolean = false,
    val sessionCode: String = "",
    val accessToken: String = "",
    val publicPortalUrl: String = "",
    val webPortalUrl: String = "",
    val webPortalEnabled: Boolean = false,
    val registerEnabled: Boolean = false,
    val message: String = "",
    val locationRequired: Boolean = false,
    val geoRequired: Boolean = false,
    val radiusMeters: Int = 0,
    val city: String = "",
    val stateUf: String = "",
    val validationMode: String = "CIDADE_UF",
    val alternativeValidationCode: String = ""
)
