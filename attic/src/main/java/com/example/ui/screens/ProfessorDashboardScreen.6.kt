/*
 * Shows a password-change dialog. Its three entered values, per-field visibility flags and error
 * message live in remembered Compose state. A confirmation is handed to a caller-supplied handler.
 * The private forwarding function adapts onChangeOwnPassword to that handler, passing the error
 * callback along with a success callback that sets the dialog's visibility flag to false.
 */
package com.example.ui.screens

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

// Forwards the dialog's input to onChangeOwnPassword and hides the dialog once the change succeeds.
private fun professorDashboardChangePassword(onChangeOwnPassword: (String, String, String, (String) -> Unit, () -> Unit) -> Unit, showChangePasswordDialog: MutableState<Boolean>, curr: String, next: String, confirm: String, onError: (String) -> Unit) = onChangeOwnPassword(curr, next, confirm, onError) { setShowChangePasswordDialog(showChangePasswordDialog, false) }

@Composable
private fun changePasswordDialogTitle(title: String) = Text(text = title, style = MaterialTheme.typography.titleLarge)

/**
 * onConfirm gets the three entered strings and a callback for reporting an error message, and
 * onDismiss serves both the dismiss button and a dismiss request from outside the buttons.
 */
@Composable
fun ChangePasswordDialog(title: String, onDismiss: () -> Unit, onConfirm: (curr: String, next: String, confirm: String, onError: (String) -> Unit) -> Unit) {
    // Remembered state survives recomposition but starts fresh, empty, each time the dialog enters
    // composition.
    val currentPass = remember { mutableStateOf("") }
    val newPass = remember { mutableStateOf("") }
    val confirmPass = remember { mutableStateOf("") }
    // Each field has its own flag, all starting false.
    val showCurrent = remember { mutableStateOf(false) }
    val showNew = remember { mutableStateOf(false) }
    val showConfirm = remember { mutableStateOf(false) }
    // Starts null, so there is no message until one is set.
    val errorMsg = remember { mutableStateOf<String?>(null) }
    // The confirm button and the fields slot receive the same state objects, so both work on one
    // shared set of values.
    AlertDialog(onDismissRequest = onDismiss, confirmButton = { changePasswordDialogConfirmButton(onConfirm, currentPass, newPass, confirmPass, errorMsg) }, dismissButton = { changePasswordDialogDismissButton(onDismiss) }, title = { changePasswordDialogTitle(title) }, text = { changePasswordDialogFields(errorMsg, currentPass, showCurrent, newPass, showNew, confirmPass, showConfirm) })
}
