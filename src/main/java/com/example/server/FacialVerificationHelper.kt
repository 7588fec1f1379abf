/*
 * Verifies a live camera capture against an enrolled reference photo using only pixel statistics,
 * with an optional second capture used as a liveness check. decodeBase64Image turns client text
 * into image bytes. compareFacialImages decodes those bytes into bitmaps and rejects captures that
 * are unreadable, too small, byte-identical, motionless or moving too much. Otherwise it runs each
 * bitmap through buildCandidateFaceBoxes and extractGrayPatch to get masked 32x32 grey patches,
 * builds HOG and 8x8 block-mean vectors, and combines them with a weighted correlation over small
 * shifts and mirrored copies. The best combined score and its parts go into a
 * FacialComparisonResult with a result code and a Portuguese user message.
 */
package com.example.server

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Base64
import java.security.MessageDigest
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Reconhecimento facial no servidor (foto de cadastro vs capturas ao vivo).
 * Compara por NCC ponderada, histograma de gradientes (HOG) e médias por blocos, com prova de vida entre duas capturas.
 */
object FacialVerificationHelper {
    /**
     * Grey-level data for one square patch, all arrays row-major with outSize*outSize entries. lum
     * holds raw luminance (0..255). norm and localNorm are z-scored inside the elliptical mask and
     * stay zero outside it. mean and std cover every pixel, while edgeMean covers only masked
     * interior pixels.
     */
    private data class GrayPatch(
        val lum: DoubleArray,
        val norm: DoubleArray,
        val localNorm: DoubleArray,
        val mask: BooleanArray,
        val mean: Double,
        val std: Double,
        val edgeMean: Double,
    )

    /**
     * Descriptors for one reference crop, computed once before the live loop so each live
     * candidate compares against cached vectors instead of re-extracting the reference.
     */
    private data class RefFeatures(
        val norm: DoubleArray,
        val mask: BooleanArray,
        val hog: DoubleArray,
        val blk: DoubleArray,
    )

    /**
     * Accepts either bare Base64 or a data URL; for "data:image/png;base64,AAAA" everything after
     * the first comma is kept. Whitespace is stripped before decoding. Every rejection returns
     * null rather than throwing.
     */
    fun decodeBase64Image(rawInput: String): ByteArray? {
        val trimmed = rawInput.trim()
        if (trimmed.isEmpty()) return null
        val b64 = if (trimmed.startsWith("data:image/", ignoreCase = true)) {
            val comma = trimmed.indexOf(',')
            if (comma < 0) return null
            trimmed.substring(comma + 1).replace(Regex("\\s+"), "")
        } else {
            trimmed.replace(Regex("\\s+"), "")
        }
        /**
         * The 5,600,000-character cap matches the 4,200,000-byte decoded cap below, since Base64
         * yields 3 bytes per 4 characters (5.6M × 3/4 = 4.2M); checking it first avoids decoding
         * oversized input.
         */
        if (b64.isEmpty() || b64.length > 5_600_000) return null
        /**
         * Base64.decode throws IllegalArgumentException on malformed text; runCatching turns that
         * into null.
         */
        val bytes = runCatching { Base64.decode(b64, Base64.DEFAULT) }.getOrNull() ?: return null
        if (bytes.size < 64 || bytes.size > 4_200_000) return null
        /**
         * Only the leading signature bytes are compared, so a matching header does not guarantee
         * the rest decodes; compareFacialImages still handles a null bitmap.
         */
        val isJpeg = bytes.size >= 3 &&
            (bytes[0].toInt() and 0xFF) == 0xFF &&
            (bytes[1].toInt() and 0xFF) == 0xD8 &&
            (bytes[2].toInt() and 0xFF) == 0xFF
        val isPng = bytes.size >= 8 &&
            (bytes[0].toInt() and 0xFF) == 0x89 &&
            bytes[1].toInt() == 0x50 &&
            bytes[2].toInt() == 0x4E &&
            bytes[3].toInt() == 0x47
        val isWebp = bytes.size >= 12 &&
            bytes[0].toInt() == 0x52 &&
            bytes[1].toInt() == 0x49 &&
            bytes[2].toInt() == 0x46 &&
            bytes[3].toInt() == 0x46
        if (!isJpeg && !isPng && !isWebp) return null
        return bytes
    }

