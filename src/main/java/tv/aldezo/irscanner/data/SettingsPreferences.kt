/*
 * Stores the disclaimer flag, preferred camera lens facing and detection sensitivity in a private
 * SharedPreferences file. Writes use apply(), which saves asynchronously. When a key is absent,
 * reads fall back to not accepted, the back lens or "Medium".
 */
package tv.aldezo.irscanner.data

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import tv.aldezo.irscanner.detection.Sensitivity

class SettingsPreferences(context: Context) {
	private val preferences = context.getSharedPreferences("ir_room_scanner", Context.MODE_PRIVATE)

	fun hasAcceptedDisclaimer(): Boolean = preferences.getBoolean(KEY_ACCEPTED_DISCLAIMER, false)

	fun setDisclaimerAccepted() {
		preferences.edit().putBoolean(KEY_ACCEPTED_DISCLAIMER, true).apply()
	}

	var preferredLensFacing: Int
		get() = preferences.getInt(KEY_PREFERRED_LENS, CameraCharacteristics.LENS_FACING_BACK)
		set(lensFacing) {
			preferences.edit().putInt(KEY_PREFERRED_LENS, lensFacing).apply()
		}

	/**
	 * Saved under the enum's name and read back through Sensitivity.fromStoredName, so renaming a
	 * constant changes the stored text.
	 */
	var sensitivity: Sensitivity
		get() = Sensitivity.fromStoredName(preferences.getString(KEY_SENSITIVITY, "Medium"))
		set(sensitivity) {
			preferences.edit().putString(KEY_SENSITIVITY, sensitivity.name).apply()
		}

	private companion object {
		const val KEY_ACCEPTED_DISCLAIMER = "accepted_disclaimer"
		const val KEY_PREFERRED_LENS = "preferred_lens"
		const val KEY_SENSITIVITY = "sensitivity"
	}
}
