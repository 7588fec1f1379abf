/*
 * Connects a single MainViewModel to the Compose UI: every state flow it exposes is collected into
 * Compose state, and the snapshot is handed to mainContent inside a Scaffold. Each emission from
 * any of these flows recomposes the root and passes a fresh set of values down, so the rest of the
 * UI reads state as parameters, not from the flows themselves. Two side effects run alongside: the
 * screen is kept awake while the course server runs or audio plays, and each feedback message is
 * shown once as a long snackbar, then cleared through the view model. Logout also goes through
 * here, clearing the view model session and resetting navigation to the login route.
 */
package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.example.audio.CourseAudioUiState
import com.example.core.util.ProfessorLocationConfig
import com.example.data.local.ActivityLogEntity
import com.example.data.local.AdminPermissions
import com.example.data.local.CertificateEntity
import com.example.data.local.CourseConfigEntity
import com.example.data.local.CourseModuleEntity
import com.example.data.local.DigitalIdCardEntity
import com.example.data.local.ExamAttemptEntity
import com.example.data.local.QuestionEntity
import com.example.data.local.StudentEntity
import com.example.data.local.SyncLogEntity
import com.example.data.local.UserEntity
import com.example.data.remote.FixedMessageDto
import com.example.data.remote.NetworkStatusInfo
import com.example.data.remote.PrayerOrTestimonyItemDto
import com.example.data.remote.RemoteSecurityLogDto
import com.example.data.remote.ServerBackupItemDto
import com.example.data.remote.ServerIntegrityFileDto
import com.example.data.repository.LocalBackupSummary
import com.example.data.repository.StudentRegistrationInput
import com.example.server.CourseServerState
import com.example.server.LiveExamProgress
import com.example.ui.components.KeepScreenOnEffect
import com.example.ui.screens.ActivateCourseScreen
import com.example.ui.screens.ActivityLogsScreen
import com.example.ui.screens.CertificatesScreen
import com.example.ui.screens.DigitalCardsScreen
import com.example.ui.screens.ExamResultsScreen
import com.example.ui.screens.ExamScreen
import com.example.ui.screens.ForceChangePasswordScreen
import com.example.ui.screens.IntercessorHomeScreen
import com.example.ui.screens.LoginScreen
import com.example.ui.screens.ModuleDetailScreen
import com.example.ui.screens.ProfessorDashboardScreen
import com.example.ui.screens.QuestionBankScreen
import com.example.ui.screens.RemoteReauthDialog
import com.example.ui.screens.ReportsScreen
import com.example.ui.screens.SplashScreen
import com.example.ui.screens.StudentRegistrationScreen
import com.example.ui.screens.StudentsManagementScreen
import com.example.ui.screens.SuperadminDashboardScreen
import com.example.ui.screens.SyncCenterScreen
import com.example.ui.theme.ChamarIcbmTheme
import com.example.ui.theme.crimsonRejected
import com.example.ui.theme.emeraldApproved
import com.example.ui.viewmodel.CourseActivationMode
import com.example.ui.viewmodel.DashboardStats
import com.example.ui.viewmodel.FeedbackMessage
import com.example.ui.viewmodel.MainViewModel
import com.example.ui.viewmodel.PendingRemoteReauth
import com.example.ui.viewmodel.ProfessorSlideRemoteState
import kotlinx.coroutines.CoroutineScope

/**
 * The activity that starts the app: it hosts the Compose content in the app's theme with the
 * MainViewModel of its view model store.
 */
class MainActivity : ComponentActivity() {
    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            ChamarIcbmTheme {
                ChamarIcbmRoot(viewModel)
            }
        }
    }
}

// Root composable: collects the view model's state, shows feedback as a snackbar
// and lays out the main scaffold.
@Composable
fun ChamarIcbmRoot(viewModel: MainViewModel) {
    // The nav controller and snackbar host state are remembered so they survive recomposition; a
    // new controller on each pass would lose the back stack.
    val navController = rememberNavController()
    val snackbarHostState = remember { SnackbarHostState() }
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and the
    // delegated `by` read makes any new value recompose this function.
    val isInitialized by viewModel.isInitialized.collectAsStateWithLifecycle()
    val currentUser by viewModel.currentUser.collectAsStateWithLifecycle()
    val feedback by viewModel.feedback.collectAsStateWithLifecycle()
    val networkStatus by viewModel.networkStatus.collectAsStateWithLifecycle()
    val courseServerState by viewModel.courseServerState.collectAsStateWithLifecycle()
    // Passed down as localSessions, not under its own name.
    val liveExams by viewModel.liveExams.collectAsStateWithLifecycle()
    val publicSessionUrl by viewModel.publicSessionUrl.collectAsStateWithLifecycle()
    val isWebPortalEnabled by viewModel.isWebPortalEnabled.collectAsStateWithLifecycle()
    val selectedActivationMode by viewModel.selectedActivationMode.collectAsStateWithLifecycle()
    val isSyncingPublicSession by viewModel.isSyncingPublicSession.collectAsStateWithLifecycle()
    val publicSessionSyncError by viewModel.publicSessionSyncError.collectAsStateWithLifecycle()
    val pendingRemoteReauth by viewModel.pendingRemoteReauth.collectAsStateWithLifecycle()
    val isConfirmingRemoteReauth by viewModel.isConfirmingRemoteReauth.collectAsStateWithLifecycle()
    val remoteReauthError by viewModel.remoteReauthError.collectAsStateWithLifecycle()
    // Observing the current back stack entry as state recomposes the root on every navigation, so
    // mainContent always receives the destination now shown.
    val backStackEntry by navController.currentBackStackEntryAsState()
    val isSyncing by viewModel.isSyncing.collectAsStateWithLifecycle()
    val requiresInitialSetup by viewModel.requiresInitialSetup.collectAsStateWithLifecycle()
    val localDatabaseEmpty by viewModel.localDatabaseEmpty.collectAsStateWithLifecycle()

    // User and course configuration state shared by several screens.
    val allUsers by viewModel.allUsers.collectAsStateWithLifecycle()
    val professorUser by viewModel.professorUser.collectAsStateWithLifecycle()
    val courseConfig by viewModel.courseConfig.collectAsStateWithLifecycle()

    // Local database contents, backups, server integrity and logs, and intercessor data, forwarded
    // largely unchanged.
    val dashboardStats by viewModel.dashboardStats.collectAsStateWithLifecycle()
    val modules by viewModel.modules.collectAsStateWithLifecycle()
    val students by viewModel.students.collectAsStateWithLifecycle()
    val questions by viewModel.questions.collectAsStateWithLifecycle()
    val attempts by viewModel.attempts.collectAsStateWithLifecycle()
    val cards by viewModel.cards.collectAsStateWithLifecycle()
    val certificates by viewModel.certificates.collectAsStateWithLifecycle()
    // The syncLogs flow is forwarded as dbBackupLogs.
    val dbLogs by viewModel.syncLogs.collectAsStateWithLifecycle()
    val activityLogs by viewModel.activityLogs.collectAsStateWithLifecycle()
    val localBackups by viewModel.localBackups.collectAsStateWithLifecycle()
    val serverBackups by viewModel.serverBackups.collectAsStateWithLifecycle()
    val backupDirProtected by viewModel.backupDirProtected.collectAsStateWithLifecycle()
    val serverIntegrityFiles by viewModel.serverIntegrityFiles.collectAsStateWithLifecycle()
    val serverIntegrityClean by viewModel.serverIntegrityClean.collectAsStateWithLifecycle()
    val serverSecurityLogs by viewModel.serverSecurityLogs.collectAsStateWithLifecycle()
    val prayerRequests by viewModel.prayerRequests.collectAsStateWithLifecycle()
    val testimonies by viewModel.testimonies.collectAsStateWithLifecycle()
    val fixedPrayerMessage by viewModel.fixedPrayerMessage.collectAsStateWithLifecycle()
    val fixedTestimonyMessage by viewModel.fixedTestimonyMessage.collectAsStateWithLifecycle()
    val isLoadingIntercessorData by viewModel.isLoadingIntercessorData.collectAsStateWithLifecycle()

    // Audio, professor location and slide state; the slide values are forwarded under live*
    // parameter names.
    val audioState by viewModel.audioUiState.collectAsStateWithLifecycle()
    val professorLocation by viewModel.professorLocation.collectAsStateWithLifecycle()
    val isSavingLocation by viewModel.isSavingLocation.collectAsStateWithLifecycle()
    val locationError by viewModel.locationError.collectAsStateWithLifecycle()
    val missingLocationDialogVisible by viewModel.missingLocationDialogVisible.collectAsStateWithLifecycle()
    val isSlideActive by viewModel.isSlideActive.collectAsStateWithLifecycle()
    val slideServerState by viewModel.slideRemoteState.collectAsStateWithLifecycle()
    val isCheckingSlideState by viewModel.isCheckingSlideState.collectAsStateWithLifecycle()
    val isTogglingSlide by viewModel.isTogglingSlide.collectAsStateWithLifecycle()
    val slideError by viewModel.slideError.collectAsStateWithLifecycle()

    // Only the playing flag of the audio state matters for the keep-screen-on decision below.
    val isCoursePlaying = audioState.isPlaying

    // The flag is true if either condition holds; for example, with the server stopped but audio
    // playing it is still true.
    KeepScreenOnEffect(enabled = courseServerState.isRunning || isCoursePlaying)

    // Keyed on feedback, the effect restarts whenever a new message arrives; the restart cancels
    // the running showSnackbar, which dismisses the old snackbar before the new one is shown.
    LaunchedEffect(feedback) {
        // A null feedback means nothing to show, so the effect does no work.
        feedback?.let { message ->
            snackbarHostState.showSnackbar(
                message = message.text,
                duration = SnackbarDuration.Long
            )
            // Reached only after showSnackbar returns, when the snackbar is dismissed or times
            // out; if a newer message cancels the effect first, this call is skipped for the old
            // message.
            viewModel.clearFeedback()
        }
    }

    // Remembered with viewModel and navController as keys, so the same lambda instance is passed
    // down on every recomposition and is rebuilt only when either changes.
    val onLogout: () -> Unit = remember(viewModel, navController) {
        {
            // The view model is logged out before navigating, so the login screen does not open
            // while the old user is still set.
            viewModel.logout()
            // Popping up to the graph root with inclusive removes every entry, leaving login as
            // the only destination, so Back cannot reopen a screen from the ended session.
            navController.navigate("login") {
                popUpTo(0) { inclusive = true } // Clear everything!
            }
        }
    }

    // The padding values the Scaffold supplies are passed on so content can keep clear of the
    // space the Scaffold reserves.
    Scaffold(
        snackbarHost = { chamarIcbmRootSnackbarHost(snackbarHostState, rememberUpdatedState(feedback)) }
    ) { paddingValues ->
        mainContent(
            navController = navController,
            paddingValues = paddingValues,
            isInitialized = isInitialized,
            networkStatus = networkStatus,
            requiresInitialSetup = requiresInitialSetup,
            localDatabaseEmpty = localDatabaseEmpty,
            viewModel = viewModel,
            currentUser = currentUser,
            onLogout = onLogout,
            dashboardStats = dashboardStats,
            courseServerState = courseServerState,
            isSyncing = isSyncing,
            isLiveActive = isSlideActive,
            liveRemoteState = slideServerState,
            isCheckingLiveState = isCheckingSlideState,
            isTogglingLive = isTogglingSlide,
            liveError = slideError,
            audioState = audioState,
            professorUser = professorUser,
            allUsers = allUsers,
            courseConfig = courseConfig,
            localBackups = localBackups,
            serverBackups = serverBackups,
            backupDirProtected = backupDirProtected,
            serverIntegrityFiles = serverIntegrityFiles,
            serverIntegrityClean = serverIntegrityClean,
            prayerRequests = prayerRequests,
            testimonies = testimonies,
            fixedPrayerMessage = fixedPrayerMessage,
            fixedTestimonyMessage = fixedTestimonyMessage,
            isLoadingIntercessorData = isLoadingIntercessorData,
            publicSessionUrl = publicSessionUrl,
            professorLocation = professorLocation,
            isSavingLocation = isSavingLocation,
            locationError = locationError,
            missingLocationDialogVisible = missingLocationDialogVisible,
            isWebPortalEnabled = isWebPortalEnabled,
            selectedActivationMode = selectedActivationMode,
            isSyncingPublicSession = isSyncingPublicSession,
            publicSessionSyncError = publicSessionSyncError,
            pendingRemoteReauth = pendingRemoteReauth,
            isConfirmingRemoteReauth = isConfirmingRemoteReauth,
            remoteReauthError = remoteReauthError,
            localStudents = students,
            localAttempts = attempts,
            localQuestions = questions,
            localSessions = liveExams,
            localModules = modules,
            systemCards = cards,
            certificates = certificates,
            dbBackupLogs = dbLogs,
            activityLogs = activityLogs,
            serverSecurityLogs = serverSecurityLogs,
            backStackEntry = backStackEntry
        )
    }
}

