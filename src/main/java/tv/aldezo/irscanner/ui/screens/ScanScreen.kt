/*
 * Shows a full-screen IR scanning view: a camera preview feeds frames into an IrFrameAnalyzer, and
 * each result it reports is posted to the main thread into the analysis state. That state drives
 * the detection overlay, the source count and the warning notices. The lens and sensitivity start
 * from the saved preferences, and the screen writes back only the sensitivity. The display is kept
 * awake while the screen is in the composition. A help dialog is drawn above the whole layout when
 * requested.
 */
package tv.aldezo.irscanner.ui.screens

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.widget.Toast
import androidx.camera.core.CameraSelector
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Help
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.FlipCameraAndroid
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import tv.aldezo.irscanner.camera.CameraPreview
import tv.aldezo.irscanner.data.SettingsPreferences
import tv.aldezo.irscanner.detection.IrFrameAnalyzer
import tv.aldezo.irscanner.detection.ScanAnalysis
import tv.aldezo.irscanner.detection.Sensitivity
import tv.aldezo.irscanner.ui.DetectionOverlay
import tv.aldezo.irscanner.ui.ScreenshotSaver

@Composable
fun ScanScreen(
    preferences: SettingsPreferences,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val activity = context.findActivity()
    // Remembered once per composition so every analyzer callback posts through the same
    // main-looper handler, and the analysis state is set on the main thread whichever thread
    // invokes the callback.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    // The remember has no keys, so preferences are read only on first composition; later
    // preference changes do not reset these values while the screen stays composed.
    var lensFacing by remember { mutableStateOf(preferences.preferredLensFacing) }
    var sensitivity by remember { mutableStateOf(preferences.sensitivity) }
    var enhance by remember { mutableStateOf(false) }
    // Starts as ScanAnalysis.Empty, so the count, warnings and overlay show that value until the
    // analyzer first reports.
    var analysis by remember { mutableStateOf(ScanAnalysis.Empty) }
    var cameraError by remember { mutableStateOf<String?>(null) }
    var helpVisible by remember { mutableStateOf(false) }

    // Keyed on lensFacing and sensitivity, so flipping the camera or moving the slider builds a
    // new analyzer. CameraPreview then receives a different analyzer instance.
    val analyzer = remember(lensFacing, sensitivity) {
        IrFrameAnalyzer(sensitivity = sensitivity, lensFacing = lensFacing) {
            mainHandler.post { analysis = it }
        }
    }

    // Keyed on the activity: the keep-screen-on flag is added on entry and cleared on dispose.
    // When findActivity returns null, both calls are skipped through the safe calls.
    DisposableEffect(activity) {
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onDispose {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    // Children draw in order: the preview at the bottom, the overlay on top of it, then the top
    // and bottom control panels.
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        CameraPreview(
            lensFacing = lensFacing,
            analyzer = analyzer,
            modifier = Modifier.matchParentSize(),
            onError = { cameraError = it.message ?: "Camera could not start." },
        )
        // The enhance switch feeds only this highlight flag; it is not passed to the analyzer.
        DetectionOverlay(
            result = analysis,
            highlight = enhance,
            modifier = Modifier.matchParentSize(),
        )

        Column(
            Modifier
                .statusBarsPadding()
                .padding(12.dp)
                .align(Alignment.TopCenter),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The colour is ARGB with alpha 0xCC, so the panel is semi-transparent over the
            // preview.
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = Color(0xCC05070A),
                contentColor = Color.White,
            ) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                    Text(
                        text = "Possible IR sources: ${analysis.possibleCount}",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                    IconButton({ helpVisible = true }) {
                        Icon(Icons.AutoMirrored.Filled.Help, contentDescription = "Help")
                    }
                }
            }
            // This notice is always shown; the two below appear only when the current analysis
            // sets their flags.
            Notice("Dark room recommended.")
            if (analysis.tooBright) {
                Notice("Too bright for reliable scanning.", warning = true)
            }
            if (analysis.holdSteady) {
                Notice("Hold steady to reduce false positives.", warning = true)
            }
            if (cameraError != null) {
                // orEmpty is needed because a delegated var cannot be smart-cast after the null
                // check, though it is non-null here.
                Notice(cameraError.orEmpty(), warning = true)
            }
        }

        Surface(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .padding(12.dp),
            shape = RoundedCornerShape(8.dp),
            color = Color(0xE60A0F14),
            contentColor = Color.White,
        ) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Toggles between back and front; any value other than LENS_FACING_BACK
                    // switches to back. The new lens is not written to preferences, so it lasts
                    // only while this screen stays composed.
                    Button(
                        onClick = { lensFacing = if (lensFacing == CameraSelector.LENS_FACING_BACK) {
                            CameraSelector.LENS_FACING_FRONT
                        } else {
                            CameraSelector.LENS_FACING_BACK
                        } },
                        modifier = Modifier.weight(1f),
                    ) {
                        Icon(Icons.Filled.FlipCameraAndroid, contentDescription = null)
                        Text(if (lensFacing == CameraSelector.LENS_FACING_BACK) "Rear" else "Front")
                    }
                    // The whole window's root view is captured, so the panels and overlay appear
                    // in the image. saved is null when there is no activity window or the saver
                    // returns null, and either case shows "Screenshot failed".
                    Button(
                        onClick = {
                            val root = activity?.window?.decorView?.rootView
                            val saved = root?.let { ScreenshotSaver.saveViewToGallery(context, it) }
                            Toast.makeText(
                                context,
                                if (saved != null) "Screenshot saved" else "Screenshot failed",
                                Toast.LENGTH_SHORT,
                            ).show()
                        },
                        modifier = Modifier.weight(1f),
                    ) {
                        Icon(Icons.Filled.PhotoCamera, contentDescription = null)
                        Text("Screenshot")
                    }
                }

                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.CameraAlt, contentDescription = null)
                        Text("  IR Enhance")
                    }
                    Switch(checked = enhance, onCheckedChange = { enhance = it })
                }

                Text(
                    text = "Sensitivity: ${sensitivity.label} - ${sensitivity.helpText}",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The slider position is the enum ordinal. A range of 0 to 2 with steps = 1 gives
                // three stops: 0, 1 and 2. Each change maps the float through fromSliderValue,
                // stores it in preferences, and triggers a new analyzer through the remember key.
                Slider(
                    value = sensitivity.ordinal.toFloat(),
                    onValueChange = { value ->
                        sensitivity = Sensitivity.fromSliderValue(value)
                        preferences.sensitivity = sensitivity
                    },
                    valueRange = 0f..2f,
                    steps = 1,
                )
            }
        }
    }

    // The dialog sits outside the Box, so it overlays everything. Both an outside dismiss and the
    // Done button close it.
    if (helpVisible) {
        AlertDialog(
            onDismissRequest = { helpVisible = false },
            confirmButton = {
                TextButton(onClick = { helpVisible = false }) {
                    Text("Done")
                }
            },
            title = { Text("How to use") },
            text = {
                Text(
                    "Point the camera at possible IR sources such as remotes, security cameras, table lamps, or webcams. " +
                        "Works best in darker rooms and when steady. Results can vary by device.",
                )
            },
        )
    }
}

/**
 * Walks down the ContextWrapper chain through baseContext until it finds an Activity. It returns
 * null when it reaches a context that is neither. tailrec turns the recursion into a loop, so a
 * deep wrapper chain adds no stack frames.
 */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
