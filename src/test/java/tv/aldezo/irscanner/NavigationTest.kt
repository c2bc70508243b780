/*
 * Robolectric UI tests that drive MainActivity through its screens: the camera permission dialog,
 * opening camera screens after a grant, Safety Tips across recreation and the lens choice in
 * Settings. Each test launches with the disclaimer already accepted and grants no permission up
 * front, so each camera screen first opens a request that the test answers itself through
 * answerCameraRequest.
 */
package tv.aldezo.irscanner

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.aldezo.irscanner.ui.screens.AppDisclaimer

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * The camera screens start CameraX, whose provider is process-wide, so it is shut down after
     * each test.
     */
    @After fun tearDown() = shutDownCameraX()

    private val permissionTitle = "Camera permission required"

    @Test
    fun deniedCameraPermissionShowsTheDialogAndTryAgainAsksAgain() {
        // Tapping a camera screen's button opens a permission request that stays open until
        // answered below.
        launchAccepted().use { scenario ->
            rule.onNodeWithText("Test Phone Camera").performClick()
            scenario.answerCameraRequest(granted = false)
            rule.onNodeWithText(permissionTitle).assertIsDisplayed()
            rule.onNodeWithText("LumaTrace needs the camera", substring = true).assertIsDisplayed()
            // Cancel closes the dialog and leaves Home showing, without opening the camera screen.
            rule.onNodeWithText("Cancel").performClick()
            rule.onNodeWithText(permissionTitle).assertDoesNotExist()
            rule.onNodeWithText("Start Scan").assertIsDisplayed()

            rule.onNodeWithText("Start Scan").performClick()
            scenario.answerCameraRequest(granted = false)
            // Try again asks once more; the grant then opens the scan screen that Start Scan asked
            // for.
            rule.onNodeWithText("Try again").performClick()
            scenario.answerCameraRequest(granted = true)
            rule.onNodeWithText("Possible IR sources: 0").assertIsDisplayed()
        }
    }

    @Test
    fun grantedPermissionOpensTheScreenAskedFor() {
        launchAccepted().use { scenario ->
            rule.onNodeWithText("Test Phone Camera").performClick()
            scenario.answerCameraRequest(granted = true)
            rule.onNodeWithText("Test with TV Remote").assertIsDisplayed()
            rule.onNodeWithContentDescription("Back").performClick()

            rule.onNodeWithText("Start Scan").performClick()
            rule.onNodeWithText("Possible IR sources: 0").assertIsDisplayed()
            // The second camera screen opened without another request being started.
            scenario.onActivity { assertNull("no second request", shadowOf(it).nextStartedActivityForResult) }
        }
    }

    @Test
    fun safetyTipsShowTheDisclaimerAndSurviveRecreation() {
        launchAccepted().use { scenario ->
            rule.onNodeWithText("Safety Tips").performClick()
            rule.onNodeWithText("Make the room as dark as possible", substring = true).assertIsDisplayed()
            // Recreating the activity must keep Safety Tips open: its disclaimer text is still
            // found afterwards.
            scenario.recreate()
            rule.onNodeWithText(AppDisclaimer).performScrollTo().assertIsDisplayed()
            rule.onNodeWithContentDescription("Back").performClick()
            rule.onNodeWithText("Start Scan").assertIsDisplayed()
        }
        // A screen name that matches no entry gives Home.
        assertEquals(AppScreen.Home, AppScreen.fromName("Nowhere"))
    }

    @Test
    fun settingsStoreTheChosenCamera() {
        launchAccepted().use {
            rule.onNodeWithText("Settings").performClick()
            rule.onNodeWithText("Rear camera selected").assertIsDisplayed()
            rule.onNodeWithText("Use front camera").performClick()
            rule.onNodeWithText("Front camera selected").assertIsDisplayed()
            // 0 and 1 are CameraX's LENS_FACING_FRONT and LENS_FACING_BACK, stored as the
            // preferred lens.
            assertEquals(0, preferences.preferredLensFacing)
        }
        // A fresh launch shows the stored front choice, so it outlived the first activity.
        launchAccepted().use {
            rule.onNodeWithText("Settings").performClick()
            rule.onNodeWithText("Front camera selected").assertIsDisplayed()
            rule.onNodeWithText("Use rear camera").performClick()
            rule.onNodeWithText("Rear camera selected").assertIsDisplayed()
            assertEquals(1, preferences.preferredLensFacing)
            rule.onNodeWithContentDescription("Back").performClick()
            rule.onNodeWithText("Start Scan").assertIsDisplayed()
        }
    }
}
