/*
 * Renders the professor's dashboard: a top bar and body inside a Scaffold, plus a slide-management
 * dialog and a password-change dialog drawn over them. The caller owns all data and actions, and
 * this screen only forwards them. The screen keeps just two flags of its own, which decide whether
 * each dialog is visible. Both the body and the dialogs change those flags through lambdas.
 */
package com.example.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.AssignmentTurnedIn
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.FactCheck
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.HighlightOff
import androidx.compose.material.icons.filled.ManageAccounts
import androidx.compose.material.icons.filled.PendingActions
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Quiz
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Slideshow
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.filled.WifiTethering
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.audio.CourseAudioTrack
import com.example.audio.CourseAudioUiState
import com.example.data.local.UserEntity
import com.example.server.CourseServerState
import com.example.ui.components.DashboardMenuTile
import com.example.ui.components.IcbmTopBar
import com.example.ui.theme.AmberPending
import com.example.ui.theme.CrimsonRejected
import com.example.ui.theme.EmeraldApproved
import com.example.ui.theme.GoldDark
import com.example.ui.theme.GoldPrimary
import com.example.ui.theme.NavyDeep
import com.example.ui.theme.NavyLight
import com.example.ui.theme.NavyMid
import com.example.ui.theme.SlateText
import com.example.ui.theme.TealInfo
import com.example.ui.theme.crimsonRejected
import com.example.ui.viewmodel.DashboardStats
import com.example.ui.viewmodel.ProfessorSlideRemoteState

/**
 * Most callbacks default to no-ops, so a caller can omit controls it does not support; only sync,
 * navigation, password change and logout are required.
 */
