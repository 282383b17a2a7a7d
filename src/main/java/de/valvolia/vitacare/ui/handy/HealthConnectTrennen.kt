/*
 * Disconnects health data off the main thread, then bumps a Compose counter so anything reading it
 * recomposes.
 */
package de.valvolia.vitacare.ui.handy

import android.content.Context
import androidx.compose.runtime.MutableIntState
import de.valvolia.vitacare.daten.Gesundheitsdaten
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Trennt Health Connect auf dem IO-Dispatcher und zählt danach die Runde weiter. */
suspend fun healthConnectTrennen(context: Context, runde: MutableIntState) {
    withContext(Dispatchers.IO) {
        Gesundheitsdaten.trenne(context)
    }
    // Runs only after the disconnect returns; if that call throws, the counter stays unchanged.
    runde.intValue += 1
}
