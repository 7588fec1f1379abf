/*
 * Holds the screen state for the main UI and handles two user actions: confirming a pending remote
 * re-authentication and changing the user's own password. Both run as coroutines in viewModelScope
 * and publish results through private MutableStateFlow fields. IcbmRepository handles local data
 * and the stored API token. SyncRepository handles remote authentication and course-session
 * registration. LocalCourseHttpServer supplies the session code and access token that are
 * registered remotely once re-authentication succeeds. postFeedback, enableWebPortal,
 * toggleProfessorSlide and the refresh helpers are other members of this class.
 */
package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.local.IcbmDatabase
import com.example.data.local.UserEntity
import com.example.data.remote.ApiAuthDataStore
import com.example.data.remote.NetworkMonitor
import com.example.data.remote.RemoteApiFactory
import com.example.data.repository.ActionResult
import com.example.data.repository.IcbmRepository
import com.example.data.repository.SyncRepository
import com.example.server.LocalCourseHttpServer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val db = IcbmDatabase.getDatabase(application)
    private val apiService = RemoteApiFactory.create()
    private val networkMonitor = NetworkMonitor(application)
    /**
     * Every DAO comes from the same IcbmDatabase instance, so this repository and syncRepository
     * read and write the same local tables.
     */
    private val repository = IcbmRepository(
        userDao = db.userDao(),
        quizDao = db.quizDao(),
        attendeeDao = db.attendeeDao(),
        groupDao = db.groupDao(),
        settingDao = db.settingDao(),
        apiService = apiService,
        apiAuthStore = ApiAuthDataStore(
            context = application.applicationContext,
            moshi = com.example.common.api.MoshiProvider.moshi
        ),
        networkMonitor = networkMonitor
    )
    /**
     * This gets its own ApiAuthDataStore built from the same application context and Moshi
     * instance. confirmRemoteReauth authenticates through this repository and then reads the token
     * through repository.apiAuthStore.
     */
    private val syncRepository = SyncRepository(
        apiService = apiService,
        userDao = db.userDao(),
        quizDao = db.quizDao(),
        attendeeDao = db.attendeeDao(),
        settingDao = db.settingDao(),
        apiAuthStore = ApiAuthDataStore(application.applicationContext, com.example.common.api.MoshiProvider.moshi)
    )
    /**
     * Only its state flow is read here: isRunning decides whether re-authentication also registers
     * a public session, using sessionCode and accessToken.
     */
    private val localServer = LocalCourseHttpServer()

    private val _currentUser = MutableStateFlow<UserEntity?>(null)
    private val _publicSessionUrl = MutableStateFlow<String?>(null)
    private val _isWebPortalEnabled = MutableStateFlow(false)
    private val _isSyncingPublicSession = MutableStateFlow(false)
    private val _publicSessionSyncError = MutableStateFlow<String?>(null)
    /**
     * A non-null value means an action is waiting for the password to be re-entered. It records
     * which action to resume: a web-portal callback, a slide target, or neither.
     */
    private val _pendingRemoteReauth = MutableStateFlow<PendingRemoteReauth?>(null)
    private val _isConfirmingRemoteReauth = MutableStateFlow(false)
    private val _remoteReauthError = MutableStateFlow<String?>(null)
    /**
     * Set only after a successful remote re-authentication or a successful local password change.
     * It is marked volatile so a write from a coroutine is visible to reads on other threads.
     */
    @Volatile private var inMemorySessionPassword: String? = null


    /**
     * Does nothing when no re-authentication is pending or one is already in progress. A blank
     * password sets an error without launching anything. Once launched, every path clears the
     * in-progress flag in the finally block.
     */
    fun confirmRemoteReauth(password: String) {
        val pending = _pendingRemoteReauth.value ?: return
        if (_isConfirmingRemoteReauth.value) return
        if (password.isBlank()) {
            _remoteReauthError.value = "Digite sua senha para confirmar a autenticação."
            return
        }

        viewModelScope.launch {
            _isConfirmingRemoteReauth.value = true
            _remoteReauthError.value = null
            try {
                val connectivity = networkMonitor.currentStatus()
                if (!connectivity.isOnline) {
                    _remoteReauthError.value = "Sem conexão com a internet para autenticar em https://course-site.example/."
                    return@launch
                }

                // Any non-Error result counts as success here; only a returned token decides
                // whether the session is really usable.
                val remoteAuth = syncRepository.authenticateRemoteIfOnline(pending.email, password)
                if (remoteAuth is ActionResult.Error) {
                    _isWebPortalEnabled.value = false
                    _remoteReauthError.value = remoteAuth.message
                    return@launch
                }

                val token = repository.apiAuthStore.getToken(pending.email)
                if (token == null) {
                    _isWebPortalEnabled.value = false
                    _remoteReauthError.value = "O servidor não retornou um token de sessão válido."
                    return@launch
                }
                // Saved before the pending state is cleared, so the resumed action below can
                // already see it.
                inMemorySessionPassword = password

                val callback = pending.pendingWebPortalCallback
                val slideTarget = pending.pendingSlideTarget
                // Cleared before dispatching, so the dialog closes even though the resumed action
                // runs in this same coroutine.
                _pendingRemoteReauth.value = null
                _remoteReauthError.value = null

                // Priority order: a pending portal callback wins, then a slide target, and only
                // when neither exists does the local server state decide the rest.
                if (callback != null) {
                    enableWebPortal(callback)
                    return@launch
                }

                if (slideTarget != null) {
                    toggleProfessorSlide(slideTarget)
                    return@launch
                }

                if (localServer.state.value.isRunning) {
                    val state = localServer.state.value
                    _isSyncingPublicSession.value = true
                    _publicSessionSyncError.value = null
                    // The try/finally resets the syncing flag even if registration throws, while
                    // the exception still reaches the outer finally.
                    val publicSession = try {
                        syncRepository.registerRemoteCourseSessionResult(
                            state.sessionCode,
                            pending.email,
                            true,
                            state.accessToken,
                            true,
                            password
                        )
                    } finally {
                        _isSyncingPublicSession.value = false
                    }
                    if (publicSession is ActionResult.Success) {
                        // An empty or blank URL becomes null, so a Success without a URL turns the
                        // portal off and saves no session state.
                        val publicUrl = publicSession.data.publicPortalUrl.ifBlank { null }
                        _isWebPortalEnabled.value = publicUrl != null
                        _publicSessionUrl.value = publicUrl
                        _publicSessionSyncError.value = null
                        if (publicUrl != null) {
                            repository.saveCourseSessionState(
                                isActive = true,
                                sessionCode = state.sessionCode,
                                professorEmail = pending.email,
                                publicSessionUrl = publicUrl
                            )
                        }
                    } else if (publicSession is ActionResult.Error) {
                        _isWebPortalEnabled.value = false
                        _publicSessionUrl.value = null
                        _publicSessionSyncError.value = publicSession.message
                        postFeedback(true, publicSession.message)
                        return@launch
                    }
                    postFeedback(false, "Sessão autenticada e link público 4G/5G liberado em https://course-site.example/portal/!")
                } else {
                    postFeedback(false, "Sessão remota autenticada com sucesso.")
                    // With no running local server there is no session to register, so local data
                    // is just refreshed from the server.
                    refreshFromServerSilently()
                }
            } finally {
                _isConfirmingRemoteReauth.value = false
            }
        }
    }

    /**
     * confirmPass defaults to newPass, so callers that skip confirmation always pass the match
     * check. onError and onDone run inside the launched coroutine after the repository call
     * returns.
     */
    fun changeOwnPassword(
        currentPass: String,
        newPass: String,
        confirmPass: String = newPass,
        onError: (String) -> Unit = {},
        onDone: (UserEntity) -> Unit = {}
    ) {
        // Without a logged-in user the call returns silently and neither callback runs.
        val user = _currentUser.value ?: return
        viewModelScope.launch {
            when (val res = repository.changeOwnPassword(user.id, user.email, currentPass, newPass, confirmPass)) {
                is ActionResult.Error -> {
                    onError(res.message)
                    postFeedback(true, res.message)
                }
                is ActionResult.Success -> {
                    inMemorySessionPassword = newPass
                    _currentUser.value = res.data
                    // The remote password change and re-authentication run only after the local
                    // change succeeds. They run in order, so the new password is used for the
                    // fresh login. Their results are not checked.
                    syncRepository.changeOwnPasswordRemoteIfOnline(res.data.email, currentPass, newPass)
                    syncRepository.authenticateRemoteIfOnline(res.data.email, newPass)
                    // For the INTERCESSOR role, portal data is reloaded before feedback is posted
                    // and onDone runs.
                    if (res.data.role == "INTERCESSOR") {
                        loadIntercessorPortalData(false)
                    }
                    postFeedback(false, res.message)
                    onDone(res.data)
                }
            }
        }
    }

}
