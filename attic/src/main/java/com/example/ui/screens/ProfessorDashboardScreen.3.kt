/*
 * Draws the professor dashboard as one vertically scrolling lazy list built from caller-supplied
 * data. The caller computes the statistics and server state and passes them in, so nothing is
 * fetched or stored here. The server state and navigation callback go to the top card. The KPI
 * rows read only the stats. Every other flag and callback is passed unchanged to the lower
 * content. The two MutableState parameters are references, so the lower content works on the
 * caller's own dialog flags rather than on copies.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AssignmentTurnedIn
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.HighlightOff
import androidx.compose.material.icons.filled.PendingActions
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.server.CourseServerState
import com.example.ui.theme.AmberPending
import com.example.ui.theme.CrimsonRejected
import com.example.ui.theme.EmeraldApproved
import com.example.ui.theme.GoldDark
import com.example.ui.theme.NavyDeep
import com.example.ui.theme.NavyMid
import com.example.ui.theme.TealInfo
import com.example.ui.viewmodel.DashboardStats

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
