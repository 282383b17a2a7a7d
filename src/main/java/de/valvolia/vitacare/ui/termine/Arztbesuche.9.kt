/*
 * Wires the doctor-visit screen's save and delete requests and its picker and dialog buttons to
 * shared MutableState values and setter callbacks. A non-null pickerTarget means a picker is open;
 * the OK buttons write the chosen date or time into the form states and set it back to null.
 * Saving runs in this order: besuchSpeichern resets loading, message and field errors, then builds
 * the JSON body from the form states, then launches besuchSpeichernAktion. Server errors come back
 * as an OperationOutcome, which fehlerZuFeldern maps to per-field texts.
 */
package de.valvolia.vitacare.ui.termine

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import de.valvolia.vitacare.daten.Arztbesuch
import de.valvolia.vitacare.daten.Format
import de.valvolia.vitacare.daten.TerminJson
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Felder (Feldname → Fehlertext) aus einem OperationOutcome. */
private fun fehlerZuFeldern(outcome: JSONObject): Map<String, String> {
    val felder = mutableMapOf<String, String>()
    // Without an "issue" array the map stays empty, so no field gets an error.
    val issues = outcome.optJSONArray("issue") ?: return felder
    for (i in 0 until issues.length()) {
        val issue = issues.getJSONObject(i)
        // The text comes from diagnostics.value, and is an empty string when either is missing.
        val text = issue.optJSONObject("diagnostics")?.optString("value").orEmpty()
        // An issue without an expression array adds no field entry.
        val expressions = issue.optJSONArray("expression") ?: continue
        for (j in 0 until expressions.length()) {
            // The key is the path part after the last dot, so "Encounter.period.start" becomes
            // "start". A later issue with the same key overwrites the earlier text.
            felder[expressions.optString(j).substringAfterLast('.')] = text
        }
    }
    return felder
}

private fun besuchSpeichernAktion(
    speichern: BesuchSpeichern?, body: JSONObject, context: Context,
    setLoading: (Boolean) -> Unit, setFehler: (Map<String, String>) -> Unit,
    setMeldung: (String?) -> Unit, besuchGespeichert: () -> Unit
) {
    // With no speichern, nothing is sent and no callback runs.
    val s = speichern ?: return
    // Each failure path sets a message and clears loading. Success only calls besuchGespeichert.
    s.speichern(context, body,
        onErfolg = { besuchGespeichert() },
        onFehler = { fehler -> setFehler(fehlerZuFeldern(fehler)) ; setMeldung(Format.fehlertext(fehler).text); setLoading(false) },
        onNetzwerk = { setMeldung("Netzwerkfehler"); setLoading(false) },
        onKeinToken = { setMeldung("Kein Token – bitte neu einloggen"); setLoading(false) },
        onMelden = {})
}

private fun loeschenAktion(
    loeschen: GesundheitsdatenLoeschen?, id: String, context: Context,
    setMeldung: (String) -> Unit, reload: () -> Unit
) {
    // With no loeschen, nothing is deleted and no message is shown.
    val l = loeschen ?: return
    // The record is removed as an "Encounter" resource. On success the message is set first, then
    // the list is reloaded.
    l.loeschen("Encounter", id, context,
        onErfolg = { setMeldung("Arztbesuch gelöscht"); reload() },
        onFehler = { setMeldung(Format.fehlertext(it).text) },
        onNetzwerk = { setMeldung("Netzwerkfehler") },
        onKeinToken = { setMeldung("Kein Token – bitte neu einloggen") })
}

// ── UI ─────────────────────────────────────────────────────────────────────

@Composable
fun DatePickerOkButton(
    pickerState: DatePickerState, bisDatum: MutableState<String>,
    datum: MutableState<String>, pickerTarget: MutableState<String?>
) {
    TextButton({
        pickerState.selectedDateMillis?.let { ms ->
            val d = Instant.ofEpochMilli(ms).atZone(ZoneOffset.UTC).toLocalDate().toString()
            // Any target other than "bis" writes to datum.
            if (pickerTarget.value == "bis") bisDatum.value = d else datum.value = d
        }
        // The picker closes even when no date was selected.
        pickerTarget.value = null
    }) { Text("OK") }
}

