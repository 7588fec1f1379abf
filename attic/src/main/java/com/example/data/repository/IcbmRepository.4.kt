/*
 * Applies administrator account actions to user rows in the local database: blocking, unblocking
 * and password resets. Each action checks the actor's role and permission first, loads the target
 * by email and applies role limits. It then saves a copied entity marked PENDING_UPDATE, updates
 * the auth store and logs the action. Any failed check returns ActionResult.Error early, so
 * nothing is written or logged. toggleProfessorBlocked only resolves the primary professor and
 * hands off to toggleUserBlocked.
 */
package com.example.data.repository

import com.example.core.security.ApiAuthStore
import com.example.core.security.PasswordHasher
import com.example.data.local.AdminPermissions
import com.example.data.local.AppDatabase
import com.example.data.local.UserEntity

class IcbmRepository(
    private val db: AppDatabase,
    private val apiAuthStore: ApiAuthStore
) {
    // --- Account Management (Block/Unblock & Reset Password) ---

    suspend fun toggleUserBlocked(actor: UserEntity, targetEmail: String, block: Boolean): ActionResult<Unit> {
        // SUPERADMIN skips the permission check and every target role limit, except the rule that
        // Superadmin accounts cannot be blocked.
        val isSuperadmin = actor.role == "SUPERADMIN"
        
        if (!isSuperadmin && !AdminPermissions.hasPermission(actor, "MANAGE_PROFESSOR")) {
            return ActionResult.Error("Permissão negada para bloquear ou desbloquear usuários.")
        }

        val cleanTarget = targetEmail.trim().lowercase()
        if (cleanTarget.equals(actor.email, ignoreCase = true)) {
            return ActionResult.Error("Não é permitido bloquear a própria conta.")
        }

        val target = db.userDao().getByEmail(cleanTarget)
            ?: return ActionResult.Error("Conta de usuário não encontrada.")

        // Blocking limits
        if (target.role == "SUPERADMIN") {
            return ActionResult.Error("Contas Superadmin não podem ser bloqueadas.")
        }

        // A non-superadmin with MANAGE_PROFESSOR can reach only PROFESSOR and INTERCESSOR targets,
        // and any other role is refused here.
        if (!isSuperadmin && target.role !in listOf("PROFESSOR", "INTERCESSOR")) {
            return ActionResult.Error("Administradores podem gerenciar bloqueio apenas de professores e intercessores.")
        }

        // The block flag, a fresh timestamp and PENDING_UPDATE are set, and all other fields carry
        // over from the loaded row.
        val updatedTarget = target.copy(
            isBlocked = block,
            updatedAt = System.currentTimeMillis(),
            syncAction = "PENDING_UPDATE"
        )
        db.userDao().update(updatedTarget)

        // Only blocking clears the target's stored token; unblocking leaves the auth store
        // untouched.
        if (block) {
            apiAuthStore.clearToken(target.email)
        }

        logActivity(
            actorEmail = actor.email,
            actorRole = actor.role,
            action = if (block) "BLOQUEAR_USUARIO" else "DESBLOQUEAR_USUARIO",
            details = "Status de ${target.email} (${target.role}) alterado para bloqueado=$block."
        )

        return ActionResult.Success(Unit, "${target.name} ${if (block) "bloqueado" else "desbloqueado"} com sucesso.")
    }

    suspend fun resetUserPassword(actor: UserEntity, targetEmail: String, newPassword: String): ActionResult<Unit> {
        val isSuperadmin = actor.role == "SUPERADMIN"

        if (!isSuperadmin && !AdminPermissions.hasPermission(actor, "MANAGE_PROFESSOR")) {
            return ActionResult.Error("Permissão negada para redefinir senha de usuários.")
        }

        // Length is checked before the lookup, so a 7-character password fails even for an unknown
        // email.
        if (newPassword.length < 8) {
            return ActionResult.Error("A nova senha deve ter pelo menos 8 caracteres.")
        }

        // Here the email is trimmed but not lowercased before the lookup.
        val target = db.userDao().getByEmail(targetEmail.trim())
            ?: return ActionResult.Error("Conta de usuário não encontrada.")

        // Role limits
        if (target.role == "SUPERADMIN" && !isSuperadmin) {
            // Unlike blocking, a Superadmin password can be reset, but only by a Superadmin.
            return ActionResult.Error("Administradores não podem redefinir a senha do Superadmin.")
        }

        if (!isSuperadmin && target.role !in listOf("PROFESSOR", "INTERCESSOR")) {
            return ActionResult.Error("Administradores podem redefinir apenas senhas de professores e intercessores.")
        }

        // Only the hash of the new password is stored, and isSynced is cleared here, which the
        // block path does not do.
        val updatedTarget = target.copy(
            passwordHash = PasswordHasher.hashPassword(newPassword),
            isSynced = false,
            updatedAt = System.currentTimeMillis(),
            syncAction = "PENDING_UPDATE"
        )
        db.userDao().update(updatedTarget)

        // Clear the failed login attempts of the target account
        apiAuthStore.resetLoginAttempts(target.email)

        logActivity(
            actorEmail = actor.email,
            actorRole = actor.role,
            action = "ALTERAR_SENHA_USUARIO",
            details = "Senha redefinida para ${target.email} (${target.role})."
        )

        return ActionResult.Success(Unit, "Senha de ${target.name} atualizada com sucesso.")
    }

    /**
     * Handing off means the professor faces the same permission, self-block and role checks as any
     * other target.
     */
    suspend fun toggleProfessorBlocked(actor: UserEntity, block: Boolean): ActionResult<Unit> {
        val professor = db.userDao().getPrimaryProfessor()
            ?: return ActionResult.Error("Conta do professor não encontrada.")
        return toggleUserBlocked(actor, professor.email, block)
    }
}
