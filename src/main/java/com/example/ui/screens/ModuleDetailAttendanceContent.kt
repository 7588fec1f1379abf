/*
 * Draws one student's attendance row for a module: the name, code and status, a completion line
 * chosen from the confirmation flags, a pill badge, and two side-by-side buttons. All state comes
 * in as parameters. The only outward effect is registerAction, fired from the professor button.
 * bothChecked is read as given and is never derived here from studentChecked and profChecked.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.core.util.BrazilianValidators
import com.example.data.local.CourseModuleEntity
import com.example.data.local.StudentEntity
import com.example.ui.theme.AmberPending
import com.example.ui.theme.EmeraldApproved
import com.example.ui.theme.GoldDark
import com.example.ui.theme.NavyDeep
import com.example.ui.theme.OutlineLight
import com.example.ui.theme.navyDeep

/**
 * completedAt dates the professor-side confirmation and is shown only in the bothChecked and
 * profChecked branches. studentCompletedAt is shown only in the portal-only branch.
 */
@Composable
internal fun ModuleDetailAttendanceContent(
    bothChecked: Boolean,
    studentChecked: Boolean,
    profChecked: Boolean,
    entity: StudentEntity,
    statusPt: String,
    completedAt: Long?,
    studentCompletedAt: Long?,
    registerAction: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = entity.fullName,
                    color = if (profChecked) EmeraldApproved else NavyDeep,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = "${entity.studentCode} • $statusPt",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                // The branches are checked in priority order, and each needs its own timestamp to
                // be non-null. For example, with bothChecked true but completedAt null, the first
                // two branches are skipped. The row then shows the portal line if studentChecked
                // and studentCompletedAt are set, or the generic waiting text otherwise.
                if (bothChecked && completedAt != null) {
                    Text(
                        text = "Concluído em ${BrazilianValidators.formatTimestampBr(completedAt)} • Dupla confirmação",
                        color = EmeraldApproved,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Medium
                    )
                } else if (profChecked && completedAt != null) {
                    Text(
                        text = "Concluído em ${BrazilianValidators.formatTimestampBr(completedAt)} • Aguardando aluno no portal",
                        color = EmeraldApproved,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Medium
                    )
                } else if (studentChecked && studentCompletedAt != null) {
                    Text(
                        text = "Aluno concluiu no portal em ${BrazilianValidators.formatTimestampBr(studentCompletedAt)}",
                        color = AmberPending,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.SemiBold
                    )
                } else {
                    Text(
                        text = "Aguardando conclusão do aluno e do professor",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
            // Because the text column has weight(1f), it takes the width left over once the badge
            // has its natural size. The spacer keeps the text from touching the badge.
            Spacer(modifier = Modifier.width(8.dp))
            Surface(
                modifier = Modifier.testTag("attendance_check_badge_${entity.studentCode}"),
                shape = RoundedCornerShape(999.dp),
                color = when {
                    // Emerald means both confirmations. Gold covers any single flag, and also both
                    // flags when bothChecked is false. The faded outline means neither flag is
                    // set.
                    bothChecked -> EmeraldApproved
                    studentChecked || profChecked -> GoldDark
                    else -> OutlineLight.copy(alpha = 0.55f)
                }
            ) {
                CheckMarkLabel(bothChecked, studentChecked, profChecked)
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The student button has no click handler. It only mirrors the portal status through
            // its fill and border.
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .testTag("btn_aluno_status_${entity.studentCode}"),
                shape = RoundedCornerShape(8.dp),
                color = if (studentChecked) EmeraldApproved else Color.Transparent,
                border = BorderStroke(1.dp, if (studentChecked) EmeraldApproved else OutlineLight)
            ) {
                StudentLabel(studentChecked)
            }
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .clickable(enabled = !profChecked, onClick = registerAction)
                    .testTag("btn_concluir_aluno_${entity.studentCode}"),
                shape = RoundedCornerShape(8.dp),
                color = if (profChecked) EmeraldApproved else NavyDeep
            ) {
                // The label content changes with profChecked, in step with the fill colour chosen
                // above.
                ConcludeLabel(profChecked)
            }
        }
    }
}

/*
 * Draws a bold badge that sums up two check flags and a combined flag.
 */
@Composable
private fun CheckMarkLabel(bothChecked: Boolean, studentChecked: Boolean, profChecked: Boolean) {
    Text(
        text = when {
            // The combined flag is tested first, so it wins over whatever the single flags say.
            bothChecked -> "✓✓"
            studentChecked || profChecked -> "✓"
            else -> "—"
        },
        color = if (bothChecked || studentChecked || profChecked) Color.White else navyDeep,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp)
    )
}

/*
 * Draws the bold student badge and, when the student flag is set, adds a check mark and turns the
 * text white.
 */
@Composable
private fun StudentLabel(studentChecked: Boolean) {
    Text(
        text = if (studentChecked) "ALUNO ✓" else "ALUNO",
        color = if (studentChecked) Color.White else navyDeep,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp)
    )
}

/*
 * Draws the bold one-line conclude badge and adds a check mark once the professor flag is set.
 */
@Composable
private fun ConcludeLabel(profChecked: Boolean) {
    Text(
        text = if (profChecked) "CONCLUIR ✓" else "CONCLUIR",
        color = Color.White,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp)
    )
}

/*
 * A function object that passes every call to the wrapped callback unchanged.
 */
private class ConcludeActionWrapper(private val registerAction: () -> Unit) : () -> Unit {
    override fun invoke() {
        registerAction()
    }
}

/*
 * Turns a tap into an attendance record for one student and module, and does nothing when the
 * professor flag is already set.
 */
internal class RegisterAttendanceAction(
    private val profChecked: Boolean,
    private val onRegisterAttendance: ((Long, Int) -> Unit)?,
    private val student: StudentEntity,
    private val module: CourseModuleEntity,
    private val onStartModule: (Long, Int) -> Unit,
    private val onCompleteModule: (Long, Int) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // profChecked is fixed when the object is built, so if it is true, every call returns
        // without calling any handler.
        if (!profChecked) {
            // Without a single attendance handler, start and complete the module in turn.
            if (onRegisterAttendance != null) onRegisterAttendance(student.id, module.id)
            else {
                onStartModule(student.id, module.id)
                onCompleteModule(student.id, module.id)
            }
        }
    }
}
