/*
 * Renders two Compose views of exam activity for a supervisor. The first is a live card that lists
 * every exam in progress with ticking elapsed and remaining clocks. The second is a dialog that
 * breaks down one finished attempt question by question. The live card keeps a once-per-second
 * timestamp in state so that each row's clocks recompute on every tick, and tapping a row opens a
 * dialog that compares that student's current answers with the answer key. The finished-attempt
 * dialog parses the attempt's stored answer summary JSON into rows and numbers them by matching
 * question ids against the supplied question list. Both views share formatSecondsClock for their
 * mm:ss text.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.core.util.BrazilianValidators
import com.example.data.local.ExamAttemptEntity
import com.example.data.local.QuestionEntity
import com.example.server.LiveExamProgress
import com.example.ui.theme.crimsonRejected
import com.example.ui.theme.crimsonSoft
import com.example.ui.theme.emeraldApproved
import com.example.ui.theme.emeraldSoft
import com.example.ui.theme.goldPrimary
import com.example.ui.theme.goldSoft
import com.example.ui.theme.navyDeep
import com.example.ui.theme.slateText
import com.example.ui.theme.surfaceVariantLight
import kotlinx.coroutines.delay
import org.json.JSONArray
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Card de Acompanhamento em Tempo Real das provas em andamento.
 */
