/*
 * A WorkManager worker that resends queued intakes through Einnahmen.sendeVorgemerkte and asks
 * WorkManager to retry while that call returns false.
 */
package de.valvolia.vitacare

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Reicht vorgemerkte Einnahmen nach (siehe [Einnahmen.sendeVorgemerkte]).
 */
class EinnahmenSendenWorker(
    context: Context,
    parameter: WorkerParameters,
) : Worker(context, parameter) {

    override fun doWork(): Result {
        // runAttemptCount counts from 0. A failed send on count 9 returns retry, but on count 10
        // it returns success, which ends the retries.
        val erledigt = Einnahmen.sendeVorgemerkte(applicationContext)
        // Gescheitert: später erneut versuchen, nach 10 Versuchen aufgeben.
        return if (erledigt || runAttemptCount >= 10) Result.success() else Result.retry()
    }
}
