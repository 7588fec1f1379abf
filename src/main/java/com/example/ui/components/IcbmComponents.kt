/*
 * Shared building blocks of the dashboards and list screens. IcbmTopBar is the navy top bar with
 * an online dot beside the subtitle, an optional back arrow, a sync or refresh button that turns
 * into a spinner while work runs, and the caller's own actions; AppTopBar is its short form.
 * KpiMetricCard shows one count, DashboardMenuTile one menu entry, AppCard a clickable list card,
 * IcbmLoadingShimmerList pulsing placeholders while a list loads, and ClassicStarOfLifeSymbol the
 * six-armed emblem of the professor's header. offlineBackground tints a screen while offline.
 */
package com.example.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.ui.theme.AmberSoft
import com.example.ui.theme.AmberPending
import com.example.ui.theme.EmeraldApproved
import com.example.ui.theme.GoldPrimary
import com.example.ui.theme.NavyDeep
import com.example.ui.theme.NavyLight
import com.example.ui.theme.SurfaceVariantLight

/**
 * Navy top bar. The sync button shows only with onSyncClick and the refresh button only with
 * onRefresh; while isSyncing or isLoading a spinner stands in their place.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun IcbmTopBar(
    title: String,
    subtitle: String,
    isOnline: Boolean,
    isSyncing: Boolean = false,
    isLoading: Boolean = false,
    onSyncClick: (() -> Unit)? = null,
    onRefresh: (() -> Unit)? = null,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // The three slots of TopAppBar are filled here: a two-line title column, an optional back
    // arrow and the action row. The colours make all icons white, but the sync and refresh icons
    // override that with their own GoldPrimary tint.
    TopAppBar(
        title = {
            Column {
                // The title keeps to one line and ends in an ellipsis when too long, so a long
                // name never wraps into a second row above the subtitle line.
                Text(title, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The status dot is an 8dp circle, emerald when online and amber when offline.
                    // Its test tag switches between "top_bar_online" and "top_bar_offline" with
                    // the same flag, so UI tests can check the connection state without reading
                    // colours.
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .background(if (isOnline) EmeraldApproved else AmberPending, CircleShape)
                            .testTag(if (isOnline) "top_bar_online" else "top_bar_offline"),
                    )
                    // The subtitle is drawn at 80% white. AppTopBar passes an empty string when it
                    // has no subtitle, so in that case the dot still shows, with nothing after it
                    // but the 6dp gap.
                    Text(
                        text = subtitle,
                        modifier = Modifier.padding(start = 6.dp),
                        color = Color.White.copy(alpha = 0.8f),
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        },
        navigationIcon = {
            if (onBack != null) {
                // The back arrow is composed only when onBack is non-null. Otherwise the
                // navigation slot stays empty and the title starts at the bar's edge.
                IconButton(onClick = onBack, modifier = Modifier.testTag("top_bar_back")) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Voltar")
                }
            }
        },
        actions = {
            if (isSyncing || isLoading) {
                // One spinner replaces both buttons whenever either isSyncing or isLoading is
                // true, so neither can be tapped again while work runs. For example, isLoading
                // true with onRefresh set shows only the spinner. The caller's actions are still
                // drawn after it in both branches.
                CircularProgressIndicator(
                    modifier = Modifier.padding(horizontal = 12.dp).size(20.dp),
                    color = GoldPrimary,
                    strokeWidth = 2.dp,
                )
            } else {
                // The sync and refresh buttons are decided independently. With both callbacks set,
                // two buttons appear, sync first. With neither set, only the caller's actions
                // remain.
                if (onSyncClick != null) {
                    IconButton(onClick = onSyncClick, modifier = Modifier.testTag("top_bar_sync")) {
                        Icon(Icons.Default.Sync, contentDescription = "Sincronizar", tint = GoldPrimary)
                    }
                }
                // The refresh button has its own null check, so a screen can offer refresh without
                // sync. Its test tag lets tests tap it directly.
                if (onRefresh != null) {
                    IconButton(onClick = onRefresh, modifier = Modifier.testTag("top_bar_refresh")) {
                        Icon(Icons.Default.Refresh, contentDescription = "Atualizar", tint = GoldPrimary)
                    }
                }
            }
            actions()
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = NavyDeep,
            titleContentColor = Color.White,
            navigationIconContentColor = Color.White,
            actionIconContentColor = Color.White,
        ),
    )
}

/** Short top bar of the document screens: a title, an optional subtitle and the back arrow. */
@Composable
fun AppTopBar(
    title: String,
    isOnline: Boolean = true,
    onBack: () -> Unit,
    subtitle: String? = null,
) {
    // isSyncing and isLoading keep their false defaults, and no sync or refresh callback is
    // passed, so this bar's action area is always empty. A null subtitle becomes an empty string.
    IcbmTopBar(title = title, subtitle = subtitle.orEmpty(), isOnline = isOnline, onBack = onBack)
}

