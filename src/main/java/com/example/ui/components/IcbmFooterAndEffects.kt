/*
 * Supplies the window-flag effects and the institutional footer pieces for the login screens.
 * KeepScreenOnEffect and SecureScreenEffect each find the host Activity through findActivity, set
 * one window flag while enabled, and clear it when the effect is disposed. IcbmLoginFooterSection
 * draws a compact strip with one button and only reports the tap. IcbmInstitutionalFooterModal is
 * a dialog with a pinned header over a scrollable body, and IcbmInstitutionalFooter shows the same
 * links inline. Both open links through LocalUriHandler and wrap the call in runCatching. They
 * share one colour palette.
 */
package com.example.ui.components

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.WindowManager
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.BorderStroke
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Public
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.R

// ═════════════════════════════════════════════════════════════════════════════
// Rodapé + modal: paleta de cores
// ═════════════════════════════════════════════════════════════════════════════
private val FooterNavy = Color(0xFF102B46)
private val FooterNavyElevated = Color(0xFF173A5C)
/**
 * Unlike the other palette values, this one is internal rather than private, so other files in the
 * same module can reuse it.
 */
internal val FooterGold = Color(0xFFF2C94C)
private val FooterLinkBlue = Color(0xFF8ED8FF)

/**
 * Aplica / remove [android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON] no Activity host
 * enquanto a composição estiver ativa.
 */
