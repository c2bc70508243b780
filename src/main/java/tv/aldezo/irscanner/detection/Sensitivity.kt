package tv.aldezo.irscanner.detection

/**
 * Each sensitivity level bundles its own full set of detection thresholds; the list stays in
 * lowercase-to-uppercase order Low, Medium, High.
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
            minIrRgbDelta = 238,
            minIrExcess = 62,
            minSaturationDrop = 0.42f,
            localEdgeContrast = 10,
            gapProfileTolerance = 4,
            minPathLength = 24,
            maxDetections = 105,
            minIrRatio = 0.12f,
        ),
    ),
    Medium(
        label = "Medium",
        helpText = "Balanced detection",
        thresholds = DetectionThresholds(
            minIrRgbDelta = 224,
            minIrExcess = 46,
            minSaturationDrop = 0.24f,
            localEdgeContrast = 16,
            gapProfileTolerance = 5,
            minPathLength = 34,
            maxDetections = 120,
            minIrRatio = 0.16f,
        ),
    ),
    High(
        label = "High",
        helpText = "More sensitive, more false positives",
        thresholds = DetectionThresholds(
            minIrRgbDelta = 208,
            minIrExcess = 32,
            minSaturationDrop = 0.10f,
            localEdgeContrast = 24,
            gapProfileTolerance = 7,
            minPathLength = 48,
            maxDetections = 135,
            minIrRatio = 0.20f,
        ),
    );

    companion object {
        /**
         * Truncates toward zero, then clamps: 1.9 gives Medium, -3 gives Low, 7 gives High.
         */
        fun fromSliderValue(value: Float): Sensitivity {
            return when (value.toInt().coerceIn(0, 2)) {
                0 -> Low
                2 -> High
                else -> Medium
            }
        }

        /**
         * Matches the enum name, not the label; null or an unknown name falls back to Medium.
         */
        fun fromStoredName(name: String?): Sensitivity {
            return entries.firstOrNull { it.name == name } ?: Medium
        }
    }
}
