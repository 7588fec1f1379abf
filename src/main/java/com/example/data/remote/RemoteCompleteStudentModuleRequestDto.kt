/*
 * Describes the JSON body for completing a student's module: four required values, with the exam,
 * status, profile and timestamp fields falling back to the defaults shown.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RemoteCompleteStudentModuleRequestDto(
    val studentCode: String,
    val cpf: String,
    val moduleId: Int,
    val completedAt: Long,
    val examAuthorized: Boolean = false,
    val examWindowEndsAt: Long? = null,
    val status: String = "EM_FORMACAO",
    val fullName: String = "",
    val email: String = "",
    val phone: String = "",
    val responsibleProfessor: String = "",
    val startedAt: Long? = null,
    val studentCompletedAt: Long? = null
)
