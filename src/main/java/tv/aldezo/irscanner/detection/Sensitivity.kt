/*
 * Maps a user-facing sensitivity choice to a fixed bundle of detection thresholds, looked up from
 * a slider position or a stored enum name. From Low to High the minimum luma, contrast and color
 * score drop, while the blob size, nearby-bright and too-bright limits rise, so more spots pass.
 */
package tv.aldezo.irscanner.detection

/**
 * Each sensitivity level bundles its own full set of detection thresholds; the list stays in
 * lowest-to-highest order Low, Medium, High.
 */
enum class Sensitivity(
    val label: String,
    val helpText: String,
    val thresholds: DetectionThresholds,
) {
    Low(
        label = "Low",
        helpText = "Fewer false positives",
        thresholds = DetectionThresholds(
            minLuma = 238,
            minLocalContrast = 62,
            minColorScore = 0.42f,
            maxBlobCells = 10,
            maxBlobDiameterCells = 4,
            maxNearbyBrightCells = 24,
            tooBrightAverageLuma = 105,
            tooBrightPixelFraction = 0.12f,
        ),
    ),
    Medium(
        label = "Medium",
        helpText = "Balanced detection",
        thresholds = DetectionThresholds(
            minLuma = 224,
            minLocalContrast = 46,
            minColorScore = 0.24f,
            maxBlobCells = 16,
            maxBlobDiameterCells = 5,
            maxNearbyBrightCells = 34,
            tooBrightAverageLuma = 120,
            tooBrightPixelFraction = 0.16f,
        ),
    ),
    High(
        label = "High",
        helpText = "More sensitive, more false positives",
        thresholds = DetectionThresholds(
            minLuma = 208,
            minLocalContrast = 32,
            minColorScore = 0.10f,
            maxBlobCells = 24,
            maxBlobDiameterCells = 7,
            maxNearbyBrightCells = 48,
            tooBrightAverageLuma = 135,
            tooBrightPixelFraction = 0.20f,
        ),
    );

    companion object {
        /**
         * Truncates toward zero and then clamps, so 1.9 gives Medium and 2.0 gives High; negative
         * values give Low and anything above 2 gives High.
         */
        fun fromSliderValue(value: Float): Sensitivity {
            return when (value.toInt().coerceIn(0, 2)) {
                0 -> Low
                2 -> High
                else -> Medium
            }
        }

        fun fromStoredName(name: String?): Sensitivity {
            // Compares against the enum constant name, not the label, and is case-sensitive; null
            // or unknown names fall back to Medium.
            return entries.firstOrNull { it.name == name } ?: Medium
        }
    }
}
