/*
 * Student pieces shared by the student list, the detail card and the digital cards.
 * StudentPhotoAvatar shows the first photo it can find: a local file that exists, else the remote
 * URL resolved against the API base, else the fallback URL; Coil loads it over the placeholder
 * icon, which stays visible when there is no source or the load fails. StudentStatusChip turns a
 * stored status plus the expired and blocked flags into one label and colour.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.core.util.StudentPhotoUrlResolver
import com.example.ui.theme.AmberPending
import com.example.ui.theme.CrimsonRejected
import com.example.ui.theme.EmeraldApproved
import com.example.ui.theme.NavyMid
import com.example.ui.theme.SlateText
import com.example.ui.theme.TealInfo
import java.io.File

/**
 * Student photo with the placeholder icon under it. sourcePhotoPath is the synced student's own
 * file, tried after photoPath.
 */
@Composable
fun StudentPhotoAvatar(
    photoPath: String?,
    remotePhotoUrl: String?,
    studentName: String,
    modifier: Modifier = Modifier,
    placeholderIcon: ImageVector = Icons.Default.Person,
    tint: Color = NavyMid,
    sourcePhotoPath: String? = null,
    fallbackRemotePhotoUrl: String? = null,
    apiBaseUrl: String = StudentPhotoUrlResolver.DEFAULT_API_BASE_URL,
) {
    val model = remember(photoPath, remotePhotoUrl, sourcePhotoPath, fallbackRemotePhotoUrl, apiBaseUrl) {
        studentPhotoModel(photoPath, remotePhotoUrl, sourcePhotoPath, fallbackRemotePhotoUrl, apiBaseUrl)
    }
    Box(
        modifier = modifier.background(tint.copy(alpha = 0.1f)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(placeholderIcon, contentDescription = null, tint = tint)
        if (model != null) {
            AsyncImage(
                model = model,
                contentDescription = studentName,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/** The existing local file of the two paths, else the resolved remote URL, else the fallback URL. */
internal fun studentPhotoModel(
    photoPath: String?,
    remotePhotoUrl: String?,
    sourcePhotoPath: String?,
    fallbackRemotePhotoUrl: String?,
    apiBaseUrl: String,
): Any? =
    listOfNotNull(photoPath, sourcePhotoPath).filter { it.isNotBlank() }.map(::File).firstOrNull { it.isFile }
        ?: StudentPhotoUrlResolver.resolveRemotePhotoUrl(remotePhotoUrl, apiBaseUrl)
        ?: fallbackRemotePhotoUrl?.takeIf { it.isNotBlank() }

/** Status chip of a student; a block wins over expiry, and both win over the stored status. */
@Composable
fun StudentStatusChip(
    status: String,
    expired: Boolean = false,
    isBlocked: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val (label, color) = studentStatusLabelAndColor(status, expired, isBlocked)
    Surface(
        modifier = modifier,
        color = color.copy(alpha = 0.12f),
        shape = RoundedCornerShape(6.dp),
    ) {
        Text(
            text = label,
            color = color,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
        )
    }
}

internal fun studentStatusLabelAndColor(status: String, expired: Boolean, isBlocked: Boolean): Pair<String, Color> =
    when {
        isBlocked || status == "BLOQUEADO" -> "BLOQUEADO" to CrimsonRejected
        expired || status == "EXPIRADO" -> "EXPIRADO" to CrimsonRejected
        status == "APROVADO" -> "APROVADO" to EmeraldApproved
        status == "REPROVADO" -> "REPROVADO" to CrimsonRejected
        status == "REPROVADO_LIMITE_TENTATIVAS" -> "LIMITE DE TENTATIVAS ATINGIDO" to CrimsonRejected
        status == "APTO_PROVA" -> "APTO À PROVA" to TealInfo
        status == "EM_FORMACAO" -> "EM FORMAÇÃO" to AmberPending
        else -> status to SlateText
    }