    /**
     * Each early return carries faceDetected = false and zero scores, so callers can tell those
     * outcomes apart only by resultCode. A null or empty live2Raw skips the liveness stage
     * entirely; livenessMadDiff then stays 0.0 and only live1 is scored.
     */
    fun compareFacialImages(refRaw: ByteArray, live1Raw: ByteArray, live2Raw: ByteArray?): FacialComparisonResult {
        val refBmp = BitmapFactory.decodeByteArray(refRaw, 0, refRaw.size)
            ?: return FacialComparisonResult(
                faceDetected = false,
                isMatch = false,
                similarity = 0.0,
                structuralSimilarity = 0.0,
                histogramCorrelation = 0.0,
                livenessMadDiff = 0.0,
                resultCode = "REF_PHOTO_INVALID",
                userMessage = "A fotografia cadastrada do aluno está ilegível. Entre em contato com o professor responsável.",
            )
        // The reference bitmap is already decoded here but the try/finally below has not started
        // yet, so it must be recycled by hand on this path.
        val live1Bmp = BitmapFactory.decodeByteArray(live1Raw, 0, live1Raw.size)
            ?: run {
                refBmp.recycle()
                return FacialComparisonResult(
                    faceDetected = false,
                    isMatch = false,
                    similarity = 0.0,
                    structuralSimilarity = 0.0,
                    histogramCorrelation = 0.0,
                    livenessMadDiff = 0.0,
                    resultCode = "LIVE_IMAGE_INVALID",
                    userMessage = "Não foi possível ler a imagem capturada pela câmera. Tente novamente.",
                )
            }

        // Declared before try so the finally block can recycle it whichever return is taken; it
        // stays null when there is no second frame or its decoding fails.
        var live2Bmp: Bitmap? = null
        try {
            // The reference needs at least 48 px per side and the first live frame 80 px; the
            // second live frame has no size check of its own.
            if (refBmp.width < 48 || refBmp.height < 48 || live1Bmp.width < 80 || live1Bmp.height < 80) {
                return FacialComparisonResult(
                    faceDetected = false,
                    isMatch = false,
                    similarity = 0.0,
                    structuralSimilarity = 0.0,
                    histogramCorrelation = 0.0,
                    livenessMadDiff = 0.0,
                    resultCode = "LOW_RESOLUTION",
                    userMessage = "Resolução insuficiente para reconhecimento facial. Aproxime-se da câmera com boa iluminação.",
                )
            }

            var livenessMad = 0.0
            if (live2Raw != null && live2Raw.isNotEmpty()) {
                // Byte-identical frames are rejected by hash before any decoding;
                // MessageDigest.isEqual compares the two 32-byte digests. Frames differing by even
                // one byte pass here and are judged by pixel motion below.
                val replay = MessageDigest.isEqual(sha256(live1Raw), sha256(live2Raw))
                if (replay) {
                    return FacialComparisonResult(
                        faceDetected = false,
                        isMatch = false,
                        similarity = 0.0,
                        structuralSimilarity = 0.0,
                        histogramCorrelation = 0.0,
                        livenessMadDiff = 0.0,
                        resultCode = "STATIC_REPLAY",
                        userMessage = "Prova de vida não confirmada: captura estática detectada. Posicione-se ao vivo diante da câmera e tente novamente.",
                    )
                }

                live2Bmp = BitmapFactory.decodeByteArray(live2Raw, 0, live2Raw.size)
                    ?: return FacialComparisonResult(
                        faceDetected = false,
                        isMatch = false,
                        similarity = 0.0,
                        structuralSimilarity = 0.0,
                        histogramCorrelation = 0.0,
                        livenessMadDiff = 0.0,
                        resultCode = "LIVE_FRAME2_INVALID",
                        userMessage = "Falha na segunda captura da prova de vida. Tente novamente.",
                    )

                // The liveness region is a fixed central box, not a detected face: for a 640x480
                // frame it is x=128, y=58, w=384, h=346, which stays inside the frame.
                val roi1 = CropBox(
                    x = (live1Bmp.width * 0.20).roundToInt(),
                    y = (live1Bmp.height * 0.12).roundToInt(),
                    w = max(32, (live1Bmp.width * 0.60).roundToInt()),
                    h = max(32, (live1Bmp.height * 0.72).roundToInt()),
                )
                val roi2 = CropBox(
                    x = (live2Bmp.width * 0.20).roundToInt(),
                    y = (live2Bmp.height * 0.12).roundToInt(),
                    w = max(32, (live2Bmp.width * 0.60).roundToInt()),
                    h = max(32, (live2Bmp.height * 0.72).roundToInt()),
                )
                val p1 = extractGrayPatch(live1Bmp, roi1, outSize = 40, mirrorX = false)
                val p2 = extractGrayPatch(live2Bmp, roi2, outSize = 40, mirrorX = false)
                // livenessMad is the mean absolute luminance difference over the 1600 pixels of
                // the two 40x40 patches, on a 0..255 scale. Below 0.45 the frames count as the
                // same still image, above 68 as too much movement to compare.
                val n = minOf(p1.lum.size, p2.lum.size)
                var mad = 0.0
                for (i in 0 until n) mad += abs(p1.lum[i] - p2.lum[i])
                livenessMad = if (n > 0) mad / n else 0.0
                val lowMotion = livenessMad < 0.45
                val excessiveMotion = livenessMad > 68.0
                if (lowMotion) {
                    return FacialComparisonResult(
                        faceDetected = false,
                        isMatch = false,
                        similarity = 0.0,
                        structuralSimilarity = 0.0,
                        histogramCorrelation = 0.0,
                        livenessMadDiff = livenessMad,
                        resultCode = "STATIC_PHOTO",
                        userMessage = "Prova de vida não confirmada. Evite fotos estáticas: olhe ao vivo para a câmera, pisque ou mova levemente a cabeça e tente novamente.",
                    )
                }
                if (excessiveMotion) {
                    return FacialComparisonResult(
                        faceDetected = false,
                        isMatch = false,
                        similarity = 0.0,
                        structuralSimilarity = 0.0,
                        histogramCorrelation = 0.0,
                        livenessMadDiff = livenessMad,
                        resultCode = "EXCESSIVE_MOTION",
                        userMessage = "Movimento excessivo durante a verificação facial. Mantenha o rosto centralizado no guia oval e tente novamente.",
                    )
                }
            }

            // The reference is sampled at the same 32 px size as the live patches, because
            // weightedNcc, computeHogDescriptor and computeBlock8x8 index both sides with one
            // size.
            val refSize = 32
            // The reference gets three candidate boxes (adaptive, shrunk and fixed central), while
            // live frames also get a fourth, smaller central box.
            val refBoxes = buildCandidateFaceBoxes(refBmp, includeTightCrop = false)
            val refFeatures = refBoxes.map {
                val p = extractGrayPatch(refBmp, it, refSize, mirrorX = false)
                RefFeatures(
                    norm = p.norm,
                    mask = p.mask,
                    hog = computeHogDescriptor(p.localNorm, p.mask, refSize),
                    blk = computeBlock8x8(p.norm, p.mask, refSize),
                )
            }

            val liveBitmaps = listOfNotNull(live1Bmp, live2Bmp)
            val livePatchCandidates = mutableListOf<GrayPatch>()
            var hasFaceLiveCandidate = false
            // With four boxes per frame and two patches (plain and mirrored) per accepted box,
            // each frame yields up to 8 candidates, so two frames yield up to 16.
            for (bmp in liveBitmaps) {
                val boxes = buildCandidateFaceBoxes(bmp, includeTightCrop = true)
                for (box in boxes) {
                    val normal = extractGrayPatch(bmp, box, refSize, mirrorX = false)
                    // Face gate on raw luminance: the patch must be neither nearly black nor
                    // nearly white (mean 16..244), have some contrast (std ≥ 9) and have some edge
                    // energy inside the mask (edgeMean ≥ 4). The mirrored copy is added without a
                    // check of its own.
                    val face = normal.mean in 16.0..244.0 && normal.std >= 9.0 && normal.edgeMean >= 4.0
                    if (!face) continue
                    hasFaceLiveCandidate = true
                    livePatchCandidates += normal
                    livePatchCandidates += extractGrayPatch(bmp, box, refSize, mirrorX = true)
                }
            }

            // Also taken when no box in any frame passes the face gate.
            if (!hasFaceLiveCandidate || livePatchCandidates.isEmpty()) {
                return FacialComparisonResult(
                    faceDetected = false,
                    isMatch = false,
                    similarity = 0.0,
                    structuralSimilarity = 0.0,
                    histogramCorrelation = 0.0,
                    livenessMadDiff = livenessMad,
                    resultCode = "LOW_QUALITY_FACE",
                    userMessage = "Rosto não detectado com nitidez suficiente. Melhore a iluminação, centralize seu rosto no círculo e tente novamente.",
                )
            }

            // The three best values come from the single winning combination, so bestNcc and
            // bestHog are the parts of the top score, not separate maxima.
            var bestScore = -1.0
            var bestNcc = -1.0
            var bestHog = -1.0

            // Shifts of -2, 0 and 2 pixels on each axis give nine offsets for small framing
            // differences; with three reference boxes that is up to 16 × 9 × 3 = 432 scores.
            val shifts = intArrayOf(-2, 0, 2)
            for (livePatch in livePatchCandidates) {
                for (dy in shifts) {
                    for (dx in shifts) {
                        // Only the live vectors are shifted. The live mask stays unshifted, and
                        // the reference mask drives weightedNcc.
                        val shiftedNorm = shiftNormPatch(livePatch.norm, refSize, dx, dy)
                        val shiftedLocal = shiftNormPatch(livePatch.localNorm, refSize, dx, dy)
                        val candHog = computeHogDescriptor(shiftedLocal, livePatch.mask, refSize)
                        val candBlk = computeBlock8x8(shiftedNorm, livePatch.mask, refSize)
                        for (ref in refFeatures) {
                            val ncc = weightedNcc(ref.norm, shiftedNorm, ref.mask, refSize)
                            val hog = cosineSim(ref.hog, candHog)
                            val blk = cosineSim(ref.blk, candBlk)
                            // Negative similarities are clipped to zero, and the weights add up to
                            // 1, so the score lies in 0..1. Example: hog 0.75, ncc 0.30 and blk
                            // 0.50 give 0.36 + 0.096 + 0.10 = 0.556.
                            val score = (0.48 * max(0.0, hog)) + (0.32 * max(0.0, ncc)) + (0.20 * max(0.0, blk))
                            if (score > bestScore) {
                                bestScore = score
                                bestNcc = ncc
                                bestHog = hog
                            }
                        }
                    }
                }
            }

            // There are two acceptance rules: a balanced one, and one that trades a lower total
            // for a strong HOG match. The example above (score 0.556, hog 0.75, ncc 0.30) fails
            // the first rule on score but passes the second, giving MATCH.
            val livenessMatch =
                (bestScore >= 0.56 && bestHog >= 0.58 && bestNcc >= 0.20) ||
                    (bestHog >= 0.72 && bestScore >= 0.52 && bestNcc >= 0.16)
            val code = if (livenessMatch) "MATCH" else "FACE_MISMATCH"
            val msg = if (livenessMatch) {
                "Reconhecimento facial realizado com sucesso!"
            } else {
                "Não foi possível confirmar sua identidade. Tente novamente ou entre em contato com o professor responsável."
            }
            return FacialComparisonResult(
                faceDetected = true,
                isMatch = livenessMatch,
                similarity = bestScore,
                structuralSimilarity = bestNcc,
                histogramCorrelation = bestHog,
                livenessMadDiff = livenessMad,
                resultCode = code,
                userMessage = msg,
            )
        } finally {
            // Runs on every return inside try, including the liveness and quality rejections, so
            // every path releases these bitmaps.
            refBmp.recycle()
            live1Bmp.recycle()
            live2Bmp?.recycle()
        }
    }

