/*
 * Picks what the intercessor route shows from the current user. A missing or non-intercessor user
 * is sent to login, and a user who must change their password is redirected. Anyone else triggers
 * the portal data load and sees the home screen. Each State is read through .value during
 * composition, so changes to it recompose this content.
 */
package com.example

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.example.data.local.UserEntity
import com.example.data.remote.FixedMessageDto
import com.example.data.remote.PrayerOrTestimonyItemDto
import com.example.ui.screens.IntercessorHomeScreen
import com.example.ui.viewmodel.MainViewModel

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
            redirectToLogin(navController)
        }
    } else if (user.mustChangePassword) {
        // Enquanto precisar trocar a senha, não carrega orações,
        // testemunhos nem mensagens fixas.
        LaunchedEffect(Unit) {
            mustChangePasswordRedirect(navController)
        }
    } else {
        // The portal load starts once when this branch is composed. A forced reload happens only
        // through onRefresh.
        LaunchedEffect(Unit) {
            loadIntercessorPortalEffect(viewModel)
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
            isLoadingDynamicContent = isLoadingIntercessorData.value,
            onRefresh = { viewModel.loadIntercessorPortalData(forceRefresh = true) },
            onOpenWebPage = { page -> viewModel.openIntercessorWebPage(context, page) },
            onChangeOwnPassword = { current, newPassword, confirmation, onError, onSuccess ->
                // The view model reports success with a value the screen does not need.
                viewModel.changeOwnPassword(current, newPassword, confirmation, onError, { onSuccess() })
            },
            onLogoutClick = performLogout
        )
    }
}
