/*
 * Saves the form on the IO dispatcher, optionally adds the saved visit to the calendar, then
 * navigates back. Any failure is written into Compose state instead of being rethrown.
 */
package de.valvolia.vitacare.ui.termine

import android.content.Context

import androidx.compose.runtime.MutableState

import de.valvolia.vitacare.VitacareApi
import de.valvolia.vitacare.daten.Arztbesuch
import de.valvolia.vitacare.daten.TerminDaten

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

// Speichert das Formular. Bei Fehlern werden die Feldfehler in fehler gehalten,
// eine Meldung gibt es nur, wenn kein Feld betroffen ist.
internal suspend fun speichereFormular(
    context: Context,
    besuch: Arztbesuch?,
    inhalt: JSONObject,
    kalender: MutableState<Boolean>,
    fehler: MutableState<Map<String, String>>,
    meldung: MutableState<String?>,
    speichert: MutableState<Boolean>,
    zurueck: () -> Unit,
) {
    try {
        // besuch?.id passes null when no existing visit is being edited.
        val gespeichert = withContext(Dispatchers.IO) { TerminDaten.speichere(context, besuch?.id, inhalt) }
        if (kalender.value) {
            inKalender(context, gespeichert)
        }
        zurueck()
    } catch (e: VitacareApi.Fehler) {
        fehler.value = e.felder
        // Field errors appear at their fields, and the general message is cleared whenever any
        // field is affected.
        meldung.value = if (e.felder.isEmpty()) e.message else null
    } catch (e: Exception) {
        meldung.value = "Keine Verbindung zu Vitacare."
    }
    // Reached after success and after either caught error, so the saving flag is reset.
    speichert.value = false
}
