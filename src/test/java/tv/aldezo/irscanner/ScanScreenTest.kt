/*
 * Robolectric tests of the scan and calibration screens and of screenshot saving. Camera
 * permission is granted before every launch, so Start Scan and Test Phone Camera open their
 * screens at once. The test machine has no camera, so each CameraX bind fails and the screen shows
 * the error; the LensFilter number in that text is how the tests tell which lens the screen asked
 * for. Settings changes are checked through the shared preferences helper.
 */
package tv.aldezo.irscanner

import android.Manifest
import android.app.Application
import android.content.ContentValues
import android.graphics.BitmapFactory
import android.provider.MediaStore
import android.view.View
import java.io.ByteArrayOutputStream
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import tv.aldezo.irscanner.ui.ScreenshotSaver
import tv.aldezo.irscanner.detection.Sensitivity

@RunWith(RobolectricTestRunner::class)
class ScanScreenTest {
    @get:Rule val rule = createEmptyComposeRule()

    // CameraX names the lens it looked for in its error: 1 is the rear camera, 0 the front one.
    private val noCameraError = "No available camera can be found"
    private val lensFilter = "LensFilter:"

    /**
     * Granted before launch, so no permission request opens and the camera screens appear at once.
     */
    @Before fun grantCamera() = shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)

    @After fun tearDown() = shutDownCameraX()

    @Test
    fun scanScreenShowsTheCameraErrorAndGoesBack() {
        launchAccepted().use {
            rule.onNodeWithText("Start Scan").performClick()
            rule.onNodeWithText("Possible IR sources: 0").assertIsDisplayed()
            rule.onNodeWithText("Dark room recommended.").assertIsDisplayed()
            // CameraX fails only after its futures complete, which needs the main looper stepped
            // forward; LensFilter:1 shows the rear lens was requested.
            rule.advanceUntilShown("${lensFilter}1")
            rule.onNodeWithText(noCameraError, substring = true).assertIsDisplayed()
            rule.onNodeWithContentDescription("Back").performClick()
            rule.onNodeWithText("Start Scan").assertIsDisplayed()
        }
    }

    @Test
    fun scanControlsSwitchLensEnhanceSensitivityAndHelp() {
        launchAccepted().use {
            rule.onNodeWithText("Start Scan").performClick()
            // The lens button names the current lens; tapping it switches to the front one, and
            // the new bind fails naming lens 0.
            rule.onNodeWithText("Rear").performClick()
            rule.onNodeWithText("Front").assertExists()
            rule.advanceUntilShown("${lensFilter}0")

            // The screen's only toggleable control, checked to flip on and back off.
            rule.onNode(isToggleable()).assertIsOff().performClick().assertIsOn().performClick().assertIsOff()

            rule.onNodeWithText("Sensitivity: Medium - Balanced detection").assertExists()
            // Finds the slider by its state: value 1 (Medium) in 0..2 with one step between, so 0,
            // 1 and 2 are the only stops; setting 2 selects High and stores it.
            rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(1f, 0f..2f, 1)))
                .performSemanticsAction(SemanticsActions.SetProgress) { it(2f) }
            rule.onNodeWithText("Sensitivity: High - More sensitive, more false positives").assertExists()
            assertEquals(Sensitivity.High, preferences.sensitivity)

            rule.onNodeWithContentDescription("Help").performClick()
            rule.onNodeWithText("How to use").assertIsDisplayed()
            rule.onNodeWithText("Done").performClick()
            rule.onNodeWithText("How to use").assertDoesNotExist()

            rule.onNodeWithContentDescription("Back").performClick()
            // Reopening the scan screen reads High back from the stored preference.
            rule.onNodeWithText("Start Scan").performClick()
            rule.onNodeWithText("Sensitivity: High", substring = true).assertExists()
        }
    }

    @Test
    fun calibrationSavesTheLensUnderTest() {
        launchAccepted().use {
            rule.onNodeWithText("Test Phone Camera").performClick()
            rule.onNodeWithText("Test with TV Remote").assertIsDisplayed()
            // Calibration starts on the rear lens; Test Front rebinds to lens 0, which Save then
            // stores.
            rule.advanceUntilShown("${lensFilter}1")
            rule.onNodeWithText("Test Front").performClick()
            rule.advanceUntilShown("${lensFilter}0")
            rule.onNodeWithText("Save Working Camera").performClick()
            assertEquals(0, preferences.preferredLensFacing)
            assertEquals("Preferred camera saved", ShadowToast.getTextOfLatestToast())

            rule.onNodeWithContentDescription("Back").performClick()
            rule.onNodeWithText("Settings").performClick()
            rule.onNodeWithText("Front camera selected").assertIsDisplayed()
        }
    }

    /**
     * Native graphics makes drawing produce real pixels, so the saved bytes decode as a bitmap.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun screenshotSavesTheWindowAsPngThroughMediaStore() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val png = ByteArrayOutputStream()
        val resolver = shadowOf(context.contentResolver)
        // Robolectric's resolver answers the first insert with row 1 of the table.
        resolver.registerOutputStream(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build(), png)

        launchAccepted().use { scenario ->
            rule.onNodeWithText("Start Scan").performClick()
            rule.onNodeWithText("Screenshot").performClick()
            assertEquals("Screenshot saved", ShadowToast.getTextOfLatestToast())

            // The app made exactly one insert; its values carry the name, type, folder and pending
            // flag.
            val inserted = resolver.insertStatements.single().contentValues
            // The name must be the prefix, eight digits, a dash, six digits, then .png.
            assert(inserted.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches(Regex("lumatrace-\\d{8}-\\d{6}\\.png")))
            assertEquals("image/png", inserted.getAsString(MediaStore.MediaColumns.MIME_TYPE))
            assertEquals("Pictures/LumaTrace", inserted.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
            // The row starts pending and a single update then sets the flag to 0; MediaStore hides
            // pending items from other apps until then.
            assertEquals(1, inserted.getAsInteger(MediaStore.Images.Media.IS_PENDING))
            assertEquals(ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, resolver.updateStatements.single().contentValues)

            val image = BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size())
            scenario.onActivity { activity ->
                val window = activity.window.decorView
                // The decoded PNG matches the decor view's size, so the whole window was captured.
                assertEquals(window.width to window.height, image.width to image.height)
            }
        }
        // A View never laid out has zero size, and saving it gives null.
        assertNull(ScreenshotSaver.saveViewToGallery(context, View(context)))
    }
}
