/*
 * Builds the top bar and scrolling body of a certificate list screen. The bar shows how many
 * certificates the given list holds. The body stacks, in one LazyColumn, an optional read-only
 * notice, then either an empty message or one row per certificate, then a footer. The permission
 * flag, both PDF callbacks, the Context and the shared preview state pass through unchanged to
 * every certificateItem, so the caller owns and updates them.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.data.local.CertificateEntity
import com.example.ui.components.IcbmTopBar
import com.example.ui.theme.goldContainerLight
import com.example.ui.theme.goldDark
import com.example.ui.theme.navyDeep

@Composable
private fun CertificatesTopBar(
    certificates: List<CertificateEntity>,
    isOnline: Boolean,
    onBack: () -> Unit
) {
    // The subtitle count is simply the size of the passed list; the "approved only" wording is
    // fixed text and no filtering happens here.
    IcbmTopBar(
        title = "Certificados de Conclusão",
        subtitle = "${certificates.size} emitidos (somente aprovados)",
        isOnline = isOnline,
        onBack = onBack
    )
}

@Composable
private fun CertificatesBody(
    canDownloadOrPrint: Boolean,
    role: String,
    certificates: List<CertificateEntity>,
    onDownloadPdf: (CertificateEntity, Context) -> Unit,
    context: Context,
    onPrintPdf: (CertificateEntity, Context) -> Unit,
    previewCert: MutableState<CertificateEntity?>,
    innerPadding: PaddingValues
) {
    // Only top content padding is set, so the last item sits directly against the bottom edge of
    // the padded area.
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(innerPadding),
        contentPadding = PaddingValues(top = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Read-only notice for accounts without download/print permission
        if (!canDownloadOrPrint) {
            // Emitted as the first item, so the notice scrolls away with the list rather than
            // staying pinned.
            item {
                Surface(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = goldContainerLight
                ) {
                    Row(
                        modifier = Modifier.padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        Icon(Icons.Default.Lock, contentDescription = null, tint = goldDark)
                        // The role must equal "PROFESSOR" exactly; any other value, including a
                        // different letter case, gets the general consultation message.
                        Text(
                            text = if (role == "PROFESSOR") {
                                "Modo Consulta do Professor: você pode visualizar os certificados dos alunos aprovados. Baixar PDF e imprimir são restritos à Administração autorizada."
                            } else {
                                "Modo Consulta: sua conta pode visualizar certificados. Solicite ao Superadmin permissão para baixar PDF e imprimir."
                            },
                            color = navyDeep,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }
        // An empty list yields a single message item in place of rows, while the notice and footer
        // still appear.
        if (certificates.isEmpty()) {
            item {
                emptyCertificatesMessage()
            }
        } else {
            // Keying by id keeps each row's state with its certificate when the list changes; two
            // certificates sharing an id would make LazyColumn throw.
            items(certificates, key = { it.id }) { cert ->
                certificateItem(cert, canDownloadOrPrint, onDownloadPdf, context, onPrintPdf, previewCert)
            }
        }
        // The footer is always the last item, whatever the permission or list contents.
        item {
            certificatesFooter()
        }
    }
}
