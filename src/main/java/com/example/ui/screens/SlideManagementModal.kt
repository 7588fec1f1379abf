/*
 * Renders a dialog that remotely controls the official slide display: an on/off toggle, three
 * module selectors, play/pause, previous/next with a screen indicator, a fullscreen trigger, error
 * and status messages, and a card to copy or open the display page URL. The composable holds no
 * slide logic itself. Each button only calls a callback from the caller, and the resulting state
 * comes back through the parameters (isSlideActive, slideRemoteState and the progress flags) on a
 * later recomposition. While online, a coroutine calls onRefreshSlideState once on entry and then
 * every 2.5 seconds. Local state covers only the copy notice and a browser-launch error.
 */
package com.example.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlayCircleOutline
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Slideshow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.ui.theme.AmberPending
import com.example.ui.theme.CrimsonRejected
import com.example.ui.theme.EmeraldApproved
import com.example.ui.theme.EmeraldSoft
import com.example.ui.theme.GoldDark
import com.example.ui.theme.GoldPrimary
import com.example.ui.theme.GoldSoft
import com.example.ui.theme.NavyDeep
import com.example.ui.theme.NavyMid
import com.example.ui.theme.SlateText
import com.example.ui.theme.SurfaceVariantLight
import com.example.ui.viewmodel.ProfessorSlideRemoteState
import kotlinx.coroutines.delay

// URL oficial da página de exibição do slide.
const val OFFICIAL_SLIDE_URL = "https://slides.example/slide/slide.php"

/**
 * Fixed list of the module buttons, rendered in this order. The ids 1, 2 and 3 are the values
 * passed to onSelectModule and compared with effectiveState.activeModule. They are also the only
 * values the screen indicator below treats as a real module; any other activeModule shows the
 * default-wallpaper text.
 */
private val SLIDE_REMOTE_MODULES = listOf(
    SlideRemoteModuleOption(
        id = 1,
        buttonLabel = "MÓDULO 1",
        subtitle = "Capelania Hospitalar • 15 telas",
        expectedScreens = 15,
    ),
    SlideRemoteModuleOption(
        id = 2,
        buttonLabel = "MÓDULO 2",
        subtitle = "Capelania Prisional • 13 telas",
        expectedScreens = 13,
    ),
    SlideRemoteModuleOption(
        id = 3,
        buttonLabel = "MÓDULO 3",
        subtitle = "Capelania Cemiterial • 10 telas",
        expectedScreens = 10,
    ),
)

/**
 * Modal "Gerenciar Slide Oficial" com controles remotos em tempo real.
 *
 * O estado é atualizado periodicamente enquanto houver conexão. Os botões de
 * controle ficam desabilitados enquanto o slide estiver DESATIVADO.
 */