@Composable
fun ProfessorDashboardScreen(
    user: UserEntity,
    stats: DashboardStats,
    serverState: CourseServerState,
    isOnline: Boolean,
    isSyncing: Boolean,
    isSlideActive: Boolean = false,
    slideRemoteState: ProfessorSlideRemoteState = ProfessorSlideRemoteState(isSlideActive),
    isCheckingSlideState: Boolean = false,
    isTogglingSlide: Boolean = false,
    slideError: String? = null,
    audioUiState: CourseAudioUiState = CourseAudioUiState(),
    onSyncClick: () -> Unit,
    onNavigate: (String) -> Unit,
    onOpenSlideModal: () -> Unit = {},
    onRefreshSlideState: () -> Unit = {},
    onToggleSlide: (Boolean?) -> Unit = {},
    onSelectSlideModule: (Int) -> Unit = {},
    onSlidePreviousScreen: () -> Unit = {},
    onSlideNextScreen: () -> Unit = {},
    onSlideTogglePlay: () -> Unit = {},
    onSlideTriggerFullscreen: () -> Unit = {},
    onClearSlideError: () -> Unit = {},
    onSelectAndPlayAudio: (CourseAudioTrack) -> Unit = {},
    onPlayAudio: (Int) -> Unit = {},
    onPauseAudio: () -> Unit = {},
    onResumeAudio: () -> Unit = {},
    onStopAudio: () -> Unit = {},
    onSeekAudioTo: (Long) -> Unit = {},
    onSeekAudioBy: (Long) -> Unit = {},
    onIncreaseVolume: () -> Unit = {},
    onDecreaseVolume: () -> Unit = {},
    onToggleAudioBroadcast: () -> Unit = {},
    onChangeOwnPassword: (String, String, String, (String) -> Unit, () -> Unit) -> Unit,
    onLogout: () -> Unit
) {
    // Held with remember, not rememberSaveable, so an open dialog closes again after a
    // configuration change such as rotation.
    // The body writes the same two holders, so they are kept as MutableState objects.
    val showChangePasswordDialogState = remember { mutableStateOf(false) }
    val showSlideModalState = remember { mutableStateOf(false) }
    var showChangePasswordDialog by showChangePasswordDialogState
    var showSlideModal by showSlideModalState

    // The top bar and body share the same sync and logout callbacks, so both places trigger
    // identical actions.
    Scaffold(
        topBar = {
            ProfessorTopBar(
                isOnline = isOnline,
                isSyncing = isSyncing,
                onSyncClick = onSyncClick,
                onLogout = onLogout,
            )
        },
        content = { padding ->
            ProfessorDashboardContent(
                innerPadding = padding,
                stats = stats,
                serverState = serverState,
                isSlideActive = isSlideActive,
                isSyncing = isSyncing,
                onSyncClick = onSyncClick,
                onNavigate = onNavigate,
                onLogout = onLogout,
                showSlideModal = showSlideModalState,
                showChangePasswordDialog = showChangePasswordDialogState,
                onClearSlideError = onClearSlideError,
                onOpenSlideModal = {
                    onClearSlideError()
                    showSlideModal = true
                    onOpenSlideModal()
                },
            )
        }
    )

    // The dialog reads the live slide props on every recomposition, so updates from the caller
    // appear while it stays open.
    if (showSlideModal) {
        // The state is copied with the current isSlideActive, so the dialog matches the flag even
        // if slideRemoteState lags behind. The toggle always forwards null, never an explicit true
        // or false.
        SlideManagementDialog(
            isSlideActive = isSlideActive,
            slideRemoteState = slideRemoteState.copy(slideActive = isSlideActive),
            isCheckingSlideState = isCheckingSlideState,
            isTogglingSlide = isTogglingSlide,
            isCourseActive = serverState.isRunning,
            isOnline = isOnline,
            slideError = slideError,
            onRefreshSlideState = onRefreshSlideState,
            onToggleSlide = { onToggleSlide(null) },
            onSelectModule = onSelectSlideModule,
            onPreviousScreen = onSlidePreviousScreen,
            onNextScreen = onSlideNextScreen,
            onTogglePlay = onSlideTogglePlay,
            onTriggerFullscreen = onSlideTriggerFullscreen,
            onDismiss = {
                onClearSlideError()
                showSlideModal = false
            }
        )
    }

    // The error is cleared both when the slide dialog opens and when it is dismissed, so an old
    // message never shows on reopen.
    if (showChangePasswordDialog) {
        ChangePasswordDialog(
            title = "Alterar Senha do Professor",
            onDismiss = { showChangePasswordDialog = false },
            onConfirm = { currentPassword, newPassword, confirmPassword, onError ->
                onChangeOwnPassword(currentPassword, newPassword, confirmPassword, onError) {
                    // Only the success callback closes the dialog; on failure onError receives the
                    // message and the dialog stays open for another try.
                    showChangePasswordDialog = false
                }
            }
        )
    }
}

/*
 * Builds the professor dashboard's top bar by passing its online, syncing and sync-click inputs to
 * IcbmTopBar and adding a logout icon button, plus helpers that read and write Boolean
 * MutableState flags.
 */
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

/*
 * Draws the professor dashboard as one vertically scrolling lazy list built from caller-supplied
 * data. The caller computes the statistics and server state and passes them in, so nothing is
 * fetched or stored here. The server state and navigation callback go to the top card. The KPI
 * rows read only the stats. Every other flag and callback is passed unchanged to the lower
 * content. The two MutableState parameters are references, so the lower content works on the
 * caller's own dialog flags rather than on copies.
 */
