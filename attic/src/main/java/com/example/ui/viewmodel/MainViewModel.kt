/*
 * Holds the app-wide screen state as read-only StateFlows, each backed by a private or
 * module-internal MutableStateFlow, and turns the application's repositories, local server,
 * network monitor and stores into that state. Database flows are started eagerly in
 * viewModelScope, so they hold usable values before any screen collects them and are cancelled
 * when the ViewModel is cleared. dashboardStats is derived from four of those flows and recomputed
 * whenever any of them emits. Audio play and pause requests from the course player are sent to the
 * local server, and a mutex makes play requests run one at a time.
 */
package com.example.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.ChamarIcbmApp
import com.example.data.local.CourseConfigEntity
import com.example.data.local.UserEntity
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

/**
 * Aggregate numbers for the dashboard, built only by the dashboardStats combine below; the
 * defaults are just the initial value shown before the database flows emit, so the default
 * totalBranches of 6 is replaced by activeStudents times 6.
 */
data class DashboardStats(
    val activeStudents: Int = 0,
    val completedBranches: Int = 0,
    val totalBranches: Int = 6,
    val averageScore: Double = 0.0,
    val highestScore: Double = 0.0,
    val totalExamAttempts: Int = 0,
    val passedExamCount: Int = 0,
    val failedExamCount: Int = 0,
    val pendingSync: Int = 0,
    val aptBalanceFormatted: String = "R$ 0,00",
    val courseTitle: String = "Formação Chamar-ICBM",
)

/**
 * The id defaults to the creation time in milliseconds, so two messages with the same type and
 * text created at different moments are unequal data-class values, and a StateFlow holding them
 * still emits the repeat instead of dropping it as a duplicate.
 */
data class FeedbackMessage(
    val type: String = "INFO", // SUCCESS, ERROR, INFO
    val text: String = "",
    val id: Long = System.currentTimeMillis(),
)

/**
 * Value held by _pendingRemoteReauth; null in that flow means no pending prompt.
 */
data class PendingRemoteReauth(
    val professorId: String,
    val professorName: String,
    val recoveryKey: String,
    val updatedAt: Long,
)

/**
 * ViewModel Central do Aplicativo.
 * Gerencia todo o estado das telas e lógicas de usuários, formação, exames e sincronização.
 */
