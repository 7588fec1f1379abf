/*
 * Signs a user in by trying remote authentication first when the device is online, and falling
 * back to the local user store otherwise. The identifier is trimmed and checked against a
 * rate-limit lock before any authentication is attempted. Every successful path runs setSession
 * and then finishLogin, in that order. setSession installs the user and role-specific state on the
 * shared view model, and finishLogin starts syncing and hands the user to onSuccess. Failures are
 * reported through postFeedback with the error flag set.
 */
package com.example.ui.viewmodel

import com.example.data.local.AdminPermissions
import com.example.data.local.UserEntity
import com.example.data.repository.ActionResult

class MainViewModelLogin(
    private val model: MainViewModel,
    private val email: String,
    private val password: String,
    private val onSuccess: (UserEntity) -> Unit,
) {
    suspend fun run() {
                val cleanIdentifier = email.trim()
                // Only the identifier is trimmed, so a password made of spaces passes this check.
                if (cleanIdentifier.isEmpty() || password.isEmpty()) {
                    model.postFeedback(true, "Informe o login/e-mail de acesso e a senha.")
                    return
                }

                // A positive value means the identifier is locked; for example, 30 produces
                // "Aguarde 30s" and no authentication is tried.
                val lockRemaining = model.repository.apiAuthStore.getLockRemainingSeconds(cleanIdentifier)
                if (lockRemaining > 0L) {
                    model.postFeedback(
                        true,
                        "Muitas tentativas de login falharam. Aguarde ${lockRemaining}s antes de tentar novamente."
                    )
                    return
                }

                // 1. Autenticar remoto quando houver conexão.
                if (model.networkMonitor.currentStatus().isOnline) {
                    val remoteRes = model.syncRepository.authenticateRemoteIfOnline(cleanIdentifier, password)
                    when (remoteRes) {
                        is ActionResult.Success -> {
                            // A Success with null data skips this block and continues to the
                            // offline login below.
                            remoteRes.data?.let { rUser ->
                                val activeUser = model.syncRepository.upsertLocalUserFromRemote(rUser, password)
                                // The lock is keyed by the typed identifier, which may differ from
                                // the stored email, so both keys are cleared.
                                model.repository.clearLoginRateLimit(cleanIdentifier)
                                model.repository.clearLoginRateLimit(activeUser.email)
                                setSession(activeUser)
                                model.repository.logActivity(activeUser.email, activeUser.role, "LOGIN_SUCESSO", "Acesso autenticado no sistema.")
                                finishLogin(activeUser)
                                return
                            }
                        }
                        is ActionResult.Error -> {
                            // Only errors that require reauthentication count as a failed attempt
                            // and end the login; other errors continue to the local check.
                            if (remoteRes.requiresReauth) {
                                model.repository.apiAuthStore.recordFailedLogin(cleanIdentifier)
                                model.postFeedback(true, remoteRes.message)
                                return
                            }
                            // Demais erros: cai no login offline.
                        }
                    }
                }

                // 2. Login offline exige cache local já sincronizado.
                if (model.allUsers.value.isEmpty() && !model.networkMonitor.currentStatus().isOnline) {
                    model.postFeedback(true, "Sem conexão com a internet para validar o primeiro acesso.")
                    return
                }
                val res = model.repository.authenticate(cleanIdentifier, password)
                when (res) {
                    is ActionResult.Success -> {
                        val activeUser = res.data
                        setSession(activeUser)
                        finishLogin(activeUser)
                    }
                    is ActionResult.Error -> model.postFeedback(true, res.message)
                }
    }

    /**
     * Writes the session state that other view model code reads.
     */
    private fun setSession(activeUser: UserEntity) {
                model.inMemorySessionPassword = password
                model._pendingRemoteReauth.value = null
                model._remoteReauthError.value = null
                model._currentUser.value = activeUser
                // Non-professor roles clear professor location and slide state, so nothing from a
                // previous professor session remains.
                if (activeUser.role == "PROFESSOR") {
                    model.refreshProfessorLocation(activeUser.email)
                    model.refreshProfessorSlideState(activeUser.email)
                } else {
                    model._professorLocation.value = null
                    model._isSlideActive.value = false
                }
    }

    /**
     * Background sync and refresh start before onSuccess runs, and governance roles also pull the
     * remote user list.
     */
    private fun finishLogin(activeUser: UserEntity) {
                model.startAutoSyncLoop()
                model.refreshFromServerSilently()
                if (AdminPermissions.isGovernanceRole(activeUser.role)) {
                    model.syncRemoteUsersIfOnline(activeUser.email)
                }
                onSuccess(activeUser)
    }
}
