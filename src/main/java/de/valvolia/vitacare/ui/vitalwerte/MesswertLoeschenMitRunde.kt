/*
 * Wraps the deletion so that any exception it throws is swallowed, then raises the shared round
 * counter, which its Compose readers observe.
 */
package de.valvolia.vitacare.ui.vitalwerte

import android.content.Context
import androidx.compose.runtime.MutableIntState
import de.valvolia.vitacare.daten.Messwert

/** Löscht den Messwert und zählt die Runde auch bei fehlgeschlagenem Löschen hoch. */
internal suspend fun messwertLoeschenMitRunde(
    messwert: Messwert,
    context: Context,
    runde: MutableIntState,
) {
    runCatching { messwertLoeschen(messwert, context) }
    runde.intValue = runde.intValue + 1
}
