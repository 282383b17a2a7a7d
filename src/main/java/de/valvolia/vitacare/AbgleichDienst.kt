/*
 * Runs the pulse-oximeter sync as a connected-device foreground service, with a silent, ongoing
 * notification shown for as long as the run takes. Callers go through starte, which starts the
 * service and passes the reason as an extra. onStartCommand puts the service in the foreground,
 * launches one Abgleich.laufe on the main-thread scope, and then releases the Wecker, removes the
 * notification and stops. If the service cannot start, or cannot enter the foreground, the same
 * reason goes to Planung.sofort instead. The laeuft flag keeps overlapping start commands from
 * launching a second run.
 */
package de.valvolia.vitacare

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Vordergrunddienst für die kurze Übertragung vom Pulsoximeter: die Mitteilung zeigt, was gerade
 * passiert, ohne Ton, Vibration und Licht.
 */
class AbgleichDienst : Service() {

    /**
     * SupervisorJob keeps one failed run from cancelling the scope, and the cancel in onDestroy
     * also ends a running sync, which then goes through its finally block.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * This flag is set at launch and cleared in the finally block, and is read and written only on
     * the main thread.
     */
    private var laeuft = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        kanal(this)
        val mitteilung = NotificationCompat
            .Builder(this, KANAL)
            .setSmallIcon(R.drawable.ic_mitteilung)
            .setContentTitle("Übertrage vom Pulsoximeter …")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setSilent(true)
            .setOngoing(true)
            .setShowWhen(false)
            .build()
        try {
            // This is called on every start command, before the laeuft check, because a service
            // started with startForegroundService must enter the foreground each time, even while
            // a run is in progress.
            startForeground(MITTEILUNG, mitteilung, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        } catch (e: Exception) {
            // Vordergrund verweigert: der Abgleich läuft stattdessen über den WorkManager.
            Log.w(TAG, "startForeground verweigert", e)
            // If the intent is null or has no reason extra, the run counts as ALARM.
            val grund = intent?.getStringExtra(ANLASS) ?: Protokoll.WECKER
            Planung.sofort(this, grund)
            Wecker.lassSchlafen()
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // A second start during a run only renews the foreground state, and its reason is dropped.
        if (laeuft) return START_NOT_STICKY
        laeuft = true
        val grund = intent?.getStringExtra(ANLASS) ?: Protokoll.WECKER
        scope.launch {
            try {
                // After Bluetooth is switched on, the run waits 5000 ms before the sync starts.
                if (grund == Protokoll.BLUETOOTH) delay(BLUETOOTH_WARTEN_MS)
                Abgleich.laufe(this@AbgleichDienst, grund)
            } finally {
                laeuft = false
                Wecker.lassSchlafen()
                stopForeground(STOP_FOREGROUND_REMOVE)
                // Calling stopSelf without an ID stops the service even if newer start commands
                // arrived during the run.
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    /**
     * This releases the Wecker again, which covers the case where the service is destroyed before
     * the launched run reaches its finally block.
     */
    override fun onDestroy() {
        scope.cancel()
        Wecker.lassSchlafen()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val TAG = "Vitacare"
        private const val KANAL = "abgleich"
        private const val MITTEILUNG = 3
        private const val ANLASS = "anlass"

        // Wartezeit nach dem Einschalten von Bluetooth, bevor der Abgleich beginnt.
        private const val BLUETOOTH_WARTEN_MS = 5000L

        /**
         * startForegroundService throws if a foreground start is not allowed at this moment, so
         * the Wecker is released and the run is handed to WorkManager with the same reason.
         */
        fun starte(context: Context, anlass: String) {
            try {
                context.startForegroundService(
                    Intent(context, AbgleichDienst::class.java).putExtra(ANLASS, anlass),
                )
            } catch (e: Exception) {
                Log.w(TAG, "Vordergrunddienst nicht erlaubt, Abgleich über WorkManager", e)
                // Der Dienst startet nicht: den Wecker freigeben und den Lauf dem WorkManager
                // übergeben.
                Wecker.lassSchlafen()
                Planung.sofort(context, anlass)
            }
        }

        /**
         * Creating a channel whose ID already exists changes nothing important, so calling this on
         * every start is harmless.
         */
        private fun kanal(context: Context) {
            val nm = context.getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(
                NotificationChannel(
                    KANAL,
                    "Abgleich im Hintergrund",
                    NotificationManager.IMPORTANCE_MIN,
                ).apply {
                    description =
                        "Erscheint während der kurzen Übertragung vom Pulsoximeter – ohne Ton"
                    setSound(null, null)
                    enableVibration(false)
                    enableLights(false)
                    setShowBadge(false)
                },
            )
        }
    }
}
