/*
 * Builds one DashboardStats snapshot from student status counts, the attempt total and a
 * running-server flag. The clock is read once, so every expiry check uses the same instant.
 */
package com.example.ui.viewmodel

import com.example.data.local.ExamAttemptEntity
import com.example.data.local.StudentEntity
import com.example.server.CourseServerState

fun calculateDashboardStats(
    studentList: List<StudentEntity>,
    attemptList: List<ExamAttemptEntity>,
    serverState: CourseServerState
): DashboardStats {
    val nowMillis = System.currentTimeMillis()
    val activeInFormacao = studentList.count { it.status == "EM_FORMACAO" || it.status == "APTO_PROVA" }
    val approvedCount = studentList.count { it.status == "APROVADO" }
    val reprovedCount = studentList.count { it.status == "REPROVADO" }
    // Counts unexpired, unapproved students who are either authorized or still have modules left,
    // so an unauthorized student with all modules done is excluded.
    val pendingExams = studentList.count {
        !it.isExpired(nowMillis) && it.status != "APROVADO" && (it.examAuthorized || !it.allModulesCompleted())
    }
    return DashboardStats(
        studentList.size,
        activeInFormacao,
        approvedCount,
        reprovedCount,
        attemptList.size,
        pendingExams,
        if (serverState.isRunning) 1 else 0
    )
}
