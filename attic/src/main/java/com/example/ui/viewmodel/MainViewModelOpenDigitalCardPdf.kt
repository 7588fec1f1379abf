/*
 * Opens a card's PDF in a viewer after first trying to prepare the card photo, and uses the
 * unchanged card if that step throws.
 */
package com.example.ui.viewmodel

import android.content.Context

import com.example.core.pdf.PdfActionsHelper
import com.example.data.local.DigitalIdCardEntity

class MainViewModelOpenDigitalCardPdf(
    private val card: DigitalIdCardEntity,
    private val model: MainViewModel,
    private val context: Context,
) {
    suspend fun run() {
                val resolvedCard = runCatching { model.syncRepository.ensureCardPhotoReady(card) }.getOrElse { card }
                val file = model.repository.ensureCardPdfFile(resolvedCard)
                PdfActionsHelper.openPdfViewer(context, file)
    }
}
