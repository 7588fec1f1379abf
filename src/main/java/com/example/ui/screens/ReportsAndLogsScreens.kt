/*
 * Renders three Compose screens purely from data and callbacks supplied by the caller. The first
 * is a report screen that derives counts and an average from student, attempt, certificate and
 * card lists. The second is a sync screen that shows configuration, the pending count and a
 * history of sync log entries. The third is an activity screen that switches between local audit
 * entries and server security events. None of them loads or stores data; every action leaves
 * through callback parameters such as onSyncNow, onRefreshRemoteLogs and onBack. Each screen
 * places a LazyColumn inside a Scaffold under the shared top bar. The private item composables
 * pick a colour from a status or severity value and fall back to InfoBlue for anything
 * unrecognised.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import com.example.core.util.BrazilianValidators
import com.example.data.local.ActivityLogEntity
import com.example.data.local.CertificateEntity
import com.example.data.local.CourseConfigEntity
import com.example.data.local.DigitalIdCardEntity
import com.example.data.local.ExamAttemptEntity
import com.example.data.local.StudentEntity
import com.example.data.local.SyncLog
import com.example.data.local.SyncLogEntity
import com.example.data.remote.RemoteSecurityLogDto
import com.example.ui.components.IcbmTopBar
import com.example.ui.theme.ErrorRed
import com.example.ui.theme.GoldPrimary
import com.example.ui.theme.GoldSoft
import com.example.ui.theme.GrayText
import com.example.ui.theme.InfoBlue
import com.example.ui.theme.NavyDeep
import com.example.ui.theme.SuccessGreen
import com.example.ui.theme.Warning
import com.example.ui.viewmodel.DashboardStats

/**
 * Stateless screen that recomputes its derived figures on every recomposition from the lists
 * passed in, so the numbers always match whatever snapshot the caller provides.
 */
@Composable
fun ReportsScreen(
    stats: DashboardStats,
    students: List<StudentEntity>,
    attempts: List<ExamAttemptEntity>,
    certificates: List<CertificateEntity>,
    cards: List<DigitalIdCardEntity>,
    isOnline: Boolean,
    onBack: () -> Unit
) {
    // Counts students per stateUf value. For example, students in SP, SP and RJ give {SP=2, RJ=1}.
    // groupBy keeps first-seen order, so state rows appear in the order each state first occurs in
    // the list rather than alphabetically.
    val byState = students.groupBy { it.stateUf }.mapValues { it.value.size }
    // The empty check matters because average() of an empty list is NaN. toInt() then truncates
    // rather than rounds: scores 70, 85 and 90 average 81.67 and display as 81%.
    val avgScore = if (attempts.isEmpty()) 0 else attempts.map { it.scorePercent }.average().toInt()
    // Counted here from the students list rather than read from stats, so it follows exactly the
    // list passed in.
    val expiredCount = students.count { it.isExpired() }

    Scaffold(
        topBar = {
            IcbmTopBar(
                title = "Relatórios Institucionais",
                subtitle = "Dados consolidados do SQLite local",
                isOnline = isOnline,
                onBack = onBack
            )
        }
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(innerPadding),
            contentPadding = PaddingValues(top = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Totals for students, formation, approved and failed come from the caller's
            // DashboardStats, while the attempt, card and certificate figures are the sizes of the
            // lists passed to this screen.
            item {
                ElevatedCard(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Resumo Geral — Curso de Capelania ACME", style = MaterialTheme.typography.titleLarge, color = NavyDeep)
                        HorizontalDivider()
                        ReportRow("Carga horária oficial do curso", "1 hora")
                        ReportRow("Total de alunos cadastrados", stats.totalStudents.toString())
                        ReportRow("Alunos em formação", stats.inFormation.toString())
                        ReportRow("Alunos aprovados", stats.approved.toString())
                        ReportRow("Alunos reprovados", stats.failed.toString())
                        ReportRow("Autorizações expiradas (> 1 ano)", expiredCount.toString())
                        ReportRow("Tentativas de prova realizadas", attempts.size.toString())
                        ReportRow("Média geral de aproveitamento", "$avgScore%")
                        ReportRow("Carteirinhas digitais emitidas", cards.size.toString())
                        ReportRow("Certificados emitidos", certificates.size.toString())
                    }
                }
            }

            item {
                ElevatedCard(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Distribuição por Estado (UF)", style = MaterialTheme.typography.titleMedium, color = NavyDeep)
                        // The map is empty only when students is empty, because every student
                        // falls into some group keyed by whatever stateUf holds.
                        if (byState.isEmpty()) {
                            Text("Nenhum aluno cadastrado ainda.", style = MaterialTheme.typography.bodySmall)
                        } else {
                            byState.forEach { (uf, count) ->
                                ReportRow("Estado $uf", "$count aluno(s)")
                            }
                        }
                    }
                }
            }

            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}

