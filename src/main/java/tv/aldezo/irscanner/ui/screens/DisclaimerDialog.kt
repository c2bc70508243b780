/*
 * Shows a notice with the AppDisclaimer text whose only way out is the Accept button, which calls
 * onAccept.
 */
package tv.aldezo.irscanner.ui.screens

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun DisclaimerDialog(onAccept: () -> Unit) {
    AlertDialog(
        onDismissRequest = {},
        confirmButton = { Button(onClick = onAccept) { Text("Accept") } },
        title = { Text("Before scanning") },
        text = { Text(AppDisclaimer) }
    )
}
