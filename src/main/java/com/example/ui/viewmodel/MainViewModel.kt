/*
 * Holds the app's screen state as read-only StateFlows, each backed by a private or internal
 * MutableStateFlow, and takes its repositories, backup manager, network monitor and local HTTP
 * course server from the application object. Repository flows are exposed through stateIn with a
 * five-second WhileSubscribed window, so their upstream stops five seconds after the last
 * collector leaves. On construction, one coroutine waits for app initialization and then resumes
 * an active professor course session, re-registering it remotely. It then checks remote setup
 * needs, loads local backups and only then raises isInitialized. A second coroutine re-syncs the
 * signed-in user's data whenever the device comes online.
 */
package com.example.ui.viewmodel

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.ChamarIcbmApp
import com.example.audio.CourseAudioPlaybackState
import com.example.audio.CourseAudioPlayerManager
import com.example.audio.CourseAudioTrack
import com.example.audio.CourseAudioUiState
import com.example.core.pdf.PdfActionsHelper
import com.example.core.util.BrazilianCityDirectory
import com.example.core.util.BrazilianValidators
import com.example.core.util.CityUfValidation
import com.example.core.util.GeoLocationHelper
import com.example.core.util.PhotoOrientationHelper
import com.example.core.util.ProfessorLocationConfig
import com.example.core.util.ProfessorLocationStore
import com.example.core.util.ProfessorSlideStore
import com.example.data.local.AdminPermissions
import com.example.data.local.CertificateEntity
import com.example.data.local.CourseConfigEntity
import com.example.data.local.DigitalIdCardEntity
import com.example.data.local.ExamAttemptEntity
import com.example.data.local.QuestionEntity
import com.example.data.local.StudentEntity
import com.example.data.local.UserEntity
import com.example.data.remote.ConnectionKind
import com.example.data.remote.FixedMessageDto
import com.example.data.remote.NetworkMonitor
import com.example.data.remote.NetworkStatusInfo
import com.example.data.remote.PrayerOrTestimonyItemDto
import com.example.data.remote.RemoteSecurityLogDto
import com.example.data.remote.ServerBackupItemDto
import com.example.data.remote.ServerIntegrityFileDto
import com.example.data.remote.SlideStateResponseDto
import com.example.data.remote.ViaCepResponse
import com.example.data.repository.ActionResult
import com.example.data.repository.BackupManager
import com.example.data.repository.ExamAnswerSubmission
import com.example.data.repository.IcbmRepository
import com.example.data.repository.LocalBackupSummary
import com.example.data.repository.RemoteSessionValidationResult
import com.example.data.repository.StudentRegistrationInput
import com.example.data.repository.SyncRepository
import com.example.server.CourseForegroundService
import com.example.server.CourseServerState
import com.example.server.LocalCourseHttpServer
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Counts shown by the dashboards, built only by calculateDashboardStats; the defaults are just the
 * initial value shown before the database flows emit.
 */
data class DashboardStats(
    val totalStudents: Int = 0,
    val inFormation: Int = 0,
    val approved: Int = 0,
    val failed: Int = 0,
    val examsTaken: Int = 0,
    val examsPending: Int = 0,
    val activeCourses: Int = 0,
)

/**
 * Builds one DashboardStats snapshot from student status counts, the attempt total and a
 * running-server flag. The clock is read once, so every expiry check uses the same instant.
 */
fun calculateDashboardStats(
    studentList: List<StudentEntity>,
    attemptList: List<ExamAttemptEntity>,
    serverState: CourseServerState
): DashboardStats {
    val nowMillis = System.currentTimeMillis()
    val activeInFormacao = studentList.count { it.status == "EM_FORMACAO" || it.status == "APTO_PROVA" }
    val approvedCount = studentList.count { it.status == "APROVADO" }
    val reprovedCount = studentList.count { it.status == "REPROVADO" }
    // Counts unexpired, unapproved students who are either authorized or still have modules left,
    // so an unauthorized student with all modules done is excluded.
    val pendingExams = studentList.count {
        !it.isExpired(nowMillis) && it.status != "APROVADO" && (it.examAuthorized || !it.allModulesCompleted())
    }
    return DashboardStats(
        studentList.size,
        activeInFormacao,
        approvedCount,
        reprovedCount,
        attemptList.size,
        pendingExams,
        if (serverState.isRunning) 1 else 0
    )
}

/**
 * The id defaults to the creation time in milliseconds, so two messages with the same flag and
 * text created at different moments are unequal data-class values, and a StateFlow holding them
 * still emits the repeat instead of dropping it as a duplicate.
 */
data class FeedbackMessage(
    val isError: Boolean = false,
    val text: String = "",
    val id: Long = System.currentTimeMillis(),
)

/** Reautenticação remota pendente. */
data class PendingRemoteReauth(
    val email: String,
    val reasonMessage: String,
    val pendingWebPortalCallback: ((String) -> Unit)? = null,
    val pendingSlideTarget: Boolean? = null
)

/** Modo de ativação do curso: Wi-Fi local, rede privada local ou link público 4G/5G. */
enum class CourseActivationMode {
    WIFI,
    WIFI_LOCAL,
    PRIVATE_LOCAL,
    PUBLIC_4G_5G,
}