/**
 * The navigation graph, starting at splash. The values arrive plain from the root and are held
 * here as State, so the route bodies below read the current value at each composition. The remote
 * re-authentication prompt shows over every route but activate_course, which shows its own.
 */
@Composable
private fun mainContent(
    navController: NavHostController,
    paddingValues: PaddingValues,
    isInitialized: Boolean,
    networkStatus: NetworkStatusInfo,
    requiresInitialSetup: Boolean,
    localDatabaseEmpty: Boolean,
    viewModel: MainViewModel,
    currentUser: UserEntity?,
    onLogout: () -> Unit,
    dashboardStats: DashboardStats,
    courseServerState: CourseServerState,
    isSyncing: Boolean,
    isLiveActive: Boolean,
    liveRemoteState: ProfessorSlideRemoteState,
    isCheckingLiveState: Boolean,
    isTogglingLive: Boolean,
    liveError: String?,
    audioState: CourseAudioUiState,
    professorUser: UserEntity?,
    allUsers: List<UserEntity>,
    courseConfig: CourseConfigEntity,
    localBackups: List<LocalBackupSummary>,
    serverBackups: List<ServerBackupItemDto>,
    backupDirProtected: Boolean,
    serverIntegrityFiles: List<ServerIntegrityFileDto>,
    serverIntegrityClean: Boolean?,
    prayerRequests: List<PrayerOrTestimonyItemDto>,
    testimonies: List<PrayerOrTestimonyItemDto>,
    fixedPrayerMessage: FixedMessageDto?,
    fixedTestimonyMessage: FixedMessageDto?,
    isLoadingIntercessorData: Boolean,
    publicSessionUrl: String?,
    professorLocation: ProfessorLocationConfig?,
    isSavingLocation: Boolean,
    locationError: String?,
    missingLocationDialogVisible: Boolean,
    isWebPortalEnabled: Boolean,
    selectedActivationMode: CourseActivationMode?,
    isSyncingPublicSession: Boolean,
    publicSessionSyncError: String?,
    pendingRemoteReauth: PendingRemoteReauth?,
    isConfirmingRemoteReauth: Boolean,
    remoteReauthError: String?,
    localStudents: List<StudentEntity>,
    localAttempts: List<ExamAttemptEntity>,
    localQuestions: List<QuestionEntity>,
    localSessions: Map<String, LiveExamProgress>,
    localModules: List<CourseModuleEntity>,
    systemCards: List<DigitalIdCardEntity>,
    certificates: List<CertificateEntity>,
    dbBackupLogs: List<SyncLogEntity>,
    activityLogs: List<ActivityLogEntity>,
    serverSecurityLogs: List<RemoteSecurityLogDto>,
    backStackEntry: NavBackStackEntry?
) {
    val isInitializedState = rememberUpdatedState(isInitialized)
    val networkStatusState = rememberUpdatedState(networkStatus)
    val requiresInitialSetupState = rememberUpdatedState(requiresInitialSetup)
    val localDatabaseEmptyState = rememberUpdatedState(localDatabaseEmpty)
    val currentUserState = rememberUpdatedState(currentUser)
    val statsState = rememberUpdatedState(dashboardStats)
    val serverState = rememberUpdatedState(courseServerState)
    val isSyncingState = rememberUpdatedState(isSyncing)
    val isLiveActiveState = rememberUpdatedState(isLiveActive)
    val liveRemoteStateState = rememberUpdatedState(liveRemoteState)
    val isCheckingLiveStateState = rememberUpdatedState(isCheckingLiveState)
    val isTogglingLiveState = rememberUpdatedState(isTogglingLive)
    val liveErrorState = rememberUpdatedState(liveError)
    val audioStateState = rememberUpdatedState(audioState)
    val professorUserState = rememberUpdatedState(professorUser)
    val allUsersState = rememberUpdatedState(allUsers)
    val courseConfigState = rememberUpdatedState(courseConfig)
    val localBackupsState = rememberUpdatedState(localBackups)
    val serverBackupsState = rememberUpdatedState(serverBackups)
    val backupDirProtectedState = rememberUpdatedState(backupDirProtected)
    val serverIntegrityFilesState = rememberUpdatedState(serverIntegrityFiles)
    val serverIntegrityCleanState = rememberUpdatedState(serverIntegrityClean)
    val prayerRequestsState = rememberUpdatedState(prayerRequests)
    val testimoniesState = rememberUpdatedState(testimonies)
    val fixedPrayerMessageState = rememberUpdatedState(fixedPrayerMessage)
    val fixedTestimonyMessageState = rememberUpdatedState(fixedTestimonyMessage)
    val isLoadingIntercessorDataState = rememberUpdatedState(isLoadingIntercessorData)
    val publicSessionUrlState = rememberUpdatedState(publicSessionUrl)
    val professorLocationState = rememberUpdatedState(professorLocation)
    val isSavingLocationState = rememberUpdatedState(isSavingLocation)
    val locationErrorState = rememberUpdatedState(locationError)
    val missingLocationDialogVisibleState = rememberUpdatedState(missingLocationDialogVisible)
    val isWebPortalEnabledState = rememberUpdatedState(isWebPortalEnabled)
    val selectedActivationModeState = rememberUpdatedState(selectedActivationMode)
    val isSyncingPublicSessionState = rememberUpdatedState(isSyncingPublicSession)
    val publicSessionSyncErrorState = rememberUpdatedState(publicSessionSyncError)
    val pendingRemoteReauthState = rememberUpdatedState(pendingRemoteReauth)
    val isConfirmingRemoteReauthState = rememberUpdatedState(isConfirmingRemoteReauth)
    val remoteReauthErrorState = rememberUpdatedState(remoteReauthError)
    val studentsState = rememberUpdatedState(localStudents)
    val attemptsState = rememberUpdatedState(localAttempts)
    val questionsState = rememberUpdatedState(localQuestions)
    val liveExamsState = rememberUpdatedState(localSessions)
    val modulesState = rememberUpdatedState(localModules)
    val cardsState = rememberUpdatedState(systemCards)
    val certificatesState = rememberUpdatedState(certificates)
    val syncLogsState = rememberUpdatedState(dbBackupLogs)
    val activityLogsState = rememberUpdatedState(activityLogs)
    val serverSecurityLogsState = rememberUpdatedState(serverSecurityLogs)

    NavHost(navController = navController, startDestination = Routes.SPLASH, modifier = Modifier.padding(paddingValues)) {
        composable(Routes.SPLASH) { SplashDestination(navController, isInitializedState, it) }
        composable(Routes.LOGIN) { LoginDestination(viewModel, navController, networkStatusState, requiresInitialSetupState, localDatabaseEmptyState, it) }
        composable(Routes.FORCE_CHANGE_PASSWORD) { ChangePasswordDestination(viewModel, navController, onLogout, currentUserState, it) }
        composable(Routes.PROFESSOR_HOME) {
            ProfessorDashboardRoute(
                navController, viewModel, onLogout, currentUserState, statsState, serverState, networkStatusState, isSyncingState,
                isLiveActiveState, liveRemoteStateState, isCheckingLiveStateState, isTogglingLiveState, liveErrorState, audioStateState, it
            )
        }
        registerMainRoutes(
            navController, viewModel, onLogout, currentUserState, professorUserState, allUsersState, courseConfigState, statsState, networkStatusState,
            isSyncingState, localBackupsState, serverBackupsState, backupDirProtectedState, serverIntegrityFilesState, serverIntegrityCleanState
        )
        composable(Routes.INTERCESSOR_HOME) {
            chamarIcbmRootRouteContent(
                navController, viewModel, onLogout, currentUserState, prayerRequestsState, testimoniesState, fixedPrayerMessageState,
                fixedTestimonyMessageState, networkStatusState, isLoadingIntercessorDataState, this, it
            )
        }
        composable(Routes.ACTIVATE_COURSE) {
            activateCourseRoute(
                navController, viewModel, currentUserState, serverState, networkStatusState, publicSessionUrlState, isSyncingState,
                professorLocationState, isSavingLocationState, locationErrorState, missingLocationDialogVisibleState, isWebPortalEnabledState,
                selectedActivationModeState, isSyncingPublicSessionState, publicSessionSyncErrorState, pendingRemoteReauthState,
                isConfirmingRemoteReauthState, remoteReauthErrorState, this, it
            )
        }
        composable(Routes.REGISTER_STUDENT) { StudentRegistrationContent(navController, viewModel, currentUserState, networkStatusState, it) }
        composable(Routes.STUDENTS) {
            StudentsManagementContent(navController, viewModel, currentUserState, studentsState, attemptsState, questionsState, liveExamsState, networkStatusState, it)
        }
        mainAppNavGraph(navController, viewModel, currentUserState, modulesState, studentsState, questionsState, audioStateState, networkStatusState)
        composable(Routes.EXAM, arguments = listOf(navArgument("studentId") { type = NavType.LongType })) {
            chamarIcbmRootExamRoute(navController, viewModel, currentUserState, studentsState, courseConfigState, it)
        }
        composable(Routes.EXAM_RESULTS) {
            chamarIcbmRootResultsRoute(navController, viewModel, currentUserState, attemptsState, studentsState, questionsState, liveExamsState, networkStatusState, it)
        }
        composable(Routes.DIGITAL_CARDS) {
            chamarIcbmRootCardsRoute(navController, viewModel, currentUserState, cardsState, studentsState, courseConfigState, networkStatusState, it)
        }
        registerRecordRoutes(
            navController, viewModel, currentUserState, certificatesState, networkStatusState, statsState, studentsState, attemptsState,
            cardsState, courseConfigState, syncLogsState, isSyncingState, activityLogsState, serverSecurityLogsState
        )
    }

    val reauth = pendingRemoteReauth
    if (reauth != null && backStackEntry?.destination?.route != Routes.ACTIVATE_COURSE) {
        RemoteReauthDialog(
            remoteReauth = reauth,
            isConfirming = isConfirmingRemoteReauth,
            errorMessage = remoteReauthError,
            onConfirm = { password -> viewModel.confirmRemoteReauth(password) },
            onDismiss = { viewModel.dismissRemoteReauth() }
        )
    }
}

