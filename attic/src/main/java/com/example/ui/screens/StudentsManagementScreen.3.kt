/*
 * Renders the detail card for one selected student in Compose, as a single private composable that
 * reads a StudentEntity and its exam attempts and changes nothing itself. Every action goes
 * outward, either through the callback parameters (module completion, module access, validity
 * renewal) or by assigning the student to one of the MutableState holders passed in by the caller,
 * which the caller observes to start edit, delete, block or exam-release flows. The role string
 * picks the control section: professors get module and exam controls, while editors, deleters and
 * superadmins get administrative buttons.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Assignment
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.core.util.BrazilianValidators
import com.example.data.local.ExamAttemptEntity
import com.example.data.local.StudentEntity
import com.example.ui.components.StudentPhotoAvatar
import com.example.ui.components.StudentStatusChip
import com.example.ui.theme.amberPending
import com.example.ui.theme.amberSoft
import com.example.ui.theme.crimsonRejected
import com.example.ui.theme.crimsonSoft
import com.example.ui.theme.emeraldApproved
import com.example.ui.theme.emeraldSoft
import com.example.ui.theme.goldPrimary
import com.example.ui.theme.navyDeep
import com.example.ui.theme.surfaceVariantLight

import kotlin.Pair
import kotlin.Triple
import kotlin.collections.take
import kotlin.ranges.coerceIn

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
                fullName = fresh.fullName,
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
                if (fresh.isCourseRedoPending() ||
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
                        // selectedStudent is set together with editingStudent, so the caller keeps
                        // the same student selected while the edit flow is open.
                        Button(
                            onClick = {
                                selectedStudent.value = fresh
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
                        // selectedStudent and deletingStudent are set together in the same way.
                        // The red container color marks this as the destructive action.
                        Button(
                            onClick = {
                                selectedStudent.value = fresh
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
