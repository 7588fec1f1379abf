/*
 * Delegates to the sync repository's remote setup check and returns its Boolean unchanged.
 */
package com.example.ui.viewmodel

suspend fun MainViewModel.loadRemoteSetupStatus(): Boolean {
    return syncRepository.checkRemoteSetupStatus()
}