/**
 * Certificates, reports, sync centre and activity logs. The names below are delegates of the
 * State holders, so each read in a route body gets the current value.
 */
private fun NavGraphBuilder.registerRecordRoutes(
    navController: NavHostController,
    viewModel: MainViewModel,
    currentUserState: State<UserEntity?>,
    certificatesState: State<List<CertificateEntity>>,
    networkStatusState: State<NetworkStatusInfo>,
    statsState: State<DashboardStats>,
    studentsState: State<List<StudentEntity>>,
    attemptsState: State<List<ExamAttemptEntity>>,
    cardsState: State<List<DigitalIdCardEntity>>,
    courseConfigState: State<CourseConfigEntity>,
    syncLogsState: State<List<SyncLogEntity>>,
    isSyncingState: State<Boolean>,
    activityLogsState: State<List<ActivityLogEntity>>,
    serverSecurityLogsState: State<List<RemoteSecurityLogDto>>
) {
    val currentUser by currentUserState
    val certificates by certificatesState
    val networkStatus by networkStatusState
    val stats by statsState
    val students by studentsState
    val attempts by attemptsState
    val digitalCards by cardsState
    val courseConfig by courseConfigState
    val syncLogs by syncLogsState
    val isSyncing by isSyncingState
    val activityLogs by activityLogsState
    val serverSecurityLogs by serverSecurityLogsState

    composable("certificates") {
        val user = currentUser
        val canAccess = user != null && (user.role == "PROFESSOR"
                || AdminPermissions.hasPermission(user, "VIEW_CERTIFICATES")
                || AdminPermissions.hasPermission(user, "PRINT_CERTIFICATES"))
        if (!canAccess) {
            LaunchedEffect(Unit) { navController.popBackStack() }
        } else if (user != null) {
            CertificatesScreen(
                user.role,
                AdminPermissions.hasPermission(user, "PRINT_CERTIFICATES"),
                certificates,
                networkStatus.isOnline,
                { ctx, cert -> viewModel.downloadCertificatePdf(ctx, cert) },
                { ctx, cert -> viewModel.printCertificatePdf(ctx, cert) },
                { navController.popBackStack() }
            )
        }
    }

    composable("reports") {
        val user = currentUser
        val canAccess = user != null && (user.role == "PROFESSOR"
                || AdminPermissions.hasPermission(user, "VIEW_REPORTS"))
        if (!canAccess) {
            LaunchedEffect(Unit) { navController.popBackStack() }
        } else {
            ReportsScreen(
                stats,
                students,
                attempts,
                certificates,
                digitalCards,
                networkStatus.isOnline,
                { navController.popBackStack() }
            )
        }
    }

    composable("sync_center") {
        val user = currentUser
        val canAccess = user != null && (user.role == "PROFESSOR"
                || AdminPermissions.hasPermission(user, "SYNC_MYSQL"))
        if (!canAccess) {
            LaunchedEffect(Unit) { navController.popBackStack() }
        } else {
            // Students whose records have not reached the server yet
            val pendingCount = students.count { it.syncStatus != "SYNCED" }
            SyncCenterScreen(
                courseConfig,
                syncLogs,
                pendingCount,
                networkStatus.isOnline,
                isSyncing,
                { viewModel.synchronizeData() },
                { navController.popBackStack() }
            )
        }
    }

    composable("activity_logs") {
        val user = currentUser
        if (!AdminPermissions.hasPermission(user, "VIEW_LOGS")) {
            LaunchedEffect(Unit) { navController.popBackStack() }
        } else {
            ActivityLogsScreen(
                activityLogs,
                serverSecurityLogs,
                networkStatus.isOnline,
                { viewModel.loadServerSecurityLogs() },
                { navController.popBackStack() }
            )
        }
    }
}

/*
 * Unwraps the Compose State holders that feed the root screen into plain values, and draws the
 * app-wide snackbar whose colour follows the current feedback message. Each reader returns exactly
 * State.value with no default, so a nullable holder passes null through and callers decide what to
 * do with it. Because each reader reads State.value, calling one from composable code subscribes
 * that scope, and a new value in the holder makes it recompose. The snackbar host joins two
 * separate sources: the text and actions come from the SnackbarHostState queue, while the colour
 * comes from the feedback State.
 */

// Small readers that take the value out of each state holder used by the root screen, and the
// snackbar host that shows the feedback messages.

private fun readIsInitialized(isInitialized: State<Boolean>): Boolean = isInitialized.value

/**
 * When the holder holds no user, this returns null unchanged and substitutes nothing, so callers
 * must branch on it.
 */
private fun readCurrentUser(currentUser: State<UserEntity?>): UserEntity? = currentUser.value

/**
 * The snackbar below calls this inside its snackbar lambda, so the subscription to feedback
 * belongs to that lambda's scope and not to the host's caller.
 */
private fun readFeedback(feedback: State<FeedbackMessage?>): FeedbackMessage? = feedback.value

private fun readNetworkStatus(networkStatus: State<NetworkStatusInfo>): NetworkStatusInfo = networkStatus.value

private fun readServerState(serverState: State<CourseServerState>): CourseServerState = serverState.value

private fun readLiveExams(liveExams: State<Map<String, LiveExamProgress>>): Map<String, LiveExamProgress> = liveExams.value

private fun readPublicSessionUrl(publicSessionUrl: State<String?>): String? = publicSessionUrl.value

private fun readIsWebPortalEnabled(isWebPortalEnabled: State<Boolean>): Boolean = isWebPortalEnabled.value

private fun readSelectedActivationMode(selectedActivationMode: State<CourseActivationMode?>): CourseActivationMode? = selectedActivationMode.value

private fun readIsSyncingPublicSession(isSyncingPublicSession: State<Boolean>): Boolean = isSyncingPublicSession.value

private fun readPublicSessionSyncError(publicSessionSyncError: State<String?>): String? = publicSessionSyncError.value

