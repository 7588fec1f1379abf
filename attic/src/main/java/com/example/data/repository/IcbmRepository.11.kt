/*
 * Changes whether course modules are released to students, through the course module DAO of the
 * given database. The professor path checks the role, then loads the module and returns early if
 * nothing would change, then writes the copy and logs the action. The reset path runs on its own
 * and works across all modules.
 */
package com.example.data.repository

import com.example.data.local.AppDatabase
import com.example.data.local.CourseModuleEntity
import com.example.data.local.UserEntity

class IcbmRepository(private val db: AppDatabase) {

    // Lets only the professor switch a module's classes on or off in the student portal.
    suspend fun setModuleReleaseByProfessor(
        actor: UserEntity,
        moduleId: Int,
        released: Boolean
    ): ActionResult<CourseModuleEntity> {
        // The role must be exactly "PROFESSOR", so any other value or casing is refused before the
        // database is touched.
        if (actor.role != "PROFESSOR") {
            return ActionResult.Error("Permissão negada: somente o Professor pode ativar ou desativar aulas dos módulos.")
        }

        val dao = db.courseModuleDao()
        val module = dao.getById(moduleId) ?: return ActionResult.Error("Módulo não encontrado.")

        // Asking for the state the module already has still returns Success with the module
        // unchanged, and skips both the update and the log entry.
        if (module.isReleasedToStudents == released) {
            val msg = if (released) {
                "As aulas do ${module.title} já estão ativadas no Portal do Aluno."
            } else {
                "As aulas do ${module.title} já estão desativadas no Portal do Aluno."
            }
            return ActionResult.Success(module, msg)
        }

        val now = System.currentTimeMillis()
        // releasedAt holds a time only while the module is released, so turning a module off and
        // then on again stamps a fresh time.
        val updated = module.copy(
            isReleasedToStudents = released,
            releasedAt = if (released) now else null
        )
        db.courseModuleDao().update(updated)

        // Logging runs only after the update returns, so an exception from the update leaves no
        // activity entry.
        logActivity(
            actorEmail = actor.email,
            actorRole = actor.role,
            action = if (released) "ATIVAR_AULAS_MODULO" else "DESATIVAR_AULAS_MODULO",
            details = if (released) {
                "Professor ativou as aulas do ${module.title} e liberou Iniciar / Ler Aula no Portal do Aluno."
            } else {
                "Professor desativou as aulas do ${module.title} no Portal do Aluno."
            }
        )

        val successMsg = if (released) {
            "Aulas do ${module.title} ativadas! Botão Iniciar / Ler Aula liberado no Portal do Aluno."
        } else {
            "Aulas do ${module.title} desativadas no Portal do Aluno."
        }
        return ActionResult.Success(updated, successMsg)
    }

    // Clears the release flag and release time of every module that still has one set.
    suspend fun resetModulesForCourseActivation() {
        val allModules = db.courseModuleDao().getAll()
        allModules.forEach { module ->
            if (module.isReleasedToStudents || module.releasedAt != null) {
                db.courseModuleDao().update(
                    module.copy(
                        isReleasedToStudents = false,
                        releasedAt = null
                    )
                )
            }
        }
    }

}
