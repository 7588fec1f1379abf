/*
 * Renders a scrollable list of digital ID cards and, when one is tapped, a dialog that draws that
 * card's front and back. Cards arrive ready-made through the cards parameter. Students are indexed
 * twice, by normalized code and by id, so each card can still find its student's photo data when
 * one key does not match. The only local state is previewCard: tapping a card's preview panel
 * stores that card, the dialog block at the end composes while it is non-null, and every dismiss
 * path resets it to null. PDF, share and photo-preparation work is handed to the caller's
 * callbacks, and isOnline switches the list between its online and offline colors.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.core.pdf.CertificatePdfGenerator
import com.example.core.util.BrazilianValidators
import com.example.core.util.QrCodeGenerator
import com.example.core.util.StudentPhotoUrlResolver
import com.example.data.local.CertificateEntity
import com.example.data.local.DigitalIdCardEntity
import com.example.data.local.StudentEntity
import com.example.ui.components.AppCard
import com.example.ui.components.AppTopBar
import com.example.ui.components.EmptyState
import com.example.ui.components.EmptyStateMessage
import com.example.ui.components.IcbmInstitutionalFooter
import com.example.ui.components.IcbmTopBar
import com.example.ui.components.StudentPhotoAvatar
import com.example.ui.components.offlineBackground
import com.example.ui.theme.AmberPending
import com.example.ui.theme.EmeraldApproved
import com.example.ui.theme.GoldDark
import com.example.ui.theme.GoldPrimary
import com.example.ui.theme.LightBackground
import com.example.ui.theme.LightOnBackground
import com.example.ui.theme.LightPrimary
import com.example.ui.theme.LightSecondary
import com.example.ui.theme.NavyDeep
import com.example.ui.theme.NavyMid
import com.example.ui.theme.NavyPrimary
import com.example.ui.theme.SlateText
import com.example.ui.theme.amberSoft
import com.example.ui.theme.brandErrorBorder
import com.example.ui.theme.brandPrimary
import com.example.ui.theme.emeraldApproved
import com.example.ui.theme.emeraldSoft
import com.example.ui.theme.goldContainerLight
import com.example.ui.theme.goldDark
import com.example.ui.theme.goldPrimary
import com.example.ui.theme.navyDeep
import com.example.ui.theme.navyMid
import com.example.ui.theme.slateMuted
import com.example.ui.theme.slateText

// Lists the digital ID cards and shows a front/back preview dialog for the selected card.
@Composable
fun DigitalCardsScreen(
    role: String,
    canDownloadPdf: Boolean = true,
    canShareWhatsApp: Boolean = role == "PROFESSOR" || role == "SUPERADMIN",
    cards: List<DigitalIdCardEntity>,
    students: List<StudentEntity> = emptyList(),
    apiBaseUrl: String = "https://escolamodelo.example/api/",
    isOnline: Boolean,
    onPrepareCardPhoto: (DigitalIdCardEntity) -> Unit = {},
    onOpenPdf: (Context, DigitalIdCardEntity) -> Unit,
    onShareWhatsApp: (Context, DigitalIdCardEntity) -> Unit,
    onBack: () -> Unit
) {
    // Read once during composition so the PDF and share buttons can pass an Android Context to
    // their callbacks, which run later from click handlers outside composition.
    val context = LocalContext.current
    // Holds the card whose preview dialog is open, and null means no dialog. It uses plain
    // remember rather than saveable state, so an open preview does not survive the screen being
    // recreated.
    val previewCard = remember { mutableStateOf<DigitalIdCardEntity?>(null) }
    // Students keyed by code after trimming and upper-casing with Locale.ROOT, so " ab12" and
    // "AB12" share one key and the result does not depend on the device language. When two
    // students share a code, associateBy keeps the last one. The map is rebuilt only when the
    // students argument changes, not on every recomposition.
    val studentByCode = remember(students) {
        students.associateBy { it.studentCode.trim().uppercase(java.util.Locale.ROOT) }
    }
    // Second index, keyed by id, used when a card's code finds no student. As with codes, a
    // repeated id keeps the last student in the list.
    val studentById = remember(students) {
        students.associateBy { it.id }
    }

    // The subtitle tells the user whether the list is live or the last saved copy. The preview
    // dialog is composed separately after this scaffold, so opening it does not touch the list's
    // items.
    Scaffold(
        topBar = {
            AppTopBar(
                title = "Carteiras Digitais",
                subtitle = if (isOnline) "Impressão e autenticidade" else "Última versão salva",
                onBack = onBack
            )
        }
    ) { paddings ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .offlineBackground(isOnline)
                .padding(paddings)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Each card becomes its own lazy item keyed by authCode, which keeps item state
            // attached to the card when the list order changes. LazyColumn requires keys to be
            // unique, so every card in the list must carry a distinct authCode.
            cards.forEach { card ->
                item(key = card.authCode) {
                    // Offline, the card switches to a nearly opaque light background. Every text
                    // below then uses its fallback color through takeIf { isOnline } ?: fallback,
                    // which yields the first color only while online.
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(
                            containerColor = if (isOnline) Color.White else LightBackground.copy(alpha = 0.97f)
                        ),
                        elevation = CardDefaults.cardElevation(2.dp)
                    ) {
                        // This padding sets the inner margin for every row of the card, including
                        // the two action buttons at the bottom.
                        Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
                            // Header row with the photo avatar followed by the student's name,
                            // both vertically centered.
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // Looks the student up by the card's code, normalized exactly as
                                // the index keys were, then by studentId. For example, a card code
                                // " ab12 " becomes "AB12". If no student has that code,
                                // studentById[card.studentId] is tried, and if both miss,
                                // matchedStudent is null and the avatar receives null for its
                                // student-derived arguments.
                                val matchedStudent = studentByCode[card.studentCode.trim().uppercase(java.util.Locale.ROOT)]
                                    ?: studentById[card.studentId]
                                // Calls onPrepareCardPhoto when the item enters composition and
                                // again if its authCode changes. Lazy items are disposed when
                                // scrolled away, so scrolling the card back into view calls it
                                // again, and the callback has to tolerate repeated calls for the
                                // same card.
                                LaunchedEffect(card.authCode) { onPrepareCardPhoto(card) }
                                // The arguments are positional: the card's own photo path, the
                                // matched student's remote URL, the name, the circular clip
                                // modifier, the person icon with NavyMid, the student's photo
                                // path, a fallback URL built from the student code and base URL,
                                // and the base URL itself.
                                StudentPhotoAvatar(
                                    card.photoPath,
                                    matchedStudent?.remotePhotoUrl,
                                    card.studentName,
                                    Modifier.size(34.dp).clip(CircleShape),
                                    Icons.Default.Person,
                                    NavyMid,
                                    matchedStudent?.photoPath,
                                    StudentPhotoUrlResolver.buildFallbackFotoPhpUrl(card.studentCode, apiBaseUrl),
                                    apiBaseUrl
                                )
                                // takeIf returns NavyDeep while online and null offline, so the
                                // elvis operator then picks LightOnBackground.
                                Text(
                                    text = card.studentName,
                                    color = NavyDeep.takeIf { isOnline } ?: LightOnBackground,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                            // Code, CPF, institution and role are printed exactly as stored on the
                            // card, with no reformatting, and follow the same online/offline color
                            // rule.
                            Text(
                                text = "Código: ${card.studentCode}",
                                color = GoldPrimary.takeIf { isOnline } ?: LightPrimary,
                                style = MaterialTheme.typography.bodySmall
                            )
                            Text(
                                text = "CPF: ${card.cpf}",
                                color = NavyMid.takeIf { isOnline } ?: LightSecondary,
                                style = MaterialTheme.typography.bodySmall
                            )
                            Text(
                                text = "Instituição: ${card.institutionName}",
                                color = NavyMid.takeIf { isOnline } ?: LightSecondary,
                                style = MaterialTheme.typography.bodySmall
                            )
                            Text(
                                text = "Cargo Eclesiástico (Membro): ${card.ecclesiasticalRole}",
                                color = NavyMid.takeIf { isOnline } ?: LightSecondary,
                                style = MaterialTheme.typography.bodySmall
                            )
                            // The whole inner panel is clickable and stores this card in
                            // previewCard. That makes the dialog block at the end of the function
                            // compose with this card.
                            Card(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 6.dp)
                                    .clickable { previewCard.value = card },
                                colors = CardDefaults.cardColors(containerColor = GoldPrimary.copy(alpha = 0.08f))
                            ) {
                                Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                    // Title and hint of the tappable panel. Both switch colors
                                    // with isOnline like the rest of the card.
                                    Text(
                                        "Prévia da Carteira (frente e verso)",
                                        style = MaterialTheme.typography.titleSmall,
                                        color = NavyDeep.takeIf { isOnline } ?: LightOnBackground,
                                        fontWeight = FontWeight.Bold
                                    )
                                    Text(
                                        "Toque para abrir o modal do documento digital.",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = NavyMid.takeIf { isOnline } ?: LightSecondary
                                    )
                                }
                            }
                            // The workload line is fixed text, not read from the card. The dialog
                            // repeats the same value on both faces.
                            Text(
                                text = "Carga Horária: 1 hora",
                                color = NavyDeep.takeIf { isOnline } ?: LightOnBackground,
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.bodySmall
                            )
                            // Issue and expiry dates pass through
                            // BrazilianValidators.formatDateOnlyBr, the same helper the dialog
                            // uses, so the list and the preview show dates alike.
                            Text(
                                text = "Emissão: ${BrazilianValidators.formatDateOnlyBr(card.issuedAt)}",
                                color = NavyDeep.takeIf { isOnline } ?: LightOnBackground,
                                style = MaterialTheme.typography.bodySmall
                            )
                            Text(
                                text = "Validade: ${BrazilianValidators.formatDateOnlyBr(card.validUntil)}",
                                color = NavyDeep.takeIf { isOnline } ?: LightOnBackground,
                                style = MaterialTheme.typography.bodySmall
                            )
                            // The authentication code shown here is the same value that keys the
                            // lazy item and that the dialog uses as a second way to find the card
                            // again.
                            Text(
                                text = "Código Autenticidade: ${card.authCode}",
                                color = NavyDeep.takeIf { isOnline } ?: LightOnBackground,
                                style = MaterialTheme.typography.bodySmall
                            )
                            // Informational line only. The QR image itself is drawn only in the
                            // preview dialog, from the card's verificationUrl.
                            Text(
                                text = "QR de verificação no PDF (escolamodelo.example)",
                                color = GoldPrimary.takeIf { isOnline } ?: LightOnBackground,
                                style = MaterialTheme.typography.bodySmall
                            )
                            Text(
                                text = "Site: escolamodelo.example • @escolamodelo.oficial",
                                color = NavyMid.takeIf { isOnline } ?: LightSecondary,
                                style = MaterialTheme.typography.bodySmall
                            )
                            // Text and color both come from card.approved: true gives "Aprovado"
                            // in EmeraldApproved, false gives "Pendente" in AmberPending.
                            Text(
                                text = "Aprovação: ${if (card.approved) "Aprovado" else "Pendente"}",
                                color = if (card.approved) EmeraldApproved else AmberPending
                            )
                            // Shown only when canDownloadPdf is true, which is its default. The
                            // click passes the composition's Context and this card to onOpenPdf.
                            if (canDownloadPdf) {
                                Button(
                                    onClick = { onOpenPdf(context, card) },
                                    modifier = Modifier.fillMaxWidth(),
                                    colors = ButtonDefaults.buttonColors(containerColor = GoldPrimary, contentColor = NavyDeep)
                                ) {
                                    // contentDescription is null because the button's text already
                                    // labels the action for accessibility.
                                    Icon(Icons.Default.Download, contentDescription = null)
                                    // Fixed 6 dp gap between the icon and the label inside the
                                    // button's row.
                                    Spacer(modifier = Modifier.size(6.dp))
                                    Text("Baixar/Imprimir PDF", fontWeight = FontWeight.Bold)
                                }
                            }
                            // canShareWhatsApp defaults to true only for the roles "PROFESSOR" and
                            // "SUPERADMIN". A caller can override it either way.
                            if (canShareWhatsApp) {
                                // Passes the Context and this card to onShareWhatsApp, and nothing
                                // else is prepared here.
                                Button(
                                    onClick = { onShareWhatsApp(context, card) },
                                    modifier = Modifier.fillMaxWidth(),
                                    colors = ButtonDefaults.buttonColors(containerColor = NavyMid, contentColor = Color.White)
                                ) {
                                    Icon(Icons.Default.Share, contentDescription = null)
                                    Spacer(modifier = Modifier.size(6.dp))
                                    Text("Enviar no WhatsApp", fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialog exists only while previewCard holds a card. The remember calls inside this block
    // are dropped when it closes and run again the next time it opens.
    previewCard.value?.let { cardPreview ->
        // Prefer the current version of the card from the list, matched by id or auth code.
        val cardFromSource = cards.firstOrNull { it.id == cardPreview.id || it.authCode == cardPreview.authCode } ?: cardPreview
        // Same two-step lookup as in the list, but run on the refreshed card, so a changed code or
        // studentId shows up in the dialog.
        val matchedStudent = studentByCode[cardFromSource.studentCode.trim().uppercase(java.util.Locale.ROOT)]
            ?: studentById[cardFromSource.studentId]
        // Keyed on the code and the base URL, so the fallback URL is built once per opened card
        // rather than on every recomposition of the dialog.
        val fallbackStudentPhoto = remember(cardFromSource.studentCode, apiBaseUrl) {
            StudentPhotoUrlResolver.buildFallbackFotoPhpUrl(cardFromSource.studentCode, apiBaseUrl)
        }
        // The QR bitmap is generated from verificationUrl with 240 as the second argument. It is
        // cached until that URL changes, which keeps the encoding work out of ordinary
        // recompositions.
        val qrPreviewBitmap = remember(cardFromSource.verificationUrl) {
            QrCodeGenerator.generateQrBitmap(cardFromSource.verificationUrl, 240)
        }
        // Tapping outside, the back gesture and the Fechar button all set previewCard to null.
        // That is the only way the dialog closes.
        AlertDialog(
            onDismissRequest = { previewCard.value = null },
            confirmButton = {
                TextButton(onClick = { previewCard.value = null }) {
                    Text("Fechar")
                }
            },
            title = {
                Text("Carteira Digital")
            },
            text = {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 480.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // The body column above is capped at 480 dp and scrolls vertically, so both
                    // faces stay reachable on short screens.
                    Text("FRENTE DA CARTEIRA", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold, color = NavyDeep)
                    // The border and the card use the same 14 dp rounded shape, so the outline
                    // follows the card's corners.
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .border(2.dp, NavyDeep, RoundedCornerShape(14.dp)),
                        shape = RoundedCornerShape(14.dp),
                        colors = CardDefaults.cardColors(containerColor = Color(0xFFFCFBF7))
                    ) {
                        Column(modifier = Modifier.fillMaxWidth()) {
                            // Dark header band holding the logo and two title lines.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(NavyDeep)
                                    .padding(10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // Crop fills the 34 dp circle with the logo and trims whatever
                                // falls outside it.
                                Image(
                                    painter = painterResource(R.drawable.img_icbm_logo),
                                    contentDescription = "EMG",
                                    modifier = Modifier.size(34.dp).clip(CircleShape),
                                    contentScale = ContentScale.Crop
                                )
                                Column {
                                    Text("ESCOLA MODELO GLOBAL", color = GoldPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
                                    Text("CARTEIRA DE IDENTIFICAÇÃO DE CAPELANIA", color = Color.White, style = MaterialTheme.typography.labelSmall)
                                }
                            }
                            // A 2.5 dp gold strip separates the header from the body.
                            Box(modifier = Modifier.fillMaxWidth().height(2.5.dp).background(GoldPrimary))
                            // Box draws its children in order, so the faint logo placed first sits
                            // behind the photo-and-text row that follows.
                            Box(modifier = Modifier.fillMaxWidth()) {
                                // Modifier order matters here. size sets a 116 dp square, then the
                                // end padding is taken inside it, leaving a 102 dp wide area.
                                // alpha 0.06 keeps the logo as a barely visible watermark at the
                                // right edge.
                                Image(
                                    painter = painterResource(R.drawable.img_icbm_logo),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .size(116.dp)
                                        .align(Alignment.CenterEnd)
                                        .padding(end = 14.dp)
                                        .alpha(0.06f),
                                    contentScale = ContentScale.Fit
                                )
                                Row(
                                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                                    verticalAlignment = Alignment.Top,
                                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                                ) {
                                    // Same avatar inputs as in the list, but in a 68 by 88 dp
                                    // frame. clip comes before border, so the photo is cut to the
                                    // rounded corners and the gold outline is drawn over its edge.
                                    StudentPhotoAvatar(
                                        cardFromSource.photoPath,
                                        matchedStudent?.remotePhotoUrl,
                                        cardFromSource.studentName,
                                        Modifier
                                            .width(68.dp)
                                            .height(88.dp)
                                            .clip(RoundedCornerShape(8.dp))
                                            .border(1.8.dp, GoldPrimary, RoundedCornerShape(8.dp)),
                                        Icons.Default.Person,
                                        NavyMid,
                                        matchedStudent?.photoPath,
                                        fallbackStudentPhoto,
                                        apiBaseUrl
                                    )
                                    // weight(1f) gives the text column all the width left over
                                    // after the fixed-size photo.
                                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                        // The name is upper-cased with Locale.ROOT, the same
                                        // normalization used for codes, so the result does not
                                        // vary with device language.
                                        Text(cardFromSource.studentName.uppercase(java.util.Locale.ROOT), color = NavyDeep, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                                        Text("Código: ${cardFromSource.studentCode}", color = NavyDeep, style = MaterialTheme.typography.bodySmall)
                                        Text("CPF: ${cardFromSource.cpf}", color = SlateText, style = MaterialTheme.typography.bodySmall)
                                        // Unlike in the list, the institution name appears here
                                        // without a label.
                                        Text(cardFromSource.institutionName, color = SlateText, style = MaterialTheme.typography.bodySmall)
                                        Text("Cargo Eclesiástico (Membro): ${cardFromSource.ecclesiasticalRole}", color = SlateText, style = MaterialTheme.typography.bodySmall)
                                    }
                                }
                            }
                            // Status banner is green when approved and amber otherwise. Its text
                            // comes from the card's statusLabel rather than the Aprovado/Pendente
                            // wording used in the list.
                            Surface(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(start = 12.dp, end = 12.dp, bottom = 6.dp),
                                shape = RoundedCornerShape(8.dp),
                                color = if (cardFromSource.approved) EmeraldApproved else AmberPending
                            ) {
                                Text(
                                    text = cardFromSource.statusLabel,
                                    color = Color.White,
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.labelMedium,
                                    textAlign = TextAlign.Center,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(horizontal = 8.dp, vertical = 6.dp)
                                )
                            }
                            // Footer puts the issue date, the expiry date and the fixed workload
                            // on one centered line.
                            Text(
                                "Emissão: ${BrazilianValidators.formatDateOnlyBr(cardFromSource.issuedAt)}  •  Validade: ${BrazilianValidators.formatDateOnlyBr(cardFromSource.validUntil)}  •  1 hora",
                                color = SlateText,
                                style = MaterialTheme.typography.labelSmall,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, bottom = 10.dp)
                            )
                        }
                    }
                    // The back face uses the same frame and background as the front, but with a
                    // smaller header, a centered watermark, the seal, the code block and the QR.
                    Text("VERSO DA CARTEIRA", color = NavyDeep, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .border(2.dp, NavyDeep, RoundedCornerShape(14.dp)),
                        shape = RoundedCornerShape(14.dp),
                        colors = CardDefaults.cardColors(containerColor = Color(0xFFFCFBF7))
                    ) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                        ) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(NavyDeep)
                                    .padding(horizontal = 10.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // Smaller 24 dp logo with no description, because the header text
                                // beside it carries the meaning.
                                Image(
                                    painter = painterResource(R.drawable.img_icbm_logo),
                                    contentDescription = null,
                                    modifier = Modifier.size(24.dp).clip(CircleShape),
                                    contentScale = ContentScale.Crop
                                )
                                Text("AUTENTICIDADE E VALIDAÇÃO — EMG", color = GoldPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
                            }
                            // Same gold separator as on the front face.
                            Box(modifier = Modifier.fillMaxWidth().height(2.5.dp).background(GoldPrimary))
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                            ) {
                                // Drawn first in the Box so the content column lies on top of it.
                                // Alpha 0.11 makes it stronger than the front's 0.06, and the test
                                // tag lets UI tests locate it.
                                Image(
                                        painter = painterResource(R.drawable.img_icbm_logo),
                                        contentDescription = "Marca d'água oficial EMG",
                                        modifier = Modifier
                                            .size(164.dp)
                                            .align(Alignment.Center)
                                            .alpha(0.11f)
                                            .testTag("card_back_watermark"),
                                        contentScale = ContentScale.Fit
                                    )
                                // Content column padded 10 dp on every side. It is drawn after the
                                // watermark, so all its rows sit above it.
                                Column(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(horizontal = 10.dp, vertical = 10.dp),
                                    verticalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth(),
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                                    ) {
                                        // The seal has a fixed 78 dp size and carries a test tag.
                                        // What it draws is defined by IcbmRoundOfficialSeal.
                                        IcbmRoundOfficialSeal(
                                            modifier = Modifier
                                                .size(78.dp)
                                                .testTag("card_back_official_seal")
                                        )
                                        // Takes the width left beside the seal. It holds the code,
                                        // dates and QR, with the site line and the credential
                                        // notice below them.
                                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                            Row(
                                                modifier = Modifier.fillMaxWidth(),
                                                verticalAlignment = Alignment.CenterVertically,
                                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                                            ) {
                                                // weight(1f) lets this text column give up width, so
                                                // the 68 dp QR box beside it keeps its full size.
                                                Column(
                                                    modifier = Modifier
                                                        .weight(1f),
                                                    verticalArrangement = Arrangement.spacedBy(3.dp)
                                                ) {
                                                    // This is the card's authCode, the same value shown
                                                    // in the list and used as the item key.
                                                    Text("Cód.: ${cardFromSource.authCode}", color = NavyDeep, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
                                                    Text("Carga Horária: 1 hora", color = NavyDeep, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelSmall)
                                                    Text("Emissão: ${BrazilianValidators.formatDateOnlyBr(cardFromSource.issuedAt)}", color = SlateText, style = MaterialTheme.typography.labelSmall)
                                                    Text("Validade: ${BrazilianValidators.formatDateOnlyBr(cardFromSource.validUntil)}", color = SlateText, style = MaterialTheme.typography.labelSmall)
                                                }
                                                // White 68 dp square with a gold border frames the
                                                // QR on a plain background. The 3 dp padding comes
                                                // after clip and border, so it only insets the
                                                // image.
                                                Box(
                                                    modifier = Modifier
                                                        .size(68.dp)
                                                        .clip(RoundedCornerShape(8.dp))
                                                        .background(Color.White)
                                                        .border(1.2.dp, GoldPrimary, RoundedCornerShape(8.dp))
                                                        .padding(3.dp),
                                                    contentAlignment = Alignment.Center
                                                ) {
                                                    // Converts the cached Android Bitmap to a Compose
                                                    // ImageBitmap. Fit scales it into the padded square
                                                    // without cropping.
                                                    Image(
                                                        bitmap = qrPreviewBitmap.asImageBitmap(),
                                                        contentDescription = "QR Code autenticidade",
                                                        modifier = Modifier.fillMaxSize(),
                                                        contentScale = ContentScale.Fit
                                                    )
                                                }
                                            }
                                            Text(
                                                "Site: escolamodelo.example • @escolamodelo.oficial",
                                                color = NavyMid,
                                                fontWeight = FontWeight.Bold,
                                                style = MaterialTheme.typography.labelSmall
                                            )
                                            // Fixed notice text, identical for every card.
                                            Text(
                                                "Credencial pessoal e intransferível do Curso de Capelania EMG (Hospitalar, Prisional e Cemiterial).",
                                                color = SlateText,
                                                style = MaterialTheme.typography.bodySmall
                                            )
                                        }
                                    }
                                    // Half-transparent gold line separating the details from the
                                    // closing caption.
                                    HorizontalDivider(color = GoldPrimary.copy(alpha = 0.5f))
                                    // Full-width centered caption that closes the back face.
                                    Text(
                                        text = "ESCOLA MODELO GLOBAL  •  CREDENCIAL DIGITAL OFICIAL",
                                        modifier = Modifier.fillMaxWidth(),
                                        color = NavyDeep,
                                        fontWeight = FontWeight.Bold,
                                        textAlign = TextAlign.Center,
                                        style = MaterialTheme.typography.labelSmall
                                    )
                                }
                            }
                        }
                    }
                }
            }
        )
    }
}

/*
 * Shows the list of issued certificates and opens a dialog with a rendered preview of the
 * certificate when a card is tapped. The list feeds the cards, and a tap stores that certificate
 * in local preview state, which is what shows the dialog. Download and print are handed to the
 * caller's callbacks along with the current Context. Those controls appear on both the card row
 * and the dialog only when canDownloadOrPrint holds. Dismissing or closing the dialog clears the
 * preview state.
 */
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
                                    text = cert.courseName,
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