    /**
     * A rectangle in full-bitmap pixels. It may be built larger than the bitmap, because
     * extractGrayPatch clamps it again before cropping.
     */
    private data class CropBox(val x: Int, val y: Int, val w: Int, val h: Int)

    /**
     * Locates skin on a 64x64 thumbnail, scanning only the central window (x 10..52, y 5..51),
     * then maps a box around the skin pixels back to full resolution. The thumbnail ignores aspect
     * ratio, so the box is scaled separately on each axis.
     */
    private fun detectFaceCropBox(bmp: Bitmap): CropBox {
        val sampleSide = 64
        val small = Bitmap.createScaledBitmap(bmp, sampleSide, sampleSide, true)
        val xs = ArrayList<Int>(512)
        val ys = ArrayList<Int>(512)
        val yStart = (sampleSide * 0.08).toInt()
        val yEnd = (sampleSide * 0.82).toInt()
        val xStart = (sampleSide * 0.16).toInt()
        val xEnd = (sampleSide * 0.84).toInt()

        try {
            for (y in yStart until yEnd) {
                for (x in xStart until xEnd) {
                    val c = small.getPixel(x, y)
                    val r = Color.red(c).toDouble()
                    val g = Color.green(c).toDouble()
                    val b = Color.blue(c).toDouble()
                    // Conversão aproximada YCbCr para segmentação de pele.
                    val cb = 128.0 - 0.168736 * r - 0.331264 * g + 0.5 * b
                    // A pixel counts as skin when Cb is in 77..127 and Cr is in 133..173; only its
                    // thumbnail coordinates are kept.
                    val cr = 128.0 + 0.5 * r - 0.418688 * g - 0.081312 * b
                    val isSkin = cb in 77.0..127.0 && cr in 133.0..173.0
                    if (isSkin) {
                        xs.add(x)
                        ys.add(y)
                    }
                }
            }
        } finally {
            // If the scaled copy is the input bitmap itself it is not recycled, because the caller
            // still uses it.
            if (small != bmp) small.recycle()
        }

        // Se houver presença de pele suficiente, usar crop real adaptativo ao enquadramento.
        val roiArea = max(1, (xEnd - xStart) * (yEnd - yStart))
        /**
         * The window holds 43 × 47 = 2021 samples, so the adaptive box is used only when there are
         * 102 to 1717 skin pixels.
         */
        val ratio = xs.size.toDouble() / roiArea.toDouble()
        if (ratio in 0.05..0.85 && xs.size >= 36) {
            // xs and ys are sorted independently, so the bounds are per-axis percentiles (8th–92nd
            // for x, 6th–92nd for y) that drop stray skin pixels instead of taking the extreme
            // ones.
            xs.sort()
            ys.sort()
            val minX = xs[(xs.size * 0.08).toInt()]
            val maxX = xs[min(xs.size - 1, (xs.size * 0.92).toInt())]
            val minY = ys[(ys.size * 0.06).toInt()]
            val maxY = ys[min(ys.size - 1, (ys.size * 0.92).toInt())]
            val width = (maxX - minX + 1)
            val height = (maxY - minY + 1)
            if (width >= 9 && height >= 9) {
                val cx = (minX + maxX) / 2.0
                val cy = (minY + maxY) / 2.0
                // Width and height are widened around the skin centre and clamped to a share of
                // the thumbnail. Example on 640x480: skin x 20..44 and y 10..45 give side 29, h
                // 42.48 and centre (32, 27.5), which map to a full-size box x=175, y=47, w=290,
                // h=319.
                val side = (max(width * 1.16, height * 0.78)).coerceIn(sampleSide * 0.28, sampleSide * 0.78)
                val h = (max(height * 1.18, width * 1.04)).coerceIn(sampleSide * 0.32, sampleSide * 0.82)
                val xFull = ((cx - side / 2.0) / sampleSide * bmp.width).roundToInt().coerceIn(0, bmp.width - 1)
                val yFull = ((cy - h / 2.0) / sampleSide * bmp.height).roundToInt().coerceIn(0, bmp.height - 1)
                val wFull = ((side / sampleSide) * bmp.width).roundToInt().coerceIn(16, bmp.width - xFull)
                val hFull = ((h / sampleSide) * bmp.height).roundToInt().coerceIn(16, bmp.height - yFull)
                val box = CropBox(
                    x = xFull,
                    y = yFull,
                    w = wFull,
                    h = hFull,
                )
                return box
            }
        }

        // Fallback: enquadramento central.
        val cx = (bmp.width * 0.19).roundToInt().coerceIn(0, bmp.width - 1)
        /**
         * Fallback central box, used when skin coverage is out of range or the percentile box is
         * under 9 thumbnail pixels on a side; its size is clamped to the bitmap's right and bottom
         * edges.
         */
        val cy = (bmp.height * 0.10).roundToInt().coerceIn(0, bmp.height - 1)
        val cw = (bmp.width * 0.62).roundToInt().coerceIn(16, bmp.width - cx)
        val ch = (bmp.height * 0.70).roundToInt().coerceIn(16, bmp.height - cy)
        return CropBox(cx, cy, cw, ch)
    }

