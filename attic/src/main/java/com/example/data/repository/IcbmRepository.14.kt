/*
 * Validates and records a student's own completion of a course module, saving the result to the
 * local database and writing an activity log entry. The single method checks a fixed sequence: the
 * module exists, the student exists, is not blocked and not expired, earlier modules are done, the
 * aula was opened, and the minimum effective study time has passed. Any failed check returns an
 * error before anything is written. On success it fills both completion timestamps, then either
 * unlocks the next module or, for module 3, settles exam authorization and status. It then marks
 * the record pending update, saves it and logs the action.
 */
package com.example.data.repository

import com.example.data.local.AppDatabase
import com.example.data.local.ModuleStudyDurations
import com.example.data.local.StudentEntity
import kotlin.math.min

class IcbmRepository(
    private val db: AppDatabase
) {
    /**
     * Student-led completion of a module aula via the student portal.
     * Marks the module as completed (student and teacher check) when the previous modules are done and the
     * minimum study time has elapsed since the aula was opened; completing module 3 may authorize the exam automatically.
     * @param effectiveElapsedSeconds Effective study time reported by the portal, capped by the wall-clock time since the aula was opened.
     */
    suspend fun completeModuleByStudentFromPortal(
        studentId: Long,
        moduleNumber: Int,
        nowMs: Long,
        effectiveElapsedSeconds: Long?
    ): ActionResult<StudentEntity> {
        // Only existence is checked and the returned module is discarded, so an unknown module
        // number fails before the student is even loaded.
        db.courseModuleDao().getById(moduleNumber)
            ?: return ActionResult.Error("Módulo inválido.")
        val student = db.studentDao().getById(studentId)
            ?: return ActionResult.Error("Aluno não encontrado.")
        if (student.isStudentBlocked()) {
            return ActionResult.Error(
                "STATUS: ALUNO BLOQUEADO. Seu acesso ao curso de Capelania ICBM está bloqueado."
            )
        }
        if (student.isExpired(nowMs)) return ActionResult.Error(
            "Sua autorização anual expirou. Procure o professor para renovar."
        )

        // A module counts as done when either the student or the teacher timestamp is set, so a
        // teacher-only completion still unlocks the next module.
        val m1Done = student.module1StudentCompletedAt != null || student.module1CompletedAt != null
        val m2Done = student.module2StudentCompletedAt != null || student.module2CompletedAt != null
        // Module 1 depends on its explicit unlock flag, and any number other than 1 to 3 is
        // treated as locked.
        val unlocked = when (moduleNumber) {
            1 -> student.module1Unlocked
            2 -> m1Done
            3 -> m1Done && m2Done
            else -> false
        }
        if (!unlocked) {
            return ActionResult.Error("Conclua o módulo anterior antes de concluir o Módulo $moduleNumber.")
        }

        val startedAt = student.startedAtFor(moduleNumber)
            ?: return ActionResult.Error(
                "Abra a aula primeiro para iniciar o tempo mínimo obrigatório de estudo (${ModuleStudyDurations.displayMinimumMinutesFor(moduleNumber)} min)."
            )
        val requiredSec = ModuleStudyDurations.requiredSecondsFor(moduleNumber)
        // If the clock reads earlier than the start time, the elapsed time is clamped to zero
        // instead of going negative.
        val wallElapsedSec = ((nowMs - startedAt) / 1000L).coerceAtLeast(0L)
        // The reported time can only lower the wall-clock figure. For example, 600 s since opening
        // with 420 s reported gives 420, 900 s reported gives 600, and a negative report counts as
        // zero.
        val effectiveSec = if (effectiveElapsedSeconds != null) {
            min(wallElapsedSec, effectiveElapsedSeconds.coerceAtLeast(0L))
        } else {
            wallElapsedSec
        }
        if (effectiveSec < requiredSec) {
            val remaining = ModuleStudyDurations.formatMmSs(requiredSec - effectiveSec)
            return ActionResult.Error(
                "Tempo mínimo obrigatório de estudo efetivo ainda não atingido. Aguarde mais $remaining para concluir a aula."
            )
        }

        // This returns early without writing only when both checks exist; a module with just one
        // timestamp falls through so the missing one gets filled.
        val alreadyCompleted = student.studentCompletedAtFor(moduleNumber) != null &&
            student.completedAtFor(moduleNumber) != null
        if (alreadyCompleted) {
            return ActionResult.Success(student, "Módulo $moduleNumber já concluído com sucesso! ✓✓")
        }

        // Each elvis operator keeps an earlier completion time rather than overwriting it with
        // nowMs.
        var updated = when (moduleNumber) {
            1 -> student.copy(
                module1StudentCompletedAt = student.module1StudentCompletedAt ?: nowMs,
                module1CompletedAt = student.module1CompletedAt ?: nowMs,
                module2Unlocked = true
            )
            2 -> student.copy(
                module2StudentCompletedAt = student.module2StudentCompletedAt ?: nowMs,
                module2CompletedAt = student.module2CompletedAt ?: nowMs,
                module3Unlocked = true
            )
            3 -> {
                val finishingRedo = student.requiresCourseRedo
                // For example, a student in EM_FORMACAO with no redo and 0 failures gets
                // examAuthorized true, examAuthorizedAt set and status APTO_PROVA.
                val canAutoAuthorize = student.status != "APROVADO" &&
                    !finishingRedo &&
                    student.failedAttemptsInCycle == 0

                student.copy(
                    module3StudentCompletedAt = student.module3StudentCompletedAt ?: nowMs,
                    module3CompletedAt = student.module3CompletedAt ?: nowMs,
                    examAuthorized = student.status != "APROVADO" && (canAutoAuthorize || student.examAuthorized),
                    examAuthorizedAt = if (canAutoAuthorize) student.examAuthorizedAt ?: nowMs else student.examAuthorizedAt,
                    examStartedAt = null,
                    retakeAuthorized = canAutoAuthorize || student.retakeAuthorized,
                    failedAttemptsInCycle = if (finishingRedo) {
                        // Finishing a redo raises the failure count to at least 2, so 1 becomes 2
                        // and 3 stays 3.
                        maxOf(student.failedAttemptsInCycle, 2)
                    } else {
                        student.failedAttemptsInCycle
                    },
                    requiresCourseRedo = false,
                    status = when {
                        student.status == "APROVADO" -> "APROVADO"
                        // A finished redo with no existing exam authorization ends as REPROVADO,
                        // while an already authorized student still becomes APTO_PROVA.
                        finishingRedo && !canAutoAuthorize && !student.examAuthorized -> "REPROVADO"
                        canAutoAuthorize || student.examAuthorized -> "APTO_PROVA"
                        else -> student.status
                    }
                )
            }
            else -> return ActionResult.Error("Módulo inválido.")
        }

        // This also covers module 3 cases where neither branch above changed the status, for
        // example a student with prior failures who is not yet authorized.
        if (updated.allModulesCompleted() && updated.status == "EM_FORMACAO") {
            updated = updated.copy(status = "APTO_PROVA")
        }
        // Every successful save is stamped with nowMs and flagged PENDING_UPDATE, including the
        // status promotion above.
        updated = updated.copy(
            updatedAt = nowMs,
            syncStatus = "PENDING_UPDATE"
        )
        db.studentDao().update(updated)
        // The student code is recorded as the actor, and the entry is written only after the
        // update call returns.
        logActivity(
            actorEmail = student.studentCode,
            actorRole = "ALUNO",
            action = "CONCLUIR_AULA_ALUNO",
            details = "Aluno ${student.fullName} concluiu a aula do Módulo $moduleNumber no Portal do Aluno (duplo visto automático)."
        )
        val successMsg = when {
            moduleNumber == 1 -> "Módulo 1 concluído! ✓✓ Módulo 2 liberado automaticamente."
            moduleNumber == 2 -> "Módulo 2 concluído! ✓✓ Módulo 3 liberado automaticamente."
            // This message depends on the final examAuthorized value, so a finished redo that ends
            // in REPROVADO gets the message to wait for the teacher.
            updated.examAuthorized -> "Módulo 3 concluído! ✓✓ Prova Oficial de 20 minutos liberada automaticamente."
            else -> "Módulo 3 concluído! ✓✓ Aguarde a liberação da nova tentativa pelo professor."
        }
        return ActionResult.Success(updated, successMsg)
    }

}