@Composable
fun LiveExamMonitoringCard(
    liveExams: Map<String, LiveExamProgress>,
    questions: List<QuestionEntity>,
    modifier: Modifier = Modifier
) {
    // Returning before any remember call means that when the map becomes empty, the tick loop is
    // cancelled and the open inspection dialog's state is discarded. A later non-empty map
    // therefore starts with no dialog open.
    if (liveExams.isEmpty()) return

    // Holds the wall-clock time used for every row's clocks. Updating it is what makes the rows
    // recompose each second, since nothing else in them changes between progress updates.
    var nowTick by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Past the early return this key is always true. The effect therefore launches once when the
    // card enters composition, and its endless loop runs until the card leaves composition, at
    // which point the coroutine is cancelled.
    LaunchedEffect(liveExams.isNotEmpty()) {
        while (true) {
            delay(1_000L)
            nowTick = System.currentTimeMillis()
        }
    }

    // Holds the progress snapshot that was tapped, or null when no dialog is shown. Both the
    // dismiss request and the confirm button clear it.
    var inspectingProgress by remember { mutableStateOf<LiveExamProgress?>(null) }

    ElevatedCard(
        modifier = modifier
            .fillMaxWidth()
            .testTag("live_exam_monitoring_card"),
        colors = CardDefaults.elevatedCardColors(containerColor = navyDeep)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(Icons.Default.LiveTv, contentDescription = null, tint = goldPrimary)
                Column(modifier = Modifier.weight(1f)) {
                    // The count is the number of entries in the map, so one entry per key is
                    // counted even if two entries describe the same student.
                    Text(
                        "Acompanhamento em Tempo Real (${liveExams.size} em prova)",
                        color = goldPrimary,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Text(
                        "Monitoramento simultâneo das provas em andamento",
                        color = Color.White.copy(alpha = 0.85f),
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }

            // Rows are ordered by start time, oldest first. Elapsed time is clamped at zero, so a
            // startedAt ahead of the device clock shows 00:00 instead of a negative value.
            // Example: an exam started 75 s ago gives elapsed 75 and remaining 1125, shown as
            // 01:15 and 18:45. Past 1200 s, the remaining time stays at 00:00.
            liveExams.values.sortedBy { it.startedAt }.forEach { progress ->
                val elapsedSeconds = ((nowTick - progress.startedAt) / 1000L).coerceAtLeast(0L)
                // Exam time limit: 1200 seconds (20 minutes)
                val remainingSeconds = (1200L - elapsedSeconds)
                    .coerceAtLeast(0L)
                // Formats the start time with a 24-hour pattern in the device's default time zone.
                val startTime = SimpleDateFormat("HH:mm:ss", Locale("pt", "BR")).format(Date(progress.startedAt))

                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = Color.White.copy(alpha = 0.10f)
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(12.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text(
                                "${progress.studentName} (${progress.studentCode})",
                                color = Color.White,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.titleSmall
                            )
                            Text(
                                "Início: $startTime • Respondidas: ${progress.answeredCount}/${progress.totalCount}",
                                color = goldSoft,
                                style = MaterialTheme.typography.bodySmall
                            )
                            // The channel is shown exactly as it is stored in progress.source.
                            Text(
                                "Decorrido: ${formatSecondsClock(elapsedSeconds)} • Restante: ${formatSecondsClock(remainingSeconds)} • Canal: ${progress.source}",
                                color = Color.White.copy(alpha = 0.80f),
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                        // The click captures this row's progress object. The dialog then looks the
                        // student up again in the map, so answers given later still appear.
                        TextButton(
                            onClick = { inspectingProgress = progress }
                        ) {
                            Text("")
                        }
                    }
                }
            }
        }
    }

    if (inspectingProgress != null) {
        // Looks the student up again by studentCode so the dialog follows fresh answers as the map
        // updates. If that code is no longer in the map, it falls back to the snapshot that was
        // tapped. This relies on the map being keyed by studentCode.
        val target = liveExams[inspectingProgress!!.studentCode] ?: inspectingProgress!!
        AlertDialog(
            onDismissRequest = { inspectingProgress = null },
            confirmButton = {
                TextButton(onClick = { inspectingProgress = null }) { Text("") }
            },
            title = { Text("Respostas em Tempo Real — ${target.studentName}") },
            text = {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 420.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text(
                        "Código: ${target.studentCode} • ${target.answeredCount}/${target.totalCount} marcadas",
                        color = navyDeep,
                        style = MaterialTheme.typography.labelMedium
                    )
                    HorizontalDivider()
                    // Iterates the supplied question list rather than the answers map. Questions
                    // the student has not reached still get a row, and answers whose ids are not
                    // in the list are not shown.
                    questions.forEachIndexed { index, question ->
                        val selected = target.answersMap[question.id] ?: "-"
                        // A missing answer becomes "-" and is drawn grey whatever matches holds.
                        // Otherwise the comparison ignores case, so a marked "b" against key "B"
                        // is green and anything else is red.
                        val matches = selected.equals(question.correctOption, ignoreCase = true)
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top
                        ) {
                            Text("Q${index + 1} (${question.moduleTag})", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
                            Text(
                                if (selected == "-") "Sem resposta (Gab: ${question.correctOption})"
                                else "Marcada: $selected • Gab: ${question.correctOption}",
                                color = if (selected == "-") slateText else if (matches) emeraldApproved else crimsonRejected,
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            }
        )
    }
}

/**
 * Dialog de detalhamento individual de uma tentativa de prova com inspeção das marcações.
 */
@Composable
fun ExamAttemptDetailsDialog(
    attempt: ExamAttemptEntity,
    questions: List<QuestionEntity>,
    onDismiss: () -> Unit
) {
    // Maps each question id to its 1-based position and the question itself. It is rebuilt only
    // when the list changes, and if ids repeat, toMap keeps the last one.
    val questionIndexMap = remember(questions) {
        questions.mapIndexed { index, question -> question.id to (index + 1 to question) }.toMap()
    }
    // The summary is parsed once per distinct string. Any exception, such as malformed JSON or an
    // element that is not an object, discards the whole result and leaves an empty list, so no
    // answer rows are drawn. Missing fields get defaults: questionId falls back to the element's
    // 1-based index, a blank chosen becomes "-", correct becomes "-" and isCorrect becomes false.
    val rows = remember(attempt.answersSummaryJson) {
        runCatching {
            val arr = JSONArray(attempt.answersSummaryJson)
            (0 until arr.length()).map { idx ->
                val item = arr.getJSONObject(idx)
                // isCorrect is taken from the stored flag and is not recomputed from chosen and
                // correct, so row colours follow the flag even if the two letters disagree with
                // it.
                AnswerInspectionRow(
                    questionId = item.optInt("questionId", idx + 1),
                    chosen = item.optString("chosen", "").ifBlank { "-" },
                    correct = item.optString("correct", "-"),
                    isCorrect = item.optBoolean("isCorrect", false)
                )
            }
        }.getOrDefault(emptyList())
    }

    // One remembered formatter serves both the start and end times, using the device's default
    // time zone.
    val fmt = remember { SimpleDateFormat("HH:mm:ss", Locale("pt", "BR")) }
    val startTime = fmt.format(Date(attempt.startedAt))
    val endTime = fmt.format(Date(attempt.finishedAt))
    val dateStr = BrazilianValidators.formatDateOnlyBr(attempt.finishedAt)

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("") } },
        title = { Text("Monitoramento da Prova — ${attempt.studentNameSnapshot}") },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 460.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    color = surfaceVariantLight
                ) {
                    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("Aluno: ${attempt.studentNameSnapshot} (${attempt.studentCode})", color = navyDeep, fontWeight = FontWeight.Bold)
                        Text("Data: $dateStr • Tentativa #${attempt.attemptNumber}", style = MaterialTheme.typography.bodySmall)
                        // Duration comes from the stored durationSeconds, not from finishedAt
                        // minus startedAt, so it can differ from the gap between the two printed
                        // times.
                        Text("Início: $startTime • Término: $endTime • Duração: ${formatSecondsClock(attempt.durationSeconds)}", style = MaterialTheme.typography.bodySmall)
                        // The status text and its colour both follow approved alone. scorePercent
                        // is printed as stored, without being recomputed from the counts.
                        Text(
                            "Acertos: ${attempt.correctCount}/${attempt.totalQuestions} (${attempt.scorePercent}%) • Status: ${if (attempt.approved) "APROVADO" else "REPROVADO"}",
                            color = if (attempt.approved) emeraldApproved else crimsonRejected,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }

                Text("Detalhamento das 20 Questões (Respostas x Gabarito)", color = navyDeep, style = MaterialTheme.typography.labelLarge)

                rows.forEachIndexed { index, row ->
                    val pos = questionIndexMap[row.questionId]
                    // The number comes from the question's position in the list when its id is
                    // known, and otherwise from the row's own position. Example: an id that is
                    // third in questions gives Q3, while an unknown id in the fifth row gives Q5.
                    val number = pos?.first ?: (index + 1)
                    // Unknown ids get no module tag, which leaves only the number and a trailing
                    // space, as in "Q5 ".
                    val moduleTag = pos?.second?.moduleTag?.let { "($it)" } ?: ""
                    // The background, icon and answer colour all follow row.isCorrect.
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(8.dp),
                        color = if (row.isCorrect) emeraldSoft.copy(alpha = 0.45f) else crimsonSoft.copy(alpha = 0.45f)
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 10.dp, vertical = 7.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Icon(
                                imageVector = if (row.isCorrect) Icons.Default.CheckCircle else Icons.Default.Close,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = if (row.isCorrect) emeraldApproved else crimsonRejected
                            )
                            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                                Text("Q$number $moduleTag", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
                                Text(
                                    "Marcada: ${row.chosen} | Gabarito: ${row.correct}",
                                    color = if (row.isCorrect) emeraldApproved else crimsonRejected,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                    }
                }
            }
        }
    )
}

/**
 * Negative input is clamped to zero, and minutes are not wrapped into hours. For example, 3725
 * becomes "62:05" and -3 becomes "00:00". "%02d" pads only up to two digits, so 100 or more
 * minutes print in full.
 */
private fun formatSecondsClock(seconds: Long): String {
    val safe = seconds.coerceAtLeast(0L)
    val mins = safe / 60L
    val secs = safe % 60L
    return "%02d:%02d".format(mins, secs)
}
