package de.valvolia.vitacare.daten

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Führt [Standort.lauf] einmal aus. Fehler werden nur protokolliert, der Lauf gilt trotzdem als erfolgreich.
 */
class StandortWorker(context: Context, parameter: WorkerParameters) :
    CoroutineWorker(context, parameter) {

    override suspend fun doWork(): Result {
        try {
            Standort.lauf(applicationContext)
        } catch (fehler: Throwable) {
            Log.w("Vitacare", "Standort gescheitert", fehler)
        }
        return Result.success()
    }
}
