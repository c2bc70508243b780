package tv.aldezo.irscanner.detection

/** A detected candidate with its position, radius, confidence and score. */
data class IrDetection(
	val x: Float,
	val y: Float,
	val radius: Float,
	val confidence: DetectionConfidence,
	val score: Float,
)