private fun readPendingRemoteReauth(pendingRemoteReauth: State<PendingRemoteReauth?>): PendingRemoteReauth? = pendingRemoteReauth.value

private fun readIsConfirmingRemoteReauth(isConfirmingRemoteReauth: State<Boolean>): Boolean = isConfirmingRemoteReauth.value

private fun readRemoteReauthError(remoteReauthError: State<String?>): String? = remoteReauthError.value

private fun readNavBackStackEntry(navBackStackEntry: State<NavBackStackEntry?>): NavBackStackEntry? = navBackStackEntry.value

private fun readIsSyncing(isSyncing: State<Boolean>): Boolean = isSyncing.value

private fun readRequiresInitialSetup(requiresInitialSetup: State<Boolean>): Boolean = requiresInitialSetup.value

private fun readLocalDatabaseEmpty(localDatabaseEmpty: State<Boolean>): Boolean = localDatabaseEmpty.value

/**
 * Like the other nullable list readers here, this returns null as is and never turns it into
 * emptyList(). Code that iterates the result needs a null check or ?: emptyList() first.
 */
private fun readAllUsers(allUsers: State<List<UserEntity>?>): List<UserEntity>? = allUsers.value

private fun readProfessorUser(professorUser: State<UserEntity?>): UserEntity? = professorUser.value

private fun readCourseConfig(courseConfig: State<CourseConfigEntity>): CourseConfigEntity = courseConfig.value

private fun readStats(stats: State<DashboardStats?>): DashboardStats? = stats.value

private fun readModules(modules: State<List<CourseModuleEntity>?>): List<CourseModuleEntity>? = modules.value

private fun readStudents(students: State<List<StudentEntity>>): List<StudentEntity> = students.value

private fun readQuestions(questions: State<List<QuestionEntity>>): List<QuestionEntity> = questions.value

private fun readAttempts(attempts: State<List<ExamAttemptEntity>>): List<ExamAttemptEntity> = attempts.value

private fun readCards(cards: State<List<DigitalIdCardEntity>>): List<DigitalIdCardEntity> = cards.value

private fun readCertificates(certificates: State<List<CertificateEntity>?>): List<CertificateEntity>? = certificates.value

private fun readSyncLogs(syncLogs: State<List<SyncLogEntity>?>): List<SyncLogEntity>? = syncLogs.value

private fun readActivityLogs(activityLogs: State<List<ActivityLogEntity>?>): List<ActivityLogEntity>? = activityLogs.value

private fun readLocalBackups(localBackups: State<List<LocalBackupSummary>?>): List<LocalBackupSummary>? = localBackups.value

private fun readServerBackups(serverBackups: State<List<ServerBackupItemDto>?>): List<ServerBackupItemDto>? = serverBackups.value

/**
 * Non-null Boolean holders such as this one always yield true or false, so callers need no
 * default, unlike the nullable readers around it.
 */
private fun readBackupDirProtected(backupDirProtected: State<Boolean>): Boolean = backupDirProtected.value

private fun readServerIntegrityFiles(serverIntegrityFiles: State<List<ServerIntegrityFileDto>?>): List<ServerIntegrityFileDto>? = serverIntegrityFiles.value

/**
 * Boolean? gives three outcomes: true, false and null. A caller that tests == true treats null
 * like false, while a test of == false treats null like true.
 */
private fun readServerIntegrityClean(serverIntegrityClean: State<Boolean?>): Boolean? = serverIntegrityClean.value

private fun readServerSecurityLogs(serverSecurityLogs: State<List<RemoteSecurityLogDto>?>): List<RemoteSecurityLogDto>? = serverSecurityLogs.value

private fun readPrayerRequests(prayerRequests: State<List<PrayerOrTestimonyItemDto>?>): List<PrayerOrTestimonyItemDto>? = prayerRequests.value

private fun readTestimonies(testimonies: State<List<PrayerOrTestimonyItemDto>?>): List<PrayerOrTestimonyItemDto>? = testimonies.value

private fun readFixedPrayerMessage(fixedPrayerMessage: State<FixedMessageDto?>): FixedMessageDto? = fixedPrayerMessage.value

private fun readFixedTestimonyMessage(fixedTestimonyMessage: State<FixedMessageDto?>): FixedMessageDto? = fixedTestimonyMessage.value

private fun readIsLoadingIntercessorData(isLoadingIntercessorData: State<Boolean>): Boolean = isLoadingIntercessorData.value

private fun readAudioUiState(audioUiState: State<CourseAudioUiState?>): CourseAudioUiState? = audioUiState.value

private fun readProfessorLocation(professorLocation: State<ProfessorLocationConfig?>): ProfessorLocationConfig? = professorLocation.value

private fun readIsSavingLocation(isSavingLocation: State<Boolean>): Boolean = isSavingLocation.value

private fun readLocationError(locationError: State<String?>): String? = locationError.value

private fun readMissingLocationDialogVisible(missingLocationDialogVisible: State<Boolean>): Boolean = missingLocationDialogVisible.value

private fun readIsSlideActive(isSlideActive: State<Boolean>): Boolean = isSlideActive.value

private fun readSlideRemoteState(slideRemoteState: State<ProfessorSlideRemoteState?>): ProfessorSlideRemoteState? = slideRemoteState.value

private fun readIsCheckingSlideState(isCheckingSlideState: State<Boolean>): Boolean = isCheckingSlideState.value

private fun readIsTogglingSlide(isTogglingSlide: State<Boolean>): Boolean = isTogglingSlide.value

private fun readSlideError(slideError: State<String?>): String? = slideError.value

/**
 * Each snackbar gets its colour from the feedback State: a feedback with isError = true gives
 * crimsonRejected, and isError = false or a null feedback gives emeraldApproved. Content is always
 * white. Feedback is read inside the snackbar lambda rather than once at the top. So if the
 * feedback State changes while a snackbar is on screen, that snackbar recomposes with the new
 * colour. The colour is never taken from snackbarData.
 */
@Composable
private fun chamarIcbmRootSnackbarHost(snackbarHostState: SnackbarHostState, feedback: State<FeedbackMessage?>) {
    // The host only draws what snackbarHostState currently holds. Nothing appears until some
    // caller runs showSnackbar on this same state, and that call, not feedback, supplies the
    // message and the dismiss behaviour.
    SnackbarHost(
        hostState = snackbarHostState,
        snackbar = { snackbarData ->
            val currentFeedback = readFeedback(feedback)
            val isError = currentFeedback?.isError ?: false
            Snackbar(
                snackbarData = snackbarData,
                containerColor = if (isError) crimsonRejected else emeraldApproved,
                contentColor = Color.White
            )
        }
    )
}

/*
 * Picks what the intercessor route shows from the current user. A missing or non-intercessor user
 * is sent to login, and a user who must change their password is redirected. Anyone else triggers
 * the portal data load and sees the home screen. Each State is read through .value during
 * composition, so changes to it recompose this content.
 */

// Composable content of the intercessor route: it picks the screen from the signed-in
// user's role and password state, and wires the portal's actions to the view model.
@Composable
private fun chamarIcbmRootRouteContent(
    navController: NavHostController,
    viewModel: MainViewModel,
    performLogout: () -> Unit,
    currentUser: State<UserEntity?>,
    prayerRequests: State<List<PrayerOrTestimonyItemDto>>,
    testimonies: State<List<PrayerOrTestimonyItemDto>>,
    fixedPrayerMessage: State<FixedMessageDto?>,
    fixedTestimonyMessage: State<FixedMessageDto?>,
    networkStatus: State<NetworkStatusInfo>,
    isLoadingIntercessorData: State<Boolean>,
    animatedScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    val user = currentUser.value
    // The context is captured here because the onOpenWebPage lambda runs outside composition,
    // where LocalContext cannot be read.
    val context = LocalContext.current
    // The role check is an exact string match, so any other role string falls into the login
    // redirect.
    if (user == null || user.role != "INTERCESSOR") {
        // An effect keyed on Unit runs once each time this branch enters composition, not on every
        // recomposition.
        LaunchedEffect(Unit) {
            navigateToLogin(navController)
        }
    } else if (user.mustChangePassword) {
        // Enquanto precisar trocar a senha, não carrega orações,
        // testemunhos nem mensagens fixas.
        LaunchedEffect(Unit) {
            forceChangePasswordFromIntercessorHome(navController)
        }
    } else {
        // The portal load starts once when this branch is composed. A forced reload happens only
        // through onRefresh.
        LaunchedEffect(Unit) {
            loadIntercessorPortal(viewModel)
        }
        // isOnline is taken from the network status, so the screen recomposes whenever
        // connectivity changes.
        IntercessorHomeScreen(
            user = user,
            prayerRequests = prayerRequests.value,
            testimonies = testimonies.value,
            fixedPrayerMessage = fixedPrayerMessage.value,
            fixedTestimonyMessage = fixedTestimonyMessage.value,
            isOnline = networkStatus.value.isOnline,
            isLoading = isLoadingIntercessorData.value,
            onRefresh = { viewModel.loadIntercessorPortalData(showErrorFeedback = true) },
            onOpenWebPage = { page -> viewModel.openIntercessorWebPage(context, page) },
            onChangeOwnPassword = { current, newPassword, confirmation, onError, onSuccess ->
                // The view model reports success with a value the screen does not need.
                viewModel.changeOwnPassword(current, newPassword, confirmation, onError, { onSuccess() })
            },
            onLogout = performLogout
        )
    }
}