@Composable
fun SlideManagementDialog(
    isSlideActive: Boolean,
    slideRemoteState: ProfessorSlideRemoteState = ProfessorSlideRemoteState(slideActive = isSlideActive),
    isCheckingSlideState: Boolean = false,
    isTogglingSlide: Boolean,
    isCourseActive: Boolean,
    isOnline: Boolean,
    slideError: String?,
    onRefreshSlideState: () -> Unit = {},
    /** Ativa/Desativa o slide. */
    onToggleSlide: () -> Unit,
    /** Seleciona um módulo (1..3). */
    onSelectModule: (Int) -> Unit = {},
    /** Volta um slide antes. */
    onPreviousScreen: () -> Unit = {},
    /** Avança um slide. */
    onNextScreen: () -> Unit = {},
    /** Toggle reprodução da apresentação (PLAY ↔ PAUSAR). */
    onTogglePlay: () -> Unit = {},
    /** Dispara fullscreen na TV. */
    onTriggerFullscreen: () -> Unit = {},
    onDismiss: () -> Unit,
) {
    // Remembered, so the copy notice survives recompositions but resets when the dialog leaves
    // composition. Nothing in the shown code sets it back to false, so the button keeps reading
    // "Copiado" for the rest of the dialog's life.
    var copiedNotice by remember { mutableStateOf(false) }
    // Holds the failure message from the "Abrir" button. It is cleared at the start of each
    // browser attempt and each toggle press, so an old failure never outlives the next action.
    var openBrowserError by remember { mutableStateOf<String?>(null) }
    // The isActive flag from the caller always wins over the one inside slideRemoteState. For
    // example, a remote state with isActive = false combined with isSlideActive = true yields a
    // copy with isActive = true. The copy is rebuilt only when one of the two keys changes, not on
    // every recomposition.
    val effectiveState = remember(slideRemoteState, isSlideActive) {
        slideRemoteState.copy(slideActive = isSlideActive)
    }
    // Single busy flag used to disable module, play, previous/next and fullscreen controls while
    // any toggle, state check or remote command is running. The toggle button leaves out
    // isSendingCommand, so it stays enabled while a command is in flight.
    val isBusy = isTogglingSlide || isCheckingSlideState || effectiveState.isSendingCommand
    // The caller's error wins when it has visible text; a null or blank slideError falls back to
    // the local browser error. For example, slideError = "   " with openBrowserError = null gives
    // null, so no error box is drawn.
    val effectiveError = slideError?.takeIf { it.isNotBlank() } ?: openBrowserError
    // Read during composition because CompositionLocals cannot be accessed from the onClick
    // lambdas that use them later.
    val clipboard = LocalClipboardManager.current
    // Used only to start the browser activity from the "Abrir" button.
    val context = LocalContext.current

    // Atualiza o estado a cada 2,5 s enquanto houver conexão.
    LaunchedEffect(isOnline) {
        // The effect is keyed on isOnline, so a change of connectivity cancels the running loop
        // and restarts the block. When offline the new block exits at once and no polling happens
        // until isOnline turns true again.
        if (!isOnline) return@LaunchedEffect
        // Immediate refresh so the dialog does not wait 2.5 s for its first server state.
        onRefreshSlideState()
        // Endless by design: the loop ends only through coroutine cancellation, which happens when
        // the dialog leaves composition or isOnline changes. The cancellation lands at the delay
        // call.
        while (true) {
            // 2_500 ms between refreshes, measured after each onRefreshSlideState call returns. A
            // slow synchronous callback therefore stretches the interval.
            delay(2_500)
            onRefreshSlideState()
        }
    }

    // Back presses and taps outside the dialog are ignored while a toggle is in progress, so the
    // dialog cannot vanish mid-operation. The lambda is remembered per isTogglingSlide and
    // onDismiss, so it never checks a stale flag.
    val onDismissClick = remember(isTogglingSlide, onDismiss) {
        { if (!isTogglingSlide) onDismiss() }
    }

    // The "Fechar" button calls onDismiss directly, but it is disabled while toggling. The result
    // matches the guarded onDismissRequest.
    AlertDialog(
        onDismissRequest = onDismissClick,
        confirmButton = {
            TextButton(
                onClick = onDismiss,
                enabled = !isTogglingSlide,
                modifier = Modifier.testTag("btn_close_slide_modal"),
            ) { ComposableSingletons.closeButtonContent(this) }
        },
        title = {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Icon tint follows isSlideActive: EmeraldApproved when active, NavyDeep
                // otherwise.
                Icon(
                    Icons.Default.Slideshow,
                    contentDescription = null,
                    tint = if (isSlideActive) EmeraldApproved else NavyDeep,
                )
                Text(
                    "GERENCIAR SLIDE OFICIAL",
                    style = MaterialTheme.typography.titleMedium,
                    color = NavyDeep,
                    fontWeight = FontWeight.ExtraBold,
                )
            }
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Pill-shaped badge; the 999.dp corner radius rounds both ends fully at any
                // height. Checking the server takes priority over the active flag, so during a
                // check the badge looks neutral even for an active slide.
                Surface(
                    shape = RoundedCornerShape(999.dp),
                    color = when {
                        isCheckingSlideState -> SurfaceVariantLight
                        isSlideActive -> EmeraldSoft
                        else -> SurfaceVariantLight
                    },
                ) {
                    Text(
                        text = when {
                            // Same priority order as the background colour above: checking, then
                            // active, then inactive.
                            isCheckingSlideState -> "VERIFICANDO SERVIDOR..."
                            isSlideActive -> "SLIDE ATIVADO EM TEMPO REAL"
                            else -> "SLIDE DESATIVADO"
                        },
                        modifier = Modifier
                            .padding(horizontal = 12.dp, vertical = 6.dp)
                            .testTag("slide_status_badge"),
                        color = when {
                            isCheckingSlideState -> NavyDeep
                            isSlideActive -> EmeraldApproved
                            else -> SlateText
                        },
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }

                // Main on/off switch. It is disabled during a toggle or a state check, but not
                // while a remote command is being sent.
                Button(
                    onClick = {
                        openBrowserError = null
                        onToggleSlide()
                    },
                    enabled = !isTogglingSlide && !isCheckingSlideState,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp)
                        .semantics { selected = isSlideActive }
                        .testTag("btn_ativar_slide"),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (isSlideActive) EmeraldApproved else NavyDeep,
                        contentColor = Color.White,
                    ),
                    border = if (isSlideActive) BorderStroke(2.dp, GoldPrimary) else BorderStroke(1.5.dp, NavyMid),
                ) {
                    // Spinner branch. When both flags are set, toggling wins the label, so the
                    // text reads "CONECTANDO..." rather than "VERIFICANDO...".
                    if (isTogglingSlide || isCheckingSlideState) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            color = Color.White,
                            strokeWidth = 2.dp,
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(if (isTogglingSlide) "CONECTANDO..." else "VERIFICANDO...", fontWeight = FontWeight.Bold)
                    } else {
                        // Idle branch: the icon and label show the action the press will perform,
                        // so an active slide shows "DESATIVAR SLIDE".
                        Icon(
                            if (isSlideActive) Icons.Default.CheckCircle else Icons.Default.PlayCircleOutline,
                            contentDescription = null,
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            if (isSlideActive) "DESATIVAR SLIDE" else "ATIVAR SLIDE",
                            fontWeight = FontWeight.ExtraBold,
                        )
                    }
                }

                // ─── Botões de seleção de módulo.
                SLIDE_REMOTE_MODULES.forEach { module ->
                    val isSelected = isSlideActive && effectiveState.activeModule == module.id
                    // Module buttons need an active slide and no busy operation. While disabled,
                    // the disabledContainerColor and disabledContentColor below decide the look
                    // instead of the container colours.
                    val buttonEnabled = isSlideActive && !isBusy
                    // Each button sends only its id. The highlight moves only after the caller
                    // reports a new activeModule through slideRemoteState.
                    OutlinedButton(
                        onClick = { onSelectModule(module.id) },
                        enabled = buttonEnabled,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 50.dp)
                            .semantics { selected = isSelected }
                            .testTag("btn_slide_modulo_${module.id}"),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            containerColor = when {
                                // A selected module gets a NavyDeep fill with GoldPrimary text;
                                // the other active modules use SurfaceVariantLight with NavyDeep
                                // text.
                                isSelected -> NavyDeep
                                isSlideActive -> SurfaceVariantLight
                                else -> SurfaceVariantLight.copy(alpha = 0.55f)
                            },
                            contentColor = when {
                                isSelected -> GoldPrimary
                                isSlideActive -> NavyDeep
                                else -> SlateText.copy(alpha = 0.65f)
                            },
                            disabledContainerColor = SurfaceVariantLight.copy(alpha = 0.5f),
                            disabledContentColor = SlateText.copy(alpha = 0.55f),
                        ),
                        border = BorderStroke(
                            if (isSelected) 2.dp else 1.25.dp,
                            when {
                                // The inactive case is checked first, so an inactive slide always
                                // gets the theme outlineVariant border whatever activeModule
                                // holds. Border width is 2.dp when selected and 1.25.dp otherwise.
                                !isSlideActive -> MaterialTheme.colorScheme.outlineVariant
                                isSelected -> GoldPrimary
                                else -> NavyMid.copy(alpha = 0.7f)
                            },
                        ),
                        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp),
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween,
                        ) {
                            // The text column takes all width left after the optional check icon.
                            // With maxLines = 1 and ellipsis, a long subtitle is cut rather than
                            // pushing the icon out.
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    module.buttonLabel,
                                    fontWeight = FontWeight.ExtraBold,
                                    style = MaterialTheme.typography.titleSmall,
                                )
                                Text(
                                    module.subtitle,
                                    style = MaterialTheme.typography.labelSmall,
                                    color = if (isSelected) GoldSoft else SlateText,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                            // The check icon is the only visual element with a contentDescription
                            // here, so screen readers hear which module is selected.
                            if (isSelected) {
                                Icon(
                                    Icons.Default.CheckCircle,
                                    contentDescription = "${module.buttonLabel} selecionado",
                                    tint = GoldPrimary,
                                    modifier = Modifier.size(20.dp),
                                )
                            }
                        }
                    }
                }

                // ─── Botão destacado PLAY (play/pause toggle).
                val playLabel = when {
                    // Playing is tested before paused, so a state with both flags true is shown as
                    // playing and offers "PAUSAR". With neither flag set, the label is plain
                    // "PLAY".
                    effectiveState.isPlayingAudio -> "PAUSAR"
                    effectiveState.isPausedAudio -> "PLAY • CONTINUAR"
                    else -> "PLAY"
                }
                // Same priority as the label, but an inactive slide comes first. While inactive
                // the button is disabled, so disabledContainerColor is what actually shows.
                val playContainer = when {
                    !isSlideActive -> SurfaceVariantLight
                    effectiveState.isPlayingAudio -> EmeraldApproved
                    effectiveState.isPausedAudio -> GoldDark
                    else -> NavyMid
                }
                val playContentColor = Color.White
                // A single button for both directions: onTogglePlay gets no argument, so the
                // caller decides whether to play or pause from its own state.
                Button(
                    onClick = onTogglePlay,
                    enabled = isSlideActive && !isBusy,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp)
                        .semantics { selected = effectiveState.isPlayingAudio }
                        .testTag("btn_slide_play"),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = playContainer,
                        contentColor = playContentColor,
                        disabledContainerColor = SurfaceVariantLight.copy(alpha = 0.65f),
                        disabledContentColor = SlateText.copy(alpha = 0.55f),
                    ),
                    border = if (effectiveState.isPlayingAudio || effectiveState.isPausedAudio) {
                        BorderStroke(1.5.dp, GoldPrimary)
                    } else null,
                ) {
                    // The icon shows the action a press will take: Pause while playing, PlayArrow
                    // otherwise, including the paused case.
                    Icon(
                        if (effectiveState.isPlayingAudio) Icons.Default.Pause else Icons.Default.PlayArrow,
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(playLabel, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleSmall)
                }

                // ─── Controles de navegação + indicador compacto (sempre visível).
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Previous depends on the remote state's canGoPrevious flag and the busy flag,
                    // not on isSlideActive directly. Whether it is false for an inactive slide
                    // depends on how the caller builds that state.
                    val prevEnabled = effectiveState.canGoPrevious && !isBusy
                    // Fixed 52.dp square, matching the indicator's minimum height, so the row
                    // lines up.
                    FilledTonalIconButton(
                        onClick = onPreviousScreen,
                        enabled = prevEnabled,
                        modifier = Modifier
                            .size(52.dp)
                            .testTag("btn_slide_prev"),
                        shape = RoundedCornerShape(12.dp),
                        colors = IconButtonDefaults.filledTonalIconButtonColors(
                            containerColor = NavyDeep,
                            contentColor = GoldPrimary,
                            disabledContainerColor = SurfaceVariantLight,
                            disabledContentColor = SlateText.copy(alpha = 0.45f),
                        ),
                    ) { Icon(Icons.Default.SkipPrevious, contentDescription = null) }

                    // Central indicator that takes all space between the two skip buttons. The
                    // navy fill and gold border appear only when the slide is active and
                    // activeModule is 1, 2 or 3.
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 52.dp),
                        shape = RoundedCornerShape(12.dp),
                        color = if (isSlideActive && effectiveState.activeModule in setOf(1, 2, 3)) {
                            NavyDeep
                        } else {
                            SurfaceVariantLight
                        },
                        border = BorderStroke(
                            1.5.dp,
                            if (isSlideActive && effectiveState.activeModule in setOf(1, 2, 3)) {
                                GoldPrimary
                            } else {
                                MaterialTheme.colorScheme.outlineVariant
                            },
                        ),
                    ) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 10.dp, vertical = 8.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Three cases. An inactive slide reads "Slide desativado". An active
                            // slide on module 1 to 3 shows the state's formattedIndicator. Any
                            // other activeModule, for example 0 or 4, reads "Papel de parede
                            // padrão".
                            val indicatorText = when {
                                !isSlideActive -> "Slide desativado"
                                effectiveState.activeModule in setOf(1, 2, 3) -> effectiveState.formattedIndicator
                                else -> "Papel de parede padrão"
                            }
                            // A single line with ellipsis keeps the row height fixed even when
                            // formattedIndicator is long.
                            Text(
                                text = indicatorText,
                                modifier = Modifier.testTag("slide_screen_indicator"),
                                color = if (isSlideActive && effectiveState.activeModule in setOf(1, 2, 3)) {
                                    Color.White
                                } else {
                                    NavyDeep
                                },
                                fontWeight = FontWeight.ExtraBold,
                                style = MaterialTheme.typography.titleSmall,
                                textAlign = TextAlign.Center,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }

                    // Mirror of the previous button: enabled from canGoNext and the busy flag
                    // only.
                    val nextEnabled = effectiveState.canGoNext && !isBusy
                    FilledTonalIconButton(
                        onClick = onNextScreen,
                        enabled = nextEnabled,
                        modifier = Modifier
                            .size(52.dp)
                            .testTag("btn_slide_next"),
                        shape = RoundedCornerShape(12.dp),
                        colors = IconButtonDefaults.filledTonalIconButtonColors(
                            containerColor = NavyDeep,
                            contentColor = GoldPrimary,
                            disabledContainerColor = SurfaceVariantLight,
                            disabledContentColor = SlateText.copy(alpha = 0.45f),
                        ),
                    ) { Icon(Icons.Default.SkipNext, contentDescription = null) }
                }

                // ─── Botão TELA CHEIA (trigger fullscreen em destaque).
                val fullscreenEngaged = effectiveState.fullscreenRequested && isSlideActive
                // Fullscreen counts as engaged only when the state requests it and the slide is
                // active, so a stale fullscreenRequested on an inactive slide never highlights the
                // button.
                Button(
                    onClick = onTriggerFullscreen,
                    enabled = isSlideActive && !isBusy,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 50.dp)
                        .semantics { selected = fullscreenEngaged }
                        .testTag("btn_slide_fullscreen"),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (fullscreenEngaged) EmeraldApproved else NavyDeep,
                        contentColor = if (fullscreenEngaged) Color.White else GoldPrimary,
                        disabledContainerColor = SurfaceVariantLight.copy(alpha = 0.65f),
                        disabledContentColor = SlateText.copy(alpha = 0.55f),
                    ),
                    border = BorderStroke(
                        if (fullscreenEngaged) 2.dp else 1.25.dp,
                        if (isSlideActive) GoldPrimary else MaterialTheme.colorScheme.outlineVariant,
                    ),
                ) {
                    // Icon and label switch together to show the engaged state. The click still
                    // calls the same onTriggerFullscreen in both states.
                    Icon(
                        if (fullscreenEngaged) Icons.Default.FullscreenExit else Icons.Default.Fullscreen,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        if (fullscreenEngaged) "TELA CHEIA (ATIVA)" else "TELA CHEIA",
                        fontWeight = FontWeight.ExtraBold,
                    )
                }

                // ─── Mensagem de erro
                if (!effectiveError.isNullOrBlank()) {
                    // Error box. isNullOrBlank carries a Kotlin contract, so inside this branch
                    // effectiveError is smart-cast to a non-null String for the Text below.
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        color = CrimsonRejected.copy(alpha = 0.12f),
                        border = BorderStroke(1.dp, CrimsonRejected.copy(alpha = 0.45f)),
                    ) {
                        Row(
                            modifier = Modifier.padding(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Icon(
                                Icons.Default.ErrorOutline,
                                contentDescription = null,
                                tint = CrimsonRejected,
                                modifier = Modifier.size(18.dp),
                            )
                            // Shows either the caller's error or the browser-launch message, never
                            // both, following the precedence set in effectiveError.
                            Text(
                                effectiveError,
                                modifier = Modifier.testTag("slide_error_message"),
                                color = CrimsonRejected,
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                } else if (isSlideActive && !isCheckingSlideState) {
                    // Confirmation appears only with no error, an active slide and no check
                    // running. An inactive slide with no error shows neither box.
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        color = EmeraldSoft,
                        border = BorderStroke(1.dp, EmeraldApproved.copy(alpha = 0.45f)),
                    ) {
                        Text(
                            "Slide ativo",
                            modifier = Modifier.padding(10.dp),
                            color = EmeraldApproved,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }

                // ─── Card: URL oficial com ações de copiar/abrir.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = SurfaceVariantLight,
                ) {
                    // URL card. The address is a compile-time constant, so copying and opening
                    // always use the same text shown above them.
                    Column(
                        modifier = Modifier.padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text(
                            "Página de Exibição (TV / Monitor / Projetor):",
                            color = NavyDeep,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelMedium,
                        )
                        // The tag lets UI tests read the displayed URL directly.
                        Text(
                            OFFICIAL_SLIDE_URL,
                            modifier = Modifier.testTag("slide_official_url_text"),
                            color = NavyMid,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Copies the URL with the Compose clipboard manager and switches the
                            // label to "Copiado". No error is recorded because setText reports no
                            // failure.
                            OutlinedButton(
                                onClick = {
                                    clipboard.setText(AnnotatedString(OFFICIAL_SLIDE_URL))
                                    copiedNotice = true
                                },
                                modifier = Modifier
                                    .weight(1f)
                                    .minimumInteractiveComponentSize()
                                    .testTag("btn_copy_slide_url"),
                            ) {
                                // The small icon and 4.dp spacer keep the label on one line inside
                                // a button that gets half the row width.
                                Icon(Icons.Default.ContentCopy, contentDescription = null, modifier = Modifier.size(16.dp))
                                Spacer(Modifier.width(4.dp))
                                Text(if (copiedNotice) "Copiado" else "Copiar")
                            }
                            // Opens the display page in an external app. Any exception from
                            // building or starting the intent falls into the onFailure branch.
                            OutlinedButton(
                                onClick = {
                                    openBrowserError = null
                                    runCatching {
                                        // ACTION_VIEW with CATEGORY_BROWSABLE limits resolution to
                                        // activities that accept browsable links.
                                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(OFFICIAL_SLIDE_URL)).apply {
                                            addCategory(Intent.CATEGORY_BROWSABLE)
                                            // NEW_TASK is required when the context is not an
                                            // Activity, such as an application context; without it
                                            // startActivity throws in that case.
                                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        }
                                        // startActivity throws ActivityNotFoundException when no
                                        // app can handle the intent, which is what triggers the
                                        // fallback below.
                                        context.startActivity(intent)
                                    }.onFailure {
                                        // Fallback: the link is copied so the user can paste it
                                        // elsewhere, and copiedNotice is set as if Copiar had been
                                        // pressed.
                                        clipboard.setText(AnnotatedString(OFFICIAL_SLIDE_URL))
                                        copiedNotice = true
                                        // This message is visible only while the caller's
                                        // slideError is blank, because effectiveError prefers
                                        // slideError.
                                        openBrowserError = "Nenhum navegador encontrado para abrir $OFFICIAL_SLIDE_URL. O link foi copiado."
                                    }
                                },
                                modifier = Modifier
                                    .weight(1f)
                                    .minimumInteractiveComponentSize()
                                    .testTag("btn_open_slide_url"),
                            ) {
                                // Text only, unlike the copy button; both share the row width
                                // equally through weight(1f).
                                Text("Abrir")
                            }
                        }
                    }
                }

                // ─── Status de conexão / curso ativo
                if (!isOnline) {
                    // Offline takes precedence over the course message, so the course line never
                    // appears while isOnline is false. The text promises an automatic reconnect,
                    // which matches the polling restart when isOnline becomes true.
                    Text(
                        "Sem conexão com a internet no momento. O sistema reconectará automaticamente ao restabelecer a rede.",
                        color = AmberPending,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else if (isCourseActive) {
                    // Shown only when online and the course is active. Online with an inactive
                    // course shows no status line.
                    Text(
                        "Curso ativo e sincronizado com o Portal do Aluno.",
                        color = EmeraldApproved,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        },
    )
}

/*
 * Holds fixed Compose content lambdas for the slide management modal: a close label, left and
 * right navigation icons, a success banner and an open button label. Each lambda is created once,
 * when the object is first used, and every caller shares that same instance. None of them reads
 * state, so they draw the same output each time. The RowScope lambdas fit Row-scoped content slots
 * such as button content. The plain ones fit icon slots or general content.
 */
// Static composable contents shared by the slide management modal.
object ComposableSingletons {
  /**
   * The RowScope receiver lets this lambda go where a Row-scoped content slot is expected, even
   * though it does not use the scope.
   */
  internal val closeButtonContent : @Composable RowScope.() -> Unit = {
      Text("Fechar")
    }
  /**
   * The 30.dp size matches nextScreenIcon, so the two arrows render the same size.
   */
  internal val previousScreenIcon : @Composable () -> Unit = {
      Icon(
        Icons.AutoMirrored.Filled.KeyboardArrowLeft,
        contentDescription = "Tela anterior",
        modifier = Modifier.size(30.dp)
      )
    }
  internal val nextScreenIcon : @Composable () -> Unit = {
      Icon(
        Icons.AutoMirrored.Filled.KeyboardArrowRight,
        contentDescription = "Próxima tela",
        modifier = Modifier.size(30.dp)
      )
    }
  internal val slideConnectedBanner : @Composable () -> Unit = {
      Row(
        modifier = Modifier.padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
      ) {
        // The content description is null because the Text beside it already states the same
        // message.
        Icon(
          Icons.Default.CloudDone,
          contentDescription = null,
          modifier = Modifier.size(18.dp),
          tint = EmeraldApproved
        )
        // UI tests can find this text by the "slide_connected_banner" test tag, so renaming the
        // tag breaks those lookups.
        Text(
          text = "SLIDE ATIVADO COM SUCESSO!\nConectado à página https://slides.example/slide/slide.php",
          modifier = Modifier.testTag("slide_connected_banner"),
          color = EmeraldApproved,
          fontWeight = FontWeight.SemiBold,
          style = MaterialTheme.typography.bodySmall
        )
      }
    }
  /**
   * The icon has no content description because the "Abrir" label carries the meaning, and the
   * 4.dp spacer separates the icon from that label.
   */
  internal val openButtonContent : @Composable RowScope.() -> Unit = {
      Icon(
        Icons.AutoMirrored.Filled.OpenInNew,
        contentDescription = null,
        modifier = Modifier.size(16.dp)
      )
      Spacer(Modifier.width(4.dp))
      Text("Abrir")
    }
  }
