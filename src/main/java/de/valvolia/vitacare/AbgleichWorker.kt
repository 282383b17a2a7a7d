/*
 * Runs the sync from WorkManager, taking the reason from input data and defaulting to PERIODIC.
 * Periodic runs that come too soon after the last logged run are skipped. The result of
 * Abgleich.laufe decides whether the work is retried or counts as a success.
 */
package de.valvolia.vitacare

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Führt den Abgleich über den WorkManager aus; beim periodischen Lauf wird zuerst der Wecker
 * geprüft.
 */
class AbgleichWorker(context: Context, parameter: WorkerParameters) :
    CoroutineWorker(context, parameter) {

    override suspend fun doWork(): Result {
        val anlass = inputData.getString(Planung.ANLASS) ?: Protokoll.REGELMAESSIG
        // Liegt der letzte Lauf weniger als einen Takt plus fünf Minuten zurück, entfällt dieser.
        if (anlass == Protokoll.REGELMAESSIG) {
            Wecker.stelleWennNoetig(applicationContext)
            val letzterLauf = Protokoll.letzterLauf(applicationContext) ?: 0L
            // With a 60-minute Takt, the limit is 65 minutes, so a run 50 minutes after the last
            // one is skipped. If no run has been logged, the value 0 is used and the run always
            // goes ahead.
            if (System.currentTimeMillis() - letzterLauf <
                Wecker.taktMs(applicationContext) + 5 * 60_000L
            ) {
                return Result.success()
            }
        }
        // On NOCHMAL the work is retried while runAttemptCount is 0 to 4, and after that the
        // result counts as a success.
        return when (Abgleich.laufe(applicationContext, anlass, runAttemptCount) { stopReason }) {
            Abgleich.Ausgang.NOCHMAL ->
                if (runAttemptCount < 5) Result.retry()
                else Result.success()
            else -> Result.success()
        }
    }
}
