/*
 * Two Compose screens for a timed final exam. ExamScreen loads the questions once per student and
 * builds the A–D options for each question. It runs a countdown that submits the answers by itself
 * when time runs out, and it swaps to a result card once the submit callback returns an attempt.
 * Professors and superadmins also get an answer-key toggle and a full answer-key dialog.
 * ExamResultsScreen lists the recorded attempts under a chip filter, can show live exam progress,
 * and opens either an attempt-details dialog or a confirmation dialog that authorizes another
 * attempt for a student.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.core.util.BrazilianValidators
import com.example.data.local.ExamAttemptEntity
import com.example.data.local.QuestionEntity
import com.example.data.local.StudentEntity
import com.example.data.repository.ExamAnswerSubmission
import com.example.server.LiveExamProgress
import com.example.ui.components.ExamAttemptDetailsDialog
import com.example.ui.components.IcbmInstitutionalFooter
import com.example.ui.components.IcbmTopBar
import com.example.ui.components.KeepScreenOnEffect
import com.example.ui.components.LiveExamMonitoringCard
import com.example.ui.components.SecureScreenEffect
import com.example.ui.theme.crimsonRejected
import com.example.ui.theme.crimsonSoft
import com.example.ui.theme.emeraldApproved
import com.example.ui.theme.emeraldSoft
import com.example.ui.theme.goldContainerLight
import com.example.ui.theme.goldPrimary
import com.example.ui.theme.goldSoft
import com.example.ui.theme.navyDeep
import com.example.ui.theme.navyMid
import com.example.ui.theme.outlineLight
import com.example.ui.theme.surfaceVariantLight
import kotlinx.coroutines.delay

/**
 * Exam flow for one student. It goes from loading the questions, to answering against the clock,
 * to a result view. The result comes only through the onResult callback of onSubmitExam, and both
 * the timer path and the submit button build the same submission list. The student may be null,
 * and then only a not-found message is shown. The timer still runs and no progress is reported in
 * that case.
 */
