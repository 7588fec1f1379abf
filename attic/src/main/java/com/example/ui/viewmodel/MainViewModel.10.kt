/*
 * Registers the active course session with the server and turns the outcome into observable state
 * for a public web portal: its link, whether it is enabled, a syncing flag, an error message and a
 * pending re-authentication request. The sync method checks connectivity first and returns early
 * when offline. Otherwise it raises the syncing flag, calls the sync repository with the in-memory
 * session password, and maps the result to these flows. Only a success that carries a non-blank
 * link is saved through the course repository.
 */
package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.example.data.remote.NetworkMonitor
import com.example.data.repository.ActionResult
import com.example.data.repository.IcbmRepository
import com.example.data.repository.SyncRepository
import kotlinx.coroutines.flow.MutableStateFlow

class MainViewModel(
    application: Application
) : AndroidViewModel(application) {

    private val repository = IcbmRepository.getInstance(application)
    private val syncRepository = SyncRepository.getInstance(application)
    private val networkMonitor = NetworkMonitor.getInstance(application)
    @Volatile
    private var inMemorySessionPassword: String? = null
    private val _publicSessionUrl = MutableStateFlow<String?>(null)
    private val _isWebPortalEnabled = MutableStateFlow(false)
    private val _isSyncingPublicSession = MutableStateFlow(false)
    private val _publicSessionSyncError = MutableStateFlow<String?>(null)
    /**
     * Set only when a register error requires re-authentication and the caller asked for a prompt;
     * its third argument is always null here.
     */
    private val _pendingRemoteReauth = MutableStateFlow<PendingRemoteReauth?>(null)
    private val _remoteReauthError = MutableStateFlow<String?>(null)

    // Registers the active course session on the server and publishes the public portal state.
    // Returns (success, error message, whether re-authentication is required).
    private suspend fun syncActiveCourseSessionToServer(
        sessionCode: String?,
        professorEmail: String?,
        accessToken: String?,
        promptReauthOnFailure: Boolean
    ): Triple<Boolean, String?, Boolean> {
        // The offline exit runs before the syncing flag is raised, so it needs no finally block
        // and leaves that flag untouched.
        if (!networkMonitor.currentStatus().isOnline()) {
            _isWebPortalEnabled.value = false
            _publicSessionUrl.value = null
            val offlineMessage =
                "Sem conexão com a internet para liberar o link público 4G/5G."
            _publicSessionSyncError.value = offlineMessage
            return Triple(false, offlineMessage, false)
        }
        // Raised before the network call; the finally block clears it on every exit path,
        // including exceptions and cancellation.
        _isSyncingPublicSession.value = true
        _publicSessionSyncError.value = null
        try {
            return when (val registerResult =
                syncRepository.registerRemoteCourseSessionResult(
                sessionCode,
                professorEmail,
                true,
                accessToken,
                true,
                inMemorySessionPassword
            )
            ) {
                is ActionResult.Success -> {
                    // A blank link counts as missing, so a Success with "" or " " goes to the
                    // failure branch and the portal stays disabled.
                    val registeredUrl = registerResult.data.publicPortalUrl
                        .takeUnless { it.isBlank() }
                    if (registeredUrl != null) {
                        _isWebPortalEnabled.value = true
                        _publicSessionUrl.value = registeredUrl
                        _publicSessionSyncError.value = null
                        // Course session state is persisted only here; the error and no-link paths
                        // clear the flows but leave stored state as it was.
                        repository.saveCourseSessionState(
                            true,
                            sessionCode,
                            professorEmail,
                            registeredUrl
                        )
                        Triple(true, null, false)
                    } else {
                        _isWebPortalEnabled.value = false
                        _publicSessionUrl.value = null
                        val noUrlMessage =
                            "O servidor não confirmou o link público HTTPS do curso. Tente novamente."
                        _publicSessionSyncError.value = noUrlMessage
                        Triple(false, noUrlMessage, false)
                    }
                }

                is ActionResult.Error -> {
                    _isWebPortalEnabled.value = false
                    _publicSessionUrl.value = null
                    val message = registerResult.message
                    if (registerResult.requiresReauth) {
                        _publicSessionSyncError.value = message
                        if (promptReauthOnFailure) {
                            // Clears any earlier re-authentication error before the new request is
                            // published, so a stale message is not shown with it.
                            _remoteReauthError.value = null
                            _pendingRemoteReauth.value = PendingRemoteReauth(
                                professorEmail,
                                message,
                                null
                            )
                        }
                        Triple(false, message, true)
                    } else {
                        _publicSessionSyncError.value = message
                        Triple(false, message, false)
                    }
                }
            }
        } finally {
            _isSyncingPublicSession.value = false
        }
    }

}
