/*
 * Shows the course activation screen only to a professor and connects every action on it to
 * MainViewModel. The route gets each piece of screen state as a Compose State and passes it
 * through the chamarIcbmRootLambda helpers into ActivateCourseScreen, while each callback forwards
 * to the matching view-model method. Any other role, or no user at all, is removed from the back
 * stack instead of seeing the screen.
 */
package com.example

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.core.util.ProfessorLocationConfig
import com.example.data.local.UserEntity
import com.example.data.remote.NetworkStatusInfo
import com.example.server.CourseServerState
import com.example.ui.screens.ActivateCourseScreen
import com.example.ui.viewmodel.CourseActivationMode
import com.example.ui.viewmodel.MainViewModel
import com.example.ui.viewmodel.PendingRemoteReauth

/**
 * The role check comes before any UI, so a rejected user never composes the screen. The scope and
 * entry parameters are not read in the shown body.
 */
@Composable()
private fun activateCourseRoute(navController: NavHostController, viewModel: MainViewModel, currentUser: State<UserEntity?>, serverState: State<CourseServerState>, networkStatus: State<NetworkStatusInfo>, publicSessionUrl: State<String>, isSyncing: State<Boolean>, professorLocation: State<ProfessorLocationConfig?>, isSavingLocation: State<Boolean>, locationError: State<String?>, missingLocationDialogVisible: State<Boolean>, isWebPortalEnabled: State<Boolean>, selectedActivationMode: State<CourseActivationMode?>, isSyncingPublicSession: State<Boolean>, publicSessionSyncError: State<String?>, pendingRemoteReauth: State<PendingRemoteReauth?>, isConfirmingRemoteReauth: State<Boolean>, remoteReauthError: State<String?>, scope: AnimatedContentScope, entry: NavBackStackEntry) {
    // When chamarIcbmRootLambda2 yields null, role is null, and null never equals "PROFESSOR", so
    // a missing user takes the rejection path.
    val role = chamarIcbmRootLambda2(currentUser)?.role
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
    // null. activateCourse is called without arguments for onActivateCourse and with a mode for
    // onActivateCourseWithMode. onBack leaves the same way as the rejection path.
    ActivateCourseScreen(serverState = chamarIcbmRootLambda5(serverState), networkStatus = chamarIcbmRootLambda4(networkStatus), publicSessionUrl = chamarIcbmRootLambda7(publicSessionUrl), isSyncing = chamarIcbmRootLambda16(isSyncing), userRole = chamarIcbmRootLambda2(currentUser)?.role ?: "PROFESSOR", professorLocation = chamarIcbmRootLambda43(professorLocation), isSavingLocation = chamarIcbmRootLambda44(isSavingLocation), locationError = chamarIcbmRootLambda45(locationError), showMissingLocationDialog = chamarIcbmRootLambda46(missingLocationDialogVisible), onDismissMissingLocationDialog = {
        viewModel.dismissMissingLocationDialog()
    }, onClearLocationError = {
        viewModel.clearLocationError()
    }, onLookupCep = { cep, onFailure, onSuccess ->
        viewModel.lookupCepForProfessor(cep, onFailure, onSuccess)
    }, onSaveProfessorLocation = { cep, street, number, neighborhood, city, uf, radiusText, onSaved ->
        viewModel.saveProfessorLocation(cep, street, number, neighborhood, city, uf, radiusText, onSaved)
    }, isWebPortalEnabled = chamarIcbmRootLambda8(isWebPortalEnabled), selectedActivationMode = chamarIcbmRootLambda9(selectedActivationMode), isSyncingPublicSession = chamarIcbmRootLambda10(isSyncingPublicSession), publicSessionSyncError = chamarIcbmRootLambda11(publicSessionSyncError), onSelectActivationMode = { mode ->
        viewModel.selectActivationMode(mode)
    }, onRetryPublicSessionSync = {
        viewModel.retryPublicCourseSessionSync()
    }, pendingRemoteReauth = chamarIcbmRootLambda12(pendingRemoteReauth), isConfirmingRemoteReauth = chamarIcbmRootLambda13(isConfirmingRemoteReauth), remoteReauthError = chamarIcbmRootLambda14(remoteReauthError), onConfirmRemoteReauth = { password ->
        viewModel.confirmRemoteReauth(password)
    }, onDismissRemoteReauth = {
        viewModel.dismissRemoteReauth()
    }, onActivateCourse = {
        viewModel.activateCourse()
    }, onActivateCourseWithMode = { mode ->
        viewModel.activateCourse(mode)
    }, onStopCourse = {
        viewModel.stopCourse()
    }, onSynchronizeData = {
        viewModel.synchronizeData()
    }, onBack = {
        navController.popBackStack()
    })
}
