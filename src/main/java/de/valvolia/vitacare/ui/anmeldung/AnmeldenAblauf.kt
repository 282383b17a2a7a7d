/*
 * Signs in with the current password and reports the outcome through the passed-in states: success
 * calls onAngemeldet, an API error shows its own message, a cancellation is passed on, and any
 * other exception shows a fixed connection message.
 */
package de.valvolia.vitacare.ui.anmeldung

import android.content.Context
import androidx.compose.runtime.MutableState
import de.valvolia.vitacare.VitacareApi
import de.valvolia.vitacare.daten.Sitzung

/** Ablauf der Anmeldung (ohne Compose): Anmeldung auslösen, Ergebnis melden. */
internal suspend fun anmeldenAblauf(
    context: Context,
    email: String,
    passwortState: MutableState<String>,
    fehlerState: MutableState<String?>,
    laedtState: MutableState<Boolean>,
    onAngemeldet: () -> Unit,
) {
    try {
        Sitzung.anmelden(context, email, passwortState.value)
        onAngemeldet()
    } catch (e: VitacareApi.Fehler) {
        fehlerState.value = e.message
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Exception) {
        fehlerState.value = "Keine Verbindung zu Vitacare. Bitte Netz prüfen und erneut versuchen."
    }
    // This runs after success and after either caught error, so the loading flag is cleared
    // whatever the outcome.
    laedtState.value = false
}
