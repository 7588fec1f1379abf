/*
 * Renders the intercessor's home area, a read-only view of prayer requests and testimonies, built
 * on Compose Material 3. All data arrives as parameters, and every action (refresh, opening a web
 * page, changing the password, logging out) leaves through callbacks, so the screen holds only UI
 * state: the selected tab, whether the password dialog is open, and the copy confirmation text.
 * The selected tab drives which list and which fixed message are shown, and which web file is
 * requested. The home screen owns the copy state and the clipboard work and hands them to
 * FixedSavedMessageCard, which only draws the message, the copy button and any notice it receives.
 */
package com.example.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.VolunteerActivism
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.local.UserEntity
import com.example.data.remote.FixedMessageDto
import com.example.data.remote.PrayerOrTestimonyItemDto
import com.example.ui.components.IcbmLoadingShimmerList
import com.example.ui.components.IcbmTopBar
import com.example.ui.components.KpiMetricCard
import com.example.ui.components.PrayerOrTestimonyCard
import com.example.ui.theme.emeraldApproved
import com.example.ui.theme.goldContainerLight
import com.example.ui.theme.goldDark
import com.example.ui.theme.goldPrimary
import com.example.ui.theme.navyDeep

/**
 * Builds the whole screen from its inputs on every recomposition, so new lists or flags from the
 * caller show up directly. onChangeOwnPassword gets the three typed values plus an error callback
 * from the dialog, and this screen supplies the success callback, which closes the dialog.
 */
