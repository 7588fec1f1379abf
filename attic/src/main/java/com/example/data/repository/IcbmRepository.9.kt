package com.example.data.repository

import com.example.core.util.BrazilianValidators
import com.example.data.local.AdminPermissions
import com.example.data.local.AppDatabase
import com.example.data.local.PendingDeletionEntity
import com.example.data.local.StudentEntity
import com.example.data.local.UserEntity

// This file shows part 9 of 24 of the IcbmRepository class. It holds the suspend actions that update,
// delete and block or unblock student records, and it writes each change to the activity log.
// Members used here but declared in other parts:
//   private suspend fun deleteStudentRecordsAndFiles(student: StudentEntity)
//   suspend fun logActivity(actorEmail: String, actorRole: String, action: String, details: String)
class IcbmRepository(
    private val db: AppDatabase
) {
    suspend fun updateStudentByAdmin(
        actor: UserEntity,
        updated: StudentEntity
    ): ActionResult<Unit> {
        if (!AdminPermissions.hasPermission(actor, "EDIT_STUDENTS")) {
            return ActionResult.Error("Permissão negada: sua conta não possui autorização para editar cadastros de alunos.")
        }
        // CPF validation runs on the raw input before any formatting, so an invalid value returns
        // an error with nothing written and nothing logged.
        if (!BrazilianValidators.isValidCpf(updated.cpf)) return ActionResult.Error("CPF inválido.")
        // Setting syncStatus to PENDING_UPDATE here, as the block and unblock paths also do, marks
        // the row as changed locally. The cpf, phone and cep values are replaced with the output
        // of the BrazilianValidators formatters before saving.
        val formattedStudent = updated.copy(
            cpf = BrazilianValidators.formatCpf(updated.cpf),
            phone = BrazilianValidators.formatPhone(updated.phone),
            cep = BrazilianValidators.formatCep(updated.cep),
            syncStatus = "PENDING_UPDATE",
            updatedAt = System.currentTimeMillis()
        )
        db.studentDao().update(formattedStudent)
        // The log entry is written only after the DAO update returns. If the update throws, no
        // EDITAR_ALUNO entry is recorded and the exception reaches the caller.
        logActivity(actor.email, actor.role, "EDITAR_ALUNO", "Registro de ${formattedStudent.fullName} (${formattedStudent.studentCode}) atualizado.")
        return ActionResult.Success(Unit, "Registro atualizado.")
    }

    /**
     * Local records and files are removed first. The pending-deletion row then copies studentCode,
     * cpf and fullName from the passed entity, so it does not rely on reading the student back
     * from the database.
     */
    suspend fun deleteStudentByAdmin(
        actor: UserEntity,
        student: StudentEntity
    ): ActionResult<Unit> {
        // Enforce destructive action lock
        if (!AdminPermissions.hasPermission(actor, "DELETE_STUDENTS")) {
            return ActionResult.Error("Permissão negada: sua conta não possui autorização para excluir registros.")
        }

        // 1. Delete the student's local records and files
        deleteStudentRecordsAndFiles(student)

        // 2. Mark the student for removal on the server
        db.pendingDeletionDao().insert(
            PendingDeletionEntity(
                studentCode = student.studentCode,
                cpf = student.cpf,
                fullName = student.fullName,
                deletedBy = actor.email,
                deletedAt = System.currentTimeMillis()
            )
        )

        // Logging comes last, so an exception from either deletion step leaves no EXCLUIR_ALUNO
        // entry.
        logActivity(
            actorEmail = actor.email,
            actorRole = actor.role,
            action = "EXCLUIR_ALUNO",
            details = "Registro de ${student.fullName} (${student.studentCode}) excluído permanentemente."
        )
        return ActionResult.Success(Unit, "Aluno ${student.fullName} excluído do aplicativo e marcado para remoção no servidor.")
    }


    /**
     * Only an actor whose role is exactly SUPERADMIN may proceed, and AdminPermissions is not
     * consulted here, unlike the edit and delete actions. The saved entity is returned so callers
     * can show the new status.
     */
    suspend fun setStudentBlocked(
        actor: UserEntity,
        studentId: Long,
        block: Boolean
    ): ActionResult<StudentEntity> {
        if (actor.role != "SUPERADMIN") {
            return ActionResult.Error("Permissão negada: apenas o Superadmin pode bloquear ou desbloquear alunos.")
        }

        val studentDao = db.studentDao()
        // An unknown id returns an error before any timestamp is taken or anything is written.
        val student = studentDao.getById(studentId) ?: return ActionResult.Error("Aluno não encontrado.")
        // One timestamp is shared by blockedAt and updatedAt, so both fields match on a block.
        val now = System.currentTimeMillis()

        // The status to restore later is chosen in this order: an existing
        // previousStatusBeforeBlock, then the current status, then EM_FORMACAO, skipping blank
        // values and BLOQUEADO. Example: blocking an APTO_PROVA student twice keeps APTO_PROVA
        // saved, because the second call finds status BLOQUEADO but the saved value is still
        // APTO_PROVA.
        val updatedStudent = if (block) {
            // Save current status, set status to BLOQUEADO
            val previous = student.previousStatusBeforeBlock?.takeIf { it.isNotBlank() && it != "BLOQUEADO" }
                ?: student.status.takeIf { it.isNotBlank() && it != "BLOQUEADO" }
                ?: "EM_FORMACAO"

            student.copy(
                status = "BLOQUEADO",
                isBlocked = true,
                previousStatusBeforeBlock = previous,
                blockedAt = now,
                blockedBy = actor.email,
                updatedAt = now,
                syncStatus = "PENDING_UPDATE"
            )
        } else {
            // Restore saved status, or APTO_PROVA / EM_FORMACAO depending on module completion
            var targetStatus = student.previousStatusBeforeBlock?.takeIf { it.isNotBlank() && it != "BLOQUEADO" }
            // With no usable saved status, the fallback depends on allModulesCompleted(): true
            // gives APTO_PROVA and false gives EM_FORMACAO.
            if (targetStatus.isNullOrBlank()) {
                if (student.allModulesCompleted()) {
                    targetStatus = "APTO_PROVA"
                } else {
                    targetStatus = "EM_FORMACAO"
                }
            }

            // Clearing previousStatusBeforeBlock, blockedAt and blockedBy means a later block
            // saves the restored status afresh.
            student.copy(
                status = targetStatus,
                isBlocked = false,
                previousStatusBeforeBlock = null,
                blockedAt = null,
                blockedBy = null,
                updatedAt = now,
                syncStatus = "PENDING_UPDATE"
            )
        }

        studentDao.update(updatedStudent)

        val action = if (block) "BLOQUEAR_ALUNO" else "DESBLOQUEAR_ALUNO"
        // The unblock message reports updatedStudent.status, which is the restored value. The name
        // and code come from the loaded student, which copy leaves unchanged.
        val details = if (block) {
            "Acesso do aluno ${student.fullName} (${student.studentCode}) bloqueado pelo Superadmin ${actor.email}. Histórico preservado."
        } else {
            "Acesso do aluno ${student.fullName} (${student.studentCode}) desbloqueado pelo Superadmin ${actor.email}. Status restaurado para ${updatedStudent.status}."
        }
        logActivity(actor.email, actor.role, action, details)

        // Success carries updatedStudent rather than the loaded student, so the caller receives
        // the saved state.
        return ActionResult.Success(updatedStudent,
            if (block) "Aluno ${student.fullName} bloqueado com sucesso (STATUS: ALUNO BLOQUEADO)."
            else "Aluno ${student.fullName} desbloqueado com sucesso! Acesso ao Portal do Aluno restaurado."
        )
    }

}
