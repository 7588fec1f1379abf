package com.example.data.repository

import com.example.core.util.BrazilianValidators
import com.example.data.local.AppDatabase
import com.example.data.local.StudentEntity

class IcbmRepository(
    private val db: AppDatabase
) {
    /** Marca o início de um módulo para o aluno. */
    suspend fun startModuleForStudent(studentId: Long, moduleNumber: Int): ActionResult<StudentEntity> {
        // Only the module's existence is checked here; the fetched value is discarded, and an
        // unknown number ends the call before the student is read.
        db.courseModuleDao().getById(moduleNumber)
            ?: return ActionResult.Error("Módulo inválido.")
        val student = db.studentDao().getById(studentId) ?: return ActionResult.Error("Aluno não encontrado.")
        // Blocking is checked before expiry, so a blocked student with an expired authorization
        // gets the blocked message.
        if (student.isStudentBlocked) return ActionResult.Error("STATUS: ALUNO BLOQUEADO. Seu acesso ao curso de Capelania ICBM está bloqueado.")
        if (student.isExpired()) return ActionResult.Error("Autorização do curso expirada em ${BrazilianValidators.formatDateOnlyBr(student.expiresAt)}. Solicite renovação ao professor.")
        // A module counts as done if either completion timestamp is set.
        val mod1Done = student.module1StudentCompletedAt != null || student.module1CompletedAt != null
        val mod2Done = student.module2StudentCompletedAt != null || student.module2CompletedAt != null
        // Module 1 needs its explicit unlock flag, and later modules need prior completions: for
        // example, module 3 with only module 1 done gives false and the generic message.
        val unlocked = when (moduleNumber) {
            1 -> student.module1Unlocked
            2 -> mod1Done
            3 -> mod1Done && mod2Done
            else -> false
        }
        if (!unlocked) {
            val reason = if (moduleNumber == 2) "Conclua o Módulo 1 para liberar automaticamente o Módulo 2." else "Conclua os módulos anteriores para liberar este módulo."
            return ActionResult.Error(reason)
        }
        val now = System.currentTimeMillis()
        // An already started module keeps its original start time.
        if (student.startedAtFor(moduleNumber) != null) {
            // Returns the stored student unchanged, with no write and no sync flag.
            return ActionResult.Success(student)
        }
        val updated = when (moduleNumber) {
            1 -> student.copy(module1StartedAt = now)
            2 -> student.copy(module2StartedAt = now)
            3 -> student.copy(module3StartedAt = now)
            else -> return ActionResult.Error("Módulo inválido.")
        }.let {
            // Marks the row for sync, with updatedAt matching the new start time.
            it.copy(
                syncStatus = "PENDING_UPDATE",
                updatedAt = now
            )
        }
        db.studentDao().update(updated)
        return ActionResult.Success(updated)
    }

}
