/*
 * Draws one landscape certificate page for a CertificateEntity. The page is either written as a
 * one-page PDF under the app's files directory or painted into a Bitmap for on-screen preview.
 * Both entry points share drawCertificate, which works in PDF point coordinates on an 842 by 595
 * page. generatePdf hands it the page canvas directly, while renderPreviewBitmap scales a bitmap
 * canvas first. drawCertificate paints back to front: background, frames and corners, the optional
 * logo watermark and header, centered text, then the seal, signature and QR block, each at fixed
 * absolute coordinates.
 */
package com.example.core.pdf

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import com.example.R
import com.example.core.util.BrazilianValidators
import com.example.core.util.QrCodeGenerator
import com.example.data.local.CertificateEntity
import java.io.File
import java.io.FileOutputStream
import kotlin.math.roundToInt

object CertificatePdfGenerator {

    /**
     * Page size in points; every position in drawCertificate is an absolute coordinate inside this
     * 842 by 595 box, so moving one element means checking the neighbours it sits next to.
     */
    private const val PAGE_WIDTH = 842f // A4 Landscape width in points
    private const val PAGE_HEIGHT = 595f // A4 Landscape height in points

    /**
     * Unlike the page size these are public, so the exact lines printed under the signature can be
     * read from outside this object.
     */
    const val OFFICIAL_SIGNER_NAME = "Pr. Fulano Exemplo de Tal"
    const val OFFICIAL_SIGNER_BOARD = "Diretoria Acadêmica - AEC"
    const val OFFICIAL_SIGNER_COORDINATION = "Coordenação Nacional de Capelania"

    /**
     * Returns the written file; its name comes only from authCode, so generating the same
     * certificate again overwrites the earlier file. Any exception from drawing or writing reaches
     * the caller after the document is closed.
     */
    fun generatePdf(context: Context, cert: CertificateEntity): File {
        val pdfsDir = File(context.filesDir, "pdfs")
        // The mkdirs result is not checked; if the directory still cannot be created, the failure
        // surfaces when FileOutputStream opens the file.
        if (!pdfsDir.exists()) {
            pdfsDir.mkdirs()
        }
        val outputFile = File(pdfsDir, "certificado_${cert.authCode}.pdf")

        val pdfDocument = PdfDocument()
        try {
            // A single page numbered 1; the float constants are already whole numbers, so toInt
            // loses nothing.
            val pageInfo = PdfDocument.PageInfo.Builder(PAGE_WIDTH.toInt(), PAGE_HEIGHT.toInt(), 1).create()
            val page = pdfDocument.startPage(pageInfo)
            val canvas = page.canvas

            // The page canvas already uses point units, so no scaling is applied here, unlike the
            // preview path.
            drawCertificate(context, canvas, cert)

            // PdfDocument requires the page to be finished before writeTo is called.
            pdfDocument.finishPage(page)
            // use closes the stream even when writeTo throws.
            FileOutputStream(outputFile).use { fos ->
                pdfDocument.writeTo(fos)
            }
        } finally {
            // Closing in finally releases the document on every path; runCatching keeps a failure
            // in close from hiding the exception that led here.
            runCatching { pdfDocument.close() }
        }

        return outputFile
    }

    /**
     * Renderiza o certificado exatamente como no PDF, mas direto em um Bitmap
     * para exibição na UI. O canvas é escalado de coordenadas de ponto
     * (A4 paisagem) para o tamanho pedido em pixels.
     */
    fun renderPreviewBitmap(
        context: Context,
        cert: CertificateEntity,
        widthPx: Int = 1684,
        heightPx: Int = (widthPx * PAGE_HEIGHT / PAGE_WIDTH).roundToInt()
    ): Bitmap {
        val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // With the default width of 1684 px, the height is 1684 × 595 / 842 = 1190, so both axes
        // scale by exactly 2. A caller-supplied height that breaks this ratio stretches the
        // drawing unevenly.
        canvas.scale(widthPx / PAGE_WIDTH, heightPx / PAGE_HEIGHT)
        drawCertificate(context, canvas, cert)
        return bitmap
    }