    /**
     * Returns several crops so matching does not rest on one detection. The second box shrinks the
     * adaptive one by 8% on each side, so (175, 47, 290, 319) becomes (198, 73, 244, 268). The
     * third is a fixed central box. Origins are clamped to leave at least 16 px to the right and
     * below, and sizes never drop under 16.
     */
    private fun buildCandidateFaceBoxes(bmp: Bitmap, includeTightCrop: Boolean): List<CropBox> {
        val adaptive = detectFaceCropBox(bmp)
        val tight = CropBox(
            x = (adaptive.x + (adaptive.w * 0.08).roundToInt()).coerceIn(0, max(0, bmp.width - 16)),
            y = (adaptive.y + (adaptive.h * 0.08).roundToInt()).coerceIn(0, max(0, bmp.height - 16)),
            w = (adaptive.w * 0.84).roundToInt().coerceIn(16, max(16, bmp.width - (adaptive.x + (adaptive.w * 0.08).roundToInt()).coerceIn(0, max(0, bmp.width - 16)))),
            h = (adaptive.h * 0.84).roundToInt().coerceIn(16, max(16, bmp.height - (adaptive.y + (adaptive.h * 0.08).roundToInt()).coerceIn(0, max(0, bmp.height - 16)))),
        )
        val fixed = CropBox(
            x = (bmp.width * 0.18).roundToInt().coerceIn(0, max(0, bmp.width - 16)),
            y = (bmp.height * 0.10).roundToInt().coerceIn(0, max(0, bmp.height - 16)),
            w = (bmp.width * 0.64).roundToInt().coerceIn(16, max(16, bmp.width - (bmp.width * 0.18).roundToInt().coerceIn(0, max(0, bmp.width - 16)))),
            h = (bmp.height * 0.72).roundToInt().coerceIn(16, max(16, bmp.height - (bmp.height * 0.10).roundToInt().coerceIn(0, max(0, bmp.height - 16)))),
        )
        val out = mutableListOf(adaptive, tight, fixed)
        // The fourth, smaller central box is added only for live frames, which gives the live side
        // more framing options than the reference.
        if (includeTightCrop) {
            out += CropBox(
                x = (bmp.width * 0.24).roundToInt().coerceIn(0, max(0, bmp.width - 16)),
                y = (bmp.height * 0.15).roundToInt().coerceIn(0, max(0, bmp.height - 16)),
                w = (bmp.width * 0.52).roundToInt().coerceIn(16, max(16, bmp.width - (bmp.width * 0.24).roundToInt().coerceIn(0, max(0, bmp.width - 16)))),
                h = (bmp.height * 0.58).roundToInt().coerceIn(16, max(16, bmp.height - (bmp.height * 0.15).roundToInt().coerceIn(0, max(0, bmp.height - 16)))),
            )
        }
        return out
    }

