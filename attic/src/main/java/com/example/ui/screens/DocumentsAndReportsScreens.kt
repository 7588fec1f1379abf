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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.R
import com.example.core.util.BrazilianValidators
import com.example.core.util.QrCodeGenerator
import com.example.core.util.StudentPhotoUrlResolver
import com.example.data.local.DigitalIdCardEntity
import com.example.data.local.StudentEntity
import com.example.ui.components.StudentPhotoAvatar
import com.example.ui.theme.GoldPrimary
import com.example.ui.theme.NavyDeep
import com.example.ui.theme.NavyMid
import com.example.ui.theme.SlateText
import com.example.ui.theme.EmeraldApproved
import com.example.ui.theme.AmberPending
import com.example.ui.theme.NavyPrimary
import com.example.ui.theme.LightBackground
import com.example.ui.theme.LightOnBackground
import com.example.ui.theme.LightPrimary
import com.example.ui.theme.LightSecondary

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
                            containerColor = if (isOnline) NavyPrimary else LightBackground.copy(alpha = 0.97f)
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
                            // approvedBy is appended in either case.
                            Text(
                                text = "Aprovação: ${if (card.approved) "Aprovado" else "Pendente"} • ${card.approvedBy}",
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
