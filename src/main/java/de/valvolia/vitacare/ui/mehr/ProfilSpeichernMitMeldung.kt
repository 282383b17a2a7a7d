/*
 * Runs the profile save off the main thread and turns the outcome into UI state: a success or
 * error message, per-field errors, a bumped counter on success, and a cleared saving flag.
 */
package de.valvolia.vitacare.ui.mehr

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import de.valvolia.vitacare.VitacareApi
import de.valvolia.vitacare.ui.komponenten.Ton
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun profilSpeichernMitMeldung(
    d: ProfilDaten,
    context: Context,
    name: MutableState<String>,
    geburtsdatum: MutableState<LocalDate?>,
    geschlecht: MutableState<String>,
    groesse: MutableState<String>,
    meldung: MutableState<Pair<String, Ton>?>,
    runde: MutableIntState,
    feldfehler: MutableState<Map<String, String>>,
    speichert: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) {
            profilSpeichern(d, context, name, geburtsdatum, geschlecht, groesse)
        }
        meldung.value = "Gespeichert." to Ton.ERFOLG
        // Only incremented on success; failures leave it unchanged.
        ++runde.value
    } catch (fehler: VitacareApi.Fehler) {
        feldfehler.value = fehler.felder
        // API errors carry per-field messages; a null message falls back to the generic text.
        meldung.value = (fehler.message ?: "Nicht gespeichert.") to Ton.FEHLER
    } catch (e: Exception) {
        meldung.value = "Keine Verbindung zu Vitacare." to Ton.FEHLER
    }
    // Reached after success and after both caught failures, so the saving flag is reset either
    // way.
    speichert.value = false
}
