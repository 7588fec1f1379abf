/*
 * Password prompt for a pending remote re-authentication: the server refused the stored session,
 * so the user confirms the password to renew it. The dialog stays until the caller clears
 * pendingRemoteReauth; while isConfirming the buttons wait.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.example.ui.viewmodel.PendingRemoteReauth

@Composable
fun RemoteReauthDialog(
    remoteReauth: PendingRemoteReauth,
    isConfirming: Boolean,
    errorMessage: String?,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit
) {
    var password by remember { mutableStateOf("") }
    var localError by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Confirme sua senha") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(remoteReauth.reasonMessage)
                Text("Conta: ${remoteReauth.email}")
                PasswordField(password, { password = it; localError = null }, "Senha", "reauth_password")
                FormError(localError ?: errorMessage)
            }
        },
        confirmButton = {
            Button(
                onClick = { if (password.isBlank()) localError = "Digite sua senha para confirmar a autenticação." else onConfirm(password) },
                enabled = !isConfirming,
                modifier = Modifier.testTag("reauth_confirm")
            ) {
                if (isConfirming) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp) else Text("CONFIRMAR")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !isConfirming) { Text("Cancelar") } }
    )
}