/** One count of a dashboard, with its icon and value drawn in the accent colour. */
@Composable
fun KpiMetricCard(
    title: String,
    value: String,
    iconVector: ImageVector,
    accentColor: Color,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier goes on the card, so the caller decides its width (for example a
    // weight inside a Row). The inner column then fills that width.
    ElevatedCard(modifier = modifier) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The icon is decorative (no content description). The value and title texts carry the
            // meaning for screen readers.
            Icon(iconVector, contentDescription = null, tint = accentColor, modifier = Modifier.size(22.dp))
            // The value keeps to one line with Compose's default clipping, so a long value is cut
            // off rather than wrapped.
            Text(
                text = value,
                color = accentColor,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineSmall,
                maxLines = 1,
            )
            // The title may take two lines before it ends in an ellipsis, so cards in the same row
            // can differ in height if the caller does not align them.
            Text(
                text = title,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * One dashboard menu entry; id is its test tag. isExternal swaps the trailing arrow for the
 * open-outside icon.
 */
@Composable
fun DashboardMenuTile(
    title: String,
    subtitle: String,
    icon: ImageVector,
    id: String,
    baseColor: Color,
    isExternal: Boolean = false,
    onClick: () -> Unit,
) {
    // The whole card takes the click. The id becomes the card's test tag, so each tile needs a
    // distinct id for tests to tell them apart.
    Card(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .testTag(id),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The icon badge is a 44dp rounded square filled with baseColor at 12% alpha, behind
            // the icon drawn in full baseColor.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .background(baseColor.copy(alpha = 0.12f), RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(icon, contentDescription = null, tint = baseColor)
            }
            // weight(1f) gives the text column all the width left after the badge, the trailing
            // icon and the 12dp gaps. This keeps the trailing icon pinned to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(title, color = baseColor, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                Text(
                    text = subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The trailing icon is chosen only by isExternal. The click itself is always the
            // caller's onClick.
            Icon(
                imageVector = if (isExternal) Icons.AutoMirrored.Filled.OpenInNew else Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = baseColor,
            )
        }
    }
}

/** Clickable full-width list card with 16dp of inner padding. */
@Composable
fun AppCard(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // fillMaxWidth is chained after the caller's modifier, so width limits the caller sets earlier
    // in the chain still apply.
    Card(onClick = onClick, modifier = modifier.fillMaxWidth()) {
        // The caller's content runs in this padded Column's scope, so it stacks vertically inside
        // the 16dp padding.
        Column(modifier = Modifier.padding(16.dp), content = content)
    }
}

/** Placeholder rows whose shade pulses while the first page of a list loads. */
@Composable
fun IcbmLoadingShimmerList(
    count: Int = 3,
    modifier: Modifier = Modifier,
) {
    // The infinite transition runs for as long as this list stays in composition, and stops when
    // the caller removes it.
    val transition = rememberInfiniteTransition(label = "shimmer")
    // alpha rises from 0.35 to 0.9 over 900ms and then falls back (RepeatMode.Reverse), giving a
    // 1.8s cycle. Every row reads this one value, so all rows pulse together.
    val alpha by transition.animateFloat(
        initialValue = 0.35f,
        targetValue = 0.9f,
        animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse),
        label = "shimmerAlpha",
    )
    // The test tag marks the loading state, so tests can wait for it to disappear.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .testTag("icbm_loading_shimmer"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // count sets the number of rows, and 0 draws none. The default 3 gives three 72dp rows
        // with two 10dp gaps, 236dp in all.
        repeat(count) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(72.dp)
                    .background(SurfaceVariantLight.copy(alpha = alpha), RoundedCornerShape(12.dp)),
            )
        }
    }
}

/** Six-armed star (three crossed bars) outlined in white, with a white rod down its middle. */
@Composable
fun ClassicStarOfLifeSymbol(
    size: Dp,
    modifier: Modifier = Modifier,
) {
    // The Canvas is square. Inside it, this.size is the drawing area in pixels, while the size
    // parameter is the Dp value; the code uses this.size to keep the two apart.
    Canvas(modifier = modifier.size(size)) {
        // The arm width is 30% of the width and the outline 4%. On a 100px canvas that is a 30px
        // arm and a 4px outline.
        val armWidth = this.size.width * 0.3f
        val outline = this.size.width * 0.04f
        // The first pass draws three white bars, each rotated about the centre by 0, 60 and 120
        // degrees. Each bar runs the full height and is widened by the outline on both sides: on
        // 100px, x runs from 31 to 69.
        listOf(0f, 60f, 120f).forEach { angle ->
            rotate(angle) {
                drawRoundRect(
                    color = Color.White,
                    topLeft = Offset(center.x - armWidth / 2 - outline, 0f),
                    size = Size(armWidth + 2 * outline, this.size.height),
                    cornerRadius = CornerRadius(outline * 2),
                )
            }
        }
        // The second pass draws navy bars inset by the outline on every side (on 100px: x 35 to
        // 65, y 4 to 96). It must come after the white pass, or the white bars would cover them
        // and no outline would remain.
        listOf(0f, 60f, 120f).forEach { angle ->
            rotate(angle) {
                drawRoundRect(
                    color = NavyLight,
                    topLeft = Offset(center.x - armWidth / 2, outline),
                    size = Size(armWidth, this.size.height - 2 * outline),
                    cornerRadius = CornerRadius(outline),
                )
            }
        }
        // The rod stays unrotated and runs from 20% to 80% of the height, with a stroke of 1.5
        // times the outline (6px on 100px). It is drawn after the bars so it sits on top.
        drawLine(
            color = Color.White,
            start = Offset(center.x, this.size.height * 0.2f),
            end = Offset(center.x, this.size.height * 0.8f),
            strokeWidth = outline * 1.5f,
        )
        // A white dot with a 6px radius on 100px caps the top end of the rod, at 20% of the
        // height.
        drawCircle(Color.White, radius = outline * 1.5f, center = Offset(center.x, this.size.height * 0.2f))
    }
}

/** Tints the area amber-soft while offline, so a cached list reads as the last saved copy. */
fun Modifier.offlineBackground(isOnline: Boolean): Modifier =
    if (isOnline) this else this.background(AmberSoft)
