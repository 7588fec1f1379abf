/*
 * Draws a two-sided identification card on one A4 page and either writes it to a PDF file or
 * renders it into a preview bitmap. Both public entry points pass a canvas to drawPrintSheet. That
 * method paints the page background and heading, then calls drawFrontCard and drawBackCard, each
 * followed by drawCutLine to frame the card. All coordinates are in a fixed 595 × 842 design
 * space, and the preview scales its canvas so the same drawing code serves both outputs. No state
 * is kept between calls: the logo, photo and QR bitmaps are built again on every call.
 */
package com.example.core.pdf

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import com.example.R
import com.example.core.util.BrazilianValidators
import com.example.core.util.PhotoOrientationHelper
import com.example.core.util.QrCodeGenerator
import com.example.data.local.DigitalIdCardEntity
import java.io.File
import java.io.FileOutputStream

/**
 * Generates a professional A4 PDF layout containing both the front and verso of the digital ID card.
 */
object DigitalIdCardPdfGenerator {

    const val OFFICIAL_BACK_SEAL_TEXT = "SELO OFICIAL AEU – CAPELANIA 1 HORA"

    /**
     * Generates the A4 portrait layout and returns the PDF file in the internal files directory.
     */
    fun generatePdf(context: Context, card: DigitalIdCardEntity, fallbackPhotoPath: String? = null): File {
        // The name depends only on authCode, so generating again for the same card overwrites the
        // earlier file in place.
        val fileName = "carteirinha_${card.authCode}.pdf"
        val pdfDir = File(context.filesDir, "pdfs")
        // The return value is ignored because the directory may already exist; if it cannot be
        // created, the FileOutputStream below throws.
        pdfDir.mkdirs()
        val pdfFile = File(pdfDir, fileName)

        // 595 × 842 PDF points is A4 at 72 points per inch, which is the same design space
        // drawPrintSheet draws in, so no scaling is applied here.
        val pageWidth = 595
        val pageHeight = 842

        val document = PdfDocument()
        try {
            val pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create()
            val page = document.startPage(pageInfo)
            val canvas = page.canvas

            // Drawing has to happen between startPage and finishPage, because the page canvas is
            // only valid during that span.
            drawPrintSheet(context, canvas, card, fallbackPhotoPath)

            document.finishPage(page)

            // writeTo must come after finishPage, or the page would still be open; use closes the
            // stream even if writing throws.
            FileOutputStream(pdfFile).use { out ->
                document.writeTo(out)
            }
        } finally {
            // close runs in finally so the document is released even when drawing or writing
            // fails, and runCatching stops a close error from replacing the original exception.
            runCatching { document.close() }
        }

        return pdfFile
    }

    /**
     * Renders the same double-sided print sheet (595 x 842 design space) into a bitmap for in-app preview.
     */
    fun renderPreviewBitmap(
        context: Context,
        card: DigitalIdCardEntity,
        widthPx: Int = 595,
        heightPx: Int = 842,
        fallbackPhotoPath: String? = null
    ): Bitmap {
        // The new ARGB_8888 bitmap starts fully transparent, and the background rectangle in
        // drawPrintSheet then covers the whole design space.
        val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The two axes are scaled independently, so a size with a different aspect ratio stretches
        // the sheet. For example, 1190 × 1684 gives scaleX = scaleY = 2, while 595 × 421 halves
        // only the height.
        val scaleX = widthPx / 595f
        val scaleY = heightPx / 842f
        canvas.scale(scaleX, scaleY)
        drawPrintSheet(context, canvas, card, fallbackPhotoPath)
        return bitmap
    }

