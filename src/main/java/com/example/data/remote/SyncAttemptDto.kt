package com.example.data.remote

import com.squareup.moshi.JsonClass

/**
 * Datos de un intento y sus resultados para la sincronización remota.
 */
@JsonClass(generateAdapter = true)
data class SyncAttemptDto(
    val studentCode: String,
    val attemptNumber: Int,
    val startedAt: Long,
    val finishedAt: Long,
    val durationSeconds: Long,
    val totalQuestions: Int,
    val correctCount: Int,
    val wrongCount: Int,
    val scorePercent: Int,
    val passingThresholdUsed: Int,
    val approved: Boolean,
    val answersSummaryJson: String = "[]" // JSON con el resumen de respuestas
)