/*
 * Builds the digital ID card screen: a top bar that reports how many cards are in the list, a lazy
 * list of the cards, and a circular seal drawn only from Compose primitives. The list receives
 * student lookup maps, permission flags, callbacks and a preview holder, and passes them unchanged
 * to one item renderer per card. Every item gets the same MutableState, so whichever item writes a
 * card into it changes what every reader of that state sees.
 */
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
    studentByCode: Map<String, StudentEntity>,
    studentById: Map<Long, StudentEntity>,
    apiBaseUrl: String,
    isOnline: Boolean,
    onPrepareCardPhoto: (DigitalIdCardEntity) -> Unit,
    canDownloadPdf: Boolean,
    onOpenPdf: (Context, DigitalIdCardEntity) -> Unit,
    context: Context,
    canShareWhatsApp: Boolean,
    onShareWhatsApp: (Context, DigitalIdCardEntity) -> Unit,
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
                ElevatedCard(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                    DigitalCardContent(
                        card = card,
                        matchedStudent = studentByCode[card.studentCode.trim().uppercase(java.util.Locale.ROOT)] ?: studentById[card.studentId],
                        fallbackFotoUrl = StudentPhotoUrlResolver.buildFallbackFotoPhpUrl(card.studentCode, apiBaseUrl),
                        apiBaseUrl = apiBaseUrl,
                        onPrepareCardPhoto = onPrepareCardPhoto,
                        canDownloadPdf = canDownloadPdf,
                        onOpenPdf = onOpenPdf,
                        context = context,
                        canShareWhatsApp = canShareWhatsApp,
                        onShareWhatsApp = onShareWhatsApp,
                        previewCard = previewCard
                    )(this)
                }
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

