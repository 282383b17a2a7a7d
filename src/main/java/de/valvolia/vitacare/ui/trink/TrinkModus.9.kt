/*
 * Records a drink after the fact. Two text fields collect an amount and a clock time, and the
 * confirm button checks both before passing a valid pair to the model in a coroutine. Errors from
 * that check or from the model appear below the fields. The dialog closes only when the user
 * cancels or the model call returns without throwing.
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import de.valvolia.vitacare.trink.TrinkModell
import de.valvolia.vitacare.trink.TrinkStand
import de.valvolia.vitacare.trink.TrinkTexte
import java.time.Instant
import kotlinx.coroutines.launch

/**
 * Trägt ein Getränk mit Menge und Uhrzeit nach. Ein Nachtrag zählt ohne Sperrzeit
 * und geht an Vitacare.
 */
@Composable
private fun NachtragDialog(
    stand: TrinkStand,
    getraenk: TrinkStand.Getraenk,
    modell: TrinkModell,
    onDismiss: () -> Unit,
) {
    // The scope is bound to the dialog's composition, so a save still running is cancelled if the
    // dialog leaves the screen.
    val scope = rememberCoroutineScope()
    // This state is kept only with remember, so it starts empty again whenever the dialog is
    // composed anew.
    var eingabe by remember { mutableStateOf("") }
    var zeit by remember { mutableStateOf("") }
    var fehler by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                val menge = eingabe.toIntOrNull()
                val zeitpunkt = TrinkTexte.zeitpunkt(zeit, Instant.now(), stand.zeitzone)
                when {
                    // The amount is checked first, so only one message shows at a time. Empty
                    // input or "0" fails here. The field allows up to 9999, so an entry such as
                    // "7500" is rejected here.
                    menge == null || menge !in 1..5_000 ->
                        fehler = "Die Menge muss zwischen 1 und 5000 ml liegen."
                    // A null result from the time parser counts as a badly formatted time.
                    zeitpunkt == null ->
                        fehler = "Bitte die Uhrzeit als HH:MM angeben."
                    else -> scope.launch {
                        // In this branch menge and zeitpunkt are smart-cast to non-null values.
                        try {
                            modell.tragNachtrag(
                                getraenk = getraenk,
                                mengeMl = menge,
                                zeitpunkt = zeitpunkt,
                            )
                            // The dialog closes only after tragNachtrag returns, so a failed save
                            // keeps the dialog open and shows the message.
                            onDismiss()
                        } catch (e: Exception) {
                            // If the exception has no message, fehler becomes null and no error
                            // text is shown.
                            fehler = e.message
                        }
                    }
                }
            }) {
                Text("Speichern")
            }
        },
        dismissButton = {
            TextButton(onDismiss) { Text("Abbrechen") }
        },
        title = {
            Text("${getraenk.name} nachtragen")
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Pasted text loses its non-digits, so "2,5 l" becomes "25".
                OutlinedTextField(
                    value = eingabe,
                    // Nur Ziffern, höchstens vier Stellen
                    onValueChange = { eingabe = it.filter(Char::isDigit).take(4) },
                    label = { Text("Menge in ml") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                // No characters are filtered here, so the format is checked only when the user
                // taps save.
                OutlinedTextField(
                    value = zeit,
                    // Höchstens fünf Zeichen für HH:MM
                    onValueChange = { zeit = it.take(5) },
                    label = { Text("Uhrzeit HH:MM") },
                    singleLine = true,
                )
                Text(
                    "Ein Nachtrag zählt ohne Sperrzeit und geht an Vitacare.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // A message stays visible until the next tap on save replaces it.
                fehler?.let { meldung ->
                    Text(meldung, color = MaterialTheme.colorScheme.error)
                }
            }
        },
    )
}