    /**
     * Expects a canvas whose coordinates run 0..842 by 0..595. It never saves or restores canvas
     * state, so any transform the caller set, such as the preview scale, stays in effect.
     */
    internal fun drawCertificate(context: Context, canvas: Canvas, cert: CertificateEntity) {
        val centerX = PAGE_WIDTH / 2f

        // 1. Define Colors
        val navyBlue = Color.parseColor("#0B2545")
        val fidesGold = Color.parseColor("#D4AF37")
        val goldDark = Color.parseColor("#A6831B")
        val lightGray = Color.parseColor("#475569")
        val documentLight = Color.parseColor("#FCFBF7")

        // 2. Paper Background (a slight cream parchment tint)
        val bgPaint = Paint().apply { color = documentLight }
        // Filled first so everything else lands on top; on the preview bitmap this also replaces
        // the initially transparent pixels.
        canvas.drawRect(0f, 0f, PAGE_WIDTH, PAGE_HEIGHT, bgPaint)

        // 3. Decorative borders: double frame (Gold + Navy) + corner ornaments
        val marginTop = 18f
        val borderH = 6f
        val navyBar = Paint().apply { color = navyBlue }
        // Solid bands 6 points tall spanning x 18..824, at y 18..24 at the top and y 571..577 at
        // the bottom.
        canvas.drawRect(18f, marginTop, PAGE_WIDTH - 18f, marginTop + borderH, navyBar)
        canvas.drawRect(18f, PAGE_HEIGHT - marginTop - borderH, PAGE_WIDTH - 18f, PAGE_HEIGHT - marginTop, navyBar)

        val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = navyBlue
            style = Paint.Style.STROKE
            strokeWidth = 6f
        }
        // A stroke is centered on the rectangle edge, so this 6-point line covers 17..23 and
        // merges with the bands above.
        canvas.drawRect(20f, 20f, PAGE_WIDTH - 20f, PAGE_HEIGHT - 20f, borderPaint)

