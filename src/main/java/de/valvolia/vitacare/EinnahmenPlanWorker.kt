/*
 * A WorkManager worker that refreshes the intake plan through Einnahmen.aktualisiere with the
 * application context. Any Throwable is logged, and the run still reports success.
 */
package de.valvolia.vitacare

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Frischt den Einnahme-Plan auf (siehe [Einnahmen.aktualisiere]).
 */
class EinnahmenPlanWorker(
    context: Context,
    parameter: WorkerParameters,
) : Worker(context, parameter) {

    override fun doWork(): Result = try {
        Einnahmen.aktualisiere(applicationContext)
        Result.success()
    } catch (e: Throwable) {
        // Fehler nur protokollieren; der Lauf gilt trotzdem als erfolgreich.
        Log.w("Vitacare", "Einnahme-Plan nicht aufgefrischt", e)
        // Because this returns success and not retry, WorkManager never reschedules this run after
        // a failure.
        Result.success()
    }
}
