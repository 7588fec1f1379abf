/*
 * The professor's course activation screen. From top to bottom: the class location form (CEP
 * lookup, address, city/UF and radius) saved through onSaveProfessorLocation, the choice between
 * the local Wi-Fi and the public 4G/5G link, the activate and stop buttons, and while the course
 * runs the students' link with its QR code, the class codes and the state of the public link
 * (with a retry). The re-authentication prompt and the missing-location notice are drawn over it.
 */
package com.example.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.core.util.ProfessorLocationConfig
import com.example.core.util.QrCodeGenerator
import com.example.data.remote.NetworkStatusInfo
import com.example.data.remote.ViaCepResponse
import com.example.server.CourseServerState
import com.example.ui.components.IcbmTopBar
import com.example.ui.theme.CrimsonRejected
import com.example.ui.theme.EmeraldApproved
import com.example.ui.theme.NavyDeep
import com.example.ui.viewmodel.CourseActivationMode
import com.example.ui.viewmodel.PendingRemoteReauth

/**
 * Holds no state of its own besides the remembered QR bitmap: every value arrives as a parameter
 * and every tap leaves through a callback. The caller decides what activating, stopping, saving a
 * location or re-authenticating actually does.
 */
@Composable
fun ActivateCourseScreen(
    serverState: CourseServerState,
    networkStatus: NetworkStatusInfo,
    publicSessionUrl: String?,
    isSyncing: Boolean,
    userRole: String,
    professorLocation: ProfessorLocationConfig?,
    isSavingLocation: Boolean,
    locationError: String?,
    showMissingLocationDialog: Boolean,
    onDismissMissingLocationDialog: () -> Unit,
    onClearLocationError: () -> Unit,
    onLookupCep: (cep: String, onFailure: (String) -> Unit, onSuccess: (ViaCepResponse) -> Unit) -> Unit,
    onSaveProfessorLocation: (cep: String, street: String, number: String, neighborhood: String, city: String, uf: String, radiusText: String, onSaved: () -> Unit) -> Unit,
    isWebPortalEnabled: Boolean,
    selectedActivationMode: CourseActivationMode?,
    isSyncingPublicSession: Boolean,
    publicSessionSyncError: String?,
    onSelectActivationMode: (CourseActivationMode) -> Unit,
    onRetryPublicSessionSync: () -> Unit,
    pendingRemoteReauth: PendingRemoteReauth?,
    isConfirmingRemoteReauth: Boolean,
    remoteReauthError: String?,
    onConfirmRemoteReauth: (String) -> Unit,
    onDismissRemoteReauth: () -> Unit,
    onActivateCourse: () -> Unit,
    onActivateCourseWithMode: (CourseActivationMode) -> Unit,
    onStopCourse: () -> Unit,
    onOpenModule: (Int) -> Unit,
    onSynchronizeData: () -> Unit,
    onBack: () -> Unit
) {
    // A null selection counts as not public. The flag only drives the selected state of the second
    // chip.
    val isPublic = selectedActivationMode == CourseActivationMode.PUBLIC_4G_5G
    // The public link wins once the server confirmed it; otherwise the local address students
    // reach on the same Wi-Fi.
    val publicUrl = publicSessionUrl?.takeIf { isWebPortalEnabled && it.isNotBlank() }
    val localUrl = networkStatus.localIpv4?.let { "http://$it:${serverState.port}/?turma=${serverState.sessionCode}&token=${serverState.accessToken}" }
    // The choice ignores selectedActivationMode, so a nonblank public URL is shown even with Wi-Fi
    // selected while the portal is enabled. It is null only when both addresses are missing.
    val studentUrl = publicUrl ?: localUrl

    Scaffold(
        topBar = {
            IcbmTopBar(title = "Ativar Curso", subtitle = "Perfil: $userRole", isOnline = networkStatus.isOnline, isSyncing = isSyncing, onSyncClick = onSynchronizeData, onBack = onBack)
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // The location form comes first so the professor can fill it in before activating.
            // Whether the missing-location notice appears is decided by the caller through
            // showMissingLocationDialog.
            ProfessorLocationCard(professorLocation, isSavingLocation, locationError, onClearLocationError, onLookupCep, onSaveProfessorLocation)

            Text("Modo de ativação", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            // Both chips read the single selectedActivationMode, so at most one is selected and
            // neither is while it is null. Tapping a chip only reports the mode; the selection
            // changes when the caller passes a new value.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(selected = selectedActivationMode == CourseActivationMode.WIFI_LOCAL, onClick = { onSelectActivationMode(CourseActivationMode.WIFI_LOCAL) }, label = { Text("Wi-Fi local") }, modifier = Modifier.testTag("mode_wifi"))
                FilterChip(selected = isPublic, onClick = { onSelectActivationMode(CourseActivationMode.PUBLIC_4G_5G) }, label = { Text("Link público 4G/5G") }, modifier = Modifier.testTag("mode_public"))
            }
            // let returns Unit, which is not null, so the elvis branch runs only when no mode is
            // selected. In that case the plain onActivateCourse is used.
            Button(
                onClick = { selectedActivationMode?.let(onActivateCourseWithMode) ?: onActivateCourse() },
                modifier = Modifier.fillMaxWidth().testTag("activate_course_button")
            ) {
                Text(
                    when (selectedActivationMode) {
                        // With no mode chosen, the label tells the professor whether pressing it
                        // restarts a server that is already running.
                        null -> if (serverState.isRunning) "REATIVAR CURSO" else "ATIVAR CURSO"
                        CourseActivationMode.PUBLIC_4G_5G -> "ATIVAR CURSO VIA 4G/5G"
                        else -> "ATIVAR CURSO VIA WI-FI"
                    }
                )
            }

            // The QR code, the module buttons and the stop button all live inside this card. They
            // disappear as soon as the server state reports that it is not running.
            if (serverState.isRunning) {
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("CURSO ATIVO • Turma ${serverState.sessionCode}", color = EmeraldApproved, fontWeight = FontWeight.Bold)
                        Text("Alunos conectados: ${serverState.connectedClientsCount} • Em atividade: ${serverState.activeLearnersCount}")
                        // The manual validation code line is left out while the code is blank.
                        if (serverState.alternativeValidationCode.isNotBlank()) Text("Código de validação manual: ${serverState.alternativeValidationCode}")
                        if (studentUrl != null) {
                            // Keyed on studentUrl, so the 512-pixel QR code is encoded once per
                            // address rather than on every recomposition. It is then drawn scaled
                            // to 220 dp.
                            val qr = remember(studentUrl) { QrCodeGenerator.generateQrBitmap(studentUrl, 512).asImageBitmap() }
                            Image(bitmap = qr, contentDescription = "QR Code de acesso dos alunos", modifier = Modifier.size(220.dp).testTag("course_qr"))
                            Text(studentUrl, style = MaterialTheme.typography.bodySmall, modifier = Modifier.testTag("course_url"))
                        } else {
                            Text("Sem endereço para os alunos: conecte-se a uma rede Wi-Fi ou libere o link público.")
                        }
                        when {
                            // A sync in progress takes precedence over an earlier error. When
                            // neither applies, nothing about the public link is shown.
                            isSyncingPublicSession -> Row(verticalAlignment = Alignment.CenterVertically) {
                                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                                Text("  Liberando o link público...")
                            }
                            // Shows the error text with a retry button that only calls
                            // onRetryPublicSessionSync. The caller is expected to clear the error
                            // or start syncing again.
                            publicSessionSyncError != null -> {
                                Text(publicSessionSyncError, color = CrimsonRejected, style = MaterialTheme.typography.bodySmall)
                                OutlinedButton(onClick = onRetryPublicSessionSync, modifier = Modifier.testTag("retry_public_sync")) { Text("TENTAR NOVAMENTE") }
                            }
                        }
                        // Each module's screen: its release, audio player and attendance.
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            (1..3).forEach { n -> OutlinedButton(onClick = { onOpenModule(n) }, modifier = Modifier.testTag("open_module_$n")) { Text("MÓDULO $n") } }
                        }
                        // The stop button exists only inside the running card, so a course can be
                        // stopped only while the server reports it is running.
                        Button(
                            onClick = onStopCourse,
                            colors = ButtonDefaults.buttonColors(containerColor = CrimsonRejected),
                            modifier = Modifier.fillMaxWidth().testTag("stop_course_button")
                        ) { Text("ENCERRAR CURSO") }
                    }
                }
            }
        }
    }

    // Both dialogs are composed after the Scaffold, so they are drawn over it. This one stays up
    // for as long as the caller keeps pendingRemoteReauth non-null.
    if (pendingRemoteReauth != null) {
        RemoteReauthDialog(pendingRemoteReauth, isConfirmingRemoteReauth, remoteReauthError, onConfirmRemoteReauth, onDismissRemoteReauth)
    }
    // Dismissing the dialog and pressing OK both call the same callback, so hiding it is up to the
    // caller.
    if (showMissingLocationDialog) {
        AlertDialog(
            onDismissRequest = onDismissMissingLocationDialog,
            title = { Text("Localização das aulas") },
            text = { Text("Cadastre a cidade e a UF das aulas (ou o endereço com o raio em metros) antes de ativar o curso e liberar a prova.") },
            confirmButton = { TextButton(onClick = onDismissMissingLocationDialog) { Text("OK") } }
        )
    }
}

