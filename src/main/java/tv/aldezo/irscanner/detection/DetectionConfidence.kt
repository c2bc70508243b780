package tv.aldezo.irscanner.detection

/** Confidence levels for a detection, each with a display label. */
enum class DetectionConfidence(val label: String) {
	/**
	 * Declared lowest first, so ordinal and compareTo rank Low below Medium below High.
	 */
	Low("Low"),
	Medium("Medium"),
	High("High"),
}
