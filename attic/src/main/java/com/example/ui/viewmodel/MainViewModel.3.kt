/*
 * Exposes to the UI the local session, feedback messages and many state flows passed straight
 * through from IcbmRepository and SyncRepository. Two flows are derived here with combine and kept
 * hot from creation: requiresInitialSetup and dashboardStats. Both sign-in paths launch in
 * viewModelScope. On success they first store the password in memory, clear any pending remote
 * reauth and publish the user in currentUser. Only then do they run remote authentication, the
 * professor refreshes, the auto-sync loop and a silent server refresh, and they finish with
 * feedback and the caller's onSuccess.
 */
package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.audio.CourseAudioUiState
import com.example.data.local.UserEntity
import com.example.data.repository.ActionResult
import com.example.data.repository.IcbmRepository
import com.example.data.repository.SyncRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = IcbmRepository(application)
    private val syncRepository = SyncRepository(application)

    // Sessão ativa
    private val _currentUser = MutableStateFlow<UserEntity?>(null)
    val currentUser: StateFlow<UserEntity?> = _currentUser

    // Feedback states
    private val _feedback = MutableStateFlow<FeedbackMessage?>(null)
    val feedback: StateFlow<FeedbackMessage?> = _feedback

    /**
     * Feedback holds only the latest message, and null means there is nothing to show, so the UI
     * can reset it once a message has been displayed.
     */
    fun clearFeedback() {
        _feedback.value = null
    }

    /**
     * Replaces any message still unread, and both sign-in paths report success and errors only
     * through here.
     */
    private fun postFeedback(isError: Boolean, message: String) {
        _feedback.value = FeedbackMessage(isError, message)
    }

    /**
     * One of the three inputs of requiresInitialSetup, which stays false while this is false. For
     * example, initialized true, a non-empty database and lost remote auth give true.
     */
    val isInitialized = repository.isInitialized

    // Conexão e network listener
    val isSyncing = syncRepository.isSyncing
    val publicSessionUrl = syncRepository.publicSessionUrl
    val isWebPortalEnabled = syncRepository.isWebPortalEnabled
    val isEnablingWebPortal = syncRepository.isEnablingWebPortal
    val selectedActivationMode = syncRepository.selectedActivationMode
    val isSyncingPublicSession = syncRepository.isSyncingPublicSession
    val publicSessionSyncError = syncRepository.publicSessionSyncError

    /**
     * Both successful sign-in paths reset this and remoteReauthError to null, so a reauth request
     * from an earlier session does not carry into a new one.
     */
    private val _pendingRemoteReauth = MutableStateFlow<PendingRemoteReauth?>(null)
    val pendingRemoteReauth: StateFlow<PendingRemoteReauth?> = _pendingRemoteReauth
    val isConfirmingRemoteReauth = syncRepository.isAuthenticating
    private val _remoteReauthError = MutableStateFlow<String?>(null)
    val remoteReauthError: StateFlow<String?> = _remoteReauthError
    @Volatile
    private var inMemorySessionPassword: String? = null

    val localBackups = syncRepository.localBackups
    val serverBackups = syncRepository.serverBackups
    val backupDirProtected = syncRepository.backupDirProtected
    val serverIntegrityFiles = syncRepository.serverIntegrityFiles
    val serverIntegrityClean = syncRepository.serverIntegrityClean
    val serverSecurityLogs = syncRepository.serverSecurityLogs

    val prayerRequests = syncRepository.prayerRequests
    val testimonies = syncRepository.testimonies
    val fixedPrayerMessage = syncRepository.fixedPrayerMessage
    val fixedTestimonyMessage = syncRepository.fixedTestimonyMessage
    val isLoadingIntercessorData = syncRepository.isLoadingIntercessorData

    val professorLocation = repository.professorLocation
    val isSavingLocation = repository.isSavingLocation
    val missingLocationDialogVisible = repository.missingLocationDialogVisible
    val locationError = repository.locationError

    // Status remoto do slide
    private val _isSlideActive = MutableStateFlow(false)
    /**
     * Kept locally, and the shown paths set it to false whenever the signed-in user's role is not
     * exactly "PROFESSOR".
     */
    val isSlideActive: StateFlow<Boolean> = _isSlideActive
    val slideRemoteState = syncRepository.slideRemoteState
    val isCheckingSlideState = syncRepository.isCheckingState
    val isTogglingSlide = syncRepository.isTogglingSlide
    val slideError = syncRepository.slideError

    val networkStatus = syncRepository.networkStatus
    val courseServerState = syncRepository.courseServerState
    val liveExams = syncRepository.liveExams

    val audioUiState: StateFlow<CourseAudioUiState> = MutableStateFlow(CourseAudioUiState())

    // Banco local vazio (dados ainda não foram criados/sincronizados)
    val localDatabaseEmpty = repository.localDatabaseEmpty

    // Exige a configuração inicial quando o banco local está vazio ou a autenticação remota foi perdida.
    val requiresInitialSetup = combine(
        isInitialized,
        localDatabaseEmpty,
        syncRepository.isOnlineAuthLost
    ) { initialized, empty, authLost ->
        initialized && (empty || authLost)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    // Acompanhamento e administração
    val allUsers = repository.allUsers
    val professorUser = repository.professorUserFlow
    val courseConfig = repository.courseConfigFlow
    val modules = repository.modulesFlow
    val students = repository.studentsFlow
    val questions = repository.questionsFlow
    val attempts = repository.attemptsFlow
    val cards = repository.cardsFlow
    val certificates = repository.certificatesFlow
    val syncLogs = repository.syncLogsFlow
    val activityLogs = repository.activityLogsFlow

    /**
     * Recomputed whenever students or attempts emits, and collected eagerly so it holds the
     * DashboardStats() defaults until both sources have produced a value.
     */
    val dashboardStats = combine(
        students,
        attempts
    ) { studentsList, attemptsList ->
        val totalEnrolled = studentsList.size
        // This is an integer mean truncated toward zero, so attendances 80 and 91 average 85.5 and
        // give 85. The empty check avoids average() on an empty list, which would yield NaN.
        val avgAttendance = if (studentsList.isEmpty()) 0 else {
            studentsList.map { it.attendancePercentage }.average().toInt()
        }
        
        // Only approved attempts that no longer need grading count toward the grade average, while
        // totalExamsApplied below counts every attempt.
        val approvedList = attemptsList.filter { it.isApproved && !it.needsGrading }
        val avgGrade = if (approvedList.isEmpty()) 0.0 else {
            approvedList.map { it.score }.average()
        }

        DashboardStats(
            enrolledStudents = totalEnrolled,
            averageGrade = avgGrade,
            averageAttendance = avgAttendance,
            totalExamsApplied = attemptsList.size
        )
    }.stateIn(viewModelScope, SharingStarted.Eagerly, DashboardStats())

    // Repassa as mudanças de estado do player de áudio para dispatchAudioBroadcast.
    private fun onAudioCommand(state: CourseAudioUiState, command: String) {
        dispatchAudioBroadcast(state, command)
    }

    /**
     * Resolve o token de API guardado para o e-mail do professor informado ou, se não houver,
     * o token guardado para o e-mail do usuário atual.
     */
    private fun resolveSessionPassword(profEmail: String): String? =
        profEmail.trim().takeIf { it.isNotEmpty() }
            ?.let { repository.apiAuthStore.getToken(it) }
            ?: _currentUser.value?.email?.let { repository.apiAuthStore.getToken(it) }

    /**
     * Creates the first accounts through the repository and, on success, signs in the returned
     * user the same way login does.
     */
    fun completeInitialSetup(
        superEmail: String,
        superName: String,
        superPass: String,
        profEmail: String,
        profName: String,
        profPass: String,
        onSuccess: (UserEntity) -> Unit
    ) {
        viewModelScope.launch {
            // On Error only feedback is posted, and currentUser and the stored password keep their
            // previous values.
            when (val result = repository.completeInitialSetup(superEmail, superName, superPass, profEmail, profName, profPass)) {
                is ActionResult.Success -> {
                    val professor = result.data
                    // superPass, not profPass, becomes the session password, and below it is also
                    // used to authenticate professor.email remotely.
                    inMemorySessionPassword = superPass
                    _pendingRemoteReauth.value = null
                    _remoteReauthError.value = null
                    // Published before the remote and refresh calls, so anything they trigger that
                    // reads currentUser sees the new user.
                    _currentUser.value = professor
                    syncRepository.setupInitialRemoteIfOnline(
                        superEmail,
                        superName,
                        superPass,
                        profEmail,
                        profName,
                        profPass
                    )
                    syncRepository.authenticateRemoteIfOnline(professor.email, superPass)
                    // The role check is an exact, case-sensitive string comparison, and any other
                    // role only resets the slide flag.
                    if (professor.role == "PROFESSOR") {
                        refreshProfessorLocation(professor.email)
                        refreshProfessorSlideState(professor.email)
                    } else {
                        _isSlideActive.value = false
                    }
                    startAutoSyncLoop()
                    refreshFromServerSilently()
                    // Feedback is posted before onSuccess runs, so it is already set if the
                    // callback navigates away.
                    postFeedback(false, result.message)
                    onSuccess(professor)
                }
                is ActionResult.Error -> postFeedback(true, result.message)
            }
        }
    }

    /**
     * Follows the same success sequence as completeInitialSetup, but credentials are checked by
     * repository.authenticateUser and no initial remote setup is attempted.
     */
    fun login(email: String, password: String, onSuccess: (UserEntity) -> Unit) {
        viewModelScope.launch {
            when (val result = repository.authenticateUser(email, password)) {
                is ActionResult.Success -> {
                    val user = result.data
                    inMemorySessionPassword = password
                    _pendingRemoteReauth.value = null
                    _remoteReauthError.value = null
                    _currentUser.value = user
                    // Uses user.email from the returned entity, not the email argument as typed.
                    syncRepository.authenticateRemoteIfOnline(user.email, password)
                    if (user.role == "PROFESSOR") {
                        refreshProfessorLocation(user.email)
                        refreshProfessorSlideState(user.email)
                    } else {
                        _isSlideActive.value = false
                    }
                    startAutoSyncLoop()
                    refreshFromServerSilently()
                    postFeedback(false, result.message)
                    onSuccess(user)
                }
                is ActionResult.Error -> postFeedback(true, result.message)
            }
        }
    }

}