@Composable
fun KeepScreenOnEffect(enabled: Boolean) {
    // The effect is keyed on this view so that it runs again, against the new window, if the
    // composable moves under a different host view.
    val view = LocalView.current
    // Keying on enabled means that flipping it disposes the old effect before the new one runs.
    // For example, true to false clears the flag and then the new effect adds nothing; false to
    // true clears nothing and then adds the flag.
    DisposableEffect(view, enabled) {
        // If no Activity is found in the context chain, window is null and every flag call below
        // does nothing, so the effect has no result.
        val activity = view.context.findActivity()
        val window = activity?.window
        if (enabled) {
            window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        // Disposal runs when the composable leaves the composition or when a key changes. The
        // captured enabled value decides whether anything is cleared, so an effect that never
        // added the flag never removes it.
        onDispose {
            if (enabled) {
                window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }
}

/**
 * Aplica [android.view.WindowManager.LayoutParams.FLAG_SECURE] no Activity host
 * enquanto a composição estiver ativa — bloqueia screenshots e prévia de recentes no Android.
 */
@Composable
fun SecureScreenEffect(enabled: Boolean) {
    // This follows the same key and dispose pattern as KeepScreenOnEffect, applied to the secure
    // flag instead of the keep-screen-on flag.
    val view = LocalView.current
    DisposableEffect(view, enabled) {
        val activity = view.context.findActivity()
        val window = activity?.window
        // The flag is applied only while enabled is true. Passing false from the first composition
        // leaves the window untouched.
        if (enabled) {
            window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        // When the composable leaves the screen or enabled flips, the captured enabled value
        // decides whether the secure flag is cleared again.
        onDispose {
            if (enabled) {
                window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        }
    }
}

/**
 * Compact login footer: a full-width band with a thin accent strip on top and one centred outlined
 * button. The button only calls onOpenFooterModal; showing anything in response is the caller's
 * job. includeNavBarPadding lets the caller choose whether this footer or an outer container
 * handles the navigation-bar inset.
 */
@Composable
fun IcbmLoginFooterSection(
    onOpenFooterModal: () -> Unit,
    modifier: Modifier = Modifier,
    includeNavBarPadding: Boolean = false,
) {
    // Background comes before the optional navigationBarsPadding, so the band colour extends
    // behind the navigation bar while the children are moved above it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(FooterNavy)
            .let { m ->
                if (includeNavBarPadding) m.navigationBarsPadding() else m
            }
            .testTag("icbm_login_footer_section"),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // This 3dp strip is the first child and fills the full width, so it forms the top edge of
        // the band above the padded content.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(3.dp)
                .background(FooterGold),
        )
        // The inner column adds 20dp of padding on every side and 12dp between children around the
        // button.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = 560.dp)
                .padding(horizontal = 20.dp, vertical = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The minimum sizes keep the button at least 48dp tall and 168dp wide, even when the
            // label is short.
            OutlinedButton(
                onClick = onOpenFooterModal,
                modifier = Modifier
                    .heightIn(min = 48.dp)
                    .widthIn(min = 168.dp)
                    .testTag("login_footer_button"),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = FooterNavyElevated,
                    contentColor = FooterGold,
                ),
                border = BorderStroke(1.5.dp, FooterGold),
            ) {
                // The label text comes from AppStrings and is not hard-coded here.
                Text(
                    text = AppStrings.FOOTER_BUTTON,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.4.sp,
                )
            }
        }
    }
}

/**
 * Institutional dialog. It is shown for as long as it stays in the composition, and onDismiss
 * fires for the close button and for the dialog's own dismiss requests (back press or a tap
 * outside), so the caller must remove it from the composition to hide it.
 */
@Composable
fun IcbmInstitutionalFooterModal(
    onDismiss: () -> Unit,
) {
    // Both link actions below are built once per composition from this handler and are passed as
    // click callbacks.
    val uriHandler = LocalUriHandler.current
    // runCatching swallows any exception thrown by openUri, so a tap that cannot be handled does
    // nothing instead of crashing. The trailing Unit makes the lambda a plain () -> Unit for
    // clickable, rather than returning the Result.
    val openCbmSite = {
        runCatching { uriHandler.openUri("https://horizonte.example") }
        Unit
    }
    // This lambda uses the same pattern as openCbmSite: failures are swallowed and the lambda
    // returns Unit, so it fits clickable's onClick.
    val openInstagram = {
        runCatching { uriHandler.openUri("https://www.instagram.com/horizonte.oficial/") }
        Unit
    }

    // Turning off the platform default width lets the Surface below size itself from a fraction of
    // the window instead of the standard dialog width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // The height cap works together with the body's weight(1f, fill = false): short content
        // lets the dialog wrap to its natural height, and once the total would pass 640dp the body
        // takes only the space left below the header and scrolls inside it.
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .widthIn(max = 560.dp)
                .heightIn(max = 640.dp)
                .testTag("login_footer_modal"),
            shape = RoundedCornerShape(20.dp),
            color = FooterNavy,
            tonalElevation = 8.dp,
            shadowElevation = 0.dp,
            border = BorderStroke(1.5.dp, FooterGold),
        ) {
            // O header do modal fica fixo; só o conteúdo abaixo dele usa `verticalScroll`.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Header com logo circular + título + botão fechar — pinnado fora do scroll.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(FooterNavyElevated)
                        .padding(start = 16.dp, top = 12.dp, end = 8.dp, bottom = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    // weight(1f) gives the logo and titles all the width the close button does not
                    // use, so long titles never push the button off the row.
                    Row(
                        modifier = Modifier.weight(1f),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Crop fills the 38dp square and the circular clip then trims it. The
                        // border is drawn after the clip, so the ring follows the circle's edge.
                        Image(
                            painter = painterResource(id = R.drawable.img_icbm_logo),
                            contentDescription = "Logotipo Oficial FHE",
                            modifier = Modifier
                                .size(38.dp)
                                .clip(CircleShape)
                                .border(1.5.dp, FooterGold, CircleShape),
                            contentScale = ContentScale.Crop,
                        )
                        Column {
                            Text(
                                text = "RODAPÉ INSTITUCIONAL",
                                color = FooterGold,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.ExtraBold,
                                letterSpacing = 0.6.sp,
                            )
                            Text(
                                text = "Fundação Horizonte Exemplo — FHE",
                                color = Color.White.copy(alpha = 0.85f),
                                fontSize = 12.sp,
                            )
                        }
                    }
                    // The 48dp size gives the close icon a full touch target. It calls the same
                    // onDismiss as the dialog's own dismiss request.
                    IconButton(
                        onClick = onDismiss,
                        modifier = Modifier
                            .size(48.dp)
                            .testTag("login_footer_modal_close"),
                    ) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = "Fechar modal do rodapé",
                            tint = FooterGold,
                        )
                    }
                }
                // This divider sits between the pinned header and the scrolling body, so it stays
                // visible while the body scrolls.
                HorizontalDivider(
                    color = FooterGold.copy(alpha = 0.55f),
                    thickness = 1.dp,
                )

                // Corpo rolável — única área sujeita a scroll.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f, fill = false)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 20.dp, vertical = 22.dp)
                        .testTag("login_footer_modal_scroll"),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // Selo centralizado em destaque.
                    Image(
                        painter = painterResource(id = R.drawable.img_icbm_logo),
                        contentDescription = "Brasão Oficial da Fundação Horizonte Exemplo",
                        modifier = Modifier
                            .size(72.dp)
                            .clip(CircleShape)
                            .border(2.dp, FooterGold, CircleShape),
                        contentScale = ContentScale.Crop,
                    )

                    Text(
                        text = "Formação e Gestão em Capelania",
                        color = FooterGold,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )

                    // Bloco do site oficial — ícone Globo + link clicável.
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        color = FooterNavyElevated,
                        border = BorderStroke(1.dp, FooterGold.copy(alpha = 0.35f)),
                    ) {
                        // clickable comes before padding, so the whole padded row responds to
                        // taps. heightIn(min = 48dp) comes earlier still, so the tap area is never
                        // shorter than 48dp.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 48.dp)
                                .clickable(role = Role.Button, onClick = openCbmSite)
                                .padding(horizontal = 14.dp, vertical = 10.dp)
                                .testTag("login_footer_modal_site"),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The icon is marked decorative with a null description because the
                            // text beside it already names the link for accessibility services.
                            Icon(
                                imageVector = Icons.Default.Language,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = FooterLinkBlue,
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(
                                text = "Site oficial: ",
                                color = Color.White,
                                fontSize = 13.5.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            Text(
                                text = "horizonte.example",
                                color = FooterLinkBlue,
                                fontSize = 13.5.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }

                    // Bloco Instagram — ícone Public + perfil oficial.
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        color = FooterNavyElevated,
                        border = BorderStroke(1.dp, FooterGold.copy(alpha = 0.35f)),
                    ) {
                        // This column stacks the heading above the tappable row. Only the inner
                        // row is clickable, not the whole card.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 14.dp, vertical = 12.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(
                                text = "Siga-nos nas redes sociais:",
                                color = Color.White,
                                fontSize = 13.5.sp,
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center,
                            )
                            Spacer(modifier = Modifier.height(4.dp))
                            // Only this row opens the profile. The modifier order matches the site
                            // row: a 48dp minimum height, then the click handler, then padding, so
                            // the padding is part of the tap area.
                            Row(
                                modifier = Modifier
                                    .heightIn(min = 48.dp)
                                    .clickable(role = Role.Button, onClick = openInstagram)
                                    .padding(horizontal = 12.dp, vertical = 6.dp)
                                    .testTag("login_footer_modal_instagram"),
                                horizontalArrangement = Arrangement.Center,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Icon(
                                    imageVector = Icons.Default.Public,
                                    contentDescription = null,
                                    modifier = Modifier.size(17.dp),
                                    tint = FooterGold,
                                )
                                Spacer(modifier = Modifier.width(6.dp))
                                Text(
                                    text = "Instagram: ",
                                    color = Color.White,
                                    fontSize = 13.5.sp,
                                )
                                Text(
                                    text = "@horizonte.oficial",
                                    color = FooterGold,
                                    fontSize = 13.5.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                        }
                    }

                    // This box uses a lighter, translucent tint of the accent colour so the
                    // privacy notice stands apart from the two link cards above it.
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(10.dp),
                        color = FooterGold.copy(alpha = 0.14f),
                        border = BorderStroke(1.dp, FooterGold.copy(alpha = 0.5f)),
                    ) {
                        // The notice text comes from AppStrings. The line height is set to the
                        // bodySmall value explicitly, even though the same style is applied.
                        Text(
                            text = AppStrings.FOOTER_MODAL_PRIVACY,
                            color = Color.White.copy(alpha = 0.9f),
                            textAlign = TextAlign.Center,
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 11.dp),
                            lineHeight = MaterialTheme.typography.bodySmall.lineHeight,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }

                    HorizontalDivider(
                        color = Color.White.copy(alpha = 0.16f),
                    )

                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            text = "© 2026 Fundação Horizonte Exemplo.",
                            color = Color.White.copy(alpha = 0.88f),
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.labelMedium,
                        )
                        Text(
                            text = "Todos os direitos reservados.",
                            color = Color.White.copy(alpha = 0.82f),
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Varre a cadeia de ContextWrapper até encontrar a Activity host.
 */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

/**
 * Inline footer with no dialog: the same tagline and links as the modal, laid out directly in a
 * centred column. It uses the same optional navigation-bar padding as IcbmLoginFooterSection.
 */
@Composable
fun IcbmInstitutionalFooter(
    modifier: Modifier = Modifier,
    includeNavBarPadding: Boolean = false,
) {
    // Each link click calls this handler directly. Exceptions from openUri are swallowed by
    // runCatching.
    val uriHandler = LocalUriHandler.current
    // The order here means the 20dp and 32dp padding is added on top of the navigation-bar inset
    // when includeNavBarPadding is true. The background still fills the area behind the bar.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(FooterNavy)
            .let { m ->
                if (includeNavBarPadding) m.navigationBarsPadding() else m
            }
            .padding(horizontal = 20.dp, vertical = 32.dp)
            .testTag("icbm_institutional_footer"),
        contentAlignment = Alignment.Center,
    ) {
        // The column spaces its children 10dp apart. The Box's contentAlignment centres it within
        // the padded area.
        Column(
            modifier = Modifier.fillMaxWidth().widthIn(max = 760.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                text = "Formação e Gestão em Capelania",
                color = FooterGold,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            // The lambda's last expression is a Result, but because onClick expects () -> Unit,
            // that value is discarded, so no explicit Unit is needed as in the modal.
            Row(
                modifier = Modifier
                    .clickable(
                        role = Role.Button,
                        onClick = { runCatching { uriHandler.openUri("https://horizonte.example") } },
                    )
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "Site oficial: ",
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = "horizonte.example",
                    color = FooterLinkBlue,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text = "Siga-nos nas redes sociais:",
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                // clickable comes before padding, so the padded area is included in the tap area.
                // Unlike the modal, there is no 48dp minimum height here.
                Row(
                    modifier = Modifier
                        .clickable(
                            role = Role.Button,
                            onClick = {
                                runCatching { uriHandler.openUri("https://www.instagram.com/horizonte.oficial/") }
                            },
                        )
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "Instagram: ",
                        color = Color.White,
                        fontSize = 13.sp,
                    )
                    Text(
                        text = "@horizonte.oficial",
                        color = FooterGold,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            // This tagline is a plain Text with no click handler or test tag.
            Text(
                text = "SAÚDE | EDUCAÇÃO | CULTURA | ESPORTE",
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Spacer(modifier = Modifier.height(2.dp))
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text = "© 2026 Fundação Horizonte Exemplo.",
                    color = Color.White.copy(alpha = 0.85f),
                    style = MaterialTheme.typography.labelSmall,
                    textAlign = TextAlign.Center,
                )
                Text(
                    text = "Todos os direitos reservados.",
                    color = Color.White.copy(alpha = 0.85f),
                    style = MaterialTheme.typography.labelSmall,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
