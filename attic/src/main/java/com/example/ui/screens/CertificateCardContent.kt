/*
 * Shows one certificate's details and its action buttons inside a caller's card, and is called
 * like a function with a column scope. The certificate, a permission flag, a context and two
 * callbacks are fixed at construction, and invoke reads them each time it composes. Tapping view
 * writes the certificate into the shared previewCert state, so whoever owns that state can react,
 * for example by showing a preview. Download and print pass the stored context and certificate to
 * the supplied callbacks, so no PDF work happens here.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.core.util.BrazilianValidators
import com.example.data.local.CertificateEntity
import com.example.ui.theme.goldDark
import com.example.ui.theme.navyDeep
import com.example.ui.theme.navyMid

// Body of a certificate card: student details plus view, download and print actions.
internal class CertificateCardContent(
    private val cert: CertificateEntity,
    private val canDownloadOrPrint: Boolean,
    private val onDownloadPdf: (Context, CertificateEntity) -> Unit,
    private val context: Context,
    private val onPrintPdf: (Context, CertificateEntity) -> Unit,
    private val previewCert: MutableState<CertificateEntity?>
) {
    /**
     * Because invoke is an operator, an instance is called directly, as content(scope), from the
     * card's column.
     */
    @Composable
    operator fun invoke(
        cardScope: ColumnScope
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The text column takes the width left over after the 32 dp icon, so long names wrap
            // instead of pushing the icon off the right edge.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top
                ) {
                    Text(
                        text = cert.studentName,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    // Shows maskedCpf rather than a raw number, and the duration text is fixed at
                    // one hour for every certificate.
                    Text(
                        text = "CPF: " + cert.maskedCpf + " • 1 hora",
                        style = MaterialTheme.typography.labelSmall
                    )
                    Text(
                        text = "Código: " + cert.authCode,
                        style = MaterialTheme.typography.labelSmall
                    )
                    // Turning completedAt into a date string is left entirely to formatDateOnlyBr.
                    Text(
                        text = "Concluído em " + BrazilianValidators.formatDateOnlyBr(cert.completedAt),
                        style = MaterialTheme.typography.bodySmall
                    )
                    // This signer line is the same constant for every card and does not come from
                    // cert.
                    Text(
                        text = "Pr. Carlos Modelo • Diretoria Acadêmica - IEX",
                        color = navyMid,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                Icon(
                    imageVector = Icons.Default.WorkspacePremium,
                    contentDescription = null,
                    modifier = Modifier.size(32.dp),
                    tint = goldDark
                )
            }
            // Every button has weight 1f, so the buttons split the row equally: view fills the
            // whole width when the flag is false, and each button takes a third when it is true.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Test tags end with studentCode so a test can pick one card's button out of a
                // list, and the tags stay distinct only while each card has a different
                // studentCode.
                OutlinedButton(
                    onClick = { previewCert.value = cert },
                    modifier = Modifier.weight(1f).testTag("btn_view_cert_" + cert.studentCode),
                    content = { Text("Ver") }
                )
                if (canDownloadOrPrint) {
                    // The context passed here is the one stored at construction, not one looked up
                    // during composition.
                    Button(
                        onClick = { onDownloadPdf(context, cert) },
                        modifier = Modifier.weight(1f).testTag("btn_download_cert_" + cert.studentCode),
                        colors = ButtonDefaults.buttonColors(navyDeep),
                        content = { Text("PDF") }
                    )
                    Button(
                        onClick = { onPrintPdf(context, cert) },
                        modifier = Modifier.weight(1f).testTag("btn_print_cert_" + cert.studentCode),
                        colors = ButtonDefaults.buttonColors(goldDark),
                        content = { Text("Imprimir") }
                    )
                }
            }
        }
    }
}
