/*
 * Pairs a question id with the option chosen for it.
 */
package com.example.data.repository

data class ExamAnswerSubmission(
    val questionId: Int,
    val selectedOption: String
)
