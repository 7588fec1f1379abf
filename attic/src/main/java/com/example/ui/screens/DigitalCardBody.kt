/*
 * Renders one digital ID card entry as a padded column with an identity row (avatar, name, codes,
 * status chip) above a row of action buttons. Every value and callback comes in through the
 * constructor, and the only state it writes is the shared previewCard holder. Visible text is read
 * from card, while every button passes reconciledCard to its callback, so the two may differ. The
 * status chip is drawn by DigitalCardStatusContent, which gets the same approval flag and label
 * that pick the chip colour here.
 */
package com.example.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.data.local.DigitalIdCardEntity
import com.example.data.local.StudentEntity
import com.example.ui.components.StudentPhotoAvatar
import com.example.ui.theme.amberSoft
import com.example.ui.theme.emeraldApproved
import com.example.ui.theme.emeraldSoft
import com.example.ui.theme.goldPrimary
import com.example.ui.theme.navyDeep

/**
 * All fields are read-only vals fixed at construction, so new data has to arrive through a new
 * instance. The one exception is previewCard, whose value the view button replaces; any composable
 * reading that state is recomposed when it changes.
 */
private class DigitalCardBody(
    val card: DigitalIdCardEntity,
    val matchedStudent: StudentEntity?,
    val fallbackFotoUrl: String,
    val apiBaseUrl: String,
    val isCardApproved: Boolean,
    val effectiveStatusLabel: String,
    val onPrepareCardPhoto: (DigitalIdCardEntity) -> Unit,
    val reconciledCard: DigitalIdCardEntity,
    val canDownloadPdf: Boolean,
    val onOpenPdf: (android.content.Context, DigitalIdCardEntity) -> Unit,
    val context: android.content.Context,
    val canShareWhatsApp: Boolean,
    val onShareWhatsApp: (android.content.Context, DigitalIdCardEntity) -> Unit,
    val previewCard: MutableState<DigitalIdCardEntity?>,
) {
    /** Content of a digital ID card: photo, identity details, status and actions. */
    @Composable
    operator fun invoke(elevatedCardScope: ColumnScope) {
        // The 14dp padding frames both rows, and spacedBy puts 10dp between the identity row and
        // the button row.
        Column(
            modifier = Modifier.padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {

                    // Card ID info
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // When no student was matched, the remote URL and synced photo path are
                        // null, so the avatar can use only the card's own photoPath and the
                        // fallback URL or icon. The clip and the border use the same 10dp corner
                        // radius, so the gold outline follows the clipped 50×66dp photo edge.
                        StudentPhotoAvatar(
                            localPhotoPath = card.photoPath,
                            remotePhotoUrl = matchedStudent?.remotePhotoUrl,
                            contentDescription = card.studentName,
                            modifier = Modifier
                                .width(50.dp)
                                .height(66.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .border(1.5.dp, goldPrimary, RoundedCornerShape(10.dp)),
                            fallbackIcon = Icons.Filled.Badge,
                            fallbackIconTint = navyDeep,
                            localPhotoFromSync = matchedStudent?.photoPath,
                            fallbackFotoUrl = fallbackFotoUrl,
                            apiBaseUrl = apiBaseUrl,
                        )
                        // Weight 1 gives the text column all width left after the fixed 50dp
                        // avatar and the 12dp gap, so long names wrap instead of pushing the
                        // avatar.
                        Column(modifier = Modifier.weight(1F)) {
                            Text(
                                text = card.studentName,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.titleMedium,
                            )
                            // Joins the two codes with a bullet. For example, studentCode "1024"
                            // and authCode "X7" show as "1024 • X7".
                            Text(
                                text = "${card.studentCode} • ${card.authCode}",
                                style = MaterialTheme.typography.labelSmall,
                            )
                            // The chip background is emeraldSoft when isCardApproved is true and
                            // amberSoft otherwise. The same flag is passed on to the status
                            // content, so the colour and the content stay consistent.
                            Surface(
                                shape = RoundedCornerShape(6.dp),
                                color = if (isCardApproved) emeraldSoft else amberSoft,
                            ) {
                                DigitalCardStatusContent(
                                    isCardApproved = isCardApproved,
                                    card = card,
                                    effectiveStatusLabel = effectiveStatusLabel,
                                )
                            }
                        }
                    } // Row CardID info

                    // Card action buttons
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // onPrepareCardPhoto runs before previewCard is set, so anything it does
                        // synchronously is done by the time readers of the preview state
                        // recompose. The studentCode in the test tag keeps tags distinct per card,
                        // but only while student codes are unique.
                        OutlinedButton(
                            onClick = { onPrepareCardPhoto(reconciledCard); previewCard.value = reconciledCard },
                            modifier = Modifier
                                .weight(1F)
                                .testTag("btn_view_card_${card.studentCode}"),
                        ) {
                            // The icon has no content description because the Text beside it
                            // already labels the button.
                            Icon(Icons.Filled.Visibility, contentDescription = null, modifier = Modifier.size(16.dp))
                            Spacer(Modifier.width(4.dp))
                            Text("Shiko Kartën", style = MaterialTheme.typography.labelSmall, maxLines = 1)
                        }
                        // When the PDF button is hidden, the remaining buttons share the row in a
                        // 1 : 1.2 ratio by their weights.
                        if (canDownloadPdf) {
                            // Hands the constructor's context to the callback together with
                            // reconciledCard, not the displayed card.
                            OutlinedButton(
                                onClick = { onOpenPdf(context, reconciledCard) },
                                modifier = Modifier
                                    .weight(1F)
                                    .testTag("btn_pdf_card_${card.studentCode}"),
                            ) {
                                Icon(Icons.Filled.Download, contentDescription = null, modifier = Modifier.size(16.dp))
                                Spacer(Modifier.width(4.dp))
                                Text("PDF", style = MaterialTheme.typography.labelSmall, maxLines = 1)
                            }
                        }
                        if (canShareWhatsApp) {
                            // With all three buttons shown, the weights total 3.2, so view and PDF
                            // each get about 31% of the row and WhatsApp gets 37.5%. Its filled
                            // emeraldApproved container sets it apart from the two outlined
                            // buttons.
                            Button(
                                onClick = { onShareWhatsApp(context, reconciledCard) },
                                modifier = Modifier
                                    .weight(1.2F)
                                    .testTag("btn_whatsapp_card_${card.studentCode}"),
                                colors = ButtonDefaults.buttonColors(containerColor = emeraldApproved),
                            ) {
                                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null, modifier = Modifier.size(16.dp))
                                Spacer(Modifier.width(4.dp))
                                // All labels are capped at one line so that narrow weighted
                                // buttons keep the row at a single height.
                                Text("WhatsApp", style = MaterialTheme.typography.labelSmall, maxLines = 1)
                            }
                        }
                    } // Row action buttons
        } // Column content inside Card
    }
}
