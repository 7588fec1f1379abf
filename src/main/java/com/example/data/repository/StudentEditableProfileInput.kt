/*
 * Carries a student's editable profile fields as plain strings: contact details, institution,
 * ecclesiastical role and a postal address split into parts.
 */
package com.example.data.repository

data class StudentEditableProfileInput(
    val email: String,
    val phone: String,
    val institutionName: String,
    val ecclesiasticalRole: String,
    val cep: String,
    val street: String,
    val number: String,
    val complement: String,
    val neighborhood: String,
    val city: String,
    val stateUf: String
)
