/*
 * Shows a modal PIN prompt, checks the entered PIN through TrinkModell in a coroutine, and either
 * hands the granted TrinkModell.Freigabe to ok or shows an error line. The remembered states pin,
 * fehler and arbeitet drive the input field, the error text and whether confirming is possible.
 * Dismissing the dialog or tapping Abbrechen calls abbrechen without any check.
 */
package de.valvolia.vitacare.ui.trink

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import de.valvolia.vitacare.trink.TrinkModell
import kotlinx.coroutines.launch

@Composable
private fun PinDialog(
    modell: TrinkModell,
    abbrechen: () -> Unit,
    ok: (TrinkModell.Freigabe) -> Unit,
) {
    // The scope is tied to this dialog's composition, so a pending check is cancelled if the
    // dialog leaves the composition.
    val scope = rememberCoroutineScope()
    var pin by remember { mutableStateOf("") }
    var fehler by remember { mutableStateOf<String?>(null) }
    // True while a check runs; it disables Bestätigen so repeated taps cannot start parallel
    // checks.
    var arbeitet by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = abbrechen,
        title = { Text("PIN eingeben") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Ändern, Nachtragen und Beenden nur mit dem PIN, der in Vitacare für die Zentrale gesetzt ist.")
                OutlinedTextField(
                    value = pin,
                    // Only digits, at most 8 of them
                    onValueChange = { pin = it.filter { zei -> zei.isDigit() }.take(8) },
                    label = { Text("Zentralen-PIN") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                )
                // Rendered only after a rejected check has set fehler.
                fehler?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(
                enabled = pin.length >= 4 && !arbeitet,
                onClick = {
                    arbeitet = true
                    scope.launch {
                        // A null result means the PIN was rejected.
                        val freigabe = modell.pruefePin(pin)
                        if (freigabe != null) {
                            // arbeitet stays true here, so the button remains disabled after a
                            // successful check.
                            ok(freigabe)
                        } else {
                            fehler = "PIN falsch."
                            // Re-enables Bestätigen so the user can retry with a different PIN.
                            arbeitet = false
                        }
                    }
                },
            ) { Text("Bestätigen") }
        },
        dismissButton = { TextButton(onClick = abbrechen) { Text("Abbrechen") } },
    )
}
