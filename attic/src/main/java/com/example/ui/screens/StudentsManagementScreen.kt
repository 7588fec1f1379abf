/*
 * Shows an administrative roster of students that can be searched and filtered by status. Each
 * student also gets dialogs for details, editing, blocking, deletion and release of an exam
 * attempt. All UI state lives in remembered variables inside StudentsManagementScreen. The data
 * lists arrive as parameters, and every change is handed back through callback lambdas, so the
 * screen never modifies a student itself. Tapping a card sets selectedStudent, which opens the
 * details dialog; each action button there sets one other target variable and clears
 * selectedStudent, so the details dialog closes as the chosen dialog opens. Confirming or
 * dismissing any dialog resets its target to null, which removes that dialog from composition.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.core.util.BrazilianValidators
import com.example.core.util.EcclesiasticalRoles
import com.example.data.local.ExamAttemptEntity
import com.example.data.local.QuestionEntity
import com.example.data.local.StudentEntity
import com.example.server.LiveExamProgress
import com.example.ui.theme.getCrimsonRejected
import com.example.ui.theme.getEmeraldApproved
import com.example.ui.theme.getNavyDeep
import java.util.Locale

/**
 * Returns true when the trimmed query is empty or occurs, ignoring case, in the full name, the
 * student code or the stored CPF string. As a last check, the query and the CPF are both passed
 * through BrazilianValidators.digitsOnly and compared in that reduced form, so a CPF query can
 * match even when its formatting differs from the stored value.
 */
fun matchesStudentSearchQuery(student: StudentEntity, query: String): Boolean {
    val q = query.trim()
    // Blank or whitespace-only input trims to "", so for example a query of "   " keeps every
    // student in the list.
    if (q.isEmpty()) return true
    if (student.fullName.contains(q, ignoreCase = true)) return true
    if (student.studentCode.contains(q, ignoreCase = true)) return true
    if (student.cpf.contains(q, ignoreCase = true)) return true
    // The isNotEmpty guard is needed because String.contains with an empty argument is always
    // true; without it, a query that reduces to nothing would match every CPF.
    val qDigits = BrazilianValidators.digitsOnly(q)
    if (qDigits.isNotEmpty() && BrazilianValidators.digitsOnly(student.cpf).contains(qDigits)) return true
    return false
}

