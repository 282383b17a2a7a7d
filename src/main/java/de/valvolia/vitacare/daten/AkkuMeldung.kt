/*
 * Optionally reports battery percentage and charging state to the server. Preferences hold the on
 * switch, interval, low-battery rule, round counter, last success and last error. setze writes the
 * settings, then either schedules a unique periodic AkkuWorker job or cancels it. Each worker run
 * calls lauf, which reads the battery, lets HandyRegeln decide whether to send unless forced, and
 * records the outcome for display.
 */
package de.valvolia.vitacare.daten

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.BatteryManager
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import de.valvolia.vitacare.Speicher
import de.valvolia.vitacare.VitacareApi
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Akkustand an den Veranstalter.
 *
 * Standardmäßig aus – und erst dann Hintergrundarbeit, wenn sie eingeschaltet
 * wurde. Gesendet werden nur Prozent und ob geladen wird.
 */
object AkkuMeldung {

    private const val DATEI = "vitacare-akku"
    private const val AUFTRAG = "akku-takt"

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences(DATEI, Context.MODE_PRIVATE)

    fun an(c: Context): Boolean = prefs(c).getBoolean("an", false)

    /** In Minuten. */
    fun takt(c: Context): Int = prefs(c).getInt("takt", 60)

    /**
     * The null fallback only satisfies Kotlin's nullable return, so callers always get a string.
     */
    fun beiNiedrig(c: Context): String = prefs(c).getString("niedrig", "SELTENER") ?: "SELTENER"

    /**
     * Null until the first successful send. After that it holds the send time in millis and the
     * percentage sent.
     */
    fun zuletzt(c: Context): Pair<Long, Int>? {
        val p = prefs(c)
        if (!p.contains("zuletzt.zeit")) return null
        return p.getLong("zuletzt.zeit", 0) to p.getInt("zuletzt.prozent", 0)
    }

    fun fehler(c: Context): String? = prefs(c).getString("fehler", null)

    data class Akku(val prozent: Int, val laedt: Boolean)

    fun akku(c: Context): Akku {
        val bm = c.getSystemService(BatteryManager::class.java)
        val prozent = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        // Registering with a null receiver only returns the last sticky battery intent. With no
        // intent, status is null, and that counts as not charging.
        val status = c.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            ?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        val laedt = status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL
        return Akku(prozent, laedt)
    }

    fun setze(c: Context, an: Boolean? = null, takt: Int? = null, beiNiedrig: String? = null) {
        val e = prefs(c).edit()
        an?.let { e.putBoolean("an", it) }
        takt?.let { e.putInt("takt", it) }
        beiNiedrig?.let { e.putString("niedrig", it) }
        e.apply()
        // UPDATE changes the existing periodic job in place, so a new interval takes effect.
        // Switching off cancels the job.
        if (an(c)) plane(c, ExistingPeriodicWorkPolicy.UPDATE) else aus(c)
    }

    /**
     * The default KEEP leaves an already enqueued job and its timing untouched, so repeated calls
     * do not restart the period. WorkManager does not run periodic work more often than every 15
     * minutes, even if takt is smaller.
     */
    fun plane(c: Context, regel: ExistingPeriodicWorkPolicy = ExistingPeriodicWorkPolicy.KEEP) {
        if (!an(c)) return
        val auftrag = PeriodicWorkRequestBuilder<AkkuWorker>(takt(c).toLong(), TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(c).enqueueUniquePeriodicWork(AUFTRAG, regel, auftrag)
    }

    fun aus(c: Context) {
        prefs(c).edit().putBoolean("an", false).apply()
        WorkManager.getInstance(c).cancelUniqueWork(AUFTRAG)
    }

    /**
     * Ein Lauf. Mit `erzwingen` wird auch gesendet, wenn die Meldung aus ist
     * oder die Regel für den Akkustand dagegen spricht.
     */
    fun lauf(c: Context, erzwingen: Boolean = false): Boolean {
        if (!an(c) && !erzwingen) return false
        if (Speicher.schluessel(c) == null) return false

        val akku = akku(c)
        // Laufende Nummer dieses Laufs; gespeichert wird schon die nächste.
        val runde = prefs(c).getInt("runde", 0)
        prefs(c).edit().putInt("runde", runde + 1).apply()

        if (!erzwingen && !HandyRegeln.akkuSenden(akku.prozent, akku.laedt, beiNiedrig(c), runde)) return false

        return try {
            VitacareApi.sendeAkku(c, akku.prozent, akku.laedt)
            prefs(c).edit()
                .putLong("zuletzt.zeit", System.currentTimeMillis())
                .putInt("zuletzt.prozent", akku.prozent)
                .remove("fehler").apply()
            true
        } catch (e: IOException) {
            // Only IOException is caught here. The last success stays as it was, and other
            // exceptions reach the caller.
            prefs(c).edit().putString("fehler", e.message ?: "Nicht gesendet").apply()
            false
        }
    }
}