@Composable
fun ExamScreen(
    student: StudentEntity?,
    userRole: String,
    passingThresholdPercent: Int,
    loadQuestions: suspend () -> List<QuestionEntity>,
    onAnswerProgress: (studentCode: String, studentName: String, startedAt: Long, answers: Map<Int, String>) -> Unit = { _, _, _, _ -> },
    onSubmitExam: (studentId: Long, startedAt: Long, answers: List<ExamAnswerSubmission>, onResult: (ExamAttemptEntity) -> Unit) -> Unit,
    onBack: () -> Unit
) {
    // Role matching is exact and case-sensitive, so any other role string, including lowercase
    // variants, never sees the answer key controls or dialog.
    val canViewAnswerKey = userRole == "PROFESSOR" || userRole == "SUPERADMIN"
    // Keyed on canViewAnswerKey, so the toggle resets to its default whenever that flag flips. A
    // professor or superadmin starts with the key shown, and everyone else starts with it off.
    val showAnswerKeyState = remember(canViewAnswerKey) { mutableStateOf(canViewAnswerKey) }
    var showAnswerKey by showAnswerKeyState
    var showAnswerKeySummaryDialog by remember { mutableStateOf(false) }
    var officialQuestions by remember { mutableStateOf<List<QuestionEntity>>(emptyList()) }
    var optionsByQuestion by remember { mutableStateOf<Map<Int, List<Pair<String, String>>>>(emptyMap()) }
    // Maps question id to the chosen letter. Questions never touched have no entry, which is why
    // the header count uses the map size and submissions fall back to an empty string.
    val selectedAnswers = remember { mutableStateMapOf<Int, String>() }
    // Captured once on first composition and reused for every progress report and submission, so
    // all of them share one start time even across recompositions.
    val startedAt = remember { System.currentTimeMillis() }
    // Remaining seconds: at most 20 minutes, bounded by the student's exam window end
    var secondsLeft by remember(student?.id, student?.examWindowEndsAt) {
        // Example: a window ending 5 minutes from now gives 300 seconds, one ending 2 hours away
        // is capped at 1200, and one already past is raised to 1. With no window end set, the full
        // 1200 seconds apply. The value is recomputed only when the student id or window end
        // changes.
        mutableIntStateOf(
            student?.examWindowEndsAt
                ?.let { expiresAt -> ((expiresAt - System.currentTimeMillis()) / 1_000L).toInt().coerceIn(1, 20 * 60) }
                ?: (20 * 60)
        )
    }
    // Null while the exam is running. Setting it from a submit callback both switches the UI to
    // the result view and restarts the timer effect below, whose guard then stops it.
    var examResult by remember { mutableStateOf<ExamAttemptEntity?>(null) }
    
    // Enabled unconditionally, for every phase of this screen including the result view.
    SecureScreenEffect(enabled = true)
    // Turned on only while the exam is still unanswered by a result and a student exists, so it
    // releases as soon as examResult is set.
    KeepScreenOnEffect(enabled = examResult == null && student != null)

    // Keyed on the student id, so the questions are loaded again only when a different student is
    // shown. Any reload replaces both the question list and the options map.
    LaunchedEffect(student?.id) {
        officialQuestions = loadQuestions()
        // Option order is fixed as A, B, C, D per question id, and the stored letter in
        // selectedAnswers is the first element of each pair.
        optionsByQuestion = officialQuestions.associate { question ->
            question.id to listOf(
                "A" to question.optionA,
                "B" to question.optionB,
                "C" to question.optionC,
                "D" to question.optionD
            )
        }
        // Sends one initial progress report with an empty answer map, only when there is a student
        // and at least one question was loaded.
        if (student != null && officialQuestions.isNotEmpty()) {
            onAnswerProgress(student.studentCode, student.fullName, startedAt, emptyMap())
        }
    }

    // Flujo temporal de cronometro oficial de exame
    LaunchedEffect(officialQuestions, examResult) {
        // Nothing to time until questions are loaded, while a result already exists, or without a
        // student. Because the effect is keyed on both values, loading the questions starts the
        // loop and a result ends it.
        if (officialQuestions.isEmpty() || examResult != null || student == null) return@LaunchedEffect
        // Ticks once per second by decrementing the state directly, so the header redraws every
        // second. The examResult check lets a manual submission end the loop even if the effect
        // has not yet restarted.
        while (secondsLeft > 0 && examResult == null) {
            delay(1000L)
            secondsLeft--
        }
        // Auto-submission on timeout: every loaded question is sent, and unanswered ones carry an
        // empty string as their answer.
        if (secondsLeft <= 0 && examResult == null) {
            onSubmitExam(
                student.id,
                startedAt,
                officialQuestions.map { question -> ExamAnswerSubmission(question.id, selectedAnswers[question.id].orEmpty()) }
            ) { result -> examResult = result }
        }
    }

    // onBack is passed to the top bar only once a result exists, and during the exam it is null.
    // The online indicator is always false here.
    Scaffold(
        topBar = {
            IcbmTopBar(
                title = "Prova Final de Capelania",
                subtitle = student?.fullName ?: "Avaliação",
                isOnline = false,
                onBack = if (examResult != null) onBack else null
            )
        }
    ) { innerPadding ->
        if (student == null) {
            Box(modifier = Modifier.fillMaxSize().padding(innerPadding), contentAlignment = Alignment.Center) {
                Text("Aluno não localizado.")
            }
        } else if (examResult != null) {
            // The branch condition has just established that examResult is non-null, and the local
            // copy gives the rest of the block one stable value.
            val result = examResult!!
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Approval drives icon, color, headline, banner and footer text together, all
                    // from result.approved rather than from passingThresholdPercent.
                    Icon(
                        imageVector = if (result.approved) Icons.Default.Verified else Icons.Default.Cancel,
                        contentDescription = null,
                        modifier = Modifier.size(72.dp),
                        tint = if (result.approved) emeraldApproved else crimsonRejected
                    )
                    Text(
                        text = if (result.approved) "APROVADO" else "NÃO APROVADO",
                        style = MaterialTheme.typography.headlineMedium,
                        color = if (result.approved) emeraldApproved else crimsonRejected
                    )
                    ElevatedCard(modifier = Modifier.fillMaxWidth()) {
                        Column(
                            modifier = Modifier.padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Text("Nome: ${result.studentNameSnapshot}", fontWeight = FontWeight.Bold)
                            Text("Código do Aluno: ${result.studentCode}")
                            Text("Tentativa Nº: ${result.attemptNumber}")
                            // Fixed text, not derived from startedAt and finishedAt, which are
                            // printed separately below.
                            Text("Carga Horária Oficial: 1 hora")
                            Text("Questões Corretas: ${result.correctCount} de ${result.totalQuestions}")
                            Text("Questões Incorretas: ${result.wrongCount}")
                            // Shows the threshold stored on the attempt, which can differ from the
                            // passingThresholdPercent this screen was given for the live header.
                            Text("Aproveitamento: ${result.scorePercent}% (Mínimo: ${result.passingThresholdUsed}%)")
                            Text("Início: ${BrazilianValidators.formatTimestampBr(result.startedAt)}")
                            Text("Término: ${BrazilianValidators.formatTimestampBr(result.finishedAt)}")
                        }
                    }
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        color = if (result.approved) emeraldSoft else crimsonSoft,
                        shape = RoundedCornerShape(14.dp)
                    ) {
                        Text(
                            text = if (result.approved) {
                                "PARABÉNS! VOCÊ FOI APROVADO NO CURSO DE CAPELANIA DO INSTITUTO CONECTA BRASIL MUNDIAL."
                            } else {
                                "VOCÊ NÃO ATINGIU A NOTA MÍNIMA PARA APROVAÇÃO. PROCURE O PROFESSOR PARA REALIZAR UMA NOVA TENTATIVA."
                            },
                            modifier = Modifier.padding(16.dp),
                            color = if (result.approved) emeraldApproved else crimsonRejected,
                            style = MaterialTheme.typography.titleMedium
                        )
                    }
                    Text(
                        text = if (result.approved) {
                            "Sua Carteirinha Digital (CAPELÃO — CURSO CONCLUÍDO) e o Certificado de Conclusão foram gerados automaticamente."
                        } else {
                            "Sua Carteirinha Digital (ALUNO — EM PROCESSO DE FORMAÇÃO) foi gerada automaticamente."
                        },
                        style = MaterialTheme.typography.bodySmall
                    )
                    Button(
                        onClick = onBack,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(50.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = navyDeep)
                    ) {
                        Text("FECHAR E VOLTAR PARA O PORTAL")
                    }
                }
                
                // Institutional footer on the result screen
                IcbmInstitutionalFooter()
            }
        } else {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Sticky Header with the Timer
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = navyDeep
                ) {
                    // Splits the remaining seconds for display. For example, 125 gives 2 and 5,
                    // rendered as 02:05.
                    val minutes = secondsLeft / 60
                    val seconds = secondsLeft % 60
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            Column {
                                // Counts answered questions as map entries. A question answered
                                // and then changed still counts once, since its id key is
                                // overwritten.
                                Text(
                                    text = "Respondidas: ${selectedAnswers.size}/${officialQuestions.size}",
                                    color = Color.White,
                                    style = MaterialTheme.typography.labelLarge
                                )
                                Text(
                                    text = "Nota mínima: $passingThresholdPercent%",
                                    color = goldSoft,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                            // Switches to the red style at 120 seconds or fewer remaining, so the
                            // last two minutes stand out.
                            Surface(
                                color = if (secondsLeft <= 120) crimsonRejected else goldPrimary,
                                shape = RoundedCornerShape(10.dp)
                            ) {
                                // %02d zero-pads both parts to two digits, so 9 minutes 3 seconds
                                // shows as 09:03.
                                Text(
                                    text = String.format("%02d:%02d", minutes, seconds),
                                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
                                    color = if (secondsLeft <= 120) Color.White else navyDeep,
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.titleLarge
                                )
                            }
                        }

                        // The answer key row exists only for the two privileged roles. Other users
                        // never get the switch or the full-key button.
                        if (canViewAnswerKey) {
                            Spacer(modifier = Modifier.height(8.dp))
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.SpaceBetween
                            ) {
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                                ) {
                                    Icon(
                                        imageVector = Icons.Default.VerifiedUser,
                                        contentDescription = null,
                                        modifier = Modifier.size(16.dp),
                                        tint = goldPrimary
                                    )
                                    Text(
                                        text = "Gabarito do Professor",
                                        color = goldPrimary,
                                        style = MaterialTheme.typography.labelMedium,
                                        fontWeight = FontWeight.Bold
                                    )
                                    // Flips the same showAnswerKey state that every question row
                                    // receives, so toggling here affects all rows at once.
                                    Switch(
                                        checked = showAnswerKey,
                                        onCheckedChange = { showAnswerKey = it },
                                        modifier = Modifier.testTag("switch_professor_gabarito")
                                    )
                                }
                                // Only raises the dialog flag. The dialog itself is drawn after
                                // the Scaffold and is again gated on the role check.
                                TextButton(
                                    onClick = { showAnswerKeySummaryDialog = true },
                                    modifier = Modifier.testTag("btn_ver_gabarito_completo")
                                ) {
                                    Text(
                                        text = "VER GABARITO COMPLETO",
                                        color = Color.White,
                                        style = MaterialTheme.typography.labelSmall,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                        }
                    }
                }
                
                // Scrolling Question List
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(top = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Rows are addressed by index but keyed by question id, so each row keeps its
                    // own composition tied to its question. Each row gets the full list, the
                    // options map and the shared answer map, plus a way to change showAnswerKey.
                    items(officialQuestions.indices.toList(), key = { index -> officialQuestions[index].id }) { index ->
                        val question = officialQuestions[index]
                        ElevatedCard(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                            with(
                                QuestionCardContent(
                                    idx = index,
                                    question = question,
                                    options = optionsByQuestion[question.id].orEmpty(),
                                    canViewAnswerKey = canViewAnswerKey,
                                    chosen = selectedAnswers[question.id],
                                    onAnswerProgress = onAnswerProgress,
                                    student = student,
                                    showAnswerKey = showAnswerKeyState,
                                    selectedAnswers = selectedAnswers,
                                    startedAt = startedAt
                                )
                            ) { invoke() }
                        }
                    }
                    
                    // Manual submission builds the same list as the timeout path, with empty
                    // strings for unanswered questions. The result is applied only when the
                    // callback fires, so the exam stays on screen until then.
                    item {
                        Button(
                            onClick = {
                                val submissions = officialQuestions.map { q ->
                                    ExamAnswerSubmission(q.id, selectedAnswers[q.id].orEmpty())
                                }
                                onSubmitExam(student.id, startedAt, submissions) { result ->
                                    examResult = result
                                }
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp)
                                .height(54.dp)
                                .testTag("btn_submit_exam"),
                            colors = ButtonDefaults.buttonColors(containerColor = navyDeep)
                        ) {
                            // The button has no enabled check, so it can be pressed with
                            // unanswered questions or before the callback from an earlier press
                            // returns.
                            Text("FINALIZAR E SUBMETER PROVA", color = Color.White, fontWeight = FontWeight.Bold)
                        }
                    }
                    // Trailing space so the submit button can scroll clear of the bottom edge.
                    item { Spacer(modifier = Modifier.height(80.dp)) }
                }
            }
        }
    }

    // Requires both the role check and the flag, so the full key is never composed for other roles
    // even if the flag were set.
    if (canViewAnswerKey && showAnswerKeySummaryDialog) {
        AlertDialog(
            onDismissRequest = { showAnswerKeySummaryDialog = false },
            confirmButton = {
                TextButton(onClick = { showAnswerKeySummaryDialog = false }) {
                    Text("FECHAR GABARITO")
                }
            },
            title = { Text("Gabarito Completo da Prova") },
            text = {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 380.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Lists the full key by index over the loaded questions, in the same order as
                    // the exam list.
                    items(officialQuestions.indices.toList()) { index ->
                        ExamAnswerKeyItem(index, officialQuestions)
                    }
                }
            }
        )
    }
}

