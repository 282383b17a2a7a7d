/*
 * Shows a form for creating or editing a doctor's visit. Every field lives as a string in saveable
 * state, created here and passed to FormularFelder, which renders and changes it. The single
 * picker value chooses which date or time dialog sits on top of the page, so only one can be open
 * at a time. Picker results are written back into the same state holders. The delete confirmation
 * appears only when an existing visit b was passed in.
 */
package de.valvolia.vitacare.ui.termine

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import de.valvolia.vitacare.daten.Arztbesuch
import de.valvolia.vitacare.ui.komponenten.Seite
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset

/** Formular zum Anlegen oder Bearbeiten eines Arztbesuchs, mit Datums-, Uhrzeit- und Löschdialog. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun Formular(b: Arztbesuch?, zurueck: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Values are kept as strings so rememberSaveable can restore them after recreation. With b
    // null every field starts blank except the type and the date.
    val praxis = rememberSaveable { mutableStateOf(b?.praxis ?: "") }
    val fach = rememberSaveable { mutableStateOf(b?.fach ?: "") }
    // A new entry starts with type "SPECIALIST".
    val art = rememberSaveable { mutableStateOf(b?.art ?: "SPECIALIST") }
    // A new entry starts with today's date, stored as an ISO string that LocalDate.parse below
    // reads back.
    val datum = rememberSaveable { mutableStateOf((b?.datum ?: LocalDate.now()).toString()) }
    val uhrzeit = rememberSaveable { mutableStateOf(b?.uhrzeit?.toString() ?: "") }
    val bis = rememberSaveable { mutableStateOf(b?.bis?.toString() ?: "") }
    val anlass = rememberSaveable { mutableStateOf(b?.anlass ?: "") }
    val notizen = rememberSaveable { mutableStateOf(b?.notizen ?: "") }
    // Set once from whether b was null when the form first opened.
    val istNeu = rememberSaveable { mutableStateOf(b == null) }
    // Errors, the message and the saving flag use plain remember, so they reset to empty, null and
    // false after recreation while the field values survive.
    val fehler = remember { mutableStateOf(emptyMap<String, String>()) }
    val meldung = remember { mutableStateOf<String?>(null) }
    val speichert = remember { mutableStateOf(false) }
    // Welcher Auswahldialog offen ist: "datum", "bis", "uhr" oder keiner
    val picker = remember { mutableStateOf<String?>(null) }
    val loeschenDialog = remember { mutableStateOf(false) }

    Seite {
        FormularFelder(
            praxis, fach, uhrzeit, anlass, notizen, art, datum, bis, scope, context, b, istNeu,
            zurueck, fehler, picker, meldung, speichert, loeschenDialog
        )
    }

    // The dialog branch is chosen by the key in picker, so setting picker to null closes whichever
    // dialog is open.
    when (picker.value) {
        "datum", "bis" -> {
            // For "bis" the dialog starts on the stored end date, or on the visit date if that is
            // blank. The date is turned into millis at UTC midnight, and the confirm handler
            // converts back in UTC, so the chosen day is returned unchanged.
            val datumState = rememberDatePickerState(
                initialSelectedDateMillis = LocalDate.parse(
                    if (picker.value == "bis" && bis.value.isNotBlank()) bis.value else datum.value
                ).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
            )
            DatePickerDialog(
                onDismissRequest = { picker.value = null },
                confirmButton = {
                    TextButton(onClick = {
                        datumState.selectedDateMillis?.let { millis ->
                            val gewaehlt = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate().toString()
                            if (picker.value == "bis") bis.value = gewaehlt else datum.value = gewaehlt
                        }
                        picker.value = null
                    }) { Text("OK") }
                },
                dismissButton = {
                    TextButton(onClick = { picker.value = null }) { Text("Abbrechen") }
                }
            ) {
                DatePicker(state = datumState)
            }
        }
        "uhr" -> {
            // A blank time opens the picker at 09:00. The picker uses 24-hour mode.
            val start = uhrzeit.value.takeIf { it.isNotBlank() }?.let { LocalTime.parse(it) } ?: LocalTime.of(9, 0)
            val zeitState = rememberTimePickerState(start.hour, start.minute, true)
            AlertDialog(
                onDismissRequest = { picker.value = null },
                confirmButton = {
                    TextButton(onClick = {
                        uhrzeit.value = LocalTime.of(zeitState.hour, zeitState.minute).toString()
                        picker.value = null
                    }) { Text("OK") }
                },
                dismissButton = {
                    TextButton(onClick = { picker.value = null }) { Text("Abbrechen") }
                },
                title = { Text("Uhrzeit wählen") },
                text = { TimePicker(state = zeitState) }
            )
        }
        else -> {}
    }

    // The b != null check keeps a new entry from ever showing the delete dialog. LoeschenKnopf
    // receives the dialog flag and the message state so it can close the dialog and report an
    // outcome.
    if (loeschenDialog.value && b != null) {
        AlertDialog(
            onDismissRequest = { loeschenDialog.value = false },
            confirmButton = { LoeschenKnopf(scope, context, b, zurueck, loeschenDialog, meldung) },
            dismissButton = {
                TextButton(onClick = { loeschenDialog.value = false }) { Text("Abbrechen") }
            },
            title = { Text("Termin löschen?") },
            text = { Text("${b.praxis} am ${b.datum}") }
        )
    }
}
