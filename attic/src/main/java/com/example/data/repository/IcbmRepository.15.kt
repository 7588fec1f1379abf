/*
 * Records that a student finished a course module, after checking that the module exists, that the
 * student exists, is not blocked and has not expired, and that the module's prerequisites are met.
 * The matching student fields are stamped with timestamps and the next module is unlocked.
 * Finishing module 3 also decides exam authorization and the student's status. The new record is
 * flagged for sync and saved, an activity entry is logged, and the updated student is returned.
 */
package com.example.data.repository

import com.example.data.local.AppDatabase
import com.example.data.local.StudentEntity

class IcbmRepository(private val db: AppDatabase) {

    /**
     * Conclui um módulo do aluno e avança a liberação.
     */
    suspend fun completeModuleForStudent(studentId: Long, moduleNumber: Int): ActionResult<StudentEntity> {
        // The module row serves only as an existence check; its contents are discarded.
        db.courseModuleDao().getById(moduleNumber) ?: return ActionResult.Error("Módulo inválido.")
        val student = db.studentDao().getById(studentId) ?: return ActionResult.Error("Aluno não encontrado.")
        if (student.isStudentBlocked()) {
            return ActionResult.Error("STATUS: ALUNO BLOQUEADO. Somente o Superadmin pode desbloquear este aluno.")
        }
        if (student.isExpired()) {
            return ActionResult.Error("Sua autorização anual expirou. Procure o professor para renovar.")
        }

        // A module counts as done if either of its two completion timestamps is set.
        val m1Done = student.module1StudentCompletedAt != null || student.module1CompletedAt != null
        val m2Done = student.module2StudentCompletedAt != null || student.module2CompletedAt != null
        // Module 1 depends on its stored unlock flag, while modules 2 and 3 depend only on earlier
        // completions, so a stale module2Unlocked or module3Unlocked flag has no effect here.
        val unlocked = when (moduleNumber) {
            1 -> student.module1Unlocked
            2 -> m1Done
            3 -> m1Done && m2Done
            else -> false
        }
        if (!unlocked) {
            return ActionResult.Error("Conclua o módulo anterior antes de concluir este módulo.")
        }

        val now = System.currentTimeMillis()
        // The elvis operators keep existing timestamps, so completing the same module again leaves
        // the earlier dates in place.
        var updated = when (moduleNumber) {
            1 -> student.copy(
                module1StartedAt = student.module1StartedAt ?: now,
                module1StudentCompletedAt = student.module1StudentCompletedAt ?: now,
                module1CompletedAt = student.module1CompletedAt ?: now,
                module2Unlocked = true
            )
            2 -> student.copy(
                module2StartedAt = student.module2StartedAt ?: now,
                module2StudentCompletedAt = student.module2StudentCompletedAt ?: now,
                module2CompletedAt = student.module2CompletedAt ?: now,
                module3Unlocked = true
            )
            3 -> {
                val finishingRedoCycle = student.requiresCourseRedo
                // The exam is newly authorized only for a student who is not approved, not in a
                // redo cycle and has zero failed attempts in the cycle. Example: with
                // requiresCourseRedo true and 1 failed attempt, this is false, attempts become 2
                // and the status becomes REPROVADO, unless examAuthorized was already true.
                val canAuthorizeExamFromM3 = student.status != "APROVADO"
                        && !finishingRedoCycle
                        && student.failedAttemptsInCycle == 0

                student.copy(
                    module3StartedAt = student.module3StartedAt ?: now,
                    module3StudentCompletedAt = student.module3StudentCompletedAt ?: now,
                    module3CompletedAt = student.module3CompletedAt ?: now,
                    examAuthorized = student.status != "APROVADO" &&
                        (canAuthorizeExamFromM3 || student.examAuthorized),
                    examAuthorizedAt = when {
                        canAuthorizeExamFromM3 -> student.examAuthorizedAt ?: now
                        else -> student.examAuthorizedAt
                    },
                    retakeAuthorized = canAuthorizeExamFromM3 || student.retakeAuthorized,
                    failedAttemptsInCycle = when {
                        finishingRedoCycle -> maxOf(student.failedAttemptsInCycle, 2)
                        else -> student.failedAttemptsInCycle
                    },
                    requiresCourseRedo = false,
                    status = when {
                        student.status == "APROVADO" -> "APROVADO"
                        canAuthorizeExamFromM3 || student.examAuthorized -> "APTO_PROVA"
                        finishingRedoCycle -> "REPROVADO"
                        else -> student.status
                    },
                    proctorPin = null
                )
            }
            else -> return ActionResult.Error("Módulo inválido.")
        }

        // This covers students still EM_FORMACAO whose status the branches above did not change.
        if (updated.allModulesCompleted() && updated.status == "EM_FORMACAO") {
            updated = updated.copy(
                status = "APTO_PROVA"
            )
        }

        updated = updated.copy(syncState = "PENDING_UPDATE", updatedAt = now)
        db.studentDao().update(updated)

        // The log uses the code and name from the student as loaded, not from the updated copy.
        logActivity(
            student.studentCode,
            "ALUNO",
            "CONCLUIR_MODULO",
            "Módulo $moduleNumber concluído por ${student.fullName}."
        )
        return ActionResult.Success(updated, "Módulo $moduleNumber concluído!")
    }
}
