/*
 * Lets the user change or delete one drink entry. Save checks the typed amount and passes it to
 * the model in a coroutine. Delete first opens a second confirmation dialog and then asks the
 * model to remove the entry. Both dialogs share the same local state, and failures from either
 * path appear as one error line in the main dialog. The caller closes the dialog through fertig,
 * which runs only after the model call returns.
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
import kotlinx.coroutines.launch

// Dialog that changes the amount of a drink entry, with a confirmation dialog for deleting it.
@Composable
private fun AendernDialog(
    modell: TrinkModell,
    eintrag: TrinkStand.Eintrag,
    stand: TrinkStand,
    fertig: () -> Unit
) {
    // The scope is tied to this composition, so a running save or delete is cancelled when the
    // dialog leaves the screen.
    val scope = rememberCoroutineScope()
    // The field starts with the current amount, for example 250 becomes "250", and remember keeps
    // user edits across recompositions.
    var mengeText by remember { mutableStateOf(eintrag.ml.toString()) }
    // A null value means no error line is shown.
    var fehler by remember { mutableStateOf<String?>(null) }
    var entfernenBestaetigen by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = fertig,
        title = { Text("${eintrag.name} von ${TrinkTexte.uhr(eintrag.zeit, stand.zeitzone)} Uhr ändern") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Because of the filter, pasting "1.5 l" gives "15". take(4) allows up to 9999, so
                // amounts above 5000 are still rejected at save time.
                OutlinedTextField(
                    value = mengeText,
                    onValueChange = {
                        // only digits, at most four of them
                        mengeText = it.filter { zeichen -> zeichen.isDigit() }.take(4)
                    },
                    label = { Text("Menge in ml") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )
                TextButton(
                    onClick = {
                        entfernenBestaetigen = true
                    }
                ) { Text("Eintrag löschen") }
                fehler?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val menge = mengeText.toIntOrNull()
                    if (menge == null || menge !in 1..5000) {
                        // Empty text gives null, "0" gives 0 and "6000" is out of range. All three
                        // show this message and nothing is saved.
                        fehler = "Die Menge muss zwischen 1 und 5000 ml liegen."
                    } else scope.launch {
                        // Any Throwable is caught here, including coroutine cancellation, and the
                        // dialog stays open with the message.
                        try {
                            modell.mengeAendern(eintrag, menge)
                            fehler = null
                            fertig()
                        } catch (fehlerAusloeser: Throwable) {
                            fehler = "Eintrag konnte nicht geändert werden."
                        }
                    }
                }
            ) { Text("Speichern") }
        },
        dismissButton = { TextButton(onClick = fertig) { Text("Abbrechen") } }
    )
    // The confirmation dialog is drawn over the edit dialog, which stays composed underneath.
    if (entfernenBestaetigen) {
        AlertDialog(
            onDismissRequest = { entfernenBestaetigen = false },
            title = { Text("Eintrag löschen?") },
            text = { Text("${eintrag.name} mit ${eintrag.ml} ml wirklich löschen?") },
            confirmButton = {
                TextButton(
                    onClick = {
                        entfernenBestaetigen = false
                        scope.launch {
                            // The flag was reset before launch, so the confirmation closes at
                            // once. A failure shows in the edit dialog's error line.
                            try {
                                modell.entfernen(eintrag)
                                fertig()
                            } catch (fehlerAusloeser: Throwable) {
                                fehler = "Eintrag konnte nicht gelöscht werden."
                            }
                        }
                    }
                ) { Text("Löschen") }
            },
            dismissButton = { TextButton(onClick = { entfernenBestaetigen = false }) { Text("Abbrechen") } }
        )
    }
}