/**
 * Staff list of exam attempts. A chip filter narrows them by approval, and an optional
 * live-progress card sits at the top. Tapping an attempt opens its details, and the retake action
 * goes through a confirmation dialog that calls onAuthorizeRetake with the student id.
 */
@Composable
fun ExamResultsScreen(
    role: String,
    attempts: List<ExamAttemptEntity>,
    students: List<StudentEntity>,
    questions: List<QuestionEntity> = emptyList(),
    liveExams: Map<String, LiveExamProgress> = emptyMap(),
    isOnline: Boolean,
    onAuthorizeRetake: (studentId: Long) -> Unit,
    onBack: () -> Unit
) {
    // Only the exact strings APROVADOS and REPROVADOS filter the list, and any other value falls
    // through to showing all attempts.
    var filter by remember { mutableStateOf("TODOS") } // TODOS, APROVADOS, REPROVADOS
    // Non-null while a details dialog is open, and cleared by the dialog's dismiss callback.
    var inspectingAttempt by remember { mutableStateOf<ExamAttemptEntity?>(null) }
    // Non-null while the retake confirmation is open. Confirm, cancel and dismiss all reset it to
    // null.
    var confirmingRetakeStudent by remember { mutableStateOf<StudentEntity?>(null) }
    // Recomputed only when the filter or the attempts list changes. Example: with 10 attempts of
    // which 3 are approved, APROVADOS yields 3 and REPROVADOS yields 7.
    val filtered = remember(filter, attempts) {
        when (filter) {
            "APROVADOS" -> attempts.filter { it.approved }
            "REPROVADOS" -> attempts.filter { !it.approved }
            else -> attempts
        }
    }

    Scaffold(
        topBar = {
            IcbmTopBar(
                title = "Resultados das Provas",
                subtitle = "${attempts.size} tentativas registradas",
                isOnline = isOnline,
                onBack = onBack
            )
        }
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(innerPadding),
            contentPadding = PaddingValues(top = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The monitoring card appears only while at least one live exam is present in the map.
            if (liveExams.isNotEmpty()) {
                item {
                    LiveExamMonitoringCard(
                        liveExams = liveExams,
                        questions = questions,
                        modifier = Modifier.padding(horizontal = 16.dp)
                    )
                }
            }
            item {
                Row(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each pair maps the stored filter key to its chip label. A chip is marked
                    // selected by comparing its key with the current filter.
                    listOf("TODOS" to "Todas", "APROVADOS" to "Aprovados", "REPROVADOS" to "Reprovados").forEach { (k, label) ->
                        FilterChip(
                            selected = filter == k,
                            onClick = { filter = k },
                            label = { Text(label) }
                        )
                    }
                }
            }
            // The empty message also appears when attempts exist but none match the chosen filter,
            // and the subtitle still shows the unfiltered total.
            if (filtered.isEmpty()) {
                item {
                    Box(modifier = Modifier.fillMaxWidth().padding(top = 40.dp), contentAlignment = Alignment.Center) {
                        Text("Nenhum resultado registrado.")
                    }
                }
            } else {
                // Keyed by attempt id, so rows keep their identity when the filter changes or new
                // attempts arrive.
                items(filtered, key = { it.id }) { attempt ->
                    ExamAttemptItem(
                        attempt = attempt,
                        students = students,
                        role = role,
                        onAttemptClick = { inspectingAttempt = it },
                        onAuthorizeRetakeClick = { confirmingRetakeStudent = it }
                    )
                }
            }
            item { Spacer(modifier = Modifier.height(30.dp)) }
        }
    }

    // Opens the details dialog for the tapped attempt, passing the same question list used by the
    // live card.
    inspectingAttempt?.let { attempt ->
        ExamAttemptDetailsDialog(
            attempt = attempt,
            questions = questions,
            onDismiss = { inspectingAttempt = null }
        )
    }

    confirmingRetakeStudent?.let { student ->
        val nextReleaseOrdinal = student.nextProfessorReleaseOrdinal()
        AlertDialog(
            onDismissRequest = { confirmingRetakeStudent = null },
            confirmButton = {
                Button(
                    onClick = {
                        onAuthorizeRetake(student.id)
                        confirmingRetakeStudent = null
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = navyDeep)
                ) {
                    Text("CONFIRMAR")
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmingRetakeStudent = null }) {
                    Text("CANCELAR")
                }
            },
            title = {
                Text(
                    text = "Autorizar ${nextReleaseOrdinal}ª Tentativa",
                    color = navyDeep,
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                Text(
                    "Confirma a liberação da ${nextReleaseOrdinal}ª tentativa da Prova Oficial para ${student.fullName}? " +
                        "O botão ATIVAR PROVA será exibido automaticamente no Portal do Aluno."
                )
            }
        )
    }
}