    /**
     * Crops the box, resizes it to outSize × outSize and derives the grey statistics; every later
     * comparison uses only this output. mirrorX flips columns when reading, while the mask uses
     * destination coordinates.
     */
    private fun extractGrayPatch(bmp: Bitmap, box: CropBox, outSize: Int, mirrorX: Boolean): GrayPatch {
        val x = box.x.coerceIn(0, bmp.width - 1)
        val y = box.y.coerceIn(0, bmp.height - 1)
        val w = box.w.coerceIn(1, bmp.width - x)
        val h = box.h.coerceIn(1, bmp.height - y)
        // Bitmap.createBitmap and createScaledBitmap may return their source, so the finally block
        // below recycles each bitmap only when it is a new object, never the caller's bitmap.
        val cropped = Bitmap.createBitmap(bmp, x, y, w, h)
        val patch = Bitmap.createScaledBitmap(cropped, outSize, outSize, true)
        val n = outSize * outSize
        val lum = DoubleArray(n)
        val gamma = DoubleArray(n)
        val mask = BooleanArray(n)
        var sum = 0.0
        val center = (outSize - 1) / 2.0
        try {
            for (yy in 0 until outSize) {
                val dy = (yy - center) / max(1.0, center)
                for (xx in 0 until outSize) {
                    val dx = (xx - center) / max(1.0, center)
                    val sx = if (mirrorX) outSize - 1 - xx else xx
                    val c = patch.getPixel(sx, yy)
                    // Luminance uses the BT.601 weights on 0..255 channels.
                    val l = 0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)
                    val i = yy * outSize + xx
                    lum[i] = l
                    // Compressão gamma aproxima melhor percepção facial sob variação de luz.
                    gamma[i] = sqrt(max(0.0, l))
                    // Elliptical mask with a horizontal radius of 0.92 and a vertical radius of
                    // 0.98 of the half-size, which leaves out the corners. For size 32 the centre
                    // is 15.5, so column 0 (dx = -1.0) falls outside on every row.
                    mask[i] = (dx / 0.92) * (dx / 0.92) + (dy / 0.98) * (dy / 0.98) <= 1.0
                    sum += l
                }
            }
        } finally {
            if (patch != cropped && patch != bmp) patch.recycle()
            if (cropped != bmp) cropped.recycle()
        }
        val mean = sum / max(1, n)
        var varSum = 0.0
        for (v in lum) varSum += (v - mean) * (v - mean)
        val std = sqrt(varSum / max(1, n))