/*
 * Defines the composable bodies for the splash, login and forced password change routes. Each one
 * turns State values into plain arguments and wires screen callbacks to MainViewModel and the
 * NavHostController. Control runs from splash to login, then from login to either the forced
 * change screen or a home route chosen by role, and from the change screen on to a home once the
 * password is updated. Each hop pops the route it leaves, so back navigation cannot return to it.
 */

// Screen destinations for splash, login and forced password change, and the navigation they perform.
// Members used here but declared elsewhere in the file:
//   private fun readIsInitialized(isInitialized: State<Boolean>): Boolean
//   private fun readCurrentUser(currentUser: State<UserEntity?>): UserEntity?
//   private fun readNetworkStatus(networkStatus: State<NetworkStatusInfo>): NetworkStatusInfo
//   private fun readRequiresInitialSetup(requiresInitialSetup: State<Boolean>): Boolean
//   private fun readLocalDatabaseEmpty(localDatabaseEmpty: State<Boolean>): Boolean

@Composable
private fun AnimatedContentScope.SplashDestination(
    navController: NavHostController,
    isInitialized: State<Boolean>,
    backStackEntry: NavBackStackEntry
) {
    // The screen decides when to call onComplete; this destination only supplies the initialized
    // flag and the next route.
    SplashScreen(
        isInitialized = readIsInitialized(isInitialized),
        onComplete = {
            navController.navigate("login") {
                // The inclusive pop removes splash itself, so pressing back from login leaves the
                // graph instead of showing the splash again.
                popUpTo("splash") { inclusive = true }
            }
        }
    )
}

/**
 * Maps login results to routes, while the login and setup work is handed to the view model, which
 * calls onSuccess itself.
 */
@Composable
private fun AnimatedContentScope.LoginDestination(
    viewModel: MainViewModel,
    navController: NavHostController,
    networkStatus: State<NetworkStatusInfo>,
    requiresInitialSetup: State<Boolean>,
    localDatabaseEmpty: State<Boolean>,
    backStackEntry: NavBackStackEntry
) {
    val isOnline = readNetworkStatus(networkStatus).isOnline
    val isFirstRun = readRequiresInitialSetup(requiresInitialSetup)
    // True only when the local database is empty and the device is offline; for example, an empty
    // database while online gives false.
    val isEmptyDbOffline = readLocalDatabaseEmpty(localDatabaseEmpty) && !readNetworkStatus(networkStatus).isOnline

    LoginScreen(
        isOnline = isOnline,
        isFirstRun = isFirstRun,
        isEmptyDbOffline = isEmptyDbOffline,
        onLogin = { email, pass, onSuccess ->
            viewModel.login(email, pass, onSuccess)
        },
        onCompleteSetup = { superEmail, superName, superPass, profEmail, profName, profPass, onSuccess ->
            viewModel.completeInitialSetup(superEmail, superName, superPass, profEmail, profName, profPass, onSuccess)
        },
        onLoginSuccess = { user ->
            val route = when {
                // Checked first, so a user flagged for a password change goes there whatever their
                // role.
                user.mustChangePassword -> "force_change_password"
                AdminPermissions.isGovernanceRole(user.role) -> "superadmin_home"
                // Exact string match; every other role, unknown ones included, falls through to
                // professor_home.
                user.role == "INTERCESSOR" -> "intercessor_home"
                else -> "professor_home"
            }
            navController.navigate(route) {
                popUpTo("login") { inclusive = true }
            }
        }
    )
}

@Composable
private fun AnimatedContentScope.ChangePasswordDestination(
    viewModel: MainViewModel,
    navController: NavHostController,
    performLogout: () -> Unit,
    currentUser: State<UserEntity?>,
    backStackEntry: NavBackStackEntry
) {
    val user = readCurrentUser(currentUser)
    // LaunchedEffect keyed on Unit runs the redirect once while this branch stays composed, not on
    // every recomposition.
    if (user == null) {
        // No signed-in user: return to the login screen
        LaunchedEffect(Unit) {
            navController.navigate("login") { popUpTo(0) { inclusive = true } }
        }
    } else {
        com.example.ui.screens.ForceChangePasswordScreen(
            user = user,
            onChangePassword = { old, new, confirm, onErr, onSuccess ->
                viewModel.changeOwnPassword(old, new, confirm, onErr, onSuccess)
            },
            onPasswordChanged = { updatedUser ->
                val route = when {
                    // Same role order as the login mapping, but without the mustChangePassword
                    // check.
                    AdminPermissions.isGovernanceRole(updatedUser.role) -> "superadmin_home"
                    updatedUser.role == "INTERCESSOR" -> "intercessor_home"
                    else -> "professor_home"
                }
                navController.navigate(route) {
                    // Removes the change screen from the back stack, so back from a home route
                    // cannot reopen it.
                    popUpTo("force_change_password") { inclusive = true }
                }
            },
            onLogout = performLogout
        )
    }
}

/*
 * Decides what the professor dashboard route shows from the current user and feeds the dashboard
 * live state. A professor who must change their password is redirected. A professor without that
 * flag triggers a one-time data load and sees the dashboard. Anyone else is sent to login. Every
 * other source is read as a State value, so a change in any of them recomposes the screen, while
 * user actions flow back through lambdas that call the view model.
 */

// Route content for the professor dashboard, which reads the state sources and wires the screen's
// callbacks to the view model.
@Composable
private fun AnimatedContentScope.ProfessorDashboardRoute(
    navController: NavHostController,
    viewModel: MainViewModel,
    performLogout: () -> Unit,
    currentUserSource: State<UserEntity?>,
    statsSource: State<DashboardStats>,
    serverStateSource: State<CourseServerState>,
    networkStatusSource: State<NetworkStatusInfo>,
    isSyncingSource: State<Boolean>,
    isSlideActiveSource: State<Boolean>,
    slideRemoteStateSource: State<ProfessorSlideRemoteState>,
    isCheckingSlideStateSource: State<Boolean>,
    isTogglingSlideSource: State<Boolean>,
    slideErrorSource: State<String?>,
    audioUiStateSource: State<CourseAudioUiState>,
    backStackEntry: NavBackStackEntry
) {
    // Reading the value here subscribes the route to the user source, so any change to the user,
    // including it becoming null, recomposes the route and may switch branches.
    val user = currentUserSource.value
    // The role must equal the exact string PROFESSOR; a null user or any other role, including one
    // that differs only in case, takes the login branch.
    if (user != null && user.role == "PROFESSOR") {
        if (user.mustChangePassword) {
            // A professor with a pending password change is sent to the change-password screen first.
            LaunchedEffect(Unit) {
                forceChangePasswordFromProfessorHome(navController)
            }
        } else {
            // Keyed on Unit, the load runs once when this branch enters composition and is not
            // repeated on recomposition; it runs again only if the branch leaves composition and
            // comes back.
            LaunchedEffect(Unit) {
                refreshFromServerAndSlideState(viewModel)
            }
            // Each value read registers a dependency, so an update to any of these sources
            // recomposes the route and hands the fresh snapshot to the screen; only isOnline is
            // taken from the network info.
            val stats = statsSource.value
            val serverState = serverStateSource.value
            val netInfo = networkStatusSource.value
            val isSynchronizing = isSyncingSource.value
            val isSlideActive = isSlideActiveSource.value
            val remoteSlideState = slideRemoteStateSource.value
            val isCheckingSlide = isCheckingSlideStateSource.value
            val isTogglingSlide = isTogglingSlideSource.value
            val slideError = slideErrorSource.value
            val audioState = audioUiStateSource.value

            // The callbacks only forward to the view model. The two slide refreshes differ just in
            // the reportError flag. The password callback passes the error handler through and wraps the
            // success handler in a no-argument lambda.
            ProfessorDashboardScreen(
                user = user,
                stats = stats,
                serverState = serverState,
                isOnline = netInfo.isOnline,
                isSyncing = isSynchronizing,
                isSlideActive = isSlideActive,
                slideRemoteState = remoteSlideState,
                isCheckingSlideState = isCheckingSlide,
                isTogglingSlide = isTogglingSlide,
                slideError = slideError,
                audioUiState = audioState,
                onSyncClick = { viewModel.synchronizeData() },
                onNavigate = { route -> navController.navigate(route) },
                onOpenSlideModal = { viewModel.refreshProfessorSlideState(reportError = true) },
                onRefreshSlideState = { viewModel.refreshProfessorSlideState(reportError = false) },
                onToggleSlide = { active -> viewModel.toggleProfessorSlide(active) },
                onSelectSlideModule = { modId -> viewModel.selectSlideModule(modId) },
                onSlidePreviousScreen = { viewModel.navigateSlidePrevious() },
                onSlideNextScreen = { viewModel.navigateSlideNext() },
                onSlideTogglePlay = { viewModel.toggleSlidePlayback() },
                onSlideTriggerFullscreen = { viewModel.triggerSlideFullscreen() },
                onClearSlideError = { viewModel.clearSlideError() },
                onSelectAndPlayAudio = { track -> viewModel.selectAndPlayAudio(track) },
                onPlayAudio = { moduleId -> viewModel.playOrResumeModuleAudio(moduleId) },
                onPauseAudio = { viewModel.pauseAudio() },
                onResumeAudio = { viewModel.resumeAudio() },
                onStopAudio = { viewModel.stopAudio() },
                onSeekAudioTo = { pos -> viewModel.seekAudioTo(pos) },
                onSeekAudioBy = { delta -> viewModel.seekAudioBy(delta) },
                onIncreaseVolume = { viewModel.increaseAudioVolume() },
                onDecreaseVolume = { viewModel.decreaseAudioVolume() },
                onToggleAudioBroadcast = { viewModel.toggleAudioBroadcastEnabled() },
                onChangeOwnPassword = { old, new1, new2, onErr, onOk -> viewModel.changeOwnPassword(old, new1, new2, onErr) { onOk() } },
                onLogout = performLogout
            )
        }
    } else {
        // Without a logged-in professor the route falls back to the login screen.
        LaunchedEffect(Unit) {
            navController.navigate("login") {
                // Clearing the whole stack here keeps a user who is not a professor from pressing
                // Back into the dashboard.
                popUpTo(0) { inclusive = true }
            }
        }
    }
}

