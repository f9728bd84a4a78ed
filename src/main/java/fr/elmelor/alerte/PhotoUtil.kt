/*
 * Turns an image URI into JPEG bytes for upload. It reads the EXIF orientation, decodes a
 * power-of-two subsample, then scales and rotates with a single Matrix before compressing. The URI
 * is opened three times, once per pass, so the source must be readable more than once.
 */
package fr.elmelor.alerte

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.content.Context
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream

/** Préparation des photos avant upload : redressement selon l'orientation
 *  EXIF puis recompression JPEG, ce qui efface aussi les métadonnées GPS. */
object PhotoUtil {

    private const val MAX_SIDE = 1600

    /** Octets JPEG prêts à envoyer, ou null si la lecture a échoué. */
    fun prepare(context: Context, uri: Uri): ByteArray? {
        val resolver = context.contentResolver
        // Missing or unreadable EXIF falls back to normal orientation instead of failing.
        val orientation = runCatching {
            resolver.openInputStream(uri)?.use {
                ExifInterface(it).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            }
        }.getOrNull() ?: ExifInterface.ORIENTATION_NORMAL

        // Décodage économe : sous-échantillonnage avant le vrai décodage.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        // Non-positive bounds mean the stream could not be decoded as an image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // Halves the resolution until the longest side is at most twice MAX_SIDE. For example,
        // with 6000 px: 6000 > 3200, then 3000 ≤ 3200, so sample ends at 2.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > MAX_SIDE * 2) sample *= 2

        val decoded = resolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply {
                inSampleSize = sample
            })
        } ?: return null

        // Only downscales. With a 3000 px side the scale is 1600/3000 ≈ 0.53, while smaller images
        // get a scale of 1 or more and keep their size.
        val scale = MAX_SIDE.toFloat() / maxOf(decoded.width, decoded.height)
        val matrix = Matrix()
        if (scale < 1f) matrix.postScale(scale, scale)
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
        }
        val final = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        return ByteArrayOutputStream().also {
            final.compress(Bitmap.CompressFormat.JPEG, 85, it)
        }.toByteArray()
    }
}
