/*
 * Shown after a login whose account must change its password before anything else (a first access
 * or a password reset). The three fields go to onChangePassword; an error from it is shown under
 * the fields, and on success onPasswordChanged gets the updated user so the caller can route it.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.local.UserEntity

@Composable
fun ForceChangePasswordScreen(
    user: UserEntity,
    onChangePassword: (currentPass: String, newPass: String, confirmPass: String, onError: (String) -> Unit, onSuccess: (UserEntity) -> Unit) -> Unit,
    onPasswordChanged: (UserEntity) -> Unit,
    onLogout: () -> Unit
) {
    var current by remember { mutableStateOf("") }
    var newPass by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Alterar Senha", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            IconButton(onClick = onLogout, modifier = Modifier.testTag("force_password_logout")) {
                Icon(Icons.AutoMirrored.Filled.Logout, "Sair")
            }
        }
        Text("Olá, ${user.name}. Por segurança, defina uma nova senha antes de continuar.", style = MaterialTheme.typography.bodyMedium)
        PasswordField(current, { current = it }, "Senha atual", "force_current")
        PasswordField(newPass, { newPass = it }, "Nova senha", "force_new")
        PasswordField(confirm, { confirm = it }, "Confirmar nova senha", "force_confirm")
        FormError(error)
        Button(
            onClick = {
                if (current.isEmpty() || newPass.isEmpty() || confirm.isEmpty()) error = "Preencha a senha atual, a nova senha e a confirmação."
                else { error = null; onChangePassword(current, newPass, confirm, { error = it }, onPasswordChanged) }
            },
            modifier = Modifier.fillMaxWidth().testTag("force_submit")
        ) { Text("ALTERAR SENHA") }
    }
}
