/*
 * Carries the registration form of a new student as plain strings: photo path, personal data,
 * institution, ecclesiastical role, a postal address split into parts, the unlock password and the
 * LGPD consent.
 */
package com.example.data.repository

data class StudentRegistrationInput(
    val photoPath: String?,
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
    val unlockPassword: String
)
