/*
 * Outcome of comparing a student's registration photo with live captures: whether a face was
 * found and matched, the scores behind the decision, the liveness difference between the two
 * captures, a result code and the message shown to the student.
 */
package com.example.server

data class FacialComparisonResult(
    val faceDetected: Boolean,
    val isMatch: Boolean,
    val similarity: Double,
    val structuralSimilarity: Double,
    val histogramCorrelation: Double,
    val livenessMadDiff: Double,
    val resultCode: String,
    val userMessage: String
)
