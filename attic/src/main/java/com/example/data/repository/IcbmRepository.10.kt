package com.example.data.repository

import com.example.data.local.AppDatabase
import com.example.data.local.CourseModuleEntity
import com.example.data.local.StudentEntity
import com.example.data.local.UserEntity
import java.io.File

/**
 * Groups student-removal and module-access operations over the AppDatabase DAOs; expected refusals
 * come back as ActionResult errors instead of exceptions.
 */
class IcbmRepository(private val db: AppDatabase) {

    suspend fun purgeStudentLocallyByCode(studentCode: String): Boolean {
        // An unknown code returns false and touches nothing; true means the student's files and
        // rows were processed.
        val student = db.studentDao().getByCode(studentCode) ?: return false
        deleteStudentRecordsAndFiles(student)
        return true
    }

    // Deletes the student's stored files first, ignoring failures, then the database records.
    private suspend fun deleteStudentRecordsAndFiles(student: StudentEntity) {
        // The latest card and certificate are read before any row is deleted, because their
        // pdfPath values are needed to remove the files.
        val card = db.digitalIdCardDao().getLatestForStudent(student.id)
        val cert = db.certificateDao().getLatestForStudent(student.id)
        card?.pdfPath?.let { runCatching { File(it).delete() } }
        cert?.pdfPath?.let { runCatching { File(it).delete() } }
        student.photoPath?.let { runCatching { File(it).delete() } }
        // Exam attempts, cards and certificates are deleted before the student row itself.
        db.examAttemptDao().deleteByStudent(student.id)
        db.digitalIdCardDao().deleteByStudent(student.id)
        db.certificateDao().deleteByStudent(student.id)
        db.studentDao().delete(student)
    }

    suspend fun setModuleAccess(actor: UserEntity, studentId: Long, moduleNumber: Int, unlocked: Boolean): ActionResult<Unit> {
        // Checks run in order (role must equal "PROFESSOR", student must exist, student must not
        // be blocked), and the first failure returns its message with nothing written.
        if (actor.role != "PROFESSOR") return ActionResult.Error("Somente o Professor pode liberar ou gerenciar módulos de aula.")
        val student = db.studentDao().getById(studentId) ?: return ActionResult.Error("Aluno não encontrado.")
        if (student.isStudentBlocked()) return ActionResult.Error("STATUS: ALUNO BLOQUEADO. Somente o Superadmin pode desbloquear este aluno.")

        // Module numbers 1 to 3 select a flag; for example, 2 with unlocked=false yields a copy
        // with moduleTwoUnlocked=false, while 0 or 4 returns an error before any update.
        val updated = when(moduleNumber) {
            1 -> student.copy(moduleOneUnlocked = unlocked)
            2 -> student.copy(moduleTwoUnlocked = unlocked)
            3 -> student.copy(moduleThreeUnlocked = unlocked)
            else -> return ActionResult.Error("Módulo inválido.")
        }
        // Every change refreshes updatedAt and sets syncStatus to PENDING_UPDATE, even when the
        // flag already had that value.
        val final = updated.copy(
            updatedAt = System.currentTimeMillis(),
            syncStatus = "PENDING_UPDATE"
        )
        db.studentDao().update(final)
        // The activity entry is written only after the update call returns.
        logActivity(actor.email, actor.role, "ACESSO_MODULO", "Módulo $moduleNumber -> liberado=$unlocked para ${student.studentCode}.")
        return ActionResult.Success(Unit, "Acesso ao Módulo $moduleNumber atualizado.")
    }

    /**
     * Releases a content module through setModuleReleaseByProfessor.
     */
    suspend fun releaseModuleByProfessor(actor: UserEntity, moduleId: Int): ActionResult<CourseModuleEntity> {
        // This always passes true, so it can only release a module.
        return setModuleReleaseByProfessor(actor, moduleId, true)
    }
}
