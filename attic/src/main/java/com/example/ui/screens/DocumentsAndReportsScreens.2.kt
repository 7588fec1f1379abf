/*
 * Shows the list of issued certificates and opens a dialog with a rendered preview of the
 * certificate when a card is tapped. The list feeds the cards, and a tap stores that certificate
 * in local preview state, which is what shows the dialog. Download and print are handed to the
 * caller's callbacks along with the current Context. Those controls appear on both the card row
 * and the dialog only when canDownloadOrPrint holds. Dismissing or closing the dialog clears the
 * preview state.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.core.pdf.CertificatePdfGenerator
import com.example.data.local.CertificateEntity
import com.example.ui.theme.brandErrorBorder
import com.example.ui.theme.brandPrimary
import com.example.ui.theme.goldPrimary
import com.example.ui.theme.slateMuted
import com.example.ui.theme.slateText

/**
 * The default for canDownloadOrPrint is worked out from role only when the caller passes no value
 * for it. For example, role "ADMIN" with no flag gives false and hides every print and download
 * control, while an explicit true shows them whatever the role is.
 */
@Composable
fun CertificatesScreen(
    role: String,
    canDownloadOrPrint: Boolean = role == "SUPERADMIN",
    certificates: List<CertificateEntity>,
    isOnline: Boolean,
    onDownloadPdf: (Context, CertificateEntity) -> Unit,
    onPrintPdf: (Context, CertificateEntity) -> Unit,
    onBack: () -> Unit
) {
    // The context is read here during composition because the click lambdas run later, outside
    // composition, where LocalContext cannot be read.
    val context = LocalContext.current
    // Null means no dialog is shown. The value is held by remember, so it survives recomposition
    // but is lost when the composition itself is recreated, for example on an activity restart.
    var previewCert by remember { mutableStateOf<CertificateEntity?>(null) }

    Scaffold(
        topBar = { AppTopBar("Certificados Emitidos", isOnline, onBack) }
    ) { innerPadding ->
        if (certificates.isEmpty()) {
            // An empty list shows this placeholder instead of the list. The scaffold's inner
            // padding keeps it clear of the top bar.
            EmptyState(
                Icons.Default.WorkspacePremium, "Nenhum Certificado",
                "Orientações aprovadas gerarão certificados.",
                Modifier.padding(innerPadding)
            )
        } else {
            LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.padding(innerPadding)
            ) {
                // No key is given, so items are tracked by their position in the list.
                items(certificates) { cert ->
                    AppCard(onClick = { previewCert = cert }) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Weight 1f lets the text column take the width left over, so the icon
                            // buttons stay pinned to the right edge.
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = cert.skillName,
                                    style = MaterialTheme.typography.bodyLarge,
                                    fontWeight = FontWeight.Bold,
                                    color = slateText
                                )
                                Text(
                                    text = "Aluno: ${cert.studentName}",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = slateMuted
                                )
                            }

                            // Without permission the row shows only the text, and the card's click
                            // still opens the preview.
                            if (canDownloadOrPrint) {
                                IconButton(onClick = { onPrintPdf(context, cert) }) {
                                    Icon(Icons.Default.Print, "Imprimir", tint = brandPrimary)
                                }
                                IconButton(onClick = { onDownloadPdf(context, cert) }) {
                                    Icon(Icons.Default.PictureAsPdf, "Download", tint = goldPrimary)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialog is composed only while a certificate is selected. The non-null value is bound to
    // entity for the whole block.
    previewCert?.let { entity ->
        val previewBitmap = remember(entity.id, entity.authCode, entity.completedAt, entity.signerName) {
            CertificatePdfGenerator.renderPreviewBitmap(context, entity, 1263)
        }

        // Tapping outside the dialog or pressing back clears the selection, which removes the
        // dialog.
        AlertDialog(
            onDismissRequest = { previewCert = null },
            title = {
                Text(
                    "Visualizar Certificado (A4 Landscape)",
                    color = slateText,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold
                )
            },
            confirmButton = {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // These buttons use the same permission gate as the card row. They don't clear
                    // previewCert, so the dialog stays open after a download or print.
                    if (canDownloadOrPrint) {
                        TextButton(onClick = {
                            onDownloadPdf(context, entity)
                        }) {
                            Text("Baixar PDF", color = goldPrimary, fontWeight = FontWeight.Bold)
                        }
                        TextButton(onClick = {
                            onPrintPdf(context, entity)
                        }) {
                            Text("Imprimir", color = brandPrimary, fontWeight = FontWeight.Bold)
                        }
                    }
                    // Close is always present, so a user without permission can still leave the
                    // preview.
                    TextButton(onClick = { previewCert = null }) {
                        Text("Fechar", color = brandErrorBorder, fontWeight = FontWeight.Bold)
                    }
                }
            },
            text = {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The box is clipped before the border is drawn, so the image corners are
                    // rounded to match the border outline.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(1.4151261f) // A4 landscape ratio (842 / 595 pt)
                            .clip(RoundedCornerShape(8.dp))
                            .border(1.dp, goldPrimary, RoundedCornerShape(8.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        // Fit scales the bitmap to lie wholly inside the box. If the bitmap's
                        // ratio differs from the box ratio, it is letterboxed rather than cropped.
                        Image(
                            bitmap = previewBitmap.asImageBitmap(),
                            contentDescription = "Pré-visualização idêntica ao PDF e Impressão A4 Paisagem",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = androidx.compose.ui.layout.ContentScale.Fit
                        )
                    }
                    // This caption is always shown under the image, whether or not the user is
                    // allowed to download or print.
                    Text(
                        "Modelo oficial A4 Paisagem — Visualização idêntica ao PDF e à Impressão.",
                        color = slateText,
                        style = MaterialTheme.typography.labelSmall,
                        textAlign = TextAlign.Center
                    )
                }
            }
        )
    }
}
