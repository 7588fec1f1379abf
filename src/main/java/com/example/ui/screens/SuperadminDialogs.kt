/*
 * The two management dialogs of the superadmin dashboard. GovernanceUsersDialog lists the staff
 * accounts this user may manage, each with a block switch and a password reset, and holds a form
 * that saves a staff account with its role and, for administrators, its permissions.
 * BackupAndIntegrityDialog exports and restores local backups and, while online, lists, creates
 * and restores server backups and checks the server files against their baseline. Both only
 * forward the caller's callbacks; the results come back through the caller's lists.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.core.util.BrazilianValidators
import com.example.data.local.AdminPermissions
import com.example.data.local.UserEntity
import com.example.data.remote.ServerBackupItemDto
import com.example.data.remote.ServerIntegrityFileDto
import com.example.data.repository.LocalBackupSummary
import com.example.ui.theme.CrimsonRejected
import com.example.ui.theme.EmeraldApproved

/**
 * A superadmin manages every staff account and creates administrators; a delegated administrator
 * manages only professors and intercessors. The current user and superadmins are never listed.
 */
@Composable
fun GovernanceUsersDialog(
    currentUser: UserEntity,
    allUsers: List<UserEntity>,
    onSaveStaffUser: (name: String, email: String, password: String, role: String, permissions: Map<String, Boolean>, onResult: () -> Unit) -> Unit,
    onToggleUserBlocked: (String, Boolean) -> Unit,
    onResetUserPassword: (String, String, () -> Unit) -> Unit,
    onDismiss: () -> Unit
) {
    val roles = if (currentUser.role == "SUPERADMIN") listOf("PROFESSOR", "INTERCESSOR", "ADMINISTRADOR") else listOf("PROFESSOR", "INTERCESSOR")
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var role by remember { mutableStateOf(roles.first()) }
    var permissions by remember { mutableStateOf(emptyMap<String, Boolean>()) }
    var resetEmail by remember { mutableStateOf<String?>(null) }
    var resetPassword by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Fechar") } },
        title = { Text("Gerenciar Usuários") },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                allUsers.filter { it.email != currentUser.email && it.role in roles }.forEach { staff ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(staff.name, fontWeight = FontWeight.Bold)
                            Text("${staff.email} • ${staff.role}", style = MaterialTheme.typography.labelSmall)
                            TextButton(onClick = { resetEmail = staff.email; resetPassword = "" }) { Text("Redefinir senha") }
                        }
                        // On means active: turning the switch off blocks the account.
                        Switch(
                            checked = !staff.isBlocked,
                            onCheckedChange = { onToggleUserBlocked(staff.email, !it) },
                            modifier = Modifier.testTag("switch_user_active_${staff.email}")
                        )
                    }
                    if (resetEmail == staff.email) {
                        OutlinedTextField(resetPassword, { resetPassword = it }, label = { Text("Nova senha") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
                        Button(onClick = { onResetUserPassword(staff.email, resetPassword) { resetEmail = null } }) { Text("Confirmar nova senha") }
                    }
                }
                HorizontalDivider()
                Text("Cadastrar ou atualizar conta", fontWeight = FontWeight.Bold)
                OutlinedTextField(name, { name = it }, label = { Text("Nome") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(email, { email = it }, label = { Text("E-mail") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(password, { password = it }, label = { Text("Senha") }, visualTransformation = PasswordVisualTransformation(), singleLine = true, modifier = Modifier.fillMaxWidth())
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    roles.forEach { r -> FilterChip(selected = role == r, onClick = { role = r }, label = { Text(r) }) }
                }
                if (role == "ADMINISTRADOR") {
                    AdminPermissions.LABELS.forEach { (key, label) ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(checked = permissions[key] == true, onCheckedChange = { permissions = permissions + (key to it) })
                            Text(label, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                Button(
                    onClick = { onSaveStaffUser(name, email, password, role, permissions) { name = ""; email = ""; password = ""; permissions = emptyMap() } },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Salvar Conta") }
            }
        }
    )
}

/** Server actions show only while online; local export and restore work offline too. */
@Composable
fun BackupAndIntegrityDialog(
    currentUser: UserEntity,
    isOnline: Boolean,
    localBackups: List<LocalBackupSummary>,
    serverBackups: List<ServerBackupItemDto>,
    backupDirProtected: Boolean,
    serverIntegrityFiles: List<ServerIntegrityFileDto>,
    serverIntegrityClean: Boolean?,
    onExportLocalBackup: () -> Unit,
    onRestoreLocalBackup: (String) -> Unit,
    onLoadServerBackups: () -> Unit,
    onCreateServerBackup: () -> Unit,
    onVerifyServerIntegrity: () -> Unit,
    onUpdateServerBaseline: () -> Unit,
    onRestoreServerBackup: (String) -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Fechar") } },
        title = { Text("Backups e Integridade") },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text("Responsável: ${currentUser.name}", style = MaterialTheme.typography.labelSmall)
                Text(if (backupDirProtected) "Backups locais (pasta protegida)" else "Backups locais", fontWeight = FontWeight.Bold)
                Button(onClick = onExportLocalBackup, modifier = Modifier.fillMaxWidth()) { Text("Exportar Backup Local") }
                localBackups.forEach { backup ->
                    BackupRow(
                        backup.fileName,
                        "${BrazilianValidators.formatTimestampBr(backup.createdAt)} • ${if (backup.integrityValid) "íntegro" else "corrompido"}"
                    ) { onRestoreLocalBackup(backup.filePath) }
                }
                HorizontalDivider()
                Text("Servidor", fontWeight = FontWeight.Bold)
                if (!isOnline) {
                    Text("Conecte-se à internet para usar os backups e a integridade do servidor.", style = MaterialTheme.typography.bodySmall)
                } else {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = onLoadServerBackups) { Text("Listar") }
                        OutlinedButton(onClick = onCreateServerBackup) { Text("Criar Backup") }
                    }
                    serverBackups.forEach { backup ->
                        BackupRow(backup.fileName, "${BrazilianValidators.formatTimestampBr(backup.createdAt)} • ${backup.createdBy}") {
                            onRestoreServerBackup(backup.fileName)
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = onVerifyServerIntegrity) { Text("Verificar Integridade") }
                        OutlinedButton(onClick = onUpdateServerBaseline) { Text("Atualizar Referência") }
                    }
                    serverIntegrityClean?.let { clean ->
                        Text(
                            if (clean) "Arquivos do servidor íntegros." else "Arquivos do servidor alterados:",
                            color = if (clean) EmeraldApproved else CrimsonRejected,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    serverIntegrityFiles.forEach { file ->
                        Text("${file.status}: ${file.path}", style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
    )
}

// One backup: its name and details, with the restore button.
@Composable
private fun BackupRow(fileName: String, details: String, onRestore: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(fileName, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold)
            Text(details, style = MaterialTheme.typography.labelSmall)
        }
        TextButton(onClick = onRestore) { Text("Restaurar") }
    }
}