        // local is a high-pass image: each gamma value minus the mean of its 5x5 neighbourhood.
        // Coordinates are clamped at the borders, so every pixel averages exactly 25 samples.
        val local = DoubleArray(n)
        for (y in 0 until outSize) {
            for (x in 0 until outSize) {
                var s = 0.0
                var c = 0
                for (ky in -2..2) {
                    val yy = (y + ky).coerceIn(0, outSize - 1)
                    for (kx in -2..2) {
                        val xx = (x + kx).coerceIn(0, outSize - 1)
                        s += gamma[yy * outSize + xx]
                        c++
                    }
                }
                local[y * outSize + x] = gamma[y * outSize + x] - (s / max(1, c))
            }
        }

        var gSum = 0.0
        var lSum = 0.0
        var mCount = 0
        for (i in 0 until n) {
            if (mask[i]) {
                gSum += gamma[i]
                lSum += local[i]
                mCount++
            }
        }
        // Mean and spread are taken over masked pixels only, so pixels outside the ellipse do not
        // shift the normalisation; max(1, …) guards an empty mask.
        val mCountSafe = max(1, mCount)
        val gMean = gSum / mCountSafe
        val lMean = lSum / mCountSafe
        var gVar = 0.0
        var lVar = 0.0
        for (i in 0 until n) {
            if (!mask[i]) continue
            val gd = gamma[i] - gMean
            val ld = local[i] - lMean
            gVar += gd * gd
            lVar += ld * ld
        }
        val gStd = sqrt(gVar / mCountSafe)
        val lStd = sqrt(lVar / mCountSafe)
        // A nearly flat patch (std ≤ 1e-4) gets a zero scale, which yields all-zero normalised
        // values instead of a division by zero.
        val invG = if (gStd > 1e-4) 1.0 / gStd else 0.0
        val invL = if (lStd > 1e-4) 1.0 / lStd else 0.0

