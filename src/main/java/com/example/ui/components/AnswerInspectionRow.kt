package com.example.ui.components

/** One inspected answer row: the chosen and the correct answer for a question. */

data class AnswerInspectionRow(
    val questionId: Int,
    val chosen: String,
    val correct: String,
    val isCorrect: Boolean
)
