/*
 * Shows a list of students narrowed by a free-text search and a release-status filter, both held
 * in local Compose state. Each recomposition recomputes the filtered list from the students
 * parameter, so changing the query or filter rebuilds the lazy list. The role string decides the
 * top-bar title and whether the registration button appears. All changes to students go out
 * through the callback parameters. A private helper computes a rounded-down percentage average
 * across two exam results.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.data.local.LiveExamEntity
import com.example.data.local.QuestionEntity
import com.example.data.local.StudentEntity
import com.example.ui.components.IcbmTopBar
import com.example.ui.theme.goldPrimary
import com.example.ui.theme.navyDeep

@Composable
fun StudentsManagementScreen(
    role: String,
    students: List<StudentEntity>,
    existingCPFs: List<String>,
    liveExams: Map<String, LiveExamEntity>,
    questions: List<QuestionEntity>,
    isOnline: Boolean,
    onBack: () -> Unit,
    onNavigateRegister: () -> Unit,
    onEditStudent: (StudentEntity) -> Unit,
    onDeleteStudent: (StudentEntity) -> Unit,
    onToggleBlockStudent: (StudentEntity) -> Unit,
    onToggleExamRelease: (StudentEntity) -> Unit,
) {
    // State is held with remember, so it survives recompositions but resets when this composable
    // leaves the composition.
    var searchQuery by remember { mutableStateOf("") }
    var statusFilter by remember { mutableStateOf("Todos") }
    var selectedStudent by remember { mutableStateOf<StudentEntity?>(null) }
    var editingStudent by remember { mutableStateOf<StudentEntity?>(null) }
    var deletingStudent by remember { mutableStateOf<StudentEntity?>(null) }
    var blockingStudentTarget by remember { mutableStateOf<Pair<StudentEntity, Boolean>?>(null) }
    var confirmingExamReleaseStudent by remember { mutableStateOf<StudentEntity?>(null) }

    // Runs on every recomposition. For example, the query " Ana " becomes "ana" and matches any
    // name, RG or CPF containing it. With the filter "Bloqueados", only students whose status is
    // anything other than "LIBERADO" remain.
    val filtered = students.filter { student ->
        val q = searchQuery.trim().lowercase()
        val matchesQuery = q.isEmpty() || matchesStudentQuery(student, q)
        val matchesFilter = when (statusFilter) {
            "Liberados" -> student.status == "LIBERADO"
            "Bloqueados" -> student.status != "LIBERADO"
            else -> true
        }
        matchesQuery && matchesFilter
    }

    // Any role other than "PROFESSOR" gets the read-only title, and the subtitle counts all
    // students rather than only those passing the filter.
    Scaffold(
        topBar = {
            IcbmTopBar(
                title = if (role == "PROFESSOR") "Gerenciar Alunos" else "Consultar Alunos",
                subtitle = "${students.size} cadastrados",
                isOnline = isOnline,
                onBack = onBack
            )
        },
        floatingActionButton = {
            // Only professors may register new students
            if (role == "PROFESSOR") {
                FloatingActionButton(
                    onClick = onNavigateRegister,
                    modifier = Modifier.testTag("fab_add_student"),
                    containerColor = goldPrimary,
                    contentColor = navyDeep
                ) {
                    Icon(Icons.Default.PersonAdd, contentDescription = "Cadastrar Novo (Professor)")
                }
            }
        }
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(innerPadding),
            contentPadding = PaddingValues(top = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Receives both the filtered list and the full list, plus the current query and
            // filter.
            studentsListItems(
                filtered, role, liveExams, questions,
                searchQuery, statusFilter, students, selectedStudent
            )
        }
    }
}

/**
 * Expects q to be already trimmed and lowercased. A null CPF is treated as empty, so for such
 * students only the name or RG can match a non-empty query.
 */
private fun matchesStudentQuery(student: StudentEntity, q: String): Boolean {
    return student.studentName.lowercase().contains(q) ||
            student.rgNumber.lowercase().contains(q) ||
            (student.cpf ?: "").lowercase().contains(q)
}

/**
 * Averages only the exams that have a nonzero score or total, truncating each percentage and the
 * mean. For example, 8 of 10 gives 80 and 3 of 4 gives 75, so the result is (80 + 75) / 2 = 77.
 * With neither exam present, it returns 0.
 */
private fun calculateStudentAverage(student: StudentEntity): Int {
    var totalPercent = 0
    var count = 0
    if (student.examBScore > 0 || student.examBTotal > 0) {
        totalPercent += (student.examBScore.toFloat() / student.examBTotal * 100).toInt()
        count++
    }
    if (student.ptScore > 0 || student.ptTotal > 0) {
        totalPercent += (student.ptScore.toFloat() / student.ptTotal * 100).toInt()
        count++
    }
    return if (count > 0) totalPercent / count else 0
}
