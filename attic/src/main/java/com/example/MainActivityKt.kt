/*
 * Defines the composable bodies for the splash, login and forced password change routes. Each one
 * turns State values into plain arguments and wires screen callbacks to MainViewModel and the
 * NavHostController. Control runs from splash to login, then from login to either the forced
 * change screen or a home route chosen by role, and from the change screen on to a home once the
 * password is updated. Each hop pops the route it leaves, so back navigation cannot return to it.
 */
package com.example

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.data.local.AdminPermissions
import com.example.data.local.UserEntity
import com.example.data.network.NetworkStatusInfo
import com.example.ui.screens.ForceChangePasswordScreen
import com.example.ui.screens.LoginScreen
import com.example.ui.screens.SplashScreen
import com.example.ui.viewmodel.MainViewModel

// Screen destinations for splash, login and forced password change, and the navigation they perform.
// Members used here but declared elsewhere in the file:
//   private fun chamarIcbmRootLambda1(isInitialized: State<Boolean>): Boolean
//   private fun chamarIcbmRootLambda2(currentUser: State<UserEntity?>): UserEntity?
//   private fun chamarIcbmRootLambda4(networkStatus: State<NetworkStatusInfo>): NetworkStatusInfo
//   private fun chamarIcbmRootLambda17(requiresInitialSetup: State<Boolean>): Boolean
//   private fun chamarIcbmRootLambda18(localDatabaseEmpty: State<Boolean>): Boolean

@Composable
private fun AnimatedContentScope.SplashDestination(
    navController: NavHostController,
    isInitialized: State<Boolean>,
    backStackEntry: NavBackStackEntry
) {
    // The screen decides when to call onComplete; this destination only supplies the initialized
    // flag and the next route.
    SplashScreen(
        isInitialized = chamarIcbmRootLambda1(isInitialized),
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
    val isOnline = chamarIcbmRootLambda4(networkStatus).isOnline
    val isFirstRun = chamarIcbmRootLambda17(requiresInitialSetup)
    // True only when the local database is empty and the device is offline; for example, an empty
    // database while online gives false.
    val isEmptyDbOffline = chamarIcbmRootLambda18(localDatabaseEmpty) && !chamarIcbmRootLambda4(networkStatus).isOnline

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
    val user = chamarIcbmRootLambda2(currentUser)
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
