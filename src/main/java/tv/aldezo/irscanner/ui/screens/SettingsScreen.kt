/*
 * Lets the user pick the rear or front camera as the preferred lens. The screen holds no selection
 * itself: the current value arrives as preferredLens, and each tap is reported through
 * onPreferredLensChange. The caller must store that value and recompose with it before the button
 * labels change.
 */
package tv.aldezo.irscanner.ui.screens

import androidx.camera.core.CameraSelector
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraFront
import androidx.compose.material.icons.filled.CameraRear
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun SettingsScreen(preferredLens: Int, onPreferredLensChange: (Int) -> Unit, onBack: () -> Unit) {
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        ScreenHeader("Settings", "Saved camera preference and app limitation.", onBack)
        // spacedBy(12.dp) puts 12 dp between children, so with the 8 dp Spacer the gap from the
        // front-camera button to the notice is 12 + 8 + 12 = 32 dp.
        Column(Modifier.padding(horizontal = 22.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Preferred camera", style = MaterialTheme.typography.titleMedium)
            // Each label comes from comparing preferredLens with a CameraX constant. For example,
            // LENS_FACING_BACK shows "Rear camera selected" here and "Use front camera" below. A
            // value matching neither constant leaves both buttons in their "Use" form, and tapping
            // the already-selected button still fires the callback with the same value.
            SecondaryButton(if (preferredLens == CameraSelector.LENS_FACING_BACK) "Rear camera selected" else "Use rear camera", Icons.Filled.CameraRear, onClick = { onPreferredLensChange(CameraSelector.LENS_FACING_BACK) })
            SecondaryButton(if (preferredLens == CameraSelector.LENS_FACING_FRONT) "Front camera selected" else "Use front camera", Icons.Filled.CameraFront, onClick = { onPreferredLensChange(CameraSelector.LENS_FACING_FRONT) })
            Spacer(Modifier.height(8.dp))
            Notice(AppDisclaimer, warning = true)
        }
    }
}
