/*
 * Optionally reports the phone's location to the server, like AkkuMeldung does the battery.
 * Preferences hold the on switch, interval, precision, the unsent points, the last send and the
 * last error. setze writes the settings, then schedules a unique periodic StandortWorker job or
 * cancels it. Each run reads one location, adds it to the stored points and sends them in batches.
 */
package de.valvolia.vitacare.daten

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import de.valvolia.vitacare.Speicher
import de.valvolia.vitacare.VitacareApi
import java.io.IOException
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray

/** Handyposition an Vitacare; standardmäßig aus. */
object Standort {

    private const val DATEI = "vitacare-standort"
    private const val AUFTRAG = "standort-takt"
    private const val PUNKTE = "punkte"

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences(DATEI, Context.MODE_PRIVATE)

    fun an(c: Context): Boolean = prefs(c).getBoolean("an", false)

    /** In Minuten. */
    fun takt(c: Context): Int = prefs(c).getInt("takt", 60)

    /** Genaue statt ungefährer Punkte (wirkt nur mit genauer Standorterlaubnis). */
    fun genau(c: Context): Boolean = prefs(c).getBoolean("genau", false)

    /** Zeit des letzten gesendeten Pakets in Millisekunden, null vor dem ersten. */
    fun zuletzt(c: Context): Long? = prefs(c).getLong("zuletzt", 0).takeIf { it > 0 }

    fun fehler(c: Context): String? = prefs(c).getString("fehler", null)

    fun setze(c: Context, an: Boolean? = null, takt: Int? = null, genau: Boolean? = null) {
        val e = prefs(c).edit()
        an?.let { e.putBoolean("an", it) }
        takt?.let { e.putInt("takt", it) }
        genau?.let { e.putBoolean("genau", it) }
        e.apply()
        if (!an(c)) return aus(c)
        val auftrag = PeriodicWorkRequestBuilder<StandortWorker>(takt(c).toLong(), TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(c).enqueueUniquePeriodicWork(AUFTRAG, ExistingPeriodicWorkPolicy.UPDATE, auftrag)
    }

    /** Schaltet ab; noch nicht gesendete Punkte werden verworfen. */
    fun aus(c: Context) {
        prefs(c).edit().putBoolean("an", false).remove(PUNKTE).apply()
        WorkManager.getInstance(c).cancelUniqueWork(AUFTRAG)
    }

    private fun darf(c: Context, erlaubnis: String) =
        c.checkSelfPermission(erlaubnis) == PackageManager.PERMISSION_GRANTED

    /** Ein Lauf: Position lesen, merken und alles Offene senden; Gesendetes fällt weg. */
    suspend fun lauf(c: Context) {
        if (!an(c) || Speicher.schluessel(c) == null) return
        if (!darf(c, Manifest.permission.ACCESS_COARSE_LOCATION)) return
        val genau = genau(c) && darf(c, Manifest.permission.ACCESS_FINE_LOCATION)
        var offen = JSONArray(prefs(c).getString(PUNKTE, "[]"))
        ort(c)?.let {
            val punkt = HandyRegeln.punkt(
                it.latitude, it.longitude, if (it.hasAccuracy()) it.accuracy else null,
                Instant.ofEpochMilli(it.time), genau,
            )
            offen = HandyRegeln.mitPunkt(offen, punkt)
            prefs(c).edit().putString(PUNKTE, offen.toString()).apply()
        }
        try {
            for (paket in HandyRegeln.pakete(offen)) {
                VitacareApi.sendeStandorte(c, paket)
                offen = JSONArray((paket.length() until offen.length()).map(offen::get))
                prefs(c).edit().putString(PUNKTE, offen.toString())
                    .putLong("zuletzt", System.currentTimeMillis()).remove("fehler").apply()
            }
        } catch (e: IOException) {
            prefs(c).edit().putString("fehler", e.message ?: "Nicht gesendet").apply()
        }
    }

    /** Die jetzige Position, oder null, wenn Android keine liefert. */
    private suspend fun ort(c: Context): Location? = suspendCancellableCoroutine { weiter ->
        val manager = c.getSystemService(LocationManager::class.java)
        val anbieter = if (manager.hasProvider(LocationManager.FUSED_PROVIDER)) LocationManager.FUSED_PROVIDER
        else LocationManager.NETWORK_PROVIDER
        val abbruch = CancellationSignal()
        weiter.invokeOnCancellation { abbruch.cancel() }
        // Direkt auf dem meldenden Faden: der Lauf wartet hier, nicht auf dem Hauptfaden.
        manager.getCurrentLocation(anbieter, abbruch, Runnable::run) { weiter.resume(it) }
    }
}
