/*
 * Builds the professor dashboard's top bar by passing its online, syncing and sync-click inputs to
 * IcbmTopBar and adding a logout icon button, plus helpers that read and write Boolean
 * MutableState flags.
 */
package com.example.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.example.ui.components.IcbmTopBar

/**
 * Reading value inside a composable makes that composable recompose when the flag changes.
 */
private fun getShowChangePasswordDialog(state: MutableState<Boolean>) = state.value

/**
 * Writing value triggers recomposition of every composable that read this state.
 */
private fun setShowChangePasswordDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getShowSlideModal(state: MutableState<Boolean>) = state.value

private fun setShowSlideModal(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Dashboard top bar: connectivity/sync state plus a logout action.
@Composable
private fun ProfessorTopBar(
    isOnline: Boolean,
    isSyncing: Boolean,
    onSyncClick: () -> Unit,
    onLogout: () -> Unit
) {
    // Title and subtitle are fixed strings, so only the status flags and callbacks change between
    // calls.
    IcbmTopBar(
        title = "Painel do Professor",
        subtitle = "ICBM • Capelania (1 hora)",
        isOnline = isOnline,
        isSyncing = isSyncing,
        onSyncClick = onSyncClick,
        actions = {
            IconButton(
                onClick = onLogout,
                modifier = Modifier.testTag("professor_logout_button")
            ) {
                // Screen readers announce this description, since the button shows only an icon.
                Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = "Sair do Aplicativo")
            }
        }
    )
}
