/*
 * Builds the administrator dashboard from the signed-in user, course settings, statistics and
 * backup data the caller passes in. It first turns the user's role and permission names into
 * boolean flags, which decide which cards and menu tiles are added to a scrolling list. Each tile
 * either hands a route string to onNavigate or sets a local flag that opens a dialog after the
 * Scaffold. The dialogs get the lists and callbacks passed in unchanged. The screen never changes
 * data itself: its only state is dialog visibility and the draft fields of the course settings
 * form, and every save goes out through a callback.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.FactCheck
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.local.AdminPermissions
import com.example.data.local.CourseConfigEntity
import com.example.data.local.UserEntity
import com.example.data.remote.ServerBackupItemDto
import com.example.data.remote.ServerIntegrityFileDto
import com.example.data.repository.LocalBackupSummary
import com.example.ui.components.IcbmTopBar
import com.example.ui.components.KpiMetricCard
import com.example.ui.components.DashboardMenuTile
import com.example.ui.theme.CrimsonRejected
import com.example.ui.theme.EmeraldApproved
import com.example.ui.theme.GoldDark
import com.example.ui.theme.GoldPrimary
import com.example.ui.theme.NavyDeep
import com.example.ui.theme.NavyLight
import com.example.ui.theme.NavyMid
import com.example.ui.theme.SlateText
import com.example.ui.theme.TealInfo
import com.example.ui.viewmodel.DashboardStats

// Dashboard for the superadmin and delegated administrators; each tool is shown according to the user's permissions.
@Composable
fun SuperadminDashboardScreen(
    user: UserEntity,
    professorUser: UserEntity?,
    allUsers: List<UserEntity> = emptyList(),
    config: CourseConfigEntity,
    stats: DashboardStats,
    isOnline: Boolean,
    isSyncing: Boolean,
    localBackups: List<LocalBackupSummary> = emptyList(),
    serverBackups: List<ServerBackupItemDto> = emptyList(),
    backupDirProtected: Boolean = false,
    serverIntegrityFiles: List<ServerIntegrityFileDto> = emptyList(),
    serverIntegrityClean: Boolean? = null,
    onSyncClick: () -> Unit,
    onNavigate: (String) -> Unit,
    onToggleProfessorBlocked: (Boolean) -> Unit,
    onResetProfessorPassword: (String, () -> Unit) -> Unit,
    onSaveStaffUser: (
        name: String,
        email: String,
        password: String,
        role: String,
        permissions: Map<String, Boolean>,
        onResult: () -> Unit
    ) -> Unit = { _, _, _, _, _, _ -> },
    onToggleUserBlocked: (String, Boolean) -> Unit = { _, _ -> },
    onResetUserPassword: (String, String, () -> Unit) -> Unit = { _, _, _ -> },
    onUpdateCourseConfig: (Int, Int, String, String, String) -> Unit,
    onExportBackup: () -> Unit,
    onRestoreLocalBackup: (String) -> Unit = {},
    onLoadServerBackups: () -> Unit = {},
    onCreateServerBackup: () -> Unit = {},
    onVerifyServerIntegrity: () -> Unit = {},
    onUpdateServerBaseline: () -> Unit = {},
    onRestoreServerBackup: (String) -> Unit = {},
    onChangeOwnPassword: (String, String, String, (String) -> Unit, () -> Unit) -> Unit,
    onLogout: () -> Unit
) {
    // Each flag drives one dialog drawn after the Scaffold. A tile sets it to true and that
    // dialog's dismiss sets it back to false. remember keeps the flags across recompositions but
    // not across activity recreation, so an open dialog closes on rotation.
    var showUsersGovernance by remember { mutableStateOf(false) }
    var showCourseConfig by remember { mutableStateOf(false) }
    var showBackupDialog by remember { mutableStateOf(false) }
    var showOwnPassword by remember { mutableStateOf(false) }

    // An exact, case-sensitive string match. Any other role, such as a delegated administrator,
    // relies only on the AdminPermissions checks that follow.
    val isSuperadmin = user.role == "SUPERADMIN"
    val canManageUsers = isSuperadmin || AdminPermissions.hasPermission(user, "MANAGE_PROFESSOR")
    // Any one of the view, edit or delete student permissions shows the student tile. The screen
    // reached through "students" is left to apply the finer edit and delete limits.
    val canViewStudents = isSuperadmin || AdminPermissions.hasPermission(user, "VIEW_STUDENTS") ||
        AdminPermissions.hasPermission(user, "EDIT_STUDENTS") || AdminPermissions.hasPermission(user, "DELETE_STUDENTS")
    val canViewReports = isSuperadmin || AdminPermissions.hasPermission(user, "VIEW_REPORTS")
    // Either certificate permission alone is enough to show the certificates tile. For example, a
    // user who has only PRINT_CERTIFICATES still sees it.
    val canViewCerts = isSuperadmin || AdminPermissions.hasPermission(user, "VIEW_CERTIFICATES") || AdminPermissions.hasPermission(user, "PRINT_CERTIFICATES")
    // Viewing or downloading cards each unlocks the same tile, so the screen behind
    // "digital_cards" must still check which of the two actions the user may perform.
    val canViewCards = isSuperadmin || AdminPermissions.hasPermission(user, "VIEW_CARDS") || AdminPermissions.hasPermission(user, "DOWNLOAD_CARDS")
    val canSync = isSuperadmin || AdminPermissions.hasPermission(user, "SYNC_MYSQL")
    val canBackups = isSuperadmin || AdminPermissions.hasPermission(user, "MANAGE_BACKUPS")
    val canLogs = isSuperadmin || AdminPermissions.hasPermission(user, "VIEW_LOGS")

    // Without the sync permission the top bar gets null instead of onSyncClick, so this screen
    // never offers a sync action to that user.
    Scaffold(
        topBar = {
            IcbmTopBar(
                title = if (isSuperadmin) "Painel Superadmin" else "Painel Administrador",
                subtitle = if (isSuperadmin) "Administração Geral • ACME" else "Gestão Delegada • ACME",
                isOnline = isOnline,
                isSyncing = isSyncing,
                onSyncClick = if (canSync) onSyncClick else null,
                actions = {
                    IconButton(
                        onClick = onLogout,
                        modifier = Modifier.testTag("superadmin_logout_button")
                    ) {
                        // This button and the last menu tile both call onLogout directly, with no
                        // confirmation step on this screen.
                        Icon(Icons.AutoMirrored.Filled.Logout, "Sair", tint = CrimsonRejected)
                    }
                }
            )
        }
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(innerPadding),
            contentPadding = PaddingValues(top = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // This header card is always shown. Only its wording changes with isSuperadmin.
            item {
                Card(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    shape = RoundedCornerShape(18.dp),
                    colors = CardDefaults.cardColors(containerColor = NavyDeep)
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(18.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text(
                            text = if (isSuperadmin) "GOVERNANÇA INSTITUCIONAL — SUPERADMIN" else "PAINEL ADMINISTRATIVO — ACME",
                            color = GoldPrimary,
                            style = MaterialTheme.typography.labelLarge
                        )
                        // The superadmin text reads the pass mark live from config. For example, a
                        // passingScorePercent of 70 renders "70%", so the text updates after the
                        // config is saved and passed back in.
                        Text(
                            text = if (isSuperadmin) {
                                "Controle completo de usuários (Superadmin, Administradores com permissões granulares e Professores), backups assinados com SHA-256, certificação (${config.passingScorePercent}% • 1 hora) e sincronização HTTPS."
                            } else {
                                "Bem-vindo(a), ${user.name}. Suas ferramentas administrativas são exibidas conforme as permissões delegadas pelo Superadmin."
                            },
                            color = Color.White.copy(alpha = 0.92f),
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            }

            item {
                Column(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Giving every card weight(1f) splits the row into three equal widths,
                    // whatever the length of the numbers.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        KpiMetricCard("Alunos Registrados", stats.totalStudents.toString(), Icons.Filled.Groups, NavyDeep, Modifier.weight(1f))
                        KpiMetricCard("Aprovados", stats.approved.toString(), Icons.Filled.WorkspacePremium, EmeraldApproved, Modifier.weight(1f))
                        KpiMetricCard("Reprovados", stats.failed.toString(), Icons.Filled.Cancel, CrimsonRejected, Modifier.weight(1f))
                    }
                }
            }

            // The professor status card appears only for users allowed to manage users. Its Manage
            // button opens the same dialog as the user management tile.
            if (canManageUsers) {
                item {
                    // Comparing with true makes a missing professor count as not blocked, so a
                    // null account gets the green styling below.
                    val isBlocked = professorUser?.isBlocked == true
                    OutlinedCard(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text("Conta do Professor (${professorUser?.email ?: "Não configurado"})", style = MaterialTheme.typography.titleMedium)
                                Text(
                                    text = when {
                                        // The null check comes first, so a missing professor shows
                                        // the awaiting-registration text. Because isBlocked is
                                        // false in that case, the text is still drawn in the
                                        // approved colour.
                                        professorUser == null -> "Aguardando cadastro"
                                        isBlocked -> "Status: BLOQUEADO"
                                        else -> "Status: ATIVO E LIBERADO"
                                    },
                                    color = if (isBlocked) CrimsonRejected else EmeraldApproved,
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.labelMedium
                                )
                            }
                            // The button colour flips with the state: green while the professor is
                            // blocked and navy while active. It opens the governance dialog, not a
                            // toggle, so blocking is done inside that dialog.
                            Button(
                                modifier = Modifier.testTag("btn_gerenciar_professor"),
                                onClick = { showUsersGovernance = true },
                                colors = ButtonDefaults.buttonColors(containerColor = if (isBlocked) EmeraldApproved else NavyDeep)
                            ) { Text("Gerenciar") }
                        }
                    }
                }
            }

            // This section title is always shown, even for a delegated user with no permissions.
            // Such a user still gets the password and logout tiles below.
            item {
                Text(
                    text = "Ferramentas Administrativas",
                    modifier = Modifier.padding(horizontal = 16.dp),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
            }

            item {
                Column(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Both branches use the test tag "admin_menu_professor", so UI tests find the
                    // tile by that tag whichever label is shown.
                    if (canManageUsers) {
                        if (isSuperadmin) {
                            DashboardMenuTile("Gerenciar Usuários e Permissões", "Criar e configurar Administradores, Professores, Intercessores e bloqueios", Icons.Filled.AdminPanelSettings, "admin_menu_professor", CrimsonRejected, onClick = { showUsersGovernance = true })
                        } else {
                            DashboardMenuTile("Gerenciar Professores e Intercessores", "Criar, bloquear e redefinir senha de professores e intercessores", Icons.Filled.AdminPanelSettings, "admin_menu_professor", CrimsonRejected, onClick = { showUsersGovernance = true })
                        }
                    }
                    // The course settings tile is for superadmins only. The dialog itself is gated
                    // again on isSuperadmin further down.
                    if (isSuperadmin) {
                        DashboardMenuTile("Gerenciar Configurações do Curso", "Nota mínima (${config.passingScorePercent}%), carga horária (1 hora) e API HTTPS", Icons.Filled.Tune, "admin_menu_config", NavyDeep, onClick = { showCourseConfig = true })
                    }
                    // The navigation tiles only pass a route string to onNavigate. Whatever maps
                    // "students", "exam_results" and the other routes to screens lives outside
                    // this composable.
                    if (canViewStudents) DashboardMenuTile("Visualizar, Editar e Excluir Alunos", "Consultar cadastros completos conforme suas permissões", Icons.Filled.People, "admin_menu_alunos", NavyLight, onClick = { onNavigate("students") })
                    // canViewReports controls this tile and the general reports tile below, so one
                    // permission shows both.
                    if (canViewReports) DashboardMenuTile("Consultar Provas e Resultados", "Histórico completo de alunos aprovados, reprovados e tentativas", Icons.Filled.FactCheck, "admin_menu_resultados", EmeraldApproved, onClick = { onNavigate("exam_results") })
                    if (canViewCerts) DashboardMenuTile("Certificados Emitidos (PDF e Impressão)", "Consultar, baixar PDF e imprimir certificados oficiais", Icons.Filled.Print, "admin_menu_certificados", GoldDark, onClick = { onNavigate("certificates") })
                    if (canViewCards) DashboardMenuTile("Carteirinhas Digitais Emitidas", "Auditar carteirinhas geradas no sistema", Icons.Filled.Badge, "admin_menu_carteirinhas", NavyMid, onClick = { onNavigate("digital_cards") })
                    if (canViewReports) DashboardMenuTile("Relatórios Gerais", "Métricas institucionais por cidade, igreja, aprovação e validade", Icons.Filled.Assessment, "admin_menu_relatorios", TealInfo, onClick = { onNavigate("reports") })
                    if (canSync) DashboardMenuTile("Sincronização MySQL (acme.example)", "Sincronizar dados pendentes e verificar logs e duplicidades", Icons.Filled.Sync, "admin_menu_sync", EmeraldApproved, onClick = { onNavigate("sync_center") })
                    // Unlike the tiles around it, backups open a dialog on this screen instead of
                    // navigating. The backup lists and integrity flags therefore arrive as
                    // parameters.
                    if (canBackups) DashboardMenuTile("Backups, Restauração e Integridade", "Backup local SHA-256, snapshots MySQL e verificação de arquivos", Icons.Filled.Backup, "admin_menu_backup", NavyDeep, onClick = { showBackupDialog = true })
                    if (canLogs) DashboardMenuTile("Histórico de Atividades e Segurança", "Trilha de auditoria local e alertas de invasão do servidor", Icons.Filled.History, "admin_menu_logs", SlateText, onClick = { onNavigate("activity_logs") })
                    // Changing one's own password and logging out need no permission, so every
                    // user reaching this screen gets these two tiles.
                    DashboardMenuTile("Alterar Senha de Acesso", "Atualizar sua senha pessoal", Icons.Filled.Key, "admin_menu_own_password", GoldDark, onClick = { showOwnPassword = true })
                    DashboardMenuTile("Sair do Sistema", "Encerrar sessão administrativa", Icons.AutoMirrored.Filled.Logout, "admin_menu_sair", CrimsonRejected, onClick = onLogout)
                }
            }

            // Adds space below the last tile, because contentPadding sets only the top padding.
            item {
                Spacer(modifier = Modifier.height(24.dp))
            }
        }
    }

    // GovernanceUsersDialog gets the full allUsers list and the current user, so it decides which
    // accounts and roles this user may edit. The screen only forwards the callbacks.
    if (showUsersGovernance) {
        GovernanceUsersDialog(
            currentUser = user,
            allUsers = allUsers,
            professorUser = professorUser,
            onSaveStaffUser = onSaveStaffUser,
            onToggleUserBlocked = onToggleUserBlocked,
            onResetUserPassword = onResetUserPassword,
            onToggleProfessorBlocked = onToggleProfessorBlocked,
            onResetProfessorPassword = onResetProfessorPassword,
            onDismiss = { showUsersGovernance = false }
        )
    }

    // Every backup and integrity value is passed through unchanged. The serverBackups and
    // integrity results shown depend on the caller having run onLoadServerBackups or
    // onVerifyServerIntegrity.
    if (showBackupDialog) {
        BackupAndIntegrityDialog(
            currentUser = user,
            isOnline = isOnline,
            localBackups = localBackups,
            serverBackups = serverBackups,
            backupDirProtected = backupDirProtected,
            serverIntegrityFiles = serverIntegrityFiles,
            serverIntegrityClean = serverIntegrityClean,
            onExportLocalBackup = onExportBackup,
            onRestoreLocalBackup = onRestoreLocalBackup,
            onLoadServerBackups = onLoadServerBackups,
            onCreateServerBackup = onCreateServerBackup,
            onVerifyServerIntegrity = onVerifyServerIntegrity,
            onUpdateServerBaseline = onUpdateServerBaseline,
            onRestoreServerBackup = onRestoreServerBackup,
            onDismiss = { showBackupDialog = false }
        )
    }

    // Checking isSuperadmin again means that even if showCourseConfig were set by another path, a
    // non-superadmin never sees this form.
    if (showCourseConfig && isSuperadmin) {
        // These remember calls sit inside the if block, so their state is dropped when the dialog
        // closes. Each opening seeds the fields again from the current config and discards unsaved
        // edits.
        var passingStr by remember { mutableStateOf(config.passingScorePercent.toString()) }
        var signerName by remember { mutableStateOf(config.authorizedSignerName) }
        var signerRole by remember { mutableStateOf(config.authorizedSignerRole) }
        var apiUrl by remember { mutableStateOf(config.apiBaseUrl) }

        AlertDialog(
            onDismissRequest = { showCourseConfig = false },
            title = { Text("Ajustes do Curso e Certificação") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Every non-digit is dropped as it is typed, so the field holds only digits.
                    // For example, typing "7a0" leaves "70".
                    OutlinedTextField(value = passingStr, onValueChange = { passingStr = it.filter { c -> c.isDigit() } }, label = { Text("Nota Mínima para Aprovação (%)") }, singleLine = true)
                    // This field is read-only and fixed to the text "1 hora". Nothing typed here
                    // reaches the save call.
                    OutlinedTextField(value = "1 hora", onValueChange = {}, label = { Text("Carga Horária (horas)") }, readOnly = true, singleLine = true)
                    OutlinedTextField(value = signerName, onValueChange = { signerName = it }, label = { Text("Assinante do Certificado") }, singleLine = true)
                    // The signer name and role are free text with no trimming or checks. They are
                    // passed to onUpdateCourseConfig exactly as typed.
                    OutlinedTextField(value = signerRole, onValueChange = { signerRole = it }, label = { Text("Cargo do Assinante") }, singleLine = true)
                    // The URL goes out exactly as typed. This form does not enforce a scheme or a
                    // format.
                    OutlinedTextField(value = apiUrl, onValueChange = { apiUrl = it }, label = { Text("URL Base da API HTTPS") }, singleLine = true)
                }
            },
            confirmButton = {
                Button(onClick = {
                    val p = passingStr.toIntOrNull() ?: config.passingScorePercent
                    onUpdateCourseConfig(p, 1, signerName, signerRole, apiUrl)
                    showCourseConfig = false
                }) { Text("Salvar Configurações") }
            },
            dismissButton = { TextButton(onClick = { showCourseConfig = false }) { Text("Cancelar") } }
        )
    }

    // Only the final lambda closes the dialog, and the error callback from ChangePasswordDialog is
    // handed straight to onChangeOwnPassword. The dialog stays open until the caller calls that
    // final lambda, which lets it show a message through onErr.
    if (showOwnPassword) {
        ChangePasswordDialog(
            title = if (isSuperadmin) "Alterar Senha do Superadmin" else "Alterar Senha do Administrador",
            onDismiss = { showOwnPassword = false },
            onConfirm = { curr, new, conf, onErr ->
                onChangeOwnPassword(curr, new, conf, onErr) { showOwnPassword = false }
            }
        )
    }
}
