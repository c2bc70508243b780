/*
 * Unit tests of IrFrameAnalyzer fed YuvImageProxy frames of bright squares on a dark background.
 * They check how many spots become detections, where these land in normalised coordinates after
 * rotation and mirroring, their confidence, radius and score, and the too-bright and hold-steady
 * flags. Each analyze call gives one ScanAnalysis to the callback, which the helpers collect in a
 * list. The last test covers Sensitivity's parsing of slider values and stored names.
 */
package tv.aldezo.irscanner.detection

import androidx.camera.core.CameraSelector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import tv.aldezo.irscanner.stubs.YuvImageProxy
import kotlin.math.abs

/** IrFrameAnalyzer built as ScanScreen builds it, fed 640x480 stand-in frames (grid step 3). */
class IrFrameAnalyzerTest {
    /** A bright square of the given luma and side, centred on a pixel of a dark (luma 10) frame. */
    private data class Square(val centerX: Int, val centerY: Int, val side: Int = 7, val luma: Int = 255)

    /**
     * Later squares are drawn over earlier ones, so a spot inside a glow keeps its own luma; side
     * 7 covers pixels within 3 of the centre, a 7x7 block.
     */
    private fun frame(vararg squares: Square, background: Int = 10, rotationDegrees: Int = 0) =
        YuvImageProxy(640, 480, rotationDegrees, luma = { x, y ->
            squares.lastOrNull { abs(x - it.centerX) <= it.side / 2 && abs(y - it.centerY) <= it.side / 2 }?.luma ?: background
        })

    private fun analyzer(
        sensitivity: Sensitivity = Sensitivity.Medium,
        lensFacing: Int = CameraSelector.LENS_FACING_BACK,
        results: MutableList<ScanAnalysis>,
    ) = IrFrameAnalyzer(sensitivity = sensitivity, lensFacing = lensFacing) { results.add(it) }

    private fun analyzeOnce(image: YuvImageProxy, sensitivity: Sensitivity = Sensitivity.Medium, lensFacing: Int = CameraSelector.LENS_FACING_BACK): ScanAnalysis {
        val results = mutableListOf<ScanAnalysis>()
        analyzer(sensitivity, lensFacing, results).analyze(image)
        // single also asserts exactly one result per frame.
        return results.single()
    }

    @Test
    fun twoSmallBrightSpotsBecomeTwoDetectionsAndTheFrameIsClosed() {
        val results = mutableListOf<ScanAnalysis>()
        // Centres at (160, 120) and (480, 360) of 640x480 give (0.25, 0.25) and (0.75, 0.75) after
        // dividing by width and height.
        val image = frame(Square(160, 120), Square(480, 360))
        analyzer(results = results).analyze(image)

        assertTrue(image.closed)
        val analysis = results.single()
        assertEquals(2, analysis.possibleCount)
        val positions = analysis.detections.map { it.x to it.y }.sortedBy { it.first }
        assertEquals(0.25f, positions[0].first, 0.01f)
        assertEquals(0.25f, positions[0].second, 0.01f)
        assertEquals(0.75f, positions[1].first, 0.01f)
        assertEquals(0.75f, positions[1].second, 0.01f)
        analysis.detections.forEach {
            assertEquals(DetectionConfidence.High, it.confidence)
            assertTrue(it.radius in 0.026f..0.06f)
        }
        assertFalse(analysis.tooBright)
        assertFalse(analysis.holdSteady)

        // Even when the callback throws, the frame must be closed; runCatching lets the test go on
        // whether or not the error escapes analyze.
        val failing = IrFrameAnalyzer(Sensitivity.Medium, CameraSelector.LENS_FACING_BACK) { error("callback failed") }
        val second = frame(Square(160, 120))
        runCatching { failing.analyze(second) }
        assertTrue(second.closed)
    }

