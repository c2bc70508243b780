/*
 * Finds small, bright spots in camera frames that stand out from their surroundings and have a
 * white, blue or purple tint, and reports them together with scene-brightness and motion flags.
 * Each frame is sampled on a coarse grid from its Y, U and V planes. Cells that pass the luma,
 * contrast and color thresholds are flood-filled into blobs, which are filtered by size, scored
 * and mapped to display coordinates. Scores are then raised for spots that recur in recent frames.
 * A luma signature kept from the previous frame sets the hold-steady flag, so frames must reach
 * one instance one at a time.
 */
package tv.aldezo.irscanner.detection

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import java.nio.ByteBuffer
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Per-blob result before tracking: the center as fractions of display width and height, the blob's
 * cell count, and its score in 0..1.
 */
private data class NormalizedBlob(
    val x: Float,
    val y: Float,
    val size: Int,
    val score: Float,
)

/**
 * onResult is called synchronously once per frame with that frame's analysis, before the image is
 * closed.
 */
class IrFrameAnalyzer(
    private val sensitivity: Sensitivity,
    private val lensFacing: Int,
    private val onResult: (ScanAnalysis) -> Unit,
) : ImageAnalysis.Analyzer {

    /**
     * Coarse luma sample of the last frame, replaced on every call; null until the first frame is
     * seen.
     */
    private var previousMotionSignature: IntArray? = null
    /**
     * Boosted detection lists from up to the last five frames, oldest first.
     */
    private val recentDetections = ArrayDeque<List<IrDetection>>()

    override fun analyze(image: ImageProxy) {
        try {
            onResult(analyzeFrame(image))
        } finally {
            // Closing in finally returns the buffer to CameraX even if analysis or onResult
            // throws; otherwise no further frames would be delivered.
            image.close()
        }
    }

    private fun analyzeFrame(image: ImageProxy): ScanAnalysis {
        val thresholds = sensitivity.thresholds
        val width = image.width
        val height = image.height
        // The grid stays near 180 cells on the long side: 1280x720 gives step 7 and a 182x102
        // grid, while 640x480 gives step 3 and a 213x160 grid.
        val step = max(2, max(width, height) / 180)
        val gridWidth = max(1, width / step)
        val gridHeight = max(1, height / step)
        val yPlane = image.planes[0]
        val uPlane = image.planes[1]
        val vPlane = image.planes[2]
        var lumaSum = 0L
        var brightishPixels = 0
        val candidate = BooleanArray(gridWidth * gridHeight)
        val lumaGrid = IntArray(gridWidth * gridHeight)
        val contrastGrid = IntArray(gridWidth * gridHeight)
        val colorGrid = FloatArray(gridWidth * gridHeight)

        for (gy in 0 until gridHeight) {
            for (gx in 0 until gridWidth) {
                // Samples the center pixel of each grid cell, clamped so it stays inside the
                // image.
                val x = (gx * step + step / 2).coerceIn(0, width - 1)
                val y = (gy * step + step / 2).coerceIn(0, height - 1)
                val index = gy * gridWidth + gx
                val luma = yAt(yPlane, x, y)
                val localAverage = neighborhoodAverage(yPlane, x, y, width, height, step)
                // Negative when the cell is darker than its ring of neighbors, so such cells never
                // pass minLocalContrast.
                val contrast = luma - localAverage
                val colorScore = colorScoreAt(uPlane, vPlane, x, y)

                lumaGrid[index] = luma
                contrastGrid[index] = contrast
                colorGrid[index] = colorScore
                lumaSum += luma
                // The fixed 190 cutoff for bright cells is shared with countNearbyBrightCells.
                if (luma > 190) brightishPixels += 1

                candidate[index] =
                    luma >= thresholds.minLuma &&
                        contrast >= thresholds.minLocalContrast &&
                        colorScore >= thresholds.minColorScore
            }
        }

        val averageLuma = lumaSum.toFloat() / max(1, gridWidth * gridHeight)
        val tooBright =
            averageLuma > thresholds.tooBrightAverageLuma ||
                brightishPixels.toFloat() / max(1, gridWidth * gridHeight) > thresholds.tooBrightPixelFraction
        val holdSteady = motionIsHigh(lumaGrid, gridWidth, gridHeight)
        val detections = collectBlobs(
            candidate = candidate,
            lumaGrid = lumaGrid,
            contrastGrid = contrastGrid,
            colorGrid = colorGrid,
            gridWidth = gridWidth,
            gridHeight = gridHeight,
            imageWidth = width,
            imageHeight = height,
            step = step,
            rotationDegrees = image.imageInfo.rotationDegrees,
            thresholds = thresholds,
        )
        // The boost is applied before the cut to 12, so spots that recur across frames are favored
        // to stay in the result.
        val trackedDetections = scoreWithRecentDetections(detections)
            .sortedByDescending { it.score }
            .take(12)
        // The boosted list is stored, so later frames compare against display-space positions that
        // have already been tracked.
        recentDetections.addLast(trackedDetections)
        while (recentDetections.size > 5) {
            recentDetections.removeFirst()
        }

        return ScanAnalysis(
            detections = trackedDetections,
            tooBright = tooBright,
            holdSteady = holdSteady,
            averageLuma = averageLuma,
            timestampMillis = System.currentTimeMillis(),
        )
    }

    private fun collectBlobs(
        candidate: BooleanArray,
        lumaGrid: IntArray,
        contrastGrid: IntArray,
        colorGrid: FloatArray,
        gridWidth: Int,
        gridHeight: Int,
        imageWidth: Int,
        imageHeight: Int,
        step: Int,
        rotationDegrees: Int,
        thresholds: DetectionThresholds,
    ): List<IrDetection> {
        val visited = BooleanArray(candidate.size)
        val detections = mutableListOf<IrDetection>()
        val queue = ArrayDeque<Int>()

        // Flood fill over 8-connected candidate cells to group them into blobs.
        for (start in candidate.indices) {
            // Each unvisited candidate cell starts a new blob; cells already reached from an
            // earlier start are skipped.
            if (!candidate[start] || visited[start]) continue
            queue.clear()
            queue.add(start)
            visited[start] = true
            val cells = mutableListOf<Int>()

            while (queue.isNotEmpty()) {
                val current = queue.removeFirst()
                cells.add(current)
                val cx = current % gridWidth
                val cy = current / gridWidth

                for (oy in -1..1) {
                    for (ox in -1..1) {
                        if (ox == 0 && oy == 0) continue
                        val nx = cx + ox
                        val ny = cy + oy
                        if (nx !in 0 until gridWidth || ny !in 0 until gridHeight) continue
                        val neighbor = ny * gridWidth + nx
                        if (visited[neighbor] || !candidate[neighbor]) continue
                        // Cells are marked visited when they are queued, not when they are
                        // dequeued, so no cell enters the queue twice.
                        visited[neighbor] = true
                        queue.add(neighbor)
                    }
                }
            }

            val detection = scoreBlob(
                cells = cells,
                lumaGrid = lumaGrid,
                contrastGrid = contrastGrid,
                colorGrid = colorGrid,
                gridWidth = gridWidth,
                gridHeight = gridHeight,
                imageWidth = imageWidth,
                imageHeight = imageHeight,
                step = step,
                rotationDegrees = rotationDegrees,
                thresholds = thresholds,
            )
            if (detection != null) {
                detections.add(detection)
            }
        }

        return detections
    }

    private fun scoreBlob(
        cells: List<Int>,
        lumaGrid: IntArray,
        contrastGrid: IntArray,
        colorGrid: FloatArray,
        gridWidth: Int,
        gridHeight: Int,
        imageWidth: Int,
        imageHeight: Int,
        step: Int,
        rotationDegrees: Int,
        thresholds: DetectionThresholds,
    ): IrDetection? {
        // Oversized groups are dropped whole, not split.
        if (cells.isEmpty() || cells.size > thresholds.maxBlobCells) return null

        val normalized = normalizeBlob(
            cells = cells,
            lumaGrid = lumaGrid,
            contrastGrid = contrastGrid,
            colorGrid = colorGrid,
            gridWidth = gridWidth,
            gridHeight = gridHeight,
            imageWidth = imageWidth,
            imageHeight = imageHeight,
            step = step,
            rotationDegrees = rotationDegrees,
            thresholds = thresholds,
        ) ?: return null

        return IrDetection(
            x = normalized.x,
            y = normalized.y,
            radius = (0.028f + normalized.size * 0.0035f).coerceIn(0.026f, 0.06f),
            confidence = confidenceFromScore(normalized.score),
            score = normalized.score,
        )
    }

    private fun normalizeBlob(
        cells: List<Int>,
        lumaGrid: IntArray,
        contrastGrid: IntArray,
        colorGrid: FloatArray,
        gridWidth: Int,
        gridHeight: Int,
        imageWidth: Int,
        imageHeight: Int,
        step: Int,
        rotationDegrees: Int,
        thresholds: DetectionThresholds,
    ): NormalizedBlob? {
        var minX = Int.MAX_VALUE
        var minY = Int.MAX_VALUE
        var maxX = Int.MIN_VALUE
        var maxY = Int.MIN_VALUE
        var lumaSum = 0f
        var contrastSum = 0f
        var colorSum = 0f

        for (index in cells) {
            val x = index % gridWidth
            val y = index / gridWidth
            minX = min(minX, x)
            minY = min(minY, y)
            maxX = max(maxX, x)
            maxY = max(maxY, y)
            lumaSum += lumaGrid[index]
            contrastSum += contrastGrid[index]
            colorSum += colorGrid[index]
        }

        val boxWidth = maxX - minX + 1
        val boxHeight = maxY - minY + 1
        // Rejects blobs whose bounding box is too wide or tall, even when the cell count is within
        // limits, such as long thin streaks.
        if (boxWidth > thresholds.maxBlobDiameterCells || boxHeight > thresholds.maxBlobDiameterCells) return null

        // Blobs surrounded by many bright cells are likely part of a larger light source.
        if (countNearbyBrightCells(lumaGrid, gridWidth, gridHeight, cells) > thresholds.maxNearbyBrightCells) return null

        // These averages take brightness, contrast and color over the whole blob, not just its
        // peak cell.
        val brightness = lumaSum / cells.size
        val contrast = contrastSum / cells.size
        val colorScore = colorSum / cells.size
        // Smaller blobs score higher: with a maxBlobCells of 40, a 10-cell blob gets 0.75. Blobs
        // near the limit are floored at 0.15.
        val geometryScore = (1f - cells.size.toFloat() / thresholds.maxBlobCells).coerceIn(0.15f, 1f)
        // A 2x4 box scores 0.5; a square box scores 1.
        val aspectScore = (min(boxWidth, boxHeight).toFloat() / max(boxWidth, boxHeight)).coerceIn(0.2f, 1f)
        // Converts the mean grid column back to a pixel center, then to a fraction of the sensor
        // width, before rotation.
        val centerX = (cells.map { it % gridWidth }.average().toFloat() * step + step / 2f) / imageWidth
        val centerY = (cells.map { it / gridWidth }.average().toFloat() * step + step / 2f) / imageHeight
        val (displayX, displayY) = transformToDisplay(centerX, centerY, rotationDegrees)
        // The weights sum to 1. Brightness counts only the part above minLuma, and contrast
        // saturates at 100 luma levels.
        val score =
            (((brightness - thresholds.minLuma) / (255f - thresholds.minLuma)).coerceIn(0f, 1f) * 0.34f +
                (contrast / 100f).coerceIn(0f, 1f) * 0.30f +
                colorScore.coerceIn(0f, 1f) * 0.18f +
                geometryScore * 0.12f +
                aspectScore * 0.06f).coerceIn(0f, 1f)

        return NormalizedBlob(
            x = displayX,
            y = displayY,
            size = cells.size,
            score = score,
        )
    }

    private fun confidenceFromScore(score: Float): DetectionConfidence =
        when {
            // These cutoffs also apply to boosted scores, so tracking can move a detection into a
            // higher confidence band.
            score >= 0.78f -> DetectionConfidence.High
            score >= 0.55f -> DetectionConfidence.Medium
            else -> DetectionConfidence.Low
        }

    private fun scoreWithRecentDetections(current: List<IrDetection>): List<IrDetection> {
        // On the first frame the scores are returned unchanged.
        if (recentDetections.isEmpty()) return current
        return current.map { detection ->
            // Boost detections that reappear near the same spot in recent frames.
            val repeatCount = recentDetections.count { previousFrame ->
                previousFrame.any { previous ->
                    val dx = previous.x - detection.x
                    val dy = previous.y - detection.y
                    // The radius is in normalized display coordinates, so it covers a different
                    // number of pixels on each axis when the frame is not square.
                    sqrt(dx * dx + dy * dy) < 0.055f
                }
            }
            val boost = repeatCount * 0.045f
            val score = (detection.score + boost).coerceIn(0f, 1f)
            detection.copy(score = score, confidence = confidenceFromScore(score))
        }
    }

    private fun countNearbyBrightCells(
        lumaGrid: IntArray,
        gridWidth: Int,
        gridHeight: Int,
        blobCells: List<Int>,
    ): Int {
        val blobXs = blobCells.map { it % gridWidth }
        val blobYs = blobCells.map { it / gridWidth }
        // min() and max() throw on an empty list; scoreBlob returns before reaching this point
        // when cells is empty.
        val minX = max(0, blobXs.min() - 4)
        val maxX = min(gridWidth - 1, blobXs.max() + 4)
        val minY = max(0, blobYs.min() - 4)
        val maxY = min(gridHeight - 1, blobYs.max() + 4)
        var count = 0
        // The window includes the blob's own cells, so a bright blob counts toward its own total.
        for (y in minY..maxY) {
            for (x in minX..maxX) {
                if (lumaGrid[y * gridWidth + x] > 190) count += 1
            }
        }
        return count
    }

    private fun motionIsHigh(
        lumaGrid: IntArray,
        gridWidth: Int,
        gridHeight: Int,
    ): Boolean {
        // Coarse 18x24 luma sample compared against the previous frame's sample.
        val signature = IntArray(24 * 18)
        var offset = 0
        for (y in 0 until 24) {
            // When the grid has fewer than 24 rows or 18 columns, some grid cells are sampled more
            // than once.
            val sampleY = (y * gridHeight / 24).coerceIn(0, gridHeight - 1)
            for (x in 0 until 18) {
                val sampleX = (x * gridWidth / 18).coerceIn(0, gridWidth - 1)
                signature[offset++] = lumaGrid[sampleY * gridWidth + sampleX]
            }
        }

        val previous = previousMotionSignature
        // The new signature is stored before the comparison, so the first frame returns false but
        // still sets the baseline.
        previousMotionSignature = signature
        if (previous == null || previous.size != signature.size) return false

        var diff = 0L
        for (index in signature.indices) {
            diff += abs(signature[index] - previous[index])
        }
        // Motion is high when the mean absolute luma change per sample exceeds 28 levels.
        return diff.toFloat() / signature.size > 28f
    }

    /**
     * Rotates a sensor-space point into upright display space. With 90 degrees, (0.2, 0.3) becomes
     * (0.7, 0.2).
     */
    private fun transformToDisplay(x: Float, y: Float, rotationDegrees: Int): Pair<Float, Float> {
        val rotated =
            when (rotationDegrees) {
                90 -> Pair(1f - y, x)
                180 -> Pair(1f - x, 1f - y)
                270 -> Pair(y, 1f - x)
                else -> Pair(x, y)
            }
        return if (lensFacing == CameraSelector.LENS_FACING_FRONT) {
            // The front lens preview is mirrored, so x is flipped after rotation.
            Pair(1f - rotated.first, rotated.second)
        } else {
            rotated
        }
    }

    private fun neighborhoodAverage(
        yPlane: ImageProxy.PlaneProxy,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        step: Int,
    ): Int {
        var sum = 0
        var count = 0
        // The eight ring samples sit at least 12 pixels away, outside a typical small spot, so the
        // spot's own glow does not raise the average much.
        val spread = max(step * 3, 12)
        for (oy in -1..1) {
            for (ox in -1..1) {
                if (ox == 0 && oy == 0) continue
                // Near the image edges, clamping folds samples onto the border, and several
                // samples can hit the same pixel.
                val sampleX = (x + ox * spread).coerceIn(0, width - 1)
                val sampleY = (y + oy * spread).coerceIn(0, height - 1)
                sum += yAt(yPlane, sampleX, sampleY)
                count += 1
            }
        }
        return sum / max(1, count)
    }

    private fun yAt(plane: ImageProxy.PlaneProxy, x: Int, y: Int): Int {
        val buffer = plane.buffer
        // rowStride and pixelStride account for row padding and interleaved layouts, so the index
        // does not assume packed rows.
        val index = y * plane.rowStride + x * plane.pixelStride
        return buffer.byteAt(index)
    }

    private fun colorScoreAt(
        uPlane: ImageProxy.PlaneProxy,
        vPlane: ImageProxy.PlaneProxy,
        x: Int,
        y: Int,
    ): Float {
        // Chroma planes in YUV_420_888 are subsampled by 2 on each axis.
        val uvX = x / 2
        val uvY = y / 2
        val u = uPlane.buffer.byteAt(uvY * uPlane.rowStride + uvX * uPlane.pixelStride) - 128
        val v = vPlane.buffer.byteAt(uvY * vPlane.rowStride + uvX * vPlane.pixelStride) - 128
        // A fixed luma stands in for the pixel's own, so the converted color reflects hue and
        // saturation only, not brightness.
        val r = (235f + 1.402f * v).coerceIn(0f, 255f)
        val g = (235f - 0.344136f * u - 0.714136f * v).coerceIn(0f, 255f)
        val b = (235f + 1.772f * u).coerceIn(0f, 255f)
        val maxChannel = max(r, max(g, b))
        val minChannel = min(r, min(g, b))
        // Near-white, low-saturation colors score up to 0.86 of their lowest channel; the highest
        // of that, the purple score and the blue score is used.
        val nearWhiteScore = if (minChannel > 205f && maxChannel - minChannel < 78f) minChannel / 255f else 0f
        // Purple rewards red and blue together over green; blue rewards blue over green.
        val purpleScore = ((0.65f * b + 0.55f * r - 0.42f * g) / 255f).coerceIn(0f, 1f)
        val blueScore = ((b - 0.45f * g) / 255f).coerceIn(0f, 1f)
        return max(nearWhiteScore * 0.86f, max(purpleScore, blueScore))
    }

    private fun ByteBuffer.byteAt(index: Int): Int =
        if (index in 0 until capacity()) get(index).toInt() and 0xff else 128
}
