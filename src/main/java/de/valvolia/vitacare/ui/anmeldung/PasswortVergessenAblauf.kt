/*
 * Requests a password reset for the entered email and sets gesendetState on success. An API error
 * shows the email field's message if there is one, or else the general message. Other exceptions
 * show a fixed connection message.
 */
package de.valvolia.vitacare.ui.anmeldung

import android.content.Context
import androidx.compose.runtime.MutableState
import de.valvolia.vitacare.VitacareApi
import de.valvolia.vitacare.daten.Sitzung

/** Ablauf von "Passwort vergessen" (ohne Compose): Reset anfragen, Ergebnis melden. */
internal suspend fun passwortVergessenAblauf(
    context: Context,
    emailState: MutableState<String>,
    gesendetState: MutableState<Boolean>,
    fehlerState: MutableState<String?>,
    laedtState: MutableState<Boolean>,
) {
    try {
        Sitzung.passwortVergessen(context, emailState.value)
        gesendetState.value = true
    } catch (e: VitacareApi.Fehler) {
        // Only the "email" entry is used. If felder holds just a "name" entry, the general message
        // is shown instead.
        fehlerState.value = e.felder["email"] ?: e.message
    } catch (e: Exception) {
        fehlerState.value = "Keine Verbindung zu Vitacare. Bitte Netz prüfen und erneut versuchen."
    }
    laedtState.value = false
}
