/*
 * Renders one digital ID card as a Compose column, with a photo avatar beside the student's name,
 * codes and approval badge, followed by a row of action buttons. The instance is built with the
 * card, an optional matched student record, photo fallbacks and callbacks, and calling it inside a
 * ColumnScope emits the layout. The view button runs the photo-preparation callback and then
 * writes the card into the shared previewCard state, which the caller owns and reads. The PDF and
 * WhatsApp buttons appear only when their flags are true, and they pass the held Context together
 * with the card.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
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

/** Content of one digital ID card entry: photo, identity summary and the card actions. */
internal class DigitalCardContent(
    private val card: DigitalIdCardEntity,
    private val matchedStudent: StudentEntity?,
    private val fallbackFotoUrl: String?,
    private val apiBaseUrl: String,
    private val onPrepareCardPhoto: (DigitalIdCardEntity) -> Unit,
    private val canDownloadPdf: Boolean,
    private val onOpenPdf: (Context, DigitalIdCardEntity) -> Unit,
    private val context: Context,
    private val canShareWhatsApp: Boolean,
    private val onShareWhatsApp: (Context, DigitalIdCardEntity) -> Unit,
    private val previewCard: MutableState<DigitalIdCardEntity?>,
) {
    /**
     * Operator invoke lets an instance be called like a composable function. Everything drawn
     * comes from constructor properties, so a changed card needs a new instance.
     */
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        Column(
                        modifier = Modifier.padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // When matchedStudent is null, both student-derived arguments are
                            // null, which leaves the card's photoPath and fallbackFotoUrl as the
                            // photo sources. The avatar is a fixed 50 by 66 dp portrait, clipped
                            // and then bordered with the same rounded shape.
                            StudentPhotoAvatar(
                                photoPath = card.photoPath,
                                remotePhotoUrl = matchedStudent?.remotePhotoUrl,
                                studentName = card.studentName,
                                modifier = Modifier
                                    .width(50.dp)
                                    .height(66.dp)
                                    .clip(RoundedCornerShape(10.dp))
                                    .border(1.5.dp, goldPrimary, RoundedCornerShape(10.dp)),
                                placeholderIcon = Icons.Default.Badge,
                                tint = navyDeep,
                                sourcePhotoPath = matchedStudent?.photoPath,
                                fallbackRemotePhotoUrl = fallbackFotoUrl,
                                apiBaseUrl = apiBaseUrl,
                            )
                            // Weight 1f gives the text column all of the row width left after the
                            // 50 dp avatar and the 12 dp gap.
                            Column(modifier = Modifier.weight(1f)) {
                                Text(card.studentName, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                                // Joins the two codes with a bullet, so student code A1 and auth
                                // code X9 show as "A1 • X9".
                                Text("${card.studentCode} • ${card.authCode}", style = MaterialTheme.typography.labelSmall)
                                // The single approved flag picks the badge background, its label
                                // and its text colour together. An unapproved card gets the amber
                                // background with a fixed ARGB text colour.
                                Surface(
                                    shape = RoundedCornerShape(6.dp),
                                    color = if (card.approved) emeraldSoft else amberSoft,
                                ) {
                                    Text(
                                        text = if (card.approved) "Chip Aprovado" else "Foto Aprovada V6",
                                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                                        style = MaterialTheme.typography.labelSmall,
                                        fontWeight = FontWeight.ExtraBold,
                                        color = if (card.approved) emeraldApproved else Color(0xFFB45309),
                                    )
                                }
                            }
                        }
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            OutlinedButton(
                                onClick = remember(onPrepareCardPhoto, card) { {
                                    // Preparation is requested before previewCard is set, so
                                    // whoever observes previewCard reacts after the photo callback
                                    // has already run for this card.
                                    onPrepareCardPhoto(card)
                                    previewCard.value = card
                                } },
                                modifier = Modifier.weight(1f).testTag("btn_view_card_${card.studentCode}"),
                            ) {
                                Text("Visualizar")
                            }
                            // Buttons share the width by weight. With all three shown, the row
                            // width minus two 8 dp gaps splits 1 : 1 : 1.2, and if both flags are
                            // false, the view button fills the row alone.
                            if (canDownloadPdf) {
                                OutlinedButton(
                                    onClick = remember(onOpenPdf, context, card) { { onOpenPdf(context, card) } },
                                    modifier = Modifier.weight(1f).testTag("btn_pdf_card_${card.studentCode}"),
                                ) {
                                    Text("PDF")
                                }
                            }
                            if (canShareWhatsApp) {
                                // A filled button with the emerald container sets sharing apart
                                // from the outlined buttons, and its label is forced to white for
                                // contrast.
                                Button(
                                    onClick = remember(onShareWhatsApp, context, card) { { onShareWhatsApp(context, card) } },
                                    modifier = Modifier.weight(1.2f).testTag("btn_whatsapp_card_${card.studentCode}"),
                                    colors = ButtonDefaults.buttonColors(containerColor = emeraldApproved),
                                ) {
                                    Text("WhatsApp", color = Color.White)
                                }
                            }
                        }
                    }
    }
}