/*
 * Registers the superadmin dashboard navigation destination, reading its inputs from State holders
 * passed in by the caller. Each composition reads the current user and picks one of three
 * branches: redirect to password change, show the dashboard, or redirect to login. Dashboard
 * actions are forwarded to MainViewModel methods, and in-app navigation goes through the
 * NavHostController. One-time side effects use LaunchedEffect keyed on Unit, so each runs once
 * every time its branch enters composition.
 */

// Superadmin dashboard destination: only governance roles reach the dashboard, and a pending
// password change takes precedence over it. The dashboard's actions are wired to the view model
// and the navigation controller.
private fun NavGraphBuilder.registerMainRoutes(
    navController: NavHostController,
    viewModel: MainViewModel,
    performLogout: () -> Unit,
    currentUser: State<UserEntity?>,
    professorUser: State<UserEntity?>,
    allUsers: State<List<UserEntity>>,
    courseConfig: State<CourseConfigEntity>,
    stats: State<DashboardStats>,
    networkStatus: State<NetworkStatusInfo>,
    isSyncing: State<Boolean>,
    localBackups: State<List<LocalBackupSummary>>,
    serverBackups: State<List<ServerBackupItemDto>>,
    backupDirProtected: State<Boolean>,
    serverIntegrityFiles: State<List<ServerIntegrityFileDto>>,
    serverIntegrityClean: State<Boolean?>
) {
    // Values are read through State.value inside this lambda, so the destination recomposes when
    // any of them changes and can switch branches mid-display.
    composable(route = "superadmin_home") {
        // A null user fails the check below and falls to the login redirect.
        val user = currentUser.value
        if (user != null && AdminPermissions.isGovernanceRole(user.role)) {
            // This check comes before the dashboard branch, so a user who must change their
            // password never sees the dashboard or triggers its initial sync.
            if (user.mustChangePassword) {
                // Because the key is Unit, this effect is not re-run on recomposition while the
                // branch stays active. It runs again only if the branch leaves composition and
                // comes back.
                LaunchedEffect(Unit) {
                    forceChangePasswordFromSuperadminHome(navController)
                }
            } else {
                LaunchedEffect(Unit) {
                    // This starts one sync when the dashboard first appears. Later syncs come only
                    // from onSyncClick.
                    viewModel.synchronizeData()
                }
                // For the password change, the view model's success callback receives an argument
                // that is discarded. The screen's onSuccess therefore takes no parameters.
                // isOnline is taken out of NetworkStatusInfo rather than passing the whole object.
                SuperadminDashboardScreen(
                    user = user,
                    professorUser = professorUser.value,
                    allUsers = allUsers.value,
                    config = courseConfig.value,
                    stats = stats.value,
                    isOnline = networkStatus.value.isOnline,
                    isSyncing = isSyncing.value,
                    localBackups = localBackups.value,
                    serverBackups = serverBackups.value,
                    backupDirProtected = backupDirProtected.value,
                    serverIntegrityFiles = serverIntegrityFiles.value,
                    serverIntegrityClean = serverIntegrityClean.value,
                    onSyncClick = { viewModel.synchronizeData() },
                    onNavigate = { navController.navigate(it) },
                    onToggleProfessorBlocked = { viewModel.toggleProfessorBlocked(it) },
                    onResetProfessorPassword = { pass, onSuccess -> viewModel.resetProfessorPassword(pass, onSuccess) },
                    onSaveStaffUser = { nombre, email, pass, role, perms, onSuccess -> viewModel.saveStaffUser(email, nombre, role, pass, perms, onSuccess) },
                    onToggleUserBlocked = { email, block -> viewModel.toggleUserBlocked(email, block) },
                    onResetUserPassword = { email, pass, onSuccess -> viewModel.resetUserPassword(email, pass, onSuccess) },
                    onUpdateCourseConfig = { active, staff, inst, missionary, logo -> viewModel.updateCourseConfig(active, staff, inst, missionary, logo) },
                    onExportBackup = { viewModel.exportDatabaseBackup() },
                    onRestoreLocalBackup = { path -> viewModel.restoreLocalBackup(path) },
                    onLoadServerBackups = { viewModel.loadServerBackups() },
                    onCreateServerBackup = { viewModel.createServerBackup() },
                    onVerifyServerIntegrity = { viewModel.verifyServerIntegrity() },
                    onUpdateServerBaseline = { viewModel.updateServerBaseline() },
                    onRestoreServerBackup = { fileName -> viewModel.restoreServerBackup(fileName) },
                    onChangeOwnPassword = { currentPass, newPass, confirmPass, onError, onSuccess ->
                        viewModel.changeOwnPassword(currentPass, newPass, confirmPass, onError) { _ ->
                            onSuccess()
                        }
                    },
                    onLogout = performLogout
                )
            }
        } else {
            // Users without a governance role are sent away from this destination.
            LaunchedEffect(Unit) {
                // As with the other branches, the Unit key makes this redirect fire once per entry
                // into the branch, not on every recomposition.
                navController.navigate("login") {
                    popUpTo(0) { inclusive = true }
                }
            }
        }
    }
}

/*
 * Shows the course activation screen only to a professor and connects every action on it to
 * MainViewModel. The route gets each piece of screen state as a Compose State and passes it
 * through the read helpers into ActivateCourseScreen, while each callback forwards
 * to the matching view-model method. Any other role, or no user at all, is removed from the back
 * stack instead of seeing the screen.
 */

/**
 * The role check comes before any UI, so a rejected user never composes the screen. The scope and
 * entry parameters are not read in the shown body.
 */
@Composable()
private fun activateCourseRoute(navController: NavHostController, viewModel: MainViewModel, currentUser: State<UserEntity?>, serverState: State<CourseServerState>, networkStatus: State<NetworkStatusInfo>, publicSessionUrl: State<String?>, isSyncing: State<Boolean>, professorLocation: State<ProfessorLocationConfig?>, isSavingLocation: State<Boolean>, locationError: State<String?>, missingLocationDialogVisible: State<Boolean>, isWebPortalEnabled: State<Boolean>, selectedActivationMode: State<CourseActivationMode?>, isSyncingPublicSession: State<Boolean>, publicSessionSyncError: State<String?>, pendingRemoteReauth: State<PendingRemoteReauth?>, isConfirmingRemoteReauth: State<Boolean>, remoteReauthError: State<String?>, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // When readCurrentUser yields null, role is null, and null never equals "PROFESSOR", so
    // a missing user takes the rejection path.
    val role = readCurrentUser(currentUser)?.role
    // Only professors may open the course activation screen.
    if (role != "PROFESSOR") {
        // LaunchedEffect keyed on Unit pops the back stack once when this branch enters
        // composition. It runs as an effect rather than during composition itself, so
        // recompositions of the same branch do not pop again.
        LaunchedEffect(Unit) {
            navController.popBackStack()
        }
        // Returning here keeps the rest of the route from composing while the pop is pending.
        return
    }
    // userRole reads the role a second time and falls back to "PROFESSOR" only if that read is
    // null. activateCourse is called with a null mode for onActivateCourse and with a mode for
    // onActivateCourseWithMode. onBack leaves the same way as the rejection path.
    ActivateCourseScreen(serverState = readServerState(serverState), networkStatus = readNetworkStatus(networkStatus), publicSessionUrl = readPublicSessionUrl(publicSessionUrl), isSyncing = readIsSyncing(isSyncing), userRole = readCurrentUser(currentUser)?.role ?: "PROFESSOR", professorLocation = readProfessorLocation(professorLocation), isSavingLocation = readIsSavingLocation(isSavingLocation), locationError = readLocationError(locationError), showMissingLocationDialog = readMissingLocationDialogVisible(missingLocationDialogVisible), onDismissMissingLocationDialog = {
        viewModel.dismissMissingLocationDialog()
    }, onClearLocationError = {
        viewModel.clearLocationError()
    }, onLookupCep = { cep, onFailure, onSuccess ->
        viewModel.lookupCepForProfessor(cep, onFailure, onSuccess)
    }, onSaveProfessorLocation = { cep, street, number, neighborhood, city, uf, radiusText, onSaved ->
        viewModel.saveProfessorLocation(cep, street, number, neighborhood, city, uf, radiusText, onSaved)
    }, isWebPortalEnabled = readIsWebPortalEnabled(isWebPortalEnabled), selectedActivationMode = readSelectedActivationMode(selectedActivationMode), isSyncingPublicSession = readIsSyncingPublicSession(isSyncingPublicSession), publicSessionSyncError = readPublicSessionSyncError(publicSessionSyncError), onSelectActivationMode = { mode ->
        viewModel.selectActivationMode(mode)
    }, onRetryPublicSessionSync = {
        viewModel.retryPublicCourseSessionSync()
    }, pendingRemoteReauth = readPendingRemoteReauth(pendingRemoteReauth), isConfirmingRemoteReauth = readIsConfirmingRemoteReauth(isConfirmingRemoteReauth), remoteReauthError = readRemoteReauthError(remoteReauthError), onConfirmRemoteReauth = { password ->
        viewModel.confirmRemoteReauth(password)
    }, onDismissRemoteReauth = {
        viewModel.dismissRemoteReauth()
    }, onActivateCourse = {
        viewModel.activateCourse(null)
    }, onActivateCourseWithMode = { mode ->
        viewModel.activateCourse(mode)
    }, onStopCourse = {
        viewModel.stopCourse()
    }, onOpenModule = { moduleId ->
        navController.navigate("module/$moduleId")
    }, onSynchronizeData = {
        viewModel.synchronizeData()
    }, onBack = {
        navController.popBackStack()
    })
}

