/*
 * Registers an account from the name, email and password states and reports the result. Success
 * calls onAngemeldet. An API error fills the per-field error map and shows the general message
 * only when that map is empty. Any other exception shows a fixed connection message.
 */
package de.valvolia.vitacare.ui.anmeldung

import android.content.Context
import androidx.compose.runtime.MutableState
import de.valvolia.vitacare.VitacareApi
import de.valvolia.vitacare.daten.Sitzung

/** Ablauf des Registrierens (ohne Compose): Registrieren auslösen, Ergebnis melden. */
internal suspend fun kontoErstellenAblauf(
    context: Context,
    onAngemeldet: () -> Unit,
    nameState: MutableState<String>,
    emailState: MutableState<String>,
    passwortState: MutableState<String>,
    felderState: MutableState<Map<String, String>>,
    fehlerState: MutableState<String?>,
    laedtState: MutableState<Boolean>,
) {
    try {
        Sitzung.registrieren(
            context,
            nameState.value,
            emailState.value,
            passwortState.value,
        )
        onAngemeldet()
    } catch (e: VitacareApi.Fehler) {
        // This is overwritten on every API error, so an empty map clears field markings left by an
        // earlier attempt.
        felderState.value = e.felder
        // Feldfehler werden an den Feldern gezeigt, sonst die allgemeine Meldung
        fehlerState.value = if (e.felder.isEmpty()) e.message else null
    } catch (e: Exception) {
        fehlerState.value = "Keine Verbindung zu Vitacare. Bitte Netz prüfen und erneut versuchen."
    }
    laedtState.value = false
}
