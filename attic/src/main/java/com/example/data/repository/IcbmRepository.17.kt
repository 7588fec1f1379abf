/*
 * Handles two Professor actions on a student record, releasing another Official Exam attempt and
 * renewing the student's authorization, plus a lookup of a student by code. Each action checks the
 * actor's role, loads the student through the student DAO, and returns an ActionResult error with
 * a Portuguese message at the first rule that fails. On success it writes a modified copy of the
 * student with a fresh timestamp and syncStatus "PENDING_UPDATE", then logs the activity.
 */
package com.example.data.repository

import com.example.core.util.BrazilianValidators
import com.example.data.local.AppDatabase
import com.example.data.local.StudentEntity
import com.example.data.local.UserEntity

/**
 * Holds no state of its own. Every read and write goes through the injected AppDatabase DAOs.
 */
class IcbmRepository(
    private val db: AppDatabase,
) {
    // Lets the Professor release a new attempt at the official final exam
    suspend fun authorizeRetake(actor: UserEntity, studentId: Long): ActionResult<StudentEntity> {
        // The role is checked before any lookup, so a non-Professor gets the permission error even
        // when the student id does not exist.
        if (actor.role != "PROFESSOR") {
            return ActionResult.Error("Permissão negada: somente o Professor pode liberar nova tentativa da prova final.")
        }
        val student = db.studentDao().getById(studentId) ?: return ActionResult.Error("Aluno não encontrado.")

        // CRITICAL BLOCK CHECK RULE
        if (student.isStudentBlocked()) {
            return ActionResult.Error("STATUS: ALUNO BLOQUEADO. Somente o Superadmin pode desbloquear este aluno antes de liberar provas.")
        }

        // The time is read once, so the expiry check, the release check and every timestamp
        // written below use the same instant.
        val now = System.currentTimeMillis()
        if (student.isExpired(now)) {
            return ActionResult.Error("Autorização expirada. Renove a validade de 1 ano primeiro.")
        }
        if (student.status == "APROVADO") {
            return ActionResult.Error("Este aluno já foi aprovado na prova final.")
        }
        // Any one of these conditions blocks a release: a pending course redo, the attempt-limit
        // status, or unfinished modules.
        if (student.requiresCourseRedo || student.status == "REPROVADO_LIMITE_TENTATIVAS" ||
            !student.allModulesCompleted()
        ) {
            return ActionResult.Error(
                "REPROVADO – LIMITE DE TENTATIVAS ATINGIDO ou módulos pendentes. " +
                    "O aluno precisa concluir novamente os Módulos 1, 2 e 3 antes da liberação de uma nova Prova Oficial.",
            )
        }
        // This stops a second release while an earlier one is still open: the student has failed
        // at least once and the exam is already authorized.
        if (student.failedAttemptsInCycle >= 1 && student.examAuthorized) {
            val n = student.nextProfessorReleaseOrdinal()
            return ActionResult.Error(
                "A ${n}ª tentativa da Prova Oficial já foi autorizada para este aluno " +
                    "(botão ATIVAR PROVA ativo no Portal do Aluno).",
            )
        }

        // Only allow professor release after official exam failure (not on module re-study gates)
        if (!student.needsProfessorExamRelease(now)) {
            return ActionResult.Error(
                "A liberação em APLICAR PROVA fica disponível após reprovação na Prova Oficial " +
                    "(2ª tentativa ou 3ª tentativa após refazer os Módulos 1, 2 e 3).",
            )
        }

        val attempts = db.examAttemptDao().getByStudent(studentId)
        // The attempt number is the highest recorded number plus one. For example, recorded
        // attempts 1 and 2 give 3, and no attempts gives 1.
        val nextAttemptNum = (attempts.maxOfOrNull { it.attemptNumber } ?: 0) + 1
        val releaseNumber = student.nextProfessorReleaseOrdinal()

        // examStartedAt is cleared so the released attempt starts unstarted. The Professor's email
        // and the time are recorded on the student.
        val updated = student.copy(
            examAuthorized = true,
            examAuthorizedAt = now,
            examStartedAt = null,
            examReleasedByProfessor = true,
            professorAuthorizedBy = actor.email,
            professorAuthorizedAt = now,
            attemptCycleNumber = nextAttemptNum,
            status = "APTO_PROVA",
            updatedAt = now,
            syncStatus = "PENDING_UPDATE",
        )

        db.studentDao().update(updated)
        logActivity(
            actor.email,
            actor.role,
            "LIBERACAO_PROVA_PROFESSOR",
            "Professor ${actor.email} autorizou a ${releaseNumber}ª tentativa " +
                "(#$nextAttemptNum, ciclo ${student.studyCycle}) da Prova Oficial para ${student.fullName} " +
                "(${student.studentCode}) em ${BrazilianValidators.formatTimestampBr(now)}.",
        )
        // Only a release ordinal of exactly 2 gets the second-attempt text. Every other value gets
        // the third-attempt text.
        val successMsg =
            if (releaseNumber == 2) {
                "Nova tentativa (2ª tentativa) autorizada com sucesso! O botão ATIVAR PROVA já está disponível no Portal do Aluno."
            } else {
                "Terceira tentativa autorizada com sucesso! O botão ATIVAR PROVA já está disponível no Portal do Aluno."
            }
        return ActionResult.Success(updated, successMsg)
    }

    suspend fun renewStudentValidity(actor: UserEntity, studentId: Long): ActionResult<Unit> {
        if (actor.role != "PROFESSOR") {
            return ActionResult.Error("Permissão negada: somente o Professor avalia e renova a autorização do aluno.")
        }
        val student = db.studentDao().getById(studentId) ?: return ActionResult.Error("Aluno não encontrado.")
        val now = System.currentTimeMillis()
        val newExpires = BrazilianValidators.oneYearFrom(now)
        // Only an "EXPIRADO" student changes status. It becomes "APTO_PROVA" if all modules are
        // completed and "EM_FORMACAO" otherwise. Any other status is kept as it is.
        val newStatus =
            if (student.status == "EXPIRADO") {
                if (student.allModulesCompleted()) "APTO_PROVA" else "EM_FORMACAO"
            } else {
                student.status
            }
        // Both authorizedAt and the new expiry come from the same `now`.
        db.studentDao().update(student.copy(
            authorizedAt = now,
            authorizationExpiresAt = newExpires,
            status = newStatus,
            updatedAt = now,
            syncStatus = "PENDING_UPDATE",
        ))
        logActivity(actor.email, actor.role, "RENOVAR_VALIDADE", "Autorização renovada por 1 ano para ${student.studentCode}.")
        return ActionResult.Success(Unit, "Autorização renovada até ${BrazilianValidators.formatDateOnlyBr(newExpires)}.")
    }

    suspend fun findStudentByCode(code: String): StudentEntity? {
        // The code is trimmed before lookup, so " ABC " and "ABC" find the same student.
        return db.studentDao().getByCode(code.trim())
    }

}
