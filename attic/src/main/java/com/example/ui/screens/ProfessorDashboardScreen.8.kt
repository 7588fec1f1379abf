/*
 * Builds the confirm and cancel buttons of a password-change dialog. Pressing Cambiar reads the
 * three password states and passes them to onConfirm, together with a callback that writes any
 * error text into errorMsg. Cancelar calls onDismiss directly.
 */
package com.example.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun ConfirmButton(
    onConfirm: (String, String, String, (String) -> Unit) -> Unit,
    currentPass: MutableState<String>,
    newPass: MutableState<String>,
    confirmPass: MutableState<String>,
    errorMsg: MutableState<String>
) {
    // State values are read inside the click handler, so the text current at the moment of the
    // click is sent.
    Button(onClick = {
        confirmChangePassword(onConfirm, currentPass, newPass, confirmPass, errorMsg)
    }) { Text("Cambiar") }
}

// Hands the entered passwords to onConfirm; any error it reports is shown through errorMsg.
private fun confirmChangePassword(
    onConfirm: (String, String, String, (String) -> Unit) -> Unit,
    currentPass: MutableState<String>,
    newPass: MutableState<String>,
    confirmPass: MutableState<String>,
    errorMsg: MutableState<String>
) {
    // The trailing lambda is onConfirm's fourth argument. onConfirm decides whether to call it.
    onConfirm(currentPassValue(currentPass), newPassValue(newPass), confirmPassValue(confirmPass)) { errorMsg.setErrorMsg(it) }
}

@Composable private fun DismissButton(onDismiss: () -> Unit) { TextButton(onClick = onDismiss) { Text("Cancelar") } }
/**
 * Writing the state's value recomposes any UI that reads errorMsg.
 */
private fun MutableState<String>.setErrorMsg(value: String) { this.value = value }
private fun currentPassValue(state: MutableState<String>) = state.value
private fun newPassValue(state: MutableState<String>) = state.value
private fun confirmPassValue(state: MutableState<String>) = state.value