// Body of the professor dashboard: the lazy list with its summary card and KPI rows.
@Composable
fun ProfessorDashboardContent(
    stats: DashboardStats,
    serverState: CourseServerState,
    isSlideActive: Boolean,
    showSlideModal: androidx.compose.runtime.MutableState<Boolean>,
    showChangePasswordDialog: androidx.compose.runtime.MutableState<Boolean>,
    isSyncing: Boolean,
    onNavigate: (String) -> Unit,
    onLogout: () -> Unit,
    onOpenSlideModal: () -> Unit,
    onClearSlideError: () -> Unit,
    onSyncClick: () -> Unit,
    innerPadding: PaddingValues
) {
    // The padding from innerPadding sits outside the scrolling area, so content never slides under
    // the surrounding bars. The 16dp top contentPadding sits inside it and scrolls away with the
    // first item. spacedBy(16.dp) puts the same gap between every pair of items.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding),
        contentPadding = PaddingValues(top = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // The 16dp horizontal padding is on the Box, and the card fills the width left inside it.
        // The card is therefore the list width minus 32dp.
        item {
            // 1. Card de exibição no topo
            Box(
                modifier = Modifier.padding(horizontal = 16.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // containerColor is set explicitly, so the card background stays NavyDeep and does
                // not follow the theme's default card surface.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(20.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = NavyDeep
                    )
                ) {
                    // Inside Card's content lambda, this is the card's ColumnScope. The card
                    // content receives that column scope, not the lazy item scope.
                    ProfessorDashboardCardContent(
                        onNavigate = onNavigate,
                        serverState = serverState,
                        scope = this
                    )

                }
            }
        }

        item {
            Box(
                modifier = Modifier.padding(horizontal = 16.dp),
                contentAlignment = Alignment.TopStart
            ) {

            }
        }
        // The three rows form the KPI grid. Each card has weight(1f), so a row's width, less its
        // 10dp gaps, is split equally among its cards. For a 300dp row, two cards get 145dp each
        // and three cards get about 93.3dp each.
        item {
            // 3. Grid de estatísticas KPI
            Column(
                modifier = Modifier.padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Linha 1: Total de Alunos | Em Formação
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each value is the count's plain toString, with no grouping or abbreviation.
                    // Long counts therefore rely on the card to fit the text.
                    com.example.ui.components.KpiMetricCard(
                        title = "Total de Alunos",
                        value = stats.totalStudents.toString(),
                        iconVector = Icons.Default.Groups,
                        accentColor = NavyMid,
                        modifier = Modifier.weight(1f)
                    )
                    com.example.ui.components.KpiMetricCard(
                        title = "Em Formação",
                        value = stats.inFormation.toString(),
                        iconVector = Icons.Default.School,
                        accentColor = AmberPending,
                        modifier = Modifier.weight(1f)
                    )
                }
                
                // Linha 2: Aprovados | Reprovados
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // EmeraldApproved is also the accent for Cursos Ativos in the third row, so
                    // those two cards share a colour.
                    com.example.ui.components.KpiMetricCard(
                        title = "Aprovados",
                        value = stats.approved.toString(),
                        iconVector = Icons.Default.Verified,
                        accentColor = EmeraldApproved,
                        modifier = Modifier.weight(1f)
                    )
                    com.example.ui.components.KpiMetricCard(
                        title = "Reprovados",
                        value = stats.failed.toString(),
                        iconVector = Icons.Default.HighlightOff,
                        accentColor = CrimsonRejected,
                        modifier = Modifier.weight(1f)
                    )
                }
                
                // Linha 3: Provas Realizadas | Provas Pendentes | Cursos Ativos
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // This row holds three cards, so each is narrower than the cards in the two
                    // rows above. Titles and values here have the least room.
                    com.example.ui.components.KpiMetricCard(
                        title = "Provas Realizadas",
                        value = stats.examsTaken.toString(),
                        iconVector = Icons.Default.AssignmentTurnedIn,
                        accentColor = TealInfo,
                        modifier = Modifier.weight(1f)
                    )
                    com.example.ui.components.KpiMetricCard(
                        title = "Provas Pendentes",
                        value = stats.examsPending.toString(),
                        iconVector = Icons.Default.PendingActions,
                        accentColor = GoldDark,
                        modifier = Modifier.weight(1f)
                    )
                    com.example.ui.components.KpiMetricCard(
                        title = "Cursos Ativos",
                        value = stats.activeCourses.toString(),
                        iconVector = Icons.Default.Sensors,
                        accentColor = EmeraldApproved,
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }

        item { }

        item {
            // Here this is the LazyItemScope of this item, not the card's column scope used above.
            // isSlideActive and isSyncing are plain values, re-read only when this composable
            // recomposes. showSlideModal and showChangePasswordDialog are passed as MutableState,
            // so the lower content can read and change the caller's dialog visibility directly.
            ProfessorDashboardLowerContent(
                onNavigate = onNavigate,
                isSlideActive = isSlideActive,
                onClearSlideError = onClearSlideError,
                onOpenSlideModal = onOpenSlideModal,
                isSyncing = isSyncing,
                onSyncClick = onSyncClick,
                onLogout = onLogout,
                showSlideModal = showSlideModal,
                showChangePasswordDialog = showChangePasswordDialog,
                scope = this
            )
        }

        item { }
    }
}

