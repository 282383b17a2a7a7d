/*
 * Submits a Getraenk, amount and Instant to the model's nachtrag, then mirrors its message into
 * the error state.
 */
package de.valvolia.vitacare.ui.trink

import androidx.compose.runtime.MutableState
import de.valvolia.vitacare.trink.TrinkModell
import de.valvolia.vitacare.trink.TrinkStand
import java.time.Instant

internal suspend fun speichereNachtrag(
    modell: TrinkModell,
    getraenk: TrinkStand.Getraenk,
    menge: Int,
    zeit: Instant,
    fertig: () -> Unit,
    fehler: MutableState<String?>,
) {
    val meldung = modell.nachtrag(getraenk, menge, zeit)
    fehler.value = meldung
    // A null message counts as success and triggers fertig; otherwise the message stays shown.
    if (fehler.value == null) fertig()
}
