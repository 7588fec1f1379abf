/*
 * Creates or updates a staff account keyed by normalized e-mail, and reports every rejection as an
 * ActionResult.Error rather than throwing. saveStaffUser checks in a fixed order: the actor's
 * permission, then the input format, the role whitelist and the role ceiling for non-superadmins.
 * It then branches on whether the e-mail already exists. Each successful write goes through the
 * user DAO, marks the row for sync and is followed by an activity log entry.
 */
package com.example.data.repository

import com.example.core.security.PasswordHasher
import com.example.core.util.BrazilianValidators
import com.example.data.local.AdminPermissions
import com.example.data.local.AppDatabase
import com.example.data.local.UserEntity

class IcbmRepository(
    private val db: AppDatabase
) {
    /**
     * Gerencia a criação ou atualização de um usuário da equipe.
     * Valida a permissão de Superadmin/Administrador.
     */
    suspend fun saveStaffUser(
        actor: UserEntity,
        email: String,
        fullName: String,
        role: String,
        password: String,
        permissionsMap: Map<String, Boolean> = emptyMap()
    ): ActionResult<UserEntity> {
        // A superadmin passes whatever its stored permissions are; any other actor needs the
        // MANAGE_PROFESSOR permission.
        if (actor.role != "SUPERADMIN" && !AdminPermissions.hasPermission(actor, "MANAGE_PROFESSOR")) {
            return ActionResult.Error("Permissão negada: você não tem acesso para gerenciar usuários.")
        }

        val normalizedEmail = email.trim().lowercase()
        val normalizedName = fullName.trim()
        val normalizedRole = role.trim().uppercase()

        if (!BrazilianValidators.isValidEmail(normalizedEmail) || normalizedName.length < 3) {
            return ActionResult.Error("Informe um e-mail válido e nome completo (mín. 3 caracteres).")
        }

        val validRoles = listOf("SUPERADMIN", "ADMINISTRADOR", "PROFESSOR", "INTERCESSOR")
        if (normalizedRole !in validRoles) {
            return ActionResult.Error("Perfil de usuário inválido.")
        }

        // This runs before the database lookup, so non-superadmins are limited to PROFESSOR or
        // INTERCESSOR targets for both creation and update.
        if (actor.role != "SUPERADMIN" && normalizedRole !in listOf("PROFESSOR", "INTERCESSOR")) {
            return ActionResult.Error("Apenas o Superadmin pode criar ou editar contas de Superadmin ou Administrador.")
        }

        val dao = db.userDao()
        val existingUser = dao.getByEmail(normalizedEmail)
        val now = System.currentTimeMillis()

        // Permissions are rebuilt from the target role on every save: SUPERADMIN always gets full
        // access, ADMINISTRADOR gets the supplied map, and other roles get an empty JSON object,
        // so their permissionsMap is ignored.
        val resolvedPermsJson = when (normalizedRole) {
            "SUPERADMIN" -> AdminPermissions.fullAccessJson()
            "ADMINISTRADOR" -> AdminPermissions.serializeMap(permissionsMap)
            else -> "{}"
        }

        if (existingUser == null) {
            // Progressão de Criação: exige senha inicial
            if (password.length < 8) {
                return ActionResult.Error("Defina uma senha inicial com pelo menos 8 caracteres.")
            }

            // A new account's login is its e-mail, and the returned copy takes the id that insert
            // gives back.
            val created = UserEntity(
                email = normalizedEmail,
                login = normalizedEmail,
                fullName = normalizedName,
                role = normalizedRole,
                passwordHash = PasswordHasher.hashPassword(password),
                permissionsJson = resolvedPermsJson,
                mustChangePassword = false,
                createdAt = now,
                updatedAt = now,
                syncStatus = "PENDING_CREATE"
            )

            val id = dao.insert(created)
            logActivity(actor.email, actor.role, "USUARIO_CRIADO", "Novo usuário $normalizedEmail ($normalizedRole) cadastrado.")
            return ActionResult.Success(created.copy(id = id), "Usuário $normalizedName cadastrado com sucesso.")
        } else {
            // Progressão de Atualização
            if (actor.role != "SUPERADMIN" && existingUser.role !in listOf("PROFESSOR", "INTERCESSOR")) {
                return ActionResult.Error("Administradores não podem modificar contas de Superadmin ou outros Administradores.")
            }

            // Changing one's own role is refused even for a superadmin. The self-permission check
            // below does exempt superadmins.
            if (existingUser.email.equals(actor.email, ignoreCase = true) && normalizedRole != existingUser.role) {
                return ActionResult.Error("Não é permitido alterar o próprio perfil de acesso.")
            }

            if (existingUser.email.equals(actor.email, ignoreCase = true) && (resolvedPermsJson != existingUser.permissionsJson) && actor.role != "SUPERADMIN") {
                return ActionResult.Error("Não é permitido alterar suas próprias permissões.")
            }

            // An empty password on update keeps the current hash and mustChangePassword flag. Any
            // other value must reach 8 characters and clears that flag.
            if (password.isNotEmpty() && password.length < 8) {
                return ActionResult.Error("A nova senha deve conter pelo menos 8 caracteres.")
            }

            val updated = existingUser.copy(
                fullName = normalizedName,
                role = normalizedRole,
                login = existingUser.login ?: normalizedEmail,
                passwordHash = if (password.isEmpty()) existingUser.passwordHash else PasswordHasher.hashPassword(password),
                permissionsJson = resolvedPermsJson,
                mustChangePassword = if (password.isEmpty()) existingUser.mustChangePassword else false,
                updatedAt = now,
                syncStatus = "PENDING_UPDATE"
            )

            dao.update(updated)
            // The log entry is written only after dao.update returns, so a failed update never
            // logs.
            logActivity(actor.email, actor.role, "USUARIO_ATUALIZADO", "Usuário $normalizedEmail ($normalizedRole) atualizado.")
            return ActionResult.Success(updated, "Usuário $normalizedName atualizado com sucesso.")
        }
    }
}
