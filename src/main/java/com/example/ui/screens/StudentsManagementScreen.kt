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
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Assignment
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
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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
import com.example.ui.components.StudentPhotoAvatar
import com.example.ui.components.StudentStatusChip
import com.example.ui.theme.amberPending
import com.example.ui.theme.amberSoft
import com.example.ui.theme.crimsonRejected
import com.example.ui.theme.crimsonSoft
import com.example.ui.theme.emeraldApproved
import com.example.ui.theme.emeraldSoft
import com.example.ui.theme.getCrimsonRejected
import com.example.ui.theme.getEmeraldApproved
import com.example.ui.theme.getNavyDeep
import com.example.ui.theme.goldPrimary
import com.example.ui.theme.navyDeep
import com.example.ui.theme.surfaceVariantLight
import java.util.Locale
import kotlin.Pair
import kotlin.Triple
import kotlin.collections.take
import kotlin.ranges.coerceIn
import kotlin.text.trim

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
    val selectedStudentState = remember { mutableStateOf<StudentEntity?>(null) }
    var selectedStudent by selectedStudentState
    // When non-null, the edit dialog is shown; it is set only from the details dialog's Editar
    // Cadastro button.
    val editingStudentState = remember { mutableStateOf<StudentEntity?>(null) }
    var editingStudent by editingStudentState
    // When non-null, the permanent-deletion confirmation is shown; it is set only when canDelete
    // is true.
    val deletingStudentState = remember { mutableStateOf<StudentEntity?>(null) }
    var deletingStudent by deletingStudentState
    // The details dialog fills this with the student and the inverse of their current blocked
    // flag, so the same dialog serves both directions.
    val blockingStudentTargetState = remember { mutableStateOf<Pair<StudentEntity, Boolean>?>(null) } // Boolean: true = block, false = unblock
    var blockingStudentTarget by blockingStudentTargetState
    // When non-null, the attempt-release confirmation is shown; its confirm button calls
    // onAuthorizeRetake for this student's id.
    val confirmingExamReleaseStudentState = remember { mutableStateOf<StudentEntity?>(null) }
    var confirmingExamReleaseStudent by confirmingExamReleaseStudentState

    // The filtered list is recomputed only when students, the query or the chip changes. attempts
    // and liveExams are not keys because the filter never reads them.
    val filteredStudents = remember(students, searchQuery, selectedStatusFilter) {
        // A student is kept only when both the search test and the status test pass.
        students.filter { s ->
            val matchesSearch = matchesStudentSearchQuery(s, searchQuery)
            // Expiry comes from the entity method, not only from the stored status, and it is
            // consulted by the EXPIRADO and EM_FORMACAO branches.
            val expiredDerived = s.isExpired()
            val isBlocked = s.isStudentBlocked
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

            if (role == "PROFESSOR") {
                Button(
                    onClick = onApplyExamSimultaneously,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("btn_aplicar_prova_simultanea")
                ) {
                    Text("APLICAR PROVA SIMULTÂNEA (20 MIN)", fontWeight = FontWeight.Bold)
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
                        val isBlocked = student.isStudentBlocked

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
                                Column { StudentsManagementElevatedCardContent(student, expired, selectedStudentState) }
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
        val selBlocked = sel.isStudentBlocked
        // The only dialog button is Fechar; the administrative actions live inside the text
        // column, and each one closes this dialog when tapped.
        AlertDialog(
            onDismissRequest = { selectedStudent = null },
            confirmButton = {
                TextButton(onClick = { selectedStudent = null }) { Text("Fechar") }
            },
            title = { Text(sel.fullName) },
            text = {
                StudentCard(
                    isBlocked = selBlocked,
                    fresh = sel,
                    role = role,
                    attempts = attempts,
                    expired = selExpired,
                    onRenewValidity = { renewValidityAction(onRenewValidity, it) },
                    onAuthorizeExam = { onAuthorizeExam(it.id) },
                    onLaunchExam = { onLaunchExamForStudent(it.id) },
                    canEdit = canEdit,
                    canDelete = canDelete,
                    onCompleteModule = { s, n -> completeModuleAction(onCompleteModule, s, n) },
                    onSetModuleAccess = { s, n, unlocked -> setModuleAccessAction(onSetModuleAccess, s, n, unlocked) },
                    confirmingExamReleaseStudent = confirmingExamReleaseStudentState,
                    selectedStudent = selectedStudentState,
                    editingStudent = editingStudentState,
                    deletingStudent = deletingStudentState,
                    blockingStudentTarget = blockingStudentTargetState
                )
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

/*
 * Renders the detail card for one selected student in Compose, as a single private composable that
 * reads a StudentEntity and its exam attempts and changes nothing itself. Every action goes
 * outward, either through the callback parameters (module completion, module access, validity
 * renewal) or by assigning the student to one of the MutableState holders passed in by the caller,
 * which the caller observes to start edit, delete, block or exam-release flows. The role string
 * picks the control section: professors get module and exam controls, while editors, deleters and
 * superadmins get administrative buttons.
 */
// Detail content of the selected student: personal data, module controls,
// exam history and the role-dependent action buttons.
@Composable
private fun StudentCard(
    isBlocked: Boolean,
    fresh: StudentEntity,
    role: String,
    attempts: List<ExamAttemptEntity>,
    expired: Boolean,
    onRenewValidity: (StudentEntity) -> Unit,
    onAuthorizeExam: (StudentEntity) -> Unit,
    onLaunchExam: (StudentEntity) -> Unit,
    canEdit: Boolean,
    canDelete: Boolean,
    onCompleteModule: (StudentEntity, Int) -> Unit,
    onSetModuleAccess: (StudentEntity, Int, Boolean) -> Unit,
    confirmingExamReleaseStudent: MutableState<StudentEntity?>,
    selectedStudent: MutableState<StudentEntity?>,
    editingStudent: MutableState<StudentEntity?>,
    deletingStudent: MutableState<StudentEntity?>,
    blockingStudentTarget: MutableState<Pair<StudentEntity, Boolean>?>
) {
    // The whole card scrolls as one column because it can grow long: personal data, three module
    // rows, up to five exam lines and a status block. Spacing is applied by the arrangement, so
    // children add no top padding of their own except the explicit Spacer in the exam section.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The blocked banner is shown for every role, before the summary row. Later sections use
        // the same isBlocked flag to disable controls, so the banner and the disabled state always
        // agree.
        if (isBlocked) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("student_blocked_status_banner"),
                color = crimsonSoft,
                shape = RoundedCornerShape(10.dp)
            ) {
                Text(
                    "Aluno Bloqueado",
                    modifier = Modifier.padding(12.dp),
                    color = crimsonRejected,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        // Resumo: foto à esquerda, informações do aluno à direita
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Both the local photo path and the remote URL are passed through, and the avatar
            // composable chooses between them. The full name is also handed over, presumably for a
            // fallback. The fixed 64 by 84 dp box keeps the row height stable whichever source is
            // used.
            StudentPhotoAvatar(
                photoPath = fresh.photoPath,
                remotePhotoUrl = fresh.remotePhotoUrl,
                studentName = fresh.fullName,
                modifier = Modifier
                    .width(64.dp)
                    .height(84.dp)
                    .clip(RoundedCornerShape(10.dp))
            )
            // weight(1f) gives this column all the row width left after the fixed-width avatar and
            // the 12 dp gap, so long codes or names wrap here and do not push the photo out.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                Text("Código: ${fresh.studentCode}", fontWeight = FontWeight.Bold)
                Text("CPF: ${fresh.cpf}")
                Text("Nasc: ${fresh.birthDate}")
                // The badge needs an exact, case-sensitive match on "APROVADO" and must also be
                // hidden for blocked students. An approved student who is later blocked therefore
                // loses the badge while the status itself stays unchanged.
                if (fresh.status == "APROVADO" && !isBlocked) {
                    Surface(
                        color = emeraldSoft,
                        shape = RoundedCornerShape(6.dp),
                        modifier = Modifier
                            .padding(top = 4.dp)
                            .testTag("student_detail_chaplain_badge")
                    ) {
                        Text(
                            text = "CAPELÃO",
                            color = emeraldApproved,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelSmall,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp)
                        )
                    }
                }
            }
        }
        Text("Contato: ${fresh.phone} | ${fresh.email}")
        Text("Instituição: ${fresh.institutionName}")
        Text("Cargo Eclesiástico: ${fresh.ecclesiasticalRole}")
        // The address is joined with fixed separators, so empty fields still leave their commas,
        // dashes and the slash in place, for example ", - , /" when every part is blank.
        Text("Endereço: ${fresh.street}, ${fresh.number} - ${fresh.neighborhood}, ${fresh.city}/${fresh.stateUf}")
        // Enrollment uses the timestamp formatter and validity uses the date-only formatter. The
        // two lines can therefore show different precision even when they come from values of the
        // same kind.
        Text("Matrícula: ${BrazilianValidators.formatTimestampBr(fresh.enrolledAt)}")
        Text("Validade (1 ano): ${BrazilianValidators.formatDateOnlyBr(fresh.expiresAt)}")
        Text("Professor Responsável: ${fresh.responsibleProfessor}")
        HorizontalDivider()

        // Role is compared with an exact string. Any role other than "PROFESSOR" falls through to
        // the administrative branch, and that branch appears only when an edit, delete or
        // superadmin right applies.
        if (role == "PROFESSOR") {
            // Professor Controls the modules unlocking and manual checkmarks
            Text(
                text = "Controle de Módulos e Prova",
                style = MaterialTheme.typography.titleSmall,
                color = navyDeep
            )

            // Each triple is (module number, unlocked flag, professor completion time). The number
            // is passed back through the callbacks, so it must stay 1 to 3 to match the module
            // fields read here.
            val modules = listOf(
                Triple(1, fresh.module1Unlocked, fresh.module1CompletedAt),
                Triple(2, fresh.module2Unlocked, fresh.module2CompletedAt),
                Triple(3, fresh.module3Unlocked, fresh.module3CompletedAt)
            )

            // The triple is destructured, and the module number is also used to look up the
            // student's own completion time. That gives two independent completion signals for
            // each module.
            modules.forEach { (modNum, unlocked, completedAt) ->
                // Check if student has updated the module completion
                val studentCompletedAt = fresh.studentCompletedAtFor(modNum)
                
                // The first matching case wins, so order matters. If both times are set, the text
                // shows ✓✓ with the professor's date. If only the professor time is set, a single
                // ✓ is shown. If only the student time is set, the module is waiting for the
                // professor. With no completion at all, the unlocked flag picks "Liberado" or
                // "Bloqueado". A completed module never shows its lock state.
                val statusText = when {
                    completedAt != null && studentCompletedAt != null -> {
                        "Concluído ✓✓: ${BrazilianValidators.formatDateOnlyBr(completedAt)}"
                    }
                    completedAt != null -> {
                        "Concluído ✓: ${BrazilianValidators.formatDateOnlyBr(completedAt)}"
                    }
                    studentCompletedAt != null -> {
                        "Aluno concluiu ✓ • Aguardando Prof."
                    }
                    unlocked -> "Liberado"
                    else -> "Bloqueado"
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The text column takes the free width so the status line can wrap, while the
                    // Confirmar button and the switch stay aligned on the right.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            "Módulo $modNum",
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(
                            text = statusText,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }

                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // If professor confirms that the module was read/done manually
                        if (completedAt == null && !expired && !isBlocked) {
                            // The Confirmar button appears only when the professor has not yet
                            // completed the module and the student is neither expired nor blocked.
                            // Once onCompleteModule leads to a new completedAt on the entity, the
                            // button disappears on the next recomposition.
                            TextButton(onClick = { onCompleteModule(fresh, modNum) }) {
                                Text("Confirmar", fontSize = 12.sp)
                            }
                        }
                        // The switch shows the stored unlocked flag and sends the requested new
                        // value straight to onSetModuleAccess. It does not keep local state, so it
                        // only moves when the caller supplies an updated entity. It is disabled
                        // for blocked students but stays active for expired ones.
                        Switch(
                            checked = unlocked,
                            onCheckedChange = { onSetModuleAccess(fresh, modNum, it) },
                            enabled = !isBlocked
                        )
                    }
                }
            }

            // Exam results filtered exclusively by enrollment ID/code, newest first
            val examAttempts = remember(attempts, fresh.id, fresh.studentCode) { attempts.filter { row ->
                !(row.studentId != fresh.id && !row.studentCode.equals(fresh.studentCode, ignoreCase = true))
            }.sortedByDescending { it.finishedAt } }

            // The attempt list above is remembered, keyed on the full list, the student id and the
            // student code. An attempt is kept when its studentId equals the student's id, or when
            // its studentCode matches case-insensitively. Either one is enough, so attempts stored
            // under an old id still show when the code matches. The list is then sorted newest
            // finishedAt first.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("student_exam_history_card"),
                color = surfaceVariantLight,
                shape = RoundedCornerShape(10.dp)
            ) {
                Column(
                    modifier = Modifier.padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // The header counts every matching attempt, while the list below shows only
                    // the first five. For example, with seven attempts the header says 7
                    // tentativa(s) but only the five newest lines appear.
                    Text(
                        "Histórico de Provas (${examAttempts.size} tentativa(s) • Ciclo ${fresh.studyCycle})",
                        color = navyDeep,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelMedium
                    )
                    if (examAttempts.isEmpty()) {
                        Text(
                            "Nenhuma tentativa registrada até o momento.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    } else {
                        // Because the list is sorted newest first, take(5) keeps the five most
                        // recent attempts. Each line is colored by its own approved flag, not by
                        // the student's current status.
                        examAttempts.take(5).forEach { attempt ->
                            val resultLabel = if (attempt.approved) "APROVADO" else "REPROVADO"
                            val resultColor = if (attempt.approved) emeraldApproved else crimsonRejected
                            Text(
                                "Tentativa #${attempt.attemptNumber}: ${attempt.correctCount}/${attempt.totalQuestions} " +
                                    "(${attempt.scorePercent}%) • $resultLabel • ${BrazilianValidators.formatTimestampBr(attempt.finishedAt)}",
                                color = resultColor,
                                fontWeight = FontWeight.Medium,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            }

            // The action area is a priority chain. Blocked comes first and shows only a warning.
            // Expired comes next and shows only the renew button. Otherwise, a student not yet
            // approved gets the exam-release section. An approved, unblocked, unexpired student
            // gets no action area at all.
            if (isBlocked) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = crimsonSoft,
                    shape = RoundedCornerShape(10.dp)
                ) {
                    Text(
                        "Aluno Bloqueado: não é possível realizar a prova na forma regular!",
                        modifier = Modifier.padding(12.dp),
                        color = crimsonRejected,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            } else if (expired) {
                Button(
                    onClick = { onRenewValidity(fresh) },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = amberPending)
                ) {
                    Text("Renovar Validade Manualmente (1 ANO)")
                }
            } else if (fresh.status != "APROVADO") {
                Spacer(modifier = Modifier.height(4.dp))
                // Both values are computed once before the branches, so the status message and the
                // APLICAR PROVA button below use the same release decision and ordinal.
                val needsProfessorRelease = fresh.needsProfessorExamRelease()
                val nextApplyAttemptOrdinal = fresh.nextProfessorReleaseOrdinal()
                // This check runs before needsProfessorRelease. A pending course redo therefore
                // always shows the limit chip and the restart text, even if a release would
                // otherwise be needed. The chip is given the fixed limit status, whatever the
                // stored status is.
                if (fresh.isCourseRedoPending ||
                    fresh.status == "REPROVADO_LIMITE_TENTATIVAS"
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        StudentStatusChip(
                            status = "REPROVADO_LIMITE_TENTATIVAS",
                            modifier = Modifier.testTag("student_detail_limit_status_chip")
                        )
                        Text(
                            "Curso reiniciado automaticamente para o Módulo 1 (Ciclo ${fresh.studyCycle}). O aluno precisa refazer Módulos 1, 2 e 3 " +
                                "(${fresh.completedModulesCount()}/3 concluídos) e depois aguardar sua liberação em APLICAR PROVA para a 3ª tentativa. Todo o histórico foi preservado.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                } else if (needsProfessorRelease) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        color = amberSoft,
                        shape = RoundedCornerShape(10.dp)
                    ) {
                        // Ordinal 2 selects the first-failure message. Any other ordinal selects
                        // the message about redoing the modules for the third attempt.
                        Text(
                            text = if (nextApplyAttemptOrdinal == 2) {
                                "1ª reprovação registrada (Ciclo ${fresh.studyCycle}). A prova está bloqueada no Portal do Aluno. Clique em APLICAR PROVA para liberar a 2ª tentativa e exibir o botão ATIVAR PROVA."
                            } else {
                                "O aluno concluiu novamente os Módulos 1, 2 e 3 (Ciclo ${fresh.studyCycle}). Clique em APLICAR PROVA para liberar a 3ª tentativa e exibir o botão ATIVAR PROVA no Portal do Aluno."
                            },
                            modifier = Modifier.padding(10.dp),
                            color = navyDeep,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                } else if (fresh.examAuthorized) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        color = emeraldSoft,
                        shape = RoundedCornerShape(10.dp)
                    ) {
                        // failedAttemptsInCycle plus one, clamped to 1 to 3, gives the attempt
                        // number shown. With 0 failures it shows 1ª, with 1 it shows 2ª, and with
                        // 4 it is clamped to 3ª.
                        val nextAttemptNumberAfterApplied = (fresh.failedAttemptsInCycle + 1).coerceIn(1, 3)
                        Text(
                            buildString {
                                append("Botão ATIVAR PROVA liberado no Portal do Aluno (")
                                append("${nextAttemptNumberAfterApplied}ª tentativa • Ciclo ${fresh.studyCycle})")
                                // The releaser's name is appended only when it is present and not
                                // blank. The release time is appended only when it is non-null.
                                // The closing period is always added, so the shortest text ends
                                // with "Ciclo N)."
                                fresh.lastExamReleasedBy?.takeIf { it.isNotBlank() }?.let {
                                    append(" • Autorizada por $it")
                                }
                                fresh.lastExamReleasedAt?.let {
                                    append(" em ${BrazilianValidators.formatTimestampBr(it)}")
                                }
                                append(".")
                            },
                            modifier = Modifier.padding(10.dp),
                            color = emeraldApproved,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                } else {
                    // This fallback covers an unapproved student with no pending redo, no needed
                    // release and no authorized exam. It reports how many of the three modules
                    // count as complete.
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        color = surfaceVariantLight,
                        shape = RoundedCornerShape(10.dp)
                    ) {
                        Text(
                            "Conclua os Módulos 1, 2 e 3 para liberar a 1ª tentativa da Prova Oficial " +
                                "(${fresh.completedModulesCount()}/3 concluídos).",
                            modifier = Modifier.padding(10.dp),
                            color = navyDeep,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                // The button is always shown in this section but is enabled only when
                // needsProfessorRelease is true. Clicking it only puts the student into
                // confirmingExamReleaseStudent, and no release is performed here. The label
                // includes the ordinal only while the button is enabled.
                Button(
                    onClick = {
                        confirmingExamReleaseStudent.value = fresh
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .testTag("btn_aplicar_prova_aluno"),
                    enabled = needsProfessorRelease,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = goldPrimary,
                        contentColor = navyDeep,
                        disabledContainerColor = surfaceVariantLight,
                        disabledContentColor = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.Assignment,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp)
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        if (needsProfessorRelease) {
                            "APLICAR PROVA (${nextApplyAttemptOrdinal}ª TENTATIVA)"
                        } else {
                            "APLICAR PROVA"
                        },
                        fontWeight = FontWeight.Bold
                    )
                }
                // A fresh 20-minute window for this student alone; the repository refuses a
                // student with modules missing.
                if (fresh.allModulesCompleted()) {
                    Button(
                        onClick = { onAuthorizeExam(fresh) },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("btn_liberar_prova_individual"),
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        Text("LIBERAR PROVA INDIVIDUAL (20 MIN)", fontWeight = FontWeight.Bold)
                    }
                }
                // The official exam on this device, while the student's exam is authorized; the
                // details dialog closes as the exam opens.
                if (fresh.examAuthorized) {
                    Button(
                        onClick = {
                            selectedStudent.value = null
                            onLaunchExam(fresh)
                        },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("btn_iniciar_prova_dispositivo"),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = emeraldApproved)
                    ) {
                        Text("INICIAR PROVA NESTE DISPOSITIVO", fontWeight = FontWeight.Bold)
                    }
                }
            }
        } else if (canEdit || canDelete || role == "SUPERADMIN") {
            // This branch is reached only for non-professor roles. A professor with canEdit or
            // canDelete therefore sees module controls but no edit or delete buttons.
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The row is created only if at least one of the two buttons will be in it. When
                // only one is present, weight(1f) makes that button fill the row.
                if (canEdit || canDelete) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                    if (canEdit) {
                        // selectedStudent is cleared as editingStudent is set, so the details
                        // dialog closes while the edit flow is open.
                        Button(
                            onClick = {
                                selectedStudent.value = null
                                editingStudent.value = fresh
                            },
                            modifier = Modifier
                                .weight(1f)
                                .testTag("btn_edit_student_admin")
                        ) {
                            Text("Editar Dados")
                        }
                    }
                    if (canDelete) {
                        // selectedStudent is cleared as deletingStudent is set, in the same way.
                        // The red container color marks this as the destructive action.
                        Button(
                            onClick = {
                                selectedStudent.value = null
                                deletingStudent.value = fresh
                            },
                            modifier = Modifier
                                .weight(1f)
                                .testTag("btn_delete_student_admin"),
                            colors = ButtonDefaults.buttonColors(containerColor = crimsonRejected)
                        ) {
                            Text("Descadastrar")
                        }
                    }
                    }
                }
            // Only SUPERADMIN gets the block toggle. The Boolean in the pair is the requested new
            // state: true asks to block and false asks to unblock. Exactly one of the two buttons
            // is shown, chosen by the current isBlocked flag.
            if (role == "SUPERADMIN") {
                if (!isBlocked) {
                    Button(
                        onClick = { blockingStudentTarget.value = Pair(fresh, true) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .testTag("btn_block_student_admin"),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = crimsonRejected,
                            contentColor = Color.White
                        )
                    ) {
                        Text("BLOQUEAR ALUNO")
                    }
                } else {
                    // The unblock button puts Pair(fresh, false) into the same holder the block
                    // button uses. The caller can then handle both directions through one state.
                    Button(
                        onClick = { blockingStudentTarget.value = Pair(fresh, false) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .testTag("btn_unblock_student_admin"),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = emeraldApproved,
                            contentColor = Color.White
                        )
                    ) {
                        Text("DESBLOQUEAR O ALUNO")
                    }
                }
            }
            }
        }
    }
}

/*
 * Helpers behind a student management screen. Action functions either pass a student's id and
 * arguments to callbacks supplied by the caller, or write a student into a MutableState holder
 * that the screen reads to decide which dialog or editor is open. Edit form fields are kept as
 * separate MutableState values. Saving copies the student with the new values, hands the copy on
 * and then clears the editing holder. A scrollable row of filter chips maps fixed status keys to
 * display labels and reports the chosen key.
 */
/**
 * Forwards only the student's id, not the entity, together with the module number.
 */
private fun completeModuleAction(
    onCompleteModule: (Long, Int) -> Unit,
    fresh: StudentEntity,
    num: Int
) {
    onCompleteModule(fresh.id, num)
}

private fun setModuleAccessAction(
    onSetModuleAccess: (Long, Int, Boolean) -> Unit,
    fresh: StudentEntity,
    num: Int,
    it: Boolean
) {
    onSetModuleAccess(fresh.id, num, it)
}

private fun renewValidityAction(
    onRenewValidity: (Long) -> Unit,
    fresh: StudentEntity
) {
    onRenewValidity(fresh.id)
}

/**
 * Only records which student to confirm. Nothing is authorized until authorizeRetakeAction runs,
 * and that function also clears this holder.
 */
private fun confirmExamReleaseAction(
    fresh: StudentEntity,
    confirmingExamReleaseStudent: MutableState<StudentEntity?>
) {
    confirmingExamReleaseStudent.value = fresh
}

/**
 * Clears the selection first, so only the editing holder references the student once the editor
 * opens.
 */
private fun editStudentAction(fresh: StudentEntity, selectedStudent: MutableState<StudentEntity?>, editingStudent: MutableState<StudentEntity?>) {
    selectedStudent.value = null
    editingStudent.value = fresh
}

/**
 * Same order as editing: the selection is cleared, then the student is stored as the one awaiting
 * delete confirmation.
 */
private fun deleteStudentAction(fresh: StudentEntity, selectedStudent: MutableState<StudentEntity?>, deletingStudent: MutableState<StudentEntity?>) {
    selectedStudent.value = null
    deletingStudent.value = fresh
}

private fun getNameValue(name: MutableState<String>) = name.value

private fun setNameValue(name: MutableState<String>, s: String) {
    name.value = s
}

private fun getEmailValue(email: MutableState<String>) = email.value

private fun setEmailValue(email: MutableState<String>, s: String) {
    email.value = s
}

private fun getPhoneValue(phone: MutableState<String>) = phone.value

private fun setPhoneValue(phone: MutableState<String>, s: String) {
    phone.value = s
}

private fun getInstValue(inst: MutableState<String>) = inst.value

private fun setInstValue(inst: MutableState<String>, s: String) {
    inst.value = s
}

private fun getEcRoleValue(ecRole: MutableState<String>) = ecRole.value

private fun setEcRoleValue(ecRole: MutableState<String>, s: String) {
    ecRole.value = s
}

private fun getEcRoleExpandedValue(ecRoleExpanded: MutableState<Boolean>) = ecRoleExpanded.value

private fun setEcRoleExpandedValue(ecRoleExpanded: MutableState<Boolean>, z: Boolean) {
    ecRoleExpanded.value = z
}

/**
 * Picking an option stores it and also collapses the dropdown by setting the expanded flag to
 * false.
 */
private fun ecRoleOptionSelected(
    option: String,
    ecRole: MutableState<String>,
    ecRoleExpanded: MutableState<Boolean>
) {
    ecRole.value = option
    ecRoleExpanded.value = false
}

private fun saveEditStudentAction(
    onEditStudentAdmin: (StudentEntity) -> Unit,
    st: StudentEntity,
    name: MutableState<String>,
    email: MutableState<String>,
    phone: MutableState<String>,
    inst: MutableState<String>,
    ecRole: MutableState<String>,
    editingStudent: MutableState<StudentEntity?>,
) {
    // Name, email, institution and role are trimmed, but phone is passed as typed. For example, a
    // name of "  x " becomes "x". copy keeps every other property of st, including its id.
    onEditStudentAdmin(
        st.copy(
            fullName = getNameValue(name).trim(),
            email = getEmailValue(email).trim(),
            phone = getPhoneValue(phone),
            institutionName = getInstValue(inst).trim(),
            ecclesiasticalRole = getEcRoleValue(ecRole).trim()
        )
    )
    // Runs after the callback, so the editor closes only once the edited copy has been handed on.
    editingStudent.value = null
}

/**
 * The Boolean in the Pair says whether this is a block or an unblock. Clearing the holder
 * afterwards dismisses the confirmation.
 */
private fun confirmBlockAction(onSetStudentBlocked: (StudentEntity, Boolean) -> Unit, st: StudentEntity, shouldBlock: Boolean, blockingStudentTarget: MutableState<Pair<StudentEntity, Boolean>?>) {
    onSetStudentBlocked(st, shouldBlock)
    blockingStudentTarget.value = null
}

@Composable
private fun blockCancelButton(shouldBlock: Boolean, blockingStudentTarget: MutableState<Pair<StudentEntity, Boolean>?>) {
    // Cancelling clears the target without calling any callback. The test tag changes with
    // shouldBlock, so tests can tell the block and unblock cancel buttons apart.
    TextButton(onClick = { blockingStudentTarget.value = null }, modifier = Modifier.testTag(if (shouldBlock) "btn_cancel_block_student" else "btn_cancel_unblock_student")) { Text("Cancelar") }
}

private fun authorizeRetakeAction(
    onAuthorizeRetake: (Long) -> Unit,
    st: StudentEntity,
    confirmingExamReleaseStudent: MutableState<StudentEntity?>
) {
    // Calls the callback before clearing the confirmation holder.
    onAuthorizeRetake(st.id)
    confirmingExamReleaseStudent.value = null
}

@Composable
private fun ScrollableFilterRow(
    selected: String,
    onSelect: (String) -> Unit
) {
    val options = listOf(
        "TODOS"        to "Todos",
        "EM_FORMACAO"  to "Em Formação",
        "APROVADO"     to "Aprovados",
        "REPROVADO"    to "Reprovados",
        "BLOQUEADO"    to "Bloqueados",
        "EXPIRADO"     to "Expirados"
    )
    // horizontalScroll lets the six chips run past the screen width instead of being squeezed to
    // fit.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(Modifier.horizontalScroll(rememberScrollState())),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
        content = {
            for ((value, label) in options) {
                // A chip shows as selected only when its key equals selected exactly, so an
                // unknown value leaves no chip highlighted.
                FilterChip(
                    selected = selected == value,
                    onClick = { onSelect(value) },
                    label = { Text(label, style = MaterialTheme.typography.labelSmall) }
                )
            }
        }
    )
}

/*
 * Renders the body of one student's card: a header row with photo, identity lines and a status
 * chip, then a footer row with module progress, expiry date and a details button. All values come
 * from the passed StudentEntity, and the expired flag is supplied by the caller rather than
 * computed here. The only state it touches is selectedStudent, which the button writes so that
 * code observing it can react.
 */
// Content of a student's ElevatedCard in the students management list.
@Composable
internal fun ColumnScope.StudentsManagementElevatedCardContent(
    student: StudentEntity,
    expired: Boolean,
    selectedStudent: MutableState<StudentEntity?>
) {
    // The 14dp padding and 8dp spacing separate the header row from the footer row inside the
    // card.
    Column(
        modifier = Modifier
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The avatar gets a fixed 48x62dp size with 8dp rounded corners, so every card's
            // header keeps the same height on its left side.
            StudentPhotoAvatar(
                student.photoPath,
                student.remotePhotoUrl,
                student.fullName,
                modifier = Modifier
                    .width(48.dp)
                    .height(62.dp)
                    .clip(RoundedCornerShape(8.dp))
            )
            // The weight of 1f gives this column all the width left after the fixed avatar and the
            // chip, so long names wrap here and the chip stays at the end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = student.fullName,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
                // Both codes are printed as stored, on one line separated by a bullet.
                Text(
                    text = "${student.studentCode} • CPF: ${student.cpf}",
                    style = MaterialTheme.typography.labelSmall
                )
                Text(
                    text = "${student.institutionName} (${student.ecclesiasticalRole})",
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The chip receives the stored status together with the caller's expired flag and the
            // blocked check, so it can reflect all three.
            StudentStatusChip(
                student.status,
                expired,
                student.isStudentBlocked
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // When expired is true this line turns crimsonRejected; otherwise it uses
            // onSurfaceVariant.
            Text(
                text = "Módulos: ${student.completedModulesCount()}/3 • Validade: ${
                    BrazilianValidators.formatDateOnlyBr(
                        student.expiresAt
                    )
                }",
                color = if (expired) crimsonRejected else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            // A click stores this student in the shared selectedStudent state. The remember call
            // keyed on student reuses one lambda across recompositions and builds a new one only
            // when the student changes.
            TextButton(
                onClick = remember(student) { { selectedStudent.value = student } }
            ) {
                Text("Detalhes")
            }
        }
    }
}

/*
 * Wraps one student and a shared selection state as a zero-argument click callback that selects
 * that student.
 */
internal class SelectStudentClick(
    private val student: StudentEntity,
    private val selectedStudentState: MutableState<StudentEntity?>
) : Function0<Unit> {
    override fun invoke() {
        select()
    }

    fun select() {
        // Replaces any previous selection, including an empty one.
        selectedStudentState.value = student
    }
}

/*
 * Maps a list index to the key computed from that item.
 */
class KeyAtIndex(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}

/*
 * Maps a list index to the content type of that item.
 */
class ContentTypeAtIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * A content-type function that ignores its item and always returns null.
 */
object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
