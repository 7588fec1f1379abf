/*
 * Unwraps the Compose State holders that feed the root screen into plain values, and draws the
 * app-wide snackbar whose colour follows the current feedback message. Each reader returns exactly
 * State.value with no default, so a nullable holder passes null through and callers decide what to
 * do with it. Because each reader reads State.value, calling one from composable code subscribes
 * that scope, and a new value in the holder makes it recompose. The snackbar host joins two
 * separate sources: the text and actions come from the SnackbarHostState queue, while the colour
 * comes from the feedback State.
 */
package com.example

import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavBackStackEntry
import com.example.audio.CourseAudioUiState
import com.example.core.util.ProfessorLocationConfig
import com.example.data.local.ActivityLogEntity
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
import com.example.server.CourseServerState
import com.example.server.LiveExamProgress
import com.example.ui.theme.crimsonRejected
import com.example.ui.theme.emeraldApproved
import com.example.ui.viewmodel.CourseActivationMode
import com.example.ui.viewmodel.DashboardStats
import com.example.ui.viewmodel.FeedbackMessage
import com.example.ui.viewmodel.PendingRemoteReauth
import com.example.ui.viewmodel.ProfessorSlideRemoteState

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

private fun readNetworkStatus(networkStatus: State<NetworkStatusInfo?>): NetworkStatusInfo? = networkStatus.value

private fun readServerState(serverState: State<CourseServerState?>): CourseServerState? = serverState.value

/**
 * The reader never turns null into emptyMap(), so null and an empty map stay distinct. A caller
 * can tell a holder that has produced no map apart from one that produced a map with no entries.
 */
private fun readLiveExams(liveExams: State<Map<String, LiveExamProgress>?>): Map<String, LiveExamProgress>? = liveExams.value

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
 * Like every list reader in this file, this returns null as is and never turns it into
 * emptyList(). Code that iterates the result needs a null check or ?: emptyList() first.
 */
private fun readAllUsers(allUsers: State<List<UserEntity>?>): List<UserEntity>? = allUsers.value

private fun readProfessorUser(professorUser: State<UserEntity?>): UserEntity? = professorUser.value

private fun readCourseConfig(courseConfig: State<CourseConfigEntity?>): CourseConfigEntity? = courseConfig.value

private fun readStats(stats: State<DashboardStats?>): DashboardStats? = stats.value

private fun readModules(modules: State<List<CourseModuleEntity>?>): List<CourseModuleEntity>? = modules.value

private fun readStudents(students: State<List<StudentEntity>?>): List<StudentEntity>? = students.value

private fun readQuestions(questions: State<List<QuestionEntity>?>): List<QuestionEntity>? = questions.value

private fun readAttempts(attempts: State<List<ExamAttemptEntity>?>): List<ExamAttemptEntity>? = attempts.value

private fun readCards(cards: State<List<DigitalIdCardEntity>?>): List<DigitalIdCardEntity>? = cards.value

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
