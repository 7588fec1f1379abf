/*
 * Hands a generated PDF (card or certificate under files/pdfs) to other apps: a PDF viewer, the
 * Android print framework or WhatsApp. The file always leaves the app as a content URI of the
 * app's FileProvider ("<package>.fileprovider", paths in xml/file_paths) with a read grant. With
 * no viewer a short toast says so; with no print service the PDF opens in a viewer, whose own
 * print option remains; with no WhatsApp the share sheet offers the other apps.
 */
package com.example.core.pdf

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintManager
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object PdfActionsHelper {

    private const val PDF_MIME = "application/pdf"
    private const val WHATSAPP_PACKAGE = "com.whatsapp"

    fun openPdfViewer(context: Context, file: File) {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(contentUri(context, file), PDF_MIME)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, "Nenhum aplicativo para abrir PDF foi encontrado.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Opens the system print dialog for the file (A4, landscape for certificates). The context must
     * be an Activity, as the print framework requires.
     */
    fun printPdfDocument(context: Context, file: File, jobName: String, landscape: Boolean) {
        val printManager = context.getSystemService(Context.PRINT_SERVICE) as? PrintManager
        val attributes = PrintAttributes.Builder()
            .setMediaSize(if (landscape) PrintAttributes.MediaSize.ISO_A4.asLandscape() else PrintAttributes.MediaSize.ISO_A4)
            .build()
        // print gives null where the device has no print service.
        val job: PrintJob? = printManager?.print(jobName, PdfFileAdapter(file), attributes)
        if (job == null) openPdfViewer(context, file)
    }

    fun sharePdfViaWhatsApp(context: Context, file: File, text: String) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = PDF_MIME
            putExtra(Intent.EXTRA_STREAM, contentUri(context, file))
            putExtra(Intent.EXTRA_TEXT, text)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
            setPackage(WHATSAPP_PACKAGE)
        }
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // WhatsApp is not installed: the same PDF and text go to the share sheet.
            intent.setPackage(null)
            context.startActivity(Intent.createChooser(intent, "Compartilhar PDF").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    private fun contentUri(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)

    /** Gives the print framework the finished PDF file byte for byte. */
    private class PdfFileAdapter(private val file: File) : PrintDocumentAdapter() {
        override fun onLayout(
            oldAttributes: PrintAttributes?,
            newAttributes: PrintAttributes,
            cancellationSignal: CancellationSignal?,
            callback: LayoutResultCallback,
            extras: Bundle?
        ) {
            if (cancellationSignal?.isCanceled == true) {
                callback.onLayoutCancelled()
                return
            }
            val info = PrintDocumentInfo.Builder(file.name)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .build()
            callback.onLayoutFinished(info, oldAttributes != newAttributes)
        }

        override fun onWrite(
            pages: Array<out PageRange>,
            destination: ParcelFileDescriptor,
            cancellationSignal: CancellationSignal?,
            callback: WriteResultCallback
        ) {
            try {
                file.inputStream().use { input -> FileOutputStream(destination.fileDescriptor).use { input.copyTo(it) } }
                callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
            } catch (e: IOException) {
                callback.onWriteFailed(e.message)
            }
        }
    }
}
