/*
 * WorkManager worker that runs the Health Connect import once, with false as the second argument.
 * It logs any exception under "Vitacare" and always reports success, so a failed import never
 * counts as failed work.
 */
package de.valvolia.vitacare.daten

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

/** Hintergrundlauf für den Import aus Health Connect. */
class GesundheitsWorker(context: Context, parameter: WorkerParameters) :
    CoroutineWorker(context, parameter) {

    override suspend fun doWork(): Result {
        // Fehler werden nur protokolliert; der Lauf meldet immer Erfolg.
        runCatching { Gesundheitsdaten.lauf(applicationContext, false) }
            .onFailure { Log.w("Vitacare", "Health Connect gescheitert", it) }
        return Result.success()
    }
}
