/*
 * Queues AbgleichWorker runs through WorkManager: an hourly periodic run and a one-off run, both
 * waiting for a network connection. Each run carries ANLASS input naming its trigger. beende stops
 * Wecker and cancels both unique works.
 */
package de.valvolia.vitacare

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

import java.util.concurrent.TimeUnit

// Puffer für den Wächter, in Millisekunden.
private const val WAECHTER_PUFFER_MS = 5 * 60_000L

object Planung {

    const val REGELMAESSIG = "abgleich-stuendlich"
    private const val SOFORT = "abgleich-sofort"
    const val ANLASS = "anlass"

    private val mitNetz = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    /** Stündlicher Abgleich, nur mit Netz. */
    fun planeRegelmaessig(context: Context) {
        // UPDATE keeps an existing hourly schedule and applies the new request to it, so repeated
        // calls do not start a second chain. Failed runs retry after 10, then 20, then 40 minutes.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            REGELMAESSIG,
            ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<AbgleichWorker>(1, TimeUnit.HOURS)
                .setConstraints(mitNetz)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.MINUTES)
                .setInputData(workDataOf(ANLASS to Protokoll.REGELMAESSIG))
                .build(),
        )
    }

    /** Einmaliger Abgleich, sobald Netz da ist. */
    fun sofort(context: Context, anlass: String) {
        WorkManager.getInstance(context).enqueueUniqueWork(
            SOFORT,
            // Steht schon ein Lauf an, bleibt er; der neue entfällt.
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<AbgleichWorker>()
                .setConstraints(mitNetz)
                .setInputData(workDataOf(ANLASS to anlass))
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 2, TimeUnit.MINUTES)
                .build(),
        )
    }

    /**
     * Cancels by unique name, so runs queued under REGELMAESSIG or SOFORT stop, wherever they were
     * queued.
     */
    fun beende(context: Context) {
        Wecker.beende(context)
        WorkManager.getInstance(context).cancelUniqueWork(REGELMAESSIG)
        WorkManager.getInstance(context).cancelUniqueWork(SOFORT)
    }
}