@Composable
fun IntercessorHomeScreen(
    user: UserEntity,
    prayerRequests: List<PrayerOrTestimonyItemDto>,
    testimonies: List<PrayerOrTestimonyItemDto>,
    fixedPrayerMessage: FixedMessageDto? = null,
    fixedTestimonyMessage: FixedMessageDto? = null,
    isOnline: Boolean,
    isLoading: Boolean,
    onRefresh: () -> Unit,
    onOpenWebPage: (String) -> Unit,
    onChangeOwnPassword: (currentPass: String, newPass: String, confirmPass: String, onError: (String) -> Unit, onSuccess: () -> Unit) -> Unit,
    onLogout: () -> Unit
) {
    // The context is read here during composition because composition locals cannot be read inside
    // the plain click lambda that later looks up the clipboard service.
    val context = LocalContext.current
    // Only 0 and 1 are ever assigned. The if/else checks below treat anything other than 0 as the
    // testimonies tab.
    var selectedTab by remember { mutableIntStateOf(0) } // 0 = Prayers, 1 = Testimonies
    var showChangePassword by remember { mutableStateOf(false) }
    // Keying remember on selectedTab discards the notice when the tab changes. For example, after
    // copying on tab 0 the notice shows, and tapping tab 1 recreates this state as null so the
    // notice is gone.
    var copiedMessageNotice by remember(selectedTab) { mutableStateOf<String?>(null) }

    // Both values are picked again on every recomposition from the current parameters, so a
    // refreshed list replaces what is shown without any local copy.
    val displayedItems = if (selectedTab == 0) prayerRequests else testimonies
    val currentFixedMessage = if (selectedTab == 0) fixedPrayerMessage else fixedTestimonyMessage

    // Scaffold is written fully qualified because it is not among the imports. Its inner padding
    // is applied to the list so content stays below the top bar.
    androidx.compose.material3.Scaffold(
        topBar = {
            IcbmTopBar(
                title = "Área do Intercessor",
                subtitle = "Leitura de Oração e Testemunhos • IGPA",
                isOnline = isOnline,
                isLoading = isLoading,
                actions = {
                    IconButton(
                        onClick = { showChangePassword = true },
                        modifier = Modifier.testTag("intercessor_password_button")
                    ) {
                        // The content description gives the icon-only button an accessible label.
                        // The white tint assumes the top bar draws a dark background.
                        Icon(Icons.Default.Lock, "Alterar Senha", tint = Color.White)
                    }
                    IconButton(
                        onClick = onLogout,
                        modifier = Modifier.testTag("intercessor_logout_button")
                    ) {
                        // Logout is forwarded to the caller as is. The screen clears none of its
                        // own state first.
                        Icon(Icons.Default.ExitToApp, "Sair", tint = Color.White)
                    }
                },
                onRefresh = onRefresh
            )
        }
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .testTag("intercessor_home_list"),
            contentPadding = PaddingValues(top = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Greets the user by name from UserEntity and sits above everything else as the list's
            // first item.
            item {
                // Pastoral Greeting
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    shape = androidx.compose.foundation.shape.RoundedCornerShape(18.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = navyDeep
                    )
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(18.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text(
                            "MINISTÉRIO DE INTERCESSÃO — IGPA",
                            style = MaterialTheme.typography.labelLarge,
                            color = goldPrimary
                        )
                        Text(
                            "Bem-vindo(a), ${user.name}. Esta área é exclusiva para leitura dos Pedidos de Oração e Testemunhos enviados pelo portal público.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = Color.White.copy(alpha = 0.92f)
                        )
                    }
                }
            }

            // The counts come from the full lists, not from displayedItems, so both totals show
            // whichever tab is selected. For example, 5 prayers and 2 testimonies show as 5 and 2
            // on either tab.
            item {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Giving both cards weight(1f) splits the row's width evenly after the 10dp
                    // gap.
                    KpiMetricCard(
                        title = "Pedidos de Oração",
                        value = "${prayerRequests.size}",
                        iconVector = Icons.Default.VolunteerActivism,
                        accentColor = navyDeep,
                        modifier = Modifier.weight(1f)
                    )
                    KpiMetricCard(
                        title = "Testemunhos",
                        value = "${testimonies.size}",
                        iconVector = Icons.Default.AutoAwesome,
                        accentColor = emeraldApproved,
                        modifier = Modifier.weight(1f)
                    )
                }
            }

            item {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The two tab buttons mirror each other. The selected one gets a navyDeep
                    // container with white text, and the other gets surfaceVariant with navyDeep
                    // text, so the highlight follows selectedTab alone.
                    Button(
                        onClick = { selectedTab = 0 },
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp)
                            .testTag("tab_intercessor_oracoes"),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (selectedTab == 0) navyDeep else MaterialTheme.colorScheme.surfaceVariant,
                            contentColor = if (selectedTab == 0) Color.White else navyDeep
                        )
                    ) {
                        Text("Oração", fontWeight = FontWeight.Bold)
                    }
                    Button(
                        onClick = { selectedTab = 1 },
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp)
                            .testTag("tab_intercessor_testemunhos"),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (selectedTab == 1) navyDeep else MaterialTheme.colorScheme.surfaceVariant,
                            contentColor = if (selectedTab == 1) Color.White else navyDeep
                        )
                    ) {
                        Text("Testemunhos", fontWeight = FontWeight.Bold)
                    }
                }
            }

            item {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Refresh is disabled while isLoading is true, which stops repeated taps from
                    // starting more refreshes, and its label switches to a progress wording.
                    OutlinedButton(
                        onClick = onRefresh,
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp)
                            .testTag("btn_intercessor_refresh"),
                        enabled = !isLoading
                    ) {
                        Icon(Icons.Default.Refresh, null, modifier = Modifier.size(18.dp))
                        Spacer(modifier = Modifier.width(6.dp))
                        Text(if (isLoading) "Atualizando..." else "Atualizar Lista")
                    }
                    // Only a file name is passed out, and the caller's onOpenWebPage turns it into
                    // something it can open. The name is chosen from selectedTab at click time, so
                    // it always matches the visible tab.
                    OutlinedButton(
                        onClick = {
                            val externalFileName = if (selectedTab == 0) "oracao.php" else "testemunho.php"
                            onOpenWebPage(externalFileName)
                        },
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp)
                            .testTag("btn_intercessor_open_web")
                    ) {
                        Icon(Icons.AutoMirrored.Filled.OpenInNew, null, modifier = Modifier.size(18.dp))
                        Spacer(modifier = Modifier.width(6.dp))
                        Text(if (selectedTab == 0) "Abrir oracao.php" else "Abrir testemunho.php")
                    }
                }
            }

            // Pinned fixed recommended message card
            if (currentFixedMessage != null && currentFixedMessage.content.isNotBlank()) {
                // The card is skipped when the tab has no fixed message or its content is empty or
                // whitespace only. The key joins the message key with the tab, so switching tabs
                // gives the card a new identity. Inside the copy callback the clip is labelled
                // with the message title and holds the content; the safe cast and ?. skip setting
                // the clip if the service is not a ClipboardManager.
                item(key = "fixed_msg_${currentFixedMessage.key}_${selectedTab}") {
                    FixedSavedMessageCard(
                        message = currentFixedMessage,
                        copiedNotice = copiedMessageNotice,
                        onCopyClick = {
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                            val clip = ClipData.newPlainText(currentFixedMessage.title, currentFixedMessage.content)
                            clipboard?.setPrimaryClip(clip)
                            copiedMessageNotice = "Mensagem fixa copiada! Pronta para utilização."
                        }
                    )
                }
            }

            // These three branches pick one view. With no items while loading, three shimmer
            // placeholders show. With no items and not loading, the empty card shows. Otherwise
            // the list shows, even during a refresh, so existing entries stay visible.
            if (isLoading && displayedItems.isEmpty()) {
                item { IcbmLoadingShimmerList(count = 3) }
            } else if (displayedItems.isEmpty()) {
                item {
                    OutlinedCard(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp)
                            .testTag("intercessor_empty_state")
                    ) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(24.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // The icon and title follow the selected tab, matching the icons on
                            // the count cards.
                            Icon(
                                imageVector = if (selectedTab == 0) Icons.Default.VolunteerActivism else Icons.Default.AutoAwesome,
                                contentDescription = null,
                                modifier = Modifier.size(36.dp),
                                tint = goldDark
                            )
                            Text(
                                text = if (selectedTab == 0) "Nenhum pedido de oração encontrado no momento." else "Nenhum testemunho encontrado no momento.",
                                style = MaterialTheme.typography.titleSmall,
                                fontWeight = FontWeight.SemiBold,
                                color = navyDeep
                            )
                            // The hint depends on isOnline: it suggests a refresh when a
                            // connection is available and asks for one when it is not.
                            Text(
                                text = if (isOnline) "Toque em Atualizar Lista para consultar novos envios do portal." else "Conecte-se à internet para consultar os envios recebidos no servidor.",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                }
            } else {
                // Lazy list keys must be unique among the list's items. The tab prefix keeps the
                // keys of the two lists apart, and the pairing of id with createdAt is what keeps
                // entries within one list distinct.
                items(
                    displayedItems,
                    key = { "${selectedTab}_${it.id}_${it.createdAt}" }
                ) { item ->
                    PrayerOrTestimonyCard(item = item)
                }
            }

            // This trailing spacer adds 20dp after the last entry, on top of the list's 24dp
            // bottom content padding.
            item {
                Spacer(modifier = Modifier.height(20.dp))
            }
        }
    }

    // The dialog is drawn outside the Scaffold while the flag is true. It closes only on dismiss
    // or when the caller reports success; errors go through the onError the dialog passes in, and
    // the dialog stays open.
    if (showChangePassword) {
        ChangePasswordDialog(
            title = "Alterar Senha do Intercessor",
            onDismiss = { showChangePassword = false },
            onConfirm = { curr, newP, confirm, onError ->
                onChangeOwnPassword(curr, newP, confirm, onError) {
                    showChangePassword = false
                }
            }
        )
    }
}