/*
 * Renders one exam question as a padded column: a header with the question number and module tag,
 * the question text, then one bordered, clickable row per option. Tapping a row or its radio
 * button runs a SelectOptionAction built from the shared selectedAnswers map, the question, the
 * option letter, the progress callback, the student and startedAt. When answer-key viewing is
 * permitted and showAnswerKey is true, the correct option gets emerald styling, a label and an
 * icon. A gold box below the options then shows the correct option's text. Because invoke is a
 * ColumnScope extension, it can only be called inside a column.
 */
/**
 * idx is zero-based. chosen is compared to each letter case-sensitively, while the answer-key
 * match ignores case.
 */
class QuestionCardContent(private val idx: Int, private val question: QuestionEntity, private val options: List<Pair<String, String>>, private val canViewAnswerKey: Boolean, private val chosen: String?, private val onAnswerProgress: (String, String, Long, Map<Int, String>) -> Unit, private val student: StudentEntity, private val showAnswerKey: MutableState<Boolean>, private val selectedAnswers: SnapshotStateMap<Int, String>, private val startedAt: Long) {

    @Composable

    operator fun ColumnScope.invoke() {

        Column(

            modifier = Modifier.padding(14.dp),

            verticalArrangement = Arrangement.spacedBy(8.dp)

        ) {

            // With idx 0 the header reads "Questão 1".
            Text("Questão ${idx + 1} • ${question.moduleTag}", style = MaterialTheme.typography.labelLarge, color = navyMid)

            Text(question.questionText, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)

            // Options are drawn in list order, each pair holding a letter and its display text.
            options.forEach { (letter, text) ->

                val selected = chosen == letter

                // The correct option is only highlighted while the answer key is shown to a permitted user
                val isAnswerKey = canViewAnswerKey && showAnswerKey.value && question.correctOption.equals(letter, ignoreCase = true)

                // The action is rebuilt only when question, letter, callback or student change.
                // selectedAnswers and startedAt are captured from the composition in which those
                // keys last changed.
                val onSelect = remember(question, letter, onAnswerProgress, student) { SelectOptionAction(selectedAnswers, question, letter, onAnswerProgress, student, startedAt) }

                // The answer-key styling takes priority over the selection styling. A chosen
                // option that is also correct gets an emerald border and background, not navy. Any
                // other option gets a 1dp outline on a transparent background.
                Row(

                    modifier = Modifier.fillMaxWidth().border(width = if (selected || isAnswerKey) 2.dp else 1.dp, color = if (isAnswerKey) emeraldApproved else if (selected) navyDeep else outlineLight, shape = RoundedCornerShape(10.dp)).background(if (isAnswerKey) emeraldSoft else if (selected) surfaceVariantLight else Color.Transparent, RoundedCornerShape(10.dp)).clickable { onSelect() }.padding(10.dp),

                    verticalAlignment = Alignment.CenterVertically,

                    horizontalArrangement = Arrangement.spacedBy(8.dp)

                ) {

                    // The radio button reuses the row's action, so both tap targets record the
                    // same answer.
                    RadioButton(selected = selected, onClick = onSelect)

                    // The weight lets the text fill the remaining width and pushes the check icon
                    // to the row's end.
                    Column(modifier = Modifier.weight(1f)) {

                        Text("$letter) $text", style = MaterialTheme.typography.bodyMedium, color = if (isAnswerKey) emeraldApproved else MaterialTheme.colorScheme.onSurface, fontWeight = if (isAnswerKey) FontWeight.Bold else FontWeight.Normal)

                        if (isAnswerKey) {

                            Text("CORRETA (GABARITO)", style = MaterialTheme.typography.labelSmall, color = emeraldApproved, fontWeight = FontWeight.Bold)

                        }

                    }

                    if (isAnswerKey) {

                        Icon(Icons.Default.CheckCircle, contentDescription = "Resposta correta", tint = emeraldApproved, modifier = Modifier.size(20.dp))

                    }

                }

            }

            // This is the same condition as isAnswerKey without the letter match, so the box
            // appears once per question, not once per option.
            if (canViewAnswerKey && showAnswerKey.value) {

                // After uppercasing, "b" maps to optionB. Any value other than A, B or C,
                // including an empty one, falls through to optionD.
                val correctOptLabel = when (question.correctOption.uppercase()) { "A" -> question.optionA; "B" -> question.optionB; "C" -> question.optionC; else -> question.optionD }

                // The tag includes the question id, so each question's answer box can be found
                // separately.
                Surface(modifier = Modifier.fillMaxWidth().testTag("exam_gabarito_box_${question.id}"), shape = RoundedCornerShape(10.dp), color = goldContainerLight) {

                    ExamGabaritoContent(question, correctOptLabel)

                }

            }

        }

    }

}

