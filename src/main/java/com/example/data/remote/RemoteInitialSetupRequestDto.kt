/*
 * Carries an initial-setup request: the email, name and password for a superadmin and for a
 * professor, plus a device id, all required.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RemoteInitialSetupRequestDto(
    val superadminEmail: String,
    val superadminName: String,
    val superadminPassword: String,
    val professorEmail: String,
    val professorName: String,
    val professorPassword: String,
    val deviceId: String
)
