/*
 * Handles sign-in and self-service password change against the local user table, returning
 * ActionResult values that carry Portuguese user messages. authenticate trims the identifier,
 * checks ApiAuthStore for an active lock, looks the user up by email or login, rejects blocked
 * accounts, then verifies the password hash, recording failures or resetting attempts in
 * ApiAuthStore. changeOwnPassword validates all inputs before touching the database, re-verifies
 * the current password, stores a new hash marked for sync, and clears failed attempts. Notable
 * outcomes are passed to logActivity.
 */
package com.example.data.repository

import com.example.core.security.ApiAuthStore
import com.example.core.security.PasswordHasher
import com.example.data.local.AppDatabase
import com.example.data.local.UserEntity

class IcbmRepository(
    private val db: AppDatabase,
    private val apiAuthStore: ApiAuthStore,
) {

    // --- AUTHENTICATION & USERS ---
    suspend fun authenticate(email: String, password: String): ActionResult<UserEntity> {
        val loginOrEmail = email.trim()
        if (loginOrEmail.isEmpty() || password.isEmpty()) {
            return ActionResult.Error("Informe o login/e-mail de acesso e a senha.")
        }

        // The lock check runs before any lookup, so a locked identifier returns early without
        // another recorded failure.
        val lockRemaining = apiAuthStore.getLockRemainingSeconds(loginOrEmail)
        if (lockRemaining > 0L) {
            return ActionResult.Error(
                "Muitas tentativas de login falharam. Aguarde ${lockRemaining}s antes de tentar novamente."
            )
        }

        val user = db.userDao().getByEmailOrLogin(loginOrEmail)
        if (user == null) {
            // Unknown identifiers also count toward the lock and get the same message as a wrong
            // password; a positive return means this failure started a lock.
            val lockedSeconds = apiAuthStore.recordFailedLogin(loginOrEmail)
            return if (lockedSeconds > 0L) {
                logActivity(loginOrEmail, "AUTH", "LOGIN_BLOQUEIO_TEMPORARIO", "Bloqueio temporário após 5 falhas consecutivas.")
                ActionResult.Error("Muitas tentativas de login falharam. Aguarde ${lockedSeconds}s antes de tentar novamente.")
            } else {
                ActionResult.Error("Credenciais inválidas. Verifique seu login e senha.")
            }
        }

        // A blocked account is rejected before password verification and is not counted as a
        // failed attempt.
        if (user.isBlocked) {
            logActivity(loginOrEmail, user.role, "LOGIN_BLOQUEADO", "Tentativa de login em conta bloqueada.")
            return ActionResult.Error("Acesso bloqueado pelo administrador. Entre em contato com a administração do ICBM.")
        }

        if (!PasswordHasher.verifyPassword(password, user.passwordHash)) {
            val lockedSeconds = apiAuthStore.recordFailedLogin(loginOrEmail)
            logActivity(loginOrEmail, user.role, "LOGIN_FALHA", "Senha incorreta informada.")
            return if (lockedSeconds > 0L) {
                val now = "Bloqueio temporário de segurança acionado (${lockedSeconds}s)."
                logActivity(loginOrEmail, user.role, "LOGIN_BLOQUEIO_TEMPORARIO", now)
                ActionResult.Error("Muitas tentativas de login falharam. Aguarde ${lockedSeconds}s antes de tentar novamente.")
            } else {
                ActionResult.Error("Credenciais inválidas. Verifique seu login e senha.")
            }
        }

        // Attempts are reset under the trimmed identifier as typed, while the log entry uses the
        // stored email.
        apiAuthStore.resetLoginAttempts(loginOrEmail)
        logActivity(user.email, user.role, "LOGIN_SUCESSO", "Acesso autenticado no sistema.")
        return ActionResult.Success(user)
    }

    // Own-password change; the current password must be verified first.
    suspend fun changeOwnPassword(
        userId: Long,
        email: String,
        currentPass: String,
        newPass: String,
        confirmPass: String = newPass
    ): ActionResult<UserEntity> {
        if (currentPass.isEmpty()) {
            return ActionResult.Error("Informe sua senha atual.")
        }
        // Checks run in a fixed order: length, confirmation, then difference from the current
        // password. For example, "abc1234" (7 chars) fails here even if the confirmation matches.
        if (newPass.length < 8) {
            return ActionResult.Error("A nova senha deve conter pelo menos 8 caracteres.")
        }
        if (newPass != confirmPass) {
            return ActionResult.Error("A confirmação da senha não confere com a nova senha.")
        }
        if (newPass == currentPass) {
            return ActionResult.Error("A nova senha deve ser diferente da senha atual.")
        }

        // Falls back to the email lookup when no row has this id.
        val user = db.userDao().getById(userId) ?: db.userDao().getByEmail(email) ?: return ActionResult.Error("Usuário não encontrado.")
        if (!PasswordHasher.verifyPassword(currentPass, user.passwordHash)) {
            return ActionResult.Error("Senha atual incorreta.")
        }

        // isSynced false and PENDING_UPDATE mark the row for a later sync.
        val updated = user.copy(
            passwordHash = PasswordHasher.hashPassword(newPass),
            isSynced = false,
            updatedAt = System.currentTimeMillis(),
            syncStatus = "PENDING_UPDATE"
        )
        db.userDao().update(updated)
        // Reset uses the stored email, which may differ from the key authenticate used for a login
        // name.
        apiAuthStore.resetLoginAttempts(user.email)
        // Re-reads the row so the result reflects what was stored, else returns the in-memory
        // copy.
        val persisted = db.userDao().getById(updated.id) ?: updated
        logActivity(persisted.email, persisted.role, "ALTERAR_SENHA", "Usuário atualizou sua senha de acesso.")
        return ActionResult.Success(persisted, "Senha alterada e salva com segurança!")
    }

}
