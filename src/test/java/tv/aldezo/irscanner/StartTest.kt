/*
 * Checks the first start: with no stored acceptance the disclaimer dialog opens over Home, Accept
 * closes it and stores the flag, and the next launch goes straight to Home. MainActivity is
 * launched directly, not through launchAccepted, so the preference starts unset.
 */
package tv.aldezo.irscanner

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.aldezo.irscanner.data.SettingsPreferences

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun firstStartShowsHomeUnderTheDisclaimerUntilAccepted() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("Before scanning").assertIsDisplayed()
            // assertExists, not assertIsDisplayed, since these Home items lie behind the dialog.
            listOf("LumaTrace", "Start Scan", "Test Phone Camera", "Safety Tips", "Settings").forEach {
                rule.onNodeWithText(it).assertExists()
            }
            rule.onNodeWithText("Accept").performClick()
            rule.onNodeWithText("Before scanning").assertDoesNotExist()
        }
        // Read through a new SettingsPreferences, so the flag reached storage.
        assertTrue(SettingsPreferences(ApplicationProvider.getApplicationContext()).hasAcceptedDisclaimer())

        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNodeWithText("LumaTrace").assertIsDisplayed()
            rule.onNodeWithText("Before scanning").assertDoesNotExist()
        }
    }
}
