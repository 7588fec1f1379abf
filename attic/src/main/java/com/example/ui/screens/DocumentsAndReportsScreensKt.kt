/*
 * Builds the digital ID card screen: a top bar that reports how many cards are in the list, a lazy
 * list of the cards, and a circular seal drawn only from Compose primitives. The list receives
 * student lookup maps, permission flags, callbacks and a preview holder, and passes them unchanged
 * to one item renderer per card. Every item gets the same MutableState, so whichever item writes a
 * card into it changes what every reader of that state sees.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.local.DigitalIdCardEntity
import com.example.ui.components.IcbmTopBar
import com.example.ui.theme.GoldDark
import com.example.ui.theme.GoldPrimary
import com.example.ui.theme.NavyDeep
import com.example.ui.theme.SlateText

@Composable
private fun DigitalCardsTopBar(cards: List<DigitalIdCardEntity>, isOnline: Boolean, onBack: () -> Unit) {
    // The subtitle counts the list it is given, so an empty list reads "0 emitidas
    // automaticamente".
    IcbmTopBar(
        title = "Carteirinhas Digitais",
        subtitle = "${cards.size} emitidas automaticamente",
        isOnline = isOnline,
        onBack = onBack
    )
}

@Composable
private fun DigitalCardsContent(
    cards: List<DigitalIdCardEntity>,
    studentByCode: Map<String, Student>,
    studentById: Map<String, Student>,
    apiBaseUrl: String,
    isOnline: Boolean,
    onPrepareCardPhoto: (DigitalIdCardEntity) -> Unit,
    canDownloadPdf: Boolean,
    onOpenPdf: (DigitalIdCardEntity, String) -> Unit,
    context: Context,
    canShareWhatsApp: Boolean,
    onShareWhatsApp: (DigitalIdCardEntity, String) -> Unit,
    previewCard: MutableState<DigitalIdCardEntity?>,
    padding: PaddingValues
) {
    // The caller's scaffold padding goes on the modifier. The extra 16dp top content padding keeps
    // the first row off the bar, and items are spaced 12dp apart.
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(padding),
        contentPadding = PaddingValues(top = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // With no cards the list holds only the empty-state row and the trailing spacer.
        if (cards.isEmpty()) {
            item {
                EmptyStateMessage("Nenhuma carteirinha emitida automaticamente ainda", androidx.compose.material.icons.Icons.Default.CreditCard)
            }
        } else {
            // Keying by card id keeps each row's state attached to its card when the list changes
            // order. LazyColumn rejects duplicate keys, so card ids must be unique.
            items(cards.size, key = { cards[it].id }) { index ->
                val card = cards[index]
                // Every argument is forwarded as received. previewCard is the same state object
                // for all rows, not a copy, so a change made from one row is visible everywhere it
                // is read.
                digitalCardItem(
                    card = card,
                    studentByCode = studentByCode,
                    studentById = studentById,
                    apiBaseUrl = apiBaseUrl,
                    isOnline = isOnline,
                    onPrepareCardPhoto = onPrepareCardPhoto,
                    canDownloadPdf = canDownloadPdf,
                    onOpenPdf = onOpenPdf,
                    context = context,
                    canShareWhatsApp = canShareWhatsApp,
                    onShareWhatsApp = onShareWhatsApp,
                    previewCard = previewCard
                )
            }
        }
        // The spacer is added after both branches, so the last row, or the empty message, never
        // sits flush against the bottom edge.
        item { Spacer(modifier = Modifier.height(16.dp)) }
    }
}

// Circular seal with a double border, read by accessibility services as one element.
@Composable
private fun IcbmRoundOfficialSeal(modifier: Modifier = Modifier) {
    // Modifier order draws the rings. Clipping before the background keeps the fill circular. The
    // 2dp gold border is the outer ring, and the 4dp padding then insets the 1dp navy border to
    // form the inner ring. The seal's size comes from the caller's modifier.
    androidx.compose.foundation.layout.Box(
        modifier = modifier
            .clip(CircleShape)
            .background(Color(0xFFF5EFE0))
            .border(2.dp, GoldPrimary, CircleShape)
            .padding(4.dp)
            .border(1.dp, NavyDeep, CircleShape)
            .semantics(mergeDescendants = true) { contentDescription = "Selo Oficial ACME Capelania 1 hora" },
        contentAlignment = Alignment.Center
    ) {
        // Four short lines are centred both ways. Each uses a line height only slightly above its
        // font size, so the stack stays compact enough to fit inside a small circle.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Text(
                text = "SELO OFICIAL",
                color = GoldDark,
                fontSize = 6.5.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = 8.sp
            )
            // This line is larger and set in a serif face so it stands out between the two smaller
            // caption lines.
            Text(
                text = "ACME",
                color = NavyDeep,
                fontSize = 11.5.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Serif,
                textAlign = TextAlign.Center,
                lineHeight = 13.sp
            )
            Text(
                text = "CAPELANIA",
                color = SlateText,
                fontSize = 6.5.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = 8.sp
            )
            Text(
                text = "1 hora",
                color = GoldDark,
                fontSize = 6.8.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = 8.sp
            )
        }
    }
}