/*
 * Builds the top bar and scrolling body of a certificate list screen. The bar shows how many
 * certificates the given list holds. The body stacks, in one LazyColumn, an optional read-only
 * notice, then either an empty message or one row per certificate, then a footer. The permission
 * flag, both PDF callbacks, the Context and the shared preview state pass through unchanged to
 * every certificateItem, so the caller owns and updates them.
 */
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
    onDownloadPdf: (Context, CertificateEntity) -> Unit,
    context: Context,
    onPrintPdf: (Context, CertificateEntity) -> Unit,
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
                EmptyStateMessage("Nenhum certificado emitido ainda", Icons.Default.WorkspacePremium)
            }
        } else {
            // Keying by id keeps each row's state with its certificate when the list changes; two
            // certificates sharing an id would make LazyColumn throw.
            items(certificates, key = { it.id }) { cert ->
                ElevatedCard(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                    CertificateCardContent(cert, canDownloadOrPrint, onDownloadPdf, context, onPrintPdf, previewCert)(this)
                }
            }
        }
        // The footer is always the last item, whatever the permission or list contents.
        item {
            IcbmInstitutionalFooter()
        }
    }
}

/*
 * Shows one certificate's details and its action buttons inside a caller's card, and is called
 * like a function with a column scope. The certificate, a permission flag, a context and two
 * callbacks are fixed at construction, and invoke reads them each time it composes. Tapping view
 * writes the certificate into the shared previewCert state, so whoever owns that state can react,
 * for example by showing a preview. Download and print pass the stored context and certificate to
 * the supplied callbacks, so no PDF work happens here.
 */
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

/*
 * Renders one digital ID card as a Compose column, with a photo avatar beside the student's name,
 * codes and approval badge, followed by a row of action buttons. The instance is built with the
 * card, an optional matched student record, photo fallbacks and callbacks, and calling it inside a
 * ColumnScope emits the layout. The view button runs the photo-preparation callback and then
 * writes the card into the shared previewCard state, which the caller owns and reads. The PDF and
 * WhatsApp buttons appear only when their flags are true, and they pass the held Context together
 * with the card.
 */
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
