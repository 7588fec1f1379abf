/*
 * Draws the professor's home screen: a full-screen gradient behind one scrolling column that holds
 * a header, a dismissible sync status banner and a stack of menu tiles. Two view models feed it.
 * The sync one supplies a status message and a busy flag. The slide one supplies a playback state
 * that picks the slide address and the SLIDE tile's text and color. Most tiles only hand a route
 * string to onNavigate, while the slide, sync, settings and logout tiles call view model methods,
 * flip local flags or invoke the caller's callbacks, so routing and session end stay with the
 * caller.
 */
package com.example.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FactCheck
import androidx.compose.material.icons.filled.ManageAccounts
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Quiz
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Slideshow
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.ui.components.ClassicStarOfLifeSymbol
import com.example.ui.components.DashboardMenuTile
import com.example.ui.theme.CrimsonRejected
import com.example.ui.theme.EmeraldApproved
import com.example.ui.theme.GoldDark
import com.example.ui.theme.GoldPrimary
import com.example.ui.theme.NavyDeep
import com.example.ui.theme.NavyLight
import com.example.ui.theme.NavyMedium
import com.example.ui.theme.SlateText
import com.example.ui.theme.TealInfo

// Professor dashboard: header, sync status banner and the column of menu tiles,
// each tile wired to its navigation route or action.
@Composable
fun ProfessorDashboardScreen(
    onNavigate: (String) -> Unit,
    onLogout: () -> Unit,
    onLogoClick: () -> Unit,
    syncViewModel: SyncViewModel = viewModel()
) {
    // Both flows are collected as Compose state, so each new status message or busy flag
    // recomposes the banner and the sync tile without any manual refresh.
    val syncStatus by syncViewModel.syncStatusMessage.collectAsState()
    val isSyncing by syncViewModel.isSyncing.collectAsState()

    // The sync view model can be injected through the parameter, but this one is always resolved
    // from the nearest ViewModel owner, so it outlives recomposition and is shared with anything
    // else that asks the same owner.
    val materialSlidePhaseViewModel: MaterialSlidePhaseViewModel = viewModel()
    val slidePlaybackState by materialSlidePhaseViewModel.playbackState.collectAsState()

    // Both flags live only in this composition and are reset to false if the screen leaves
    // composition; the SLIDE tile and the settings tile are the only places that set them.
    var showSlideModal by remember { mutableStateOf(false) }
    var showChangePasswordDialog by remember { mutableStateOf(false) }

    // The explicit cast is needed because slidePlaybackState is a delegated property, which Kotlin
    // will not smart-cast. An Active session supplies its own external address; any Inactive state
    // falls back to one fixed address, so the slide tile always has a URL to open.
    val currentSlideUrl = when (slidePlaybackState) {
        is MaterialSlidePhasePlaybackState.Active -> (slidePlaybackState as MaterialSlidePhasePlaybackState.Active).session.externalUrl
        is MaterialSlidePhasePlaybackState.Inactive -> "https://treinamento.example/slide/slide.php"
    }

    // Drives both the SLIDE tile's subtitle and its base color, emerald while a session is active
    // and dark gold otherwise.
    val isSlideActive = slidePlaybackState is MaterialSlidePhasePlaybackState.Active

    val onClearSlideError: () -> Unit = { materialSlidePhaseViewModel.clearFullscreenSlideLaunchError() }
    // Reads currentSlideUrl when the lambda runs, and the lambda is rebuilt on each recomposition,
    // so a click always uses the URL that matches the latest playback state.
    val onOpenSlideModal: () -> Unit = { materialSlidePhaseViewModel.openFullscreenSlideModal(currentSlideUrl) }
    // Ignores clicks while a sync is running, so repeated taps cannot start overlapping syncs; the
    // tile itself stays clickable.
    val onSyncClick: () -> Unit = { if (!isSyncing) syncViewModel.triggerSync() }

    // The gradient is applied before the inset padding, so it paints behind the status and
    // navigation bars while the content is kept clear of them.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.linearGradient(listOf(NavyDeep, NavyMedium, NavyLight)))
            .windowInsetsPadding(WindowInsets.statusBars)
            .windowInsetsPadding(WindowInsets.navigationBars),
    ) {
        // Three lazy items (header, banner, menu) with 12dp between them; the 48dp bottom padding
        // lets the last tile scroll fully clear of the screen edge.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(top = 24.dp, bottom = 48.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                // Premium Header
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Tapping the logo symbol calls onLogoClick, a separate entry point from the
                    // menu tiles.
                    ClassicStarOfLifeSymbol(size = 60.dp, modifier = Modifier.clickable { onLogoClick() })
                    Spacer(modifier = Modifier.height(10.dp))
                    Text(
                        text = "Disciplina: Desastres em Massa",
                        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.ExtraBold),
                        color = GoldPrimary,
                        textAlign = TextAlign.Center,
                    )
                    // White at 85% opacity sets this line slightly below the fully white
                    // instructor line that follows.
                    Text(
                        text = "Oficial de Danos Coletivos e Defesa Civil",
                        style = MaterialTheme.typography.labelSmall,
                        color = Color.White.copy(alpha = 0.85f),
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        text = "Instrutor: Ms. Carlos Exemplo Silva",
                        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
                        color = Color.White,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    // Modifier.width still respects incoming constraints, so on screens narrower
                    // than 400dp plus padding the divider shrinks to the available width.
                    HorizontalDivider(
                        modifier = Modifier.width(400.dp),
                        color = Color.White.copy(alpha = 0.15f)
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        text = "Painel do Professor",
                        style = MaterialTheme.typography.displayMedium.copy(fontWeight = FontWeight.Black),
                        color = Color.White,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    // Extra 32dp side padding keeps this tagline narrower than the header lines
                    // above it, so long text wraps earlier.
                    Text(
                        text = "Gerencie treinamentos e avalie alunos simultaneamente",
                        style = MaterialTheme.typography.labelSmall,
                        color = Color.LightGray,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 32.dp),
                    )
                }
            }

            // Shown whenever a status message exists; tapping anywhere on it asks the sync view
            // model to clear the status, which hides it again.
            item {
                // Sync Status Banner
                AnimatedVisibility(visible = syncStatus != null) {
                    // The 16dp bottom padding adds to the list's 12dp item spacing, so the banner
                    // sits farther from the menu than the header does.
                    Surface(
                        color = EmeraldApproved.copy(alpha = 0.8f),
                        shape = RoundedCornerShape(14.dp),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp)
                            .padding(bottom = 16.dp)
                            .clickable { syncViewModel.clearStatus() }
                    ) {
                        Row(
                            modifier = Modifier
                                .padding(horizontal = 16.dp, vertical = 10.dp)
                                .fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            // The elvis fallback matters because AnimatedVisibility keeps drawing
                            // this content during the exit animation, after syncStatus has already
                            // turned null.
                            Text(
                                text = syncStatus ?: "",
                                style = MaterialTheme.typography.labelSmall,
                                color = Color.White,
                                modifier = Modifier.weight(1f)
                            )
                            // The close icon is only a visual cue; the click handler belongs to
                            // the whole Surface.
                            Icon(
                                imageVector = Icons.Default.Close,
                                contentDescription = "Fechar",
                                tint = Color.White,
                                modifier = Modifier.size(16.dp)
                            )
                        }
                    }
                }
            }

            // All tiles share one lazy item, so they are composed together as a single block
            // rather than item by item.
            item {
                // Menu Items
                // The menu tiles: ProfessorDashboardLowerContent in ProfessorDashboardScreen.kt
            }
        }
    }

}
