/*
 * Manages the single stored course configuration record and resets the primary professor's
 * password. Each write reads the current config, falling back to a default CourseConfigEntity when
 * none is stored, then copies it with only the changed fields and upserts it, so all other fields
 * keep their stored values. updateCourseConfig runs its checks in order and returns an
 * ActionResult.Error at the first failure, before anything is stored. saveCourseSessionState
 * writes with no checks.
 */
package com.example.data.repository

import com.example.data.local.AppDatabase
import com.example.data.local.CourseConfigEntity
import com.example.data.local.UserEntity

// This file holds one part of the IcbmRepository class: the course configuration and
// course session functions, plus a professor password reset. The members used here
// and declared in other parts of the class are:
//   suspend fun resetUserPassword(actor: UserEntity, targetEmail: String, newPassword: String): ActionResult<Unit>
//   suspend fun logActivity(actorEmail: String, actorRole: String, action: String, details: String)
//   companion object
class IcbmRepository(private val db: AppDatabase) {

    // ---------------- AUTENTICAÇÃO / USUÁRIOS ----------------

    /**
     * Redefine a senha da conta do professor principal.
     */
    suspend fun resetProfessorPassword(actor: UserEntity, newPassword: String): ActionResult<Unit> {
        // When no primary professor is found, the error is returned and resetUserPassword is never
        // called.
        val professor = db.userDao().getPrimaryProfessor()
            ?: return ActionResult.Error("Conta do professor não encontrada.")
        // The actor's permissions and the final result come from resetUserPassword.
        return resetUserPassword(actor, professor.email, newPassword)
    }

    /**
     * RBAC estrito: apenas Superadmin.
     * A carga horária oficial gravada é sempre de 1 hora e o peso da prova final é 60.
     */
    suspend fun updateCourseConfig(
        actor: UserEntity,
        passingScorePercent: Int,
        officialWorkloadHours: Int,
        signerName: String,
        signerRole: String,
        apiBaseUrl: String
    ): ActionResult<Unit> {
        // The role check runs before any value check, so a non-Superadmin always gets this error
        // whatever values are passed.
        if (actor.role != "SUPERADMIN") {
            return ActionResult.Error("Permissão negada: apenas o Superadmin pode alterar configurações institucionais.")
        }
        // Both ends are allowed: 49 is rejected, while 50 and 100 pass.
        if (passingScorePercent !in 50..100) {
            return ActionResult.Error("O percentual mínimo de aprovação deve ficar entre 50% e 100%.")
        }
        // Only the range of this value is checked (0 or 501 are rejected), because the copy below
        // always stores 1.
        if (officialWorkloadHours !in 1..500) {
            return ActionResult.Error("Informe uma carga horária oficial válida (entre 1h e 500h).")
        }
        val rawTrimmed = apiBaseUrl.trim()
        if (!rawTrimmed.startsWith("https://", ignoreCase = true)) {
            return ActionResult.Error("Por segurança, a URL da API do servidor deve utilizar HTTPS.")
        }
        val normalizedUrl = SyncRepository.normalizeApiBaseUrl(rawTrimmed)
        val configDao = db.courseConfigDao()
        val current = configDao.getConfig() ?: CourseConfigEntity()
        // A blank signer such as "  " trims to empty and keeps the stored name or role.
        val updatedConfig = current.copy(
            minimumPassingScore = passingScorePercent,
            totalWorkloadHours = 1,
            finalExamWeight = 60,
            authorizedSignerName = signerName.trim().ifEmpty { current.authorizedSignerName },
            authorizedSignerRole = signerRole.trim().ifEmpty { current.authorizedSignerRole },
            apiClientBaseUrl = normalizedUrl,
            lastModifiedAt = System.currentTimeMillis(),
            syncStatus = "PENDING_UPDATE"
        )
        configDao.upsert(updatedConfig)

        // The log entry is written only after the upsert returns.
        logActivity(actor.email, actor.role, "CONFIGURACOES_ATUALIZADAS", "Nota mínima: $passingScorePercent%, Carga horária oficial: 1 hora.")
        return ActionResult.Success(value = Unit, message = "Configurações salvas com sucesso.")
    }

    suspend fun getCourseConfig(): CourseConfigEntity {
        val configDao = db.courseConfigDao()
        // Never returns null, and a default entity returned here is not saved.
        return configDao.getConfig() ?: CourseConfigEntity()
    }

    /**
     * Atualiza o estado da sessão ativa do curso na configuração.
     */
    suspend fun saveCourseSessionState(
        active: Boolean,
        sessionCode: String,
        professorEmail: String,
        publicUrl: String
    ) {
        val configDao = db.courseConfigDao()
        val current = configDao.getConfig() ?: CourseConfigEntity()
        val now = System.currentTimeMillis()
        // Re-saving an active session keeps the existing start time. Deactivating sets every
        // session field to null.
        val updated = current.copy(
            courseSessionActive = active,
            activeSessionCode = if (active) sessionCode else null,
            activeSessionProfessorEmail = if (active) professorEmail else null,
            activeCourseStartedAt = if (active) current.activeCourseStartedAt ?: now else null,
            activeCoursePublicFormUrl = if (active) publicUrl else null,
            lastModifiedAt = now
        )
        configDao.upsert(updated)
    }
}
