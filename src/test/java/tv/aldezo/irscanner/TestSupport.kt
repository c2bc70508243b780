/*
 * Helpers shared by the Robolectric tests: launching with the disclaimer accepted, answering the
 * camera permission request, stepping simulated time until text appears and shutting CameraX down.
 */
package tv.aldezo.irscanner

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import tv.aldezo.irscanner.data.SettingsPreferences
import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * A new instance on every read, over the application context's stored settings.
 */
val preferences: SettingsPreferences get() = SettingsPreferences(ApplicationProvider.getApplicationContext())

/** Starts MainActivity as a user who accepted the disclaimer on an earlier start. */
fun launchAccepted(): ActivityScenario<MainActivity> {
    // Stores the acceptance first so MainActivity opens on Home without the dialog.
    preferences.setDisclaimerAccepted()
    return ActivityScenario.launch(MainActivity::class.java)
}

/**
 * Answers the activity's open permission request as the system's dialog would, through the
 * activity's result path; fails when no request is open.
 */
fun ActivityScenario<MainActivity>.answerCameraRequest(granted: Boolean) = onActivity { activity ->
    val request = checkNotNull(shadowOf(activity).nextStartedActivityForResult) { "no permission request" }
    // Fails unless the app asked for exactly the camera permission, alone.
    val names = request.intent.getStringArrayExtra(PERMISSION_NAMES)
    check(names.contentEquals(arrayOf(Manifest.permission.CAMERA)))
    val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    // Results line up with names by index, one result for the one permission.
    val answer = Intent().putExtra(PERMISSION_NAMES, names).putExtra(PERMISSION_RESULTS, intArrayOf(result))
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer)
}

private const val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
private const val PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"

/** Steps the main looper through time (CameraX completes its futures only so) until text shows. */
fun ComposeTestRule.advanceUntilShown(text: String) {
    // At most 100 steps of 100 ms, ten simulated seconds, returning as soon as any node contains
    // the text.
    repeat(100) {
        if (onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        waitForIdle()
    }
    throw AssertionError("\"$text\" never showed")
}

/** Leaves CameraX shut down after a test that started it. */
fun shutDownCameraX() {
    val done = ProcessCameraProvider.shutdown()
    var steps = 0
    // Steps the looper until the shutdown future completes or 100 steps pass; get then throws if
    // it is still pending, failing the test.
    while (!done.isDone && steps++ < 100) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    done.get(1, TimeUnit.SECONDS)
}
