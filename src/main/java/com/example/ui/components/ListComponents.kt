/*
 * Pieces of the list screens. EmptyState fills a screen whose list has nothing to show (an icon
 * over a title and a hint), EmptyStateMessage is the one-line form used as a list item, and
 * PrayerOrTestimonyCard shows one prayer request or testimony sent through the portal: the
 * sender, the date and the text.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.data.remote.PrayerOrTestimonyItemDto
import com.example.ui.theme.NavyDeep
import com.example.ui.theme.SlateText

/** Centred icon, title and hint in place of an empty list. */
@Composable
fun EmptyState(
    icon: ImageVector,
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, contentDescription = null, tint = SlateText, modifier = Modifier.size(48.dp))
        Text(title, color = NavyDeep, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        Text(subtitle, color = SlateText, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
    }
}

/** One line with its icon, as the only item of an empty list. */
@Composable
fun EmptyStateMessage(
    message: String,
    icon: ImageVector,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 24.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(icon, contentDescription = null, tint = SlateText)
        Text(message, color = SlateText, style = MaterialTheme.typography.bodyMedium)
    }
}

/** A prayer request or testimony: sender and date on top, the text below. */
@Composable
fun PrayerOrTestimonyCard(
    item: PrayerOrTestimonyItemDto,
    modifier: Modifier = Modifier,
) {
    ElevatedCard(modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                Text(item.fullName, color = NavyDeep, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                Text(item.createdAtBr.ifBlank { item.createdAt }, color = SlateText, style = MaterialTheme.typography.labelSmall)
            }
            Text(item.description, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
