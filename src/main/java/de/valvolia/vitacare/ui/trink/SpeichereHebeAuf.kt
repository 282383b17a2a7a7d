/*
 * Passes an entry to the model's hebeAuf and reports the outcome through the shared error state.
 */
package de.valvolia.vitacare.ui.trink

import androidx.compose.runtime.MutableState
import de.valvolia.vitacare.trink.TrinkModell
import de.valvolia.vitacare.trink.TrinkStand

internal suspend fun speichereHebeAuf(
    modell: TrinkModell,
    eintrag: TrinkStand.Eintrag,
    fertig: () -> Unit,
    fehler: MutableState<String?>,
) {
    val meldung = modell.hebeAuf(eintrag)
    fehler.value = meldung
    // fertig runs only when no message came back.
    if (fehler.value == null) fertig()
}
