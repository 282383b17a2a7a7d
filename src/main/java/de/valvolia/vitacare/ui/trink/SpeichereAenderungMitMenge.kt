/*
 * Changes an entry's amount through the model and reports the outcome via the shared error state.
 */
package de.valvolia.vitacare.ui.trink

import androidx.compose.runtime.MutableState
import de.valvolia.vitacare.trink.TrinkModell
import de.valvolia.vitacare.trink.TrinkStand

internal suspend fun speichereAenderungMitMenge(
    modell: TrinkModell,
    eintrag: TrinkStand.Eintrag,
    menge: Int,
    fertig: () -> Unit,
    fehler: MutableState<String?>,
) {
    val meldung = modell.aendere(eintrag, menge)
    // Overwrites any earlier message, so a successful retry clears a stale error.
    fehler.value = meldung
    if (fehler.value == null) fertig()
}
