/*
 * Syncs weight and blood-pressure records from Health Connect to the server, driven by WorkManager
 * jobs and a mutex-guarded run. The plane and jetzt methods enqueue GesundheitsWorker; each run
 * goes through lauf into laufGesperrt. A run either replays changes from a stored changes token
 * or, if there is none, reads the last 30 days. It then converts records to JSON with satz, sends
 * them in packets, and records a Stand. All state (on switch, type toggles, token, last run and
 * last success) lives in one private SharedPreferences file, which aus wipes entirely.
 */
package de.valvolia.vitacare.daten

import android.content.Context
import android.util.Log

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.changes.DeletionChange
import androidx.health.connect.client.changes.UpsertionChange
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.request.ChangesTokenRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import de.valvolia.vitacare.Speicher
import de.valvolia.vitacare.VitacareApi

import java.io.IOException
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.TimeUnit

import kotlin.reflect.KClass

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

/**
 * Gewicht und Blutdruck aus Health Connect. Gelesen wird über Änderungslisten
 * mit einem gespeicherten Token; fehlt ein passendes Token oder ist es
 * abgelaufen, werden die letzten 30 Tage gelesen. Die Sätze gehen paketweise
 * an den Server.
 */
object Gesundheitsdaten {

    /** Welche Werte wir lesen – und wie jeder Typ heißt, auf beiden Seiten der Leitung. */
    enum class Typ(val titel: String, val server: String, val klasse: KClass<out Record>) {
        GEWICHT("Gewicht", "WEIGHT", WeightRecord::class),
        BLUTDRUCK("Blutdruck", "BLOOD_PRESSURE", BloodPressureRecord::class),
    }

    /** Paketname des Anbieters Health Connect. */
    const val ANBIETER = "com.google.android.apps.healthdata"

    /** Lese-Freibrief für den Hintergrund: ohne ihn holt Health Connect nur bei geöffneter App ab. */
    const val HINTERGRUND = "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND"

    /**
     * The preferences file name, followed by two unique WorkManager names: one for the periodic
     * job and one for the one-time job. Because the names differ, a manual run never replaces the
     * periodic schedule.
     */
    private const val DATEI = "vitacare-health-connect"
    private const val TAG = "Vitacare"
    private const val AUFTRAG = "health-connect-takt"
    private const val SOFORT = "health-connect-sofort"
    /**
     * Used as the job period, as the first job's delay, and (divided by four) as the catch-up
     * threshold in beimOeffnen.
     */
    const val TAKT_MINUTEN = 60L

    /**
     * This permission string is compared against the granted set, both when building the request
     * and when choosing which types to read.
     */
    fun lesen(t: Typ): String = HealthPermission.getReadPermission(t.klasse)

    private fun prefs(c: Context) = c.getSharedPreferences(DATEI, Context.MODE_PRIVATE)

    fun status(c: Context): Int = HealthConnectClient.getSdkStatus(c, ANBIETER)
    fun verfuegbar(c: Context) = status(c) == HealthConnectClient.SDK_AVAILABLE

    fun an(c: Context) = prefs(c).getBoolean("an", false)
    /**
     * A type with no stored entry counts as enabled. Because aus clears the file, every type is
     * enabled again after disconnecting.
     */
    fun typAn(c: Context, t: Typ) = prefs(c).getBoolean("typ.${t.name}", true)

    data class Stand(val zeit: Long, val neu: Int, val geloescht: Int, val fehler: String?)

    fun stand(c: Context): Stand? {
        val p = prefs(c)
        // Returns null until the first run has finished, because only laufGesperrt writes
        // stand.zeit.
        if (!p.contains("stand.zeit")) return null
        return Stand(
            zeit = p.getLong("stand.zeit", 0),
            neu = p.getInt("stand.neu", 0),
            geloescht = p.getInt("stand.weg", 0),
            fehler = p.getString("stand.fehler", null),
        )
    }

    /** Zeit des letzten vollständig gesendeten Laufs (sonst null). */
    fun erfolg(c: Context): Long? = prefs(c).getLong("erfolg", 0).takeIf { it > 0 }

    /** Die in Health Connect erteilten Freigaben; leer, wenn Health Connect nicht verfügbar ist. */
    suspend fun erlaubt(c: Context): Set<String> =
        if (verfuegbar(c))
            HealthConnectClient.getOrCreate(c).permissionController.getGrantedPermissions()
        else emptySet()

    /** Alles, was die Freigabe erreichen soll: Lesen je Typ plus der Freibrief. */
    fun gewuenscht(c: Context): Set<String> =
        Typ.entries.filter { typAn(c, it) }.map { lesen(it) }.toSet() + HINTERGRUND

    /**
     * Does not touch the token. The next run notices the change because the stored type key no
     * longer matches, and then reads the full history.
     */
    fun setzeTyp(c: Context, t: Typ, an: Boolean) =
        prefs(c).edit().putBoolean("typ.${t.name}", an).apply()