/*
 * Two composable route bodies each check the signed-in user before showing their screen, then pass
 * the screen callbacks that forward to MainViewModel or NavHostController. The registration route
 * shows its screen only to the role PROFESSOR and otherwise sends the user to login. The
 * management route admits a professor or anyone holding one of three student permissions, and
 * otherwise goes back. When it is admitted, it loads students, exam attempts and questions once.
 * Every callback is wrapped in remember keyed by the view model or nav controller, so
 * recompositions reuse the same lambda instances.
 */

// The student registration screen route and the students management screen route,
// with their callbacks.

@Composable
private fun AnimatedContentScope.StudentRegistrationContent(
    navController: NavHostController,
    viewModel: MainViewModel,
    currentUser: State<UserEntity?>,
    networkStatus: State<NetworkStatusInfo>,
    @Suppress("UNUSED_PARAMETER") it: NavBackStackEntry
) {
    val profUser = readCurrentUser(currentUser)
    // A null user also fails this check, since null?.role is null rather than "PROFESSOR".
    if (profUser?.role != "PROFESSOR") {
        // LaunchedEffect(Unit) runs the navigation once as a side effect instead of during
        // composition. popUpTo(0) clears the whole back stack, so pressing back cannot return
        // here.
        LaunchedEffect(Unit) { navController.navigate("login") { popUpTo(0) } }
        // Returning early means the registration screen is never composed for a rejected user.
        return
    }
    val isOnline = readNetworkStatus(networkStatus).isOnline
    // Keying remember on viewModel keeps the same lambda identity unless the view model instance
    // changes, which avoids needless recomposition of the screen.
    val onLookupCep = remember(viewModel) { { cepValue: String, onResult: (com.example.data.remote.ViaCepResponse) -> Unit -> viewModel.lookupCep(cepValue, onResult) } }
    val onCopyPhoto = remember(viewModel) { { context: android.content.Context, uri: android.net.Uri -> viewModel.copyUriToInternalPhoto(context, uri) } }
    val onNormalizePhoto = remember(viewModel) { { context: android.content.Context, path: String -> viewModel.normalizeCameraPhoto(context, path) } }
    val onRegisterStudent = remember(viewModel) { { input: StudentRegistrationInput, onSuccess: (StudentEntity) -> Unit, onError: (String, Map<String, String>) -> Unit -> viewModel.registerStudent(input, onSuccess, onError) } }
    // popBackStack returns a Boolean, so the trailing Unit makes this lambda match a () -> Unit
    // callback.
    val onStudentRegistrationBack = remember(navController) { { navController.popBackStack(); Unit } }

    StudentRegistrationScreen(
        isOnline = isOnline,
        onLookupCep = onLookupCep,
        onCopyPhotoUri = onCopyPhoto,
        onNormalizeCameraPhoto = onNormalizePhoto,
        onSubmit = onRegisterStudent,
        onBack = onStudentRegistrationBack
    )
}

@Composable
private fun AnimatedContentScope.StudentsManagementContent(
    navController: NavHostController,
    viewModel: MainViewModel,
    currentUser: State<UserEntity?>,
    students: State<List<StudentEntity>>,
    attempts: State<List<ExamAttemptEntity>>,
    questions: State<List<QuestionEntity>>,
    liveExams: State<Map<String, LiveExamProgress>>,
    networkStatus: State<NetworkStatusInfo>,
    @Suppress("UNUSED_PARAMETER") it: NavBackStackEntry
) {
    val adminUser = readCurrentUser(currentUser)
    // For example, a non-professor holding only VIEW_STUDENTS passes, while a user with none of
    // the three permissions is sent back. After this check adminUser is known to be non-null.
    if (adminUser == null || (adminUser.role != "PROFESSOR" && !AdminPermissions.hasPermission(adminUser, "VIEW_STUDENTS") && !AdminPermissions.hasPermission(adminUser, "EDIT_STUDENTS") && !AdminPermissions.hasPermission(adminUser, "DELETE_STUDENTS"))) {
        LaunchedEffect(Unit) { navController.popBackStack() }
        return
    }

    // Keyed on Unit, the refresh runs once when the route enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        refreshFromServer(viewModel)
    }

    // These flags come only from the permission checks. The role is passed separately as
    // currentRole.
    val canEdit = AdminPermissions.hasPermission(adminUser, "EDIT_STUDENTS")
    val canDelete = AdminPermissions.hasPermission(adminUser, "DELETE_STUDENTS")
    val currentStudents = readStudents(students)
    val currentAttempts = readAttempts(attempts)
    val currentQuestions = readQuestions(questions)
    val currentLiveExams = readLiveExams(liveExams)
    val isOnline = readNetworkStatus(networkStatus).isOnline
    val onSetModuleAccess = remember(viewModel) { { studentId: Long, moduleNum: Int, access: Boolean -> viewModel.setModuleAccess(studentId, moduleNum, access) } }
    val onCompleteModule = remember(viewModel) { { studentId: Long, moduleNum: Int -> viewModel.completeModuleForStudent(studentId, moduleNum) } }
    val onAuthorizeFinal = remember(viewModel) { { studentId: Long -> viewModel.authorizeFinalExam(studentId) } }
    val onRetakeAuthorize = remember(viewModel) { { studentId: Long -> viewModel.authorizeRetake(studentId) } }
    val onRenewValidity = remember(viewModel) { { id: Long -> viewModel.renewStudentValidity(id) } }
    val onApplyExam = remember(viewModel) { { viewModel.applyExamSimultaneously() } }
    // The route string is built from the id, so an examId of 42 navigates to "exam/42".
    val onOpenExamNav = remember(navController) { { examId: Long -> navController.navigate("exam/$examId") } }
    val onUpdateStudent = remember(viewModel) { { st: StudentEntity -> viewModel.updateStudentByAdmin(st) } }
    val onDeleteStudent = remember(viewModel) { { st: StudentEntity -> viewModel.deleteStudentByAdmin(st) } }
    // This adapts the screen's entity-based callback to the view model's id-based
    // setStudentBlocked.
    val onSetStudentBlocked = remember(viewModel) { { st: StudentEntity, blocked: Boolean -> viewModel.setStudentBlocked(st.id, blocked) } }
    val onRegisterStudentNav = remember(navController) { { navController.navigate("register_student") } }

    // onBack is remembered inline in the same way as the registration back action, with a trailing
    // Unit for the same reason.
    StudentsManagementScreen(
        role = adminUser.role,
        canEdit = canEdit,
        canDelete = canDelete,
        students = currentStudents,
        attempts = currentAttempts,
        questions = currentQuestions,
        liveExams = currentLiveExams,
        isOnline = isOnline,
        onSetModuleAccess = onSetModuleAccess,
        onCompleteModule = onCompleteModule,
        onAuthorizeExam = onAuthorizeFinal,
        onAuthorizeRetake = onRetakeAuthorize,
        onRenewValidity = onRenewValidity,
        onApplyExamSimultaneously = onApplyExam,
        onLaunchExamForStudent = onOpenExamNav,
        onEditStudentAdmin = onUpdateStudent,
        onDeleteStudentAdmin = onDeleteStudent,
        onSetStudentBlocked = onSetStudentBlocked,
        onNavigateRegister = onRegisterStudentNav,
        onBack = remember(navController) { { navController.popBackStack(); Unit } }
    )
}

/*
 * Registers two professor-only screens in the navigation graph and wires their callbacks to the
 * shared MainViewModel. Each destination reads the passed-in State objects during composition, so
 * a change in the signed-in user, modules, students, questions, audio state or network status
 * recomposes it. A non-professor, or no user at all, is redirected to the dashboard. Otherwise the
 * screen gets snapshot values and callbacks that forward straight to the view model or pop the
 * back stack.
 */

// Module detail and question bank destinations and the callbacks they hand to the screens.

private fun NavController.navigateToSingleTop(route: String) {
    // Pops back to the graph's start destination and saves the popped entries' state.
    // launchSingleTop avoids stacking a second copy of the target, and restoreState brings back
    // any state saved earlier for that route.
    this.navigate(route) {
        launchSingleTop = true
        popUpTo(graph.startDestinationId) { saveState = true }
        restoreState = true
    }
}

/**
 * Takes State holders rather than plain values, so the route lambdas below read .value themselves
 * and stay current on recomposition.
 */