    @Test
    fun oversizedWideOrRingedSpotsAreNotDetections() {
        // 30x30 px is 100 cells, past Medium's maxBlobCells of 16.
        assertEquals(0, analyzeOnce(frame(Square(320, 240, side = 30))).possibleCount)
        // 7 cells wide in one row: few cells, but wider than maxBlobDiameterCells (5).
        val wide = YuvImageProxy(640, 480, luma = { x, y -> if (x in 157..177 && y in 117..119) 255 else 10 })
        assertEquals(0, analyzeOnce(wide).possibleCount)
        // A small spot inside a larger glow of luma 200: too many bright cells nearby.
        assertEquals(0, analyzeOnce(frame(Square(320, 240, side = 31, luma = 200), Square(320, 240))).possibleCount)
        // The same spot alone is found.
        assertEquals(1, analyzeOnce(frame(Square(320, 240))).possibleCount)
    }

    @Test
    fun brightFramesAndMotionAreFlagged() {
        val results = mutableListOf<ScanAnalysis>()
        val analyzer = analyzer(results = results)
        // Backgrounds 150, 150, 40: the first frame is too bright, the second matches it, and the
        // drop to 40 counts as motion.
        analyzer.analyze(frame(background = 150))
        analyzer.analyze(frame(background = 150))
        analyzer.analyze(frame(background = 40))

        assertTrue(results[0].tooBright)
        assertFalse("the first frame has nothing to compare with", results[0].holdSteady)
        assertFalse(results[1].holdSteady)
        assertTrue(results[2].holdSteady)
        assertFalse(results[2].tooBright)
    }

    @Test
    fun positionsFollowRotationAndFrontMirroring() {
        // The front lens mirrors x: 0.25 becomes 1 - 0.25 = 0.75, while y stays 0.25.
        val front = analyzeOnce(frame(Square(160, 120)), lensFacing = CameraSelector.LENS_FACING_FRONT).detections.single()
        assertEquals(0.75f, front.x, 0.01f)
        assertEquals(0.25f, front.y, 0.01f)

        // (0.25, 0.75) in the sensor frame, turned 90 degrees: (1 - y, x).
        val rotated = analyzeOnce(frame(Square(160, 360), rotationDegrees = 90)).detections.single()
        // Here y = 360 / 480 = 0.75, so x = 1 - 0.75 = 0.25, and y takes the old x, 160 / 640 =
        // 0.25.
        assertEquals(0.25f, rotated.x, 0.01f)
        assertEquals(0.25f, rotated.y, 0.01f)
    }

    @Test
    fun eachSensitivityAppliesItsOwnThresholds() {
        // Luma 230 clears High's threshold but not Low's.
        val faint = Square(320, 240, luma = 230)
        assertEquals(1, analyzeOnce(frame(faint), sensitivity = Sensitivity.High).possibleCount)
        assertEquals(0, analyzeOnce(frame(faint), sensitivity = Sensitivity.Low).possibleCount)
    }

    @Test
    fun aSpotSeenInRecentFramesScoresHigher() {
        val results = mutableListOf<ScanAnalysis>()
        val analyzer = analyzer(results = results)
        analyzer.analyze(frame(Square(320, 240)))
        analyzer.analyze(frame(Square(320, 240)))

        val first = results[0].detections.single().score
        val second = results[1].detections.single().score
        // The same spot in two consecutive frames scores exactly 0.045 higher the second time.
        assertEquals(first + 0.045f, second, 0.001f)
    }

    @Test
    fun sensitivityFallsBackForOutOfRangeAndUnknownInput() {
        assertEquals(Sensitivity.Low, Sensitivity.fromSliderValue(-3f))
        // 1.9 gives Medium, not High, so the slider value is not rounded to the nearest stop;
        // values past either end clamp to Low or High.
        assertEquals(Sensitivity.Medium, Sensitivity.fromSliderValue(1.9f))
        assertEquals(Sensitivity.High, Sensitivity.fromSliderValue(7f))
        // A missing or unknown stored name gives Medium; a known name maps to its entry.
        assertEquals(Sensitivity.Medium, Sensitivity.fromStoredName(null))
        assertEquals(Sensitivity.Medium, Sensitivity.fromStoredName("Ultra"))
        assertEquals(Sensitivity.Low, Sensitivity.fromStoredName("Low"))
    }
}
