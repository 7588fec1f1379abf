/*
 * Builds the app's whole navigation graph inside one composable that reads all of its data from
 * MainViewModel. Each ViewModel flow is collected once at the top, and the values are shared by
 * every route, so an emission recomposes whichever screen is showing. Every route checks
 * currentUser, and sometimes its role, before drawing its screen; when the check fails, it
 * navigates to the login or home route instead. Screens report back through lambdas that either
 * call ViewModel actions or move the NavController back or forward.
 */
package com.example

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.example.data.local.AdminPermissions
import com.example.ui.screens.ActivityLogsScreen
import com.example.ui.screens.CertificatesScreen
import com.example.ui.screens.ReportsScreen
import com.example.ui.screens.SyncCenterScreen
import com.example.ui.viewmodel.MainViewModel

/**
 * Opts in because SharedTransitionLayout below is an experimental animation API; the home route
 * hands its AnimatedContentScope to HomeScreen for shared-element use.
 */
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
fun ChamarIcbmRoot(
    viewModel: MainViewModel
) {
    val navController = rememberNavController()
    // collectAsStateWithLifecycle gathers values only while the lifecycle is at least STARTED, so
    // these states keep their last value while the app is in the background.
    val currentUser by viewModel.currentUser.collectAsStateWithLifecycle()
    val stats by viewModel.dashboardStats.collectAsStateWithLifecycle()
    val students by viewModel.students.collectAsStateWithLifecycle()
    val blockedUsers by viewModel.blockedUsers.collectAsStateWithLifecycle()
    val courseConfig by viewModel.courseConfig.collectAsStateWithLifecycle()
    val syncLogs by viewModel.syncLogs.collectAsStateWithLifecycle()
    val activityLogs by viewModel.activityLogs.collectAsStateWithLifecycle()
    val serverBackups by viewModel.serverBackups.collectAsStateWithLifecycle()
    val serverSecurityLogs by viewModel.serverSecurityLogs.collectAsStateWithLifecycle()
    val isSyncing by viewModel.isSyncing.collectAsStateWithLifecycle()
    val networkStatus by viewModel.networkStatus.collectAsStateWithLifecycle()
    val attempts by viewModel.attempts.collectAsStateWithLifecycle()
    val digitalCards by viewModel.cards.collectAsStateWithLifecycle()
    val certificates by viewModel.certificates.collectAsStateWithLifecycle()

    // The graph always opens on home, and home itself forwards to the login route when no user is
    // signed in.
    val startDestination = "home"

    androidx.compose.foundation.layout.BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        androidx.compose.animation.SharedTransitionLayout {
            // Going forward, the new screen fades and slides in from the start edge over 280 ms,
            // while the old one only fades out over 180 ms. Going back mirrors the slide from the
            // end edge, and the leaving screen slides for 280 ms although its fade ends at 180 ms.
            NavHost(
                navController = navController,
                startDestination = startDestination,
                enterTransition = { fadeIn(tween(280)) + slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Start, tween(280, easing = LinearOutSlowInEasing)) },
                exitTransition = { fadeOut(tween(180)) },
                popEnterTransition = { fadeIn(tween(280)) + slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.End, tween(280, easing = LinearOutSlowInEasing)) },
                popExitTransition = { fadeOut(tween(180)) + slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.End, tween(280, easing = FastOutLinearInEasing)) }
            ) {
        // Home Route
        composable("home") {
            if (currentUser == null) {
                // With the key Unit, the effect starts once each time this branch enters
                // composition, not on every recomposition, so only one navigate call is issued
                // while the user stays null.
                LaunchedEffect(Unit) {
                    navController.navigate(ROUTE_LOGIN) {
                        // Removing home, inclusive, takes it off the back stack, so pressing back
                        // on the login screen cannot return to a home screen that has no user.
                        popUpTo("home") { inclusive = true }
                    }
                }
            } else {
                HomeScreen(
                    user = currentUser,
                    stats = stats,
                    courseConfig = courseConfig,
                    currentRoute = "home",
                    isOnline = networkStatus.isOnline,
                    isSyncing = isSyncing,
                    onQuickSync = { viewModel.synchronizeData() },
                    onLogout = {
                        viewModel.logout()
                    },
                    onNavigate = { route: String ->
                        if (route != "home") {
                            // Skipping "home" stops a tap on the current route from pushing a
                            // second home entry onto the stack.
                            navController.navigate(route)
                        }
                    },
                    userBadgeDrawable = userBadgeDrawable,
                    logoDrawable = logoDrawable,
                    animatedContentScope = this@composable
                )
            }
        }

        composable(ROUTE_EXAM) {
            if (currentUser == null) {
                // Same rule as home: with no signed-in user the exam screen is replaced by login,
                // and home is removed from the stack.
                navController.navigate(ROUTE_LOGIN) {
                    popUpTo("home") { inclusive = true }
                }
            } else {
                // When the exam finishes, its entry is popped and control returns to whatever
                // screen opened it.
                ExamScreen(
                    viewModel = viewModel,
                    currentUser = currentUser,
                    onExamFinished = {
                        navController.popBackStack()
                    }
                )
            }
        }

        composable("results") {
            if (currentUser == null) {
                navController.navigate(ROUTE_LOGIN) {
                    popUpTo("home") { inclusive = true }
                }
            } else {
                ResultsScreen(
                    attempts = attempts,
                    user = currentUser,
                    courseConfig = courseConfig,
                    onViewCertificate = { certCode ->
                        navController.navigate("certificates")
                    },
                    onBack = {
                        navController.popBackStack()
                    }
                )
            }
        }

        composable(ROUTE_DIGITAL_ID) {
            if (currentUser == null) {
                navController.navigate(ROUTE_LOGIN) {
                    popUpTo("home") { inclusive = true }
                }
            } else {
                DigitalIdScreen(
                    user = currentUser,
                    cards = digitalCards,
                    isOnline = networkStatus.isOnline,
                    onSyncCards = { viewModel.synchronizeData() },
                    onBack = {
                        navController.popBackStack()
                    }
                )
            }
        }

        composable(ROUTE_GENERATE_REPORT) {
            // Access is allowed when the role equals "PROFESSOR" exactly, or when AdminPermissions
            // grants "GENERATE_REPORTS". A null user or any other role goes to home rather than to
            // login, and home then forwards a null user on to login.
            if (currentUser == null || (currentUser!!.role != "PROFESSOR" && !com.example.data.local.AdminPermissions.hasPermission(currentUser, "GENERATE_REPORTS"))) {
                navController.navigate("home") {
                    popUpTo("home") { inclusive = true }
                }
            } else {
                com.example.ui.screens.ReportGeneratorScreen(
                    viewModel = viewModel,
                    currentUser = currentUser,
                    students = students,
                    attempts = attempts,
                    courses = stats.courses,
                    courseConfig = courseConfig,
                    onBack = {
                        navController.popBackStack()
                    }
                )
            }
        }

        composable("manage_users") {
            // The safe call turns a null user into a null role, which never equals "PROFESSOR", so
            // signed-out users are sent home too.
            if (currentUser?.role != "PROFESSOR") {
                navController.navigate("home") {
                    popUpTo("home") { inclusive = true }
                }
            } else {
                ManageUsersScreen(
                    blockedUsers = blockedUsers,
                    currentUser = currentUser,
                    onDeleteUser = { userId ->
                        viewModel.deleteUser(userId)
                    },
                    onToggleBlock = { user, isBlocked ->
                        viewModel.toggleUserBlock(user, isBlocked)
                    },
                    onBack = {
                        navController.popBackStack()
                    }
                )
            }
        }

        composable(ROUTE_DUAL_BIOMETRIC_ENROLLMENT) {
            // Enrollment uses the same professor-only check as user management, with no
            // AdminPermissions fallback.
            if (currentUser?.role != "PROFESSOR") {
                navController.navigate("home") {
                    popUpTo("home") { inclusive = true }
                }
            } else {
                com.example.ui.screens.DualBiometricEnrollmentScreen(
                    viewModel = viewModel,
                    currentUser = currentUser,
                    onBack = {
                        navController.popBackStack()
                    }
                )
            }
        }

        // This route has no user check, so currentUser reaches the screen as it is, including
        // null.
        composable("server_backups") {
            ServerBackupsScreen(
                factoryLoading = viewModel.factoryLoading,
                backups = serverBackups,
                currentUser = currentUser,
                onRefresh = { viewModel.loadServerBackups() },
                onCreateBackup = {
                    viewModel.createWebServerBackup("Checkpoint manual pelo terminal Android") {
                        // The block given to createWebServerBackup reloads the list, so the new
                        // backup appears in serverBackups.
                        viewModel.loadServerBackups()
                    }
                },
                onRestoreBackup = { backup ->
                    viewModel.restoreWebServerBackup(backup) {
                        // Once a restore's block runs, three reloads happen in this order: the
                        // current user, the backup list and the global lists. The flows collected
                        // above then show the restored data.
                        viewModel.refreshCurrentUser()
                        viewModel.loadServerBackups()
                        viewModel.loadGlobalLists()
                    }
                },
                onBack = {
                    navController.popBackStack()
                }
            )
        }

        composable(ROUTE_FACTORY_RESET) {
            // Only a non-null, non-empty list counts as a backup. For example, null gives false,
            // an empty list gives false and one entry gives true.
            val hasBackup = !serverBackups.isNullOrEmpty()
            ServerFactoryResetScreen(
                currentUser = currentUser,
                loading = viewModel.factoryLoading,
                hasServerBackup = hasBackup,
                onConfirmFactoryReset = { onSuccessCallback ->
                    viewModel.executeFactoryReset {
                        // The global lists are reloaded before the screen's own success callback
                        // runs, so the screen is told of success only after the reload has been
                        // requested.
                        viewModel.loadGlobalLists()
                        onSuccessCallback()
                    }
                },
                onBack = {
                    navController.popBackStack()
                }
            )
        }

        composable(ROUTE_PRIVACY) {
            if (currentUser == null) {
                navController.navigate(ROUTE_LOGIN) {
                    popUpTo("home") { inclusive = true }
                }
            } else {
                // Here a deletion request is handled by calling logout alone.
                LgpdPrivacyScreen(
                    currentUser = currentUser,
                    onBack = {
                        navController.popBackStack()
                    },
                    onRequestDeletion = {
                        viewModel.logout()
                    }
                )
            }
        }
            }
        }
    }
}
