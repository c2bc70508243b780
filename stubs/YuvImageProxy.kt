// Stand-in for a camera device: these machines have none, so no frame ever reaches an
// ImageAnalysis.Analyzer. This is one YUV_420_888 frame as CameraX hands it to an analyzer, built
// from the pixel values the caller gives. Tests only; the app's own code path stays CameraX.
package tv.aldezo.irscanner.stubs

import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import java.nio.ByteBuffer

/**
 * A full-size Y plane (rows padded past the width, as camera buffers often are) and half-size U
 * and V planes; luma and chroma give each pixel's value (chroma per 2x2 block, U then V).
 */
class YuvImageProxy(
    private val width: Int,
    private val height: Int,
    private val rotation: Int = 0,
    luma: (x: Int, y: Int) -> Int,
    chroma: (x: Int, y: Int) -> Pair<Int, Int> = { _, _ -> 128 to 128 },
) : ImageProxy {
    var closed = false
        private set

    private val planes = arrayOf(
        Plane(width, height, width + ROW_PADDING) { x, y -> luma(x, y) },
        Plane(width / 2, height / 2, width / 2) { x, y -> chroma(x * 2, y * 2).first },
        Plane(width / 2, height / 2, width / 2) { x, y -> chroma(x * 2, y * 2).second },
    )

    // Only records the call; closing a CameraX frame returns its buffer to the camera so the next
    // frame can arrive.
    override fun close() {
        closed = true
    }

    override fun getWidth(): Int = width

    override fun getHeight(): Int = height

    override fun getFormat(): Int = ImageFormat.YUV_420_888

    override fun getPlanes(): Array<ImageProxy.PlaneProxy> = arrayOf(*planes)

    override fun getImageInfo(): ImageInfo = object : ImageInfo {
        override fun getRotationDegrees(): Int = rotation
        // Always 0, where a CameraX frame carries its capture timestamp.
        override fun getTimestamp(): Long = 0L
        override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
        override fun populateExifData(exifBuilder: ExifData.Builder) {
            exifBuilder.setOrientationDegrees(rotation)
        }
    }

    override fun getCropRect(): Rect = Rect(0, 0, width, height)

    // Throws, where CameraX's own image proxies store the new crop rect.
    override fun setCropRect(rect: Rect?) = throw UnsupportedOperationException("the frame is never cropped here")

    override fun getImage(): Image? = null

    private class Plane(
        width: Int,
        height: Int,
        private val rowStride: Int,
        value: (x: Int, y: Int) -> Int,
    ) : ImageProxy.PlaneProxy {
        private val bytes = ByteBuffer.allocate(rowStride * height).apply {
            for (y in 0 until height) {
                for (x in 0 until width) put(y * rowStride + x, value(x, y).coerceIn(0, 255).toByte())
            }
        }

        override fun getRowStride(): Int = rowStride

        override fun getPixelStride(): Int = 1

        override fun getBuffer(): ByteBuffer = bytes
    }

    private companion object {
        const val ROW_PADDING = 16
    }
}
