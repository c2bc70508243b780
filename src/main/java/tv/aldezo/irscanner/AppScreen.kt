/*
 * Names the screens the app can show and turns a stored name back into one of them.
 */
package tv.aldezo.irscanner

/** The app's screens; MainActivity keeps the open one by its enum name. */
enum class AppScreen {
    Home,
    Scan,
    Calibration,
    SafetyTips,
    Settings;

    companion object {
        /**
         * An unknown name falls back to Home.
         */
        fun fromName(name: String): AppScreen = entries.firstOrNull { it.name == name } ?: Home
    }
}
