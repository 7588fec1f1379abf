/*
 * Holds the app's screen state as read-only StateFlows, each backed by a private or internal
 * MutableStateFlow, and takes its repositories, backup manager, network monitor and local HTTP
 * course server from the application object. Repository flows are exposed through stateIn with a
 * five-second WhileSubscribed window, so their upstream stops five seconds after the last
 * collector leaves. On construction, one coroutine waits for app initialization and then resumes
 * an active professor course session, re-registering it remotely. It then checks remote setup
 * needs, loads local backups and only then raises isInitialized. A second coroutine refreshes
 * volunteer content whenever connectivity changes.
 */
package com.example.ui.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.ChamarIcbmApp
import com.example.audio.CourseAudioPlayerManager
import com.example.audio.CourseAudioUiState
import com.example.core.util.ProfessorLocationConfig
import com.example.core.util.ProfessorLocationStore
import com.example.core.util.ProfessorSlideStore
import com.example.data.local.CourseConfigEntity
import com.example.data.local.UserEntity
import com.example.data.remote.FixedMessageDto
import com.example.data.remote.NetworkMonitor
import com.example.data.remote.NetworkStatusInfo
import com.example.data.remote.PrayerOrTestimonyItemDto
import com.example.data.remote.RemoteSecurityLogDto
import com.example.data.remote.ServerBackupItemDto
import com.example.data.remote.ServerIntegrityFileDto
import com.example.data.repository.ActionResult
import com.example.data.repository.BackupManager
import com.example.data.repository.IcbmRepository
import com.example.data.repository.LocalBackupSummary
import com.example.data.repository.SyncRepository
import com.example.server.CourseForegroundService
import com.example.server.CourseServerState
import com.example.server.LocalCourseHttpServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Volatile so a write from one thread is seen by coroutines on others; it starts null and is
     * passed as professorPassword when the saved session is re-registered.
     */
    @Volatile
    internal var inMemorySessionPassword: String? = null

    /**
     * The cast throws ClassCastException if the running Application is any other class, so every
     * field below depends on it succeeding.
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
     * progress broadcasts and volunteer content refreshes.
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
    private val audioManager = CourseAudioPlayerManager(
        context = app,
        scope = viewModelScope,
        onProgressUpdate = { status, progress ->
            if (_currentUser.value?.role == "professor") {
                // The role is read when the callback fires, so only a signed-in professor
                // broadcasts, and a role change takes effect on the next update.
                viewModelScope.launch {
                    audioBroadcastMutex.withLock {
                        try {
                            // The payload joins status and progress with a pipe, so a status s at
                            // progress 42 is sent as "s|42".
                            localServer.broadcastCourseMessage("PLAYER_PROGRESS", "$status|$progress")
                        } catch (e: Exception) {
                            // Catching here keeps a failed send from escaping the launched
                            // coroutine; the progress update is logged and dropped.
                            Log.e("MainViewModel", "Falha ao transmitir progresso de áudio SSE", e)
                        }
                    }
                }
            }
        },
    )
    val audioUiState: StateFlow<CourseAudioUiState> = audioManager.uiState

    /**
     * Null until the init coroutine's remote check returns; it stays null when that check is
     * skipped or times out.
     */
    private val _remoteRequiresInitialSetup = MutableStateFlow<Boolean?>(null)

    private val localDatabaseEmpty: StateFlow<Boolean> = repository.requiresInitialSetupFlow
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
    val dashboardStats: StateFlow<DashboardStats> = combine(students, attempts, courseServerState) { sList, aList, serverState ->
        val riskCount = sList.count { it.avgScore < 60f }
        // The bands split students by avgScore: below 60 is risk, 60 to 75 inclusive is progress,
        // and the rest counts as stable. Scores 50, 60, 75 and 80 give 1 risk, 2 progress and 1
        // stable.
        val progressCount = sList.count { it.avgScore in 60f..75f }
        // With no attempts this yields 0 instead of the NaN that average() returns for an empty
        // list.
        val avgScr = if (aList.isNotEmpty()) aList.map { it.score }.average().toFloat() else 0f
        // Sums each student's wrongQuestions count, so the total covers all students rather than
        // the attempts list.
        val wrongTotal = sList.sumOf { it.wrongQuestions }
        
        // The stable count is derived as the total minus the other two bands, so the three
        // distribution entries always add up to totalStudents.
        DashboardStats(
            totalStudents = sList.size,
            reprovadosCount = riskCount,
            progressCount = progressCount,
            averageScore = avgScr,
            totalWrong = wrongTotal,
            riskDistribution = listOf(
                "Risco Majoritário (<60%)" to riskCount,
                "Progressão Média (60-75%)" to progressCount,
                "Cognitivo Estável (>75%)" to (sList.size - riskCount - progressCount)
            )
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), DashboardStats())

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
                        professorIdentifier = profEmail,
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
                    // Registration is forced to replace any existing remote session for this
                    // course code.
                    when (val applyResult = syncRepository.registerRemoteCourseSessionResult(
                        courseId = sessionCode,
                        professorIdentifier = profEmail,
                        active = true,
                        accessToken = activeAccessToken,
                        forceReplaceExisting = true,
                        professorPassword = inMemorySessionPassword,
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
                backupManager.getAvailableBackups()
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
                    // Recarregar pedidos de oração, testemunhos e mensagens fixas
                    if (isOnline && _currentUser.value != null && _currentUser.value!!.role == "voluntario") {
                        // The four fetches run one after another; a failed list fetch keeps the
                        // previous list, and a null fixed message keeps the cached one.
                        val prayerRes = syncRepository.fetchRemotePrayerAudiosResult()
                        if (prayerRes is ActionResult.Success) _prayerRequests.value = prayerRes.data

                        val testimonyRes = syncRepository.fetchRemoteTestimonyAudiosResult()
                        if (testimonyRes is ActionResult.Success) _testimonies.value = testimonyRes.data

                        val freshPrayerFixed = syncRepository.getFixedMessageDto(isTestimony = false)
                        if (freshPrayerFixed != null) _fixedPrayerMessage.value = freshPrayerFixed

                        val freshTestimonyFixed = syncRepository.getFixedMessageDto(isTestimony = true)
                        if (freshTestimonyFixed != null) _fixedTestimonyMessage.value = freshTestimonyFixed
                    }
                }
        }
    }

}