// Lower part of the dashboard: the column of menu tiles, each tile wired to its navigation route
// or action; the SLIDE and settings tiles open their dialogs through the caller's two flags.
@Composable
private fun ProfessorDashboardLowerContent(
    onNavigate: (String) -> Unit,
    isSlideActive: Boolean,
    onClearSlideError: () -> Unit,
    onOpenSlideModal: () -> Unit,
    isSyncing: Boolean,
    onSyncClick: () -> Unit,
    onLogout: () -> Unit,
    showSlideModal: MutableState<Boolean>,
    showChangePasswordDialog: MutableState<Boolean>,
    @Suppress("UNUSED_PARAMETER") scope: LazyItemScope
) {

    Column(
        modifier = Modifier.padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Each tile passes onNavigate a plain route string; this screen does not check
        // that the route exists.
        DashboardMenuTile(
            title = "Cadastrar Aluno",
            subtitle = "Ficha completa com foto, validação de CPF, CEP e consentimento LGPD",
            icon = Icons.Default.PersonAdd,
            id = "menu_cadastrar_aluno",
            onClick = { onNavigate("register_student") },
            baseColor = NavyDeep
        )

        DashboardMenuTile(
            title = "Gerenciar Alunos e Liberar Provas",
            subtitle = "Pesquisar, controlar módulos, validade anual, liberar prova e novas tentativas",
            icon = Icons.Default.ManageAccounts,
            id = "menu_gerenciar_alunos",
            onClick = { onNavigate("students") },
            baseColor = NavyLight
        )

        // Order matters on click: the previous launch error is cleared first, then the
        // view model opens the fullscreen modal with the current URL, and only then is
        // the local flag set. Any error present afterwards therefore comes from this
        // attempt.
        DashboardMenuTile(
            title = "SLIDE",
            subtitle = if (isSlideActive) "ATIVADO • Apresentação oficial em tela cheia e áudios sincronizados"
                else "Ativar apresentação oficial em tela cheia (treinamento.example/slide/slide.php)",
            icon = Icons.Default.Slideshow,
            id = "menu_slide",
            onClick = {
                onClearSlideError()
                onOpenSlideModal()
                setShowSlideModal(showSlideModal, true)
            },
            baseColor = if (isSlideActive) EmeraldApproved else GoldDark
        )

        // Banco de Questões
        DashboardMenuTile(
            title = "Banco de Questões e Gabarito",
            subtitle = "Consultar as 20 questões oficiais, gabarito comentado e explicações",
            icon = Icons.Default.Quiz,
            id = "menu_banco_questoes",
            onClick = { onNavigate("question_bank") },
            baseColor = NavyDeep
        )

        // Uses the approval color as its base, the same color the SLIDE tile turns to
        // when a session is active.
        DashboardMenuTile(
            title = "Resultados das Provas",
            subtitle = "Histórico de tentativas, notas, datas e aplicação de nova prova",
            icon = Icons.Default.FactCheck,
            id = "menu_resultados_provas",
            onClick = { onNavigate("exam_results") },
            baseColor = EmeraldApproved
        )

        DashboardMenuTile(
            title = "Carteirinhas Digitais (PDF / WhatsApp)",
            subtitle = "Visualizar, baixar em PDF e enviar pelo WhatsApp ao aluno",
            icon = Icons.Default.Badge,
            id = "menu_carteirinhas",
            onClick = { onNavigate("digital_cards") },
            baseColor = NavyLight
        )

        // Only opens the certificates route; the subtitle's view-only restriction is
        // not enforced in this screen.
        DashboardMenuTile(
            title = "Certificados (Somente Visualização)",
            subtitle = "Consultar certificados emitidos aos aprovados (download exclusivo do Superadmin)",
            icon = Icons.Default.WorkspacePremium,
            id = "menu_certificados",
            onClick = { onNavigate("certificates") },
            baseColor = GoldDark
        )

        DashboardMenuTile(
            title = "Relatórios da Turma",
            subtitle = "Resumo consolidado de matrículas, aprovações e validade",
            icon = Icons.Default.Assessment,
            id = "menu_relatorios",
            onClick = { onNavigate("reports") },
            baseColor = TealInfo
        )

        // Subtitle and the isExternal flag both follow isSyncing. While a sync runs
        // the subtitle switches to a waiting message and isExternal becomes false;
        // when idle it is true.
        DashboardMenuTile(
            title = "SINCRONIZAR DADOS",
            subtitle = if (isSyncing) "Sincronizando dados com o servidor... aguarde." else "Enviar registros locais pendentes e baixar atualizações do servidor",
            icon = Icons.Default.Sync,
            id = "menu_sincronizar",
            onClick = onSyncClick,
            baseColor = EmeraldApproved,
            isExternal = !isSyncing
        )

        // Only sets the dialog flag; no route is passed to onNavigate for account
        // settings.
        DashboardMenuTile(
            title = "Configurações de Conta",
            subtitle = "Alterar senha do Professor e verificar ambiente do servidor",
            icon = Icons.Default.Settings,
            id = "menu_configuracoes",
            onClick = { setShowChangePasswordDialog(showChangePasswordDialog, true) },
            baseColor = SlateText
        )

        // The logout callback is passed through unchanged, so whatever the caller does
        // on sign-out runs directly on tap with no confirmation step here.
        DashboardMenuTile(
            title = "Sair do Sistema",
            subtitle = "Encerrar sessão do Professor com segurança",
            icon = Icons.AutoMirrored.Filled.Logout,
            id = "menu_sair",
            onClick = onLogout,
            baseColor = CrimsonRejected
        )
    }
}