    /** Einschalten merken und den Takt anwerfen. */
    fun verbinde(c: Context) {
        prefs(c).edit().putBoolean("an", true).apply()
        // UPDATE replaces the settings of an existing periodic job. The default KEEP leaves a job
        // that is already scheduled unchanged.
        plane(c, ExistingPeriodicWorkPolicy.UPDATE)
    }

    fun plane(c: Context, regel: ExistingPeriodicWorkPolicy = ExistingPeriodicWorkPolicy.KEEP) {
        // Does nothing until verbinde has set the switch, so calling it at startup is harmless
        // when the feature is off.
        if (!an(c)) return
        // Because of the initial delay, the first periodic run comes one full period after
        // scheduling rather than immediately.
        val job = PeriodicWorkRequestBuilder<GesundheitsWorker>(TAKT_MINUTEN, TimeUnit.MINUTES)
            .setInitialDelay(TAKT_MINUTEN, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(c).enqueueUniquePeriodicWork(AUFTRAG, regel, job)
    }

    /** Sofort abholen. KEEP: ist schon ein Lauf eingereiht, bleibt es bei diesem. */
    fun jetzt(c: Context) {
        if (!an(c)) return
        WorkManager.getInstance(c).enqueueUniqueWork(
            SOFORT, ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<GesundheitsWorker>().build(),
        )
    }

    /** Beim App-Start: liegt der letzte Lauf mindestens eine Viertelstunde zurück, einmal nachziehen. */
    fun beimOeffnen(c: Context) {
        val letzter = stand(c)?.zeit ?: 0L
        // The threshold is 60 × 60,000 / 4 = 900,000 ms, which is 15 minutes. With no Stand,
        // letzter is 0, so the first opening always triggers a run.
        if (an(c) && System.currentTimeMillis() - letzter >= TAKT_MINUTEN * 60_000 / 4) jetzt(c)
    }

    fun aus(c: Context) {
        // Clearing also removes the on switch, which makes plane, jetzt and laufGesperrt return
        // early from now on.
        prefs(c).edit().clear().apply()
        WorkManager.getInstance(c).cancelUniqueWork(AUFTRAG)
        WorkManager.getInstance(c).cancelUniqueWork(SOFORT)
    }

    /**
     * Ganz raus: lokal abschalten, beim Server trennen und in Health Connect
     * alle Freigaben widerrufen. Fehler dabei werden nur protokolliert oder übergangen.
     */
    suspend fun trenne(c: Context) {
        // Switches off locally first, so that nothing is scheduled again even if the server call
        // or the revoke fails.
        aus(c)
        try {
            VitacareApi.trenneGesundheitsdaten(c)
        } catch (e: Throwable) {
            Log.i(TAG, "Trennen beim Server: ${e.message}")
        }
        if (!verfuegbar(c)) return
        try {
            HealthConnectClient.getOrCreate(c).permissionController.revokeAllPermissions()
        } catch (e: Throwable) {
            // Ein fehlgeschlagener Widerruf wird übergangen.
        }
    }

    /** Sperre, damit immer nur ein Abholgang gleichzeitig läuft. */
    private val sperre = Mutex()

    /** Ein Abholgang, von Hand oder im Takt. */
    suspend fun lauf(c: Context, vonHand: Boolean) = sperre.withLock { laufGesperrt(c, vonHand) }

    private suspend fun laufGesperrt(c: Context, vonHand: Boolean) {
        // These early returns leave the Stand unchanged, so stand and beimOeffnen still see the
        // previous run.
        if (!an(c) || Speicher.schluessel(c) == null) return
        if (!verfuegbar(c)) return
        val client = HealthConnectClient.getOrCreate(c)
        var neu = 0
        var weg = 0
        var fehler: String? = null
        run abholen@{
            try {
                val erlaubt = client.permissionController.getGrantedPermissions()
                // Only types that are both enabled locally and granted in Health Connect are read.
                val gewaehlt = Typ.entries.filter { typAn(c, it) && erlaubt.contains(lesen(it)) }
                if (gewaehlt.isEmpty()) {
                    fehler = "Kein Datentyp freigegeben"
                    return@abholen
                }
                val typen = gewaehlt.map { it.server }
                // This key records which set of types the token was issued for.
                val typenSchluessel = HcRegeln.typenSchluessel(typen)

                // A token is reused only if the selected types are the same as when it was stored.
                // Otherwise the run falls back to a full history read.
                val altesToken = prefs(c).getString("token", null)
                    ?.takeIf { prefs(c).getString("token.typen", null) == typenSchluessel }

                val gelesen = ArrayList<JSONObject>()
                val geloescht = ArrayList<String>()
                // The run label is passed to HcRegeln.pakete. It changes to HISTORY whenever the
                // 30-day read is used.
                var anlass = if (vonHand) "MANUAL" else "SCHEDULED"
                var token: String? = null

                if (altesToken != null) {
                    var t: String = altesToken
                    while (true) {
                        // Changes arrive page by page, so the loop follows nextChangesToken while
                        // hasMore is true.
                        val antwort = client.getChanges(t)
                        if (antwort.changesTokenExpired) {
                            // When the token has expired, partial results are discarded and t is
                            // set empty. Token then stays null and the history read runs instead,
                            // so no changes are sent twice.
                            gelesen.clear(); geloescht.clear(); t = ""; break
                        }
                        for (aenderung in antwort.changes) when (aenderung) {
                            is UpsertionChange -> satz(aenderung.record)?.let(gelesen::add)
                            is DeletionChange -> geloescht.add(aenderung.recordId)
                        }
                        t = antwort.nextChangesToken
                        if (!antwort.hasMore) break
                    }
                    if (t.isNotEmpty()) token = t
                }

                if (token == null) {
                    anlass = "HISTORY"
                    // The new token is requested before the history read. Changes made while
                    // reading are therefore picked up on the next run.
                    token = client.getChangesToken(ChangesTokenRequest(gewaehlt.map { it.klasse }.toSet()))
                    val seit = Instant.now().minus(HcRegeln.ERSTIMPORT_TAGE, ChronoUnit.DAYS)
                    for (t in gewaehlt) gelesen.addAll(lies(client, t, seit))
                }

                // inserted and deleted are summed across packets, and optInt counts a missing
                // field as 0.
                for (paket in HcRegeln.pakete(gelesen, geloescht, typen, anlass)) {
                    val antwort = VitacareApi.sendeGesundheitsdaten(c, paket)
                    neu += antwort.optInt("inserted")
                    weg += antwort.optInt("deleted")
                }

                // This is reached only after every packet was sent. If a send fails, the old token
                // and erfolg are kept, so the same changes are read again next time.
                prefs(c).edit()
                    .putString("token", token)
                    .putString("token.typen", typenSchluessel)
                    .putLong("erfolg", System.currentTimeMillis())
                    .apply()
            } catch (e: SecurityException) {
                // Ohne Freibrief nur bei geöffneter App; mit Freibrief heißt es „verweigert".
                fehler = if (HINTERGRUND in runCatching { client.permissionController.getGrantedPermissions() }
                        .getOrDefault(emptySet()))
                    "Health Connect verweigert das Lesen"
                else "Ohne \u201eIm Hintergrund lesen\u201c nur bei geöffneter App"
            } catch (e: VitacareApi.Fehler) {
                fehler = e.message ?: "Server antwortet mit HTTP ${e.status}"
            } catch (e: IOException) {
                fehler = "Nicht gesendet – nächster Versuch im Takt"
            } catch (e: IllegalStateException) {
                fehler = e.message ?: "Health Connect antwortet nicht"
            }
        }
        // Written after every run that passed the early checks, including failed ones, with
        // whatever counts were reached before the error.
        val jetzt = System.currentTimeMillis()
        prefs(c).edit()
            .putLong("stand.zeit", jetzt)
            .putInt("stand.neu", neu)
            .putInt("stand.weg", weg)
            .putString("stand.fehler", fehler)
            .apply()
    }

    /** Liest alle Sätze eines Typs ab [seit], Seite für Seite. */
    private suspend fun lies(client: HealthConnectClient, t: Typ, seit: Instant): List<JSONObject> {
        // Pages are followed until readRecords returns no pageToken. Records that satz cannot map
        // are skipped.
        val saetze = ArrayList<JSONObject>()
        var seite: String? = null
        do {
            val antwort = client.readRecords(
                ReadRecordsRequest(t.klasse, TimeRangeFilter.after(seit), pageToken = seite))
            for (r in antwort.records) satz(r)?.let(saetze::add)
            seite = antwort.pageToken
        } while (seite != null)
        return saetze
    }

    /**
     * A weight record is passed with null as its second value. Blood pressure passes systolic and
     * diastolic, both in mmHg.
     */
    private fun satz(r: Record): JSONObject? = when (r) {
        is WeightRecord -> HcRegeln.satz(
            r.metadata.id, "WEIGHT", r.weight.inKilograms, null,
            r.time, herkunft(r.metadata), geraet(r.metadata))
        is BloodPressureRecord -> HcRegeln.satz(
            r.metadata.id, "BLOOD_PRESSURE",
            r.systolic.inMillimetersOfMercury, r.diastolic.inMillimetersOfMercury,
            r.time, herkunft(r.metadata), geraet(r.metadata))
        else -> null // andere Typen werden nicht übertragen
    }

    /**
     * An empty or blank package name is sent as null.
     */
    private fun herkunft(m: Metadata) = m.dataOrigin.packageName.ifBlank { null }
    /**
     * Joins the manufacturer and model, dropping any that are null. For example, manufacturer "X"
     * with no model gives "X". If both are missing, the blank result becomes null.
     */
    private fun geraet(m: Metadata): String? = m.device
        ?.let { d -> listOfNotNull(d.manufacturer, d.model).joinToString(" ").ifBlank { null } }
}