/**
 * SpaceBetween pushes the value to the right edge. Top alignment keeps a label that wraps onto
 * several lines level with the first line of the value.
 */
@Composable
private fun ReportRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(label, style = MaterialTheme.typography.bodyMedium)
        Text(value, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, color = NavyDeep)
    }
}

/**
 * Stateless sync screen. The syncing flag both disables the button and changes the top bar and
 * button label, so the caller must clear isSyncing for another sync to become possible.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun SyncCenterScreen(
    config: CourseConfigEntity,
    syncLogs: List<SyncLogEntity>,
    studentsPending: Int,
    isOnline: Boolean,
    isSyncing: Boolean,
    onSyncNow: () -> Unit,
    onBack: () -> Unit
) {
    Scaffold(
        topBar = {
            IcbmTopBar(
                title = "Sincronização MySQL",
                subtitle = "API HTTPS • sync.example",
                isOnline = isOnline,
                isSyncing = isSyncing,
                onBack = onBack
            )
        }
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(innerPadding),
            contentPadding = PaddingValues(top = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                Card(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    colors = CardDefaults.cardColors(containerColor = NavyDeep)
                ) {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text("Servidor Remoto Seguro (HTTPS)", style = MaterialTheme.typography.titleMedium, color = GoldPrimary)
                        // No separator is inserted here, so the shown endpoint is apiBaseUrl
                        // exactly as stored, followed directly by the file name.
                        Text("Endpoint: ${config.apiBaseUrl}sync.php", style = MaterialTheme.typography.labelSmall, color = Color.White)
                        Text("Registros locais pendentes: $studentsPending aluno(s)", style = MaterialTheme.typography.bodySmall, color = GoldSoft)
                        // lastSyncAt is passed unchanged to the shared formatter; whatever it
                        // shows for a never-synced configuration comes from that helper.
                        Text("Última sincronização: ${BrazilianValidators.formatTimestampBr(config.lastSyncAt)}", style = MaterialTheme.typography.bodySmall, color = Color.White)
                        // Disabled while isSyncing, so repeated taps cannot call onSyncNow again
                        // until the caller reports that the current sync has finished.
                        Button(
                            onClick = onSyncNow,
                            enabled = !isSyncing,
                            modifier = Modifier.fillMaxWidth().height(50.dp).testTag("btn_sync_now"),
                            colors = ButtonDefaults.buttonColors(containerColor = GoldPrimary, contentColor = NavyDeep)
                        ) {
                            // The contentDescription is null because the text label beside the
                            // icon already describes the action.
                            Icon(Icons.Default.Sync, null)
                            Spacer(Modifier.width(8.dp))
                            Text(if (isSyncing) "SINCRONIZANDO..." else "SINCRONIZAR DADOS", fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }

            item {
                Text("Histórico de Logs de Sincronização", style = MaterialTheme.typography.titleLarge, color = NavyDeep, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 16.dp))
            }

            // An empty history renders one placeholder item instead of the list, so the header and
            // trailing spacer still show.
            if (syncLogs.isEmpty()) {
                item {
                    Text("Nenhuma sincronização realizada ainda.", style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(16.dp))
                }
            } else {
                // Keying by id lets LazyColumn keep each item's state when the list changes. Ids
                // must be unique, because LazyColumn rejects duplicate keys at runtime.
                items(syncLogs, key = { it.id }) { log ->
                    SyncLogItem(log)
                }
            }

            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}

@Composable
private fun SyncLogItem(log: SyncLogEntity) {
    // Status is matched against the SyncLog constants. Any other value, including unexpected
    // server text, shows in InfoBlue, and the raw status string is still printed as the heading.
    val color = when (log.status) {
        SyncLog.STATUS_SUCCESS -> SuccessGreen
        SyncLog.STATUS_PARTIAL -> Warning
        SyncLog.STATUS_FAILED -> ErrorRed
        else -> InfoBlue
    }
    OutlinedCard(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(log.status, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold, color = color)
                Text(BrazilianValidators.formatTimestampBr(log.timestamp), style = MaterialTheme.typography.labelSmall)
            }
            Text(log.message, style = MaterialTheme.typography.bodySmall)
            Text("Registros enviados: ${log.sentCount}", style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * Screen with two views chosen by local state. The remote list and the refresh callback have
 * defaults, so a caller can use it for local logs only and the server tab simply shows its
 * placeholder.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun ActivityLogsScreen(
    logs: List<ActivityLogEntity>,
    remoteSecurityLogs: List<RemoteSecurityLogDto> = emptyList(),
    isOnline: Boolean,
    onRefreshRemoteLogs: () -> Unit = {},
    onBack: () -> Unit
) {
    // Uses remember rather than rememberSaveable, so the screen returns to the local tab after a
    // configuration change or when it leaves composition.
    var showRemoteTab by remember { mutableStateOf(false) }

    // Fetch the server-side security logs whenever the device comes online
    LaunchedEffect(isOnline) {
        // The effect is keyed on isOnline, so it runs on first composition and again on every
        // change. A refresh therefore fires on entry while online and on each offline-to-online
        // transition; going offline restarts the effect but does nothing.
        if (isOnline) {
            onRefreshRemoteLogs()
        }
    }

    Scaffold(
        topBar = {
            IcbmTopBar(
                title = "Histórico de Atividades",
                subtitle = "Auditoria de Segurança • ACME",
                isOnline = isOnline,
                onBack = onBack
            )
        }
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(innerPadding),
            contentPadding = PaddingValues(top = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    FilterChip(
                        selected = !showRemoteTab,
                        onClick = { showRemoteTab = false },
                        modifier = Modifier.weight(1f),
                        label = { Text("Auditoria Local (${logs.size})") }
                    )
                    // Tapping this chip refreshes again whenever the device is online, even if the
                    // tab is already selected, so each tap produces one onRefreshRemoteLogs call.
                    FilterChip(
                        selected = showRemoteTab,
                        onClick = {
                            showRemoteTab = true
                            if (isOnline) {
                                onRefreshRemoteLogs()
                            }
                        },
                        modifier = Modifier.weight(1f),
                        label = { Text("Alertas Servidor (${remoteSecurityLogs.size})") }
                    )
                }
            }

            // There are three branches: the local list, a placeholder when there are no remote
            // entries, and the remote list. An empty local list shows only the chips and the
            // spacer, with no message.
            if (!showRemoteTab) {
                items(logs, key = { it.id }) { log ->
                    ActivityLogItem(log)
                }
            } else if (remoteSecurityLogs.isEmpty()) {
                item {
                    OutlinedCard(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)
                    ) {
                        Column(
                            modifier = Modifier.padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            Text(
                                "Eventos Remotos de Segurança",
                                style = MaterialTheme.typography.titleSmall,
                                color = NavyDeep
                            )
                            // The wording depends only on isOnline. While online, a fetch that has
                            // not returned yet looks the same as a server that genuinely reported
                            // no events.
                            Text(
                                if (isOnline) "Nenhum evento crítico remoto registrado no momento." else "Conecte-se à internet para consultar os logs de segurança do servidor sync.example.",
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            } else {
                // Remote entries are keyed by their server id, which must be unique within the
                // list for LazyColumn to accept it.
                items(remoteSecurityLogs, key = { it.id }) { log ->
                    RemoteSecurityLogItem(log)
                }
            }

            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}

@Composable
private fun ActivityLogItem(log: ActivityLogEntity) {
    // Local audit entries carry no severity, so they are all drawn in InfoBlue.
    OutlinedCard(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(log.action, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold, color = InfoBlue)
                Text(BrazilianValidators.formatTimestampBr(log.timestamp), style = MaterialTheme.typography.labelSmall)
            }
            Text(log.details, style = MaterialTheme.typography.bodySmall)
            Text("Perfil: ${log.actorRole} • Admin: ${log.actorEmail}", style = MaterialTheme.typography.labelSmall, color = GrayText)
        }
    }
}

@Composable
private fun RemoteSecurityLogItem(log: RemoteSecurityLogDto) {
    // Severity here arrives as a raw string from the server and is compared exactly,
    // case-sensitively. For example, "danger" or "Danger" falls through to InfoBlue.
    val color = when (log.severity) {
        "DANGER" -> ErrorRed
        "WARNING" -> Warning
        "SUCCESS" -> SuccessGreen
        else -> InfoBlue
    }

    OutlinedCard(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(log.action, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold, color = color)
                Text(BrazilianValidators.formatTimestampBr(log.createdAt), style = MaterialTheme.typography.labelSmall)
            }
            Text(log.details, style = MaterialTheme.typography.bodySmall)
            Text("Perfil: ${log.actorRole}", style = MaterialTheme.typography.labelSmall)
            // A blank IP falls back to "-", for example "IP: - • Admin: ana@exemplo.org".
            Text("IP: ${log.ipAddress.ifBlank { "-" }} • Admin: ${log.actorEmail.ifBlank { "-" }}", style = MaterialTheme.typography.labelSmall, color = GrayText)
        }
    }
}
