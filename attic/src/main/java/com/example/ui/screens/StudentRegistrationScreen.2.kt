/*
 * Helpers for a student registration form. Validation errors are kept as a map from field key to
 * message, alongside a summary message. When validation fails, the first field with an error, in a
 * fixed order, selects a form section, and the screen animates to that section's recorded scroll
 * offset. For the photo, a granted camera permission creates a cache file and its content URI,
 * saves both as pending, and launches capture. The capture result then reads the pending path and
 * sets the photo, so the permission handler must run first.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.core.content.FileProvider
import com.example.ui.components.IcbmTopBar
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * This order decides which error wins when several exist. For example, errors on "email" and "cep"
 * pick "email", which maps to sec_personal.
 */
private val REG_FIELD_SCROLL_ORDER: List<String> = listOf(
    "photo", "fullName", "cpf", "email", "phone", "birthDate",
    "institutionName", "ecclesiasticalRole",
    "cep", "street", "number", "complement", "neighborhood", "city", "stateUf",
    "unlockPassword",
    "lgpdAccepted"
)

private fun clearFieldError(
    fieldErrorsState: MutableState<Map<String, String>>,
    formSummaryErrorState: MutableState<String?>,
    key: String
) {
    var fieldErrors by fieldErrorsState
    var formSummaryError by formSummaryErrorState
    // If the key has no error, nothing changes, and the summary stays as it is.
    if (fieldErrors.containsKey(key)) {
        fieldErrors = fieldErrors - key
        // The summary is cleared only when the last field error is removed.
        if (fieldErrors.isEmpty()) formSummaryError = null
    }
}

private fun scrollToFirstError(
    sectionOffsets: SnapshotStateMap<String, Int>,
    scope: CoroutineScope,
    scrollState: ScrollState,
    errors: Map<String, String>
) {
    // If none of the error keys appear in the scroll order, the function returns without
    // scrolling.
    val firstKey = REG_FIELD_SCROLL_ORDER.firstOrNull { errors.containsKey(it) } ?: return
    // Each field scrolls to the top of the section that contains it
    val sectionKey = when (firstKey) {
        "photo", "fullName", "cpf", "email", "phone", "birthDate" -> "sec_personal"
        "institutionName", "ecclesiasticalRole" -> "sec_institution"
        "cep", "street", "number", "complement", "neighborhood", "city", "stateUf", "unlockPassword" -> "sec_address"
        else -> "sec_lgpd"
    }
    // A section with no recorded offset scrolls to the top, and a negative offset is clamped to 0.
    val y = (sectionOffsets[sectionKey] ?: 0).coerceAtLeast(0)
    // The animation runs in the given scope, so this function returns before the scroll finishes.
    scope.launch { scrollState.animateScrollTo(y) }
}

private fun onCameraPhotoResult(
    onNormalizeCameraPhoto: (Context, String) -> String?,
    context: Context,
    pendingCameraPathState: MutableState<String?>,
    photoPathState: MutableState<String?>,
    fieldErrorsState: MutableState<Map<String, String>>,
    formSummaryErrorState: MutableState<String?>,
    success: Boolean
) {
    val pendingCameraPath by pendingCameraPathState
    var photoPath by photoPathState
    // A cancelled capture leaves the previous photo and its error unchanged.
    if (success && pendingCameraPath != null) {
        // tenta normalizar a foto da câmera
        val normalized = onNormalizeCameraPhoto(context, pendingCameraPath!!)
        // If normalizing returns null, the raw capture path is used.
        photoPath = normalized ?: pendingCameraPath
        clearFieldError(fieldErrorsState, formSummaryErrorState, "photo")
    }
}

private fun onCameraPermissionResult(
    context: Context,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    pendingCameraUriState: MutableState<Uri?>,
    pendingCameraPathState: MutableState<String?>,
    granted: Boolean
) {
    var pendingCameraUri by pendingCameraUriState
    var pendingCameraPath by pendingCameraPathState
    if (granted) {
        val dir = File(context.cacheDir, "camera").apply { mkdirs() }
        val imgFile = File(dir, "cam_${System.currentTimeMillis()}.jpg")
        // The authority must match a FileProvider declared by the app for this cache path.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            imgFile
        )
        // The path is stored before launching, so the capture result can read it.
        pendingCameraUri = uri
        pendingCameraPath = imgFile.absolutePath
        // A denied permission does nothing.
        cameraLauncher.launch(uri)
    }
}

@Composable
private fun StudentRegistrationTopBar(
    isOnline: Boolean,
    onBack: () -> Unit
) {
    IcbmTopBar(
        title = "Cadastrar Aluno",
        subtitle = "Ficha de Inscrição • ICBM",
        isOnline = isOnline,
        onBackClick = onBack
    )
}
