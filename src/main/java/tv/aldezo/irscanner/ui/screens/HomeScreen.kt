/*
 * Lays out the start screen as three stacked groups: a title with intro text and notice, four
 * navigation buttons, and a footer stating scope. The screen holds no state; each button only
 * invokes the callback passed in for it, so navigation is decided by the caller. SpaceBetween pins
 * the first group to the top, the last to the bottom and centers the buttons in the leftover
 * height.
 */
package tv.aldezo.irscanner.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.TipsAndUpdates
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun HomeScreen(
    onStartScan: () -> Unit,
    onTestCamera: () -> Unit,
    onSafetyTips: () -> Unit,
    onSettings: () -> Unit,
) {
    // fillMaxSize gives SpaceBetween spare height to share out, and the background comes before
    // padding so the padded margin is colored too.
    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(horizontal = 22.dp, vertical = 36.dp),
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        Column {
            Text(
                "LumaTrace",
                style = MaterialTheme.typography.headlineLarge,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(12.dp))
            Text(
                "A camera-only dark-room check for possible near-infrared LED points visible to your Pixel.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
            )
            Spacer(Modifier.height(20.dp))
            Notice("Dark room recommended. Results are not guaranteed.")
        }
        // spacedBy sets a fixed 12 dp gap between the buttons, separate from the outer
        // SpaceBetween spacing.
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Only Start Scan uses ActionButton; the other three share SecondaryButton.
            ActionButton("Start Scan", Icons.Filled.PlayArrow, onStartScan)
            SecondaryButton("Test Phone Camera", Icons.Filled.CameraAlt, onTestCamera)
            SecondaryButton("Safety Tips", Icons.Filled.TipsAndUpdates, onSafetyTips)
            SecondaryButton("Settings", Icons.Filled.Settings, onSettings)
        }
        // The footer sits at the bottom edge because the outer column uses SpaceBetween.
        Column {
            Text(
                "Detects possible near-IR light sources only.",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelLarge,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "No internet, analytics, ads, Wi-Fi scanning, Bluetooth scanning, or microphone detection in v1.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