/**
 * ViewModel Central do Aplicativo.
 * Gerencia todo o estado das telas e lógicas de usuários, formação, exames e sincronização.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    private var autoSyncJob: Job? = null

    /**
     * Volatile so a write made on one thread is seen by reads on any other thread without locking.
     */
    @Volatile
    internal var inMemorySessionPassword: String? = null

    @Volatile
    private var lastManualSyncClickMs: Long = 0L

    /**
     * The cast throws ClassCastException if the Application instance is not a ChamarIcbmApp, so
     * every dependency below relies on that application class.
     */
    private val app = application as ChamarIcbmApp
    internal val repository: IcbmRepository = app.repository
    internal val syncRepository: SyncRepository = app.syncRepository
    internal val backupManager: BackupManager = app.backupManager
    internal val networkMonitor: NetworkMonitor = app.networkMonitor
    internal val localServer: LocalCourseHttpServer = app.localCourseServer
    /**
     * Both stores are built per view model from the application context and are used to restore
     * and change professor location and slide state.
     */
    private val locationStore = ProfessorLocationStore(app)
    internal val slideStore = ProfessorSlideStore(app)

    /**
     * Stays false until the init coroutine has finished session resume, the remote setup check and
     * backup loading, in that order.
     */
    private val _isInitialized = MutableStateFlow(false)
    val isInitialized: StateFlow<Boolean> = _isInitialized.asStateFlow()

    /**
     * Internal so other code in the module can set the signed-in user; its role gates audio
     * broadcasts and the re-sync when the device comes online.
     */
    internal val _currentUser = MutableStateFlow<UserEntity?>(null)
    val currentUser: StateFlow<UserEntity?> = _currentUser.asStateFlow()

    private val _feedback = MutableStateFlow<FeedbackMessage?>(null)
    val feedback: StateFlow<FeedbackMessage?> = _feedback.asStateFlow()

    private val _isSyncing = MutableStateFlow(false)
    val isSyncing: StateFlow<Boolean> = _isSyncing.asStateFlow()

    private val _publicSessionUrl = MutableStateFlow<String?>(null)
    val publicSessionUrl: StateFlow<String?> = _publicSessionUrl.asStateFlow()

    /**
     * Becomes true during session resume only when the remote registration returns a non-blank
     * portal URL.
     */
    internal val _isWebPortalEnabled = MutableStateFlow(false)
    val isWebPortalEnabled: StateFlow<Boolean> = _isWebPortalEnabled.asStateFlow()

    private val _isEnablingWebPortal = MutableStateFlow(false)
    val isEnablingWebPortal: StateFlow<Boolean> = _isEnablingWebPortal.asStateFlow()

    /** Modo de ativação do curso selecionado. */
    private val _selectedActivationMode = MutableStateFlow<CourseActivationMode?>(null)
    val selectedActivationMode: StateFlow<CourseActivationMode?> = _selectedActivationMode.asStateFlow()

    private val _isSyncingPublicSession = MutableStateFlow(false)
    val isSyncingPublicSession: StateFlow<Boolean> = _isSyncingPublicSession.asStateFlow()

    private val _publicSessionSyncError = MutableStateFlow<String?>(null)
    val publicSessionSyncError: StateFlow<String?> = _publicSessionSyncError.asStateFlow()

    /**
     * Internal along with the reauth error flow, so reauthentication prompts can be raised and
     * cleared from outside this class.
     */
    internal val _pendingRemoteReauth = MutableStateFlow<PendingRemoteReauth?>(null)
    val pendingRemoteReauth: StateFlow<PendingRemoteReauth?> = _pendingRemoteReauth.asStateFlow()

    private val _isConfirmingRemoteReauth = MutableStateFlow(false)
    val isConfirmingRemoteReauth: StateFlow<Boolean> = _isConfirmingRemoteReauth.asStateFlow()

    internal val _remoteReauthError = MutableStateFlow<String?>(null)
    val remoteReauthError: StateFlow<String?> = _remoteReauthError.asStateFlow()

    private val _localBackups = MutableStateFlow<List<LocalBackupSummary>>(emptyList())
    val localBackups: StateFlow<List<LocalBackupSummary>> = _localBackups.asStateFlow()

    private val _serverBackups = MutableStateFlow<List<ServerBackupItemDto>>(emptyList())
    val serverBackups: StateFlow<List<ServerBackupItemDto>> = _serverBackups.asStateFlow()

    private val _backupDirProtected = MutableStateFlow(false)
    val backupDirProtected: StateFlow<Boolean> = _backupDirProtected.asStateFlow()

    private val _serverIntegrityFiles = MutableStateFlow<List<ServerIntegrityFileDto>>(emptyList())
    val serverIntegrityFiles: StateFlow<List<ServerIntegrityFileDto>> = _serverIntegrityFiles.asStateFlow()

    /**
     * Starts null, a third state distinct from true and false.
     */
    private val _serverIntegrityClean = MutableStateFlow<Boolean?>(null)
    val serverIntegrityClean: StateFlow<Boolean?> = _serverIntegrityClean.asStateFlow()

    private val _serverSecurityLogs = MutableStateFlow<List<RemoteSecurityLogDto>>(emptyList())
    val serverSecurityLogs: StateFlow<List<RemoteSecurityLogDto>> = _serverSecurityLogs.asStateFlow()

    private val _prayerRequests = MutableStateFlow<List<PrayerOrTestimonyItemDto>>(emptyList())
    val prayerRequests: StateFlow<List<PrayerOrTestimonyItemDto>> = _prayerRequests.asStateFlow()

    private val _testimonies = MutableStateFlow<List<PrayerOrTestimonyItemDto>>(emptyList())
    val testimonies: StateFlow<List<PrayerOrTestimonyItemDto>> = _testimonies.asStateFlow()

    /** Começa com a última mensagem fixa guardada em cache. */
    private val _fixedPrayerMessage = MutableStateFlow(
        syncRepository.getCachedFixedMessage(isTestimony = false),
    )
    val fixedPrayerMessage: StateFlow<FixedMessageDto?> = _fixedPrayerMessage.asStateFlow()

    private val _fixedTestimonyMessage = MutableStateFlow(
        syncRepository.getCachedFixedMessage(isTestimony = true),
    )
    val fixedTestimonyMessage: StateFlow<FixedMessageDto?> = _fixedTestimonyMessage.asStateFlow()

    private val _isLoadingIntercessorData = MutableStateFlow(false)
    val isLoadingIntercessorData: StateFlow<Boolean> = _isLoadingIntercessorData.asStateFlow()

    internal val _professorLocation = MutableStateFlow<ProfessorLocationConfig?>(null)
    val professorLocation: StateFlow<ProfessorLocationConfig?> = _professorLocation.asStateFlow()

    private val _isSavingLocation = MutableStateFlow(false)
    val isSavingLocation: StateFlow<Boolean> = _isSavingLocation.asStateFlow()

    private val _missingLocationDialogVisible = MutableStateFlow(false)
    val missingLocationDialogVisible: StateFlow<Boolean> = _missingLocationDialogVisible.asStateFlow()

    private val _locationError = MutableStateFlow<String?>(null)
    val locationError: StateFlow<String?> = _locationError.asStateFlow()

    internal val _isSlideActive = MutableStateFlow(false)
    val isSlideActive: StateFlow<Boolean> = _isSlideActive.asStateFlow()

    internal val _slideRemoteState = MutableStateFlow(ProfessorSlideRemoteState())
    val slideRemoteState: StateFlow<ProfessorSlideRemoteState> = _slideRemoteState.asStateFlow()

    internal val _isCheckingSlideState = MutableStateFlow(false)
    val isCheckingSlideState: StateFlow<Boolean> = _isCheckingSlideState.asStateFlow()

    private val _isTogglingSlide = MutableStateFlow(false)
    val isTogglingSlide: StateFlow<Boolean> = _isTogglingSlide.asStateFlow()

    // Toggles and commands started so far; a poll whose reply comes back after one started drops it.
    private var slideActionsStarted = 0

    internal val _slideError = MutableStateFlow<String?>(null)
    val slideError: StateFlow<String?> = _slideError.asStateFlow()

    /**
     * Uses currentStatus() as the initial value, so readers see the real connectivity before the
     * first emission of observeStatus().
     */
    val networkStatus: StateFlow<NetworkStatusInfo> = networkMonitor
        .observeStatus()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), networkMonitor.currentStatus())

    /** Estado do servidor HTTP local do curso. */
    val courseServerState: StateFlow<CourseServerState> = localServer.state

    /**
     * Passed straight through from the local server, so its updates come from the server and not
     * from this class.
     */
    val liveExams = localServer.liveExams
    /**
     * Each audio progress callback launches its own coroutine; this lock lets only one broadcast
     * to the server run at a time.
     */
    private val audioBroadcastMutex = Mutex()
    /**
     * This ViewModel creates the audio manager and releases it in onCleared, so it must not be
     * used after the ViewModel is cleared.
     */
    private val audioManager = CourseAudioPlayerManager(application.applicationContext, onStateBroadcast = ::onAudioCommand)
    val audioUiState: StateFlow<CourseAudioUiState> = audioManager.uiState

    /**
     * Null until the init coroutine's remote check returns; it stays null when that check is
     * skipped or times out.
     */
    private val _remoteRequiresInitialSetup = MutableStateFlow<Boolean?>(null)

    val localDatabaseEmpty: StateFlow<Boolean> = repository.requiresInitialSetupFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    /**
     * Merges local and remote setup needs: a remote answer wins whenever it exists, and the local
     * flow decides only while the remote value is null.
     */
    val requiresInitialSetup: StateFlow<Boolean> = combine(
        repository.requiresInitialSetupFlow,
        _remoteRequiresInitialSetup,
    ) { localRequires, remoteRequires ->
        when (remoteRequires) {
            true -> true
            null -> localRequires
            false -> false
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    val allUsers: StateFlow<List<UserEntity>> = repository.usersFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val professorUser: StateFlow<UserEntity?> = repository.professorFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * A missing config row is mapped to a default entity, so collectors never receive null.
     */
    val courseConfig: StateFlow<CourseConfigEntity> = repository.configFlow
        .map { it ?: CourseConfigEntity() }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), CourseConfigEntity())

    val modules = repository.modulesFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    val students = repository.studentsFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val questions = repository.questionsFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val attempts = repository.attemptsFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val cards = repository.cardsFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val certificates = repository.certificatesFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val syncLogs = repository.syncLogsFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val activityLogs = repository.activityLogsFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // Estatísticas do painel calculadas a partir dos alunos, tentativas e estado do servidor
    val dashboardStats: StateFlow<DashboardStats> = combine(students, attempts, courseServerState, ::calculateDashboardStats)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), DashboardStats())

    init {
        // The server calls this lambda with a professor email whenever it needs a staff bearer
        // token, and the lookup goes through the sync repository.
        localServer.setStaffBearerTokenProvider { profEmail ->
            syncRepository.getStaffBearerToken(profEmail)
        }
        viewModelScope.launch {
            // Awaited first so the config, database and security store reads below run only after
            // app initialization completes.
            app.initializer.ensureInitialized()
            
            // --- CONTINUIDADE DA SESSÃO DO PROFESSOR ---
            val savedConfig = repository.getCourseConfig()
            val sessionCode = savedConfig.activeCourseSessionCode
            val savedToken = localServer.securityStore.getActiveAccessToken()
            // A session is resumed only if the course is marked active, its code is non-blank and
            // the security store has not revoked that code.
            if (savedConfig.courseActive && !sessionCode.isNullOrBlank() &&
                !localServer.securityStore.isSessionCodeRevoked(sessionCode)
            ) {
                // A missing email becomes blank, which skips the location lookup, server start and
                // remote registration, and leads to the portal-off branch below.
                val profEmail = savedConfig.activeCourseProfessorEmail ?: ""
                
                val profLocation = if (profEmail.isNotBlank()) {
                    locationStore.getForProfessor(profEmail)
                } else null
                // The current location is overwritten only when one is stored for this professor;
                // otherwise the earlier value stays.
                if (profLocation != null) {
                    _professorLocation.value = profLocation
                }
                
                // The start is skipped when the server already runs, so a running session is not
                // restarted; the foreground service starts only together with the server.
                if (profEmail.isNotBlank() && !localServer.state.value.isRunning) {
                    localServer.start(
                        professorEmail = profEmail,
                        sessionCode = sessionCode,
                        accessToken = savedToken,
                        professorLocation = profLocation,
                    )
                    // The foreground service is given the same session code the server was started
                    // with.
                    CourseForegroundService.start(app, sessionCode)
                }

                // The token is read from the server state after any start, so a server that was
                // already running registers with the token it holds, not necessarily savedToken.
                val activeAccessToken = localServer.state.value.accessToken
                if (networkMonitor.currentStatus().isOnline &&
                    profEmail.isNotBlank() &&
                    !activeAccessToken.isNullOrBlank()
                ) {
                    // Registration also lets the sync repository save a confirmed public URL in the
                    // course config.
                    when (val applyResult = syncRepository.registerRemoteCourseSessionResult(
                        sessionCode = sessionCode,
                        professorEmail = profEmail,
                        isOpen = true,
                        accessToken = activeAccessToken,
                        updateLocalState = true,
                        password = inMemorySessionPassword,
                    )) {
                        is ActionResult.Success -> {
                            // A blank URL from the server is treated as no URL, which turns the
                            // web portal off.
                            val confirmedUrl = applyResult.data.publicPortalUrl.takeIf { it.isNotBlank() }
                            val webPortalOn = confirmedUrl != null
                            _isWebPortalEnabled.value = webPortalOn
                            _publicSessionUrl.value = confirmedUrl
                            _publicSessionSyncError.value = null
                            // The session state is persisted with the URL only after a URL is
                            // confirmed; a success with a blank URL saves nothing.
                            if (webPortalOn) {
                                repository.saveCourseSessionState(true, sessionCode, profEmail, confirmedUrl)
                            }
                        }
                        is ActionResult.Error -> {
                            // On failure the portal is shown off and the message is exposed
                            // through publicSessionSyncError.
                            _isWebPortalEnabled.value = false
                            _publicSessionUrl.value = null
                            _publicSessionSyncError.value = applyResult.message
                        }
                    }
                } else {
                    // When offline, or when the email or token is blank, the portal is shown off
                    // without setting any sync error.
                    _isWebPortalEnabled.value = false
                    _publicSessionUrl.value = null
                }
            }
            
            // --- VERIFICAÇÃO DE ESTADO INICIAL E REMOTO ---
            if (app.database.userDao().count() == 0 && networkMonitor.currentStatus().isOnline) {
                // Runs only when no local users exist and the device is online; if the call takes
                // more than 3,000 ms the result is null, and requiresInitialSetup then follows the
                // local flow.
                _remoteRequiresInitialSetup.value = withTimeoutOrNull(3_000) {
                    syncRepository.requiresInitialSetupResult()
                }
            }
            
            // --- CARREGAR CÓPIAS LOCAIS DISPONÍVEIS ---
            _localBackups.value = withContext(Dispatchers.IO) {
                // Backup listing runs on the IO dispatcher, so disk access stays off the main
                // thread.
                loadLocalBackupSummaries()
            }
            // Set last, so a true value means the resume, setup check and backup load have all
            // finished.
            _isInitialized.value = true
        }
        
        // --- Reagir a mudanças do estado da rede ---
        viewModelScope.launch {
            // distinctUntilChanged lets only online/offline transitions through, plus the first
            // value; a user who signs in while already online gets no refresh until the next
            // transition.
            networkMonitor.observeStatus()
                .map { it.isOnline }
                .distinctUntilChanged()
                .collect { isOnline ->
                    if (isOnline) {
                        val user = _currentUser.value
                        if (user != null) {
                            if (user.role == "INTERCESSOR") {
                                if (!user.mustChangePassword) {
                                    loadIntercessorPortalData()
                                }
                            } else {
                                val activeSrv = localServer.state.value
                                if (user.role == "PROFESSOR" && activeSrv.isRunning && !_isWebPortalEnabled.value) {
                                    // Re-broadcast active server session online
                                    syncActiveCourseSessionToServer(
                                        activeSrv.sessionCode,
                                        user.email,
                                        activeSrv.accessToken,
                                        false
                                    )
                                }
                                // This runs for every non-intercessor role, including professors, whether or
                                // not the re-broadcast happened.
                                syncRepository.synchronizeSilentlyIfOnline(user.email, user.role, inMemorySessionPassword)
                            }
                        }
                    }
                }
        }
    }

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
                    val setupUser = result.data
                    // Setup returns the superadmin, so superPass, not profPass, becomes the session
                    // password, and below it is also used to authenticate setupUser.email remotely.
                    inMemorySessionPassword = superPass
                    _pendingRemoteReauth.value = null
                    _remoteReauthError.value = null
                    // Published before the remote and refresh calls, so anything they trigger that
                    // reads currentUser sees the new user.
                    _currentUser.value = setupUser
                    _remoteRequiresInitialSetup.value = false
                    syncRepository.setupInitialRemoteIfOnline(
                        superEmail,
                        superName,
                        superPass,
                        profEmail,
                        profName,
                        profPass
                    )
                    syncRepository.authenticateRemoteIfOnline(setupUser.email, superPass)
                    // The role check is an exact, case-sensitive string comparison, and any other
                    // role only resets the slide flag.
                    if (setupUser.role == "PROFESSOR") {
                        refreshProfessorLocation(setupUser.email)
                        refreshProfessorSlideState(setupUser.email)
                    } else {
                        _isSlideActive.value = false
                    }
                    startAutoSyncLoop()
                    refreshFromServerSilently()
                    // Feedback is posted before onSuccess runs, so it is already set if the
                    // callback navigates away.
                    postFeedback(false, result.message)
                    onSuccess(setupUser)
                }
                is ActionResult.Error -> postFeedback(true, result.message)
            }
        }
    }

    /**
     * Signs a user in by trying remote authentication first when the device is online, and falling
     * back to the local user store otherwise. The identifier is trimmed and checked against a
     * rate-limit lock before any authentication is attempted. Every successful path runs setSession
     * and then finishLogin, in that order. Failures are reported through postFeedback with the
     * error flag set.
     */
    fun login(email: String, password: String, onSuccess: (UserEntity) -> Unit) {
        viewModelScope.launch {
            loginJob(email, password, onSuccess)
        }
    }

    private suspend fun loginJob(email: String, password: String, onSuccess: (UserEntity) -> Unit) {
                val cleanIdentifier = email.trim()
                // Only the identifier is trimmed, so a password made of spaces passes this check.
                if (cleanIdentifier.isEmpty() || password.isEmpty()) {
                    postFeedback(true, "Informe o login/e-mail de acesso e a senha.")
                    return
                }

                // A positive value means the identifier is locked; for example, 30 produces
                // "Aguarde 30s" and no authentication is tried.
                val lockRemaining = repository.apiAuthStore.getLockRemainingSeconds(cleanIdentifier)
                if (lockRemaining > 0L) {
                    postFeedback(
                        true,
                        "Muitas tentativas de login falharam. Aguarde ${lockRemaining}s antes de tentar novamente."
                    )
                    return
                }

                // 1. Autenticar remoto quando houver conexão.
                if (networkMonitor.currentStatus().isOnline) {
                    val remoteRes = syncRepository.authenticateRemoteIfOnline(cleanIdentifier, password)
                    when (remoteRes) {
                        is ActionResult.Success -> {
                            // A Success with null data skips this block and continues to the
                            // offline login below.
                            remoteRes.data?.let { rUser ->
                                val activeUser = syncRepository.upsertLocalUserFromRemote(rUser, password)
                                // The lock is keyed by the typed identifier, which may differ from
                                // the stored email, so both keys are cleared.
                                repository.clearLoginRateLimit(cleanIdentifier)
                                repository.clearLoginRateLimit(activeUser.email)
                                setSession(activeUser, password)
                                repository.logActivity(activeUser.email, activeUser.role, "LOGIN_SUCESSO", "Acesso autenticado no sistema.")
                                finishLogin(activeUser, onSuccess)
                                return
                            }
                        }
                        is ActionResult.Error -> {
                            // Only errors that require reauthentication count as a failed attempt
                            // and end the login; other errors continue to the local check.
                            if (remoteRes.requiresReauth) {
                                repository.apiAuthStore.recordFailedLogin(cleanIdentifier)
                                postFeedback(true, remoteRes.message)
                                return
                            }
                            // Demais erros: cai no login offline.
                        }
                    }
                }

                // 2. Login offline exige cache local já sincronizado.
                if (app.database.userDao().count() == 0 && !networkMonitor.currentStatus().isOnline) {
                    postFeedback(true, "Sem conexão com a internet para validar o primeiro acesso.")
                    return
                }
                val res = repository.authenticate(cleanIdentifier, password)
                when (res) {
                    is ActionResult.Success -> {
                        val activeUser = res.data
                        setSession(activeUser, password)
                        finishLogin(activeUser, onSuccess)
                    }
                    is ActionResult.Error -> postFeedback(true, res.message)
                }
    }

    private fun setSession(activeUser: UserEntity, password: String) {
                inMemorySessionPassword = password
                _pendingRemoteReauth.value = null
                _remoteReauthError.value = null
                _currentUser.value = activeUser
                // Non-professor roles clear professor location and slide state, so nothing from a
                // previous professor session remains.
                if (activeUser.role == "PROFESSOR") {
                    refreshProfessorLocation(activeUser.email)
                    refreshProfessorSlideState(activeUser.email)
                } else {
                    _professorLocation.value = null
                    _isSlideActive.value = false
                }
    }

    /**
     * Background sync and refresh start before onSuccess runs, and governance roles also pull the
     * remote user list.
     */
    private fun finishLogin(activeUser: UserEntity, onSuccess: (UserEntity) -> Unit) {
                startAutoSyncLoop()
                refreshFromServerSilently()
                if (AdminPermissions.isGovernanceRole(activeUser.role)) {
                    syncRemoteUsersIfOnline(activeUser.email)
                }
                onSuccess(activeUser)
    }

    // Copies role, permissions and profile fields of the remote users onto the matching
    // local users, leaving the acting user untouched.
    private fun syncRemoteUsersIfOnline(actorEmail: String) {
        viewModelScope.launch {
            val result = syncRepository.fetchRemoteUsers(actorEmail)
            // Sync failure swallowed, does not clutter the screen.
            if (result !is ActionResult.Success) return@launch
            val now = System.currentTimeMillis()
            result.data.forEach { dto ->
                val localUser = allUsers.value.find { it.email.equals(dto.email, ignoreCase = true) }
                if (localUser != null && !localUser.email.equals(actorEmail, ignoreCase = true)) {
                    // A SUPERADMIN always gets full access, whatever permission map the server
                    // sent.
                    val localJson = if (dto.role == "SUPERADMIN") {
                        AdminPermissions.fullAccessJson()
                    } else {
                        AdminPermissions.serializeMap(dto.permissions)
                    }
                    val updatedUser = localUser.copy(
                        login = dto.login?.takeIf { it.isNotBlank() } ?: localUser.login ?: localUser.email,
                        name = dto.fullName?.takeIf { it.isNotBlank() } ?: localUser.name,
                        role = dto.role,
                        permissionsJson = localJson,
                        isBlocked = dto.blocked,
                        mustChangePassword = dto.mustChangePassword,
                        updatedAt = now
                    )
                    app.database.userDao().update(updatedUser)
                }
            }
        }
    }

    /**
     * Silent refresh from the server.
     *
     * Intercessors reload their portal data instead of running a full synchronization.
     */
    fun refreshFromServerSilently() {
        // Without a logged-in user there is nothing to refresh.
        val user = _currentUser.value ?: return
        if (user.role == "INTERCESSOR") {
            // Skipped while a forced password change is still pending.
            if (!user.mustChangePassword) {
                loadIntercessorPortalData()
            }
            return
        }
        viewModelScope.launch {
            syncRepository.synchronizeSilentlyIfOnline(
                actorEmail = user.email,
                actorRole = user.role,
                portalPassword = inMemorySessionPassword
            )
        }
    }

    // Refreshes data silently every 25 seconds while a user is logged in and the device is online.
    private fun startAutoSyncLoop() {
        // Cancelling first keeps two loops from syncing side by side when this is called again.
        autoSyncJob?.cancel()
        autoSyncJob = viewModelScope.launch {
            while (isActive) {
                // The wait comes before the work, so the first refresh happens 25 seconds after
                // start, not immediately.
                delay(AUTO_SYNC_INTERVAL_MS)
                // Logging out sets the user to null, which ends the loop here even if the job was
                // not cancelled.
                val user = _currentUser.value ?: break
                // When offline or already syncing, the tick is dropped and the next try comes a
                // full interval later.
                if (networkMonitor.currentStatus().isOnline && !_isSyncing.value) {
                    if (user.role == "INTERCESSOR") {
                        if (!user.mustChangePassword) {
                            loadIntercessorPortalData()
                        }
                    } else {
                        syncRepository.synchronizeSilentlyIfOnline(
                            actorEmail = user.email,
                            actorRole = user.role,
                            portalPassword = inMemorySessionPassword
                        )
                    }
                }
            }
        }
    }

    fun logout() {
        autoSyncJob?.cancel()
        autoSyncJob = null
        inMemorySessionPassword = null
        _pendingRemoteReauth.value = null
        _remoteReauthError.value = null
        _isConfirmingRemoteReauth.value = false
        _prayerRequests.value = emptyList()
        _testimonies.value = emptyList()
        _isLoadingIntercessorData.value = false
        _professorLocation.value = null
        _missingLocationDialogVisible.value = false
        _locationError.value = null
        _isSlideActive.value = false
        _slideRemoteState.value = ProfessorSlideRemoteState()
        _isCheckingSlideState.value = false
        _isTogglingSlide.value = false
        _slideError.value = null
        // The user is captured before it is cleared below, so the launched coroutine still has its
        // email and role.
        val user = _currentUser.value
        if (user != null) {
            // Remote logout and the audit entry run after local state is already reset, so a slow
            // or failed call never holds up logout.
            viewModelScope.launch {
                syncRepository.logoutRemoteIfOnline(user.email)
                repository.logActivity(user.email, user.role, "LOGOUT", "Sessão de acesso encerrada (curso ativo mantido caso iniciado).")
            }
        }
        _currentUser.value = null
    }

    // Shows the locally stored location at once, then replaces it with the server copy.
    private fun refreshProfessorLocation(email: String) {
        // The trimmed, lowercased email is the single key for both the local store and the server
        // fetch.
        val cleanEmail = email.trim().lowercase()
        if (cleanEmail.isBlank()) return
        _professorLocation.value = locationStore.getForProfessor(cleanEmail)
        viewModelScope.launch {
            when (val result = syncRepository.fetchProfessorLocation(cleanEmail, inMemorySessionPassword)) {
                is ActionResult.Success -> {
                    // A successful reply with no location falls back to the stored copy again, and
                    // an error leaves the local value shown.
                    _professorLocation.value = result.data ?: locationStore.getForProfessor(cleanEmail)
                }
                is ActionResult.Error -> Unit
            }
        }
    }

    /**
     * Normalizes a reply. For activeModule 2, totalScreens 0, currentScreen 15 and a blank
     * indicator: total comes from totalScreensForModule(2), the screen is clamped into 1..total,
     * and the indicator is built by formatIndicator. For activeModule 5: module, total and screen
     * are 0, the indicator is empty and audio is "stopped".
     */
    private fun applyRemoteSlideStateDto(dto: SlideStateResponseDto?) {
        if (dto != null && dto.slideActive == true) {
            val rawMod = dto.activeModule
            val mod =
                rawMod.takeIf { it in 1..3 }
                    ?: 0
            val total =
                if (mod in 1..3) {
                    val reported = dto.totalScreens
                    if (reported > 0) {
                        reported
                    } else {
                        ProfessorSlideRemoteState.totalScreensForModule(mod)
                    }
                } else {
                    0
                }
            val cur =
                if (mod in 1..3 && total > 0) {
                    // coerceIn needs total >= 1, which the total > 0 guard ensures.
                    dto.currentScreen.coerceIn(1, total)
                } else {
                    0
                }
            val pres =
                if (mod in 1..3 && total > 0) {
                    dto.screenIndicator.takeIf { it.isNotBlank() } ?: ProfessorSlideRemoteState.formatIndicator(mod, cur)
                } else {
                    ""
                }
            val playback =
                if (mod in 1..3) {
                    // Lowercased first, so "PAUSED" is kept as "paused"; any value outside the
                    // three known states becomes "stopped".
                    val v = dto.audioState.lowercase()
                    if (v in setOf("playing", "paused", "stopped")) v else "stopped"
                } else {
                    "stopped"
                }
            _isSlideActive.value = true
            _slideRemoteState.value =
                ProfessorSlideRemoteState(
                    slideActive = true,
                    activeModule = mod,
                    currentScreen = cur,
                    totalScreens = total,
                    screenIndicator = pres,
                    audioState = playback,
                    fullscreenRequested = dto.fullscreenRequested,
                    controlSeq = dto.controlSeq,
                    isSendingCommand = false,
                )
        } else {
            // A null reply or slideActive that is not true resets everything to the inactive
            // default.
            _isSlideActive.value = false
            _slideRemoteState.value = ProfessorSlideRemoteState(slideActive = false)
        }
    }

    /**
     * Skips a blank email and does nothing while a check, a toggle or a control command is running;
     * a reply that comes back after a toggle or command started is dropped, so a poll cannot
     * overwrite a newer result.
     */
    fun refreshProfessorSlideState(email: String = _currentUser.value?.email.orEmpty(), reportError: Boolean = false) {
        val clean = email.trim().lowercase()
        if (clean.isBlank()) return
        if (_isTogglingSlide.value || _slideRemoteState.value.isSendingCommand || _isCheckingSlideState.value) return
        viewModelScope.launch {
            // Checked again because a toggle, command or check may have started between the launch
            // and the moment the coroutine runs.
            if (_isTogglingSlide.value || _slideRemoteState.value.isSendingCommand || _isCheckingSlideState.value) return@launch
            _isCheckingSlideState.value = true
            val actionsBefore = slideActionsStarted
            try {
                when (val res = syncRepository.fetchProfessorSlideState(clean, inMemorySessionPassword)) {
                    is ActionResult.Success -> {
                        if (slideActionsStarted == actionsBefore) applyRemoteSlideStateDto(res.data)
                        _slideError.value = null
                    }
                    is ActionResult.Error -> {
                        // With reportError false, a failed query is silent and also clears any
                        // earlier slide error.
                        if (reportError) {
                            _slideError.value =
                                "Não foi possível consultar o estado do SLIDE agora: ${res.message}."
                        } else {
                            _slideError.value = null
                        }
                    }
                }
            } finally {
                // Runs even on exception or cancellation, so the checking flag cannot stay stuck.
                _isCheckingSlideState.value = false
            }
        }
    }

    fun clearSlideError() {
        _slideError.value = null
    }

    /**
     * Only a PROFESSOR may toggle. A null target flips the current value, so with the slide
     * active, null requests false.
     */
    fun toggleProfessorSlide(targetActive: Boolean? = null) {
        val user = _currentUser.value ?: return
        if (user.role != "PROFESSOR") {
            postFeedback(true, "Acesso restrito: somente o Professor pode gerenciar o SLIDE oficial.")
            return
        }
        // Refuses to start while a refresh is in flight, so the refresh result cannot land after
        // the toggle result.
        if (_isTogglingSlide.value || _isCheckingSlideState.value) return

        val desiredActive =
            when (targetActive) {
                null -> !_isSlideActive.value
                else -> targetActive
            }

        // Captured before launch, so the request uses the session code current at the time of the
        // click.
        val activeSessionCode = (localServer.state.value).sessionCode
        viewModelScope.launch {
            _isTogglingSlide.value = true
            slideActionsStarted++
            _slideError.value = null
            try {
                val res =
                    syncRepository.toggleProfessorSlideState(
                        professorEmail = user.email,
                        active = desiredActive,
                        sessionCode = activeSessionCode,
                        professorSessionPassword = inMemorySessionPassword,
                    )
                when (res) {
                    is ActionResult.Success -> {
                        applyRemoteSlideStateDto(res.data)
                        _slideError.value = null
                        val act = if (res.data.slideActive) "SLIDE_ATIVADO" else "SLIDE_DESATIVADO"
                        repository.logActivity(user.email, user.role, act, res.message)
                        postFeedback(isError = false, res.message)
                    }
                    is ActionResult.Error -> {
                        // A failed activation marks the slide inactive locally. A failed
                        // deactivation calls refreshProfessorSlideState instead of assuming a
                        // state.
                        if (desiredActive) {
                            _isSlideActive.value = false
                            _slideRemoteState.value = ProfessorSlideRemoteState(slideActive = false)
                        } else {
                            _isTogglingSlide.value = false
                            refreshProfessorSlideState(user.email, false)
                        }
                        _slideError.value = res.message
                        // A reauth failure opens a pending reauth and clears the old reauth error
                        // instead of posting feedback; any other failure is shown as error
                        // feedback.
                        if (res.requiresReauth) {
                            _remoteReauthError.value = null
                            _pendingRemoteReauth.value =
                                PendingRemoteReauth(
                                    user.email,
                                    res.message,
                                    null,
                                    desiredActive,
                                )
                        } else {
                            postFeedback(isError = true, res.message)
                        }
                    }
                }
            } finally {
                _isTogglingSlide.value = false
            }
        }
    }

    /**
     * Shared path for all control commands: it checks role, busy flags and whether the slide is
     * active, then sends the command and applies the returned state.
     */
    private fun dispatchSlideControl(
        command: String,
        moduleId: Int? = null,
        screen: Int? = null,
        fullscreen: Boolean? = null,
    ) {
        val user = _currentUser.value ?: return
        if (user.role != "PROFESSOR") {
            postFeedback(true, "Acesso restrito: somente o Professor pode controlar o SLIDE oficial.")
            return
        }
        // A command already in flight or a toggle drops the new command instead of queuing it.
        if (_isTogglingSlide.value || _slideRemoteState.value.isSendingCommand) return
        if (!_isSlideActive.value) {
            _slideError.value =
                "Clique primeiro em ATIVAR SLIDE para habilitar os controles da apresentação."
            return
        }
        viewModelScope.launch {
            // Set before the network call; refreshProfessorSlideState skips while this flag is up.
            _slideRemoteState.value = _slideRemoteState.value.copy(isSendingCommand = true)
            slideActionsStarted++
            _slideError.value = null
            try {
                val res =
                    syncRepository.sendProfessorSlideControlCommand(
                        professorEmail = user.email,
                        command = command,
                        moduleId = moduleId,
                        screen = screen,
                        fullscreenRequested = fullscreen,
                        professorSessionPassword = inMemorySessionPassword,
                    )
                when (res) {
                    is ActionResult.Success -> {
                        // Applying the reply also resets isSendingCommand, because the new state
                        // object carries false.
                        applyRemoteSlideStateDto(res.data)
                        _slideError.value = null
                        // The activity log prefers the screen indicator and falls back to the
                        // server message when the indicator is blank.
                        val detail = res.data.screenIndicator.ifBlank { res.message }
                        repository.logActivity(
                            user.email,
                            user.role,
                            "SLIDE_CONTROLE",
                            "Cmd=$command; $detail",
                        )
                    }
                    is ActionResult.Error -> {
                        // Cleared on the current state so that the module and screen already shown
                        // are kept.
                        _slideRemoteState.value = _slideRemoteState.value.copy(isSendingCommand = false)
                        _slideError.value = res.message
                        if (res.requiresReauth) {
                            _remoteReauthError.value = null
                            _pendingRemoteReauth.value =
                                PendingRemoteReauth(
                                    user.email,
                                    res.message,
                                    null,
                                    null,
                                )
                        }
                    }
                }
            } finally {
                // Covers an exception or cancellation from the repository call, when neither
                // branch ran.
                if (_slideRemoteState.value.isSendingCommand) {
                    _slideRemoteState.value = _slideRemoteState.value.copy(isSendingCommand = false)
                }
            }
        }
    }

    fun selectSlideModule(moduleId: Int) {
        // Module ids outside 1..3 are ignored; selecting a module always starts at screen 1.
        if (moduleId !in 1..3) return
        dispatchSlideControl(command = "select_module", moduleId = moduleId, screen = 1)
    }

    fun navigateSlidePrevious() {
        val st = _slideRemoteState.value
        // Navigation needs an active slide with a module in 1..3; otherwise it only sets a hint in
        // the slide error.
        if (!st.slideActive || (st.activeModule !in 1..3)) {
            _slideError.value = "Selecione um módulo (Módulo 1, 2 ou 3) antes de navegar pelas telas."
            return
        }
        // Already on the first screen, so no command is sent.
        if (st.currentScreen <= 1) return
        dispatchSlideControl("prev_screen")
    }

    fun navigateSlideNext() {
        val st = _slideRemoteState.value
        if (!st.slideActive || (st.activeModule !in 1..3)) {
            _slideError.value = "Selecione um módulo (Módulo 1, 2 ou 3) antes de navegar pelas telas."
            return
        }
        // A total of 0 means the count is unknown, so next is still sent; at total 10 and screen
        // 10 nothing is sent.
        if (st.totalScreens > 0 && st.currentScreen >= st.totalScreens) return
        dispatchSlideControl("next_screen")
    }

    /**
     * Play and fullscreen rely only on the checks in dispatchSlideControl, with no module or
     * screen checks of their own.
     */
    fun toggleSlidePlayback() {
        dispatchSlideControl("toggle_play")
    }

    fun triggerSlideFullscreen() {
        dispatchSlideControl("fullscreen")
    }

    /**
     * Consulta o CEP online e entrega o resultado (ou a mensagem de erro) via callback
     */
    fun lookupCepForProfessor(
        cepInput: String,
        onError: (String) -> Unit = {},
        onResult: (com.example.data.remote.ViaCepResponse) -> Unit
    ) {
        val cep = com.example.core.util.BrazilianValidators.digitsOnly(cepInput)
        // The check runs on the digits only, so "01310-100" becomes "01310100" and passes. Any
        // other length fails at once, with no coroutine started.
        if (cep.length != 8) {
            onError("Digite um CEP válido com 8 dígitos.")
            return
        }
        
        // Any earlier location error is cleared before a new lookup starts.
        _locationError.value = null
        // The lookup runs in viewModelScope, so it is cancelled when the ViewModel is cleared, and
        // neither callback then runs.
        viewModelScope.launch {
            val result = syncRepository.lookupCepOnline(cep)
            when (result) {
                is com.example.data.repository.ActionResult.Success -> onResult(result.data)
                is com.example.data.repository.ActionResult.Error -> onError(result.message)
            }
        }
    }

    /**
     * Fecha o diálogo de localização ausente
     */
    fun dismissMissingLocationDialog() {
        // Only hides the dialog.
        _missingLocationDialogVisible.value = false
    }

    /**
     * Limpa a mensagem de erro de localização
     */
    fun clearLocationError() {
        // Only resets the error.
        _locationError.value = null
    }

    // ===================================
    // PROFESSOR CONFIG ACTIONS
    // ===================================

    fun saveProfessorLocation(
        cep: String,
        street: String,
        number: String,
        neighborhood: String,
        city: String,
        stateUf: String,
        radiusMetersInput: String,
        onSaved: () -> Unit
    ) {
        // Returns silently, with no feedback, when no user is set; only a logged-in professor gets
        // past the next check.
        val user = _currentUser.value ?: return
        if (user.role != "PROFESSOR") {
            postFeedback(true, "Somente o Professor pode cadastrar a localização das aulas.")
            return
        }
        // Ignores the call while a save is underway; the flag is raised inside the launched
        // coroutine and always lowered in its finally block.
        if (_isSavingLocation.value) return

        val cleanStreet = street.trim()
        val cleanNumber = number.trim()
        val cleanNeighborhood = neighborhood.trim()
        val cleanCity = city.trim()
        val cleanUf = stateUf.trim().uppercase()
        val cleanCep = BrazilianValidators.formatCep(cep)

        // Endereço detalhado (rua + número) leva à validação por raio a partir das coordenadas.
        // Caso contrário, vale cidade+UF, com raio padrão de 50 m se nenhum for informado.
        val hasDetailedAddress = cleanStreet.isNotBlank() && cleanNumber.isNotBlank()

        // A blank input with no street and number gives 50. A blank input with a detailed address
        // parses "" to null, giving -1. Input such as "abc" also gives -1. Either -1 case is
        // rejected by the range check below.
        val radiusMeters = when {
            radiusMetersInput.isBlank() && !hasDetailedAddress -> 50
            else -> radiusMetersInput.trim().toIntOrNull() ?: -1
        }

        // This check runs before the radius check, so an invalid city or UF is reported first. The
        // UF was already trimmed and uppercased before this point.
        if (cleanCity.isBlank() || !BrazilianValidators.isValidUf(cleanUf)) {
            _locationError.value =
                "Informe uma Cidade válida e a UF correspondente (2 letras) para liberar o curso e a prova."
            return
        }
        if (radiusMeters !in 1..50_000) {
            _locationError.value = "Informe um raio válido em metros (entre 1 m e 50.000 m)."
            return
        }

        // Validação CIDADE + UF contra o diretório de cidades.
        when (val synced = BrazilianCityDirectory.validateCityUfPair(cleanCity, cleanUf)) {
            is CityUfValidation.Mismatch -> {
                _locationError.value =
                    "Divergência entre Cidade e UF: '${synced.city}' pertence a " +
                        "${synced.expectedUfs.joinToString("/")}, e não a ${synced.providedUf}."
                return
            }
            else -> Unit
        }

        // Modo de validação: raio GPS com endereço detalhado, senão cidade + UF.
        val mode = if (hasDetailedAddress) {
            "RAIO_GPS"
        } else {
            "CIDADE_UF"
        }

        viewModelScope.launch {
            _isSavingLocation.value = true
            _locationError.value = null
            try {
                // Garante o catálogo do IBGE carregado e revalida o par cidade/UF.
                BrazilianCityDirectory.ensureIbgeLoadedAsync(app)
                // Repeats the earlier pair check after the catalog load completes. The first check
                // only saw whatever directory data was loaded at call time.
                val recheck = BrazilianCityDirectory.validateCityUfPair(cleanCity, cleanUf)
                if (recheck is CityUfValidation.Mismatch) {
                    _locationError.value =
                        "Divergência entre Cidade e UF: '${recheck.city}' pertence a " +
                            "${recheck.expectedUfs.joinToString("/")}, e não a ${recheck.providedUf}."
                    return@launch
                }

                // Geocoding: tenta converter o endereço em latitude/longitude.
                val coordinates = if (networkMonitor.currentStatus().isOnline) {
                    // Geocoding is attempted only while online; offline the result is null without
                    // any attempt.
                    GeoLocationHelper.geocodeAddress(
                        app, cleanCep, cleanStreet, cleanNumber, cleanNeighborhood, cleanCity, cleanUf
                    )
                } else null

                // Coordenadas geocodificadas são obrigatórias para a validação por raio
                // realmente funcionar; se a geocodificação falhar estando online, rejeitamos
                // com mensagem clara para o professor corrigir o endereço.
                if (coordinates == null && hasDetailedAddress && networkMonitor.currentStatus().isOnline) {
                    _locationError.value =
                        "Não foi possível obter as coordenadas geográficas do endereço informado. " +
                        "Confira os dados ou salve apenas por Cidade e UF."
                    return@launch
                }

                // The session code comes from the running local server, else from the stored
                // course config, else an empty string. An empty code is logged as "turma".
                val running = localServer.state.value.isRunning
                val activeCode = if (running) {
                    localServer.state.value.sessionCode
                } else {
                    repository.getCourseConfig().activeCourseSessionCode ?: ""
                }

                // The email is trimmed and lowercased. A missing coordinate pair becomes 0.0 for
                // both latitude and longitude.
                val config = ProfessorLocationConfig(
                    professorEmail = user.email.trim().lowercase(),
                    cep = cleanCep,
                    street = cleanStreet,
                    number = cleanNumber,
                    neighborhood = cleanNeighborhood,
                    city = cleanCity,
                    stateUf = cleanUf,
                    latitude = coordinates?.first ?: 0.0,
                    longitude = coordinates?.second ?: 0.0,
                    radiusMeters = radiusMeters,
                    updatedAt = System.currentTimeMillis(),
                    validationMode = mode
                )

                // On error, the message goes both to the location error field and to the feedback
                // channel. On success, the config returned by the repository, not the local one,
                // becomes the current location.
                when (val result = syncRepository.saveProfessorLocation(config, inMemorySessionPassword, activeCode)) {
                    is ActionResult.Error -> {
                        _locationError.value = result.message
                        postFeedback(true, result.message)
                    }
                    is ActionResult.Success -> {
                        _professorLocation.value = result.data
                        _missingLocationDialogVisible.value = false
                        _locationError.value = null
                        // Se o curso já está aberto, atualiza o servidor local
                        if (localServer.state.value.isRunning) {
                            localServer.updateLocationConfig(result.data)
                        }
                        repository.logActivity(user.email, user.role, "SALVAR_LOCALIZACAO", "Localização salva (${activeCode.ifBlank { "turma" }}): ${result.data.formattedSummary()}")
                        postFeedback(false, result.message)
                        onSaved()
                    }
                }
            } finally {
                // Runs on every exit, including the early returns and any exception, so the saving
                // flag never stays raised.
                _isSavingLocation.value = false
            }
        }
    }

    /**
     * Does nothing while a confirmation is in flight, so the pending request and its error are not
     * cleared mid-confirmation.
     */
    fun dismissRemoteReauth() {
        if (_isConfirmingRemoteReauth.value) return
        _pendingRemoteReauth.value = null
        _remoteReauthError.value = null
    }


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
                                active = true,
                                sessionCode = state.sessionCode,
                                professorEmail = pending.email,
                                publicUrl = publicUrl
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

    fun loadIntercessorPortalData(showErrorFeedback: Boolean = false) {
        val user = _currentUser.value ?: return
        // Role must match the exact string, and users who still must change their password get no
        // portal data.
        if (user.role != "INTERCESSOR" || user.mustChangePassword) return
        if (_isLoadingIntercessorData.value) return
        viewModelScope.launch {
            _isLoadingIntercessorData.value = true
            try {
                // The two fetches run one after the other, and testimonies are still fetched when
                // the prayer fetch fails.
                val prayersRes = syncRepository.fetchPrayerRequestsPage(user.email, inMemorySessionPassword)
                val testimoniesRes = syncRepository.fetchTestimoniesPage(user.email, inMemorySessionPassword)

                // The first error encountered is the one reported
                var loadError: String? = null
                when (prayersRes) {
                    is ActionResult.Success -> {
                        _prayerRequests.value = prayersRes.data.items
                        // A fixed message is replaced only when the page carries one, so a null
                        // keeps the earlier message.
                        prayersRes.data.fixedMessage?.let { _fixedPrayerMessage.value = it }
                    }
                    is ActionResult.Error -> loadError = prayersRes.message
                }
                when (testimoniesRes) {
                    is ActionResult.Success -> {
                        _testimonies.value = testimoniesRes.data.items
                        testimoniesRes.data.fixedMessage?.let { _fixedTestimonyMessage.value = it }
                    }
                    is ActionResult.Error -> loadError = loadError ?: testimoniesRes.message
                }
                if (showErrorFeedback && loadError != null) {
                    postFeedback(true, loadError)
                }
            } finally {
                // Runs on error or cancellation too, so a failed load never leaves the flag stuck
                // at true.
                _isLoadingIntercessorData.value = false
            }
        }
    }

    fun openIntercessorWebPage(context: Context, targetPage: String) {
        val user = _currentUser.value ?: return
        if (user.role != "INTERCESSOR" || user.mustChangePassword) return
        viewModelScope.launch {
            when (val result = syncRepository.createIntercessorWebHandoffUrl(user.email, targetPage, inMemorySessionPassword)) {
                is ActionResult.Success -> {
                    // runCatching turns a failure to start the activity, such as having no app for
                    // the URL, into user feedback instead of a crash.
                    val opened = runCatching {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(result.data)).apply {
                            // Needed because the given context need not be an Activity, and
                            // starting an activity from a non-Activity context requires a new
                            // task.
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        })
                    }.isSuccess
                    if (!opened) {
                        postFeedback(true, "Não foi possível abrir o navegador para ${result.data}")
                    }
                }
                is ActionResult.Error -> postFeedback(true, result.message)
            }
        }
    }

    fun selectActivationMode(mode: CourseActivationMode) {
        _selectedActivationMode.value = mode
        // The mode is stored every time, but a sync is attempted only for the public mode while
        // the server is running.
        if (mode == CourseActivationMode.PUBLIC_4G_5G && localServer.state.value.isRunning) {
            // Already published: nothing to sync
            if (_isWebPortalEnabled.value && !_publicSessionUrl.value.isNullOrBlank()) {
                return
            }
            retryPublicCourseSessionSync()
        }
    }

    fun retryPublicCourseSessionSync() {
        val user = _currentUser.value ?: return
        if (user.role != "PROFESSOR") return
        val activeSrv = localServer.state.value
        // With no running server there is no session to sync, so the course is activated in public
        // mode instead.
        if (!activeSrv.isRunning) {
            activateCourse(CourseActivationMode.PUBLIC_4G_5G)
            return
        }
        viewModelScope.launch {
            val (ok, errMsg, needsReauth) = syncActiveCourseSessionToServer(
                sessionCode = activeSrv.sessionCode,
                professorEmail = user.email,
                accessToken = activeSrv.accessToken,
                promptReauthOnFailure = true
            )
            // Checked in order: success wins, then a reauth prompt, then the error; if none holds,
            // no feedback is posted.
            when {
                ok -> postFeedback(false, "Link público 4G/5G sincronizado e liberado em https://church.example/portal/!")
                needsReauth -> postFeedback(
                    false,
                    "Confirme sua senha para sincronizar o link público 4G/5G no servidor."
                )
                errMsg != null -> postFeedback(true, errMsg)
            }
        }
    }

    // Registers the active course session on the server and publishes the public portal state.
    // Returns (success, error message, whether re-authentication is required).
    private suspend fun syncActiveCourseSessionToServer(
        sessionCode: String,
        professorEmail: String,
        accessToken: String?,
        promptReauthOnFailure: Boolean
    ): Triple<Boolean, String?, Boolean> {
        // The offline exit runs before the syncing flag is raised, so it needs no finally block
        // and leaves that flag untouched.
        if (!networkMonitor.currentStatus().isOnline) {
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

    /**
     * Activates the course: checks the user's role and network, then starts the
     * local server, saves the session and reports the outcome to the user.
     */
    fun activateCourse(preferredMode: CourseActivationMode?) {
        // With no signed-in user the call returns without any feedback.
        val user = _currentUser.value ?: return
        if (user.role != "PROFESSOR") {
            postFeedback(true, "Permissão negada: somente o Professor pode ativar cursos.")
            return
        }

        val initialNet = networkMonitor.currentStatus()
        // Wi-Fi mode needs both a Wi-Fi connection and a non-blank local IPv4, because students
        // reach the local server through that address.
        if (preferredMode == CourseActivationMode.WIFI_LOCAL) {
            if (initialNet.connectionKind != ConnectionKind.WIFI) {
                postFeedback(
                    true,
                    "Rede Wi-Fi local indisponível no aparelho. Conecte-se a um roteador Wi-Fi ou toque em ATIVAR CURSO VIA 4G/5G."
                )
                return
            }
            if (initialNet.localIpv4.isNullOrBlank()) {
                postFeedback(
                    true,
                    "Rede Wi-Fi local indisponível no aparelho. Conecte-se a um roteador Wi-Fi ou toque em ATIVAR CURSO VIA 4G/5G."
                )
                return
            }
        }

        // The 4G/5G mode only checks that the device is online; the connection kind is not
        // checked.
        if (preferredMode == CourseActivationMode.PUBLIC_4G_5G && !initialNet.isOnline) {
            postFeedback(
                true,
                "Sem conexão com a internet para ativar o curso via 4G/5G. Ative seus dados móveis ou Wi-Fi e tente novamente."
            )
            return
        }

        // A null argument keeps the previously selected mode, which is then used when resolving
        // effectiveMode.
        if (preferredMode != null) {
            _selectedActivationMode.value = preferredMode
        }
        viewModelScope.launch {
            _missingLocationDialogVisible.value = false
            val savedLocation = locationStore.getForProfessor(user.email)
            _professorLocation.value = savedLocation
            val currentCfg = repository.getCourseConfig()

            // The same fixed code is forced on every activation, so the class code stays unchanged
            // across restarts.
            val sessionCode = "ICBM-8161"
            // The running session's token is reused only if the course is already active and the server is up
            val canKeepToken = currentCfg.courseActive && localServer.state.value.isRunning
            val reuseToken = if (canKeepToken) localServer.securityStore.getActiveAccessToken() else null
            val newlyAssignedSessionCode = localServer.start(
                user.email,
                sessionCode = sessionCode,
                accessToken = reuseToken,
                professorLocation = savedLocation
            )
            val activeSessionCode = newlyAssignedSessionCode
            // The token is read after start, so it is the one the server is actually using,
            // whether reused or new.
            val activeAccessToken = localServer.state.value.accessToken
            // Network status is read again because it may have changed while the server started.
            val net = networkMonitor.currentStatus()

            // Resolution order is the argument, then the stored mode, then the network. For
            // example, with a null argument, no stored mode and Wi-Fi with an IPv4, the result is
            // WIFI_LOCAL; on mobile data or with no IPv4, it is PUBLIC_4G_5G.
            val effectiveMode = preferredMode
                ?: _selectedActivationMode.value
                ?: if (net.connectionKind == ConnectionKind.WIFI && net.localIpv4 != null) {
                    CourseActivationMode.WIFI_LOCAL
                } else {
                    CourseActivationMode.PUBLIC_4G_5G
                }
            _selectedActivationMode.value = effectiveMode

            if (!canKeepToken || !_isWebPortalEnabled.value) {
                _publicSessionUrl.value = null
                _isWebPortalEnabled.value = false
            }

            CourseForegroundService.start(app, activeSessionCode)

            // The URL saved here is whatever remains after the reset above, so it is often null at
            // this point.
            repository.saveCourseSessionState(
                active = true,
                sessionCode = activeSessionCode,
                professorEmail = user.email,
                publicUrl = _publicSessionUrl.value.orEmpty()
            )
            val activationMsg = "Curso ativado em modo " + (
                if (effectiveMode == CourseActivationMode.PUBLIC_4G_5G) "4G/5G (HTTPS)" else "Wi-Fi Local"
                ) + " (Turma $activeSessionCode)."
            repository.logActivity(
                user.email,
                user.role,
                "ATIVAR_CURSO",
                activationMsg
            )

            // Offline, the remote sync is skipped and the result is reported as not active, with
            // no error and no re-authentication needed.
            val loginSyncResult = if (!net.isOnline) {
                _isWebPortalEnabled.value = false
                _publicSessionUrl.value = null
                _publicSessionSyncError.value =
                    "Sem conexão com a internet. Conecte-se via Wi-Fi ou 4G/5G para liberar o link público."
                Triple(false, null, false)
            } else {
                syncActiveCourseSessionToServer(
                    sessionCode = activeSessionCode,
                    professorEmail = user.email,
                    accessToken = activeAccessToken,
                    promptReauthOnFailure = true
                )
            }

            val (remoteActive, remoteError, needsReauth) = loginSyncResult
            // A successful sync that leaves a non-blank public URL switches the mode to 4G/5G,
            // even if Wi-Fi was chosen.
            if (remoteActive && !_publicSessionUrl.value.isNullOrBlank()) {
                _selectedActivationMode.value = CourseActivationMode.PUBLIC_4G_5G
            }
            // Branch order sets priority: re-authentication, then a sync error, then public
            // success, then Wi-Fi (online or offline), then generic success, then offline.
            val feedbackMsg = when {
                needsReauth -> {
                    "Curso iniciado. Confirme sua senha para liberar o link público HTTPS (Wi-Fi e 4G/5G) no servidor portal-aulas.example."
                }
                remoteError != null -> {
                    remoteError.let { err ->
                        if (effectiveMode == CourseActivationMode.PUBLIC_4G_5G) {
                            "Não foi possível liberar o link público 4G/5G: $err"
                        } else {
                            "Curso ativado no Wi-Fi local, mas a sincronização do link público online falhou: $err"
                        }
                    }
                }
                effectiveMode == CourseActivationMode.PUBLIC_4G_5G && remoteActive -> {
                    "Curso ativado via 4G/5G! QR Code e link público HTTPS prontos para alunos em Wi-Fi ou 4G/5G, salvando direto no MySQL."
                }
                net.connectionKind == ConnectionKind.WIFI && net.localIpv4 != null -> {
                    if (remoteActive) {
                        "Curso ativado via Wi-Fi! QR Code e link público HTTPS liberados para alunos em Wi-Fi ou 4G/5G, salvando direto no MySQL."
                    } else {
                        // The offline Wi-Fi message builds the local link from the IPv4, the
                        // server port, the class code and the token.
                        val portInfo = localServer.state.value.port
                        "Curso ativado via Wi-Fi local offline (http://${net.localIpv4}:$portInfo/?turma=$activeSessionCode&token=$activeAccessToken). Os cadastros serão sincronizados com o MySQL assim que houver internet."
                    }
                }
                remoteActive -> "Curso ativado! QR Code e link público HTTPS prontos para alunos em Wi-Fi ou 4G/5G, salvando direto no MySQL."
                else -> {
                    "Curso ativado em modo offline local. Conecte-se à internet para liberar o link público para qualquer rede."
                }
            }
            // Feedback is marked as an error only when the sync failed and no re-authentication is
            // pending. A password prompt and every success path are reported as non-errors.
            postFeedback(!needsReauth && remoteError != null, feedbackMsg)
        }
    }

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
                    sessionCode = publicSessionCode,
                    accessToken = existingAccessToken,
                    professorLocation = professorLocation
                )
                // The state is read again after start, so remote registration receives the token
                // the server actually holds. This matters when existingAccessToken was null.
                val serverStateAfterStart = localServer.state.value
                CourseForegroundService.start(app, sessionCode)
                repository.saveCourseSessionState(true, sessionCode, user.email, _publicSessionUrl.value.orEmpty())

                when (val result = syncRepository.registerRemoteCourseSessionResult(
                    sessionCode = sessionCode,
                    professorEmail = user.email,
                    isOpen = true,
                    accessToken = serverStateAfterStart.accessToken,
                    updateLocalState = true,
                    password = inMemorySessionPassword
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
                                reasonMessage = result.message,
                                pendingWebPortalCallback = onConfirmed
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
                    currentCode = previousSessionCode,
                    email = professorEmail,
                    role = professorRole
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

    /** Encerramento da turma: matrícula permanece ativa; alunos continuam com acesso ao portal. */
    private suspend fun finishCourseStop(currentCode: String, email: String, role: String) {
        val cfgCode = repository.getCourseConfig().activeCourseSessionCode.orEmpty()
        // A blank caller code falls back to the configured one, which is itself empty when unset.
        val displayCode = currentCode.ifBlank { cfgCode }
        val finalSaveCode = displayCode.ifBlank { "ICBM-8161" }
        repository.saveCourseSessionState(active = false, sessionCode = "ICBM-8161", professorEmail = email, publicUrl = "")
        syncRepository.registerRemoteCourseSessionResult(
            sessionCode = finalSaveCode,
            professorEmail = email,
            isOpen = false,
            updateLocalState = false,
            password = inMemorySessionPassword
        )
        syncRepository.synchronizeSilentlyIfOnline(email, role, inMemorySessionPassword)
        repository.logActivity(
            email, role, "ENCERRAR_CURSO",
            "Novos cadastros e transmissão encerrados para a turma $finalSaveCode; alunos matriculados permanecem com acesso ao portal."
        )
    }

    fun synchronizeData() {
        val user = _currentUser.value ?: return
        // This flag is set below and cleared in finally, so a second sync cannot start while one
        // is running.
        if (_isSyncing.value) return
        val nowMs = System.currentTimeMillis()
        // Ignore repeated taps on the sync button within 1.5 seconds
        if (nowMs - lastManualSyncClickMs < 1500L) return
        // Only accepted taps update the timestamp. For example, with a tap accepted at 10000 ms, a
        // tap at 11200 is ignored (1200 < 1500), and a tap at 11600 is accepted.
        lastManualSyncClickMs = nowMs
        _isSyncing.value = true
        viewModelScope.launch {
            try {
                when (val res = syncRepository.synchronizeAll(user, inMemorySessionPassword)) {
                    is ActionResult.Success -> postFeedback(false, res.message)
                    is ActionResult.Error -> {
                        // Re-auth errors skip postFeedback and go to the pending state that the UI
                        // watches.
                        if (res.requiresReauth) {
                            _remoteReauthError.value = null
                            _pendingRemoteReauth.value =
                                PendingRemoteReauth(user.email, res.message, null)
                        } else {
                            postFeedback(true, res.message)
                        }
                    }
                }
            } finally {
                // Runs even if synchronizeAll throws or the coroutine is cancelled, so the sync
                // button never stays locked.
                _isSyncing.value = false
            }
        }
    }

    fun lookupCep(cepInput: String, onResult: (ViaCepResponse) -> Unit) {
        // Formatting is stripped first, so input with separators but eight digits still passes,
        // and anything else is rejected before any network call.
        val digits = BrazilianValidators.digitsOnly(cepInput)
        if (digits.length != 8) {
            postFeedback(true, "Digite um CEP v\u00e1lido com 8 d\u00edgitos.")
            return
        }
        viewModelScope.launch {
            when (val res = syncRepository.lookupCepOnline(digits)) {
                is ActionResult.Success -> {
                    // The address callback fires only on success and before the success message.
                    // The error path never calls it.
                    onResult(res.data)
                    postFeedback(false, res.message)
                }
                is ActionResult.Error -> postFeedback(true, res.message)
            }
        }
    }

    /**
     * Returns the path string produced by the helper for the normalised copy of the picked image.
     */
    fun copyUriToInternalPhoto(context: Context, uri: Uri): String =
        PhotoOrientationHelper.saveNormalizedFromUri(context, uri)

    fun normalizeCameraPhoto(context: Context, rawFilePath: String): String =
        PhotoOrientationHelper.normalizeAndPersistFile(context, rawFilePath)

    fun registerStudent(
        input: StudentRegistrationInput,
        onSuccess: (StudentEntity) -> Unit,
        onError: (String, Map<String, String>) -> Unit = { _, _ -> }
    ) {
        // With no user set, neither onSuccess nor onError is called.
        val user = _currentUser.value ?: return
        viewModelScope.launch {
            when (val res = repository.registerStudent(user.email, user.role, input, false)) {
                is ActionResult.Success -> {
                    postFeedback(false, res.message)
                    // The silent sync is called before onSuccess, and here it is given only the
                    // email and role.
                    syncRepository.synchronizeSilentlyIfOnline(user.email, user.role)
                    onSuccess(res.data)
                }
                is ActionResult.Error -> {
                    postFeedback(true, res.message)
                    // The field error map is passed on with the message, so a form can mark each
                    // invalid field.
                    onError(res.message, res.fieldErrors)
                }
            }
        }
    }

    fun updateStudentByAdmin(student: StudentEntity, onDone: () -> Unit = {}) {
        val user = _currentUser.value ?: return
        viewModelScope.launch {
            when (val res = repository.updateStudentByAdmin(user, student)) {
                is ActionResult.Success -> {
                    postFeedback(false, res.message)
                    syncRepository.synchronizeSilentlyIfOnline(
                        user.email,
                        user.role,
                        inMemorySessionPassword
                    )
                    // onDone runs only on success, after the silent sync call.
                    onDone()
                }
                is ActionResult.Error -> postFeedback(true, res.message)
            }
        }
    }

    /**
     * There is no callback here, so the caller learns the outcome only through feedback.
     */
    fun deleteStudentByAdmin(student: StudentEntity) {
        val user = _currentUser.value ?: return
        viewModelScope.launch {
            when (val res = repository.deleteStudentByAdmin(user, student)) {
                is ActionResult.Success -> {
                    postFeedback(false, res.message)
                    syncRepository.synchronizeSilentlyIfOnline(
                        user.email,
                        user.role,
                        inMemorySessionPassword
                    )
                }
                is ActionResult.Error -> postFeedback(true, res.message)
            }
        }
    }

    /**
     * Writes the block flag locally, revokes the student's unlocked server sessions when blocking,
     * then pushes the change to the portal only if online.
     */
    fun setStudentBlocked(studentId: Long, block: Boolean) {
        val user = _currentUser.value ?: return
        viewModelScope.launch {
            val localResult = repository.setStudentBlocked(user, studentId, block)
            // Any non-Success result ends the coroutine, but only an Error shows feedback; other
            // variants end silently.
            if (localResult !is ActionResult.Success) {
                if (localResult is ActionResult.Error) postFeedback(true, localResult.message)
                return@launch
            }
            // The cast requires the Success data of this call to be a StudentEntity; any other
            // type throws ClassCastException here.
            val student = localResult.data as StudentEntity
            // Revocation comes before the network check, so a block cuts sessions even offline;
            // unblocking never touches the server.
            if (block) {
                localServer.revokeUnlockedSessionsForStudent(student.studentCode)
            }
            // When offline the local change stands and non-error feedback says it will be sent on
            // reconnect; no remote call is made.
            val isOnline = networkMonitor.currentStatus().isOnline
            if (!isOnline) {
                postFeedback(
                    false,
                    "${localResult.message} (Salvo offline; será enviado ao Portal ao reconectar)."
                )
                return@launch
            }
            // On success the remote message wins unless blank; for example an empty remote message
            // shows the local one.
            when (val remoteResult = syncRepository.setStudentBlockedRemote(
                email = user.email,
                student = student,
                blocked = block,
                portalPassword = inMemorySessionPassword
            )) {
                is ActionResult.Success -> postFeedback(false, remoteResult.message.ifBlank { localResult.message })
                is ActionResult.Error -> {
                    // Feedback stays non-error even when the remote call fails, because the local
                    // write already succeeded.
                    if (remoteResult.requiresReauth) {
                        _remoteReauthError.value = null
                        _pendingRemoteReauth.value = PendingRemoteReauth(
                            email = user.email,
                            reasonMessage = remoteResult.message
                        )
                    }
                    postFeedback(false, "${localResult.message} (Sincronização remota pendente: ${remoteResult.message})")
                }
            }
        }
    }

    fun setModuleAccess(studentId: Long, moduleNum: Int, unlocked: Boolean) {
        val user = _currentUser.value ?: return
        viewModelScope.launch {
            // Only a successful local change triggers the silent sync; an Error is shown and
            // nothing is sent.
            val result = repository.setModuleAccess(user, studentId, moduleNum, unlocked)
            if (result is ActionResult.Success) {
                postFeedback(false, result.message)
                syncRepository.synchronizeSilentlyIfOnline(user.email, user.role, portalPassword = inMemorySessionPassword)
            } else if (result is ActionResult.Error) {
                postFeedback(true, result.message)
            }
        }
    }

    fun startModuleForStudent(studentId: Long, moduleNum: Int) {
        viewModelScope.launch {
            // Needs no signed-in user, and a success gives no feedback; only errors are reported.
            val result = repository.startModuleForStudent(studentId, moduleNum)
            if (result is ActionResult.Error) postFeedback(true, result.message)
        }
    }

    fun completeModuleForStudent(studentId: Long, moduleNum: Int) {
        // Read before launch without an early return, so a null user still completes the module
        // locally and only the sync is skipped.
        val user = _currentUser.value
        viewModelScope.launch {
            val result = repository.completeModuleForStudent(studentId, moduleNum)
            if (result is ActionResult.Success) {
                postFeedback(false, result.message)
                if (user != null) {
                    syncRepository.synchronizeSilentlyIfOnline(user.email, user.role, portalPassword = inMemorySessionPassword)
                }
            } else if (result is ActionResult.Error) {
                postFeedback(true, result.message)
            }
        }
    }

    fun registerModuleAttendanceByProfessor(studentId: Long, moduleNum: Int) {
        val user = _currentUser.value ?: return
        viewModelScope.launch {
            val localResult = repository.registerModuleAttendanceByProfessor(user, studentId, moduleNum)
            if (localResult !is ActionResult.Success) {
                if (localResult is ActionResult.Error) postFeedback(true, localResult.message)
                return@launch
            }

            val updatedStudent = localResult.data as StudentEntity
            // Module numbers 1 and 2 map to their own fields; any other number, such as 3 or 0,
            // reads module3CompletedAt, and a null timestamp falls back to updatedAt.
            val completedAt = when (moduleNum) {
                1 -> updatedStudent.module1CompletedAt
                2 -> updatedStudent.module2CompletedAt
                else -> updatedStudent.module3CompletedAt
            } ?: updatedStudent.updatedAt

            val isOnline = networkMonitor.currentStatus().isOnline
            if (!isOnline) {
                postFeedback(
                    false,
                    "${localResult.message} (Salvo offline; será enviado ao reconectar)."
                )
                return@launch
            }

            when (val remoteResult = syncRepository.registerStudentModuleCompletionRemote(
                email = user.email,
                student = updatedStudent,
                moduleNumber = moduleNum,
                completedAt = completedAt,
                portalPassword = inMemorySessionPassword
            )) {
                is ActionResult.Success -> postFeedback(false, localResult.message)
                is ActionResult.Error -> {
                    if (remoteResult.requiresReauth) {
                        _remoteReauthError.value = null
                        _pendingRemoteReauth.value = PendingRemoteReauth(
                            email = user.email,
                            reasonMessage = remoteResult.message
                        )
                    }
                    postFeedback(false, "${localResult.message} (Pendente de envio ao portal: ${remoteResult.message})")
                }
            }
            // Runs after both remote outcomes but never when offline, since that branch returned
            // earlier.
            syncRepository.synchronizeSilentlyIfOnline(user.email, user.role, portalPassword = inMemorySessionPassword)
        }
    }

    fun releaseModuleByProfessor(moduleId: Int) {
        // Release is the true case of toggleModuleRelease.
        toggleModuleRelease(moduleId, true)
    }

/**
 * Does nothing when no user is signed in. The release is saved locally and marked pending before
 * any network check, so the change persists while offline or after a failed remote call.
 */
fun toggleModuleRelease(moduleId: Int, released: Boolean) {
        val user = _currentUser.value ?: return
        viewModelScope.launch {
            val result = repository.setModuleReleaseByProfessor(user, moduleId, released)
            if (result is ActionResult.Success) {
                // The releasedAt value from the local save is sent as clientTimestamp, so the
                // remote side gets the time of the local change.
                val timestamp = result.data.releasedAt
                syncRepository.markModuleReleasePending(moduleId)
                val networkStatus = networkMonitor.currentStatus()
                val isOnline = networkStatus.isOnline
                if (isOnline) {
                    // moduleId is passed as courseId, and the password fallback may be null when
                    // no session password is held.
                    val remote = syncRepository.toggleModuleReleaseRemote(
                        professorEmail = user.email,
                        courseId = moduleId,
                        desiredState = released,
                        clientTimestamp = timestamp,
                        passwordTextFallback = inMemorySessionPassword
                    )
                    // Any non-Success result is cast to Error, which treats ActionResult as having
                    // only these two outcomes.
                    if (remote !is ActionResult.Success) {
                        val remoteError = remote as ActionResult.Error
                        if (remoteError.requiresReauth) {
                            _remoteReauthError.value = null
                            _pendingRemoteReauth.value = PendingRemoteReauth(
                                email = user.email,
                                reasonMessage = remoteError.message
                            )
                        }
                        // Shown as a non-error notice because the local change succeeded; the
                        // remote reason is appended and a silent sync is still attempted.
                        postFeedback(false, "${result.message} (Pendente de envio remoto: ${remoteError.message})")
                        syncRepository.synchronizeSilentlyIfOnline(user.email, user.role, inMemorySessionPassword)
                        return@launch
                    }
                } else {
                    // No silent sync runs offline; the pending mark set earlier keeps the change
                    // queued.
                    postFeedback(false, "${result.message} (Salvo offline; será enviado ao reconectar).")
                    return@launch
                }
                postFeedback(false, result.message)
                syncRepository.synchronizeSilentlyIfOnline(user.email, user.role, inMemorySessionPassword)
            } else {
                postFeedback(true, (result as ActionResult.Error).message)
            }
        }
    }

    /**
     * onDone runs only after a local success, following the silent sync call.
     */
    fun applyExamSimultaneously(onDone: () -> Unit = {}) {
        val user = _currentUser.value ?: return
        viewModelScope.launch {
            val result = repository.applyExamSimultaneously(user)
            if (result is ActionResult.Success) {
                postFeedback(false, result.message)
                syncRepository.synchronizeSilentlyIfOnline(user.email, user.role, inMemorySessionPassword)
                onDone()
            } else {
                postFeedback(true, (result as ActionResult.Error).message)
            }
        }
    }


    /**
     * Success or failure depends on the local result alone; remote delivery is left to the silent
     * sync.
     */
    fun authorizeFinalExam(studentId: Long) {
        val user = _currentUser.value ?: return
        viewModelScope.launch {
            val result = repository.authorizeFinalExam(user, studentId)
            if (result is ActionResult.Success) {
                postFeedback(false, result.message)
                syncRepository.synchronizeSilentlyIfOnline(user.email, user.role, inMemorySessionPassword)
            } else {
                postFeedback(true, (result as ActionResult.Error).message)
            }
        }
    }

    /**
     * Returns on local failure before touching the network, and sets no pending mark here, unlike
     * the release toggle.
     */
    fun authorizeRetake(studentId: Long) {
        val user = _currentUser.value ?: return
        viewModelScope.launch {
            val localResult = repository.authorizeRetake(user, studentId)
            if (localResult !is ActionResult.Success) {
                postFeedback(true, (localResult as ActionResult.Error).message)
                return@launch
            }
            val student = localResult.data
            val networkStatus = networkMonitor.currentStatus()
            if (!networkStatus.isOnline) {
                postFeedback(false, "${localResult.message} (Salvo offline; será enviado ao Portal ao reconectar).")
                return@launch
            }

            // When the student has no recorded exam release time, the current clock time is sent
            // in its place.
            val remote = syncRepository.authorizeExamRetakeRemote(
                professorEmail = user.email,
                student = student,
                lastExamReleasedAt = student.lastExamReleasedAt ?: System.currentTimeMillis(),
                passwordTextFallback = inMemorySessionPassword
            )
            if (remote is ActionResult.Success) {
                // A blank server message falls back to the local success text, so the notice is
                // never empty.
                val message = remote.message.ifBlank { localResult.message }
                postFeedback(false, message)
            } else {
                val remoteError = remote as ActionResult.Error
                if (remoteError.requiresReauth) {
                    _remoteReauthError.value = null
                    _pendingRemoteReauth.value = PendingRemoteReauth(
                        email = user.email,
                        reasonMessage = remoteError.message
                    )
                }
                // A remote failure after local success is reported as a non-error notice carrying
                // the remote reason.
                postFeedback(false, "${localResult.message} (Sincronização pendente: ${remoteError.message})")
            }
            // Reached after either remote outcome, but never on the offline or local-failure
            // paths, which returned earlier.
            syncRepository.synchronizeSilentlyIfOnline(user.email, user.role, inMemorySessionPassword)
        }
    }

        fun renewStudentValidity(studentId: Long) {
        val prof = _currentUser.value ?: return
        viewModelScope.launch {
            // Only a Success result triggers a sync, and the sync runs after the success feedback
            // has been posted.
            when (val res = repository.renewStudentValidity(prof, studentId)) {
                is ActionResult.Success -> {
                    postFeedback(false, res.message)
                    syncRepository.synchronizeSilentlyIfOnline(
                        actorEmail = prof.email,
                        actorRole = prof.role,
                        portalPassword = inMemorySessionPassword
                    )
                }
                is ActionResult.Error -> postFeedback(true, res.message)
            }
        }
    }

    suspend fun getShuffledExamQuestions(): List<QuestionEntity> {
        // Delegates directly to the repository, so any ordering of the questions comes from there.
        return repository.getExamQuestionsOfficial()
    }

    fun updateLocalExamProgress(
        studentCode: String,
        studentName: String,
        startedAt: Long,
        answersMap: Map<Int, String>
    ) {
        // totalCount is fixed at 20 whatever the size of answersMap, so answeredCount can differ
        // from it.
        localServer.updateLiveExamProgress(
            com.example.server.LiveExamProgress(
                studentCode = studentCode,
                studentName = studentName,
                startedAt = startedAt,
                answeredCount = answersMap.size,
                totalCount = 20,
                answersMap = answersMap.toMap(),
                lastActiveAt = System.currentTimeMillis(),
                source = "APP"
            )
        )
    }

    fun clearLocalExamProgress(studentCode: String) {
        localServer.clearLiveExamProgress(studentCode)
    }

    fun submitExamAttempt(
        studentId: Long,
        startedAt: Long,
        answers: List<ExamAnswerSubmission>,
        onResult: (ExamAttemptEntity) -> Unit
    ) {
        // For a public student this is null, and the attempt is recorded as submitted by "PORTAL"
        // with role "ALUNO".
        val prof = _currentUser.value // can be null for public online students
        viewModelScope.launch {
            when (val res = repository.submitExamAttempt(
                studentId = studentId,
                startedAt = startedAt,
                finishedAt = System.currentTimeMillis(),
                answers = answers,
                actorEmail = prof?.email ?: "PORTAL",
                actorRole = prof?.role ?: "ALUNO"
            )) {
                is ActionResult.Error -> {
                    postFeedback(true, res.message)
                }
                is ActionResult.Success -> {
                    val attempt = res.data
                    // Clear live progress from server registry instantly
                    localServer.clearLiveExamProgress(attempt.studentCode)

                    // Sincronização automática em background após finalização do teste
                    if (prof != null) {
                        syncRepository.synchronizeSilentlyIfOnline(
                            actorEmail = prof.email,
                            actorRole = prof.role,
                            portalPassword = inMemorySessionPassword
                        )
                    } else {
                        // without a logged-in user, sync as the active course professor
                        val activeProf = courseConfig.value.activeCourseProfessorEmail ?: ""
                        // If no active course professor is set, the elvis gives an empty string
                        // and no sync is attempted.
                        if (activeProf.isNotBlank()) {
                            syncRepository.synchronizeSilentlyIfOnline(
                                actorEmail = activeProf,
                                actorRole = "PROFESSOR",
                                portalPassword = inMemorySessionPassword
                            )
                        }
                    }
                    // Called only on Success; on Error the caller gets the feedback message but no
                    // callback.
                    onResult(attempt)
                }
            }
        }
    }

    // --- DIGITAL CARDS ACTIONS ---
    fun ensureDigitalCardsPhotosReady() {
        viewModelScope.launch {
            // Failures are swallowed with no feedback, so a missing photo simply stays missing
            // until the next call.
            runCatching {
                syncRepository.backfillMissingCardPhotos()
            }
        }
    }

    fun prepareDigitalCardPhoto(card: DigitalIdCardEntity) {
        viewModelScope.launch {
            runCatching {
                syncRepository.ensureCardPhotoReady(card)
            }
        }
    }

    fun openDigitalCardPdf(context: Context, card: DigitalIdCardEntity) {
        viewModelScope.launch {
            openDigitalCardPdfJob(card = card, context = context)
        }
    }

    fun shareDigitalCardWhatsApp(context: Context, card: DigitalIdCardEntity) {
        val prof = _currentUser.value ?: return
        // Professors and superadmins always pass; any other role needs the DOWNLOAD_CARDS
        // permission, and a denied user gets no feedback.
        val canDownloadCards = (prof.role == "PROFESSOR" || prof.role == "SUPERADMIN" || AdminPermissions.hasPermission(prof, "DOWNLOAD_CARDS"))
        if (canDownloadCards) {
            viewModelScope.launch {
                shareDigitalCardWhatsAppJob(card = card, context = context)
            }
        }
    }

    /**
     * Opens a card's PDF in a viewer after first trying to prepare the card photo, and uses the
     * unchanged card if that step throws.
     */
    private suspend fun openDigitalCardPdfJob(card: DigitalIdCardEntity, context: Context) {
                val resolvedCard = runCatching { syncRepository.ensureCardPhotoReady(card) }.getOrElse { card }
                val file = repository.ensureCardPdfFile(resolvedCard)
                PdfActionsHelper.openPdfViewer(context, file)
    }

    /**
     * Shares a digital ID card over WhatsApp. It first tries to prepare the card photo, then gets the
     * card's PDF from the repository and builds a text summary. Both are passed to the PDF helper.
     */
    private suspend fun shareDigitalCardWhatsAppJob(card: DigitalIdCardEntity, context: Context) {
        // Falha ao preparar a foto não impede o compartilhamento com o cartão original.
        val resolved = runCatching { syncRepository.ensureCardPhotoReady(card) }.getOrDefault(card)
        // The PDF and caption use the resolved card, so they reflect what ensureCardPhotoReady
        // returned.
        val file = repository.ensureCardPdfFile(resolved)
        val text = buildString {
            append("Carteirinha Digital de Capelania – Instituto Exemplo\n")
            append("Aluno: ${resolved.studentName}\n")
            append("Código: ${resolved.studentCode}\n")
            append("Cargo Eclesiástico (Membro): ${resolved.ecclesiasticalRole}\n")
            append("Situação: ${resolved.statusLabel}\n")
            // The workload line is fixed text and is not read from the card.
            append("Carga Horária: 1 hora")
        }
        PdfActionsHelper.sharePdfViaWhatsApp(context, file, text)
    }

    fun downloadCertificatePdf(context: Context, cert: CertificateEntity) {
        val prof = _currentUser.value ?: return
        viewModelScope.launch {
            // A successful result carries the PDF file, which is opened in the viewer; an error
            // only posts feedback.
            when (val res = repository.ensureCertificatePdfFile(prof, cert)) {
                is ActionResult.Success -> {
                    PdfActionsHelper.openPdfViewer(context, res.data)
                }
                is ActionResult.Error -> {
                    postFeedback(true, res.message)
                }
            }
        }
    }

    fun printCertificatePdf(context: android.content.Context, cert: CertificateEntity) {
        val user = _currentUser.value ?: return
        viewModelScope.launch {
            val res = repository.ensureCertificatePdfFile(user, cert)
            when (res) {
                is ActionResult.Success -> {
                    // Success must carry the PDF File in data, since the cast throws on anything
                    // else. The print job title is built from the certificate's student name.
                    com.example.core.pdf.PdfActionsHelper.printPdfDocument(context, res.data as File, "Certificado ICBM - ${cert.studentName}", true)
                }
                is ActionResult.Error -> postFeedback(true, res.message)
            }
        }
    }

    fun toggleProfessorBlocked(block: Boolean) {
        val user = _currentUser.value ?: return
        viewModelScope.launch {
            val res = repository.toggleProfessorBlocked(user, block)
            when (res) {
                is ActionResult.Success -> {
                    // The professor is read only after the local change succeeds. When
                    // getProfessorUser() has no value, the remote block is skipped but success
                    // feedback is still posted.
                    val prof = professorUser.value
                    if (prof != null) {
                        syncRepository.toggleRemoteUserBlocked(user.email, prof.email, block)
                    }
                    postFeedback(false, res.message)
                }
                is ActionResult.Error -> postFeedback(true, res.message)
            }
        }
    }

    fun resetProfessorPassword(newPass: String, onDone: () -> Unit = {}) {
        val user = _currentUser.value ?: return
        viewModelScope.launch {
            val res = repository.resetProfessorPassword(user, newPass)
            when (res) {
                is ActionResult.Success -> {
                    val prof = professorUser.value
                    if (prof != null) {
                        // The remote copy gets the newPass argument as given, plus the professor's
                        // stored name and role and the permissions parsed back from
                        // permissionsJson.
                        syncRepository.saveRemoteStaffUser(user.email, prof.email, prof.name, prof.role, newPass, AdminPermissions.parseMap(prof.permissionsJson))
                    }
                    postFeedback(false, res.message)
                    onDone()
                }
                is ActionResult.Error -> postFeedback(true, res.message)
            }
        }
    }

    fun saveStaffUser(email: String, fullName: String, role: String, password: String, permissionsMap: Map<String, Boolean>, onDone: () -> Unit = {}) {
        val user = _currentUser.value ?: return
        viewModelScope.launch {
            val res = repository.saveStaffUser(user, email, fullName, role, password, permissionsMap)
            when (res) {
                is ActionResult.Success -> {
                    val saved = res.data as UserEntity
                    // Email, name, role and permissions come from the saved entity, not from the
                    // arguments, so the remote copy matches what the repository stored. Only the
                    // password comes from the argument.
                    syncRepository.saveRemoteStaffUser(user.email, saved.email, saved.name, saved.role, password, AdminPermissions.parseMap(saved.permissionsJson))
                    postFeedback(false, res.message)
                    onDone()
                }
                is ActionResult.Error -> postFeedback(true, res.message)
            }
        }
    }

    fun toggleUserBlocked(targetEmail: String, block: Boolean) {
        val user = _currentUser.value ?: return
        viewModelScope.launch {
            val res = repository.toggleUserBlocked(user, targetEmail, block)
            when (res) {
                is ActionResult.Success -> {
                    // The block is mirrored by targetEmail alone, with no local lookup of the
                    // target user.
                    syncRepository.toggleRemoteUserBlocked(user.email, targetEmail, block)
                    postFeedback(false, res.message)
                }
                is ActionResult.Error -> postFeedback(true, res.message)
            }
        }
    }

    /**
     * The local reset runs first; the remote save follows only if it succeeds, and onDone runs
     * only on success.
     */
    fun resetUserPassword(
        targetEmail: String,
        newPass: String,
        onDone: () -> Unit
    ) {
        val actor = _currentUser.value ?: return
        viewModelScope.launch {
            when (val res = repository.resetUserPassword(actor, targetEmail, newPass)) {
                is ActionResult.Success -> {
                    // Sync password update to backend
                    val targetUser = allUsers.value.find { it.email.equals(targetEmail, ignoreCase = true) }
                    // With no match in allUsers, only the local reset happens and success is still
                    // reported.
                    if (targetUser != null) {
                        syncRepository.saveRemoteStaffUser(
                            actorEmail = actor.email,
                            targetEmail = targetUser.email,
                            name = targetUser.name,
                            role = targetUser.role,
                            password = newPass,
                            permissions = AdminPermissions.parseMap(targetUser.permissionsJson)
                        )
                    }
                    // Feedback reflects the local result; the return value of saveRemoteStaffUser
                    // is not inspected here.
                    postFeedback(false, res.message)
                    onDone()
                }
                is ActionResult.Error -> postFeedback(true, res.message)
            }
        }
    }

    /**
     * The five values go to the repository as given, with the current user as actor; nothing is
     * checked in this method.
     */
    fun updateCourseConfig(
        passingScore: Int,
        workloadHours: Int,
        signerName: String,
        signerRole: String,
        apiBaseUrl: String
    ) {
        val admin = _currentUser.value ?: return
        viewModelScope.launch {
            when (val res = repository.updateCourseConfig(admin, passingScore, workloadHours, signerName, signerRole, apiBaseUrl)) {
                is ActionResult.Success -> postFeedback(false, res.message)
                is ActionResult.Error -> postFeedback(true, res.message)
            }
        }
    }

    fun refreshLocalBackups() {
        viewModelScope.launch {
            _localBackups.value = withContext(Dispatchers.IO) {
                loadLocalBackupSummaries()
            }
        }
    }

    fun exportDatabaseBackup() {
        val admin = _currentUser.value ?: return
        viewModelScope.launch {
            when (val result = backupManager.exportLocalBackupJson(admin)) {
                is ActionResult.Success -> {
                    // The list is rebuilt before the share call so it already contains the new
                    // file when sharing starts.
                    _localBackups.value = withContext(Dispatchers.IO) {
                        loadLocalBackupSummaries()
                    }
                    postFeedback(false, result.message)
                    backupManager.shareBackupFile(result.data)
                }
                is ActionResult.Error -> postFeedback(true, result.message)
            }
        }
    }

    fun restoreLocalBackup(filePath: String) {
        val admin = _currentUser.value ?: return
        viewModelScope.launch {
            // The path becomes a File with no existence check here; a bad path surfaces only
            // through the returned result.
            when (val result = backupManager.restoreLocalBackup(admin, File(filePath))) {
                is ActionResult.Success -> {
                    _localBackups.value = withContext(Dispatchers.IO) {
                        loadLocalBackupSummaries()
                    }
                    postFeedback(false, result.message)
                }
                is ActionResult.Error -> postFeedback(true, result.message)
            }
        }
    }

    fun loadServerBackups() {
        val admin = _currentUser.value ?: return
        viewModelScope.launch {
            // Local summaries are refreshed first, so they update even when the server listing
            // below fails.
            _localBackups.value = withContext(Dispatchers.IO) {
                loadLocalBackupSummaries()
            }
            when (val result = syncRepository.listServerBackups(admin.email)) {
                is ActionResult.Success -> {
                    _serverBackups.value = result.data.backups
                    _backupDirProtected.value = result.data.backupDirProtected
                }
                // Listing failures are silent here.
                is ActionResult.Error -> Unit
            }
        }
    }

    /**
     * Returns the backup manager's local backup list directly, without filtering or sorting.
     */
    private fun loadLocalBackupSummaries(): List<LocalBackupSummary> {
        return backupManager.listLocalBackups()
    }

    // ===========================
    // ADMIN: SERVER BACKUP & INTEGRITY
    // ===========================

    fun createServerBackup() {
        val user = _currentUser.value ?: return
        viewModelScope.launch {
            val res = syncRepository.createServerBackup(user.email)
            if (res is ActionResult.Success) {
                // A blank server message falls back to the fixed text, so success feedback is
                // never empty.
                postFeedback(false, res.message.ifBlank { "Snapshot MySQL criado e assinado no servidor." })
                // Reloads the backup list so the new snapshot shows up after it is created.
                loadServerBackups()
            } else if (res is ActionResult.Error) {
                postFeedback(true, res.message)
            }
        }
    }

    fun verifyServerIntegrity() {
        val user = _currentUser.value ?: return
        viewModelScope.launch {
            val res = syncRepository.verifyServerIntegrity(user.email)
            if (res is ActionResult.Success) {
                // Files and the clean flag are stored before feedback is posted, so the screen's
                // state matches the message.
                _serverIntegrityFiles.value = res.data.files
                _serverIntegrityClean.value = res.data.clean
                val msg = if (res.data.clean) {
                    "Integridade SHA-256 confirmada em todos os arquivos críticos do servidor!"
                } else {
                    "Atenção: ${res.data.issuesCount} arquivo(s) divergem do baseline SHA-256!"
                }
                // A divergence is posted as an error; with issuesCount 2 the message reports that
                // 2 files differ from the baseline.
                postFeedback(!res.data.clean, msg)
            } else if (res is ActionResult.Error) {
                postFeedback(true, res.message)
            }
        }
    }

    fun updateServerBaseline() {
        val user = _currentUser.value ?: return
        viewModelScope.launch {
            val res = syncRepository.updateServerBaseline(user.email)
            if (res is ActionResult.Success) {
                postFeedback(false, res.data)
                // Re-runs verification so the stored files and flag reflect the new baseline; it
                // reads the current user again and does nothing if the user was cleared meanwhile.
                verifyServerIntegrity()
            } else if (res is ActionResult.Error) {
                postFeedback(true, res.message)
            }
        }
    }

    fun restoreServerBackup(fileName: String) {
        val user = _currentUser.value ?: return
        viewModelScope.launch {
            val res = syncRepository.restoreServerBackup(user.email, fileName)
            if (res is ActionResult.Success) {
                postFeedback(false, res.data)
                // Pulls fresh data after a restore, since the server's contents have just changed.
                refreshFromServerSilently()
            } else if (res is ActionResult.Error) {
                postFeedback(true, res.message)
            }
        }
    }

    fun loadServerSecurityLogs() {
        val user = _currentUser.value ?: return
        viewModelScope.launch {
            val res = syncRepository.fetchRemoteSecurityLogs(user.email)
            if (res is ActionResult.Success) {
                // On an error the previous log list is kept and no feedback is posted.
                _serverSecurityLogs.value = res.data
            }
        }
    }

    // ===========================
    // AUDIO CONTROLS
    // ===========================

    fun selectAndPlayAudio(track: CourseAudioTrack) {
        val user = _currentUser.value
        val srv = localServer.state.value
        // The bearer is null when there is no user or no stored token; playback is still requested
        // with it.
        val bearer = user?.email?.let { repository.apiAuthStore.getToken(it) }
        // The base URL comes from courseConfig, which holds a default CourseConfigEntity until the
        // repository emits. The refresh lambda captures the user read above, not whoever is signed
        // in later.
        audioManager.playTrack(
            track = track,
            apiBaseUrl = courseConfig.value.apiBaseUrl,
            bearerToken = bearer,
            sessionCode = srv.sessionCode,
            accessToken = srv.accessToken,
            onRefreshBearerToken = { refreshRemoteBearerForAudio(user) },
        )
    }

    fun playOrResumeModuleAudio(moduleId: Int) {
        val user = _currentUser.value
        val srv = localServer.state.value
        // Same inputs as track playback, but the manager picks or resumes the audio for the given
        // module id.
        val bearer = user?.email?.let { repository.apiAuthStore.getToken(it) }
        audioManager.playOrResumeForModule(
            moduleId = moduleId,
            apiBaseUrl = courseConfig.value.apiBaseUrl,
            bearerToken = bearer,
            sessionCode = srv.sessionCode,
            accessToken = srv.accessToken,
            onRefreshBearerToken = { refreshRemoteBearerForAudio(user) },
        )
    }

    /**
     * Uses the given user, or the current user if none is given, and returns null if neither
     * exists. If the session needs re-authentication, it raises the prompt and returns null. Any
     * other outcome returns the token stored for that email.
     */
    private suspend fun refreshRemoteBearerForAudio(user: UserEntity?): String? {
        val u = user ?: _currentUser.value ?: return null
        // When offline, the stored token is returned without validation, because no remote check
        // is possible.
        return if (!networkMonitor.currentStatus().isOnline) {
            repository.apiAuthStore.getToken(u.email)
        } else {
            when (syncRepository.ensureValidRemoteSession(u.email, inMemorySessionPassword)) {
                is RemoteSessionValidationResult.Authenticated -> repository.apiAuthStore.getToken(u.email)
                is RemoteSessionValidationResult.NeedsReauth -> {
                    if (_pendingRemoteReauth.value == null) {
                        _remoteReauthError.value = null
                        _pendingRemoteReauth.value =
                            PendingRemoteReauth(
                                u.email,
                                "Confirme sua senha para liberar a reprodução e transmissão dos áudios.",
                                null,
                            )
                    }
                    null
                }
                else -> repository.apiAuthStore.getToken(u.email)
            }
        }
    }

    fun pauseAudio() = audioManager.pause()

    fun resumeAudio() = audioManager.resume()

    fun stopAudio() = audioManager.stop(false)

    fun seekAudioTo(positionMs: Long) = audioManager.seekTo(positionMs)

    fun seekAudioBy(deltaMs: Long) = audioManager.seekBy(deltaMs)

    fun increaseAudioVolume() = audioManager.increaseVolume()

    fun decreaseAudioVolume() = audioManager.decreaseVolume()

    fun setAudioVolume(volume: Float) = audioManager.setVolume(volume)

    fun toggleAudioBroadcastEnabled() {
        val enabled = audioManager.toggleAudioEnabled()
        postFeedback(
            false,
            if (enabled) "Áudio ativado para transmissão aos alunos conectados."
            else "Áudio desativado. A reprodução foi interrompida para toda a turma.",
        )
    }

    private fun dispatchAudioBroadcast(
        state: CourseAudioUiState,
        command: String,
    ) {
        // LOADING is reported as PLAYING, so listeners treat a track that is still buffering as
        // started. ERROR is reported as STOPPED.
        val playbackLabel =
            when (state.playbackState) {
                CourseAudioPlaybackState.PLAYING,
                CourseAudioPlaybackState.LOADING -> "PLAYING"
                CourseAudioPlaybackState.PAUSED -> "PAUSED"
                CourseAudioPlaybackState.STOPPED,
                CourseAudioPlaybackState.ERROR -> "STOPPED"
            }
        val track = state.activeTrack
        // The local server is updated before the broadcast check, so it always gets the newest
        // state, even offline or for any role. Times are turned from ms into seconds: 90500 ms
        // becomes 90.5.
        localServer.updateBroadcastAudioState(
            audioEnabled = state.audioEnabled,
            moduleId = state.activeModuleId,
            trackId = track?.id.orEmpty(),
            trackTitle = track?.title.orEmpty(),
            relativePath = track?.relativePath.orEmpty(),
            command = command,
            playbackState = playbackLabel,
            positionSeconds = state.positionMs / 1000.0,
            durationSeconds = state.durationMs / 1000.0,
            volume = state.volume,
        )

        val serverState = localServer.state.value
        val user = _currentUser.value
        // Remote sending needs all of these: the device is online, the server is running with a
        // non-blank session code, and the user is a PROFESSOR or SUPERADMIN.
        val canBroadcast =
            networkMonitor.currentStatus().isOnline &&
                serverState.isRunning &&
                serverState.sessionCode.isNotBlank() &&
                user != null &&
                (user.role == "PROFESSOR" || user.role == "SUPERADMIN")

        if (!canBroadcast) return
        // The session is read now, so the coroutine uses this session code even if the server
        // state changes before the lock is free.
        val session = serverState

        viewModelScope.launch {
            // Remote audio commands are sent one at a time so they arrive in order.
            audioBroadcastMutex.withLock {
                val result =
                    syncRepository.sendRemoteAudioCommand(
                        bearerEmail = user.email,
                        sessionCode = session.sessionCode,
                        command = command,
                        audioEnabled = state.audioEnabled,
                        moduleId = state.activeModuleId,
                        trackId = track?.id.orEmpty(),
                        relativePath = track?.relativePath.orEmpty(),
                        positionSeconds = state.positionMs / 1000.0,
                        durationSeconds = state.durationMs / 1000.0,
                        volume = state.volume.toDouble(),
                        offlinePassword = inMemorySessionPassword,
                    )
                when (result) {
                    is ActionResult.Error -> {
                        // An error that needs re-authentication raises the prompt only if none is
                        // pending. If one is pending, the error falls through. Then only PLAY and
                        // SET_ENABLED failures show feedback, and failed pauses or seeks stay
                        // silent.
                        if (result.requiresReauth && _pendingRemoteReauth.value == null) {
                            _remoteReauthError.value = null
                            _pendingRemoteReauth.value =
                                PendingRemoteReauth(user.email, result.message, null)
                        } else if (command == "PLAY" || command == "SET_ENABLED") {
                            postFeedback(
                                true,
                                "Áudio tocando no aparelho, mas falhou ao enviar para o Portal Web: ${result.message}",
                            )
                        }
                    }
                    is ActionResult.Success -> Unit
                }
            }
        }
    }

    /**
     * enableWebPortal always passes DEFAULT_PUBLIC_SESSION_CODE as the explicit session code. The
     * default URL is the fallback for confirmedUrl and is the URL shown in user messages.
     */
    companion object {
        const val DEFAULT_PUBLIC_SESSION_CODE = "ICBM-8161"
        const val DEFAULT_PUBLIC_COURSE_URL = "https://course-portal.example/portal/"
        /**
         * Interval of the auto-sync loop, in milliseconds (25 seconds).
         */
        private const val AUTO_SYNC_INTERVAL_MS = 25_000L
    }

    override fun onCleared() {
        super.onCleared()
        // Releases the player resources that belong to this ViewModel once it is destroyed.
        audioManager.release()
    }
}