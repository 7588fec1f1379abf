/*
 * Room row for one finished exam attempt, keeping the student's name as it was then, the score,
 * the threshold applied and a JSON answers summary.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * New rows start as PENDING_CREATE, with updatedAt taken when the object is built.
 */
@Entity(tableName = "exam_attempts")
data class ExamAttemptEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val studentId: Long,
    val studentCode: String,
    val studentNameSnapshot: String,
    val attemptNumber: Int,
    val startedAt: Long,
    val finishedAt: Long,
    val durationSeconds: Long,
    val totalQuestions: Int = 20,
    val correctCount: Int,
    val wrongCount: Int,
    val scorePercent: Int,
    val passingThresholdUsed: Int,
    val approved: Boolean,
    val answersSummaryJson: String,
    val updatedAt: Long = System.currentTimeMillis(),
    val syncStatus: String = "PENDING_CREATE"
)
