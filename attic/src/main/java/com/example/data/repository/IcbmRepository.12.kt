/*
 * Records, for a professor, that a student completed one of three course modules, after checking
 * the actor's role, the module number, the student's block and expiry state and any earlier
 * completion. The method reads the module and student through the database DAOs and builds a copy
 * of the student with the new timestamps. Completing module 3 may also release the exam. It then
 * writes the copy back flagged for a sync push, logs the action and returns an ActionResult. Every
 * failed check returns an Error before anything is written.
 */
package com.example.data.repository

import com.example.core.util.BrazilianValidators
import com.example.data.local.AppDatabase
import com.example.data.local.StudentEntity
import com.example.data.local.UserEntity

class IcbmRepository(private val db: AppDatabase) {

    // ============================================
    // COURSE MODULES & REGISTERED ATTENDANCE
    // ============================================

    suspend fun registerModuleAttendanceByProfessor(
        actor: UserEntity,
        studentId: Long,
        moduleNumber: Int
    ): ActionResult<StudentEntity> {
        // Only a professor may register module completion
        if (actor.role != "PROFESSOR") {
            return ActionResult.Error("Permissão negada: somente o Professor pode registrar conclusão de módulo.")
        }

        // Check course module validity
        if (moduleNumber !in 1..3) {
            return ActionResult.Error("Módulo inválido.")
        }

        // The fetched module is discarded; only its presence matters, so a number in 1..3 with no
        // row in the table still fails here.
        db.courseModuleDao().getById(moduleNumber) ?: return ActionResult.Error("Módulo não encontrado.")

        // Check student
        val student = db.studentDao().getById(studentId) ?: return ActionResult.Error("Aluno não encontrado.")

        // Strict block check: student is blocked
        if (student.isStudentBlocked()) {
            return ActionResult.Error("STATUS: ALUNO BLOQUEADO. Somente o Superadmin pode desbloquear este aluno.")
        }

        // Strict check: Authorization expired
        if (student.isExpired()) {
            return ActionResult.Error("Autorização do curso expirada em ${BrazilianValidators.formatDateOnlyBr(student.expiresAt)}. Solicite renovação antes de registrar presença.")
        }

        // Check if already completed
        val alreadyCompleted = when(moduleNumber) {
            1 -> student.module1CompletedAt != null
            2 -> student.module2CompletedAt != null
            3 -> student.module3CompletedAt != null
            else -> false
        }
        // Rejecting a repeat keeps the first completion time, since the copy below would otherwise
        // replace it with the current time.
        if (alreadyCompleted) {
            return ActionResult.Error("${student.fullName} já concluiu o Módulo $moduleNumber.")
        }

        val now = System.currentTimeMillis()
        var updated = when (moduleNumber) {
            1 -> student.copy(
                module1StartedAt = student.module1StartedAt ?: now,
                module1CompletedAt = now
            )
            2 -> student.copy(
                module2StartedAt = student.module2StartedAt ?: now,
                module2CompletedAt = now
            )
            3 -> {
                // Completing module 3 may release the exam automatically on a clean first cycle
                val freshStart = !student.requiresCourseRedo
                // True only for a student who is not APROVADO, needs no course redo and has zero
                // failed attempts in the cycle. For example, EM_FORMACAO, requiresCourseRedo false
                // and 0 failures gives true, so the exam is authorized and the status becomes
                // APTO_PROVA.
                val freshCycleApprovalCleared = student.status != "APROVADO" && freshStart && student.failedAttemptsInCycle == 0
                student.copy(
                    module3StartedAt = student.module3StartedAt ?: now,
                    module3CompletedAt = now,
                    examAuthorized = student.status != "APROVADO" &&
                        (freshCycleApprovalCleared || student.examAuthorized),
                    examAuthorizedAt = if (freshCycleApprovalCleared) {
                        student.examAuthorizedAt ?: now
                    } else {
                        student.examAuthorizedAt
                    },
                    examAuthorizedBy = null,
                    retakeAuthorized = freshCycleApprovalCleared || student.retakeAuthorized,
                    failedAttemptsInCycle = if (!freshStart) {
                        // A student finishing a required redo has the failure count raised to at
                        // least 2. For example, 1 becomes 2 and 3 stays 3. Unless an exam was
                        // already authorized, the status becomes REPROVADO.
                        maxOf(student.failedAttemptsInCycle, 2)
                    } else {
                        student.failedAttemptsInCycle
                    },
                    requiresCourseRedo = false,
                    status = when {
                        // APROVADO is tested first, so an approved student never loses that status
                        // or gains an exam authorization here.
                        student.status == "APROVADO" -> "APROVADO"
                        freshCycleApprovalCleared || student.examAuthorized -> "APTO_PROVA"
                        !freshStart -> "REPROVADO"
                        else -> student.status
                    }
                )
            }
            else -> student
        }

        // Automatically update student status if all modules completed
        if (updated.allModulesCompleted() && updated.status == "EM_FORMACAO") {
            // Only EM_FORMACAO advances. A REPROVADO or APROVADO student who completes all modules
            // keeps that status.
            updated = updated.copy(status = "APTO_PROVA")
        }

        // Schedule sync push
        updated = updated.copy(
            updatedAt = now,
            syncStatus = "PENDING_UPDATE"
        )
        // This is the only write and comes after every check. The PENDING_UPDATE flag marks the
        // row for the next sync push.
        db.studentDao().update(updated)

        // The log and the message use updated.examAuthorized. That value can also be true because
        // of an authorization granted before this call.
        logActivity(
            actor.email, actor.role,
            "PRESENCA_MODULO_PROFESSOR",
            if (moduleNumber == 3 && updated.examAuthorized) {
                "Professor registrou conclusão individual do Módulo 3 para ${student.fullName} (${student.studentCode}) e liberou a prova no Portal do Aluno."
            } else {
                "Professor registrou conclusão individual do Módulo $moduleNumber para ${student.fullName} (${student.studentCode})."
            }
        )

        val message = if (moduleNumber == 3 && updated.examAuthorized) {
            "Conclusão do Módulo 3 registrada para ${student.fullName}! Prova liberada no Portal do Aluno."
        } else {
            "Conclusão do Módulo $moduleNumber registrada para ${student.fullName}!"
        }
        // The returned entity is the same copy that was stored, including updatedAt and the sync
        // flag.
        return ActionResult.Success(updated, message)
    }

}