/*
 * Draws the professor's dashboard card: a banner whose status badge and button label change with
 * whether the course server is running. Data flows one way. The caller passes a CourseServerState,
 * and the screen reads only isRunning and connectedClientsCount from it. The only output is
 * onNavigate, which is called with the route "activate_course". Because the state arrives as a
 * plain parameter, the view changes only when the caller recomposes it with a new value.
 */
/**
 * The serverState default is built again on every call that omits it, so a caller that leaves it
 * out never shows a live server.
 */
@Composable
private fun ProfessorDashboardCardContent(
    onNavigate: (String) -> Unit,
    serverState: CourseServerState = CourseServerState(),
    @Suppress("UNUSED_PARAMETER") scope: ColumnScope
) {
    Card {
        // Decorative banner
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // matchParentSize sizes the image to the Box after the Column is measured, so the text
            // content, not the picture, sets the banner height. Crop fills that area without
            // distortion, and the 0.24 alpha keeps the picture faint.
            Image(
                painter = painterResource(R.drawable.img_chaplaincy_banner),
                contentDescription = null,
                modifier = Modifier
                    .matchParentSize()
                    .alpha(0.24f),
                contentScale = ContentScale.Crop
            )
            // The gradient is semi-transparent and sits on top of the image, which keeps the white
            // and gold text readable. Padding comes after background in the chain, so the gradient
            // also covers the padded area.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        brush = Brush.horizontalGradient(
                            colors = listOf(NavyDeep.copy(alpha = 0.85f), NavyMid.copy(alpha = 0.65f))
                        )
                    )
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "SALA VIRTUAL DO CURSO",
                        color = GoldPrimary,
                        style = MaterialTheme.typography.labelLarge
                    )
                    // A 999.dp corner radius is larger than half the badge height, so the corners
                    // clamp into a full pill shape. The badge is green while the server runs and
                    // translucent white when it is stopped.
                    Surface(
                        shape = RoundedCornerShape(999.dp),
                        color = if (serverState.isRunning) EmeraldApproved else Color.White.copy(alpha = 0.16f)
                    ) {
                        Text(
                            text = if (serverState.isRunning) "CURSO ATIVO (${serverState.connectedClientsCount} conectados)" else "SERVIDOR PARADO",
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                            color = Color.White,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
                Text(
                    text = "Transmita o Portal do Aluno via Wi-Fi local ou 4G/5G sem precisar instalar app nos celulares dos alunos.",
                    color = Color.White.copy(alpha = 0.92f),
                    style = MaterialTheme.typography.bodyMedium
                )
                // Both states navigate to the same route and only the label differs, so that
                // destination must handle both starting and managing the course. The testTag lets
                // UI tests locate this button.
                Button(
                    onClick = { onNavigate("activate_course") },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp)
                        .testTag("btn_ativar_curso_dashboard"),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = GoldPrimary,
                        contentColor = NavyDeep
                    )
                ) {
                    // The icon is decorative with a null description, so accessibility services
                    // read the text label as the button's name.
                    Icon(Icons.Default.WifiTethering, contentDescription = null)
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = if (serverState.isRunning) "GERENCIAR CURSO ATIVO" else "ATIVAR CURSO",
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

/*
 * Shows a password-change dialog. Its three entered values, per-field visibility flags and error
 * message live in remembered Compose state. A confirmation is handed to a caller-supplied handler.
 * The private forwarding function adapts onChangeOwnPassword to that handler, passing the error
 * callback along with a success callback that sets the dialog's visibility flag to false.
 */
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
    AlertDialog(onDismissRequest = onDismiss, confirmButton = { ConfirmButton(onConfirm, currentPass, newPass, confirmPass, errorMsg) }, dismissButton = { DismissButton(onDismiss) }, title = { changePasswordDialogTitle(title) }, text = { ChangePasswordDialogContent(errorMsg.value, { errorMsg.value = it }, currentPass.value, { currentPass.value = it }, showCurrent.value, { showCurrent.value = it }, newPass.value, { newPass.value = it }, showNew.value, { showNew.value = it }, confirmPass.value, { confirmPass.value = it }, showConfirm.value, { showConfirm.value = it }) })
}

