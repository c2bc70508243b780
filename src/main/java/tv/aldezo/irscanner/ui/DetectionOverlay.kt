/*
 * Draws the live detection layer: an optional dimming scrim, a fixed center reticle, and, for each
 * detection, a confidence-colored ring with crosshair strokes and a text label. Detection
 * positions arrive normalized to 0..1 and are scaled to the canvas width and height, while the
 * radius scales by the canvas's smaller side. The highlight flag both darkens the background and
 * adds two soft halos behind each detection, drawn first so the ring stays on top.
 */
package tv.aldezo.irscanner.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.sp
import tv.aldezo.irscanner.detection.DetectionConfidence
import tv.aldezo.irscanner.detection.ScanAnalysis

@Composable
fun DetectionOverlay(
    result: ScanAnalysis,
    highlight: Boolean,
    modifier: Modifier = Modifier,
) {
    Canvas(
        modifier = modifier.fillMaxSize(),
    ) {
        if (highlight) {
            // Drawn before everything else so the reticle and markers sit above the dim layer at
            // full strength.
            drawRect(color = Color.Black.copy(alpha = 0.54f))
        }

        val center = Offset(size.width / 2f, size.height / 2f)
        val reticleColor = Color.White.copy(alpha = 0.56f)
        drawCircle(
            color = reticleColor,
            radius = 42f,
            center = center,
            style = Stroke(width = 1.5f),
        )
        // Each arm spans 18 to 70 px from center, crossing the 42 px circle and leaving an empty
        // core around the exact center.
        drawLine(reticleColor, center.copy(x = center.x - 70f), center.copy(x = center.x - 18f), 1.6f, cap = StrokeCap.Round)
        drawLine(reticleColor, center.copy(x = center.x + 18f), center.copy(x = center.x + 70f), 1.6f, cap = StrokeCap.Round)
        drawLine(reticleColor, center.copy(y = center.y - 70f), center.copy(y = center.y - 18f), 1.6f, cap = StrokeCap.Round)
        drawLine(reticleColor, center.copy(y = center.y + 18f), center.copy(y = center.y + 70f), 1.6f, cap = StrokeCap.Round)

        result.detections.forEach { detection ->
            val color = detection.confidence.overlayColor()
            // Clamping pins out-of-range positions to the edge: x = 1.2 on a 1080 px wide canvas
            // lands at 1080; the radius itself is not clamped.
            val cx = detection.x.coerceIn(0f, 1f) * size.width
            val cy = detection.y.coerceIn(0f, 1f) * size.height
            // For example, radius 0.02 on a 1080x1920 canvas gives 0.02 * 1080 = 21.6 px.
            val radius = detection.radius * size.minDimension

            if (highlight) {
                drawCircle(
                    color = Color(0xFFE9F5FF).copy(alpha = 0.42f),
                    radius = radius * 2.4f,
                    center = Offset(cx, cy),
                )
                drawCircle(
                    color = Color(0xFFD36CFF).copy(alpha = 0.32f),
                    radius = radius * 1.65f,
                    center = Offset(cx, cy),
                )
            }

            drawCircle(
                color = color.copy(alpha = 0.18f),
                radius = radius * 1.4f,
                center = Offset(cx, cy),
            )
            drawCircle(
                color = color,
                radius = radius,
                center = Offset(cx, cy),
                style = Stroke(width = 3.5f),
            )

            // Each stroke runs from 0.72r to 1.45r from the center, starting inside the ring and
            // ending outside it; with r = 20 that is 14.4 to 29 px.
            val strikeLength = radius * 1.45f
            drawLine(color, Offset(cx - strikeLength, cy), Offset(cx - radius * 0.72f, cy), 2.5f)
            drawLine(color, Offset(cx + radius * 0.72f, cy), Offset(cx + strikeLength, cy), 2.5f)
            drawLine(color, Offset(cx, cy - strikeLength), Offset(cx, cy - radius * 0.72f), 2.5f)
            drawLine(color, Offset(cx, cy + radius * 0.72f), Offset(cx, cy + strikeLength), 2.5f)

            // A framework Paint is used because the text is drawn on the native canvas; the black
            // shadow keeps the white label readable over bright spots.
            val textPaint = Paint().asFrameworkPaint().apply {
                isAntiAlias = true
                textSize = 13.sp.toPx()
                this.color = android.graphics.Color.WHITE
                setShadowLayer(6f, 0f, 1f, android.graphics.Color.BLACK)
            }
            // Places the label just beyond the ring's top-right: 9 px right of its edge, with the
            // baseline 5 px above its top.
            drawContext.canvas.nativeCanvas.drawText(
                detection.confidence.label,
                cx + radius + 9f,
                cy - radius - 5f,
                textPaint,
            )
        }
    }
}

/**
 * Gives each confidence level a fixed color, shared by the ring, the faint fill and the strokes.
 */
private fun DetectionConfidence.overlayColor(): Color {
    return when (this) {
        DetectionConfidence.Low -> Color(0xFF8FD4FF)
        DetectionConfidence.Medium -> Color(0xFFD883FF)
        DetectionConfidence.High -> Color(0xFFFFF2A6)
    }
}