/**
 * Composable for the whole roster screen and its dialogs. role picks the title, whether the add
 * button appears and whether module unlock controls and attempt history are shown. canEdit and
 * canDelete default from role but can be overridden separately. students feeds both the list and
 * the details dialog, attempts feeds the attempt history, and liveExams marks students whose
 * student code is one of its keys.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StudentsManagementScreen(
    role: String,
    canEdit: Boolean = role == "SUPERADMIN",
    canDelete: Boolean = role == "SUPERADMIN",
    students: List<StudentEntity>,
    attempts: List<ExamAttemptEntity> = emptyList(),
    questions: List<QuestionEntity> = emptyList(),
    liveExams: Map<String, LiveExamProgress> = emptyMap(),
    isOnline: Boolean,
    onSetModuleAccess: (studentId: Long, targetModule: Int, unlocked: Boolean) -> Unit,
    onCompleteModule: (studentId: Long, targetModule: Int) -> Unit,
    onAuthorizeExam: (studentId: Long) -> Unit,
    onAuthorizeRetake: (studentId: Long) -> Unit,
    onRenewValidity: (studentId: Long) -> Unit,
    onApplyExamSimultaneously: () -> Unit = {},
    onLaunchExamForStudent: (studentId: Long) -> Unit,
    onEditStudentAdmin: (StudentEntity) -> Unit,
    onDeleteStudentAdmin: (StudentEntity) -> Unit,
    onSetStudentBlocked: (StudentEntity, Boolean) -> Unit = { _, _ -> },
    onNavigateRegister: () -> Unit,
    onBack: () -> Unit
) {
    // --- Filter / Search States ---
    var searchQuery by remember { mutableStateOf("") }
    // These keys must stay in step with the chip list and the when branches below; any key without
    // a branch falls to else and shows everyone.
    var selectedStatusFilter by remember { mutableStateOf("TODOS") } // "TODOS", "APROVADO", "REPROVADO", "EXPIRADO", "EM_FORMACAO", "BLOQUEADO"
    // When non-null, the details dialog is shown. It holds the snapshot taken at tap time, which
    // the dialog re-resolves by id against the current students list.
    var selectedStudent by remember { mutableStateOf<StudentEntity?>(null) }
    // When non-null, the edit dialog is shown; it is set only from the details dialog's Editar
    // Cadastro button.
    var editingStudent by remember { mutableStateOf<StudentEntity?>(null) }
    // When non-null, the permanent-deletion confirmation is shown; it is set only when canDelete
    // is true.
    var deletingStudent by remember { mutableStateOf<StudentEntity?>(null) }
    // The details dialog fills this with the student and the inverse of their current blocked
    // flag, so the same dialog serves both directions.
    var blockingStudentTarget by remember { mutableStateOf<Pair<StudentEntity, Boolean>?>(null) } // Boolean: true = block, false = unblock
    // When non-null, the attempt-release confirmation is shown; its confirm button calls
    // onAuthorizeRetake for this student's id.
    var confirmingExamReleaseStudent by remember { mutableStateOf<StudentEntity?>(null) }

    // The filtered list is recomputed only when students, the query or the chip changes. attempts
    // and liveExams are not keys because the filter never reads them.
    val filteredStudents = remember(students, searchQuery, selectedStatusFilter) {
        // A student is kept only when both the search test and the status test pass.
        students.filter { s ->
            val matchesSearch = matchesStudentSearchQuery(s, searchQuery)
            // Expiry comes from the entity method, not only from the stored status, and it is
            // consulted by the EXPIRADO and EM_FORMACAO branches.
            val expiredDerived = s.isExpired()
            val isBlocked = s.isStudentBlocked()
            val matchesStatus = when (selectedStatusFilter) {
                "TODOS" -> true
                "APROVADO" -> !isBlocked && s.status == "APROVADO"
                "REPROVADO" -> !isBlocked && (s.status == "REPROVADO" || s.status == "REPROVADO_LIMITE_TENTATIVAS")
                "EXPIRADO" -> !isBlocked && (expiredDerived || s.status == "EXPIRADO")
                "EM_FORMACAO" -> !isBlocked && (!expiredDerived && (s.status == "EM_FORMACAO" || s.status == "APTO_PROVA"))
                "BLOQUEADO" -> isBlocked
                else -> true
            }
            // Both conditions must hold; for example, a name match under the BLOQUEADO chip still
            // hides an unblocked student.
            matchesSearch && matchesStatus
        }
    }

    // Scaffold supplies the rounded top bar and the conditional add button; its content padding is
    // applied first, so the search field is not drawn under the bar.
    Scaffold(
        topBar = {
            Surface(
                color = MaterialTheme.colorScheme.primary,
                shape = androidx.compose.foundation.shape.RoundedCornerShape(bottomStart = 24.dp, bottomEnd = 24.dp),
                shadowElevation = 2.dp
            ) {
                // The title row holds the back button and the role-dependent title, then a
                // weighted spacer pushes the connection label and the count to the trailing edge.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp, horizontal = 12.dp)
                ) {
                    // Back only calls onBack; no dialog state is cleared here.
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Voltar",
                            tint = androidx.compose.ui.graphics.Color.White
                        )
                    }
                    Spacer(modifier = Modifier.width(4.dp))
                    // The title text depends only on whether role equals SUPERADMIN.
                    Text(
                        text = if (role == "SUPERADMIN") "Gestão Acadêmica ACME" else "Portal Docente / Alunos",
                        style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Black),
                        color = androidx.compose.ui.graphics.Color.White
                    )
                    // weight(1f) takes all width left over, so the labels after it stay
                    // right-aligned whatever the title length.
                    Spacer(modifier = Modifier.weight(1f))

                    // Reflects only the isOnline parameter; nothing on this screen changes it.
                    Text(
                        text = if (isOnline) "ONLINE" else "OFFLINE",
                        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
                        color = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.85f)
                    )

                    // Counts every student passed in, not filteredStudents, so the number stays
                    // the same during searching and filtering.
                    Text(
                        text = "${students.size} CADASTROS",
                        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
                        color = androidx.compose.ui.graphics.Color.White.copy(alpha = 0.85f),
                        modifier = Modifier.padding(horizontal = 12.dp)
                    )
                }
            }
        },
        floatingActionButton = {
            if (role == "SUPERADMIN") {
                // Rendered only for the SUPERADMIN role, even when canEdit is passed as true for
                // another role; the button just calls onNavigateRegister.
                FloatingActionButton(
                    onClick = onNavigateRegister,
                    containerColor = MaterialTheme.colorScheme.primary
                ) {
                    Icon(Icons.Default.Add, contentDescription = "Inserir Aluno", tint = androidx.compose.ui.graphics.Color.White)
                }
            }
        }
    ) { pad ->
        Column(
            modifier = Modifier
                .padding(pad)
                .fillMaxSize()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Search bar
            OutlinedTextField(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                placeholder = { Text("Buscar por Nome, CPF ou Matrícula...") },
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.large,
                singleLine = true
            )

            // Status filter chips row
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The list order here is the display order. Tapping a chip sets
                // selectedStatusFilter, which is a key of filteredStudents, so the list is
                // filtered again at once.
                listOf("TODOS", "APROVADO", "REPROVADO", "EXPIRADO", "EM_FORMACAO", "BLOQUEADO").forEach { filter ->
                    val active = selectedStatusFilter == filter
                    // The active chip uses the primary colour and the others a translucent gray;
                    // clickable comes before padding, so the whole padded area responds to taps.
                    Box(
                        modifier = Modifier
                            .clip(MaterialTheme.shapes.medium)
                            .background(if (active) MaterialTheme.colorScheme.primary else Color.LightGray.copy(alpha = 0.3f))
                            .clickable { selectedStatusFilter = filter }
                            .padding(horizontal = 12.dp, vertical = 6.dp)
                    ) {
                        // Underscores are replaced only for display; for example EM_FORMACAO reads
                        // "EM FORMACAO" while the state keeps the underscored key.
                        Text(
                            text = filter.replace("_", " "),
                            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Black),
                            color = if (active) Color.White else MaterialTheme.colorScheme.onSurface
                        )
                    }
                }
            }

            // An empty students list and a filter that rejects everyone both end up here, and both
            // show the same centred message.
            if (filteredStudents.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("Nenhum cadastro encontrado com o filtro selecionado.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // items is called without a key, so rows are tracked by position within
                    // filteredStudents.
                    items(filteredStudents) { student ->
                        val expired = student.isExpired()
                        val isBlocked = student.isStudentBlocked()

                        // Tapping stores this row's student as selectedStudent. Blocked or expired
                        // students get a faintly tinted card so they stand out in the list.
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { selectedStudent = student },
                            shape = MaterialTheme.shapes.large,
                            colors = CardDefaults.cardColors(
                                containerColor = if (isBlocked || expired) getCrimsonRejected().copy(alpha = 0.04f) else MaterialTheme.colorScheme.surface
                            ),
                            elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
                        ) {
                            // Live status is looked up by studentCode, not by id, so liveExams
                            // must be keyed by student code for the dot and banner to appear.
                            val isLiveNow = liveExams.containsKey(student.studentCode)
                            // The outer Box lets the ATIVO AGORA banner overlay the row's
                            // top-start corner without taking layout space.
                            Box(modifier = Modifier.fillMaxWidth()) {
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    modifier = Modifier.fillMaxWidth().padding(14.dp)
                                ) {
                                    // Avatar / Photo thumb with green online dot
                                    Box(modifier = Modifier.size(50.dp)) {
                                        // This inner circle matches the 50 dp outer box, so the
                                        // live indicator aligned to the outer box's bottom-end
                                        // sits on the photo's edge.
                                        Box(
                                            modifier = Modifier
                                                .size(50.dp)
                                                .clip(CircleShape)
                                                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)),
                                            contentAlignment = Alignment.Center
                                        ) {
                                            // A null or empty photo URI falls back to the
                                            // placeholder glyph.
                                            if (!student.localPhotoUri.isNullOrEmpty()) {
                                                RemoteImage(
                                                    src = student.localPhotoUri,
                                                    contentDescription = "Celular",
                                                    modifier = Modifier.fillMaxSize(),
                                                    contentScale = ContentScale.Crop
                                                )
                                            } else {
                                                Text("👤", style = MaterialTheme.typography.headlineSmall)
                                            }
                                        }
                                        // The indicator is declared after the photo, so it draws
                                        // on top; its surface-coloured border separates it from
                                        // the image.
                                        if (isLiveNow) {
                                            Box(
                                                modifier = Modifier
                                                    .size(14.dp)
                                                    .align(Alignment.BottomEnd)
                                                    .clip(CircleShape)
                                                    .background(Color(0xFF16A34A))
                                                    .border(2.dp, MaterialTheme.colorScheme.surface, CircleShape)
                                            )
                                        }
                                    }

                                    Spacer(modifier = Modifier.width(12.dp))

                                    // The weighted column shrinks first, so long names ellipsize
                                    // instead of pushing the status badge off the card.
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(
                                            text = student.fullName,
                                            style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold),
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis
                                        )
                                        Text(
                                            text = "Data de Nasc.: ${BrazilianValidators.formatBirthDate(student.birthDate)}  •  Matrícula: ${student.studentCode}",
                                            style = MaterialTheme.typography.labelSmall,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant
                                        )
                                        // A null ecclesiasticalRole is displayed as "Aluno"; long
                                        // institution names are cut to one line.
                                        Text(
                                            text = "Instituição: ${student.institutionName}  •  Ministério: ${student.ecclesiasticalRole ?: "Aluno"}",
                                            style = MaterialTheme.typography.labelSmall,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis
                                        )
                                    }

                                    // Status Badge: BLOCKED · EXPIRED · VERIFIED — no raw "APROVADO" on roster.
                                    Surface(
                                        shape = androidx.compose.foundation.shape.RoundedCornerShape(4.dp),
                                        color = when {
                                            // The precedence is blocked, then expired, then
                                            // isVerifiedForPublicQr, then the fallback. The same
                                            // order is repeated in the label and text-colour whens
                                            // so that all three always agree.
                                            isBlocked -> getCrimsonRejected().copy(alpha = 0.15f)
                                            expired -> getCrimsonRejected().copy(alpha = 0.12f)
                                            student.isVerifiedForPublicQr() -> getEmeraldApproved().copy(alpha = 0.15f)
                                            else -> getNavyDeep().copy(alpha = 0.15f)
                                        },
                                        modifier = Modifier.padding(start = 8.dp)
                                    ) {
                                        // A blocked student that is also expired shows BLOQUEADO,
                                        // because the first matching branch wins.
                                        Text(
                                            text = when {
                                                isBlocked -> "BLOQUEADO"
                                                expired -> "EXPIRADO"
                                                // isVerifiedForPublicQr is consulted only when the
                                                // student is neither blocked nor expired.
                                                student.isVerifiedForPublicQr() -> "STATUS BLOCKCHAIN CONFERIDO"
                                                else -> "FORMAÇÃO CONTÍNUA"
                                            },
                                            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Black),
                                            color = when {
                                                isBlocked -> getCrimsonRejected()
                                                expired -> getCrimsonRejected()
                                                student.isVerifiedForPublicQr() -> getEmeraldApproved()
                                                else -> getNavyDeep()
                                            },
                                            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                                            fontSize = 10.sp
                                        )
                                    }
                                }
                                // The banner reuses isLiveNow and is declared after the row inside
                                // the outer Box, so it paints over the row's top-start corner.
                                if (isLiveNow) {
                                    Box(
                                        modifier = Modifier
                                            .align(Alignment.TopStart)
                                            .background(Color(0xFF16A34A), shape = androidx.compose.foundation.shape.RoundedCornerShape(topEnd = 6.dp, bottomEnd = 6.dp))
                                            .padding(horizontal = 6.dp, vertical = 2.dp)
                                    ) {
                                        Text("ATIVO AGORA", color = Color.White, style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Black, fontSize = 9.sp))
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Student details dialog
    selectedStudent?.let { selRaw ->
        val sel = students.find { it.id == selRaw.id } ?: selRaw
        // sel is found again by id in the current students list, falling back to the tapped
        // snapshot, so these flags and the fields below follow updates that arrive while the
        // dialog is open.
        val selExpired = sel.isExpired()
        val selBlocked = sel.isStudentBlocked()
        // The only dialog button is Fechar; the administrative actions live inside the text
        // column, and each one closes this dialog when tapped.
        AlertDialog(
            onDismissRequest = { selectedStudent = null },
            confirmButton = {
                TextButton(onClick = { selectedStudent = null }) { Text("Fechar") }
            },
            title = { Text(sel.fullName) },
            text = {
                val selAttempts = attempts.filter { it.studentId == sel.id }.sortedByDescending { a -> a.completedAt.takeIf { timestamp -> timestamp > 0L } ?: a.startedAt }
                val hasFaltasCheck = ModuleAccessPolicy.hasFaltasOrNotas(sel)
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // selAttempts holds this student's attempts newest first, using completedAt
                    // when it is above zero and startedAt otherwise; for example, an attempt with
                    // completedAt 0 sorts by its start time. hasFaltasCheck gates the module
                    // controls below.
                    Text("Código Corporativo: ${sel.studentCode}", fontWeight = FontWeight.Bold)
                    // Queries the entity again rather than using selBlocked; both come from sel,
                    // so they give the same result.
                    if (!sel.isStudentBlocked()) {
                        StudentReportBadgeCard(sel)
                    }
                    // The blocked notice takes precedence over the expired one. All personal and
                    // academic details, plus module controls and history, appear only in the final
                    // else, for active students.
                    if (selBlocked) {
                        Text(
                            "STATUS BLOQUEADO: O acesso deste aluno está temporariamente suspenso.",
                            color = getCrimsonRejected(),
                            fontWeight = FontWeight.Black
                        )
                    } else if (selExpired) {
                        Text(
                            "STATUS EXPIRADO: Portal e app bloqueados até regularização documental na secretaria.",
                            color = getCrimsonRejected(),
                            fontWeight = FontWeight.Black
                        )
                    } else {
                        // The fee is stored in cents and is passed to formatBrazilianCurrency
                        // unchanged.
                        Text(
                            text = "Mensalidade ACME: ${RemoteApiService.formatBrazilianCurrency(sel.monthlyFeeCents)}",
                            color = getNavyDeep(),
                            fontWeight = FontWeight.Black
                        )
                        Text("Instituição de Origem: ${sel.institutionName}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Text("Cargo Ministerial: ${sel.ecclesiasticalRole ?: "Aluno"}", color = getNavyDeep(), fontWeight = FontWeight.Bold)
                        Text("Email: ${sel.email}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Text("Celular: ${sel.phone}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Text("CPF: ${BrazilianValidators.formatCpf(sel.cpf)}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Text("Data de Nasc.: ${BrazilianValidators.formatBirthDate(sel.birthDate)}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        // authorizedModules is also the upper bound of the per-module unlock loop
                        // further down.
                        Text("Cotas Liberadas: Ciclo ${sel.studyCycle} (Até o Módulo ${sel.authorizedModules})", fontWeight = FontWeight.Bold)
                        // examEnabled alone selects both the label and its colour.
                        Text(
                            text = "Prova Oficial Habilitada: ${if (sel.examEnabled) "✅ SIM (Ciclo ${sel.studyCycle})" else "⛔ NÃO LIBERADA"}",
                            color = if (sel.examEnabled) getEmeraldApproved() else Color.Gray,
                            fontWeight = FontWeight.Black
                        )
                        Text(
                            text = "Aprov. Ciclos: ${formatApprovedCycleStamps(sel.approvedCycles)}",
                            color = getNavyDeep(),
                            fontWeight = FontWeight.Bold
                        )
                        // The shown attempt number is retakeCount + 1. The line turns red once
                        // retakeCount reaches maxRetakeAttempts - 1: with a maximum of 3,
                        // retakeCount 1 shows "Tentativas 2/3" in navy, while retakeCount 2 shows
                        // "3/3" in red.
                        Text(
                            text = "Qtd. de Reapresentações: ${sel.retakeCount} (Tentativas ${sel.retakeCount + 1}/${sel.maxRetakeAttempts})",
                            fontWeight = FontWeight.Black,
                            color = if (sel.retakeCount >= sel.maxRetakeAttempts - 1) getCrimsonRejected() else getNavyDeep()
                        )

                        // Per-module unlock controls (SUPERADMIN only)
                        if (role == "SUPERADMIN" && hasFaltasCheck) {
                            Spacer(modifier = Modifier.height(4.dp))
                            Divider()
                            Spacer(modifier = Modifier.height(4.dp))
                            // Both the module rows and the attempt history sit inside this
                            // condition, so they appear only for SUPERADMIN and only when
                            // ModuleAccessPolicy.hasFaltasOrNotas returns true.
                            Text("Liberação Individual de Módulos Futuros:", fontWeight = FontWeight.ExtraBold)
                            (1..sel.authorizedModules).forEach { moduleNum ->
                                val unlocked = ModuleAccessPolicy.isModuleUnlocked(sel, moduleNum, hasFaltasCheck)
                                // There is one row per module from 1 to authorizedModules; zero or
                                // a negative value makes the range empty, so no rows appear.
                                // unlocked comes from ModuleAccessPolicy.isModuleUnlocked.
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 2.dp)
                                        .clip(MaterialTheme.shapes.small)
                                        .background(if (unlocked) getEmeraldApproved().copy(alpha = 0.05f) else getCrimsonRejected().copy(alpha = 0.04f))
                                        .padding(6.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(
                                        text = "Módulo $moduleNum: ${if (unlocked) "🔓 Desbloqueado" else "🔒 Couraçado"}",
                                        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Black),
                                        modifier = Modifier.weight(1f)
                                    )
                                    // Sends the inverse of the displayed state. The dialog keeps
                                    // no module state of its own, so the row changes only when an
                                    // updated students list arrives.
                                    TextButton(
                                        onClick = {
                                            onSetModuleAccess(sel.id, moduleNum, !unlocked)
                                        }
                                    ) {
                                        Text(if (unlocked) "Bloquear" else "Liberar")
                                    }
                                }
                            }

                            Spacer(modifier = Modifier.height(4.dp))
                            // Case-insensitive, this matches "Falta" or "Faltas", optional
                            // whitespace and a number between word boundaries. The replacement
                            // keeps the number under "Aulas": "faltas 3" becomes "Aulas 3" and
                            // "Faltas12" becomes "Aulas 12".
                            val sanitizedFees = Regex("""(?i)\bFaltas?\s*(\d+)\b""")
                            // At most the five newest attempts are shown, because selAttempts is
                            // already sorted newest first.
                            selAttempts.take(5).forEach { att ->
                                Card(
                                    modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                                    shape = MaterialTheme.shapes.extraSmall,
                                    colors = CardDefaults.cardColors(
                                        containerColor = if (att.isAproved) MaterialTheme.colorScheme.primary.copy(alpha = 0.06f) else getCrimsonRejected().copy(alpha = 0.06f)
                                    )
                                ) {
                                    Column(modifier = Modifier.padding(8.dp)) {
                                        // Locale.US forces a dot decimal separator, so the replace
                                        // reliably turns it into a comma; for example, a score of
                                        // 7.5 formats to "7.50" and then to "7,50".
                                        val safeScore = String.format(Locale.US, "%.2f", att.score.toDouble()).replace(".", ",")
                                        // A null examCycle or retakeAttemptNumber is displayed as
                                        // 1.
                                        Text(
                                            text = "Ciclo ${att.examCycle ?: 1} (Tentativa ${att.retakeAttemptNumber ?: 1}): Nota $safeScore / 10,00 (${if (att.isAproved) "Aprovado" else "Reprovado"})",
                                            fontWeight = FontWeight.Black,
                                            color = if (att.isAproved) MaterialTheme.colorScheme.primary else getCrimsonRejected()
                                        )
                                        // Show detailed expectations + sanitized class attendance
                                        Text(
                                            text = "Padrões: ${att.feedback.replace(sanitizedFees, "Aulas $1")}",
                                            style = MaterialTheme.typography.labelSmall,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant
                                        )
                                        Text("Gabarito Correto: ${att.correctCount} | Questões Incorretas: ${att.wrongCount}", style = MaterialTheme.typography.labelSmall)
                                    }
                                }
                            }
                        }
                    } // end else (active student)

                    // Administrative actions
                    if (selExpired && !selBlocked) {
                        // Renewal is offered only to expired students who are not blocked; it
                        // calls onRenewValidity directly, without a confirmation step.
                        TextButton(onClick = { onRenewValidity(sel.id) }) { Text("Renovar Validade") }
                    }
                    // Release is offered only to students who are neither blocked nor expired.
                    // Tapping opens the confirmation dialog with sel and closes this one. The
                    // ordinal comes from nextProfessorReleaseOrdinal.
                    if (!selBlocked && !selExpired) {
                        TextButton(onClick = {
                            confirmingExamReleaseStudent = sel
                            selectedStudent = null
                        }) { Text("Autorizar ${sel.nextProfessorReleaseOrdinal()}ª Tentativa") }
                    }
                    // canEdit gates both editing and the block or unblock action, so a role that
                    // may edit may also block.
                    if (canEdit) {
                        TextButton(onClick = {
                            editingStudent = sel
                            selectedStudent = null
                        }) { Text("Editar Cadastro") }
                        // The pair carries the target and the action worked out from the current
                        // state: a blocked student produces false, meaning unblock.
                        TextButton(onClick = {
                            blockingStudentTarget = sel to !selBlocked
                            selectedStudent = null
                        }) { Text(if (selBlocked) "Desbloquear Aluno" else "Bloquear Aluno") }
                    }
                    // Deletion takes two taps: this button only opens the confirmation dialog.
                    if (canDelete) {
                        TextButton(onClick = {
                            deletingStudent = sel
                            selectedStudent = null
                        }) { Text("Excluir Cadastro") }
                    }
                }
            }
        )
    }

    // Edit student dialog
    editingStudent?.let { editing ->
        var editName by remember { mutableStateOf(editing.fullName) }
        // The edit fields are remembered inside this let block without keys. They are seeded from
        // editing when the dialog enters composition and discarded when editingStudent returns to
        // null, so every opening starts from the snapshot's values.
        var editEmail by remember { mutableStateOf(editing.email) }
        var editPhone by remember { mutableStateOf(editing.phone) }
        var editInstitution by remember { mutableStateOf(editing.institutionName) }
        // The initial role goes through EcclesiasticalRoles.normalizeOrKeep. The options come from
        // optionsIncluding with the original role, remembered per that role.
        var editRole by remember { mutableStateOf(EcclesiasticalRoles.normalizeOrKeep(editing.ecclesiasticalRole)) }
        var roleMenuExpanded by remember { mutableStateOf(false) }
        val roleOptions = remember(editing.ecclesiasticalRole) { EcclesiasticalRoles.optionsIncluding(editing.ecclesiasticalRole) }
        // Salvar sends a copy of editing with only these five fields replaced; every other field,
        // id and studentCode included, comes from the snapshot. Dismissing or Cancelar discards
        // the edits.
        AlertDialog(
            onDismissRequest = { editingStudent = null },
            confirmButton = {
                Button(onClick = {
                    onEditStudentAdmin(
                        editing.copy(
                            fullName = editName,
                            email = editEmail,
                            phone = editPhone,
                            institutionName = editInstitution,
                            ecclesiasticalRole = editRole
                        )
                    )
                    editingStudent = null
                }) { Text("Salvar") }
            },
            dismissButton = {
                TextButton(onClick = { editingStudent = null }) { Text("Cancelar") }
            },
            title = { Text("Editar Cadastro — ${editing.studentCode}") },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    OutlinedTextField(
                        value = editName,
                        onValueChange = { editName = it },
                        label = { Text("Nome Completo") },
                        modifier = Modifier.fillMaxWidth()
                    )
                    OutlinedTextField(
                        value = editEmail,
                        onValueChange = { editEmail = it },
                        label = { Text("Email") },
                        modifier = Modifier.fillMaxWidth()
                    )
                    // Each keystroke passes through formatPhone before it is stored, so the field
                    // always shows the formatted value instead of the raw input.
                    OutlinedTextField(
                        value = editPhone,
                        onValueChange = { editPhone = BrazilianValidators.formatPhone(it) },
                        label = { Text("Celular") },
                        modifier = Modifier.fillMaxWidth()
                    )
                    OutlinedTextField(
                        value = editInstitution,
                        onValueChange = { editInstitution = it },
                        label = { Text("Instituição") },
                        modifier = Modifier.fillMaxWidth()
                    )
                    // Tapping the anchor toggles the menu. The text field is read-only, so the
                    // role can change only by choosing an option.
                    ExposedDropdownMenuBox(
                        expanded = roleMenuExpanded,
                        onExpandedChange = { roleMenuExpanded = !roleMenuExpanded }
                    ) {
                        // menuAnchor ties the menu's position to this field; the test tag lets UI
                        // tests find the role input.
                        OutlinedTextField(
                            value = editRole,
                            onValueChange = {},
                            readOnly = true,
                            label = { Text("Cargo Ministerial") },
                            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = roleMenuExpanded) },
                            singleLine = true,
                            modifier = Modifier
                                .menuAnchor()
                                .fillMaxWidth()
                                .testTag("admin_edit_ecclesiastical_role_input")
                        )
                        ExposedDropdownMenu(
                            expanded = roleMenuExpanded,
                            onDismissRequest = { roleMenuExpanded = false }
                        ) {
                            // Choosing an option both sets editRole and closes the menu; nothing
                            // is sent until Salvar is tapped.
                            roleOptions.forEach { option ->
                                DropdownMenuItem(
                                    text = { Text(option) },
                                    onClick = {
                                        editRole = option
                                        roleMenuExpanded = false
                                    }
                                )
                            }
                        }
                    }
                }
            }
        )
    }

    // Block / unblock confirmation dialog
    blockingStudentTarget?.let { (target, block) ->
        AlertDialog(
            onDismissRequest = { blockingStudentTarget = null },
            confirmButton = {
                Button(
                    onClick = {
                        onSetStudentBlocked(target, block)
                        blockingStudentTarget = null
                    },
                    modifier = Modifier.testTag(if (block) "btn_confirm_block_student" else "btn_confirm_unblock_student"),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (block) getCrimsonRejected() else getEmeraldApproved(),
                        contentColor = Color.White
                    )
                ) {
                    // The button label, colours and test tag are all chosen from block, so a
                    // single dialog serves both blocking and unblocking.
                    Text(if (block) "Confirmar Bloqueio" else "Confirmar Desbloqueio", fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(onClick = { blockingStudentTarget = null }) { Text("Cancelar") }
            },
            title = {
                Text(
                    if (block) "BLOQUEAR ALUNO" else "DESBLOQUEAR ALUNO",
                    color = if (block) getCrimsonRejected() else getEmeraldApproved(),
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The block message is generic, while the unblock message names the student
                    // and states that their history is kept.
                    Text(
                        text = if (block) {
                            "Deseja realmente bloquear o acesso deste aluno ao sistema de Capelania ACME?"
                        } else {
                            "Deseja desbloquear o acesso de ${target.fullName} (${target.studentCode}) ao sistema de Capelania ACME? Todo o histórico de cadastro, módulos, notas e documentos será mantido."
                        },
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // This identity line shows the CPF as stored, without the formatCpf call used
                    // in the details dialog.
                    Text(
                        text = "${target.fullName} • ${target.studentCode} • CPF ${target.cpf}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        )
    }

    // Delete confirmation dialog
    deletingStudent?.let { deleting ->
        AlertDialog(
            onDismissRequest = { deletingStudent = null },
            confirmButton = {
                Button(
                    onClick = {
                        onDeleteStudentAdmin(deleting)
                        deletingStudent = null
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = getCrimsonRejected())
                ) { Text("Excluir") }
            },
            dismissButton = {
                TextButton(onClick = { deletingStudent = null }) { Text("Cancelar") }
            },
            title = { Text("Excluir Cadastro") },
            text = {
                Text("Deseja excluir permanentemente o cadastro de ${deleting.fullName} (${deleting.studentCode})?")
            }
        )
    }

    // Exam attempt release confirmation dialog
    confirmingExamReleaseStudent?.let { releasing ->
        val nextOrdinal = releasing.nextProfessorReleaseOrdinal()
        // Confirm calls onAuthorizeRetake with the id and then clears the state. nextOrdinal comes
        // from the snapshot taken when the release button was tapped, not from a fresh lookup in
        // students.
        AlertDialog(
            onDismissRequest = { confirmingExamReleaseStudent = null },
            confirmButton = {
                Button(
                    onClick = {
                        onAuthorizeRetake(releasing.id)
                        confirmingExamReleaseStudent = null
                    },
                    modifier = Modifier.testTag("btn_confirmar_aplicar_prova_aluno"),
                    colors = ButtonDefaults.buttonColors(containerColor = getNavyDeep(), contentColor = Color.White)
                ) { Text("Confirmar") }
            },
            dismissButton = {
                TextButton(
                    onClick = { confirmingExamReleaseStudent = null },
                    modifier = Modifier.testTag("btn_cancelar_aplicar_prova_aluno")
                ) { Text("Cancelar") }
            },
            title = {
                Text(
                    "Autorizar ${nextOrdinal}ª Tentativa",
                    color = getNavyDeep(),
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The same nextOrdinal value feeds the title, this question and the summary
                    // line, so all three always show the same number.
                    Text(
                        text = "Confirma a liberação da ${nextOrdinal}ª tentativa da Prova Oficial para este aluno? O botão ATIVAR PROVA será exibido automaticamente no Portal do Aluno.",
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // The cycle shown is the snapshot's studyCycle, matching the value displayed
                    // in the details dialog at the moment of the tap.
                    Text(
                        text = "${releasing.fullName} (${releasing.studentCode}) • ${nextOrdinal}ª tentativa (Ciclo ${releasing.studyCycle})",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        )
    }
}