/** Location form, seeded from the saved location; editing a field clears the last error. */
@Composable
private fun ProfessorLocationCard(
    saved: ProfessorLocationConfig?,
    isSaving: Boolean,
    locationError: String?,
    onClearLocationError: () -> Unit,
    onLookupCep: (String, (String) -> Unit, (ViaCepResponse) -> Unit) -> Unit,
    onSave: (String, String, String, String, String, String, String, () -> Unit) -> Unit
) {
    // Seven field states in a fixed order: CEP, street, number, neighbourhood, city, UF and
    // radius. These indices match labels and the argument order of onSave. The list is keyed on
    // saved, so a new saved location replaces whatever was typed, and missing values start as
    // empty strings.
    val fields = remember(saved) {
        listOf(saved?.cep, saved?.street, saved?.number, saved?.neighborhood, saved?.city, saved?.stateUf, saved?.radiusMeters?.toString())
            .map { mutableStateOf(it.orEmpty()) }
    }
    // Local message for a failed CEP lookup or a missing city or UF. Any edit clears it, and so
    // does a successful save.
    var notice by remember { mutableStateOf<String?>(null) }
    val labels = listOf("CEP", "Rua", "Número", "Bairro", "Cidade", "UF", "Raio em metros")
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Localização das aulas", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = NavyDeep)
            // The index ties each label to its field state. Indices 0 and 6, the CEP and the
            // radius, get the numeric keyboard.
            labels.forEachIndexed { i, label ->
                OutlinedTextField(
                    value = fields[i].value,
                    onValueChange = { fields[i].value = it; notice = null; if (locationError != null) onClearLocationError() },
                    label = { Text(label) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = if (i == 0 || i == 6) KeyboardType.Number else KeyboardType.Text),
                    modifier = Modifier.fillMaxWidth().testTag("location_field_$i")
                )
                // Placed right under the CEP field. It passes the CEP exactly as typed, and a
                // lookup failure lands in notice.
                if (i == 0) OutlinedButton(
                    onClick = {
                        onLookupCep(fields[0].value, { notice = it }) { r ->
                            r.logradouro?.let { fields[1].value = it }
                            // Fields the response leaves null keep what was typed. Number and
                            // radius are never filled by the lookup.
                            r.bairro?.let { fields[3].value = it }
                            r.localidade?.let { fields[4].value = it }
                            r.uf?.let { fields[5].value = it }
                        }
                    },
                    modifier = Modifier.testTag("lookup_cep_button")
                ) { Text("BUSCAR CEP") }
            }
            // When both exist, the caller's error is shown in place of the local notice.
            FormError(locationError ?: notice)
            // The only local check is that city (index 4) and UF (index 5) are not blank. Every
            // field, including the radius text, goes to onSave as a raw string for the caller to
            // validate. The button stays disabled while saving, so a second tap cannot start
            // another save.
            Button(
                onClick = {
                    val v = fields.map { it.value }
                    if (v[4].isBlank() || v[5].isBlank()) notice = "Informe a Cidade e a UF das aulas."
                    else onSave(v[0], v[1], v[2], v[3], v[4], v[5], v[6]) { notice = null }
                },
                enabled = !isSaving,
                modifier = Modifier.fillMaxWidth().testTag("save_location_button")
            ) { Text(if (isSaving) "SALVANDO..." else "SALVAR LOCALIZAÇÃO") }
        }
    }
}
