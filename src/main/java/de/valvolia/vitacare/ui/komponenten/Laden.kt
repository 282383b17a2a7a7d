/*
 * Runs a suspending loader in a LaunchedEffect keyed by the caller's keys plus a restart counter.
 * Data, error and the loading flag live in remembered Compose state, so they survive
 * recomposition. Each run switches to Dispatchers.IO, and the returned refresh lambda bumps the
 * counter to start the same path again.
 */
package de.valvolia.vitacare.ui.komponenten

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lädt die Daten über [holen] auf dem IO-Dispatcher, sobald sich einer der [schluessel] ändert oder ein erneutes
 * Laden angefordert wird, und liefert Daten, Fehler und Ladezustand als [Ladung].
 */
@Composable
fun <T> rememberLadung(
    vararg schluessel: Any?,
    holen: suspend () -> T,
): Ladung<T> {
    val daten = remember { mutableStateOf<T?>(null) }
    val fehler = remember { mutableStateOf<Throwable?>(null) }
    val laedt = remember { mutableStateOf(true) }
    val neuZaehler = remember { mutableIntStateOf(0) }

    // Der zusätzliche Zählerschlüssel erzwingt auf explizite Anfrage denselben Ladeweg.
    LaunchedEffect(*schluessel, neuZaehler.intValue) {
        laedt.value = true
        try {
            // Earlier data stays visible while a reload runs and after a failed reload, since
            // daten is overwritten only on success.
            daten.value = withContext(Dispatchers.IO) { holen() }
            fehler.value = null
        } catch (unterbrochen: CancellationException) {
            // Ein Abbruch wird weitergereicht und nicht als Ladefehler gespeichert.
            throw unterbrochen
        } catch (e: Exception) {
            fehler.value = e
        }
        laedt.value = false
    }

    // Remembered once, so callers always get the same lambda; raising the counter changes an
    // effect key, which relaunches loading.
    val neu = remember { { neuZaehler.intValue++; Unit } }
    @Suppress("UNCHECKED_CAST")
    return Ladung(daten.value as T, fehler.value, laedt.value, neu)
}
