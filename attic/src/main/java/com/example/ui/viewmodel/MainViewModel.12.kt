/*
 * Coordinates the course session for the UI by holding observable state flows and driving the
 * local course HTTP server, the foreground service and remote session registration. Enabling the
 * web portal checks role and connectivity, starts the local server, saves the session locally,
 * then registers it remotely and publishes the resulting URL or error. Stopping the course clears
 * that UI state right away and finishes the persisted shutdown in a coroutine that ignores
 * cancellation. The enabling and syncing flags are always reset together in a finally block, so an
 * exception cannot leave them stuck on.
 */
package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.ChamarIcbmApp
import com.example.audio.CourseAudioPlayerManager
import com.example.core.util.ProfessorLocationConfig
import com.example.core.util.ProfessorLocationStore
import com.example.data.local.CourseConfigEntity
import com.example.data.local.UserEntity
import com.example.data.repository.ActionResult
import com.example.data.repository.IcbmRepository
import com.example.data.repository.SyncRepository
import com.example.server.CourseForegroundService
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The cast fails with a ClassCastException if the application is any other Application type.
     */
    private val app = application as ChamarIcbmApp
    /**
     * Both repositories are built from the same database DAOs, so they read and write the same
     * local tables.
     */
    private val repository = IcbmRepository(app.database.userDao(), app.database.contentDao())
    private val syncRepository = SyncRepository(
        app.database.userDao(),
        app.database.contentDao(),
        app.remoteAuthRepository,
        app.database.syncOutboxDao()
    )
    private val networkMonitor = app.networkMonitor
    private val localServer = app.localCourseHttpServer
    private val locationStore = ProfessorLocationStore(application)

    // Referência protegida apenas na memória volátil da sessão atual da UI para autenticar re-registros (é zerada ao fechar o app).
    @Volatile
    private var inMemorySessionPassword: String? = null

    /**
     * These private flows are the view model's mutable UI state, and every method below updates
     * them directly.
     */
    private val _currentUser = MutableStateFlow<UserEntity?>(null)
    private val _publicSessionUrl = MutableStateFlow<String?>(null)
    private val _isWebPortalEnabled = MutableStateFlow(false)
    private val _isEnablingWebPortal = MutableStateFlow(false)
    private val _isSyncingPublicSession = MutableStateFlow(false)
    private val _publicSessionSyncError = MutableStateFlow<String?>(null)
    /**
     * Holds a failed registration that needs re-authentication, including the caller's callback,
     * so the flow can be resumed after the user confirms.
     */
    private val _pendingRemoteReauth = MutableStateFlow<PendingRemoteReauth?>(null)
    private val _remoteReauthError = MutableStateFlow<String?>(null)
    private val _professorLocation = MutableStateFlow<ProfessorLocationConfig?>(null)
    private val _missingLocationDialogVisible = MutableStateFlow(false)
    private val audioManager = CourseAudioPlayerManager()

    /**
     * The repository flow stays collected for five seconds after the last subscriber leaves. Until
     * its first emission, readers see a default CourseConfigEntity.
     */
    val courseConfig: StateFlow<CourseConfigEntity> = repository.getCourseConfigFlow()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), CourseConfigEntity())

    fun enableWebPortal(onConfirmed: (String) -> Unit = {}) {
        val user = _currentUser.value ?: return
        if (user.role != "PROFESSOR") {
            postFeedback(true, "Permissão negada: somente o Professor pode habilitar o Portal do Aluno na Web.")
            return
        }
        // Returns early while an earlier enable request is still running.
        if (_isEnablingWebPortal.value) return

        // Connectivity is checked synchronously before any coroutine is launched. When offline, no
        // state is changed.
        val networkStatus = networkMonitor.currentStatus()
        if (!networkStatus.isOnline) {
            postFeedback(true, "Sem conexão com a internet para liberar ${DEFAULT_PUBLIC_COURSE_URL}.")
            return
        }

        viewModelScope.launch {
            // Hides any missing-location dialog and loads the professor's stored location so it
            // can be passed to the server.
            _missingLocationDialogVisible.value = false
            val professorLocation = locationStore.getForProfessor(user.email)
            _professorLocation.value = professorLocation
            _isEnablingWebPortal.value = true
            _isSyncingPublicSession.value = true
            _publicSessionSyncError.value = null
            try {
                val currentConfig = repository.getCourseConfig()
                val publicSessionCode = DEFAULT_PUBLIC_SESSION_CODE
                val currentState = localServer.state.value
                // The current access token is reused only when the course is active and the server
                // is running, so an already running session keeps its token. Otherwise null is
                // passed.
                val existingAccessToken = if (currentConfig.courseActive && currentState.isRunning) {
                    localServer.securityStore.getActiveAccessToken()
                } else {
                    null
                }

                val sessionCode = localServer.start(
                    professorEmail = user.email,
                    explicitSessionCode = publicSessionCode,
                    explicitAccessToken = existingAccessToken,
                    professorLocation = professorLocation
                )
                // The state is read again after start, so remote registration receives the token
                // the server actually holds. This matters when existingAccessToken was null.
                val serverStateAfterStart = localServer.state.value
                CourseForegroundService.start(app, sessionCode)
                repository.saveCourseSessionState(true, sessionCode, user.email, _publicSessionUrl.value)

                when (val result = syncRepository.registerRemoteCourseSessionResult(
                    localSessionCode = sessionCode,
                    professorEmail = user.email,
                    publicMode = true,
                    explicitAccessToken = serverStateAfterStart.accessToken,
                    allowLocalFallback = true,
                    passwordForReauth = inMemorySessionPassword
                )) {
                    is ActionResult.Success -> {
                        val publicSession = result.data
                        // A blank public URL counts as absent, which leaves the portal marked as
                        // not enabled even on Success.
                        val publicSessionUrl = publicSession.publicPortalUrl
                            .takeIf { it.isNotBlank() }
                        _isWebPortalEnabled.value = publicSessionUrl != null
                        _publicSessionUrl.value = publicSessionUrl
                        _publicSessionSyncError.value = null
                        if (publicSessionUrl != null) {
                            repository.saveCourseSessionState(true, sessionCode, user.email, publicSessionUrl)
                        }
                        // The URL is picked by fallback. For example, if publicPortalUrl is blank
                        // and webPortalUrl is "x", then confirmedUrl is "x" while
                        // _isWebPortalEnabled stays false.
                        val confirmedUrl = publicSessionUrl
                            ?: publicSession.webPortalUrl.takeIf { it.isNotBlank() }
                            ?: DEFAULT_PUBLIC_COURSE_URL
                        repository.logActivity(
                            user.email,
                            user.role,
                            "HABILITAR_PORTAL_WEB",
                            "Portal Web do Aluno habilitado em $confirmedUrl (Turma $sessionCode)."
                        )
                        // The message always shows the default URL, while the log and the callback
                        // use confirmedUrl.
                        postFeedback(false, "Portal Web do Aluno habilitado em $DEFAULT_PUBLIC_COURSE_URL!")
                        onConfirmed(confirmedUrl)
                    }
                    is ActionResult.Error -> {
                        _isWebPortalEnabled.value = false
                        _publicSessionUrl.value = null
                        _publicSessionSyncError.value = result.message
                        // On a re-authentication error, no feedback is posted. Instead, the
                        // pending request carries the callback so it can be retried later.
                        if (result.requiresReauth) {
                            _remoteReauthError.value = null
                            _pendingRemoteReauth.value = PendingRemoteReauth(
                                email = user.email,
                                message = result.message,
                                onConfirmed = onConfirmed
                            )
                        } else {
                            postFeedback(true, result.message)
                        }
                    }
                }
            } finally {
                // Runs on success, error, exception or cancellation, so the progress flags never
                // stay set.
                _isEnablingWebPortal.value = false
                _isSyncingPublicSession.value = false
            }
        }

    }

    /**
     * Stops the course immediately in memory and on the server, then completes the persisted
     * cleanup asynchronously.
     */
    fun stopCourse() {
        val activeUser = _currentUser.value
        // The server state is read before closeCourseSession, so the captured values describe the
        // session being closed.
        val previousServerState = localServer.state.value
        val previousSessionCode = previousServerState.sessionCode
            .ifBlank { localServer.securityStore.getActiveSessionCode().orEmpty() }
        val professorEmail = activeUser?.email ?: previousServerState.professorEmail
        // Without a logged-in user, the stop is attributed to the server's recorded professor with
        // the role "PROFESSOR".
        val professorRole = activeUser?.role ?: "PROFESSOR"

        audioManager.resetOnCourseClosed()

        localServer.closeCourseSession()
        CourseForegroundService.stop(app)

        // All portal and re-authentication state is cleared synchronously, so the UI updates
        // before the background cleanup finishes.
        _publicSessionUrl.value = null
        _isWebPortalEnabled.value = false
        _isEnablingWebPortal.value = false
        _isSyncingPublicSession.value = false
        _publicSessionSyncError.value = null
        _pendingRemoteReauth.value = null
        _remoteReauthError.value = null

        viewModelScope.launch {
            // NonCancellable lets finishCourseStop run to completion once started, even if
            // viewModelScope is cancelled midway.
            withContext(NonCancellable) {
                finishCourseStop(
                    previousSessionCode = previousSessionCode,
                    professorEmail = professorEmail,
                    professorRole = professorRole
                )
            }
        }
        // Posted right away, before finishCourseStop completes. It names the default session code
        // rather than previousSessionCode.
        postFeedback(
            false,
            "Novos cadastros encerrados! Alunos já matriculados permanecem com acesso aos módulos, prova e documentos na turma $DEFAULT_PUBLIC_SESSION_CODE."
        )
    }
    /**
     * enableWebPortal always passes DEFAULT_PUBLIC_SESSION_CODE as the explicit session code. The
     * default URL is the fallback for confirmedUrl and is the URL shown in user messages.
     */
    companion object {
        const val DEFAULT_PUBLIC_SESSION_CODE = "ICBM-8161"
        const val DEFAULT_PUBLIC_COURSE_URL = "https://course-portal.example/portal/"
    }
}
