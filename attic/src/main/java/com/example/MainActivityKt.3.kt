/*
 * Registers the superadmin dashboard navigation destination, reading its inputs from State holders
 * passed in by the caller. Each composition reads the current user and picks one of three
 * branches: redirect to password change, show the dashboard, or redirect to landing. Dashboard
 * actions are forwarded to MainViewModel methods, and in-app navigation goes through the
 * NavHostController. One-time side effects use LaunchedEffect keyed on Unit, so each runs once
 * every time its branch enters composition.
 */
package com.example

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.example.data.local.AdminPermissions
import com.example.data.local.CourseConfigEntity
import com.example.data.local.UserEntity
import com.example.data.remote.ServerBackupItemDto
import com.example.data.remote.ServerIntegrityFileDto
import com.example.data.repository.LocalBackupSummary
import com.example.ui.screens.SuperadminDashboardScreen
import com.example.ui.viewmodel.DashboardStats
import com.example.ui.viewmodel.MainViewModel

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
    courseConfig: State<CourseConfigEntity?>,
    stats: State<DashboardStats?>,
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
    composable(route = "superadmin_dashboard") {
        // A null user fails the check below and falls to the landing redirect.
        val user = currentUser.value
        if (user != null && AdminPermissions.isGovernanceRole(user.role)) {
            // This check comes before the dashboard branch, so a user who must change their
            // password never sees the dashboard or triggers its initial sync.
            if (user.mustChangePassword) {
                // Because the key is Unit, this effect is not re-run on recomposition while the
                // branch stays active. It runs again only if the branch leaves composition and
                // comes back.
                LaunchedEffect(Unit) {
                    // No popUpTo is given, so this destination stays on the back stack beneath
                    // change_password.
                    navController.navigate("change_password")
                }
            } else {
                LaunchedEffect(Unit) {
                    // This starts one sync when the dashboard first appears. Later syncs come only
                    // from onSyncData.
                    viewModel.synchronizeData()
                }
                // For the password change, the view model's success callback receives an argument
                // that is discarded. The screen's onSuccess therefore takes no parameters.
                // isOnline is taken out of NetworkStatusInfo rather than passing the whole object.
                SuperadminDashboardScreen(
                    currentUser = user,
                    currentProfessor = professorUser.value,
                    allUsers = allUsers.value,
                    courseConfig = courseConfig.value,
                    stats = stats.value,
                    isOnline = networkStatus.value.isOnline,
                    isSyncing = isSyncing.value,
                    localBackups = localBackups.value,
                    serverBackups = serverBackups.value,
                    backupDirProtected = backupDirProtected.value,
                    serverIntegrityFiles = serverIntegrityFiles.value,
                    serverIntegrityClean = serverIntegrityClean.value,
                    onSyncData = { viewModel.synchronizeData() },
                    onNavigate = { navController.navigate(it) },
                    onToggleProfessorBlocked = { viewModel.toggleProfessorBlocked(it) },
                    onResetProfessorPassword = { pass, onSuccess -> viewModel.resetProfessorPassword(pass, onSuccess) },
                    onSaveStaffUser = { email, nombre, role, pass, perms, onSuccess -> viewModel.saveStaffUser(email, nombre, role, pass, perms, onSuccess) },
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
                navController.navigate("landing")
            }
        }
    }
}