    /** A4 print sheet coordinates (design space 595 × 842). */
    internal fun drawPrintSheet(
        context: Context,
        canvas: Canvas,
        card: DigitalIdCardEntity,
        fallbackPhotoPath: String? = null
    ) {
        // ══════════════════════════════════════════
        // HEADER & INSTRUCTIONS
        // ══════════════════════════════════════════
        val bgPaint = Paint().apply {
            // Filled across the full 595 × 842 space before anything else, so every later element
            // is drawn on top of it.
            color = Color.parseColor("#F6F8FC")
        }
        canvas.drawRect(0f, 0f, 595f, 842f, bgPaint)

        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#0B2545")
            textSize = 12.5f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        }
        val instructionPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#334155")
            textSize = 9.5f
        }

        // drawText takes a baseline y, so these two lines sit with baselines 16 units apart.
        canvas.drawText("ASSOCIAÇÃO EXEMPLO UNIDA — CARTEIRINHA DIGITAL (AEU)", 48f, 40f, titlePaint)
        canvas.drawText("Recorte na linha pontilhada escura ao redor da frente e do verso para plastificação.", 48f, 56f, instructionPaint)

        // ══════════════════════════════════════════
        // FRONT CARD
        // ══════════════════════════════════════════
        val cardWidth = 499f
        // With startX 48 and width 499, the card spans 48 to 547, leaving equal 48-unit margins on
        // a 595-wide page.
        val cardHeight = 314f
        val startX = 48f
        val frontY = 84f

        // The card is drawn before its cut line so the dashed outline lies on top. The front
        // occupies y 84 to 398, and its outline extends 8 units beyond that.
        drawFrontCard(context, canvas, card, startX, frontY, cardWidth, cardHeight, fallbackPhotoPath)
        drawCutLine(canvas, startX, frontY, cardWidth, cardHeight, "RECORTAR AQUI — FRENTE")

        // ══════════════════════════════════════════
        // BACK CARD (selo esquerda / texto centro / QR direita)
        // ══════════════════════════════════════════
        val backY = 442f
        // The back spans y 442 to 756, and its cut caption baseline falls at 442 − 8 − 4 = 430,
        // which clears the front outline ending at 406.
        drawBackCard(context, canvas, card, startX, backY, cardWidth, cardHeight)
        drawCutLine(canvas, startX, backY, cardWidth, cardHeight, "RECORTAR AQUI — VERSO")
    }

    /**
     * Draws a dashed rounded outline 8 units outside the card edges and places a caption just
     * above its top-left corner. For the front card at (48, 84), the outline runs from (40, 76) to
     * (555, 406) and the caption baseline sits at (48, 72).
     */
    private fun drawCutLine(
        canvas: Canvas,
        cardLeft: Float,
        cardTop: Float,
        cardWidth: Float,
        cardHeight: Float,
        caption: String
    ) {
        val padding = 8f
        val cutRect = RectF(
            cardLeft - padding,
            cardTop - padding,
            cardLeft + cardWidth + padding,
            cardTop + cardHeight + padding
        )
        val cutPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#0F172A")
            style = Paint.Style.STROKE
            strokeWidth = 2.6f
            strokeCap = Paint.Cap.ROUND
            // Dashes are 9 units on and 6 off, starting at phase 0 at the beginning of the path.
            pathEffect = DashPathEffect(floatArrayOf(9f, 6f), 0f)
        }
        val cutPath = Path().apply {
            addRoundRect(cutRect, 18f, 18f, Path.Direction.CW)
        }
        canvas.drawPath(cutPath, cutPaint)

        val capPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#0F172A")
            textSize = 7.5f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        }
        // The caption baseline sits 4 units above the outline, so the text is drawn outside the
        // cut area.
        canvas.drawText("✂ $caption", cutRect.left + 8f, cutRect.top - 4f, capPaint)
    }

    /**
     * Paints the front face in layers. The order is background, then watermark, header band, logo,
     * photo, field texts, status banner and footer dates, with the outer border last so it
     * overlays every edge.
     */
    private fun drawFrontCard(
        context: Context,
        canvas: Canvas,
        card: DigitalIdCardEntity,
        left: Float,
        top: Float,
        width: Float,
        height: Float,
        fallbackPhotoPath: String? = null
    ) {
        val rect = RectF(left, top, left + width, top + height)

        val cardBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#FCFBF7")
        }
        canvas.drawRoundRect(rect, 16f, 16f, cardBgPaint)

        // decodeResource can return null, so both uses of the logo below are guarded and the card
        // still renders without it.
        val logoBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.img_icbm_logo)
        if (logoBitmap != null) {
            // An alpha of 14 out of 255 makes the watermark very faint behind the data fields.
            val wmPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply { alpha = 14 }
            val wmSize = 142f
            // The watermark centre is placed at 72% of the width. With left 48 and width 499 that
            // gives x = 407.28, so the 142-unit square spans x 336.28 to 478.28.
            val wmCenterX = left + width * 0.72f
            val wmCenterY = top + 162f
            val wmRect = RectF(
                wmCenterX - wmSize / 2f,
                wmCenterY - wmSize / 2f,
                wmCenterX + wmSize / 2f,
                wmCenterY + wmSize / 2f
            )
            canvas.drawBitmap(logoBitmap, null, wmRect, wmPaint)
        }

        val headerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#0B2545") }
        val headerRect = RectF(left, top, left + width, top + 74f)
        canvas.drawRoundRect(headerRect, 16f, 16f, headerPaint)
        // The header is first drawn with all four corners rounded; this square rectangle then
        // covers its bottom 20 units, so only the top corners stay rounded.
        canvas.drawRect(left, top + 54f, left + width, top + 74f, headerPaint)

        val bordersPaint = Paint().apply { color = Color.parseColor("#D4AF37") }
        // The gold rule from y 72 to 76 straddles the header's bottom edge at 74, which hides the
        // seam with the card body.
        canvas.drawRect(left, top + 72f, left + width, top + 76f, bordersPaint)

        if (logoBitmap != null) {
            val destRect = RectF(left + 16f, top + 11f, left + 66f, top + 61f)
            canvas.drawBitmap(logoBitmap, null, destRect, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        }

        val headerGoldText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#D4AF37")
            textSize = 9.8f
            letterSpacing = 0.05f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        }
        val headerWhiteText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 13.5f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        }

        canvas.drawText("ASSOCIAÇÃO EXEMPLO UNIDA (AEU)", left + 80f, top + 29f, headerGoldText)
        canvas.drawText("CARTEIRA DE IDENTIFICAÇÃO DE CAPELANIA", left + 80f, top + 50f, headerWhiteText)

        val photoSize = 102f
        // The photo box is 102 wide and 136 tall (a 3:4 ratio) and spans y 90 to 226 below the
        // card top.
        val photoRect = RectF(left + 18f, top + 90f, left + 18f + photoSize, top + 90f + 136f)
        val photoBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#E2E8F0")
            style = Paint.Style.FILL
        }
        // This fill stays visible as the placeholder background whenever no photo can be decoded.
        canvas.drawRoundRect(photoRect, 10f, 10f, photoBorderPaint)

        // Card photo first; the fallback path is tried only when it differs from the card's own path
        val decodedCardPhoto = card.photoPath?.let {
            PhotoOrientationHelper.loadNormalizedBitmap(it)
        } ?: fallbackPhotoPath?.let {
            // If card.photoPath is set but fails to decode, the fallback is still tried unless it
            // is the same path, which avoids a second failing decode.
            if (it != card.photoPath) PhotoOrientationHelper.loadNormalizedBitmap(it) else null
        }
        if (decodedCardPhoto != null) {
            // The source rectangle is computed from the bitmap's size and the target box, and
            // drawBitmap then maps it onto photoRect.
            val srcRect = PhotoOrientationHelper.centerCropSrcRect(
                decodedCardPhoto.width,
                decodedCardPhoto.height,
                photoRect
            )
            val photoDrawPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            // save and restore keep the rounded clip limited to the photo, so the texts and banner
            // drawn later are not clipped.
            canvas.save()
            val clipPath = Path().apply {
                addRoundRect(photoRect, 10f, 10f, Path.Direction.CW)
            }
            canvas.clipPath(clipPath)
            canvas.drawBitmap(decodedCardPhoto, srcRect, photoRect, photoDrawPaint)
            canvas.restore()
            // The decoded photo is not referenced again after this draw, so it is recycled here.
            decodedCardPhoto.recycle()
        } else {
            val nophotoText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.parseColor("#64748B")
                textSize = 10f
                textAlign = Paint.Align.CENTER
            }
            // The +4 offset lowers the baseline so the 10-unit text looks vertically centred in
            // the box.
            canvas.drawText("FOTO 3x4", photoRect.centerX(), photoRect.centerY() + 4f, nophotoText)
        }

        val photoGoldBorder = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#D4AF37")
            style = Paint.Style.STROKE
            strokeWidth = 1.8f
        }
        // The stroke is drawn after the photo so it overlays the photo's clipped edges.
        canvas.drawRoundRect(photoRect, 10f, 10f, photoGoldBorder)

        val fieldLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#64748B")
            textSize = 8.2f
            letterSpacing = 0.04f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        }
        val fieldValuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#0B2545")
            textSize = 11.8f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        }
        val fieldValueSmallPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#1E293B")
            textSize = 10.5f
        }

        // The data column starts 136 units in, to the right of the photo box, which ends at 120.
        val dataX = left + 136f
        canvas.drawText("NOME COMPLETO", dataX, top + 100f, fieldLabelPaint)
        // take(36) cuts long names to fit the column with no ellipsis; shorter or empty names are
        // drawn unchanged.
        canvas.drawText(card.studentName.take(36), dataX, top + 114f, fieldValuePaint)

        canvas.drawText("CÓDIGO DO ALUNO", dataX, top + 136f, fieldLabelPaint)
        canvas.drawText(card.studentCode, dataX, top + 150f, fieldValueSmallPaint)

        // CPF shares the student code's row and is offset 165 units to the right.
        canvas.drawText("CPF", dataX + 165f, top + 136f, fieldLabelPaint)
        canvas.drawText(card.cpf, dataX + 165f, top + 150f, fieldValueSmallPaint)

        canvas.drawText("INSTITUIÇÃO RELIGIOSA", dataX, top + 172f, fieldLabelPaint)
        canvas.drawText(card.institutionName.take(36), dataX, top + 186f, fieldValueSmallPaint)

        canvas.drawText("CARGO ECLESIÁSTICO (MEMBRO)", dataX, top + 208f, fieldLabelPaint)
        canvas.drawText(card.ecclesiasticalRole.take(34), dataX, top + 222f, fieldValueSmallPaint)

        val statusBannerColor = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The banner colour follows only the approved flag, while its text comes separately
            // from statusLabel.
            color = Color.parseColor(if (card.approved) "#15803D" else "#B45309")
        }
        // The banner spans the card width minus 18-unit margins on each side, from y 244 to 276.
        val banRect = RectF(left + 18f, top + 244f, left + width - 18f, top + 276f)
        canvas.drawRoundRect(banRect, 8f, 8f, statusBannerColor)

        val statusBannerTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 11.5f
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        }
        // The +4.5 offset places the 11.5-unit text's baseline so it sits visually centred in the
        // 32-unit banner.
        canvas.drawText(card.statusLabel, banRect.centerX(), banRect.centerY() + 4.5f, statusBannerTextPaint)

        val footerDatesPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#475569")
            textSize = 8.5f
        }
        // Both dates go through the same formatter; the hours value in this line is fixed text,
        // not taken from the card.
        canvas.drawText(
            "Emissão: ${BrazilianValidators.formatDateOnlyBr(card.issuedAt)}   |   Validade: ${BrazilianValidators.formatDateOnlyBr(card.validUntil)}   |   Carga Horária: 1 hora",
            left + 18f,
            top + 298f,
            footerDatesPaint
        )

        val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#0B2545")
            style = Paint.Style.STROKE
            strokeWidth = 1.6f
        }
        // Stroked last so the border overlays the header and background edges.
        canvas.drawRoundRect(rect, 16f, 16f, borderPaint)
    }

    /**
     * Paints the back face in three columns: a seal on the left, a text block in the middle
     * starting 120 units in, and a QR plate on the right, with a legal note and footer strip below
     * them.
     */
    private fun drawBackCard(
        context: Context,
        canvas: Canvas,
        card: DigitalIdCardEntity,
        left: Float,
        top: Float,
        width: Float,
        height: Float
    ) {
        val rect = RectF(left, top, left + width, top + height)
        val cardBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#FCFBF7") }
        canvas.drawRoundRect(rect, 16f, 16f, cardBgPaint)

        val logoBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.img_icbm_logo)
        if (logoBitmap != null) {
            // An alpha of 24 makes this watermark slightly stronger than the front's and centres
            // it horizontally on the card.
            val wmPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply { alpha = 24 }
            val wmSize = 178f
            val wmCenterX = left + width / 2f
            val wmCenterY = top + 178f
            val wmRect = RectF(wmCenterX - wmSize / 2f, wmCenterY - wmSize / 2f, wmCenterX + wmSize / 2f, wmCenterY + wmSize / 2f)
            canvas.drawBitmap(logoBitmap, null, wmRect, wmPaint)
        }

        val topBarPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#0B2545") }
        canvas.drawRoundRect(RectF(left, top, left + width, top + 44f), 16f, 16f, topBarPaint)
        // Uses the same corner trick as the front header: the square rectangle over y 24 to 44
        // leaves only the top corners of the 44-unit bar rounded.
        canvas.drawRect(left, top + 24f, left + width, top + 44f, topBarPaint)

        val topBorder = Paint().apply { color = Color.parseColor("#D4AF37") }
        canvas.drawRect(left, top + 43f, left + width, top + 46.5f, topBorder)

        if (logoBitmap != null) {
            canvas.drawBitmap(logoBitmap, null, RectF(left + 14f, top + 8f, left + 42f, top + 36f), Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        }

        val headerTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#D4AF37")
            textSize = 10.5f
            letterSpacing = 0.04f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        }
        canvas.drawText("VERSO — VALIDAÇÃO E AUTENTICIDADE AEU", left + 52f, top + 26f, headerTextPaint)

        // Institutional seal on the left side.
        CertificatePdfGenerator.drawInstitutionalSeal(canvas, left + 62f, top + 166f)

        // Middle Text box
        val textX = left + 120f
        val detailLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#0B2545")
            textSize = 9.5f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        }
        val detailValPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#334155")
            textSize = 8.8f
        }

        canvas.drawText("Código Único de Autenticidade:", textX, top + 70f, detailLabelPaint)
        canvas.drawText(card.authCode, textX, top + 83f, detailValPaint)

        canvas.drawText("Situação (Carga Horária: 1 hora):", textX, top + 104f, detailLabelPaint)
        // Truncated to 36 characters like the front fields, so long status labels never run into
        // the QR plate.
        canvas.drawText(card.statusLabel.take(36), textX, top + 117f, detailValPaint)

        canvas.drawText("Consulta Pública Oficial (QR Code):", textX, top + 138f, detailLabelPaint)
        canvas.drawText("portal.example", textX, top + 151f, detailValPaint)

        canvas.drawText("Redes sociais: @exemplo.oficial", textX, top + 171f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#0B2545")
            textSize = 9f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        })

        // QR code plate on the right side
        val qrSize = 116f
        // The plate is a 116-unit square at x 366 to 482, which leaves a 17-unit right margin
        // inside the 499-wide card.
        val qrRect = RectF(left + 366f, top + 58f, left + 366f + qrSize, top + 58f + qrSize)
        val qrBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
        canvas.drawRoundRect(qrRect, 10f, 10f, qrBorderPaint)
        val qrGoldPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#D4AF37")
            style = Paint.Style.STROKE
            strokeWidth = 1.4f
        }
        canvas.drawRoundRect(qrRect, 10f, 10f, qrGoldPaint)

        // The code is generated at 320 pixels and scaled down into the inset rectangle; a null
        // paint means no filtering flag is set for that scaling.
        val qrBitmap = QrCodeGenerator.generateQrBitmap(card.verificationUrl, 320)
        // The insets are 6 units per side and truncated by toInt. For the back card at (48, 442),
        // this gives (420, 506, 524, 610), a 104-unit square.
        val destQr = Rect((qrRect.left + 6f).toInt(), (qrRect.top + 6f).toInt(), (qrRect.right - 6f).toInt(), (qrRect.bottom - 6f).toInt())
        canvas.drawBitmap(qrBitmap, null, destQr, null)

        val divPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#D4AF37")
            alpha = 150
            strokeWidth = 1f
        }
        // The divider runs from the text column to 18 units short of the right edge, separating
        // the details from the legal note.
        canvas.drawLine(textX, top + 198f, left + width - 18f, top + 198f, divPaint)

        val legalPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#334155")
            textSize = 8.1f
        }
        val msg1 = "Este documento comprova exclusivamente a participação ou conclusão no Curso"
        val msg2 = "de Capelania da Associação Exemplo Unida (AEU), com carga horária"
        val msg3 = "oficial de 1 hora. Não confere habilitação profissional"
        val msg4 = "pública nem autorização de ingresso institucional sem prévio credenciamento."
        // The note is pre-split into four fixed lines with baselines 13 units apart, since
        // drawText does not wrap.
        canvas.drawText(msg1, textX, top + 216f, legalPaint)
        canvas.drawText(msg2, textX, top + 229f, legalPaint)
        canvas.drawText(msg3, textX, top + 242f, legalPaint)
        canvas.drawText(msg4, textX, top + 255f, legalPaint)

        val footStripPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#0B2545")
            alpha = 18
        }
        // Inset by 2 units on each side so the translucent strip stays inside the 1.6-wide border
        // stroked later.
        canvas.drawRect(left + 2f, top + 286f, left + width - 2f, top + 306f, footStripPaint)

        val footerTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#0B2545")
            textSize = 8.2f
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        }
        // With Align.CENTER, x is the text's midpoint, which here is the card's horizontal centre.
        canvas.drawText("ASSOCIAÇÃO EXEMPLO UNIDA  •  CREDENCIAL DIGITAL OFICIAL", left + width / 2f, top + 299f, footerTextPaint)

        val borderFrame = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#0B2545")
            style = Paint.Style.STROKE
            strokeWidth = 1.6f
        }
        // Stroked last, as on the front, so the frame covers the top bar and strip edges.
        canvas.drawRoundRect(rect, 16f, 16f, borderFrame)
    }
}
