/*
 * Snapshot of one exam in progress, keyed by student code in the server's live map: who, since
 * when, how many of the questions are answered and which option each question id got, the last
 * activity time and the channel ("APP" on the tablet, "PORTAL" on the web portal).
 */
package com.example.server

data class LiveExamProgress(
    val studentCode: String,
    val studentName: String,
    val startedAt: Long,
    val answeredCount: Int,
    val totalCount: Int,
    val answersMap: Map<Int, String>,
    val lastActiveAt: Long,
    val source: String
)
