/*
 * Renders the professor's dashboard: a top bar and body inside a Scaffold, plus a slide-management
 * dialog and a password-change dialog drawn over them. The caller owns all data and actions, and
 * this screen only forwards them. The screen keeps just two flags of its own, which decide whether
 * each dialog is visible. Both the body and the dialogs change those flags through lambdas.
 */
package com.example.ui.screens

import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.example.audio.CourseAudioTrack
import com.example.audio.CourseAudioUiState
import com.example.data.local.UserEntity
import com.example.server.CourseServerState
import com.example.ui.viewmodel.DashboardStats
import com.example.ui.viewmodel.ProfessorSlideRemoteState

/**
 * Most callbacks default to no-ops, so a caller can omit controls it does not support; only sync,
 * navigation, password change and logout are required.
 */
@Composable
fun ProfessorDashboardScreen(
    user: UserEntity,
    stats: DashboardStats,
    serverState: CourseServerState,
    isOnline: Boolean,
    isSyncing: Boolean,
    isSlideActive: Boolean = false,
    slideRemoteState: ProfessorSlideRemoteState = ProfessorSlideRemoteState(isSlideActive),
    isCheckingSlideState: Boolean = false,
    isTogglingSlide: Boolean = false,
    slideError: String? = null,
    audioUiState: CourseAudioUiState = CourseAudioUiState(),
    onSyncClick: () -> Unit,
    onNavigate: (String) -> Unit,
    onOpenSlideModal: () -> Unit = {},
    onRefreshSlideState: () -> Unit = {},
    onToggleSlide: (Boolean?) -> Unit = {},
    onSelectSlideModule: (Int) -> Unit = {},
    onSlidePreviousScreen: () -> Unit = {},
    onSlideNextScreen: () -> Unit = {},
    onSlideTogglePlay: () -> Unit = {},
    onSlideTriggerFullscreen: () -> Unit = {},
    onClearSlideError: () -> Unit = {},
    onSelectAndPlayAudio: (CourseAudioTrack) -> Unit = {},
    onPlayAudio: (Int) -> Unit = {},
    onPauseAudio: () -> Unit = {},
    onResumeAudio: () -> Unit = {},
    onStopAudio: () -> Unit = {},
    onSeekAudioTo: (Long) -> Unit = {},
    onSeekAudioBy: (Long) -> Unit = {},
    onIncreaseVolume: () -> Unit = {},
    onDecreaseVolume: () -> Unit = {},
    onToggleAudioBroadcast: () -> Unit = {},
    onChangeOwnPassword: (String, String, String, (String) -> Unit, () -> Unit) -> Unit,
    onLogout: () -> Unit
) {
    // Held with remember, not rememberSaveable, so an open dialog closes again after a
    // configuration change such as rotation.
    var showChangePasswordDialog by remember { mutableStateOf(false) }
    var showSlideModal by remember { mutableStateOf(false) }

    // The top bar and body share the same sync and logout callbacks, so both places trigger
    // identical actions.
    Scaffold(
        topBar = {
            ProfessorDashboardTopBar(
                isOnline = isOnline,
                isSyncing = isSyncing,
                onSyncClick = onSyncClick,
                onLogout = onLogout,
            )
        },
        content = { padding ->
            ProfessorDashboardBody(
                padding = padding,
                stats = stats,
                serverState = serverState,
                isSlideActive = isSlideActive,
                isSyncing = isSyncing,
                onSyncClick = onSyncClick,
                onNavigate = onNavigate,
                onLogout = onLogout,
                onOpenChangePassword = { showChangePasswordDialog = true },
                onOpenSlideModal = {
                    onClearSlideError()
                    showSlideModal = true
                    onOpenSlideModal()
                },
            )
        }
    )

    // The dialog reads the live slide props on every recomposition, so updates from the caller
    // appear while it stays open.
    if (showSlideModal) {
        // The state is copied with the current isSlideActive, so the dialog matches the flag even
        // if slideRemoteState lags behind. The toggle always forwards null, never an explicit true
        // or false.
        SlideManagementDialog(
            isSlideActive = isSlideActive,
            state = slideRemoteState.copy(isSlideActive),
            isCheckingSlideState = isCheckingSlideState,
            isTogglingSlide = isTogglingSlide,
            running = serverState.isRunning,
            isOnline = isOnline,
            slideError = slideError,
            onRefreshSlideState = onRefreshSlideState,
            onToggleSlide = { onToggleSlide(null) },
            onSelectSlideModule = onSelectSlideModule,
            onSlidePreviousScreen = onSlidePreviousScreen,
            onSlideNextScreen = onSlideNextScreen,
            onSlideTogglePlay = onSlideTogglePlay,
            onSlideTriggerFullscreen = onSlideTriggerFullscreen,
            onDismiss = {
                onClearSlideError()
                showSlideModal = false
            }
        )
    }

    // The error is cleared both when the slide dialog opens and when it is dismissed, so an old
    // message never shows on reopen.
    if (showChangePasswordDialog) {
        ChangePasswordDialog(
            title = "Alterar Senha do Professor",
            onDismiss = { showChangePasswordDialog = false },
            onConfirm = { currentPassword, newPassword, confirmPassword, onError ->
                onChangeOwnPassword(currentPassword, newPassword, confirmPassword, onError) {
                    // Only the success callback closes the dialog; on failure onError receives the
                    // message and the dialog stays open for another try.
                    showChangePasswordDialog = false
                }
            }
        )
    }
}