/*
 * Draws the body of a password-change dialog but holds no state of its own. Every text value and
 * visibility flag comes in as a parameter, and every edit goes back out through its paired setter,
 * so the caller owns the state and must recompose with new values before anything on screen
 * changes. Each field's onValueChange first stores the new text and then sets the error to null,
 * so a shown message disappears on the next keystroke in any field. No validation runs here, and
 * only the errorMsg passed in decides whether a message appears.
 */
// Body of the change-password dialog: instructions, an optional error message and
// three password fields, each with a visibility toggle. Editing any field clears the error.
@Composable
private fun ChangePasswordDialogContent(
    errorMsg: String?,
    setErrorMsg: (String?) -> Unit,
    currentPass: String,
    setCurrentPass: (String) -> Unit,
    showCurrent: Boolean,
    setShowCurrent: (Boolean) -> Unit,
    newPass: String,
    setNewPass: (String) -> Unit,
    showNew: Boolean,
    setShowNew: (Boolean) -> Unit,
    confirmPass: String,
    setConfirmPass: (String) -> Unit,
    showConfirm: Boolean,
    setShowConfirm: (Boolean) -> Unit
) {
    // The 10.dp spacing applies between whichever children are present, so when errorMsg is null
    // the gap closes up instead of leaving an empty slot above the fields.
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The 8-character minimum is only stated in this text, and nothing in this composable
        // checks it.
        Text(
            text = "Defina uma nova senha pessoal com pelo menos 8 caracteres e confirme abaixo.",
            style = MaterialTheme.typography.bodySmall
        )

        // Null means no error. Any non-null value is drawn in crimsonRejected and semibold,
        // between the instructions and the first field.
        if (errorMsg != null) {
            Text(
                text = errorMsg,
                color = crimsonRejected,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodySmall
            )
        }

        // Campo da Senha Atual
        OutlinedTextField(
            value = currentPass,
            onValueChange = { setCurrentPass(it); setErrorMsg(null) },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("dialog_current_pass_input"),
            label = { Text("Senha Atual (Provisória)") },
            trailingIcon = {
                IconButton(
                    onClick = { setShowCurrent(!showCurrent) },
                    modifier = Modifier.testTag("toggle_dialog_current_pass")
                ) {
                    // The icon shows the action a tap will take. While showCurrent is true the
                    // text is visible, so the icon is VisibilityOff with a "hide" description.
                    // While it is false the field is masked, so the icon is Visibility. The same
                    // flag picks the visualTransformation below, so the icon and the masking
                    // always agree.
                    Icon(
                        imageVector = if (showCurrent) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                        contentDescription = if (showCurrent) "Ocultar senha atual" else "Visualizar senha atual"
                    )
                }
            },
            visualTransformation = if (showCurrent) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true
        )

        // Campo de Nova Senha
        OutlinedTextField(
            value = newPass,
            onValueChange = { setNewPass(it); setErrorMsg(null) },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("dialog_new_pass_input"),
            label = { Text("Nova Senha") },
            trailingIcon = {
                IconButton(
                    onClick = { setShowNew(!showNew) },
                    modifier = Modifier.testTag("toggle_dialog_new_pass")
                ) {
                    // This is the same toggle for the new password. A tap calls setShowNew with
                    // the inverse of the showNew value from the current composition, so the mask
                    // only flips once the caller stores that value and recomposes.
                    Icon(
                        imageVector = if (showNew) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                        contentDescription = if (showNew) "Ocultar nova senha" else "Visualizar nova senha"
                    )
                }
            },
            visualTransformation = if (showNew) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true
        )

        // Confirmação de Nova Senha
        OutlinedTextField(
            value = confirmPass,
            onValueChange = { setConfirmPass(it); setErrorMsg(null) },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("dialog_confirm_pass_input"),
            label = { Text("Confirmar Nova Senha") },
            trailingIcon = {
                IconButton(
                    onClick = { setShowConfirm(!showConfirm) },
                    modifier = Modifier.testTag("toggle_dialog_confirm_pass")
                ) {
                    // The confirmation field has its own flag, so each of the three fields can be
                    // shown or hidden separately. Compose UI tests find these nodes by their
                    // testTag strings, so each tag must stay distinct from the other two fields'
                    // tags.
                    Icon(
                        imageVector = if (showConfirm) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                        contentDescription = if (showConfirm) "Ocultar confirmação de senha" else "Visualizar confirmação de senha"
                    )
                }
            },
            visualTransformation = if (showConfirm) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true
        )
    }
}

