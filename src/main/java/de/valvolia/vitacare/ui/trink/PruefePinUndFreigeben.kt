/*
 * Checks the entered PIN with the model, clears the running flag, then either hands the Freigabe
 * to ok or shows an error and empties the PIN.
 */
package de.valvolia.vitacare.ui.trink

import androidx.compose.runtime.MutableState
import de.valvolia.vitacare.trink.TrinkModell

internal suspend fun pruefePinUndFreigeben(
    modell: TrinkModell,
    ok: (TrinkModell.Freigabe) -> Unit,
    pin: MutableState<String>,
    laeuft: MutableState<Boolean>,
    fehler: MutableState<String?>,
) {
    val ergebnis = modell.pruefePin(pin.value)
    laeuft.value = false
    // Copied to a local so the null check smart-casts it for ok.
    val freigabe = ergebnis.freigabe
    if (freigabe != null) {
        ok(freigabe)
    } else {
        fehler.value = ergebnis.meldung ?: "Das hat nicht geklappt."
        pin.value = ""
    }
}
