/*
 * Renders the body of one student's card: a header row with photo, identity lines and a status
 * chip, then a footer row with module progress, expiry date and a details button. All values come
 * from the passed StudentEntity, and the expired flag is supplied by the caller rather than
 * computed here. The only state it touches is selectedStudent, which the button writes so that
 * code observing it can react.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.core.util.BrazilianValidators
import com.example.data.local.StudentEntity
import com.example.ui.components.StudentPhotoAvatar
import com.example.ui.components.StudentStatusChip
import com.example.ui.theme.crimsonRejected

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
                student.isStudentBlocked()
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
