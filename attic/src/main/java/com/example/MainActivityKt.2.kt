/*
 * Decides what the professor dashboard route shows from the current user and feeds the dashboard
 * live state. A professor who must change their password is redirected. A professor without that
 * flag triggers a one-time data load and sees the dashboard. Anyone else is sent to login. Every
 * other source is read as a State value, so a change in any of them recomposes the screen, while
 * user actions flow back through lambdas that call the view model.
 */
package com.example

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.audio.CourseAudioUiState
import com.example.data.local.UserEntity
import com.example.server.CourseServerState
import com.example.ui.screens.ProfessorDashboardScreen
import com.example.ui.viewmodel.DashboardStats
import com.example.ui.viewmodel.MainViewModel
import com.example.ui.viewmodel.ProfessorSlideRemoteState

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
                navController.navigate("change_password") {
                    // popUpTo(0) with inclusive removes every back-stack entry, start destination
                    // included, so Back cannot return to the dashboard from the new screen.
                    popUpTo(0) { inclusive = true }
                }
            }
        } else {
            // Keyed on Unit, the load runs once when this branch enters composition and is not
            // repeated on recomposition; it runs again only if the branch leaves composition and
            // comes back.
            LaunchedEffect(Unit) {
                viewModel.loadProfessorData()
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
            // the force flag. The password callback passes the error handler through and wraps the
            // success handler in a no-argument lambda.
            ProfessorDashboardScreen(
                currentUser = user,
                stats = stats,
                serverState = serverState,
                isOnline = netInfo.isOnline,
                isSynchronizing = isSynchronizing,
                isSlideActive = isSlideActive,
                remoteSlideState = remoteSlideState,
                isCheckingSlideState = isCheckingSlide,
                isTogglingSlide = isTogglingSlide,
                slideError = slideError,
                audioUiState = audioState,
                onSynchronize = { viewModel.synchronizeData() },
                onNavigate = { route -> navController.navigate(route) },
                onRefreshSlideForced = { viewModel.refreshProfessorSlideState(force = true) },
                onRefreshSlide = { viewModel.refreshProfessorSlideState(force = false) },
                onToggleSlide = { active -> viewModel.toggleProfessorSlide(active) },
                onSelectSlideModule = { modId -> viewModel.selectSlideModule(modId) },
                onSlidePrevious = { viewModel.navigateSlidePrevious() },
                onSlideNext = { viewModel.navigateSlideNext() },
                onToggleSlidePlayback = { viewModel.toggleSlidePlayback() },
                onSlideFullscreen = { viewModel.triggerSlideFullscreen() },
                onClearSlideError = { viewModel.clearSlideError() },
                onSelectAudio = { track -> viewModel.selectAndPlayAudio(track) },
                onPlayModuleAudio = { moduleId -> viewModel.playOrResumeModuleAudio(moduleId) },
                onPauseAudio = { viewModel.pauseAudio() },
                onResumeAudio = { viewModel.resumeAudio() },
                onStopAudio = { viewModel.stopAudio() },
                onSeekAudioTo = { pos -> viewModel.seekAudioTo(pos) },
                onSeekAudioBy = { delta -> viewModel.seekAudioBy(delta) },
                onIncreaseVolume = { viewModel.increaseAudioVolume() },
                onDecreaseVolume = { viewModel.decreaseAudioVolume() },
                onToggleAudioBroadcast = { viewModel.toggleAudioBroadcastEnabled() },
                onChangePassword = { old, new1, new2, onErr, onOk -> viewModel.changeOwnPassword(old, new1, new2, onErr) { onOk() } },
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
