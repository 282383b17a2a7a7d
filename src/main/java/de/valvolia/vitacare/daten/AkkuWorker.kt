/*
 * Runs as the unique periodic job that AkkuMeldung.plane enqueues, and performs one battery report
 * per run.
 */
package de.valvolia.vitacare.daten

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** Regelmäßiger Hintergrundlauf der Akkumeldung. */
class AkkuWorker(context: Context, parameter: WorkerParameters) : CoroutineWorker(context, parameter) {

    override suspend fun doWork(): Result {
        // runCatching also absorbs exceptions that lauf does not handle itself.
        runCatching { AkkuMeldung.lauf(applicationContext) }
            .onFailure { Log.w("Vitacare", "Akkustand gescheitert", it) }
        // Auch bei einem Fehler erfolgreich: der nächste planmäßige Lauf versucht es erneut.
        return Result.success()
    }
}
