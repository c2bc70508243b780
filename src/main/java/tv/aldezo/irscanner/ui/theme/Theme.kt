/*
 * Applies one fixed dark Material 3 colour scheme to everything inside it, whatever the system
 * theme, with no light or dynamic variant, and sets the default text colour for content drawn
 * outside Surfaces.
 */
package tv.aldezo.irscanner.ui.theme

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

/** Dark scheme for use in a dark room; the accents follow the overlay's marker colours. */
private val DarkColors = darkColorScheme(
    primary = Color(0xFFD883FF),
    onPrimary = Color(0xFF1E0530),
    secondary = Color(0xFF8FD4FF),
    onSecondary = Color(0xFF00243A),
    background = Color(0xFF05070A),
    onBackground = Color(0xFFE6E9EE),
    surface = Color(0xFF0A0F14),
    onSurface = Color(0xFFE6E9EE),
    surfaceVariant = Color(0xFF1A222B),
    onSurfaceVariant = Color(0xFFB4BDC8),
)

@Composable
fun IRRoomScannerTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = DarkColors) {
        // The screens draw on plain backgrounds, not Surfaces, so their text takes this colour.
        CompositionLocalProvider(LocalContentColor provides DarkColors.onBackground, content = content)
    }
}
