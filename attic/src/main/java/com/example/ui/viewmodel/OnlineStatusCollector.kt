/*
 * Reacts to each online/offline Boolean by refreshing data for the current user. Offline values
 * and a null user do nothing. Intercessors load portal data only when no password change is
 * pending. Every other role gets a silent repository sync. For a professor, that sync comes after
 * re-sending the running local server session if the web portal flag is off.
 */
package com.example.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector

class OnlineStatusCollector(private val viewModel: MainViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(online: Boolean) {
        if (online) {
            val user = viewModel._currentUser.value
            if (user != null) {
                if (user.role == "INTERCESSOR") {
                    if (!user.mustChangePassword) {
                        viewModel.loadIntercessorPortalData()
                    }
                } else {
                    val activeSrv = viewModel.localServer.state.value
                    if (user.role == "PROFESSOR" && activeSrv.isRunning && !viewModel._isWebPortalEnabled.value) {
                        // Re-broadcast active server session online
                        viewModel.syncActiveCourseSessionToServer(
                            activeSrv.sessionCode,
                            user.email,
                            activeSrv.accessToken,
                            false
                        )
                    }
                    // This runs for every non-intercessor role, including professors, whether or
                    // not the re-broadcast happened.
                    viewModel.syncRepository.synchronizeSilentlyIfOnline(user.email, user.role, viewModel.inMemorySessionPassword)
                }
            }
        }
    }
}
