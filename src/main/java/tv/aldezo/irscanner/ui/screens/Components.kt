/*
 * Shared building blocks for the screens: the disclaimer text, a coloured notice box, a header
 * with a back arrow, a primary and a secondary full-width button that share one icon-and-label
 * layout, and a bulleted list. None holds state. Each draws only from the values and callbacks
 * passed in, taking colours and type from MaterialTheme, except Notice, which uses its own fixed
 * palette. Screens compose these directly, so a change here changes every screen at once.
 */
package tv.aldezo.irscanner.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** The app's limitation, shown by the disclaimer dialog, Safety Tips and Settings. */
const val AppDisclaimer =
    "This app only analyzes camera light patterns. It cannot prove absence of hidden devices and does not detect audio, Bluetooth, or Wi-Fi."

/**
 * A short message box: slate for information, amber for a warning, red for an error (error wins
 * when both are set).
 */
@Composable
fun Notice(text: String, warning: Boolean = false, error: Boolean = false) {
    val (background, foreground) = when {
        error -> Color(0xFFB3261E) to Color.White
        warning -> Color(0xFFFFC857) to Color(0xFF231A00)
        else -> Color(0xFF1E2A36) to Color(0xFFE6E9EE)
    }
    // contentColor is what the Text below inherits, since the Text sets no colour of its own.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        color = background,
        contentColor = foreground,
    ) {
        Text(text, Modifier.padding(horizontal = 12.dp, vertical = 10.dp), style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * A back arrow beside a title and subtitle; statusBarsPadding keeps the row clear of the status
 * bar, and the arrow's content description Back is what the UI tests click by.
 */
@Composable
fun ScreenHeader(title: String, subtitle: String, onBack: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = 8.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
        }
        Column(Modifier.padding(start = 4.dp)) {
            Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** The screen's main action: a filled, full-width button. */
@Composable
fun ActionButton(text: String, icon: ImageVector, onClick: () -> Unit) {
    Button(onClick = onClick, modifier = Modifier.fillMaxWidth().height(54.dp)) { IconLabel(text, icon) }
}

/** Any other action: an outlined, full-width button. */
@Composable
fun SecondaryButton(text: String, icon: ImageVector, onClick: () -> Unit) {
    // Both button kinds share the 54 dp height and full width, so primary and secondary buttons
    // stacked on one screen line up.
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth().height(54.dp)) { IconLabel(text, icon) }
}

/**
 * Emitted inside the buttons' row content, so icon, gap and text sit side by side; the icon has no
 * description because the text beside it already names the action.
 */
@Composable
private fun IconLabel(text: String, icon: ImageVector) {
    Icon(icon, contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text(text)
}

@Composable
fun BulletList(items: List<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        items.forEach { item ->
            Row {
                Text("•", color = MaterialTheme.colorScheme.primary)
                // weight(1f) gives the text the row's remaining width, so a long item wraps beside
                // the bullet instead of running past the edge.
                Text(item, Modifier.padding(start = 10.dp).weight(1f), style = MaterialTheme.typography.bodyLarge)
            }
        }
    }
}
