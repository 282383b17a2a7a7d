/*
 * Deletes a measurement through VitalDaten on the IO dispatcher; a measurement without an id is
 * skipped and nothing is deleted.
 */
package de.valvolia.vitacare.ui.vitalwerte

import android.content.Context
import de.valvolia.vitacare.daten.Messwert
import de.valvolia.vitacare.daten.VitalDaten
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun messwertLoeschen(messwert: Messwert, context: Context) =
    withContext(Dispatchers.IO) {
        val id = messwert.id ?: return@withContext
        VitalDaten.loesche(context, id)
    }
