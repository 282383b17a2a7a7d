/*
 * Deletes the visit on the IO dispatcher and navigates back on success, otherwise shows the error
 * text.
 */
package de.valvolia.vitacare.ui.termine

import android.content.Context

import androidx.compose.runtime.MutableState

import de.valvolia.vitacare.daten.Arztbesuch
import de.valvolia.vitacare.daten.TerminDaten

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Löscht den Arztbesuch und kehrt zurück.
internal suspend fun loescheFormular(
    context: Context,
    besuch: Arztbesuch,
    meldung: MutableState<String?>,
    zurueck: () -> Unit,
) {
    val loescheErgebnis = runCatching { withContext(Dispatchers.IO) { TerminDaten.loesche(context, besuch.id) } }
    when {
        loescheErgebnis.isSuccess -> zurueck()
        else -> loescheErgebnis.exceptionOrNull()?.let {
            // On failure an exception is always present, so a message is set, with a fixed text
            // when the exception has none.
            meldung.value = it.message ?: "Nicht gelöscht."
        }
    }
}