// Records the tapped option as the question's answer, then reports the whole answer map.
private class SelectOptionAction(
    private val selectedAnswers: SnapshotStateMap<Int, String>,
    private val question: QuestionEntity,
    private val letter: String,
    private val onAnswerProgress: (String, String, Long, Map<Int, String>) -> Unit,
    private val student: StudentEntity,
    private val startedAt: Long,
) : () -> Unit {
    override fun invoke() {
        selectedAnswers[question.id] = letter
        onAnswerProgress(student.studentCode, student.fullName, startedAt, selectedAnswers.toMap())
    }
}

// Body of a question's answer-key box: the correct letter with its text, and the explanation.
@Composable
private fun ExamGabaritoContent(question: QuestionEntity, correctOptLabel: String) {
    Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Gabarito: ${question.correctOption.uppercase()}) $correctOptLabel", color = navyDeep, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
        Text(question.explanation, style = MaterialTheme.typography.bodySmall)
    }
}

// One line of the full answer-key dialog.
@Composable
private fun ExamAnswerKeyItem(index: Int, officialQuestions: List<QuestionEntity>) {
    val question = officialQuestions[index]
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text("Questão ${index + 1} • ${question.moduleTag}: ${question.correctOption.uppercase()}", color = navyDeep, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
        Text(question.explanation, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * One row of the results list: student, attempt number, score, date and result. Tapping the row
 * opens its details; staff also get the release button while the student waits for the next
 * attempt.
 */
@Composable
private fun ExamAttemptItem(
    attempt: ExamAttemptEntity,
    students: List<StudentEntity>,
    role: String,
    onAttemptClick: (ExamAttemptEntity) -> Unit,
    onAuthorizeRetakeClick: (StudentEntity) -> Unit
) {
    val student = students.find { it.id == attempt.studentId }
        ?: students.find { it.studentCode.equals(attempt.studentCode, ignoreCase = true) }
    ElevatedCard(
        onClick = { onAttemptClick(attempt) },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).testTag("exam_attempt_${attempt.id}")
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(student?.fullName ?: attempt.studentNameSnapshot, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            Text(
                "Tentativa #${attempt.attemptNumber} • ${attempt.correctCount}/${attempt.totalQuestions} (${attempt.scorePercent}%) • ${BrazilianValidators.formatTimestampBr(attempt.finishedAt)}",
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                if (attempt.approved) "APROVADO" else "REPROVADO",
                color = if (attempt.approved) emeraldApproved else crimsonRejected,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelSmall
            )
            if ((role == "PROFESSOR" || role == "SUPERADMIN") && student != null && student.needsProfessorExamRelease()) {
                TextButton(onClick = { onAuthorizeRetakeClick(student) }, modifier = Modifier.testTag("btn_authorize_retake_${attempt.id}")) {
                    Text("Autorizar ${student.nextProfessorReleaseOrdinal()}ª Tentativa")
                }
            }
        }
    }
}