fun NavGraphBuilder.mainAppNavGraph(
    navController: NavHostController,
    viewModel: MainViewModel,
    currentUser: State<UserEntity?>,
    modules: State<List<CourseModuleEntity>>,
    students: State<List<StudentEntity>>,
    questions: State<List<QuestionEntity>>,
    audioUiState: State<CourseAudioUiState>,
    networkStatus: State<NetworkStatusInfo>
) {
    composable(route = "module/{moduleId}", arguments = listOf(navArgument("moduleId") { type = NavType.IntType })) { backStackEntry ->
        // Only professors may open module details; anyone else is sent back
        if (currentUser.value?.role != "PROFESSOR") {
            // Keying on Unit runs the redirect once while this branch stays in composition;
            // calling navigate directly here would fire on every recomposition.
            LaunchedEffect(Unit) {
                navController.navigateToSingleTop("professor_home")
            }
        } else {
            // The fallback of 1 applies only when arguments is null; Bundle.getInt yields 0 for an
            // absent key.
            val moduleId = backStackEntry.arguments?.getInt("moduleId") ?: 1
            // Inside this branch the role has just been checked as PROFESSOR, so the empty-string
            // fallback only matters if the user changes between reads.
            ModuleDetailScreen(
                moduleId = moduleId,
                userRole = currentUser.value?.role ?: "",
                modules = modules.value,
                students = students.value,
                isOnline = networkStatus.value.isOnline,
                audioUiState = audioUiState.value,
                onSelectAudioTrack = { track -> viewModel.selectAndPlayAudio(track) },
                onPlayOrResumeAudio = { modId -> viewModel.playOrResumeModuleAudio(modId) },
                onPauseAudio = { viewModel.pauseAudio() },
                onResumeAudio = { viewModel.resumeAudio() },
                onStopAudio = { viewModel.stopAudio() },
                onSeekTo = { pos -> viewModel.seekAudioTo(pos) },
                onSeekBy = { delta -> viewModel.seekAudioBy(delta) },
                onIncreaseVolume = { viewModel.increaseAudioVolume() },
                onDecreaseVolume = { viewModel.decreaseAudioVolume() },
                onToggleAudioBroadcast = { viewModel.toggleAudioBroadcastEnabled() },
                onReleaseModule = { modId, rel -> viewModel.toggleModuleRelease(modId, rel) },
                onSetStateRelease = { modId -> viewModel.releaseModuleByProfessor(modId) },
                onRegisterAttendance = { studentId, modId -> viewModel.registerModuleAttendanceByProfessor(studentId, modId) },
                onStartModuleForStudent = { studentId, modId -> viewModel.startModuleForStudent(studentId, modId) },
                onCompleteModuleForStudent = { studentId, modId -> viewModel.completeModuleForStudent(studentId, modId) },
                onRefresh = { viewModel.refreshFromServerSilently() },
                onBack = { navController.popBackStack() }
            )
        }
    }

    composable(route = "question_bank") {
        // Same role guard as module detail; a null user also fails the comparison and is
        // redirected.
        if (currentUser.value?.role != "PROFESSOR") {
            LaunchedEffect(Unit) {
                navController.navigateToSingleTop("professor_home")
            }
        } else {
            QuestionBankScreen(
                questions = questions.value,
                isOnline = networkStatus.value.isOnline,
                onBack = { navController.popBackStack() }
            )
        }
    }

}

/*
 * Three composable route bodies read the current user from a State and decide access by role
 * string or AdminPermissions. Each then either composes its screen with MainViewModel callbacks or
 * launches a guard effect built from the NavHostController. State values are read through the
 * chamarIcbmRoot lambda helpers rather than directly. Every screen closes by popping the back
 * stack, and the exam route first clears stored local progress.
 */

// Routes for the professor exam screen, the exam results screen and the digital
// ID cards screen, with the access checks and effects that go with them.
// Users without access are sent away by a guard effect.
@Composable
@Suppress("FunctionName")
fun androidx.compose.animation.AnimatedContentScope.chamarIcbmRootExamRoute(
navController: androidx.navigation.NavHostController,
viewModel: com.example.ui.viewmodel.MainViewModel,
currentUser: State<UserEntity?>,
students: State<List<StudentEntity>>,
courseConfig: State<CourseConfigEntity>,
it: androidx.navigation.NavBackStackEntry,
) {
// Only the PROFESSOR role opens the exam, so a null user or any other role falls through to the
// guard.
if (readCurrentUser(currentUser)?.role == "PROFESSOR") {
// A missing argument bundle gives 0L, and Bundle.getLong also returns 0 for an absent key. The
// lookup then matches only a student with id 0, and otherwise student is null and ExamScreen
// receives null.
val studentIdStr = it.arguments?.getLong("studentId") ?: 0L
val student = readStudents(students).find { s -> s.id == studentIdStr }

// onBack clears saved local progress, keyed by studentCode, only when a student was found, and it
// does this before popping the screen.
ExamScreen(
student = student,
userRole = readCurrentUser(currentUser)?.role ?: "",
passingThresholdPercent = readCourseConfig(courseConfig).passingScorePercent,
loadQuestions = { loadShuffledExamQuestions(viewModel) },
onAnswerProgress = { code: kotlin.String, name: kotlin.String, startedAt: kotlin.Long, answers: Map<kotlin.Int, kotlin.String> -> viewModel.updateLocalExamProgress(code, name, startedAt, answers) },
onSubmitExam = { sid: kotlin.Long, starts: kotlin.Long, answersArr: List<com.example.data.repository.ExamAnswerSubmission>, cb -> viewModel.submitExamAttempt(sid, starts, answersArr, cb) },
onBack = {
student?.studentCode?.let { code ->
viewModel.clearLocalExamProgress(code)
}
navController.popBackStack()
}
)
} else {
// Keying the effect on Unit means the guard block runs once when this branch enters composition,
// not on every recomposition.
LaunchedEffect(Unit, leaveExamRoute(navController))
}
}

@Composable
@Suppress("FunctionName")
fun androidx.compose.animation.AnimatedContentScope.chamarIcbmRootResultsRoute(
navController: androidx.navigation.NavHostController,
viewModel: com.example.ui.viewmodel.MainViewModel,
currentUser: State<UserEntity?>,
attempts: State<List<ExamAttemptEntity>>,
students: State<List<StudentEntity>>,
questions: State<List<QuestionEntity>>,
liveExams: State<Map<String, LiveExamProgress>>,
networkStatus: State<NetworkStatusInfo>,
it: androidx.navigation.NavBackStackEntry,
) {
val u = readCurrentUser(currentUser)
// Any signed-in role except INTERCESSOR gets the results screen, while a null user or INTERCESSOR
// is sent to the guard.
if (u != null && u.role != "INTERCESSOR") {
// The loader starts alongside the screen and runs once per entry into this branch. Until it
// finishes, the screen shows whatever the State lists already hold.
LaunchedEffect(Unit, refreshSilently(viewModel))
ExamResultsScreen(
role = u.role,
attempts = readAttempts(attempts),
students = readStudents(students),
questions = readQuestions(questions),
liveExams = readLiveExams(liveExams),
isOnline = readNetworkStatus(networkStatus).isOnline,
onAuthorizeRetake = { aid: kotlin.Long -> viewModel.authorizeRetake(aid) },
onBack = {
navController.popBackStack()
}
)
} else {
LaunchedEffect(Unit, leaveResultsRoute(navController))
}
}

@Composable
@Suppress("FunctionName")
fun androidx.compose.animation.AnimatedContentScope.chamarIcbmRootCardsRoute(
navController: androidx.navigation.NavHostController,
viewModel: com.example.ui.viewmodel.MainViewModel,
currentUser: State<UserEntity?>,
cards: State<List<DigitalIdCardEntity>>,
students: State<List<StudentEntity>>,
courseConfig: State<CourseConfigEntity>,
networkStatus: State<NetworkStatusInfo>,
it: androidx.navigation.NavBackStackEntry,
) {
val u = readCurrentUser(currentUser)
// Viewing needs PROFESSOR or either card permission. For example, under these checks a SUPERADMIN
// holding neither VIEW_CARDS nor DOWNLOAD_CARDS is refused here.
val canView = u != null && (u.role == "PROFESSOR" || AdminPermissions.hasPermission(u, "VIEW_CARDS") || AdminPermissions.hasPermission(u, "DOWNLOAD_CARDS"))
if (!canView) {
LaunchedEffect(Unit) { leaveCardsRoute(navController) }
// Returning early keeps both the loader effect and the screen out of composition for refused
// users.
return
}
u?.let { user ->
LaunchedEffect(Unit) { refreshFromServerAndCards(viewModel) }
// Generating needs PROFESSOR or DOWNLOAD_CARDS, so a user admitted only through VIEW_CARDS gets
// canGen false.
val canGen = u.role == "PROFESSOR" || AdminPermissions.hasPermission(u, "DOWNLOAD_CARDS")
// Distributing also admits SUPERADMIN. A SUPERADMIN with only VIEW_CARDS therefore gets canDist
// true and canGen false.
val canDist = u.role == "PROFESSOR" || u.role == "SUPERADMIN" || AdminPermissions.hasPermission(u, "DOWNLOAD_CARDS")
DigitalCardsScreen(
role = u.role,
canDownloadPdf = canGen,
canShareWhatsApp = canDist,
cards = readCards(cards),
students = readStudents(students),
apiBaseUrl = readCourseConfig(courseConfig).apiBaseUrl,
isOnline = readNetworkStatus(networkStatus).isOnline,
onPrepareCardPhoto = { card: com.example.data.local.DigitalIdCardEntity -> viewModel.prepareDigitalCardPhoto(card) },
onOpenPdf = { context, card: com.example.data.local.DigitalIdCardEntity -> viewModel.openDigitalCardPdf(context, card) },
onShareWhatsApp = { context, card: com.example.data.local.DigitalIdCardEntity -> viewModel.shareDigitalCardWhatsApp(context, card) },
onBack = {
navController.popBackStack()
}
)
}
}

/**
 * Corpo de coroutine que volta uma tela na pilha de navegação.
 */
fun leaveExamRoute(navController: NavHostController): suspend CoroutineScope.() -> Unit = {
        navController.popBackStack()
    }

/**
 * Corpo de coroutine que volta uma tela na pilha de navegação.
 */
fun leaveResultsRoute(navController: NavHostController): suspend CoroutineScope.() -> Unit = {
        navController.popBackStack()
    }

/**
 * Corpo de coroutine que atualiza os dados do servidor sem feedback visual.
 */
fun refreshSilently(viewModel: MainViewModel): suspend CoroutineScope.() -> Unit = {
        viewModel.refreshFromServerSilently()
    }
