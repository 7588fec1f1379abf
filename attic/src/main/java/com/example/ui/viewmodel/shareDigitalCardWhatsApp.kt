/*
 * Shares a digital ID card over WhatsApp. It first tries to prepare the card photo, then gets the
 * card's PDF from the repository and builds a text summary. Both are passed to the PDF helper.
 */
package com.example.ui.viewmodel

import android.content.Context
import androidx.lifecycle.viewModelScope

import com.example.core.pdf.PdfActionsHelper
import com.example.data.local.DigitalIdCardEntity
import kotlinx.coroutines.launch

fun MainViewModel.shareDigitalCardWhatsApp(card: DigitalIdCardEntity, context: Context) {
    viewModelScope.launch {
        // Falha ao preparar a foto não impede o compartilhamento com o cartão original.
        val resolved = runCatching { syncRepository.ensureCardPhotoReady(card) }.getOrDefault(card)
        // The PDF and caption use the resolved card, so they reflect what ensureCardPhotoReady
        // returned.
        val file = repository.ensureCardPdfFile(resolved)
        val text = buildString {
            append("Carteirinha Digital de Capelania – Instituto Exemplo\n")
            append("Aluno: ${resolved.studentName}\n")
            append("Código: ${resolved.studentCode}\n")
            append("Cargo Eclesiástico (Membro): ${resolved.ecclesiasticalRole}\n")
            append("Situação: ${resolved.statusLabel}\n")
            // The workload line is fixed text and is not read from the card.
            append("Carga Horária: 1 hora")
        }
        PdfActionsHelper.sharePdfViaWhatsApp(context, file, text)
    }
}