@Composable
fun PickerCloseButton(pickerTarget: MutableState<String?>) {
    TextButton({ pickerTarget.value = null }) { Text("Schließen") }
}

@Composable
fun ColumnScope.DatePickerContent(state: DatePickerState) {
    DatePicker(state = state)
}

@Composable
fun ZeitPicker(zeitPicker: TimePickerState) {
    TimePicker(state = zeitPicker)
}

@Composable
fun ZeitOkButton(
    uhrzeit: MutableState<String>,
    zeitPicker: TimePickerState,
    pickerTarget: MutableState<String?>
) {
    TextButton({
        // LocalTime.toString omits zero seconds, so 9:05 becomes "09:05", which LocalTime.parse
        // accepts later.
        uhrzeit.value = LocalTime.of(zeitPicker.hour, zeitPicker.minute).toString()
        pickerTarget.value = null
    }) { Text("OK") }
}

@Composable
fun ZeitAbbrechenButton(pickerTarget: MutableState<String?>) {
    TextButton({ pickerTarget.value = null }) { Text("Abbrechen") }
}

@Composable
fun LoeschenText(loeschViz: Arztbesuch) {
    Text(
        "${loeschViz.praxis ?: TerminJson.art(loeschViz.art)} am ${Format.datum(loeschViz.datum)} löschen?"
    )
}

@Composable
fun LoeschenBestaetigenButton(
    scope: CoroutineScope,
    loeschViz: Arztbesuch,
    loeschen: GesundheitsdatenLoeschen?,
    context: Context,
    setMeldung: (String?) -> Unit,
    reload: () -> Unit,
    dialogOpen: MutableState<Boolean>
) {
    TextButton({
        // The dialog closes before the delete starts, so it cannot be confirmed twice while the
        // request runs.
        dialogOpen.value = false
        scope.launch {
            loeschenAktion(loeschen, loeschViz.id, context, setMeldung, reload)
        }
    }) { Text("Löschen") }
}

@Composable
fun LoeschenAbbrechenButton(dialogOpen: MutableState<Boolean>) {
    TextButton({ dialogOpen.value = false }) { Text("Abbrechen") }
}

// Choosing "Allgemeinmedizin" also sets the visit type to GP.
private fun onArztChosen(v: String, arzt: MutableState<String>, artChoice: MutableState<String>) {
    // Any other choice leaves artChoice unchanged.
    arzt.value = v; if (v == "Allgemeinmedizin") artChoice.value = "GP"
}

private fun onArtChosen(v: String, artChoice: MutableState<String>) {
    artChoice.value = v
}

private fun besuchSpeichern(
    scope: CoroutineScope,
    speichern: BesuchSpeichern?, context: android.content.Context,
    setLoading: (Boolean) -> Unit, setFehler: (Map<String, String>) -> Unit,
    setMeldung: (String?) -> Unit, besuchGespeichert: () -> Unit,
    artChoice: MutableState<String>, datum: MutableState<String>,
    uhrzeit: MutableState<String>, bisDatum: MutableState<String>,
    praxis: MutableState<String>, arzt: MutableState<String>, notiz: MutableState<String>,
    kosten: MutableState<String>
) {
    // Old messages and field errors are cleared before the new attempt.
    setLoading(true)
    setMeldung(null)
    setFehler(emptyMap())
    // The end date is always parsed but only sent for hospital stays.
    val body = TerminJson.besuchBody(
        art = artChoice.value,
        datum = LocalDate.parse(datum.value),
        uhrzeit = uhrzeit.value.ifBlank { null }?.let { LocalTime.parse(it) },
        bisDatum = bisDatum.value.ifBlank { null }?.let { LocalDate.parse(it) }.takeIf { artChoice.value == "HOSPITAL" },
        praxis = praxis.value, arzt = arzt.value, notiz = notiz.value,
        kosten = kosten.value
    )
    // The body is built before the launch, so edits to the form states during the request do not
    // change what is sent.
    scope.launch {
        besuchSpeichernAktion(speichern, body, context, setLoading, setFehler, setMeldung) {
            besuchGespeichert()
        }
    }
}
