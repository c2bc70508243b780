/*
 * Holds the immutable result of one analyzed frame: its tracked detections, the too-bright and
 * hold-steady flags, and the mean sampled luma. Empty serves as a neutral starting value.
 */
package tv.aldezo.irscanner.detection

data class ScanAnalysis(
    val detections: List<IrDetection>,
    val tooBright: Boolean,
    val holdSteady: Boolean,
    val averageLuma: Float,
    val timestampMillis: Long,
) {
    val possibleCount: Int = detections.size

    companion object {
        val Empty: ScanAnalysis = ScanAnalysis(
            detections = emptyList(),
            tooBright = false,
            holdSteady = false,
            averageLuma = 0f,
            timestampMillis = 0L,
        )
    }
}
