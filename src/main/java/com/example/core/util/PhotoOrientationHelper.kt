/*
 * Keeps student photos upright. Cameras and galleries often store a picture sideways and record
 * the turn only in the EXIF orientation tag, which BitmapFactory and the PDF canvas ignore. Photos
 * are decoded, turned (and mirrored) as that tag says and saved as plain JPEG files under
 * files/photos, a folder the FileProvider shares. Unreadable images give an empty path or null.
 */
package com.example.core.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.File

object PhotoOrientationHelper {

    /** Copies a picked image into files/photos, upright, and returns the new path ("" if unreadable). */
    fun saveNormalizedFromUri(context: Context, uri: Uri): String {
        val resolver = context.contentResolver
        val exif = runCatching { resolver.openInputStream(uri)?.use { ExifInterface(it) } }.getOrNull()
        val bitmap = runCatching { resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } }.getOrNull()
            ?: return ""
        return persist(context, upright(bitmap, exif))
    }

    /** Saves an upright copy of a camera file into files/photos; the raw path when it cannot be decoded. */
    fun normalizeAndPersistFile(context: Context, path: String): String {
        val bitmap = loadNormalizedBitmap(path) ?: return path
        return persist(context, bitmap)
    }

    fun isValidLocalImageFile(path: String?): Boolean {
        if (path.isNullOrBlank() || !File(path).isFile) return false
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        return bounds.outWidth > 0 && bounds.outHeight > 0
    }

    fun loadNormalizedBitmap(path: String): Bitmap? {
        val bitmap = BitmapFactory.decodeFile(path) ?: return null
        return upright(bitmap, runCatching { ExifInterface(path) }.getOrNull())
    }

    /** The centred part of a width × height image that has the target's aspect ratio. */
    fun centerCropSrcRect(width: Int, height: Int, target: RectF): Rect {
        val targetRatio = target.width() / target.height()
        return if (width.toFloat() / height > targetRatio) {
            val cropWidth = (height * targetRatio).toInt()
            Rect((width - cropWidth) / 2, 0, (width + cropWidth) / 2, height)
        } else {
            val cropHeight = (width / targetRatio).toInt()
            Rect(0, (height - cropHeight) / 2, width, (height + cropHeight) / 2)
        }
    }

    private fun upright(bitmap: Bitmap, exif: ExifInterface?): Bitmap {
        if (exif == null || (exif.rotationDegrees == 0 && !exif.isFlipped)) return bitmap
        val matrix = Matrix().apply {
            setRotate(exif.rotationDegrees.toFloat())
            if (exif.isFlipped) postScale(-1f, 1f)
        }
        val turned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        if (turned !== bitmap) bitmap.recycle()
        return turned
    }

    private fun persist(context: Context, bitmap: Bitmap): String {
        val dir = File(context.filesDir, "photos").apply { mkdirs() }
        val file = File(dir, "photo_${System.currentTimeMillis()}.jpg")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 92, it) }
        bitmap.recycle()
        return file.absolutePath
    }
}
