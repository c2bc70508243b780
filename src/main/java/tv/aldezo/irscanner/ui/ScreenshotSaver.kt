/*
 * Captures a view's current drawing as a bitmap and saves it as a PNG under Pictures/LumaTrace
 * through MediaStore, returning the new content Uri or null. The entry is inserted as pending,
 * written, then published by clearing the flag, and is deleted if writing throws.
 */
package tv.aldezo.irscanner.ui

import android.content.Context
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

object ScreenshotSaver {
    fun saveViewToGallery(context: Context, view: View): Uri? {
        // A view that has not been laid out has zero size, which createBitmap cannot accept.
        if (view.width <= 0 || view.height <= 0) return null

        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).also { canvas ->
            view.draw(canvas)
        }

        val filename = "lumatrace-${LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))}.png"
        // The entry stays hidden from other apps until the image data is written.
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/LumaTrace")
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }

        val resolver = context.contentResolver
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return null

        try {
            resolver.openOutputStream(uri)?.use { output ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
            }
            // Clearing first means the update changes only IS_PENDING.
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
        } catch (error: Throwable) {
            // Removes the pending entry so a half-written image does not stay in storage.
            resolver.delete(uri, null, null)
            return null
        } finally {
            bitmap.recycle()
        }

        return uri
    }
}
