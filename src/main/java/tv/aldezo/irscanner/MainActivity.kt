/*
 * Runs the whole app in one activity whose Compose content swaps screens from a single state
 * value. onCreate asks for portrait orientation, builds one SettingsPreferences from the
 * application context and hands it to App, which owns all navigation and dialog state. Routes to
 * Scan and Calibration go through requestCameraScreen, which asks for the camera permission first
 * and remembers the target. The permission result then finishes or cancels that navigation. A
 * disclaimer dialog and a permission-denied dialog are drawn over whichever screen is current.
 */
package tv.aldezo.irscanner

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import tv.aldezo.irscanner.data.SettingsPreferences
import tv.aldezo.irscanner.ui.screens.CalibrationScreen
import tv.aldezo.irscanner.ui.screens.DisclaimerDialog
import tv.aldezo.irscanner.ui.screens.HomeScreen
import tv.aldezo.irscanner.ui.screens.SafetyTipsScreen
import tv.aldezo.irscanner.ui.screens.ScanScreen
import tv.aldezo.irscanner.ui.screens.SettingsScreen
import tv.aldezo.irscanner.ui.theme.IRRoomScannerTheme

/**
 * Main entry point for the IR Room Scanner app.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        
        val settingsPreferences = SettingsPreferences(applicationContext)
        
        setContent {
            IRRoomScannerTheme {
                App(settingsPreferences)
            }
        }
    }
    
    @Composable
    private fun App(settingsPreferences: SettingsPreferences) {
        // The screen is kept as its enum name, a String that rememberSaveable can restore after
        // recreation. The remember-based values below start over instead.
        var currentScreen by rememberSaveable { mutableStateOf(AppScreen.Home.name) }
        // Camera screen to open once the camera permission has been granted
        var pendingCameraScreen by remember { mutableStateOf<AppScreen?>(null) }
        var showPermissionDeniedDialog by remember { mutableStateOf(false) }
        // Seeded from hasAcceptedDisclaimer() on first composition. After that, only the
        // disclaimer's onAccept changes it.
        var disclaimerAccepted by remember { mutableStateOf(settingsPreferences.hasAcceptedDisclaimer()) }
        // Local copy of the stored lens used by Settings. It must be refreshed whenever the
        // preference changes, or Settings shows a stale value.
        var lensFacing by remember { mutableStateOf(settingsPreferences.preferredLensFacing) }
        var cameraPermissionGranted by remember {
            // Checked once on first composition. Afterwards it changes only through the launcher's
            // result.
            mutableStateOf(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
        }
        
        // On grant, opens the remembered target, or falls back to Scan when none is pending, as
        // after Try again. On denial, shows the explanation dialog. Both paths clear
        // pendingCameraScreen so a later grant cannot reuse an old target.
        val cameraPermissionLauncher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestPermission()
        ) { isGranted ->
            cameraPermissionGranted = isGranted
            if (isGranted) {
                currentScreen = (pendingCameraScreen ?: AppScreen.Scan).name
                pendingCameraScreen = null
            } else {
                showPermissionDeniedDialog = true
                pendingCameraScreen = null
            }
        }

        // With permission, navigates at once. Without it, stores targetScreen and starts the
        // system request. For example, Test camera without permission sets the pending screen to
        // Calibration, and a grant then opens Calibration.
        fun requestCameraScreen(targetScreen: AppScreen) {
            if (cameraPermissionGranted) {
                currentScreen = targetScreen.name
            } else {
                pendingCameraScreen = targetScreen
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
        }

        // Exactly one screen is composed for the current value. Every screen except Home returns
        // by setting the name back to Home.
        when (AppScreen.fromName(currentScreen)) {
            AppScreen.Home -> {
                HomeScreen(
                    onStartScan = { requestCameraScreen(AppScreen.Scan) },
                    onTestCamera = { requestCameraScreen(AppScreen.Calibration) },
                    onSafetyTips = { currentScreen = AppScreen.SafetyTips.name },
                    onSettings = { currentScreen = AppScreen.Settings.name }
                )
            }
            AppScreen.Scan -> {
                ScanScreen(
                    preferences = settingsPreferences,
                    onBack = { currentScreen = AppScreen.Home.name }
                )
            }
            AppScreen.Calibration -> {
                // On leaving, lensFacing is re-read from the preferences, because this screen
                // receives the preferences object rather than the lensFacing state.
                CalibrationScreen(
                    preferences = settingsPreferences,
                    onBack = {
                        lensFacing = settingsPreferences.preferredLensFacing
                        currentScreen = AppScreen.Home.name
                    }
                )
            }
            AppScreen.SafetyTips -> {
                SafetyTipsScreen(
                    onBack = { currentScreen = AppScreen.Home.name }
                )
            }
            AppScreen.Settings -> {
                // Updates both the local state, which redraws Settings, and the stored preference
                // that Calibration's onBack reads back.
                SettingsScreen(
                    preferredLens = lensFacing,
                    onPreferredLensChange = { selectedLensFacing ->
                        lensFacing = selectedLensFacing
                        settingsPreferences.preferredLensFacing = selectedLensFacing
                    },
                    onBack = { currentScreen = AppScreen.Home.name }
                )
            }
        }

        // Drawn after the current screen so it overlays it. Acceptance is both persisted and
        // mirrored in the local flag.
        if (!disclaimerAccepted) {
            DisclaimerDialog(
                onAccept = {
                    settingsPreferences.setDisclaimerAccepted()
                    disclaimerAccepted = true
                }
            )
        }

        if (showPermissionDeniedDialog) {
            // Dismissing or Cancel only hides the dialog. Try again relaunches the request with no
            // pending target, so a grant opens Scan.
            AlertDialog(
                onDismissRequest = { showPermissionDeniedDialog = false },
                title = { Text(stringResource(R.string.camera_permission_required_title)) },
                text = { Text(stringResource(R.string.camera_permission_required_message)) },
                confirmButton = {
                    Button(
                        onClick = {
                            showPermissionDeniedDialog = false
                            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                        }
                    ) {
                        Text(stringResource(R.string.action_try_again))
                    }
                },
                dismissButton = {
                    TextButton(
                        onClick = { showPermissionDeniedDialog = false }
                    ) {
                        Text(stringResource(R.string.action_cancel))
                    }
                }
            )
        }
    }
}