/*
 * Builds the confirm and cancel buttons of a password-change dialog. Pressing Cambiar reads the
 * three password states and passes them to onConfirm, together with a callback that writes any
 * error text into errorMsg. Cancelar calls onDismiss directly.
 */
@Composable
private fun ConfirmButton(
    onConfirm: (String, String, String, (String) -> Unit) -> Unit,
    currentPass: MutableState<String>,
    newPass: MutableState<String>,
    confirmPass: MutableState<String>,
    errorMsg: MutableState<String?>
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
    errorMsg: MutableState<String?>
) {
    // The trailing lambda is onConfirm's fourth argument. onConfirm decides whether to call it.
    onConfirm(currentPassValue(currentPass), newPassValue(newPass), confirmPassValue(confirmPass)) { errorMsg.setErrorMsg(it) }
}

@Composable private fun DismissButton(onDismiss: () -> Unit) { TextButton(onClick = onDismiss) { Text("Cancelar") } }
/**
 * Writing the state's value recomposes any UI that reads errorMsg.
 */
private fun MutableState<String?>.setErrorMsg(value: String) { this.value = value }
private fun currentPassValue(state: MutableState<String>) = state.value
private fun newPassValue(state: MutableState<String>) = state.value
private fun confirmPassValue(state: MutableState<String>) = state.value
