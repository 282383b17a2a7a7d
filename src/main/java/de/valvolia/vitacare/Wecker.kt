/*
 * Wakes the device for a sync through AlarmManager, sending a broadcast to WeckerEmpfaenger on the
 * elapsed-realtime clock, exactly when allowed and otherwise in Android's inexact window. Each
 * scheduling also stores the expected due time as wall-clock millis in its own preferences.
 * stelleWennNoetig reads that time to re-arm soon when it has passed, and beende cancels the same
 * PendingIntent and clears it. A separate timed partial wake lock keeps the device awake during a
 * sync. halteWach and lassSchlafen both touch one shared field and are synchronized on the object.
 */
package de.valvolia.vitacare

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log

/**
 * Weckt das Handy für den Abgleich über den AlarmManager – exakt, wenn
 * Android es erlaubt, sonst im ungenaueren Fenster.
 */
object Wecker {

    private const val DATEI = "vitacare-wecker"
    private const val FAELLIG = "faellig"

    /** Abstand zwischen zwei Weckrufen in Millisekunden (der gespeicherte Takt ist in Minuten). */
    fun taktMs(context: Context): Long = Speicher.takt(context) * 60_000L

    private const val TAG = "Vitacare"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(DATEI, Context.MODE_PRIVATE)

    /**
     * Request code 0 and the same explicit intent give the same PendingIntent on every call, so a
     * new stelle replaces the pending alarm and cancel in beende matches it.
     */
    private fun ausloeser(context: Context): PendingIntent = PendingIntent.getBroadcast(
        context,
        0,
        Intent(context, WeckerEmpfaenger::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /**
     * Stellt den nächsten Abgleich.
     *
     * Exakt nur, wenn exakte Weckrufe erlaubt sind – sonst das Fenster, das
     * Android von sich aus einhält.
     */
    fun stelle(context: Context, verzoegerung: Long = taktMs(context)) {
        val manager = context.getSystemService(AlarmManager::class.java)
        // elapsedRealtime keeps counting in deep sleep and ignores wall-clock changes, which
        // matches the ELAPSED_REALTIME_WAKEUP type used below.
        val zeit = SystemClock.elapsedRealtime() + verzoegerung
        val exakt = manager.canScheduleExactAlarms()
        if (exakt) {
            manager.setExactAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP, zeit, ausloeser(context)
            )
        } else {
            manager.setAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP, zeit, ausloeser(context)
            )
        }
        // This is stored in wall-clock time, not on the alarm's clock, so faellig and
        // stelleWennNoetig can compare it with currentTimeMillis.
        prefs(context).edit().putLong(FAELLIG, System.currentTimeMillis() + verzoegerung).apply()
    }

    /**
     * Stellt einen Weckruf, wenn keiner ansteht oder der letzte schon länger
     * als eine Minute überfällig ist.
     */
    fun stelleWennNoetig(context: Context) {
        val faellig = prefs(context).getLong(FAELLIG, 0L)
        // With nothing stored the value is 0, so this is always true and the first call schedules.
        // If the alarm was due at 10:00:00 and it is now 10:00:30, the check is false. At 10:01:30
        // it is true.
        val ueberfaellig = faellig < System.currentTimeMillis() - 60_000L
        if (ueberfaellig) {
            // Bald holen: schon länger kam nichts.
            stelle(context, verzoegerung = 60_000L)
        }
    }

    /**
     * Clearing the due time makes faellig return null and makes the next stelleWennNoetig schedule
     * again.
     */
    fun beende(context: Context) {
        context.getSystemService(AlarmManager::class.java).cancel(ausloeser(context))
        prefs(context).edit().remove(FAELLIG).apply()
    }

    /** Wann wir das Nächste erwarten – für die Anzeige. */
    fun faellig(context: Context): Long? =
        prefs(context).getLong(FAELLIG, 0L).takeIf { it > 0 }

    // ── Wachbleiben ───────────────────────────────────────────────────────
    //
    // Ein angestoßener Abgleich darf nicht mitten in den Schlaf rutschen.
    // Kurz und begrenzt – und wieder loslassen, sobald er fertig oder gescheitert ist.

    private const val WACH_MS = 3 * 60_000L
    /**
     * Shared by halteWach and lassSchlafen. It is null when no lock has been taken or after
     * release.
     */
    private var wachhalter: PowerManager.WakeLock? = null

    @Synchronized
    fun halteWach(context: Context) {
        // A second call while the lock is held does nothing. Once the three-minute timeout has
        // passed, isHeld is false and a fresh lock is taken.
        if (wachhalter?.isHeld == true) return
        val pm = context.getSystemService(PowerManager::class.java)
        wachhalter = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "vitacare:abgleich").apply {
            // The timeout releases the lock by itself even if lassSchlafen is never called.
            acquire(WACH_MS)
        }
    }

    @Synchronized
    fun lassSchlafen() {
        // Releasing a lock that is no longer held, for example after its timeout, throws. That is
        // why release is guarded by isHeld.
        wachhalter?.let { if (it.isHeld) it.release() }
        wachhalter = null
    }

    internal fun log(text: String) = Log.i(TAG, text)
}
