/*
 * Lets a professor release a 20-minute final exam, either to every eligible student at once or to
 * one student by id. Both paths check the actor's role first, validate the student record and take
 * exam start and end times from a single clock reading. They flag the changed rows with
 * pendingSync and a PENDING_UPDATE device marker, save them through the DAOs and then record an
 * activity entry via logActivity. The batch path also writes the shared start and end window into
 * the course configuration record.
 */
package com.example.data.repository

import com.example.data.local.AppDatabase
import com.example.data.local.CourseConfigEntity
import com.example.data.local.StudentEntity
import com.example.data.local.UserEntity

class IcbmRepository(private val db: AppDatabase) {

    // Apply exam simultaneously (20 minutes)
    suspend fun applyExamSimultaneously(actor: UserEntity): ActionResult<List<StudentEntity>> {
        if (actor.role != "PROFESSOR") {
            return ActionResult.Error("Permissão negada: somente o Professor pode aplicar a prova.")
        }

        val now = System.currentTimeMillis()
        // This is 1,200,000 ms, so now = 1,000,000 gives examEndTime = 2,200,000, shared by every
        // student in the batch and by the config.
        val durationMs = 20 * 60 * 1000L // 20 minutes
        val examEndTime = now + durationMs

        // Get all eligible students
        val students = db.studentDao().getAll()
        // Eligibility is judged against the same now, and students already APROVADO are skipped
        // here, unlike in authorizeFinalExam.
        val eligible = students.filter { 
            !it.isStudentBlocked() && !it.isExpired(now) && it.allModulesCompleted() && it.status != "APROVADO"
        }

        // Returning before any write means an empty batch leaves students, config and the log
        // untouched.
        if (eligible.isEmpty()) {
            return ActionResult.Error("Nenhum aluno habilitado com os 3 módulos concluídos para aplicar a prova.")
        }

        val updatedList = eligible.map { 
            it.copy(
                examReleased = true,
                examStartTime = now,
                examEndTime = examEndTime,
                status = "APTO_PROVA",
                pendingSync = true,
                updatedAt = now,
                deviceId = "PENDING_UPDATE"
            )
        }

        updatedList.forEach { db.studentDao().update(it) }

        // Update global config
        val existingConfig = db.courseConfigDao().getConfig() ?: CourseConfigEntity()
        val updatedConfig = existingConfig.copy(
            examSimultaneousStartTime = now,
            examSimultaneousEndTime = examEndTime,
            updatedAt = now,
            deviceId = "PENDING_UPDATE"
        )
        db.courseConfigDao().upsert(updatedConfig)

        // Names come from updatedList, so the log lists exactly the students written above.
        val studentNames = updatedList.joinToString(", ") { "${it.fullName} (${it.studentCode})" }
        logActivity(
            actorEmail = actor.email,
            actorRole = actor.role,
            action = "APLICAR_PROVA_SIMULTANEA",
            details = "Prova (20 min) liberada simultaneamente para ${updatedList.size} aluno(s): $studentNames."
        )

        return ActionResult.Success(updatedList, "Prova de 20 minutos liberada simultaneamente para ${updatedList.size} aluno(s)!")
    }

    // Individually authorize a final exam for a single student
    suspend fun authorizeFinalExam(actor: UserEntity, studentId: Long): ActionResult<Unit> {
        if (actor.role != "PROFESSOR") {
            return ActionResult.Error("Permissão negada: somente o Professor pode liberar a prova final.")
        }

        val student = db.studentDao().getById(studentId) ?: return ActionResult.Error("Aluno não encontrado.")

        // The checks run in this order, so a blocked student gets the blocking message even if
        // also expired or incomplete.
        if (student.isStudentBlocked()) {
            return ActionResult.Error("STATUS: ALUNO BLOQUEADO. Somente o Superadmin pode desbloquear este aluno.")
        }
        if (student.isExpired()) {
            return ActionResult.Error("Autorização do curso expirada. Renove a autorização antes de liberar a prova.")
        }
        if (!student.allModulesCompleted()) {
            return ActionResult.Error("O aluno precisa concluir os 3 módulos obrigatórios antes da liberação da prova.")
        }

        val now = System.currentTimeMillis()
        val durationMs = 20 * 60 * 1000L
        val updatedStudent = student.copy(
            examReleased = true,
            examStartTime = now,
            examEndTime = now + durationMs,
            status = if (student.status != "APROVADO") "APTO_PROVA" else student.status,
            pendingSync = true,
            updatedAt = now,
            deviceId = "PENDING_UPDATE"
        )

        db.studentDao().update(updatedStudent)

        logActivity(
            actorEmail = actor.email,
            actorRole = actor.role,
            action = "LIBERAR_PROVA",
            details = "Prova final liberada para ${student.fullName} (${student.studentCode})."
        )

        return ActionResult.Success(Unit, "Prova final liberada para ${student.fullName}.")
    }

}
