/*
 * Renders one exam question as a padded column: a header with the question number and module tag,
 * the question text, then one bordered, clickable row per option. Tapping a row or its radio
 * button runs a SelectOptionAction built from the shared selectedAnswers map, the question, the
 * option letter, the progress callback, the student and startedAt. When answer-key viewing is
 * permitted and showAnswerKey is true, the correct option gets emerald styling, a label and an
 * icon. A gold box below the options then shows the correct option's text. Because invoke is a
 * ColumnScope extension, it can only be called inside a column.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.data.local.QuestionEntity
import com.example.data.local.StudentEntity
import com.example.ui.theme.emeraldApproved
import com.example.ui.theme.emeraldSoft
import com.example.ui.theme.goldContainerLight
import com.example.ui.theme.navyDeep
import com.example.ui.theme.navyMid
import com.example.ui.theme.outlineLight
import com.example.ui.theme.surfaceVariantLight

/**
 * idx is zero-based. chosen is compared to each letter case-sensitively, while the answer-key
 * match ignores case.
 */
class QuestionCardContent(private val idx: Int, private val question: QuestionEntity, private val options: List<Pair<String, String>>, private val canViewAnswerKey: Boolean, private val chosen: String?, private val onAnswerProgress: (String, String?, Long, Map<Int, String>) -> Unit, private val student: StudentEntity, private val showAnswerKey: MutableState<Boolean>, private val selectedAnswers: SnapshotStateMap<Int, String>, private val startedAt: Long) {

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
