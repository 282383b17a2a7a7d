/*
 * Saves the form's measurement and maps the outcome onto the form state. Success calls
 * gespeichert, API errors fill field or form messages, and any other exception shows a connection
 * message. arbeitet is then reset to false.
 */
package de.valvolia.vitacare.ui.vitalwerte

import android.content.Context
import androidx.compose.runtime.MutableState
import de.valvolia.vitacare.VitacareApi
import de.valvolia.vitacare.daten.Messart
import java.math.BigDecimal
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun messwertSpeichern(
    gespeichert: () -> Unit,
    context: Context,
    hauptwert: Result<BigDecimal>,
    nebenwert: Result<BigDecimal>?,
    gemesseneZeit: Instant?,
    ausgewaehlteArt: MutableState<Messart>,
    notiz: MutableState<String>,
    feldFehler: MutableState<Map<String, String>>,
    formularFehler: MutableState<String?>,
    arbeitet: MutableState<Boolean>,
) {
    try {
        // messwertErfassen runs on the IO dispatcher, while the state writes below run back on the
        // caller's context.
        withContext(Dispatchers.IO) {
            messwertErfassen(
                context = context,
                hauptwert = hauptwert,
                nebenwert = nebenwert,
                gemesseneZeit = gemesseneZeit,
                ausgewaehlteArt = ausgewaehlteArt,
                notiz = notiz,
            )
        }
        gespeichert()
    } catch (fehler: VitacareApi.Fehler) {
        feldFehler.value = fehler.felder
        // The form shows the general message only when the error names no fields; otherwise the
        // per-field messages carry it.
        formularFehler.value =
            if (fehler.felder.isEmpty()) fehler.message else null
    } catch (_: Exception) {
        formularFehler.value = "Keine Verbindung zu Vitacare."
    }
    arbeitet.value = false
}
