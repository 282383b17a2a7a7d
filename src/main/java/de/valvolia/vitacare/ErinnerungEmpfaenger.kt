/*
 * A broadcast receiver for the reminder alarm. For the "taken" action it first records the intake
 * with the "um" extra, and then it calls Einnahmen.melde for every broadcast. Exceptions are
 * logged and never rethrown.
 */
package de.valvolia.vitacare

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Empfängt den Erinnerungsalarm und das „Genommen“-Stichwort.
 */
class ErinnerungEmpfaenger : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        runCatching {
            if (intent.action == Einnahmen.AKTION_GENOMMEN) {
                // If the "um" extra is missing, getLongExtra passes 0L.
                Einnahmen.genommen(
                    context,
                    intent.getLongExtra(Einnahmen.EXTRA_UM, 0L),
                )
            }
            // This runs for every action, and after genommen when that branch applies.
            Einnahmen.melde(context)
        }.onFailure { ausnahme ->
            // Fehler nur protokollieren, nicht weiterwerfen.
            Log.w("Vitacare", "Erinnerung gescheitert", ausnahme)
        }
    }
}
