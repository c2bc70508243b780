package tv.aldezo.irscanner.detection

/** Thresholds used by the detector. */
data class DetectionThresholds(
	val minLuma: Int,
	val minLocalContrast: Int,
	val minColorScore: Float,
	val maxBlobCells: Int,
	val maxBlobDiameterCells: Int,
	val maxNearbyBrightCells: Int,
	val tooBrightAverageLuma: Int,
	val tooBrightPixelFraction: Float,
)