        val goldBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = fidesGold
            style = Paint.Style.STROKE
            strokeWidth = 2.2f
        }
        // The frames step inward: navy at 20, gold at 30, and the faint hairline at 36.
        canvas.drawRect(30f, 30f, PAGE_WIDTH - 30f, PAGE_HEIGHT - 30f, goldBorderPaint)

        // Inner hairline for a classic two-line frame.
        val innerHair = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = fidesGold
            // 140 of 255, so the hairline reads lighter than the solid gold frame.
            alpha = 140
            style = Paint.Style.STROKE
            strokeWidth = 0.8f
        }
        canvas.drawRect(36f, 36f, PAGE_WIDTH - 36f, PAGE_HEIGHT - 36f, innerHair)

        // Corner ornaments — small brackets at each corner of the inner frame.
        drawCornerOrnaments(canvas)

        // 4. Load logo image to create watermark and header logo (fonte única: img_icbm_logo).
        val logo = BitmapFactory.decodeResource(context.resources, R.drawable.img_icbm_logo)
        // decodeResource yields null when the image cannot be decoded; the watermark and header
        // logo are then both skipped and the rest of the page still draws.
        if (logo != null) {
            // Watermark stamp (very faint)
            val watermarkPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
                alpha = 20 // Extremely faint, almost a watermark
            }
            // A 250-point square centered on (421, 302), drawn before any body text so the text
            // stays on top.
            val wmSize = 250f
            val wmRect = RectF(
                centerX - wmSize / 2f,
                302f - wmSize / 2f,
                centerX + wmSize / 2f,
                302f + wmSize / 2f
            )
            canvas.drawBitmap(logo, null, wmRect, watermarkPaint)

            // Draw actual vibrant logo at top center
            val headerLogoPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            val logoSize = 64f
            // A 64-point square from y 44 to 108, ending above the institute name baseline at 128;
            // the null source rect scales the whole bitmap into it.
            val headerRect = RectF(centerX - logoSize / 2f, 44f, centerX + logoSize / 2f, 108f)
            canvas.drawBitmap(logo, null, headerRect, headerLogoPaint)
        }

        // 5. Header Typography
        val instituteNamePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = navyBlue
            textSize = 13.5f
            textAlign = Paint.Align.CENTER
            letterSpacing = 0.08f
            typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
        }
        canvas.drawText("ACADEMIA EXEMPLO DE CAPELANIA (AEC)", centerX, 128f, instituteNamePaint)

        // Gold decorative dividers flanking a small diamond ornament.
        val dividerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = fidesGold
            strokeWidth = 1.2f
        }
        // Each rule is 100 points long and stops 10 points from center; the diamond spans only ±4,
        // leaving 6 points clear on each side of it.
        canvas.drawLine(centerX - 110f, 138f, centerX - 10f, 138f, dividerPaint)
        canvas.drawLine(centerX + 10f, 138f, centerX + 110f, 138f, dividerPaint)
        // Tiny diamond
        val path = Path().apply {
            moveTo(centerX, 134f)
            lineTo(centerX + 4f, 138f)
            lineTo(centerX, 142f)
            lineTo(centerX - 4f, 138f)
            close()
        }
        val dPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = goldDark }
        canvas.drawPath(path, dPaint)

        val mainTitlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = goldDark
            textSize = 27f
            textAlign = Paint.Align.CENTER
            letterSpacing = 0.04f
            typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
        }
        canvas.drawText("CERTIFICADO DE CONCLUSÃO", centerX, 172f, mainTitlePaint)

        // 6. Body Texts
        val introPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#334155")
            textSize = 12.5f
            textAlign = Paint.Align.CENTER
        }
        canvas.drawText("Certificamos, para os devidos fins institucionais e eclesiásticos, que", centerX, 198f, introPaint)

        // Student Name in serif, size adaptive to fit.
        val studentUpper = cert.studentName.uppercase()
        val nameSize = 23f
        val studentNamePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = navyBlue
            textSize = nameSize
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
        }
        // Scale down if the name is too wide.
        var adaptedSize = nameSize
        // Shrinks one point at a time until the name fits within 700 points or the size reaches
        // 14. For example, a name measuring 760 at size 23 measures about 727 at 22 and about 694
        // at 21, so it stops at 21. At 14 the loop stops even if the text is still wider than 700.
        while (studentNamePaint.measureText(studentUpper) > 700f && adaptedSize > 14f) {
            adaptedSize -= 1f
            studentNamePaint.textSize = adaptedSize
        }
        canvas.drawText(studentUpper, centerX, 232f, studentNamePaint)

        // Underline under name
        val nameLinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = fidesGold
            alpha = 180
            strokeWidth = 1f
        }
        // A fixed 360-point underline, independent of the name's final width.
        canvas.drawLine(centerX - 180f, 241f, centerX + 180f, 241f, nameLinePaint)

        // CPF and StudentCode Row
        val metadataPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = lightGray
            textSize = 11f
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        }
        // Both values are printed as stored on the entity; nothing here reformats them.
        canvas.drawText(
            "CPF: ${cert.maskedCpf}  •  Código do Aluno: ${cert.studentCode}",
            centerX, 259f, metadataPaint
        )

        val bodyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#1E293B")
            textSize = 12.6f
            textAlign = Paint.Align.CENTER
        }
        val lineA = "concluiu com êxito o ${cert.courseName}, cumprindo integralmente os três módulos obrigatórios:"
        val lineB = "Capelania Hospitalar (ética clínica, biossegurança e LGPD), Capelania Prisional (LEP Art. 24 e reinserção social)"
        val lineC = "e Capelania Cemiterial (acolhimento ao luto, escuta ativa e ritos funerários)."
        // Fixed baselines 20 points apart. Only lineA depends on the entity, and unlike the
        // student name it is neither measured nor shrunk.
        canvas.drawText(lineA, centerX, 289f, bodyPaint)
        canvas.drawText(lineB, centerX, 309f, bodyPaint)
        canvas.drawText(lineC, centerX, 329f, bodyPaint)

        // Carga horária, highlighted inside a rounded pill.
        val cargaLabel = "Carga Horária Oficial: 1 hora"
        val hoursPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = navyBlue
            textSize = 11.5f
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        }
        val textW = hoursPaint.measureText(cargaLabel)
        // The pill is the measured label width plus 18 points of padding on each side and 26
        // points tall. Its corner radius of 13 is half that height, so the ends are full
        // semicircles.
        val pillRect = RectF(centerX - textW / 2f - 18f, 345f, centerX + textW / 2f + 18f, 371f)
        val pillFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#F5EFE0") }
        // Fill goes first so the gold outline drawn next is not covered.
        canvas.drawRoundRect(pillRect, 13f, 13f, pillFillPaint)
        val pillStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = fidesGold
            style = Paint.Style.STROKE
            strokeWidth = 1.1f
        }
        canvas.drawRoundRect(pillRect, 13f, 13f, pillStrokePaint)
        // Baseline 362 sits inside the pill's 345..371 band.
        canvas.drawText(cargaLabel, centerX, 362f, hoursPaint)

        val datePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#334155")
            textSize = 11.5f
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        }
        canvas.drawText("Concluído em ${BrazilianValidators.formatDateOnlyBr(cert.completedAt)}", centerX, 392f, datePaint)

        // 7. Official Seal — institutional seal drawn in-app (no external asset needed).
        drawInstitutionalSeal(canvas, 132f, 484f)

        // 9. Pastoral/director signature — the handwritten signature asset,
        //    trimmed slightly at each edge before being drawn.
        val sigBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.ass_pr_eduardo)
        // When the signature image cannot be decoded, only the image is skipped; the line and
        // signer text below still draw.
        if (sigBitmap != null) {
            // Only nudge the top edge down a hair.
            val trimTop = (sigBitmap.height * 0.02f).toInt()
            // Crops 5% from each side, 2% from the top and 5% from the bottom. A 1000 by 400 image
            // gives Rect(50, 8, 950, 380). The coerce calls keep the bounds inside the bitmap.
            val srcRect = Rect(
                (sigBitmap.width * 0.05f).toInt().coerceAtLeast(0),
                trimTop.coerceAtLeast(0),
                (sigBitmap.width * 0.95f).toInt().coerceAtMost(sigBitmap.width),
                (sigBitmap.height * 0.95f).toInt().coerceAtMost(sigBitmap.height)
            )
            val sigPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            // Target rect centered over the signature line.
            val signatureHalfWidth = 58f
            val sigTop = 410f
            val sigBottom = 493f
            // A 116 by 83 box at x 363..479, y 410..493. It reaches 3 points below the signature
            // line at 490, which is why the line is drawn afterward, over the image.
            val sigTargetRect = RectF(centerX - signatureHalfWidth, sigTop, centerX + signatureHalfWidth, sigBottom)
            canvas.drawBitmap(sigBitmap, srcRect, sigTargetRect, sigPaint)
        }

        // Signature line
        val sigLinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = navyBlue
            strokeWidth = 1.3f
        }
        // Drawn after the signature image so the line stays visible on top of it.
        canvas.drawLine(centerX - 122f, 490f, centerX + 122f, 490f, sigLinePaint)

        // Typography for Signature Name
        val sigTitlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = navyBlue
            textSize = 11.8f
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
        }
        val roleTitlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#1E293B")
            textSize = 9.8f
            textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        }
        val subTitlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = lightGray
            textSize = 9.2f
            textAlign = Paint.Align.CENTER
        }
        // Signer name, board and coordination below the signature line.
        canvas.drawText(OFFICIAL_SIGNER_NAME, centerX, 507f, sigTitlePaint)
        // Baselines at 507, 522 and 536 stack the three signer lines under the signature line at
        // 490.
        canvas.drawText(OFFICIAL_SIGNER_BOARD, centerX, 522f, roleTitlePaint)
        canvas.drawText(OFFICIAL_SIGNER_COORDINATION, centerX, 536f, subTitlePaint)

        // 10. QR code + verification block (right side).
        val qrBoxRect = RectF(692f, 434f, 780f, 522f)
        val qrBoxFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
        canvas.drawRoundRect(qrBoxRect, 8f, 8f, qrBoxFill)
        val qrBoxStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = fidesGold
            style = Paint.Style.STROKE
            strokeWidth = 1.2f
        }
        canvas.drawRoundRect(qrBoxRect, 8f, 8f, qrBoxStroke)

        // Regenerated on every draw from verificationUrl. The result is scaled into a 78-point
        // square inset 5 points inside the box, with no paint.
        val qrBitmap = QrCodeGenerator.generateQrBitmap(cert.verificationUrl, 240)
        canvas.drawBitmap(qrBitmap, null, Rect(697, 439, 775, 517), null)

        val qrCaptionPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = goldDark
            textSize = 8.8f
            // Right alignment anchors every caption line at x 682, 10 points left of the QR box,
            // so a longer auth code grows leftward rather than into the box.
            textAlign = Paint.Align.RIGHT
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        }
        val qrSubCaptionPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = navyBlue
            textSize = 9.6f
            textAlign = Paint.Align.RIGHT
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        }
        val qrFootnotePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = lightGray
            textSize = 8.8f
            textAlign = Paint.Align.RIGHT
        }
        // Baselines step by 16 points, from 456 to 504, alongside the box's 434..522 height.
        canvas.drawText("AUTENTICIDADE OFICIAL", 682f, 456f, qrCaptionPaint)
        canvas.drawText("Código: ${cert.authCode}", 682f, 472f, qrSubCaptionPaint)
        canvas.drawText("Verificação via QR Code AEC", 682f, 488f, qrFootnotePaint)
        canvas.drawText("aec.example  •  @aec.exemplo", 682f, 504f, qrFootnotePaint)
    }

    /** Decorative L-shaped navy corners framing the inner border. */
    private fun drawCornerOrnaments(canvas: Canvas) {
        // A 2-point stroke; each corner gets two 18-point lines that meet at a point 42 points in
        // from both page edges.
        val gold = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#0B2545")
            style = Paint.Style.STROKE
            strokeWidth = 2f
        }
        val len = 18f
        // 42 puts each corner point 6 points inside the hairline frame at 36.
        val o = 42f // offset from page edge
        // top-left
        canvas.drawLine(o, o + len, o, o, gold); canvas.drawLine(o, o, o + len, o, gold)
        // top-right
        canvas.drawLine(PAGE_WIDTH - o - len, o, PAGE_WIDTH - o, o, gold)
        canvas.drawLine(PAGE_WIDTH - o, o, PAGE_WIDTH - o, o + len, gold)
        // bottom-left
        canvas.drawLine(o, PAGE_HEIGHT - o - len, o, PAGE_HEIGHT - o, gold)
        canvas.drawLine(o, PAGE_HEIGHT - o, o + len, PAGE_HEIGHT - o, gold)
        // bottom-right
        canvas.drawLine(PAGE_WIDTH - o - len, PAGE_HEIGHT - o, PAGE_WIDTH - o, PAGE_HEIGHT - o, gold)
        canvas.drawLine(PAGE_WIDTH - o, PAGE_HEIGHT - o - len, PAGE_WIDTH - o, PAGE_HEIGHT - o, gold)
    }

    /** Institutional seal drawn with concentric rings, gold accents and a 1-hour label. */
    internal fun drawInstitutionalSeal(canvas: Canvas, cx: Float, cy: Float) {
        val navy = Color.parseColor("#0B2545")
        val gold = Color.parseColor("#D4AF37")
        val goldDark = Color.parseColor("#A6831B")
        val cream = Color.parseColor("#F5EFE0")

        val outer = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = gold; style = Paint.Style.STROKE; strokeWidth = 2f
        }
        val innerFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = cream }
        val innerRing = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = navy; style = Paint.Style.STROKE; strokeWidth = 1f
        }
        // The cream fill and gold outline share radius 42, and the fill goes first so the outline
        // stays on top; the navy ring sits 6 points further in.
        canvas.drawCircle(cx, cy, 42f, innerFill)
        canvas.drawCircle(cx, cy, 42f, outer)
        canvas.drawCircle(cx, cy, 36f, innerRing)

        val topPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = goldDark; textSize = 7.5f; textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        }
        val centerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = navy; textSize = 11f; textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
        }
        val subPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#334155"); textSize = 7f; textAlign = Paint.Align.CENTER
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        }
        // Baselines at cy−12, cy+3, cy+16 and cy+26 keep all four labels inside the 36-point ring.
        // Centering is horizontal only, so the vertical placement depends on these offsets.
        canvas.drawText("SELO OFICIAL", cx, cy - 12f, topPaint)
        canvas.drawText("AEC", cx, cy + 3f, centerPaint)
        canvas.drawText("CAPELANIA", cx, cy + 16f, subPaint)
        // Carga horária label.
        canvas.drawText("1 hora", cx, cy + 26f, topPaint)
    }
}
