/*
 * Shows a full-screen page of room-scanning tips under a header whose back action calls onBack,
 * followed by a warning-styled disclaimer notice. The tip text is fixed in code, and the screen
 * keeps no state of its own apart from the scroll position.
 */
package tv.aldezo.irscanner.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun SafetyTipsScreen(onBack: () -> Unit) {
    // The outer Column is not scrollable, so the header stays pinned while only the inner Column
    // below it scrolls.
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        ScreenHeader("Safety Tips", "Practical checks without damaging property.", onBack)
        // verticalScroll comes before padding, so the padding is applied inside the scrolled
        // content and moves with it. rememberScrollState keeps the scroll offset across
        // recompositions.
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 22.dp, vertical = 12.dp)) {
            BulletList(
                listOf(
                    "Make the room as dark as possible before scanning.",
                    "Scan smoke detectors, clocks, USB chargers, outlets, vents, lamps, the TV area, mirrors, routers, air purifiers, and objects facing the bed or bathroom.",
                    "Use both front and rear cameras; one camera may show near-IR better than the other.",
                    "Reflective screws, shiny plastic, mirrors, visible LEDs, alarm clocks, and glossy surfaces can trigger detections.",
                    "If something looks suspicious, take photos or video, do not destroy it, and contact hotel management or local authorities.",
                    "This app cannot guarantee that a room is free of cameras.",
                ),
            )
            Spacer(Modifier.height(18.dp))
            // warning = true gives the shared AppDisclaimer its warning form, the same call
            // SettingsScreen makes.
            Notice(AppDisclaimer, warning = true)
        }
    }
}
