/*
 * Holds one student record as it is carried in JSON during sync, as a single immutable data class
 * with no logic of its own: identity and contact data, address, enrollment timestamps, per-module
 * progress, exam release state, block state and photo fields.
 */
package com.example.data.remote

import com.squareup.moshi.JsonClass

/**
 * Moshi generates the adapter for this class at compile time. A field with a default may be left
 * out of the JSON and then takes that default, so an absent studyCycle reads as 1. A missing
 * non-null field with no default, such as status or updatedAt, makes parsing fail with a
 * JsonDataException. An explicit JSON null is accepted only by the nullable fields.
 */
@JsonClass(generateAdapter = true)
data class SyncStudentDto(
    val studentCode: String,
    val fullName: String,
    val cpf: String,
    val email: String,
    val phone: String,
    val birthDate: String,
    val institutionName: String,
    val ecclesiasticalRole: String,
    val cep: String,
    val street: String,
    val number: String,
    val complement: String,
    val neighborhood: String,
    val city: String,
    val stateUf: String,
    val lgpdAccepted: Boolean,
    val enrolledAt: Long,
    val activatedAt: Long,
    val expiresAt: Long,
    val responsibleProfessor: String,
    val module1StartedAt: Long? = null,
    val module2StartedAt: Long? = null,
    val module3StartedAt: Long? = null,
    val module1StudentCompletedAt: Long? = null,
    val module2StudentCompletedAt: Long? = null,
    val module3StudentCompletedAt: Long? = null,
    val module1CompletedAt: Long? = null,
    val module2CompletedAt: Long? = null,
    val module3CompletedAt: Long? = null,
    val examAuthorized: Boolean = false,
    val examWindowEndsAt: Long? = null,
    val studyCycle: Int = 1,
    val failedAttemptsInCycle: Int = 0,
    val requiresCourseRedo: Boolean = false,
    val lastExamReleasedBy: String? = null,
    val lastExamReleasedAt: Long? = null,
    val releasedAttemptNumber: Int = 0,
    val status: String,
    val isBlocked: Boolean = false,
    val previousStatusBeforeBlock: String? = null,
    val blockedAt: Long? = null,
    val blockedBy: String? = null,
    val updatedAt: Long,
    val photoBase64: String? = null,
    val photoUrl: String? = null,
    val unlockPasswordHash: String? = null
)