        val localNorm = DoubleArray(n)
        val norm = DoubleArray(n)
        // Pixels outside the mask stay 0 in both arrays, so HOG gradients that read past the
        // ellipse see zero there. norm blends 75% global shading with 25% local detail.
        for (i in 0 until n) {
            if (!mask[i]) continue
            val ng = (gamma[i] - gMean) * invG
            val nl = (local[i] - lMean) * invL
            localNorm[i] = nl
            norm[i] = (0.75 * ng) + (0.25 * nl)
        }

        var edgeSum = 0.0
        var edgeCount = 0
        // Edge strength uses central differences on raw luminance and skips the one-pixel border
        // so that every neighbour exists.
        for (y in 1 until outSize - 1) {
            for (x in 1 until outSize - 1) {
                val i = y * outSize + x
                if (!mask[i]) continue
                val gx = lum[y * outSize + (x + 1)] - lum[y * outSize + (x - 1)]
                val gy = lum[(y + 1) * outSize + x] - lum[(y - 1) * outSize + x]
                edgeSum += sqrt((gx * gx) + (gy * gy))
                edgeCount++
            }
        }
        val edgeMean = if (edgeCount > 0) edgeSum / edgeCount else 0.0
        return GrayPatch(
            lum = lum,
            norm = norm,
            localNorm = localNorm,
            mask = mask,
            mean = mean,
            std = std,
            edgeMean = edgeMean,
        )
    }

    /**
     * Splits the patch into a 4x4 grid of cells (8 px each at size 32). In each cell it sums
     * gradient magnitude into 8 direction bins of 45° over the full circle, giving 128 values.
     * Example: gx = 1 and gy = 1 give θ = π/4 and bin floor(0.125 × 8) = 1. Masked-out pixels and
     * gradients under 1e-6 add nothing.
     */
    private fun computeHogDescriptor(norm: DoubleArray, mask: BooleanArray, size: Int): DoubleArray {
        val cells = 4
        val bins = 8
        val cellSize = size / cells
        val hist = DoubleArray(cells * cells * bins)
        for (y in 1 until size - 1) {
            val cy = min(cells - 1, y / cellSize)
            for (x in 1 until size - 1) {
                if (!mask[y * size + x]) continue
                val cx = min(cells - 1, x / cellSize)
                val gx = norm[y * size + (x + 1)] - norm[y * size + (x - 1)]
                val gy = norm[(y + 1) * size + x] - norm[(y - 1) * size + x]
                val mag = sqrt((gx * gx) + (gy * gy))
                if (mag < 1e-6) continue
                var theta = atan2(gy, gx)
                if (theta < 0.0) theta += 2.0 * Math.PI
                // coerceAtMost keeps a θ that lands exactly on 2π in bin 7 instead of an
                // out-of-range bin 8.
                val bin = floor((theta / (2.0 * Math.PI)) * bins).toInt().coerceAtMost(bins - 1)
                val idx = ((cy * cells) + cx) * bins + bin
                hist[idx] += mag
            }
        }

        // L2 normalize
        var norm2 = 0.0
        // After L2 normalisation the histogram has unit length, which cosineSim depends on; an
        // all-zero histogram is left as zeros.
        for (v in hist) norm2 += v * v
        norm2 = sqrt(norm2)
        if (norm2 > 1e-6) {
            for (i in hist.indices) hist[i] /= norm2
        }
        return hist
    }

    /**
     * Averages masked norm values over an 8x8 grid of 4x4-pixel blocks (at size 32), giving 64
     * coarse values; blocks with no masked pixel are 0. The vector is then L2-normalised like the
     * HOG.
     */
    private fun computeBlock8x8(norm: DoubleArray, mask: BooleanArray, size: Int): DoubleArray {
        val b = 8
        val step = size / b
        val vec = DoubleArray(b * b)
        var k = 0
        var n2 = 0.0
        for (by in 0 until b) {
            for (bx in 0 until b) {
                var s = 0.0
                var c = 0
                for (y in by * step until (by + 1) * step) {
                    for (x in bx * step until (bx + 1) * step) {
                        val i = y * size + x
                        if (mask[i]) {
                            s += norm[i]
                            c++
                        }
                    }
                }
                val m = if (c > 0) s / c else 0.0
                vec[k] = m
                n2 += m * m
                k++
            }
        }
        n2 = sqrt(n2)
        if (n2 > 1e-6) {
            for (i in vec.indices) vec[i] /= n2
        }
        return vec
    }

    /**
     * Reads each output pixel from (x + dx, y + dy) with edge replication, so dx = 2 moves content
     * two pixels left and repeats the last column. With no shift the input array itself is
     * returned, so callers must not modify the result.
     */
    private fun shiftNormPatch(norm: DoubleArray, size: Int, dx: Int, dy: Int): DoubleArray {
        if (dx == 0 && dy == 0) return norm
        val out = DoubleArray(size * size)
        for (y in 0 until size) {
            val sy = (y + dy).coerceIn(0, size - 1)
            for (x in 0 until size) {
                val sx = (x + dx).coerceIn(0, size - 1)
                out[y * size + x] = norm[sy * size + sx]
            }
        }
        return out
    }

    /**
     * Correlates two already z-scored patches, weighting each pixel by exp(-0.65 r²), where r is
     * its distance from the centre in half-size units. The weight is 1 at the centre and about
     * 0.52 at r = 1, and only pixels in mask count. The result lies in -1..1, and is 0 when either
     * side carries no weighted signal.
     */
    private fun weightedNcc(a: DoubleArray, b: DoubleArray, mask: BooleanArray, size: Int): Double {
        var dot = 0.0
        var na = 0.0
        var nb = 0.0
        val center = (size - 1) / 2.0
        for (y in 0 until size) {
            val dy = (y - center) / max(1.0, center)
            for (x in 0 until size) {
                val i = y * size + x
                if (!mask[i]) continue
                val dx = (x - center) / max(1.0, center)
                val rr = dx * dx + dy * dy
                val w = exp(-0.65 * rr)
                val va = a[i]
                val vb = b[i]
                dot += w * va * vb
                na += w * va * va
                nb += w * vb * vb
            }
        }
        val denom = sqrt(na * nb)
        return if (denom > 1e-6) dot / denom else 0.0
    }

    /**
     * Computes a plain dot product over the shorter length. It equals cosine similarity only
     * because both inputs arrive L2-normalised from computeHogDescriptor or computeBlock8x8.
     */
    private fun cosineSim(a: DoubleArray, b: DoubleArray): Double {
        val n = min(a.size, b.size)
        var dot = 0.0
        for (i in 0 until n) dot += a[i] * b[i]
        return dot
    }

    private fun sha256(bytes: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(bytes)
}