/**
 * A stateless card. The copy notice and the copy action come from the caller, so the notice lives
 * in the home screen's tab-keyed state rather than here.
 */
@Composable
private fun FixedSavedMessageCard(
    message: FixedMessageDto,
    copiedNotice: String?,
    onCopyClick: () -> Unit
) {
    // The test tag includes the message key, so each fixed message's card can be found on its own
    // in UI tests.
    ElevatedCard(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .testTag("fixed_message_card_${message.key}"),
        shape = androidx.compose.foundation.shape.RoundedCornerShape(16.dp),
        colors = CardDefaults.elevatedCardColors(
            containerColor = MaterialTheme.colorScheme.surface
        )
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // EXCLUSIVE RECOMMENDED TAG LABEL
            Surface(
                color = goldContainerLight,
                shape = androidx.compose.foundation.shape.RoundedCornerShape(999.dp),
                border = androidx.compose.foundation.BorderStroke(1.dp, goldPrimary.copy(alpha = 0.65f))
            ) {
                // This row is the content of a pill-shaped badge. The 999dp corner radius is far
                // more than half the badge's height, so its ends come out fully round.
                Row(
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Icon(
                        imageVector = Icons.Default.AutoAwesome,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = goldDark
                    )
                    Text(
                        text = "MENSAGEM OFICIAL FIXA — RECOMENDADA",
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.ExtraBold,
                        color = goldDark
                    )
                }
            }

            // The title and author lines below have test tags so UI tests can check each field
            // without parsing the whole card.
            Text(
                text = message.title,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = navyDeep,
                modifier = Modifier.testTag("fixed_message_title")
            )

            // The author is shown with a fixed "Autor:" prefix placed directly before the
            // message's author value.
            Text(
                text = "Autor: ${message.author}",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.testTag("fixed_message_author")
            )

            // FIELD FILLED WITH THE FIXED MESSAGE TEXT
            OutlinedTextField(
                value = message.content,
                onValueChange = { /* ReadOnly */ },
                readOnly = true,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("fixed_message_content_field"),
                label = {
                    Text("Conteúdo Pastoral da Mensagem Fixa")
                }
            )

            // DYNAMIC COPY BUTTON
            Button(
                onClick = onCopyClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .testTag("btn_copy_fixed_message"),
                colors = ButtonDefaults.buttonColors(
                    containerColor = goldPrimary,
                    contentColor = navyDeep
                )
            ) {
                // The fixed 18dp icon and 6dp spacer match the sizes used on the home screen's
                // outlined action buttons.
                Icon(
                    imageVector = Icons.Default.ContentCopy,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp)
                )
                Spacer(modifier = Modifier.width(6.dp))
                Text("Copiar Mensagem Fixa", fontWeight = FontWeight.ExtraBold)
            }

            // SHOW COPY SUCCESS MESSAGES
            if (!copiedNotice.isNullOrBlank()) {
                // The notice shows only when it is neither null nor blank. The isNullOrBlank check
                // also lets the compiler treat copiedNotice as a non-null String here.
                Text(
                    text = copiedNotice,
                    style = MaterialTheme.typography.labelMedium,
                    color = emeraldApproved,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.testTag("fixed_message_copied_notice")
                )
            }
        }
    }
}
