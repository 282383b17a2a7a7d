/*
 * Calls the health data run with true and discards its result, adding no dispatcher switch of its
 * own.
 */
package de.valvolia.vitacare.ui.handy

import android.content.Context
import de.valvolia.vitacare.daten.Gesundheitsdaten

/** Startet einen Import-Lauf der Gesundheitsdaten aus Health Connect. */
suspend fun healthConnectImportieren(context: Context) {
    Gesundheitsdaten.lauf(context, true)
}
