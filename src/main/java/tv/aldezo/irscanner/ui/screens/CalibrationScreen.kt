/*
 * Builds a calibration screen where the user points a TV remote at a camera, switches between the
 * back and front lenses, and saves whichever lens they judge to show the IR light. The selected
 * lens is Compose state seeded from SettingsPreferences. Changing it rebuilds the IrFrameAnalyzer
 * keyed on it, and both the lens and the analyzer are handed to CameraPreview. Analyzer results
 * and camera errors flow back into state, and the save button writes the current lens back to the
 * preferences.
 */
package tv.aldezo.irscanner.ui.screens

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.camera.core.CameraSelector
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import tv.aldezo.irscanner.camera.CameraPreview
import tv.aldezo.irscanner.data.SettingsPreferences
import tv.aldezo.irscanner.detection.IrFrameAnalyzer
import tv.aldezo.irscanner.detection.ScanAnalysis
import tv.aldezo.irscanner.detection.Sensitivity

@Composable
fun CalibrationScreen(
    preferences: SettingsPreferences,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // The analyzer callback is posted through this main-looper handler, so the Compose state write
    // happens on the main thread whatever thread the analyzer calls back on.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    // Read from preferences only on first composition, because remember has no key; later saves do
    // not re-seed it while the screen stays composed.
    var lensFacing by remember { mutableStateOf(preferences.preferredLensFacing) }
    // Holds the latest result posted from the analyzer; it starts as ScanAnalysis.Empty until the
    // first result arrives.
    var analysis by remember { mutableStateOf(ScanAnalysis.Empty) }
    var cameraError by remember { mutableStateOf<String?>(null) }
    // Keyed on lensFacing, so each lens switch creates a fresh analyzer for the new lens, always
    // at Sensitivity.High, and CameraPreview receives the new instance on the same recomposition.
    val analyzer = remember(lensFacing) {
        IrFrameAnalyzer(Sensitivity.High, lensFacing) { result ->
            mainHandler.post { analysis = result }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        ScreenHeader("Test with TV Remote", "Find which camera sees near-IR better.", onBack)

        Column(
            modifier = Modifier.padding(horizontal = 18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Notice("Point a TV remote at the camera and press a button. If your phone camera can see near-IR, you may see a blinking white/purple dot.")

            // Fixed 9:13 frame with a black surface behind the preview, so the area keeps its size
            // before the camera delivers frames.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(9f / 13f),
                shape = RoundedCornerShape(8.dp),
                color = Color.Black
            ) {
                CameraPreview(
                    modifier = Modifier.fillMaxSize(),
                    lensFacing = lensFacing,
                    analyzer = analyzer,
                    onError = { cameraError = it.message }
                )
            }

            cameraError?.let { Notice(it, error = true) }

            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Setting lensFacing recomposes the screen, which rebuilds the analyzer and
                // switches the preview to the chosen camera.
                Button(
                    onClick = { lensFacing = CameraSelector.LENS_FACING_BACK },
                    modifier = Modifier
                        .weight(1f)
                        .height(54.dp)
                ) {
                    Text("Test Back", maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
                }
                Button(
                    onClick = { lensFacing = CameraSelector.LENS_FACING_FRONT },
                    modifier = Modifier
                        .weight(1f)
                        .height(54.dp)
                ) {
                    Text("Test Front", maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
                }
            }

            // Stores the currently selected lens as given; nothing here checks whether that camera
            // actually showed the IR dot, so the choice rests on the user.
            Button(
                onClick = {
                    preferences.preferredLensFacing = lensFacing
                    Toast.makeText(context, "Preferred camera saved", Toast.LENGTH_SHORT).show()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(58.dp)
            ) {
                Text("Save Working Camera", maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
            }
            Notice("Use the saved camera as the default on the scan screen.")
        }
    }
}