@OptIn(ExperimentalCoroutinesApi::class)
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
    internal val repository = app.icbmRepository
    internal val syncRepository = app.syncRepository
    internal val backupManager = app.backupManager
    internal val networkMonitor = app.networkMonitor
    internal val localServer = app.localServer
    private val locationStore = com.example.core.util.ProfessorLocationStore(app)
    internal val slideStore = com.example.core.util.ProfessorSlideStore(app)

    private val _isInitialized = MutableStateFlow(false)
    val isInitialized: StateFlow<Boolean> = _isInitialized.asStateFlow()

    /**
     * Internal rather than private so other code in the same module can write the current user;
     * the public currentUser stays read-only.
     */
    internal val _currentUser = MutableStateFlow<UserEntity?>(null)
    val currentUser: StateFlow<UserEntity?> = _currentUser.asStateFlow()

    private val _feedback = MutableStateFlow(FeedbackMessage())
    val feedback: StateFlow<FeedbackMessage> = _feedback.asStateFlow()

    private val _isSyncing = MutableStateFlow(false)
    val isSyncing: StateFlow<Boolean> = _isSyncing.asStateFlow()

    // Public Mobile Session State
    private val _publicSessionUrl = MutableStateFlow("")
    val publicSessionUrl: StateFlow<String> = _publicSessionUrl.asStateFlow()

    internal val _isWebPortalEnabled = MutableStateFlow(false)
    val isWebPortalEnabled: StateFlow<Boolean> = _isWebPortalEnabled.asStateFlow()

    private val _isEnablingWebPortal = MutableStateFlow(false)
    val isEnablingWebPortal: StateFlow<Boolean> = _isEnablingWebPortal.asStateFlow()

    /**
     * Starts as WIFI until another mode is selected.
     */
    private val _selectedActivationMode = MutableStateFlow(CourseActivationMode.WIFI)
    val selectedActivationMode: StateFlow<CourseActivationMode> = _selectedActivationMode.asStateFlow()

    private val _isSyncingPublicSession = MutableStateFlow(false)
    val isSyncingPublicSession: StateFlow<Boolean> = _isSyncingPublicSession.asStateFlow()

    private val _publicSessionSyncError = MutableStateFlow("")
    val publicSessionSyncError: StateFlow<String> = _publicSessionSyncError.asStateFlow()

    /**
     * Internal so other code in the module can set or clear the pending prompt.
     */
    internal val _pendingRemoteReauth = MutableStateFlow<PendingRemoteReauth?>(null)
    val pendingRemoteReauth: StateFlow<PendingRemoteReauth?> = _pendingRemoteReauth.asStateFlow()

    private val _isConfirmingRemoteReauth = MutableStateFlow(false)
    val isConfirmingRemoteReauth: StateFlow<Boolean> = _isConfirmingRemoteReauth.asStateFlow()

    internal val _remoteReauthError = MutableStateFlow("")
    val remoteReauthError: StateFlow<String> = _remoteReauthError.asStateFlow()

    // Backup state
    private val _localBackups = MutableStateFlow<List<com.example.data.repository.LocalBackupSummary>>(emptyList())
    val localBackups: StateFlow<List<com.example.data.repository.LocalBackupSummary>> = _localBackups.asStateFlow()

    private val _serverBackups = MutableStateFlow<List<com.example.data.remote.ServerBackupItemDto>>(emptyList())
    val serverBackups: StateFlow<List<com.example.data.remote.ServerBackupItemDto>> = _serverBackups.asStateFlow()

    private val _backupDirProtected = MutableStateFlow(false)
    val backupDirProtected: StateFlow<Boolean> = _backupDirProtected.asStateFlow()

    // Integrity & Security logs
    private val _serverIntegrityFiles = MutableStateFlow<List<com.example.data.remote.ServerIntegrityFileDto>>(emptyList())
    val serverIntegrityFiles: StateFlow<List<com.example.data.remote.ServerIntegrityFileDto>> = _serverIntegrityFiles.asStateFlow()

    private val _serverIntegrityClean = MutableStateFlow(false)
    val serverIntegrityClean: StateFlow<Boolean> = _serverIntegrityClean.asStateFlow()

    private val _serverSecurityLogs = MutableStateFlow<List<com.example.data.remote.RemoteSecurityLogDto>>(emptyList())
    val serverSecurityLogs: StateFlow<List<com.example.data.remote.RemoteSecurityLogDto>> = _serverSecurityLogs.asStateFlow()

    // Intercessor Center state

    private val _prayerRequests = MutableStateFlow<List<com.example.data.remote.PrayerOrTestimonyItemDto>>(emptyList())
    val prayerRequests: StateFlow<List<com.example.data.remote.PrayerOrTestimonyItemDto>> = _prayerRequests.asStateFlow()

    private val _testimonies = MutableStateFlow<List<com.example.data.remote.PrayerOrTestimonyItemDto>>(emptyList())
    val testimonies: StateFlow<List<com.example.data.remote.PrayerOrTestimonyItemDto>> = _testimonies.asStateFlow()

    private val _fixedPrayerMessage = MutableStateFlow<com.example.data.remote.FixedMessageDto?>(null)
    val fixedPrayerMessage: StateFlow<com.example.data.remote.FixedMessageDto?> = _fixedPrayerMessage.asStateFlow()

    private val _fixedTestimonyMessage = MutableStateFlow<com.example.data.remote.FixedMessageDto?>(null)
    val fixedTestimonyMessage: StateFlow<com.example.data.remote.FixedMessageDto?> = _fixedTestimonyMessage.asStateFlow()

    private val _isLoadingIntercessorData = MutableStateFlow(false)
    val isLoadingIntercessorData: StateFlow<Boolean> = _isLoadingIntercessorData.asStateFlow()

    // Professor's manual location state & dialog flags
    internal val _professorLocation = MutableStateFlow<com.example.core.util.ProfessorLocationConfig?>(null)
    val professorLocation: StateFlow<com.example.core.util.ProfessorLocationConfig?> = _professorLocation.asStateFlow()
    
    private val _isSavingLocation = MutableStateFlow(false)
    val isSavingLocation: StateFlow<Boolean> = _isSavingLocation.asStateFlow()

    private val _missingLocationDialogVisible = MutableStateFlow(false)
    val missingLocationDialogVisible: StateFlow<Boolean> = _missingLocationDialogVisible.asStateFlow()

    private val _locationError = MutableStateFlow("")
    val locationError: StateFlow<String> = _locationError.asStateFlow()

    // Slides PDF state & dialog flags
    internal val _isSlideActive = MutableStateFlow(false)
    val isSlideActive: StateFlow<Boolean> = _isSlideActive.asStateFlow()

    /**
     * Starts from a default ProfessorSlideRemoteState rather than null, so readers never need a
     * null check.
     */
    internal val _slideRemoteState = MutableStateFlow<ProfessorSlideRemoteState>(ProfessorSlideRemoteState())
    val slideRemoteState: StateFlow<ProfessorSlideRemoteState> = _slideRemoteState.asStateFlow()

    internal val _isCheckingSlideState = MutableStateFlow(false)
    val isCheckingSlideState: StateFlow<Boolean> = _isCheckingSlideState.asStateFlow()

    private val _isTogglingSlide = MutableStateFlow(false)
    val isTogglingSlide: StateFlow<Boolean> = _isTogglingSlide.asStateFlow()

    internal val _slideError = MutableStateFlow("")
    val slideError: StateFlow<String> = _slideError.asStateFlow()

    // Network status & details
    val networkStatus = networkMonitor.statusFlow

    // Local Server Course States
    val courseServerState = localServer.serverState
    /**
     * Both come straight from the local server, so their lifetime and values are owned by it, not
     * by this ViewModel.
     */
    val liveExams = localServer.liveExams

    // ---------------------------------------------------------------------
    // SUPORTE AO PLAY DE ÁUDIO DA AULA E INTEGRAÇÃO COM A REDE LOCAL (IPC)
    // ---------------------------------------------------------------------
    private val audioBroadcastMutex = kotlinx.coroutines.sync.Mutex()
    /**
     * The callbacks passed here launch in viewModelScope, so any work still running is cancelled
     * when the ViewModel is cleared.
     */
    private val audioManager = com.example.audio.CourseAudioPlayerManager(
        context = application,
        onRequestPlay = { professorId, professorName, professorIp ->
            viewModelScope.launch {
                // The lock makes a second play request wait until the first has finished its clock
                // check and broadcasts, so two requests cannot interleave their neighbor calls.
                audioBroadcastMutex.withLock {
                    // When the signed-in user has this id, the device broadcasts directly and
                    // skips any neighbor clock check.
                    if (currentUser.value?.id == "server_course_site") {
                        // Servidor do Professor inicia a transmissão em cadeia de difusão [Broadcast]
                        localServer.broadcastAudioPlay(professorId, professorName)
                    } else if (professorIp != null) {
                        // Consulta o relógio do vizinho remoto antes de tocar
                        val remoteSyncStatus = localServer.requestSyncFromSpecificNeighbor(professorIp)
                        // If the neighbor is unreachable or reports no offset, the check is
                        // skipped and play goes ahead anyway.
                        if (remoteSyncStatus.isConnected && remoteSyncStatus.ntpOffsetMs != null) {
                           val offsetValue = remoteSyncStatus.ntpOffsetMs!!
                           // Se o offset de relógio com o Servidor for superior a ±10 segundos (10000ms), travamos o play local
                           if (Math.abs(offsetValue) > 10000L) {
                               // Leaves the locked block without playing or broadcasting: an
                               // offset of -12000 gives abs 12000 > 10000 and stops here, while
                               // 8000 continues to the play request.
                               return@withLock
                           }
                        }
                        // The neighbor is asked to play first; this device then re-broadcasts only
                        // if its own HTTP server has a port.
                        localServer.requestPlayFromSpecificNeighbor(professorId, professorIp)
                        // An httpPort of -1 is treated as no local server, so nothing is broadcast
                        // in that case.
                        if (localServer.serverState.value.httpPort != -1) {
                            localServer.broadcastAudioPlay(professorId, professorName)
                        }
                    } else {
                        // Local Manual play requested by the prof himself
                        if (localServer.serverState.value.httpPort != -1) {
                            localServer.broadcastAudioPlay(professorId, professorName)
                        }
                    }
                }
            }
        },
        onRequestPause = {
            viewModelScope.launch {
                // Pause does not take the audio mutex and has no neighbor or clock check; it only
                // broadcasts, and only when a port is set.
                if (localServer.serverState.value.httpPort != -1) {
                    // Sincroniza a parada do site em todos os dispositivos conectados
                    localServer.broadcastAudioPause()
                }
            }
        }
    )
    /**
     * Exposes the player's own state object unchanged.
     */
    val audioUiState = audioManager.uiState

    // ---------------------------------------------------------------------
    // SETUP INICIAL
    // ---------------------------------------------------------------------
    private val _remoteRequiresInitialSetup = MutableStateFlow(false)

    /**
     * Starts as true, so setup screens can show until the first user list arrives from the
     * database, and it becomes false once any user row exists.
     */
    val localDatabaseEmpty: StateFlow<Boolean> = repository.allUsers.map { it.isEmpty() }.stateIn(viewModelScope, SharingStarted.Eagerly, true)
    /**
     * Setup is required if the local database has no users or the remote flag is set; the initial
     * value is true, matching localDatabaseEmpty.
     */
    val requiresInitialSetup: StateFlow<Boolean> = combine(localDatabaseEmpty, _remoteRequiresInitialSetup) { localEmpty, remoteRequired ->
        localEmpty || remoteRequired
    }.stateIn(viewModelScope, SharingStarted.Eagerly, true)

    // ---------------------------------------------------------------------
    // DADOS GERAIS E FLUXOS DO BANCO LOCAL
    // ---------------------------------------------------------------------

    val allUsers = repository.allUsers.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val professorUser = repository.professorUser.stateIn(viewModelScope, SharingStarted.Eagerly, null)
    /**
     * Null configs are dropped, so the flow keeps its last non-null config (or the default
     * CourseConfigEntity) instead of ever becoming null.
     */
    val courseConfig = repository.courseConfig.filterNotNull().stateIn(viewModelScope, SharingStarted.Eagerly, CourseConfigEntity())
    val modules = repository.activeModules.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val students = repository.allStudents.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val questions = repository.allQuestions.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val attempts = repository.allExamAttempts.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val cards = repository.allDigitalIdCards.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val certificates = repository.allCertificates.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val syncLogs = repository.allSyncLogs.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val activityLogs = repository.allActivityLogs.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Because each input is an eager StateFlow with an initial value, combine emits as soon as it
     * starts and again on every change to students, attempts, sync logs or config.
     */
    val dashboardStats = combine(students, attempts, syncLogs, courseConfig) { studentsList, attemptsList, syncList, config ->
        val activeStudentsCount = studentsList.count { !it.isDeleted }
        
        // Starting at 0.0 means the highest score is never below zero, and it stays 0.0 when there
        // are no active students.
        var maxScore = 0.0
        // Deleted students are excluded from the highest score and from the active count.
        studentsList.filter { !it.isDeleted }.forEach { st ->
            if (st.bestScore > maxScore) {
                maxScore = st.bestScore
            }
        }

        // Calculate completed branches dynamically
        var completed = 0
        // Each active student adds one per true approval flag out of six: two active students each
        // with two approvals give 4, shown against totalBranches of 12.
        studentsList.filter { !it.isDeleted }.forEach { st ->
            completed += listOf(
                st.norcivilApproved, st.aeronorApproved, st.riapauApproved,
                st.fabpsApproved, st.trapApproved, st.scubaSakApproved
            ).count { it }
        }

        // Counts come from every attempt row by exact status text; attempts with any other status
        // are in the total but in neither count.
        val passedE = attemptsList.count { it.status == "PASSED" }
        val failedE = attemptsList.count { it.status == "FAILED" }
        // The average uses all attempts, with no filter on deleted students: scores 70 and 90 give
        // 80.0, and an empty list gives 0.0 instead of NaN.
        val average = if (attemptsList.isNotEmpty()) {
            attemptsList.map { it.score }.average()
        } else 0.0

        // Sums aptBalance over every student in the list, deleted ones included, before
        // formatting.
        val totalAptBalance = studentsList.sumOf { it.aptBalance }
        // The Brazilian currency format gives output such as R$ 1.234,50 for 1234.5.
        val currencyFormat = java.text.NumberFormat.getCurrencyInstance(java.util.Locale("pt", "BR"))
        val formattedBalance = currencyFormat.format(totalAptBalance)

        // pendingSync counts sync log rows marked PENDING or CONFLICT, and courseTitle uses the
        // config's businessName, falling back to ICBM when it is null.
        DashboardStats(
            activeStudents = activeStudentsCount,
            completedBranches = completed,
            totalBranches = activeStudentsCount * 6,
            averageScore = average,
            highestScore = maxScore,
            totalExamAttempts = attemptsList.size,
            passedExamCount = passedE,
            failedExamCount = failedE,
            pendingSync = syncList.count { it.status == "PENDING" || it.status == "CONFLICT" },
            aptBalanceFormatted = formattedBalance,
            courseTitle = config?.businessName ?: "ICBM"
        )
    }.stateIn(viewModelScope, SharingStarted.Eagerly, DashboardStats())
}
