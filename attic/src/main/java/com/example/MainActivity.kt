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

import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.example.ui.components.KeepScreenOnEffect
import com.example.ui.viewmodel.MainViewModel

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
        snackbarHost = { snackbarHostState.SnackbarHost(feedback) }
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
